/*
 * A callback that fills Audio612585's track info fields for one item and shows dialog 2. It
 * removes dialog 3 and stops the blinking first, then refreshes the list and starts the spinner
 * just before showing.
 */
package com.lorrerel.klash;

final class Audio612585TrackInfoListener implements TrackInfoCallback {
	final Audio612585 outer;
	final AudioItem item;

	Audio612585TrackInfoListener(Audio612585 audio612585, AudioItem item) {
		this.outer = audio612585;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings. Title and description
		// always come from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.startRefreshSpinner();
		this.outer.showDialog(2);
	}
}
