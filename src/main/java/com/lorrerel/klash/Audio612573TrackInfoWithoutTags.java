package com.lorrerel.klash;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast stay empty.
 */
final class Audio612573TrackInfoWithoutTags implements Runnable {
    /**
     * The {@link com.lorrerel.klash.Audio612573} activity that created this runnable.
     */
    final Audio612573 audio;
    final AudioItem currentItem;

    Audio612573TrackInfoWithoutTags(final Audio612573 audio, final AudioItem audioItem) {
        super();
        this.audio = audio;
        this.currentItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.stopBlinking();

        this.audio.startRefreshIndicator();

        /**
         * Fill out what is known about the track from the AudioItem.
         */
        this.audio.trackInfoTitle = currentItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";

        /**
         * Use the stored AudioItem description.
         */
        this.audio.trackInfoDescription = currentItem.description;

        this.audio.refreshList();

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
