/*
 * Runnable that fills Audio612576's trackInfo fields from the AudioItem alone, as
 * Audio612576TrackInfoListener does for a null TrackInfo, then refreshes the playlist adapter and
 * opens dialog 2.
 */
package com.lorrerel.klash;

final class Audio612576TrackInfoWithoutTags
  implements Runnable
{
  final Audio612576 owner;
  final AudioItem item;

  Audio612576TrackInfoWithoutTags(Audio612576 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopBlinking();
    // The refresh animation starts before the fields are set, unlike in the listener.
    this.owner.startRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshPlaylistAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
