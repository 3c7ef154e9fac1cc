/*
 * A Runnable that removes dialog 3, stops the blinking, fills the owner's track info fields from
 * the item's title and description alone, and then shows dialog 2.
 */
package com.lorrerel.klash;

final class Audio612580TrackInfoWithoutTags implements Runnable {

	final Audio612580 owner;

	final AudioItem item;

	Audio612580TrackInfoWithoutTags(Audio612580 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.showRefreshAction();
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are set to empty strings, so no value from an earlier
		// track remains.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
