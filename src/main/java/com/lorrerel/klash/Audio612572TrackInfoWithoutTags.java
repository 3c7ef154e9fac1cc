/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description, with artist,
 * album, year and shoutcast cleared. Refreshing starts before the fields are filled.
 */
package com.lorrerel.klash;

final class Audio612572TrackInfoWithoutTags implements Runnable {
    final Audio612572 outer;
    final AudioItem item;

    Audio612572TrackInfoWithoutTags(Audio612572 outerClass, AudioItem trackItem) {
        outer = outerClass;
        item = trackItem;
    }

	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.startRefreshing();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
