/*
 * Passes a finished MetadataTask2 load for one item to showTrackInfo. On an error it keeps the
 * string in lastBadHtml only for codes -3 and -1.
 */
package com.lorrerel.klash;

final class Audio612583StreamInfoListener implements MetadataTask2.LoadListener {
    
	Audio612583StreamInfoListener(Audio612583 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	final Audio612583 outer;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 loadResult) {
		outer.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 ||
				errorCode == -1) {
			outer.lastBadHtml = url;
		}
	}

}
