/*
 * Applies a tag lookup result to the owner's trackInfo fields, then shows dialog 2 after removing
 * dialog 3 and stopping the blink. Title and description always come from the item. Artist, album
 * and year come from the result, or are empty when it is null, and the shoutcast text is cleared.
 */
package com.lorrerel.klash;

final class Audio612571TrackInfoListener implements TrackInfoCallback {
final Audio612571 owner;
final AudioItem track;

Audio612571TrackInfoListener(Audio612571 audio, AudioItem item) {
    this.owner = audio;
    this.track = item;
}


    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.track.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.startRefreshIndicator();
        this.owner.showDialog(2);
    }

}
