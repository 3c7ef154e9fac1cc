package com.lorrerel.klash;

final class TrackInfoRunnable implements Runnable {

	final Audio612582 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio612582 activity, AudioItem audioItem) {

		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.clearLoadingState();

		// Unlike TrackInfoListener, the view is refreshed before the fields change, and artist,
		// album and year are always blank.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfo();

		owner.showingTrackInfo = true;
		owner
				.showDialog(2);
	}
}
