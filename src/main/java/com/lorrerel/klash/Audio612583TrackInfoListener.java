/*
 * Fills Audio612583's track info fields for one item from a TrackInfo callback and shows dialog 2,
 * after it removes dialog 3 and stops the blinking.
 */
package com.lorrerel.klash;

final class Audio612583TrackInfoListener implements TrackInfoCallback {
    
	Audio612583TrackInfoListener(Audio612583 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	final Audio612583 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year are set to empty strings. Title,
		// description and the cleared shoutcast field do not depend on it.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.startRefreshProgress();
		outer.showDialog(2);
	}

}
