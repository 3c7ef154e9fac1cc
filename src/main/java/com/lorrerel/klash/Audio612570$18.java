package com.lorrerel.klash;

final class Audio612570$18 implements Runnable {
	final Audio612570 this$0;
	final AudioItem val$item;

	Audio612570$18(Audio612570 audio612570, AudioItem audioitem) {
		this.this$0 = audio612570;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Replaces dialog 3 with dialog 2, showing only the title and description.
		// startRefreshAnimation runs before the fields are filled.
		this$0.removeDialog(3);
		this$0.stopBlink();
		this$0.startRefreshAnimation();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
