/*
 * Relays a metadata load for one AudioItem to Audio612579: a loaded TrackInfo2 goes straight to
 * showTrackInfo.
 */
package com.lorrerel.klash;

final class Audio612579StreamInfoListener implements MetadataTask2.LoadListener {
    final Audio612579 activity;
    final AudioItem item;

    Audio612579StreamInfoListener(Audio612579 audio612579, AudioItem audioItem) {
        this.activity = audio612579;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String infoUrl, int resultCode) {
        // Codes -3 and -1 store the string in lastInfoUrl; any other code falls through the switch
        // and is ignored.
        switch (resultCode) {
            case -3:
            case -1:
                activity.lastInfoUrl = infoUrl;
                break;
        }
    }
}
