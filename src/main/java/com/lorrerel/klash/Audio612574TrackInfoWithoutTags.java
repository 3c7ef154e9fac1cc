/*
 * Runnable that fills Audio612574's trackInfo fields from the AudioItem alone, matching the
 * null-TrackInfo path of Audio612574TrackInfoListener: title and description come from the item,
 * artist, album, year and shoutcast are blank, then dialog 2 opens.
 */
package com.lorrerel.klash;

final class Audio612574TrackInfoWithoutTags
implements Runnable {

    Audio612574TrackInfoWithoutTags(Audio612574 audio612574, AudioItem audioItem) {
        activity = audio612574;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        // Here startRefreshSpinner runs before the fields are set, whereas the listener calls it
        // after refreshList.
        activity.startRefreshSpinner();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio612574 activity;
    final AudioItem item;
}
