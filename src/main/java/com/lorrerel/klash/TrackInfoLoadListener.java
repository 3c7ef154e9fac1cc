package com.lorrerel.klash;

final class TrackInfoLoadListener implements MetadataTask2.LoadListener {
	final Audio612578 audio;
	final AudioItem item;
	TrackInfoLoadListener(final Audio612578 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(final String error, final int id) {
		// Only ids -3 and -1 keep the error string as mLastUrl; other ids are ignored.
		switch (id) {
		case -3:
		case -1:
			audio.mLastUrl = error;
		}
	}
}
