package com.lorrerel.klash;

final class Audio612580$16 implements MetadataFetchTask.LoadCallback {

	final Audio612580 owner;

	final AudioItem item;

	Audio612580$16(Audio612580 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio612580.access$3300(owner, item, result);
	}

	@Override
	public final void onFailed(String response, int errorCode) {
		// Only error codes -3 and -1 keep the response on the owner. Other failures discard it.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.owner.lastFetchedHtml = response;
		}
	}
}
