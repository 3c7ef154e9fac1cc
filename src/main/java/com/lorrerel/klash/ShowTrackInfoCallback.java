/*
 * Receives the result of a metadata load for one AudioItem. A successful TrackInfo2 is passed with
 * the item to audio.showTrackInfo, while onError only stores the returned HTML on audio for some
 * response codes and otherwise drops it.
 */
package com.lorrerel.klash;

final class ShowTrackInfoCallback implements MetadataTask2.LoadListener {

    final Audio612577 audio;

    final AudioItem item;

    ShowTrackInfoCallback(Audio612577 aAudio, AudioItem aItem) {
        this.audio = aAudio;
        this.item = aItem;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 aLoadResult) {    
        audio.showTrackInfo(item, aLoadResult);
    }
    
    @Override
    public final void onError(String aHtml, int aRespCode) {
        // Keep the page only for the error codes -3 and -1.
        if ((aRespCode == -3) || (aRespCode == -1)) {
            audio.lastBadHtml = aHtml;
        }
    }

}
