package com.lorrerel.klash;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast stay empty.
 */
final class Audio612573$18 implements Runnable {
    /**
     * The {@link com.lorrerel.klash.Audio612573} activity that created this runnable.
     */
    final Audio612573 audio;
    final AudioItem val$currentItem;

    Audio612573$18(final Audio612573 audio, final AudioItem audioItem) {
        super();
        this.audio = audio;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.stopBlinking();

        this.audio.startRefreshIndicator();

        /**
         * Fill out what is known about the track from the AudioItem.
         */
        this.audio.trackInfoTitle = val$currentItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";

        /**
         * Use the stored AudioItem description.
         */
        this.audio.trackInfoDescription = val$currentItem.description;

        this.audio.refreshList();

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
