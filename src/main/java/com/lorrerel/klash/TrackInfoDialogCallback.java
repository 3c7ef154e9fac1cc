package com.lorrerel.klash;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio612578 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio612578 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo trackInfo) {
				audio.removeDialog(3);
				// Display info.
				audio.clearTrackInfoFields();
				audio.trackInfoTitle = item.title;
				// A null result still shows the dialog, with only title and description filled.
				if (trackInfo != null) {
					audio.trackInfoArtist = trackInfo.artist;
					audio.trackInfoAlbum = trackInfo.album;
					audio.trackInfoYear = trackInfo.year;
				} else {
					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
				}
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.refreshTrackInfoViews();
				audio.showingTrackInfo = true;
				// Fields are filled before the dialog is prepared and shown.
				audio.prepareTrackInfoDialog();
				audio.showDialog(2);
	}
}
