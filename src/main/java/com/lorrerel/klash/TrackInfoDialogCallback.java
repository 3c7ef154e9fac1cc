/*
 * Fills the activity's track info fields from a TrackInfo result and the AudioItem, then swaps
 * dialog 3 for dialog 2.
 */
package com.lorrerel.klash;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio612578 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio612578 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
				audio.removeDialog(3);
				// Display info.
				audio.stopBlinking();
				audio.mTrackInfoTitle = item.title;
				// A null result still shows the dialog, with artist, album and year blank and the
				// title and description taken from the item.
				if (trackInfo != null) {
					audio.mTrackInfoArtist = trackInfo.artist;
					audio.mTrackInfoAlbum = trackInfo.album;
					audio.mTrackInfoYear = trackInfo.year;
				} else {
					audio.mTrackInfoArtist = "";
					audio.mTrackInfoAlbum = "";
					audio.mTrackInfoYear = "";
				}
				audio.mTrackInfoShoutcast = "";
				audio.mTrackInfoDescription = item.description;
				audio.refreshAdapter();
				audio.mShowingTrackInfo = true;
				audio.startRefreshAnimation();
				audio.showDialog(2);
	}
}
