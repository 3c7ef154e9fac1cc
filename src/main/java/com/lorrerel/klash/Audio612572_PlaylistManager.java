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

/**
 * An {@link IntentService} subclass for loading, saving, and expanding playlists in the background and providing
 * notification to listeners when any of these operations completes.
 *
 * The loading operation reads a summary playlist from a file and sends a broadcast with the ID of the loaded
 * playlist. The expand operation builds a full playlist from the current playlist and string array resources
 * and sends a broadcast with the ID of the expanded playlist. The save operation writes a playlist to a file.
 *
 * The status of the current operation is kept in shared preferences so that clients can query it with
 * {@link #isExpanding(ContextWrapper)}, {@link #isLoadingOrExpanding(ContextWrapper)} and
 * {@link #isSavingOrExpanding(ContextWrapper)}.
 *
 * Broadcast actions start with {@link #getActionPrefix()} followed by 'broadcast.' and one of:
 *   -- 'PLAYLIST_LOADED' when a playlist has been loaded.
 *   -- 'PLAYLIST_NOT_LOADED' when no playlist could be loaded.
 *   -- 'PLAYLIST_EXPANDED' when a playlist has been expanded.
 *   -- 'PLAYLIST_SAVED' when a playlist has been saved.
 *   -- 'ERROR' when an operation failed or was cancelled.
 */
public class Audio612572_PlaylistManager extends IntentService {

    /**
     * Shared by the action names and the preference file name. The extra keys use their own
     * prefix, so receivers must read them with these exact strings.
     */
    private static final String ACTION_PREFIX = "com.lorrerel.klash.Audio612572.";

    // Actions for Intents to start this service.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    // Extras of the Intents handled and broadcast by this service.
    private static final String EXTRA_FILENAME = "com.lorrerel.klash.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lorrerel.klash.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long MS_PER_DAY = 86400000L;

    /**
     * A {@link Playlist.PlaylistFile} object used to load and save the playlist. All the methods and
     * processing required to load and save the playlist record are contained in that object.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * A {@link Playlist.PlaylistBuilder} used to expand the playlist during the expand phase. All the methods
     * and processing required to build and expand the playlist is contained in that object.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The current status of the playlist being managed.
     *
     * The default status is {@link PlaylistStatus#UNKNOWN} indicating that there is no known state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist that is currently loaded or expanded, shared with clients through
     * {@link #getCurrentPlaylist()} and {@link #setCurrentPlaylist(Playlist)}.
     */
    private static Playlist currentPlaylist;

    /**
     * Flag set when a cancel request is received to stop the current and pending operations.
     */
    private volatile boolean cancelled;

    /**
     * A LocalBroadcastManager instance used to send the broadcasts of this service.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio612572_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio612572_PlaylistManager");
    }

    /**
     * Static convenience method to create an Intent to load a Playlist summary file by filename.
     *
     * @param context The context of the intent. The context of the current activity is acceptable.
     * @param filename The filename of the summary playlist to be loaded.
     *
     * @return An Intent with the necessary action and extras to load a Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component, so only this service receives the Intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle requests to load a Playlist summary by creating a {@link Playlist.PlaylistFile} object
     * to load from the disk file specified and return the loaded Playlist.
     *
     * A playlist is stale if the current time is either less than the time the playlist was saved or
     * more than the passed maximum age after the time the playlist was saved.
     *
     * The playlist won't be marked as stale if the maximum age is not positive.
     *
     * @param filename The filename of the file to be loaded.
     *
     * @param maxAgeMillisecs If positive, the maximum allowed age of the saved playlist. Playlists
     *                        that are older than this age will not be loaded.
     *
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.NOT_FOUND;
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when reading finished.
                long nowMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // On a cancelled load no status is set here and null is returned; the caller
                // decides what to broadcast. A failed load sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillisecs = nowMillisecs - loader.lastModified;
                    // A maximum age of zero or less skips the age check, so any saved playlist
                    // loads. With the default of one day, a file saved 90,000,000 ms ago is stale
                    // because that exceeds 86,400,000. A negative age also counts as stale, which
                    // happens when the saved time is later than now.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        /**
                         * The saved playlist is too old; it is not returned.
                         */
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Get the current status from the shared preferences of this service.
     *
     * @param context The context of the current calling client activity.
     *
     * @return The current status as a {@link PlaylistStatus} enum value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // The preference file name and the "STATUS" key must match those used in setStatus.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString =
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string is not a constant
                // name, so renaming a PlaylistStatus constant breaks previously stored values.
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return playlistStatus;
    }

    /**
     * The prefix of the action of a broadcast received by any client of this service.
     *
     * All broadcasts from this service share the same prefix.
     *
     * @return The action prefix for all broadcasts sent from this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Set the current playlist so that it can be handled by this service without being sent in an Intent.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist being created and managed by this service.
     *
     * Clients set it with {@link #setCurrentPlaylist(Playlist)} before sending an Intent that is handled
     * by this service to prevent them from having to send the entire Playlist with such an Intent.
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static convenience method for other applications and activities to determine if this service is
     *  currently expanding a Playlist.
     *
     * This is done by reading the current status and checking if the current status is
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The context of the current calling client activity.
     *
     * @return True if the current status is {@link PlaylistStatus#EXPANDING} and False otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience method for other applications and activities to determine if this service is
     *  currently loading or expanding a Playlist.
     *
     * This is done by reading the current status and checking if the current status is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The context of the current calling client activity.
     *
     * @return True if the current status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING} and False otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience method for other applications and activities to determine if this service is
     *  currently saving or expanding a Playlist.
     *
     * This is done by reading the current status and checking if the current status is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param context The context of the current calling client activity.
     *
     * @return True if the current status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING} and False otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a new {@link Playlist.PlaylistFile} object to write the given playlist to a disk file.
     *
     * This method replaces {@link #loader} with the new object.
     *
     * @param newPlaylist The current playlist or a playlist derived from the current playlist to
     *                    be saved to disk.
     *
     * @param playlistFilename The filename of the file to be saved to disk.
     */
    private void savePlaylist(Playlist newPlaylist, String playlistFilename) {
        // A null playlist or a null or empty filename fails before any file object is created. The
        // error broadcast carries the filename only when it is not null.
        if (newPlaylist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        /**
         * A new PlaylistFile is created for each save.
         */
        loader = new Playlist.PlaylistFile(newPlaylist);
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                loader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            }
            catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_SAVING;
                e.printStackTrace();
            }

            setStatus(errorStatus);
        }
        else {
            return;
        }

        broadcastError(playlistFilename, null);
    }

    /**
     * Sets the instance {@link #status} of the operation and writes the {@link PlaylistStatus}
     * value to the private shared preferences of this service.
     *
     * @param newStatus The new PlaylistStatus enum value to set in the {@link #status} field
     *                  and write to the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences, and broadcastError reads this field.
        status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences(ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a client calling readStatus after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Send an error broadcast with the current status to any listener for this service.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast." + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so setStatus must run before this method for the broadcast
        // to carry the right status.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        /**
         * A save in progress is not cancelled.
         */
        if (status != PlaylistStatus.SAVING) {
            /**
             * Cancel any pending loading of a playlist.
             */
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the Intent which is used to launch this service for playlist loading, expanding, or saving.
     *
     * The Intent handled by this service should have one of {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} or
     * {@link #ACTION_SAVE} and include these Intent extras:
     *   For {@link #ACTION_LOAD}
     *   -- The filename of the summary Playlist to load.
     *   -- The maximum age of the file where the age is computed from the time the Playlist file was saved.
     *   For {@link #ACTION_EXPAND}
     *   -- The resource IDs of the string arrays of the files, titles, descriptions and track types.
     *   -- A flag indicating if the playlist should be saved after expanding.
     *   -- The filename to save the expanded playlist to if the save after expansion flag is True.
     *   For {@link #ACTION_SAVE}
     *   -- The filename to save the current playlist to.
     *
     * @param intent
     *          The Intent with the parameters to load, expand, or save a Playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers Intents here one at a time on its worker thread, so load, expand
        // and save never overlap within this instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MS_PER_DAY); /* = 1 day */

                // A missing or empty filename reports ERROR_LOADING without creating a file
                // object.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    /**
                     * Report a cancellation, a loaded playlist, or a playlist that could not be loaded.
                     */
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            /**
                             * Set the reference to the current playlist as soon as the playlist has been successfully
                             * loaded.
                             */
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // currentPlaylist was just set to loadedPlaylist, so this is the
                            // loaded playlist's ID.
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This snapshot is used for the whole expansion, so a setCurrentPlaylist call made
                // meanwhile does not change what is expanded.
                Playlist nonExpandedPlaylist = currentPlaylist;
                if (nonExpandedPlaylist != null) {
                    /**
                     * The ID of the playlist to be expanded, used in the broadcasts.
                     */
                    String playlistID = nonExpandedPlaylist.id;

                    Playlist expandedPlaylist = null;

                    // All four IDs must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for any ID that doesn't, including the default
                    // 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A missing filename leaves the flag as
                    // sent, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename)
                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    /**
                     * Check first if this operation has been cancelled while it was pending in the
                     * background queue.
                     */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonExpandedPlaylist.id);
                        return;
                    }
                    else if (nonExpandedPlaylist != null) {
                        /**
                         * The tracks of the expanded playlist come from string array resources.
                         */
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(nonExpandedPlaylist.id, nonExpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.type = nonExpandedPlaylist.type;
                                expander.source = nonExpandedPlaylist.source;
                                expander.link = nonExpandedPlaylist.link;
                                expander.info = nonExpandedPlaylist.info;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            /**
                             * Set the reference to the current playlist as soon as the playlist has been successfully
                             * expanded.
                             */
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR. The status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist is
                // null.
                setStatus(PlaylistStatus.SAVING);
                Playlist newPlaylist = currentPlaylist;
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(newPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /**
                 * Cancel requests are handled in {@link #onStartCommand(android.content.Intent, int, int)}.
                 */
            }
        }

    }

    /**
     * Override the implementation of {@link #onStartCommand(android.content.Intent, int, int)} to
     * check if the incoming {@link android.content.Intent} is for a cancel operation. If it is,
     * set the {@link #cancelled} flag, cancel the running operations and stop the service.
     *
     * @param intent {@inheritDoc}
     *
     * @param flags {@inheritDoc}
     *
     * @param startId {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike onHandleIntent, this runs on the main thread as soon as the Intent arrives.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /**
                 * Set the {@link #cancelled} flag and forward the cancellation to the object
                 * handling the loading or expanding, if it exists.
                 */
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel Intent still goes to the superclass and is queued. onHandleIntent then
        // ignores it, because the work was already done here on the calling thread, ahead of the
        // queue.
        return super.onStartCommand(intent, flags, startId);
    }

}
