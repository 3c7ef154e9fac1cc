/*
 * Relays a metadata load for one AudioItem to Audio612574: a loaded TrackInfo2 goes to
 * showTrackInfoDialog, and error codes -3 or -1 save the given string in lastFetchedHtml.
 */
package com.lorrerel.klash;

final class Audio612574StreamInfoListener
implements MetadataTask2.LoadListener {

    Audio612574StreamInfoListener(Audio612574 audio612574, AudioItem audioItem) {
        activity = audio612574;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        activity.showTrackInfoDialog(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other code leaves lastFetchedHtml unchanged.
        if(i == -3 || i == -1)
            activity.lastFetchedHtml = s;
    }

    final Audio612574 activity;
    final AudioItem item;
}
