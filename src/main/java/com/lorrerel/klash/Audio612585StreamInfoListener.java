/*
 * Forwards a loaded TrackInfo2 with its item to Audio612585.showTrackInfoDialog, and keeps the
 * error string for some error codes.
 */
package com.lorrerel.klash;

final class Audio612585StreamInfoListener implements MetadataTask2.LoadListener {
	final Audio612585 outer;
	final AudioItem item;

	Audio612585StreamInfoListener(Audio612585 audio612585, AudioItem item) {
		this.outer = audio612585;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.outer.showTrackInfoDialog(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int httpStatusCode) {
		// Only codes -3 and -1 store the string in lastUrl; any other code is ignored.
		if ((httpStatusCode == -3) || (httpStatusCode == -1)) {
			this.outer.lastUrl = url;
		}
	}
}
