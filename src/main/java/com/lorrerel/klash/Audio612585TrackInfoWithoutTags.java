/*
 * Shows dialog 2 for one item without tag data: title and description come from the item, while
 * artist, album, year and shoutcast are blanked.
 */
package com.lorrerel.klash;

final class Audio612585TrackInfoWithoutTags implements Runnable {
	final Audio612585 outer;
	final AudioItem item;

	Audio612585TrackInfoWithoutTags(Audio612585 audio612585, AudioItem item) {
		this.outer = audio612585;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		this.outer.startRefreshSpinner();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		// Called last, after every trackInfo field and showingTrackInfo are set.
		this.outer.showDialog(2);
	}
}
