/*
 * A callback that turns a TrackInfo for one item into Audio612584's track info fields. It updates
 * the track list and shows dialog 2 after removing dialog 3.
 */
package com.lorrerel.klash;

final class Audio612584TrackInfoListener implements TrackInfoCallback {
	final Audio612584 activity;
	final AudioItem item;
	Audio612584TrackInfoListener(Audio612584 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo is handled by clearing artist, album and year. Title and description
		// still come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackList();
		activity.showingTrackInfo = true;
		activity.startRefreshSpinner();
		// dialog 2 shows the track info
		activity.showDialog(2);
	}
}
