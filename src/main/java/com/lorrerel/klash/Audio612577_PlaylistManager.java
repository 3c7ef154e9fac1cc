/*
 * Performs playlist work on the IntentService worker thread: LOAD reads a saved playlist file,
 * EXPAND rebuilds the loaded playlist with tracks from string-array resources, and SAVE writes the
 * loaded playlist to a file. Each step records a PlaylistStatus through setStatus, which also
 * persists it so the static status helpers can read it from any context. Results go out as local
 * broadcasts. The static loadedPlaylist links the actions, so LOAD or setLoadedPlaylist must fill
 * it before EXPAND or SAVE can succeed. CANCEL is caught on the main thread in onStartCommand,
 * which flags the running file or builder for the worker to notice.
 */
package com.lorrerel.klash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612577_PlaylistManager extends IntentService {

    /**
     * Builds the LOAD intent; its action and extra keys must match the strings that onHandleIntent
     * compares against.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.lorrerel.klash.Audio612577.PlaylistManager.action.LOAD", null,
                context, Audio612577_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio612577_PlaylistManager() {
        super("Audio612577_PlaylistManager");
    }

    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered with this
     * process's LocalBroadcastManager get the results.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives a single service instance; it is the input of EXPAND and SAVE and is
     * replaced after a successful LOAD or EXPAND.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns the read playlist, or null when the file is missing, stale, cancelled or unreadable,
     * with the status set here telling which. A cancelled open with no error leaves the status at
     * LOADING, and the caller then reports the cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistIo.open(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.hasError()) {
                    final long playlistAge = currentTimeMillis - playlistIo.lastModified;
                    // A positive max age rejects files older than it or dated in the future; e.g.
                    // a max of 86400000 with lastModified 90000000 ms ago gives STALE and a null
                    // result, while a max of 0 skips the check.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistIo.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the status in memory for broadcasts and stores it with commit, which blocks until
     * written, so readStatus in another component sees the new value at once.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences("com.lorrerel.klash.Audio612577.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the failure status first; null filename
     * or id extras are left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) {
            intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A write in SAVING state is left to finish; a running load or a pending or running expansion
     * is marked cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistIo != null && playlistIo.isRunning()) {
            playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
     * already running instead of waiting behind it. The intent still goes to super, so CANCEL is
     * also queued and then does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612577.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Handles the LOAD, EXPAND and SAVE actions and reports the result by local broadcast.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcast;
            if ("com.lorrerel.klash.Audio612577.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always supplies it.
                final long maxAgeMillis = intent.getLongExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty name fails before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: if CANCEL arrived during the load, a loaded
                    // playlist is dropped and CANCELLED_LOADING is reported instead.
                    if (!cancelRequested &&
                            (playlistIo == null || !playlistIo.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // A null result sends PLAYLIST_NOT_LOADED carrying the status loadPlaylist
                        // set, such as NOT_FOUND or STALE.
                        if (playlist == null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers calling
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.lorrerel.klash.Audio612577.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the source
                // during expansion.
                final Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    // Get resource ids of the arrays.
                    final int filesResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty name and the SAVE_AFTER_EXPANDING flag; a null name
                    // passes this test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A CANCEL received before expansion started ends the action here.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks or build runs.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id, name,
                                // description, version, author and creation time; only the tracks
                                // come from the resource arrays.
                                expander.description = originalPlaylist.description;
                                expander.version = originalPlaylist.version;
                                expander.author = originalPlaylist.author;
                                expander.created = originalPlaylist.created;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder is reported as cancelled even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; loadedPlaylist becomes
                        // the expanded one below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saves within this same worker call, so SAVED or ERROR_SAVING follows
                        // EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorrerel.klash.Audio612577.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever loadedPlaylist holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.lorrerel.klash.Audio612577.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes only with a playlist and a non-empty name; success broadcasts PLAYLIST_SAVED and
     * returns early, while a rejected argument or an IOException falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status through any context, returning UNKNOWN when no status has been
     * stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.lorrerel.klash.Audio612577.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            statusValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    /**
     * Matches the action and broadcast names only; the extra keys start with
     * com.lorrerel.klash.PlaylistManager instead.
     */
    public static String getActionPrefix() {
        return "com.lorrerel.klash.Audio612577.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks use the persisted status, so they reflect the last setStatus call even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
