package com.lorrerel.klash;

final class Audio612573TrackInfoListener implements TrackInfoCallback {
    /**
     * The {@link com.lorrerel.klash.Audio612573} activity that created this callback.
     */
    final Audio612573 audio;
    final AudioItem currentItem;

    Audio612573TrackInfoListener(final Audio612573 audio, final AudioItem audioItem) {
        super();
        this.audio = audio;
        this.currentItem = audioItem;
    }

    /**
     * Fills the track info fields from the fetched data and the stored item, then shows the
     * dialog.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        /**
         * Remove the dialog whether the trackInfo was successfully fetched or not.
         */
        this.audio.removeDialog(3);

        this.audio.stopBlinking();

        this.audio.trackInfoTitle = currentItem.title;

        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";

        /**
         * Use the stored AudioItem description.
         */
        this.audio.trackInfoDescription = currentItem.description;

        this.audio.refreshList();

        /**
         * Mark the track info as shown so the dialog is updated.
         */
        this.audio.showingTrackInfo = true;

        this.audio.startRefreshIndicator();

        /**
         * Now show the track info dialog.
         */
        this.audio.showDialog(2);
    }
}
