/*
 * Relays a metadata load for one AudioItem to Audio612576: a loaded TrackInfo2 goes straight to
 * showTrackInfo, and an error may leave its text in lastBadHtml.
 */
package com.lorrerel.klash;

final class Audio612576StreamInfoListener
  implements MetadataTask2.LoadListener
{
  final Audio612576 owner;
  final AudioItem item;

  Audio612576StreamInfoListener(Audio612576 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 result) {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int aCode) {
    // Only codes -3 and -1 keep the returned text.
    if (aCode != -3 && aCode != -1) {
      return;
    }
    this.owner.lastBadHtml = html;
  }
}
