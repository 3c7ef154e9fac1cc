/*
 * Relays a metadata load for one AudioItem to Audio612580: a loaded TrackInfo2 goes to
 * showTrackInfo, and error codes -3 or -1 keep the response in lastFetchedHtml, while other codes
 * are ignored.
 */
package com.lorrerel.klash;

final class Audio612580StreamInfoListener implements MetadataTask2.LoadListener {

	final Audio612580 owner;

	final AudioItem item;

	Audio612580StreamInfoListener(Audio612580 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		this.owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastFetchedHtml = response;
		}
	}
}
