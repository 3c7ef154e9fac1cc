/*
 * Runnable that fills the activity's track info fields with only the item's title and description,
 * blanking artist, album, year and the shoutcast text, then redraws the list and opens dialog 2.
 */
package com.lorrerel.klash;

final class Audio612569TrackInfoWithoutTags implements Runnable {
	final Audio612569 activity;
	final AudioItem item;

	Audio612569TrackInfoWithoutTags(Audio612569 audio612569, AudioItem audioitem) {
		this.activity = audio612569;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlink();
		activity.startRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
