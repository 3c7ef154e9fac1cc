/*
 * Loads a playlist from a file, expands a playlist definition into tracks read from string-array
 * resources, and saves the current playlist, reporting each outcome through local broadcasts.
 * Requests arrive as intents carrying a LOAD, EXPAND, SAVE or CANCEL action; IntentService runs
 * them one at a time on its worker thread in onHandleIntent. CANCEL is instead acted on in
 * onStartCommand as soon as it arrives, by setting a flag and cancelling the active loader or
 * expander. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read,
 * so EXPAND needs a playlist set first. Every status change is kept both in an instance field and
 * in shared preferences, where the static status checks read it from other components.
 */
package com.lorrerel.klash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612575_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a single service instance; set after a successful LOAD or EXPAND (or
     * by setCurrentPlaylist from outside) and read by EXPAND as its definition and by SAVE as the
     * playlist to write.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread uses it while onStartCommand and onDestroy, on the main
     * thread, may mark it cancelled; it holds the file handle of the latest load or save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Volatile for the same reason as loader; it holds the builder of the latest expansion so
     * CANCEL or onDestroy can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading, EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; its name goes into the STATUS extra of failure and error
     * broadcasts, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, whereas a LOAD intent
     * without this extra gets the one-day default applied in onHandleIntent.
     */
    static Intent createLoadIntent(Context c, String playlistShortName) {
        Intent intent = new Intent(Audio612575_PlaylistManager.Actions.LOAD, null, c, Audio612575_PlaylistManager.class);
        intent.putExtra(Audio612575_PlaylistManager.Extras.FILENAME, playlistShortName);
        intent.putExtra(Audio612575_PlaylistManager.Extras.MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Shared prefix of every action and broadcast name, so they cannot clash with other apps'
     * actions.
     */
    public static String getActionPrefix() {
        return "com.lorrerel.klash.Audio612575.PlaylistManager.";
    }

    private interface Actions {
        public static final String LOAD = Audio612575_PlaylistManager.getActionPrefix() + "action.LOAD";
        public static final String EXPAND = Audio612575_PlaylistManager.getActionPrefix() + "action.EXPAND";
        public static final String SAVE = Audio612575_PlaylistManager.getActionPrefix() + "action.SAVE";
        public static final String CANCEL = Audio612575_PlaylistManager.getActionPrefix() + "action.CANCEL";
    }
    
    private interface Extras {
        public static final String FILENAME = "com.lorrerel.klash.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String PLAYLIST_ID = "com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID";
        /**
         * Resource ids of four parallel string arrays that expandPlaylistDefinition reads; an
         * absent extra is read as 0.
         */
        public static final String FILES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String STATUS = "com.lorrerel.klash.PlaylistManager.extra.STATUS";
        public static final String SAVE_AFTER_EXPANDING = "com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private interface Broadcasts {
        public static final String PLAYLIST_LOADED = Audio612575_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = Audio612575_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = Audio612575_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = Audio612575_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = Audio612575_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    }
    
    /**
     * Preference file and key under which setStatus stores the status name for readStatus.
     */
    private static final String SHARED_PREFS = "com.lorrerel.klash.Audio612575.PlaylistManager";
    private static final String STATUS = "STATUS";
    
    /** Constructors **/
    
    public Audio612575_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio612575_PlaylistManager");
    }
    
    /** getters/setters **/
    
    private String getFilename(Intent intent) {
        if (intent != null) {
            return intent.getStringExtra(Audio612575_PlaylistManager.Extras.FILENAME);
        }
        return null;
    }

    /**
     * Returns defaultValue both for a null intent and for an intent that lacks the extra.
     */
    private long getMaxAgeMillisecs(Intent intent, long defaultValue) {
        if (intent != null) {
            return intent.getLongExtra(Audio612575_PlaylistManager.Extras.MAX_AGE_MILLISECS, defaultValue);
        }
        return defaultValue;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio612575_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
     * into the enum with valueOf, which throws IllegalArgumentException for a string that is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio612575_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio612575_PlaylistManager.STATUS)) {
                retVal = PlaylistStatus.valueOf(prefs.getString(Audio612575_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }

    /** convenience methods **/

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from components
        // that hold no reference to the running service.
        PlaylistStatus status = Audio612575_PlaylistManager.readStatus(context);
        boolean retVal =
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return retVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Like isLoadingOrExpanding, the answer comes from shared preferences, so it reflects the
        // last status any instance wrote.
        PlaylistStatus status = Audio612575_PlaylistManager.readStatus(context);
        boolean retVal =
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
        return retVal;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio612575_PlaylistManager.readStatus(context);
        boolean retVal =
                status == PlaylistStatus.EXPANDING;
        return retVal;
    }
    
    /**
     * commit() writes synchronously, so the new status is stored before the next step runs and a
     * concurrent readStatus cannot see the old value afterwards.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        //Persisted so that the static status checks can read it:
        SharedPreferences prefs = this.getSharedPreferences(Audio612575_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio612575_PlaylistManager.STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all fall through to
     * ERROR_SAVING and an ERROR broadcast; only a successful write returns early after the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a loading file; onDestroy skips cancelling it while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = createPlaylistSavedBroadcastIntent();
                playlistSavedIntent.putExtra(Audio612575_PlaylistManager.Extras.FILENAME, filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for bad arguments or a failed write; a null filename is simply left out of the
        // error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Runs on the worker thread of onHandleIntent.
     */
    private Playlist expandPlaylistDefinition(ContextWrapper context,
            Playlist playlistDefinition,
            int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // Stays null when resources are unavailable. Otherwise the playlist is built from four
        // parallel string-array resources plus the folder and generator of the definition.
        Playlist playlist = null;
        Resources resources = context.getResources();
        if (resources != null) {
            // Stored in the field before addTracks() runs, so CANCEL or onDestroy can cancel it
            // mid-expansion.
            expander = new Playlist.PlaylistBuilder(
                    playlistDefinition.id,
                    playlistDefinition.name);
            if (expander != null) {
                // The four arrays are used as parallel lists; an id of 0 from a missing extra
                // makes getStringArray throw Resources.NotFoundException, which this method does
                // not catch.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder playlistExpander = expander;
                playlistExpander.folder = playlistDefinition.folder;
                playlistExpander.folder = playlistDefinition.folder;
                playlistExpander.version = playlistDefinition.version;
                playlistExpander.version = playlistDefinition.version;
                // addTracks returns the builder, so build() runs on the same builder once all
                // tracks are added.
                playlist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
            }//if (expander != null)
        }//if (resources != null)
        return playlist;
    }

    /**
     * Returns null when the file is missing, too old, cancelled, in error or unreadable; the
     * status set here tells the caller which case occurred.
     */
    private Playlist loadPlaylist(String shortName, long maxAgeMillisecs) {
    	Playlist retVal = null;
    	ContextWrapper context = this;
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
	        try {
	            // The time is taken before open, so the time spent opening does not count toward
	            // the file's age.
	            long now = System.currentTimeMillis();
	            loader.open(context, shortName);
	            // If opening ends cancelled or in error, no status is set here and the caller's
	            // LOADING status remains.
	            if (!loader.isCancelled() && !loader.hasError()) {
	                // Example: with a max age of 86400000 (one day) and a file modified 90000000
	                // ms before now, age exceeds the limit, so the status becomes STALE and null
	                // is returned; a max age of 0 accepts any age.
	                long age = now - loader.lastModified;
	                //A negative age (clock changed) counts as stale:
	                if (maxAgeMillisecs <= 0l ||
	                    (age >= 0l && age<= maxAgeMillisecs)) {
	                    retVal = loader.read(context);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService receives the playlist here, before onHandleIntent
	                    // broadcasts PLAYLIST_LOADED.
	                    AudioService.onPlaylistLoaded(retVal);
	                }//Fresh enough
	                else {//Too old
	                    setStatus(PlaylistStatus.STALE);
	                }//Too old
	            }//!loader.isCancelled() && !loader.hasError()
	        }//try
	        catch (FileNotFoundException ioe) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }//catch (FileNotFoundException ioe)
	        catch (IOException ioe) {
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }//catch (IOException ioe)
    	}//if (loader != null)
        return retVal;
	}//loadPlaylist(...)
    
    /** 
     * This is a standard {@link IntentService} handler.
     * 
     * @param actionsIntent The Intent caught, carrying one of the {@link Actions}.
     */
    @Override
    protected void onHandleIntent(Intent actionsIntent) {
        // A null intent does nothing and leaves the stored status unchanged.
        if (actionsIntent != null) {
            String action = actionsIntent.getAction();
            if (Audio612575_PlaylistManager.Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = getFilename(actionsIntent);
                // The default of 86400000 ms is 24 * 60 * 60 * 1000, one day, used only when the
                // intent carries no max-age extra.
                long maxAgeMillisecs = getMaxAgeMillisecs(actionsIntent, 86400000L);
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading finishes, so a CANCEL that arrives during the load
                    // ends in CANCELLED_LOADING and an ERROR broadcast even if a playlist was
                    // read.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = createPlaylistLoadedBroadcastIntent();
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            Audio612575_PlaylistManager.setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(Audio612575_PlaylistManager.Extras.FILENAME, filename);
                            playlistLoadedIntent.putExtra(Audio612575_PlaylistManager.Extras.PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }//if (playlist != null)
                    }//playlist != null
                    else {//playlist == null
                        // Sends PLAYLIST_NOT_LOADED with the status loadPlaylist left behind, e.g.
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the file ended cancelled
                        // or in error.
                        broadcastFailure(filename);
                    }//playlist == null
                }//filename != null
                else {//filename == null
                    // Null or empty filename: no file is opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }//filename == null
            }//LOAD
            else if (Audio612575_PlaylistManager.Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean save=false;
                // The definition is whatever playlist is current, normally the one a previous LOAD
                // produced.
                Playlist playlistDefinition = getCurrentPlaylist();
                if (playlistDefinition != null) {
	            	String playlistId=playlistDefinition.id;
		            int filesResId = actionsIntent.getIntExtra(Audio612575_PlaylistManager.Extras.FILES_RES_ID, 0);
		            int titlesResId = actionsIntent.getIntExtra(Audio612575_PlaylistManager.Extras.TITLES_RES_ID, 0);
		            int descriptionsResId = actionsIntent.getIntExtra(Audio612575_PlaylistManager.Extras.DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = actionsIntent.getIntExtra(Audio612575_PlaylistManager.Extras.TRACK_TYPES_RES_ID, 0);
	            	String filename = actionsIntent.getStringExtra(Audio612575_PlaylistManager.Extras.FILENAME);
	                // Saving needs both the flag and a filename other than ""; a null filename
	                // with the flag set still sets save, and savePlaylist then reports
	                // ERROR_SAVING.
	                save = !"".equals(filename) &&
	                       actionsIntent.getBooleanExtra(Audio612575_PlaylistManager.Extras.SAVE_AFTER_EXPANDING, false);
	                // Cancellation before expanding is reported and ends the request.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistDefinition.id);
	                    return;
	                }
	                else {
	                    playlist =
	                    		expandPlaylistDefinition(this,
                                    playlistDefinition,
                                    filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }//!cancelled
	                // A CANCEL arriving mid-expansion cancels the builder; that case is reported
	                // instead of any result build returned.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	                else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the expanded playlist, which also becomes
	                    // currentPlaylist.
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
	                        Intent playlistExpandedIntent = createPlaylistExpandedBroadcastIntent();
	                        // Replaced before the broadcast, so the expanded playlist becomes the
	                        // definition for a later EXPAND and the playlist for SAVE.
	                        Audio612575_PlaylistManager.setCurrentPlaylist(playlist);
	                        playlistExpandedIntent.putExtra(Audio612575_PlaylistManager.Extras.PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(playlistExpandedIntent);
	                    }//if (playlist != null)
	                    // Runs after the EXPANDED broadcast, so listeners get EXPANDED first and
	                    // then SAVED or ERROR.
	                    if (save) {
	                         savePlaylist(playlist, filename);
	                    }
	                }//playlist != null
	                else {//playlist == null
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }//playlist == null
                }//playlistDefinition != null
                else {//playlistDefinition == null
                    // No playlist was loaded or set, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }//playlistDefinition == null
            }//EXPAND
            else if (Audio612575_PlaylistManager.Actions.SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and ERROR_SAVING if the current playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio612575_PlaylistManager.getCurrentPlaylist(), actionsIntent.getStringExtra(Audio612575_PlaylistManager.Extras.FILENAME));
            }//SAVE
            else if (Audio612575_PlaylistManager.Actions.CANCEL.equals(action)) {
            	//Handled in onStartCommand.
            }
        }//actionsIntent != null
    }//onHandleIntent(Intent)

    /**
     * Runs on the main thread as each intent arrives; the CANCEL intent is still passed to super,
     * which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Cancel runs here, on arrival, instead of waiting in the intent queue:
        if (intent != null && Audio612575_PlaylistManager.Actions.CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
                // The LOAD branch of onHandleIntent checks this through loader.isCancelled() once
                // loading returns.
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        	}
    		if (expander != null) {
    			expander.cancel();
    		}
        	// Stops the service once cancellation is signalled, which leads to onDestroy.
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	// A load still running or pending is marked cancelled, but not while the status is SAVING,
    	// so a save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING &&
	        loader != null &&
	    	(loader.isRunning() ||
	         loader.isPending())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null &&
	        (expander.isRunning() ||
	         expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every send in this class uses it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Each broadcast intent has only an action and CATEGORY_DEFAULT, so receivers match on the
     * action name.
     */
    private Intent createPlaylistLoadedBroadcastIntent() {
        Intent retVal = new Intent();
        retVal.setAction(Audio612575_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
        retVal.addCategory(Intent.CATEGORY_DEFAULT);
        return retVal;
    }
    
    private Intent createPlaylistExpandedBroadcastIntent() {
        Intent retVal = new Intent();
        retVal.setAction(Audio612575_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
        retVal.addCategory(Intent.CATEGORY_DEFAULT);
        return retVal;
    }
    
    private Intent createPlaylistSavedBroadcastIntent() {
        Intent retVal = new Intent();
        retVal.setAction(Audio612575_PlaylistManager.Broadcasts.PLAYLIST_SAVED);
        retVal.addCategory(Intent.CATEGORY_DEFAULT);
        return retVal;
    }
    
    /**
     * The FILENAME extra is always added here, even when null, unlike broadcastError, which leaves
     * out null values.
     */
    private void broadcastFailure(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio612575_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio612575_PlaylistManager.Extras.STATUS, status.name());
        intent.putExtra(Audio612575_PlaylistManager.Extras.FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Reports the in-memory status at the time of the call, so callers set the status first; null
     * filename or id are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio612575_PlaylistManager.Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio612575_PlaylistManager.Extras.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio612575_PlaylistManager.Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio612575_PlaylistManager.Extras.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
