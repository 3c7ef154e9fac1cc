/*
 * Shows the track info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast, after removing dialog 3.
 */
package com.lorrerel.klash;

final class TrackInfoFallback implements Runnable {
	final Audio612578 audio;
	final AudioItem item;
	TrackInfoFallback(final Audio612578 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Display desc.
				audio.removeDialog(3);
				audio.stopBlinking();
				// Unlike TrackInfoDialogCallback, the refresh animation starts before the fields
				// are set.
				audio.startRefreshAnimation();
				audio.mTrackInfoTitle = item.title;
				audio.mTrackInfoArtist = "";
				audio.mTrackInfoAlbum = "";
				audio.mTrackInfoYear = "";
				audio.mTrackInfoShoutcast = "";
				audio.mTrackInfoDescription = item.description;
				audio.refreshAdapter();
				audio.mShowingTrackInfo = true;
				audio.showDialog(2);
	}
}
