package com.lorrerel.klash;

/**
 * The offline-copy cache as a screen holds it while it waits on it; AudioCacheService implements
 * it. Its StatusListener is told of every change to an item of an AudioCacheMap.
 */
public interface CacheTaskHolder
{
    /**
     * Called after an item of the map changed (state, saved flag, path or progress); key is the
     * track's uri and status its state after the change.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
