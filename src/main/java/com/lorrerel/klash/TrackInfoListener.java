package com.lorrerel.klash;

final class TrackInfoListener implements TrackInfoCallback {

	final Audio612582 owner;
	final AudioItem item;

	TrackInfoListener(Audio612582 activity, AudioItem audioItem) {

		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {

		owner.removeDialog(3);
		owner.stopBlinking();

		// A null result blanks artist, album and year so that values from an earlier track are not
		// shown. All fields are set before refreshPlaylistView and showDialog.
		owner.trackInfoTitle = item.title;

		if (result != null) {

			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {

			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistView();

		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
