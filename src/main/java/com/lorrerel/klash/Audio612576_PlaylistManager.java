/*
 * Handles playlist load, expand and save requests on an IntentService worker thread and reports
 * each outcome as a local broadcast. Callers build intents (createLoadIntent for loads) whose
 * extras name a file, a max age or resource arrays. onHandleIntent dispatches on the action, works
 * through loadPlaylist or savePlaylist, and reads or replaces the static currentPlaylist shared
 * with other code. Every status change goes through setStatus, which keeps it in a field and in
 * SharedPreferences so that static checks such as isExpanding can read it from other components.
 * Cancel intents are caught early in onStartCommand, which flags the volatile store and builder so
 * the worker thread notices.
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

public class Audio612576_PlaylistManager extends IntentService {

    /**
     * Also prefixes the broadcast actions below, and getActionPrefix hands it out so receivers can
     * match them. Extras use the shorter EXTRA_PREFIX, which lacks the Audio612576 segment.
     */
    private static final String ACTION_PREFIX = "com.lorrerel.klash.Audio612576.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorrerel.klash.PlaylistManager.";


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Max age for a load in milliseconds; zero or less makes loadPlaylist accept a file of any
     * age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras name string arrays read by an expand request; a missing one
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    /**
     * LOADED carries the filename and the loaded playlist's id, while NOT_LOADED carries the
     * status instead, so a receiver can tell STALE from NOT_FOUND or a load error.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * One error action covers load, expand and save failures; its EXTRA_STATUS tells them apart.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";


    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * SharedPreferences file and key that hold the status name, so other components can read it
     * through readStatus without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_SP = "com.lorrerel.klash.Audio612576.PlaylistManager";
    private static final String STATUS_SP = "STATUS";

    /**
     * Shared by every instance and by callers of setCurrentPlaylist; in this class a load or
     * expand replaces it and a save or expand reads it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;


    /**
     * Builds a load request with max age 0, which makes loadPlaylist skip the age check; the
     * 24-hour default in onHandleIntent applies only to intents without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Audio612576_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 00L);
        return msgIntent;
    }

    /**
     * Opens the file, compares its last-modified time with maxAgeMillis and reads it only when it
     * is fresh enough, recording FRESH, STALE, NOT_FOUND or ERROR_LOADING; it returns null for
     * every outcome except FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // If open left the store cancelled or in error, no status is set here and null is
                // returned; the caller's cancel check or NOT_LOADED broadcast then handles it.
                if (! playlistStore.isCancelled() && ! playlistStore.hasError()) {
                    // Example: with maxAgeMillis 86,400,000 and a file modified 90,000,000 ms ago,
                    // the age exceeds the limit and the result is STALE; a negative age from a
                    // future timestamp is also STALE unless the limit is 0 or less.
                    long ageMillis = currentTimeMillis - playlistStore.lastModified;
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from the other read failures
                // caught below.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns the last status persisted by setStatus, or UNKNOWN when none was ever stored; the
     * stored name is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = contextWrapper
                .getSharedPreferences(PLAYLIST_MANAGER_SP,
                        Context.MODE_PRIVATE);
        if ((playlistManagerPrefs != null)
                && (playlistManagerPrefs.contains(STATUS_SP))) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(
                    STATUS_SP, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that save and expand requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here; broadcastError then leaves that extra out.
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name; commit() writes synchronously, so a readStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_SP, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_SP, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the time of the error tells which phase failed, for example
        // CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
        if (playlistId != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they reflect the last status written by any
     * instance rather than this object's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio612576_PlaylistManager() {
        super(Audio612576_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcaster, so it must be set here before onHandleIntent
        // runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a load that is still in progress, unless a save is running.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            // Marking the store CANCELLED lets the load path see isCancelled() and report
            // CANCELLED_LOADING.
            playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Stop an expansion that is still in progress.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
        * This method is invoked on the worker thread with a request to process.
        * Only one Intent is processed at a time, but the processing happens on a
        * worker thread that runs independently from other application logic.
        * So, if this code takes a long time, it will hold up other requests to
        * the same IntentService, but it will not hold up anything else. When all
        * requests have been handled, the IntentService stops itself, so you should
        * not call {@link #stopSelf}.
        * 
        * @param intent
        *          The value passed to {@link
        *          Context#startService(Intent)}. This may be null if the service restarted
        *          after the system killed it
        *          .
        */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;
                if ((filename != null) && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel wins even over a playlist that was already read: the request
                    // reports CANCELLED_LOADING and currentPlaylist stays unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means STALE, NOT_FOUND, ERROR_LOADING, or a store error that left
                // the status at LOADING; EXTRA_STATUS carries whichever was set.
                if (playlist != null) {
                    Intent intent2send = new Intent();
                    intent2send.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2send.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent2send.putExtra(EXTRA_FILENAME, filename);
                    intent2send.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent2send);
                } else {
                    Intent intent2send = new Intent();
                    intent2send.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2send.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2send.putExtra(EXTRA_STATUS, status.name());
                    intent2send.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent2send);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist that keeps the current playlist's id and metadata and
                // takes its tracks from four string-array resources, then optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns off the save; a null one keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the old playlist's id and name, and the lines
                        // below copy its description, info, author and version.
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            String[] defaultMediaLocations = resources.getStringArray(filesResId);
                            String[] defaultMediaTitles = resources.getStringArray(titlesResId);
                            String[] defaultMediaDescriptions = resources.getStringArray(descriptionsResId);
                            String[] defaultMediaTrackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.info = oldPlaylist.info;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.version = oldPlaylist.version;
                            // The four arrays are passed together to addTracks, and build() then
                            // produces the new playlist.
                            newPlaylist = playlistExpander.addTracks(defaultMediaLocations, defaultMediaTitles,
                                    defaultMediaDescriptions, defaultMediaTrackTypes)
                                    .build();
                        }
                    }
                }
                // Covers a cancel that arrived while addTracks() ran.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    // EXPANDED is persisted before the broadcast, so receivers calling readStatus
                    // already see it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and is called before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent intent2send = new Intent();
                    intent2send.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent2send.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    intent2send.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(intent2send);
                    // Saving runs on the same worker thread right after the expanded broadcast and
                    // moves the status on to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives, before the queued intents
     * reach onHandleIntent().
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setting the store's state and cancelling the builder here reaches a load or expand that
        // the worker thread is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        // super queues the intent as usual; the cancel intent then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
