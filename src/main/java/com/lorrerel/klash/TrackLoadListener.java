/*
 * Passes a loaded TrackInfo2 with its item to the owner's track info dialog, and keeps the html of
 * some errors on the owner.
 */
package com.lorrerel.klash;

final class TrackLoadListener implements MetadataTask2.LoadListener {

	final Audio612582 owner;
	final AudioItem item;

	TrackLoadListener(Audio612582 activity, AudioItem audioItem) {

		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(final TrackInfo2 result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(final String html, final int code) {

		// Only codes -3 and -1 store the html; other codes leave lastTrackInfoHtml unchanged.
		switch (code) {
			case -3:
			case -1:

				owner.lastTrackInfoHtml = html;
		}
	}
}
