/*
 * Callback that, when track info arrives for one AudioItem, closes dialog 3, stops the title blink
 * and fills audio's track-info fields. Title and description come from the item, and artist, album
 * and year come from the TrackInfo, or are empty strings when it is null. It then refreshes the
 * list, marks track info as showing, starts the refresh animation and shows dialog 2.
 */
package com.lorrerel.klash;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio612577 audio;

    final AudioItem item;

    TrackInfoReadyCallback(Audio612577 aAudio, AudioItem aItem) {
        this.audio = aAudio;
        this.item = aItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo aTrackInfo) {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if (aTrackInfo != null) {
            audio.trackInfoArtist = aTrackInfo.artist;
            audio.trackInfoAlbum = aTrackInfo.album;
            audio.trackInfoYear = aTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }

}
