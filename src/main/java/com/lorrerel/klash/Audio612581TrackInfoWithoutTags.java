/*
 * Does what the null-TrackInfo path of Audio612581TrackInfoListener does: it removes dialog 3,
 * stops the blinking, takes title and description from the item with the tag fields empty, and
 * shows dialog 2.
 */
package com.lorrerel.klash;

final class Audio612581TrackInfoWithoutTags implements Runnable {
    final Audio612581 audio;
    final AudioItem item;
    
    Audio612581TrackInfoWithoutTags(Audio612581 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      this.audio.removeDialog(3);
      this.audio.stopBlink();
      // Here the refresh spinner starts before the fields are set, while the listener starts it
      // just before showDialog(2).
      this.audio.startRefreshSpinner();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      
      this.audio.trackInfoShoutcast = "";
      
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshPlaylistView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }
