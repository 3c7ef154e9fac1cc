package com.lorrerel.klash;

/**
 * One track's offline copy as AudioCacheService keeps it: where its file is, whether that file is
 * saved, the download's progress and the state that the list row shows.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String     path;
    public boolean    saved;
    public int        progress;
    public CacheState state = CacheState.NONE;

    /**
     * An entry for a track that has no offline copy.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
