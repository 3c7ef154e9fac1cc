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
		owner.stopBlinking();

		// Unlike TrackInfoListener, the refresh animation starts before the fields change, and
		// artist, album and year are always blank.
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistView();

		owner.showingTrackInfo = true;
		owner
				.showDialog(2);
	}
}
