/*
 * Handles the result of a MetadataTask2 load for one item. A loaded TrackInfo2 goes with the item
 * to showTrackInfo, and on an error the string is kept in lastBadHtml.
 */
package com.lorrerel.klash;

final class Audio612581StreamInfoListener implements MetadataTask2.LoadListener {
    final Audio612581 audio;
    final AudioItem item;
    
    Audio612581StreamInfoListener(Audio612581 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 load_result)
    {
      this.audio.showTrackInfo(this.item, load_result);
    }
    
    @Override
    public final void onError(String html, int result)
    {
      // Only codes -1 and -3 store the string; any other code leaves lastBadHtml as it was.
      switch (result)
      {
      case -1: 
        this.audio.lastBadHtml = html;
        break;
      case -3: 
        this.audio.lastBadHtml = html;
      }
    }
  }
