package com.lorrerel.klash;

final class Audio612570$16 implements MetadataTask2.LoadListener {
	final Audio612570 this$0;
	final AudioItem val$item;

	Audio612570$16(Audio612570 audio612570, AudioItem audioitem) {
		this.this$0 = audio612570;
		this.val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 record the HTML; every other code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this$0.lastHtml = html;
			return;
		}
	}
}
