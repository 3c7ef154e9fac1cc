package com.lorrerel.klash;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to that file in the app's
 * files, in the background, and answers with a local broadcast: SAVED, CANCELLED (no map is
 * registered under the name, or the service was stopped first) or ERROR, each with
 * EXTRA_FILENAME; ERROR also with EXTRA_ERROR_MESSAGE. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED     = "com.lorrerel.klash.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lorrerel.klash.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR     = "com.lorrerel.klash.AudioCacheSaver.broadcast.ERROR";

    /**
     * AudioCacheService's notification channel.
     */
    static final String CHANNEL_ID = "audio_cache";

    private static final int NOTIFICATION_ID = 1001;

    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Every start through startForegroundService must be answered with startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null || stopped)
        {
            send(result, BROADCAST_CANCELLED);
            return;
        }
        try
        {
            map.write(getFileStreamPath(fileName));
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

    /**
     * Puts service in the foreground with a quiet notification in AudioCacheService's channel,
     * making the channel first if it does not exist yet.
     */
    static void startInForeground(Service service, int id)
    {
        NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getApplicationInfo().loadLabel(service.getPackageManager()))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }
}
