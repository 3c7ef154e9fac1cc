/*
 * Passes MetadataTask2 results for one AudioItem to the activity's showTrackInfo; on certain error
 * codes it records the failing url.
 */
package com.lorrerel.klash;

final class Audio612569StreamInfoListener implements MetadataTask2.LoadListener {
	final Audio612569 activity;
	final AudioItem item;

	Audio612569StreamInfoListener(Audio612569 audio612569, AudioItem audioitem) {
		this.activity = audio612569;
		this.item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2) {
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the url in lastBadUrl; any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastBadUrl = url;
			return;
		}
	}
}
