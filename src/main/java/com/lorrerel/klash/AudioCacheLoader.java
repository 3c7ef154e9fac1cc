/*
 * Loads cache files on the IntentService worker thread, one intent at a time, and answers through
 * send. The only shared state is the volatile stopped flag: onDestroy sets it, and onHandleIntent
 * checks it once after reading, so a stop during the read leaves the map unregistered.
 */
package com.lorrerel.klash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's files) in the background, registers the map
 * with AudioCacheService.registerMap under that name and answers with a local broadcast: LOADED,
 * FILE_NOT_FOUND, CANCELLED (the service was stopped while reading) or ERROR. Each answer carries
 * EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE as they came; ERROR also EXTRA_ERROR_MESSAGE.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED         = "com.lorrerel.klash.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.lorrerel.klash.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED      = "com.lorrerel.klash.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = "com.lorrerel.klash.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_MERGE_AND_DELETE = "com.lorrerel.klash.extra.MERGE_AND_DELETE";

    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Built before any check, so every outcome, errors included, echoes the same filename and
        // merge flag.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try
        {
            // An absent or empty name becomes an IOException so it ends in the ERROR broadcast.
            if (fileName == null || fileName.length() == 0)
            {
                throw new IOException("No cache file named");
            }
            File file = getFileStreamPath(fileName);
            // A missing file is its own answer, not an error.
            if (!file.exists())
            {
                send(result, BROADCAST_FILE_NOT_FOUND);
                return;
            }
            AudioCacheMap map = AudioCacheMap.read(file);
            // A stop after this check still registers the map.
            if (stopped)
            {
                send(result, BROADCAST_CANCELLED);
                return;
            }
            AudioCacheService.registerMap(fileName, map);
            send(result, BROADCAST_LOADED);
        }
        catch (IOException | IllegalArgumentException e)
        {
            // getMessage may be null; it is put in the extra as is.
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            send(result, BROADCAST_ERROR);
        }
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy, so a worker still in onHandleIntent can see it at the check
        // after reading.
        stopped = true;
        super.onDestroy();
    }

    private void send(Intent result, String action)
    {
        // Each outcome reuses the one Intent; only the action set here tells them apart.
        result.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
