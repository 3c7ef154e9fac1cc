/*
 * A Runnable with the same end state as the listener's null-TrackInfo path: dialog 3 removed, tag
 * fields empty, title and description from the item, track list updated and dialog 2 shown.
 */
package com.lorrerel.klash;

final class Audio612584TrackInfoWithoutTags implements Runnable {
	final Audio612584 activity;
	final AudioItem item;
	Audio612584TrackInfoWithoutTags(Audio612584 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	@Override
	public void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		// Here the spinner starts before the fields are set, not after updateTrackList as in the
		// listener.
		activity.startRefreshSpinner();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackList();
		activity.showingTrackInfo = true;
		// dialog 2 shows the track info
		activity.showDialog(2);
	}
}
