/*
 * Callback that copies a tag lookup result for one AudioItem into Audio612579's trackInfo fields,
 * refreshes the playlist view, shows refresh progress and opens dialog 2. A null TrackInfo gives
 * empty artist, album and year; title and description always come from the item.
 */
package com.lorrerel.klash;

final class Audio612579TrackInfoListener implements TrackInfoCallback {
    final Audio612579 activity;
    final AudioItem item;

    Audio612579TrackInfoListener(Audio612579 audio612579, AudioItem audioItem) {
        this.activity = audio612579;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showRefreshProgress();
        activity.showDialog(2);
    }
}
