/*
 * Forwards a stream's metadata result to outer.showTrackInfo. Errors with code -3 or -1 store the
 * html in outer.lastHtml; every other code is ignored.
 */
package com.lorrerel.klash;

final class Audio612572StreamInfoListener implements MetadataTask2.LoadListener {
    final Audio612572 outer;
    final AudioItem item;

    Audio612572StreamInfoListener(Audio612572 outerClass, AudioItem trackItem) {
        outer = outerClass;
        item = trackItem;
    }

	@Override
	public final void onLoaded(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int messageCode) {
        switch (messageCode) {
        case -3:
        case -1:
            outer.lastHtml = html;
            break;
        }
	}
}
