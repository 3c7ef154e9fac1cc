package com.lorrerel.klash;

/**
 * Callback for a metadata fetch started for one AudioItem. Results are forwarded to the outer
 * activity.
 */
final class Audio612572$16 implements MetadataFetchTask.LoadCallback {
    final Audio612572 outer;
    final AudioItem item;

    Audio612572$16(Audio612572 outerClass, AudioItem trackItem) {
        outer = outerClass;
        item = trackItem;
    }

	@Override
	public final void onResult(LoadResult result) {
        outer.handleLoadResult(item, result);
	}

	@Override
	public final void onMessage(String html, int messageCode) {
        // Only codes -3 and -1 keep the HTML on the outer activity. All other codes are ignored.
        switch (messageCode) {
        case -3:
        case -1:
            outer.lastHtml = html;
            break;
        }
	}
}
