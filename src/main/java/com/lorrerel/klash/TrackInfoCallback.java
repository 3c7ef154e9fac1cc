package com.lorrerel.klash;

/**
 * Receives, on the main thread, the tags that AssetInfoTask or StreamInfoTask read, or null when
 * the file could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
