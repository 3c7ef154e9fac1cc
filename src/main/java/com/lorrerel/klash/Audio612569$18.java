package com.lorrerel.klash;

final class Audio612569$18 implements Runnable {
	final Audio612569 this$0;
	final AudioItem val$item;

	Audio612569$18(Audio612569 audio612569, AudioItem audioitem) {
		this.this$0 = audio612569;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Replaces dialog 3 with dialog 2, showing only the title and description.
		// prepareTrackInfoDialog runs before the fields are filled here.
		this$0.removeDialog(3);
		this$0.stopBlink();
		this$0.startRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
