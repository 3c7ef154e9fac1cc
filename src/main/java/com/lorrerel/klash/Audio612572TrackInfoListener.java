/*
 * Copies a tag lookup result into the outer activity's trackInfo fields and shows dialog 2 in
 * place of dialog 3. Title and description come from the item. Artist, album and year come from
 * the result, or are empty when it is null.
 */
package com.lorrerel.klash;

final class Audio612572TrackInfoListener implements TrackInfoCallback {
    final Audio612572 outer;
    final AudioItem item;

    Audio612572TrackInfoListener(Audio612572 outerClass, AudioItem trackItem) {
        outer = outerClass;
        item = trackItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.startRefreshing();
		outer.showDialog(2);
	}
}
