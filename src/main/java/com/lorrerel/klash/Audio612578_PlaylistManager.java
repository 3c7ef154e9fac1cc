/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome both as a local broadcast and as a PlaylistStatus. A load reads a file into
 * a Playlist unless the file is older than a maximum age. An expand rebuilds the shared current
 * playlist with tracks taken from four string-array resources, and a save writes the current
 * playlist to a named file. The current playlist sits in a static field that successful loads and
 * expands replace and other code can read or set. Each status passed to setStatus is also
 * committed to private SharedPreferences, so static helpers can query progress from any
 * ContextWrapper; a cancel request is acted on in onStartCommand before it joins the queue.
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

public class Audio612578_PlaylistManager extends IntentService {
    /**
     * The volatile fields are written by the worker thread in onHandleIntent and read or written
     * on the main thread in onStartCommand and onDestroy, so changes must be visible across
     * threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * Holds whichever file task is active, for either loading or saving, so that onStartCommand
     * and onDestroy can flag it cancelled.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Static, so it outlives one service instance; load and expand replace it only after they
     * succeed.
     */
    private static Playlist currentPlaylist = null;

    public Audio612578_PlaylistManager() {
        super("Audio612578_PlaylistManager");
    }

    /**
     * The literal extra keys equal EXTRA_FILENAME and EXTRA_MAX_AGE; without the max-age extra,
     * onHandleIntent would fall back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612578_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
        // A value of zero means never expire
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, stale, unreadable, cancelled
     * or reported in error; for a cancel or error reported right after open, the status is left as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Assigned to the field before open so a cancel arriving on the main thread can flag it
        // while it opens.
        this.loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    return result;
                }
                long age = now - loader.lastModified;
                // With maxAgeMillis 86,400,000 and a file modified two days ago, age is
                // 172,800,000, so the status becomes STALE and null is returned; a negative age, a
                // timestamp in the future, is also stale, and a limit of zero or less skips this
                // check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller broadcasts it and makes
                    // it current.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gives UNKNOWN when no status was ever committed; valueOf throws if the stored text is not an
     * enum constant name, and setStatus only stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(STATUS_SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private static final String STATUS_SHARED_PREFS_KEY =
            "com.lorrerel.klash.Audio612578.PlaylistManager";

    public static String getActionPrefix() {
        return "com.lorrerel.klash.Audio612578.PlaylistManager.";
    }

    /**
     * This is not a compile-time constant, so the names below are built in declaration order when
     * the class initializes. It must stay above them. For example, ACTION_LOAD becomes
     * "com.lorrerel.klash.Audio612578.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Differs from ACTION_PREFIX and matches the literal keys written in createLoadIntent.
     */
    private static final String EXTRA_PREFIX = "com.lorrerel.klash.PlaylistManager.extra.";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // in milliseconds
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These four resource ID extras are read with a default of 0, which is not a valid resource
     * ID, so a request missing one fails in getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";

    /**
     * Lets other code choose the playlist that a later save or expand acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename, like a write failure, ends in ERROR_SAVING and
     * an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so a cancel request can flag it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            try {
                loader.write(this, filename);
                // Status is committed before the broadcast so receivers calling readStatus already
                // see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a component calling readStatus after any broadcast sees the
     * new value; broadcastError reads this.status, so callers set the status first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save the status
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the failure apart by the status extra; the filename and playlist ID extras
     * are added only when non-null.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the committed status, not the field, so they work without a reference to
     * the service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside the app process; this must be set before any request is handled,
        // since every branch broadcasts.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any current loading task
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            // The file task is cancelled by writing its state directly, while the builder below
            // has its own cancel method.
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // run.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to a maximum age of one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading because a cancel arrives on the main
                    // thread while loadPlaylist runs; any of the three flags gives
                    // CANCELLED_LOADING, even when a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra says why: STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader reported an error right after opening.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                String filename;

                // A local snapshot, so a reassignment of the static field during the build does
                // not affect this run.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save; a null filename still reads the flag, and
                // savePlaylist then fails with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before the build starts skips resource loading entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources rsx = getResources();
                    if (rsx != null) {
                        // The new playlist keeps the current ID and name and copies its author,
                        // link, info and artwork; addTracks takes the four arrays in this order.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (this.expander != null) {
                            String[] files = rsx.getStringArray(filesResId);
                            String[] titles = rsx.getStringArray(titlesResId);
                            String[] descriptions = rsx.getStringArray(descriptionsResId);
                            String[] trackTypes = rsx.getStringArray(trackTypesResId);
                            this.expander.author = current.author;
                            this.expander.link = current.link;
                            this.expander.info = current.info;
                            this.expander.artwork = current.artwork;
                            result = this.expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A builder cancelled during the build gives CANCELLED_EXPANDING whatever build
                // returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The expanded result is saved, not the playlist that was current before
                        // expanding.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist then rejects its input and moves to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;

                // Cancel any current loading task
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                // Cancel any current expanding task
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The superclass queues every intent, including the cancel, which then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
