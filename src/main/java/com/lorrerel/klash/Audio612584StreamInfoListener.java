/*
 * Hands a loaded TrackInfo2 and its item to Audio612584.showTrackInfo. On a failure it records the
 * string in lastBadHtml when the code is -3 or -1, and otherwise does nothing.
 */
package com.lorrerel.klash;

final class Audio612584StreamInfoListener implements MetadataTask2.LoadListener {
	final Audio612584 activity;
	final AudioItem item;
	Audio612584StreamInfoListener(Audio612584 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	@Override
	public void onLoaded(TrackInfo2 result) { 
		activity.showTrackInfo(item, result);
	}
	@Override
	public void onError(String html, int errorCode) {
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
