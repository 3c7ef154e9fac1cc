/*
 * Fills the activity's info fields from a tag lookup and then shows dialog 2. Title and
 * description come from the item; artist, album and year come from the result, or are empty
 * strings when it is null, and the shoutcast text is cleared. Dialog 3 is removed and blinking
 * stopped first.
 */
package com.lorrerel.klash;

final class Audio612570TrackInfoListener implements TrackInfoCallback {
	final Audio612570 activity;
	final AudioItem item;

	Audio612570TrackInfoListener(Audio612570 audio612570, AudioItem audioitem) {
		this.activity = audio612570;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopBlink();
		activity.infoTitle = item.title;
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}
}
