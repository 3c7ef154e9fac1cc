package com.lorrerel.klash;

final class Audio612570$17 implements TrackInfoCallback {
	final Audio612570 this$0;
	final AudioItem val$item;

	Audio612570$17(Audio612570 audio612570, AudioItem audioitem) {
		this.this$0 = audio612570;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.stopBlink();
		this$0.infoTitle = val$item.title;
		// A null result still opens dialog 2, with blank artist, album and year.
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}
}
