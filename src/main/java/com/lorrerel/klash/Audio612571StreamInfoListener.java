/*
 * Passes a stream's metadata to the owner's showTrackInfo. Error codes -3 and -1 store the html in
 * lastBadHtml, and any other code is ignored.
 */
package com.lorrerel.klash;

final class Audio612571StreamInfoListener implements MetadataTask2.LoadListener {
final Audio612571 owner;
final AudioItem track;

Audio612571StreamInfoListener(Audio612571 audio, AudioItem item) {
    this.owner = audio;
    this.track = item;
}


@Override
public final void onLoaded(TrackInfo2 info) {
    this.owner.showTrackInfo(this.track, info);
}

@Override
public final void onError(String html, int errorCode) {
    if (errorCode != -3 && errorCode != -1) {
        return;
    }
    this.owner.lastBadHtml = html;
}

}
