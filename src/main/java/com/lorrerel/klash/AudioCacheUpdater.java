package com.lorrerel.klash;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrerel.klash.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (ACTION_SET_DOWNLOADED
 * with EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY (the uri) and EXTRA_PATH): it updates the map
 * registered under that name, or else the one stored in the file, and writes the file. It
 * answers with a local broadcast: SAVED (with EXTRA_KEY, EXTRA_PATH, EXTRA_AUTOPLAY and
 * EXTRA_AUTOPLAY_INTENT as they came), CANCELLED (stopped first) or ERROR (with
 * EXTRA_ERROR_MESSAGE). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String ACTION_SET_DOWNLOADED = "com.lorrerel.klash.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED     = "com.lorrerel.klash.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lorrerel.klash.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.lorrerel.klash.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_KEY = "com.lorrerel.klash.extra.KEY";
    public static final String EXTRA_PATH = "com.lorrerel.klash.extra.PATH";

    private static final int NOTIFICATION_ID = 1002;

    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Every start through startForegroundService must be answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, fileName);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        result.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
        {
            result.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        if (stopped)
        {
            send(result, BROADCAST_CANCELLED);
            return;
        }
        try
        {
            if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0)
            {
                throw new IOException("No cache file, uri or path given");
            }
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            map.write(file);
            send(result, BROADCAST_SAVED);
        }
        catch (IOException | IllegalArgumentException e)
        {
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            send(result, BROADCAST_ERROR);
        }
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    private void send(Intent result, String action)
    {
        result.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
