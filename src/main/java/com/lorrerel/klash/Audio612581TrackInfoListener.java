/*
 * Fills the activity's track info fields for one item when a TrackInfo arrives, then sets
 * showingTrackInfo and shows dialog 2. Title and description come from the item, while artist,
 * album and year come from the TrackInfo.
 */
package com.lorrerel.klash;

final class Audio612581TrackInfoListener implements TrackInfoCallback {
    final Audio612581 audio;
    final AudioItem item;
    
    Audio612581TrackInfoListener(Audio612581 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      this.audio.removeDialog(3);
      this.audio.stopBlink();
      this.audio.trackInfoTitle = this.item.title;
      // A null TrackInfo is accepted, and artist, album and year then become empty strings.
      if (info != null)
      {
        this.audio.trackInfoArtist = info.artist;
        this.audio.trackInfoAlbum = info.album;
        this.audio.trackInfoYear = info.year;
      }
      else
      {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      
      // The shoutcast field is cleared in both cases.
      this.audio.trackInfoShoutcast = "";
      
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshPlaylistView();
      this.audio.showingTrackInfo = true;
      this.audio.startRefreshSpinner();
      this.audio.showDialog(2);
    }
  }
