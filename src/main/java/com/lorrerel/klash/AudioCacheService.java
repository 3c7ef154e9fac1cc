/*
 * Keeps the cache of downloaded audio for one named cache file at a time, in a map from audio URIs
 * to cache entries, and drives their downloads, deletions, loads and saves. Requests arrive as
 * start-command intents or as direct calls through the binder. The service hands the work to the
 * downloader, loader, saver and updater services by intent, and their results come back as local
 * broadcasts to four inner receivers. Those receivers update the current map, the pending set and
 * the download counter, then send this service's own broadcasts. A static registry lets the loader
 * and saver reach maps by file name, and change and save timestamps decide whether the current map
 * still needs saving.
 */
package com.lorrerel.klash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorrerel.klash.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map in cache, whose file name is in currentFile, and stays in the foreground
 * while downloads it started are still running.
 */
public class AudioCacheService extends Service implements CacheTaskHolder {

    // Service actions
    public static final String ACTION_START = "com.lorrerel.klash.AudioCache.action.START";
    /**
     * With SAVE_CACHE, EXTRA_FILENAME names the file to write, and the current file is used when
     * that extra is missing or empty.
     */
    public static final String ACTION_LOAD_CACHE__ = "com.lorrerel.klash.AudioCache.action.LOAD_CACHE";
    /**
     * The save is skipped when EXTRA_ONLY_IF_CHANGED is true and nothing has changed since the
     * last completed save.
     */
    public static final String ACTION_SAVE_CACHE__ = "com.lorrerel.klash.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.lorrerel.klash.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.lorrerel.klash.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.lorrerel.klash.AudioCache.action.DELETE";

    // Service extras
    public static final String EXTRA_FILENAME = "com.lorrerel.klash.extra.FILENAME";
    /**
     * Read only by the SAVE_CACHE branch of onStartCommand, where it defaults to false.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorrerel.klash.extra.ONLY_IF_CHANGED";

    // Broadcast actions
    public static final String BROADCAST_LOADED = "com.lorrerel.klash.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.lorrerel.klash.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lorrerel.klash.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.lorrerel.klash.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.lorrerel.klash.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.lorrerel.klash.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.lorrerel.klash.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.lorrerel.klash.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.lorrerel.klash.AudioCache.broadcast.CANCELLED";

    // Broadcast extras
    public static final String EXTRA_STATUS = "com.lorrerel.klash.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.lorrerel.klash.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorrerel.klash.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorrerel.klash.extra.ERROR_MESSAGE";
    /**
     * Carries the item key in STATUS_CHANGE and ERROR broadcasts, and broadcastError fills it with
     * an empty string.
     */
    private static final String EXTRA_FILE = "com.lorrerel.klash.extra.FILE";

    // Shared preferences
    public static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefixed to a cache file name to build a boolean preference key, which markNotFound sets and
     * mergeAndDelete checks before asking for a merge.
     */
    private static final String PREFS_PREFIX_NOT_FOUND = "notfound_";

    /**
     * Maps cache file names to maps for the whole process. It stays null until the first
     * registerMap call, so getCacheMap returns null before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Also sent to the downloader with each request, so its broadcasts can be matched back to the
     * file that queued them.
     */
    private String currentFile = "";
    /**
     * Set on every status change of the current map and after a load or merge. Comparing it
     * against lastSaveTime is how hasUnsavedChanges decides.
     */
    private long lastChangeTime;
    /**
     * Takes saveStartTime rather than the finish time, so a change made while a save runs still
     * counts as unsaved. Example: save starts at 1000, an item changes at 1500, SAVED arrives at
     * 2000; lastSaveTime becomes 1000, which is below 1500.
     */
    private long lastSaveTime;
    private long saveStartTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts the downloads this service queued that have not yet ended. Every end handler lowers
     * it and clamps it at zero, and reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs that are queued or downloading. It is reset to null whenever it empties, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the load in flight, or "" when there is none. startLoader uses it to drop a
     * repeated request, and the loader receiver uses it to ignore broadcasts for other files.
     */
    private String loadingFile;
    /**
     * File name of the save in flight, or "" when there is none. The saver receiver acts only on
     * broadcasts naming this file.
     */
    private String savingFile;
    /**
     * File name to load once the running save ends. Each saver outcome starts that load, and
     * startLoader clears this field when it loads the same name.
     */
    private String pendingFile = "";

    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to each map this service creates or adopts, so delete results from the map become
     * DELETED or ERROR broadcasts. The title is sent in the path slot.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String uri, String title, boolean success) {
            if (success) {
                broadcastDeleted(uri, title);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, title));
            }
        }
    };

    /**
     * The current map. switchCache and the loader receiver replace it, and onDestroy sets it to
     * null, which is why the public methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * A null or empty key is ignored, and a null map removes the key's entry. Example:
     * registerMap("a", null) drops "a", while registerMap("a", m) adds or replaces it.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map == null) {
                    cacheMaps.remove(key);
                } else {
                    cacheMaps.put(key, map);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, when nothing has been registered yet, or when the key
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Does nothing for an empty key, a null map, or a key whose save is already in flight. The
     * saver intent carries only the key, so the map is published in the registry under that key
     * before the saver starts.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null) {
            if (!key.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Recorded before launch so the SAVED handler can move lastSaveTime to the moment
                // the snapshot began.
                saveStartTime = System.currentTimeMillis();
                AudioCacheService.registerMap(key, map);
                saveIntent.putExtra(EXTRA_FILENAME,
                        savingFile = key);
                // Launched as a foreground service, unlike the loader, which startLoader launches
                // with startService.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Ignores an empty key or a key that is already loading. Loading a key that was waiting as
     * pendingFile clears it, so the saver receiver does not load it a second time.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra(EXTRA_FILENAME,
                        loadingFile = key);
                startService(loadIntent);
                if (key.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under key the current one. If no map is registered yet, a fresh
     * map becomes current, taking in the old current map's entries when merge is set, and a load
     * starts; the loader's LOADED broadcast later calls this again with merge set. With merge,
     * entries gathered in the old current map are copied into the registered map, so items set
     * before the load finished are kept.
     */
    private void switchCache(String key, boolean merge) {
        AudioCacheMap map = getCacheMap(key);
        // The fresh map is registered at once, so a second call for the same key finds it instead
        // of starting another load.
        if (map == null) {
            map = new AudioCacheMap(mapListener);
            if (merge && cache != null) {
                map.mergeFrom(cache);
            }
            cache = map;
            map.statusListener = cacheListener;
            registerMap(key, map);

            // no map registered for this file yet, so load it
            startLoader(key);
        } else {
            // A map taken from the registry may lack this service's listeners, so both are set
            // before the map becomes current.
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            // The identity check keeps a map from merging into itself when the registered map is
            // already the current one.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = key;
    }

    /**
     * With an empty currentFile, startSaver rejects the key, so nothing is written.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Adding a URI that is already in the set changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Built once and reused, so progress updates only change the text and the bar. It posts to the
     * "audio_cache" channel, which onCreate creates on Android O and later, and setOnlyAlertOnce
     * stops each update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Saves unconditionally, and always writes the current map, even when key names another file.
     */
    private void saveCache(String key) {
        startSaver(key, cache);
    }

    /**
     * Each broadcast helper sends an in-process intent with the default category, which every
     * receiver filter in this service also requires.
     */
    final void broadcastLoaded(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastDownloaded(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The second argument goes into EXTRA_TO_PATH even when the caller passes a title, as
     * mapListener does.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used when no message is available; the file extra is set to an empty string.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * When set, it receives every status change of the current map after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheTaskHolder.StatusListener listener;

    /**
     * Each status change marks the map unsaved and broadcasts the state's enum name with the item
     * key.
     */
    private CacheTaskHolder.StatusListener cacheListener = new CacheTaskHolder.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * The notification channel must exist before the first startForeground call in
     * enqueueDownload, so it is created here. Importance is low, the channel is hidden from the
     * lock screen, and badges, lights and vibration are off.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        AudioCacheMap map = cache;
        // The constant empty cache is swapped for a new map, so writes never reach that shared
        // constant.
        if (map == null || map == AudioCacheMap.EMPTY_CACHE) {
            map = cache = new AudioCacheMap(mapListener);
        }
        map.statusListener = cacheListener;

        // Four receivers are registered, one for each helper service, and each handles only the
        // actions named in its filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrerel.klash.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrerel.klash.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrerel.klash.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.klash.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrerel.klash.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.klash.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared here so a stale name cannot block the first save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrerel.klash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrerel.klash.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.klash.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared here so a stale name cannot block the first load.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrerel.klash.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.klash.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the saver's result for that save no
        // longer reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache still holds the current map, and before it is set to null.
        saveCurrentCache();
        if (cache != null) {
            // Listeners are detached because the map may still be held in the static registry
            // after this service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the branch. START and SET_ITEM do nothing beyond starting the
        // service, and unknown actions are ignored.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE__)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current file; if both are empty, the
            // save request is rejected downstream.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 700 skips the
            // save. Without the flag, the save always runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE__)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // The same fallback as for saving, and startLoader ignores the request if the name is
            // still empty.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoader(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.lorrerel.klash.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteItem(fromUri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, so clients call the public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Precondition: key is not null. The same key does nothing. The first file chosen takes over,
     * by merge, the entries set before any file was chosen. Otherwise the old map is registered
     * under its own name and saved before the switch, which does not merge.
     */
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(key, true);
                    return;
                }
                registerMap(currentFile, cache);
                saveCache(currentFile);
            }
            switchCache(key, false);
        }
    }

    /**
     * These setters act on the current map only, and do nothing when there is none.
     */
    public final void updateProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheState status) {
        if (cache != null) {
            cache.setState(key, status);
        }
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    /**
     * Queues with no overwrite and no autoplay, and returns enqueueDownload's result.
     */
    public final boolean downloadFile(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached, or newly queued. Returns false
     * when there is no cache, the URI is null or empty, or CachePrefs.isCacheEnabled() is false. A
     * duplicate request is absorbed by isPending before anything is counted.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(uri)) {
            return true;
        }
        AudioCacheMap cache = this.cache;
        if (cache != null && uri != null && uri.length() > 0) {
            // An entry is trusted only while its file still exists on disk. If the file is gone,
            // the code falls through and downloads it again.
            if (!overwrite && cache.exists(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // Marking the entry READY sends a status change, which also marks the map
                    // unsaved.
                    cache.setState(uri, CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            if (CachePrefs.isCacheEnabled()) {
                cache.setState(uri, CacheState.QUEUED);
                // The cache directory is created before a path inside it is handed to the
                // downloader.
                File oldPath = new File(cache.getDirectory());
                oldPath.mkdirs();

                String path = cache.createPath(uri);
                cache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                intent.putExtra("com.lorrerel.klash.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", autoPlay);
                // Tags the request with the file that queued it, so FileDownloaderReceiver can
                // tell later whether the result belongs to the current map.
                intent.putExtra("com.lorrerel.klash.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lorrerel.klash.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.lorrerel.klash.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.lorrerel.klash.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises and the service enters the foreground before the downloader
                // starts. The notification starts with empty text, and PROGRESS broadcasts fill it
                // in.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Recorded last; a later request for this URI then returns early through
                // isPending.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries. The pending set and the counter are not touched
     * here; that happens when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        AudioCacheMap cache = this.cache;
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState status = cache.getState(uri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lorrerel.klash.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.lorrerel.klash.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorrerel.klash.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the entry exists and caching is enabled, even when its path is empty
     * or its file is missing. Removing a missing file only resets the entry, without a broadcast.
     */
    public final boolean deleteItem(String uri) {
        final AudioCacheMap cache = this.cache;
        if (cache != null && uri != null && uri.length() > 0 && CachePrefs.isCacheEnabled() && cache.exists(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs as a task, and its callback reads the current map when it
                    // runs, since setCurrentFile may have switched maps in the meantime.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                AudioCacheMap current = AudioCacheService.this.cache;
                                if (current != null) {
                                    current.setSaved(uri, false);
                                    current.setState(uri, CacheState.READY);
                                }
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    cache.setSaved(uri, false);
                    cache.setState(uri, CacheState.READY);
                }

            }
            return true;
        }
        return false;
    }

    /**
     * With no current map, the getters return an empty item, false or "", rather than null.
     */
    public final CacheItem getItem(String uri) {
        return (cache == null ? CacheItem.empty() : cache.getItem(uri));
    }

    public final boolean hasItem(String uri) {
        return cache == null ? false : cache.hasEntry(uri);
    }

    public final boolean isCached(String uri) {
        return cache == null ? false : cache.exists(uri);
    }

    public final String getItemPath(String uri) {
        return (cache == null ? "" : cache.getPath(uri));
    }

    /**
     * Precondition: key is not null. It asks the loader to read another cache file in merge mode,
     * unless that file is marked not found or is the current file. The LOADED handler then folds
     * that file's map into the current one.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            final boolean check_notfound = key.length() > 0;
            boolean notFound = false;
            if (check_notfound) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREFS_PREFIX_NOT_FOUND + key, false);
                }
            }
            if (!notFound && !key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, key);
                intent.putExtra("com.lorrerel.klash.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * is_current_file compares the file tag the downloader echoes back with currentFile. Results
     * for another file are still applied when the current map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String file = intent.getStringExtra("com.lorrerel.klash.extra.AUDIO_CACHE_FILENAME");
            boolean is_current_file = file != null && file.equals(currentFile);

            if ("com.lorrerel.klash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (is_current_file || cache.hasEntry(uri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(uri, CacheState.DOWNLOADING);
                    // Adding the URI on DOWNLOADING means later requests for it are absorbed by
                    // isPending, even if this instance did not queue it.
                    addPendingDownload(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.lorrerel.klash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cache.hasEntry(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setSaved(uri, true);
                        cache.setState(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, since afterwards isPending
                        // would return false. Example: two queued downloads give a counter of 2.
                        // The first DOWNLOADED lowers it to 1; the second lowers it to 0, which
                        // saves the map and removes the notification.
                        boolean was_pending = is_current_file || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (was_pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!is_current_file) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Needs a file name, a URI and a path, because the updater is given these
                        // as its file, key and path extras.
                        if (file != null && file.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterService = new Intent("com.lorrerel.klash.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterService.putExtras(intent.getExtras());
                            }
                            updaterService.putExtra("com.lorrerel.klash.extra.AUDIO_CACHE_FILENAME", file);
                            updaterService.putExtra("com.lorrerel.klash.extra.KEY", uri);
                            updaterService.putExtra("com.lorrerel.klash.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }
            else if ("com.lorrerel.klash.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cache.hasEntry(uri)) {
                        long progress = intent.getLongExtra("com.lorrerel.klash.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lorrerel.klash.extra.TOTAL_BYTES", 0);
                        String file_name = intent.getStringExtra(EXTRA_TO_PATH);
                        if (file_name != null) {
                            // Strips the directory from the target path for the notification text,
                            // trying '/' first and then '\\'. Example: "/a/b/song.mp3" becomes
                            // "song.mp3"; a name with no separator is kept as it is.
                            int i = file_name.lastIndexOf('/');
                            if (i < 0) {
                                i = file_name.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                file_name = file_name.substring(++i);
                            }
                        } else {
                            file_name = "";
                        }
                        // The byte counts are narrowed to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(file_name).setProgress((int)total, (int)progress, false).build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.lorrerel.klash.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // The entry's state changes only when the current map covers it. The pending
                    // set and the counter change only for current-file or pending downloads, so
                    // one cancel lowers the count once.
                    if (is_current_file || cache.hasEntry(uri) || isPending(uri)) {
                        if (is_current_file || cache.hasEntry(uri)) {
                            cache.setState(uri, CacheState.CANCELLED);
                        }
                        if (is_current_file || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.lorrerel.klash.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cache.hasEntry(uri) || isPending(uri)) {
                        if (is_current_file || cache.hasEntry(uri)) {
                            cache.setState(uri, CacheState.ERROR);
                        }
                        // The downloader's message is forwarded when it is present; otherwise the
                        // generic error broadcast is sent, with an empty file.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (is_current_file || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader. A merge-mode LOADED folds another file into the current
     * one. A normal LOADED for the current file adopts the loaded map, and other broadcasts matter
     * only when they match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorrerel.klash.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("com.lorrerel.klash.extra.MERGE_AND_DELETE", false)) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // The loaded map is expected under the other file's name in the
                            // registry; if none is found, the broadcast is ignored.
                            AudioCacheMap map = AudioCacheService.getCacheMap(file);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = cacheListener;
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    // The loaded map, now holding the current entries as well,
                                    // becomes current and is registered under the current file's
                                    // name.
                                    cache = map;
                                    registerMap(currentFile, cache);
                                }
                                // The merged file is then removed from app storage and marked not
                                // found, so mergeAndDelete never requests it again. Its registry
                                // entry is also dropped.
                                File path = AudioCacheService.this.getFileStreamPath(file);
                                String pathStr = path.getAbsolutePath();
                                if (path.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // the result is not used
                                        }
                                    }).execute(pathStr);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                // Marked changed so the next saveCurrentCache writes out the
                                // merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else if (file.equals(currentFile)) {
                        // Merge mode keeps items that were set on the temporary map while the load
                        // was running.
                        switchCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);

                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lorrerel.klash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.lorrerel.klash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode, a missing file is only recorded, so it is not requested again. No
                // error is broadcast.
                if (intent.getBooleanExtra("com.lorrerel.klash.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.lorrerel.klash.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-mode loads are dropped, and only the in-flight load reports
                // one.
                if (!intent.getBooleanExtra("com.lorrerel.klash.extra.MERGE_AND_DELETE", false) && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The write is queued with apply and is not waited for. An empty or null name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_PREFIX_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each of its three outcomes clears savingFile and then starts the load waiting in
     * pendingFile. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorrerel.klash.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A broadcast for another file, such as one sent after a newer save started, is
                // ignored.
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, file);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lorrerel.klash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lorrerel.klash.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that the downloader receiver passed to the updater for another cache
     * file, doing the same pending and counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorrerel.klash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.lorrerel.klash.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.lorrerel.klash.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. Only a pending URI lowers the counter,
                    // so a URI already cleared by the downloader receiver is not counted twice.
                    boolean was_pending = isPending(uri);
                    if (was_pending) {
                        // isPending returned true, so the set is not null here.
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.lorrerel.klash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lorrerel.klash.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancels and errors are silent here; they only release the pending slot and
                    // may end foreground mode.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorrerel.klash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lorrerel.klash.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
