/*
 * A Runnable that shows dialog 2 for an item with only its title and description, clearing artist,
 * album, year and shoutcast.
 */
package com.lorrerel.klash;

final class Audio612583TrackInfoWithoutTags implements Runnable {
    
	Audio612583TrackInfoWithoutTags(Audio612583 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	final Audio612583 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		// Refresh progress starts here before the fields are set, while the listener starts it
		// after refreshPlaylistView.
		outer.startRefreshProgress();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
