/*
 * Callback that copies a tag lookup result for one AudioItem into Audio612574's trackInfo fields
 * and then opens dialog 2. A null TrackInfo gives empty artist, album and year strings, while the
 * title and description always come from the item itself.
 */
package com.lorrerel.klash;

final class Audio612574TrackInfoListener
implements TrackInfoCallback {

    Audio612574TrackInfoListener(Audio612574 audio612574, AudioItem audioItem) {
        activity = audio612574;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // refreshList runs only after every trackInfo field is set, and showDialog(2) comes last.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.startRefreshSpinner();
        activity.showDialog(2);
    }

    final Audio612574 activity;
    final AudioItem item;
}
