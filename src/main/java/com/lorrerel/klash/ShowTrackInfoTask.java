/*
 * Runnable that shows track info for one AudioItem without fetched metadata. It removes dialog 3,
 * stops the title blink and starts the refresh animation, fills the track-info fields from the
 * item's title and description with the other fields blank, refreshes the list and shows dialog 2.
 */
package com.lorrerel.klash;

final class ShowTrackInfoTask implements Runnable {

    final Audio612577 audio;

    final AudioItem item;

    ShowTrackInfoTask(Audio612577 aAudio, AudioItem aItem) {
        this.audio = aAudio;
        this.item = aItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
