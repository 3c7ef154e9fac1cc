package com.lorrerel.klash;

final class Audio612569$16 implements MetadataTask2.LoadListener {
	final Audio612569 this$0;
	final AudioItem val$item;

	Audio612569$16(Audio612569 audio612569, AudioItem audioitem) {
		this.this$0 = audio612569;
		this.val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the failing URL; every other code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this$0.lastBadUrl = url;
			return;
		}
	}
}
