/*
 * Hands a loaded result for one item to its owner to show.
 */
package com.lorrerel.klash;

final class MetadataLoadListener implements MetadataTask2.LoadListener {

	final Audio612586 owner;
	final AudioItem item;
	
	MetadataLoadListener(Audio612586 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 res) {
		owner.showTrackInfo(item, res);
	}

	@Override
	public final void onError(String message, int status) {
		// Only these two statuses keep the message on the owner; other errors are ignored.
		if (status == -3 || status == -1){
			owner.lastBadHtml = message; 
		}
	}
}
