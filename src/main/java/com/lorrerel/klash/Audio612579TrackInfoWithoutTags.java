/*
 * Runnable that fills Audio612579's trackInfo fields from the AudioItem alone, matching the
 * null-TrackInfo path of Audio612579TrackInfoListener: artist, album, year and shoutcast become
 * empty, title and description come from the item, then the playlist view refreshes and dialog 2
 * opens.
 */
package com.lorrerel.klash;

final class Audio612579TrackInfoWithoutTags implements Runnable {
    final Audio612579 activity;
    final AudioItem item;

    Audio612579TrackInfoWithoutTags(Audio612579 audio612579, AudioItem audioItem) {
        this.activity = audio612579;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        // Here showRefreshProgress runs before the fields are set, unlike the callback in
        // Audio612579TrackInfoListener.
        activity.showRefreshProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
