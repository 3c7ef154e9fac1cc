/*
 * Relays a live-stream metadata result for one item to the activity's showTrackInfo. On error it
 * stores the returned html in lastHtml only for codes -3 and -1, and ignores any other code.
 */
package com.lorrerel.klash;

final class Audio612570StreamInfoListener implements MetadataTask2.LoadListener {
	final Audio612570 activity;
	final AudioItem item;

	Audio612570StreamInfoListener(Audio612570 audio612570, AudioItem audioitem) {
		this.activity = audio612570;
		this.item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2) {
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastHtml = html;
			return;
		}
	}
}
