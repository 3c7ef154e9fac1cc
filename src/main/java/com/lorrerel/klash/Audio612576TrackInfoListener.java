/*
 * Callback that copies a tag lookup result for one AudioItem into Audio612576's trackInfo fields,
 * refreshes the playlist adapter and opens dialog 2. A null TrackInfo leaves artist, album and
 * year as empty strings rather than null; title and description always come from the item.
 */
package com.lorrerel.klash;

final class Audio612576TrackInfoListener
  implements TrackInfoCallback
{
  final Audio612576 owner;
  final AudioItem item;

  Audio612576TrackInfoListener(Audio612576 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.stopBlinking();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshPlaylistAdapter();
    this.owner.showingTrackInfo = true;
    this.owner.startRefreshAnimation();
    this.owner.showDialog(2);
  }
}
