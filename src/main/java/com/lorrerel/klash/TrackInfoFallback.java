package com.lorrerel.klash;

/**
 * Shows the track info dialog from the item alone, with every metadata field left blank.
 */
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
				audio.clearTrackInfoFields();
				audio.prepareTrackInfoDialog();
				audio.trackInfoTitle = item.title;
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.refreshTrackInfoViews();
				audio.showingTrackInfo = true;
				audio.showDialog(2);
	}
}
