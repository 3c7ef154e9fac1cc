/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description; artist, album,
 * year and shoutcast are cleared. The refresh indicator is started before the fields change, and
 * the list is refreshed after.
 */
package com.lorrerel.klash;

final class Audio612571TrackInfoWithoutTags implements Runnable {
final Audio612571 owner;
final AudioItem track;

Audio612571TrackInfoWithoutTags(Audio612571 audio, AudioItem item) {
    this.owner = audio;
    this.track = item;
}


    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.startRefreshIndicator();
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
