package com.lorrerel.klash;

final class Audio612569$17 implements TrackInfoCallback {
	final Audio612569 this$0;
	final AudioItem val$item;

	Audio612569$17(Audio612569 audio612569, AudioItem audioitem) {
		this.this$0 = audio612569;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.stopBlink();
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens dialog 2, with blank artist, album and year.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Replaces dialog 3 with dialog 2. The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}
}
