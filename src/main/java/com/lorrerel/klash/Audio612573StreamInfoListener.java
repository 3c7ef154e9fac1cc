package com.lorrerel.klash;

/**
 * Listener that reports metadata results for one AudioItem back to the activity.
 */
final class Audio612573StreamInfoListener implements MetadataTask2.LoadListener {
    /**
     * The {@link com.lorrerel.klash.Audio612573} activity that created this listener.
     */
    final Audio612573 activity;
    final AudioItem currentItem;

    Audio612573StreamInfoListener(final Audio612573 audio612573, final AudioItem audioItem) {
        super();
        this.activity = audio612573;
        this.currentItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        // The item passed on is the one captured when the listener was made, not whichever item is
        // current when the result arrives.
        this.activity.handleTrackInfo(this.currentItem, trackInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onError(final String htmlSource, final int error) {
        // Only codes -3 and -1 keep the page source. Any other code leaves lastBadHtml unchanged.
        switch (error) {
            case -3:
            case -1:
                /**
                 * Keep the source of the page that could not be handled.
                 */
                this.activity.lastBadHtml = htmlSource;
                break;
            default:
                break;
        }
    }
}
