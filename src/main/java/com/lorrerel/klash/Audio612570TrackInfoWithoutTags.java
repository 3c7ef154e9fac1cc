package com.lorrerel.klash;

final class Audio612570TrackInfoWithoutTags implements Runnable {
	final Audio612570 activity;
	final AudioItem item;

	Audio612570TrackInfoWithoutTags(Audio612570 audio612570, AudioItem audioitem) {
		this.activity = audio612570;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Replaces dialog 3 with dialog 2, showing only the title and description.
		// startRefreshAnimation runs before the fields are filled.
		activity.removeDialog(3);
		activity.stopBlink();
		activity.startRefreshAnimation();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
