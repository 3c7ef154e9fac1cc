package com.lorrerel.klash;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track-info lookups (MetadataTask2, AssetInfoTask, StreamInfoTask), so a
 * screen can keep its running lookup in one field and cancel it. Params is what execute takes,
 * Result what the lookup gives its callback on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                             retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                             retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException | RuntimeException e)
        {
            // Nothing is left to free.
        }
    }
}
