/*
 * TrackInfoCallback for one AudioItem that copies the result into the activity's track info
 * fields, redraws the list, starts the refresh animation and opens dialog 2.
 */
package com.lorrerel.klash;

final class Audio612569TrackInfoListener implements TrackInfoCallback {
	final Audio612569 activity;
	final AudioItem item;

	Audio612569TrackInfoListener(Audio612569 audio612569, AudioItem audioitem) {
		this.activity = audio612569;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopBlink();
		activity.trackInfoTitle = item.title;
		// A null result, which AssetInfoTask gives when the tags cannot be read, still opens the
		// dialog with the title and description; artist, album and year are blanked.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}
}
