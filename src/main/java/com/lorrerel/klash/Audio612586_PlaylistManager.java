/*
 * Runs playlist work on the worker thread of an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links
 * these actions, since LOAD and EXPAND replace it and EXPAND and SAVE read it, so a playlist must
 * be loaded or set before either of those runs. Each step records a PlaylistStatus in shared
 * preferences, which the static readStatus helpers read back, and reports its outcome through
 * local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread and flags the
 * running loader or builder, which the worker checks after loading or expanding.
 */
package com.lorrerel.klash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrerel.klash.Playlist.PlaylistBuilder;
import com.lorrerel.klash.Playlist.PlaylistFile;
import com.lorrerel.klash.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each started intent to one worker thread in arrival order, so LOAD, EXPAND
 * and SAVE never overlap within an instance; only onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audio612586_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every caller through the accessors; while it is null, an EXPAND
	 * or SAVE ends in an error status.
	 */
	private static Playlist currentPlaylist = null;
	private static final String PREFERENCE_PREFIX = "com.lorrerel.klash.Audio612586.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.lorrerel.klash.Audio612586.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.lorrerel.klash.PlaylistManager.extra.";
	/**
	 * In-memory copy of the last status set by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	private static final String
		INTENT_ACTION_LOAD = PREFERENCE_PREFIX + "action" + "." + "LOAD",		// action to load a playlist file
		INTENT_ACTION_EXPAND = PREFERENCE_PREFIX + "action" + "." + "EXPAND",	// action to expand the playlist represented by a loaded file
		INTENT_ACTION_SAVE = PREFERENCE_PREFIX + "action" + "." + "SAVE",		// action to save a playlist
		INTENT_ACTION_CANCEL = PREFERENCE_PREFIX + "action" + "." + "CANCEL",	// action to interrupt current loading, expanding, saving
		
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",						// for loading, saving a playlist
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",		// in LOAD, accept a playlist if not older than this many ms
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",				// in EXPAND, used to find arrays of files/links to place in expanded playlist
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",				// used in conjunction with FILES_RES_ID
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",	// used in conjunction with FILES_RES_ID
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",	// used in conjunction with FILES_RES_ID
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",	// in EXPAND, save playlist after adding files/links
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",							// errors
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",					// used in broadcast
	
		BROADCAST_PLAYLIST_LOADED = PREFERENCE_PREFIX + "broadcast" + "." + "PLAYLIST_LOADED",	// loaded a playlist
		BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCE_PREFIX + "broadcast" + "." + "PLAYLIST_NOT_LOADED",	// failed to load a playlist
		BROADCAST_PLAYLIST_SAVED = PREFERENCE_PREFIX + "broadcast" + "." + "PLAYLIST_SAVED",	// saved a playlist
		BROADCAST_PLAYLIST_EXPANDED = PREFERENCE_PREFIX + "broadcast" + "." + "PLAYLIST_EXPANDED",	// expanded a playlist
		BROADCAST_ERROR = PREFERENCE_PREFIX + "broadcast" + "." + "ERROR"						// an error occurred
	;
	
	public Audio612586_PlaylistManager() {
		super("Audio612586_PlaylistManager");
	}
	
	/**
	 * Creates an Intent for loading a playlist, accepting a file of any age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio612586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 makes loadPlaylist accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}
	
	/**
	 * Loads a playlist from a file
	 * @param filename the name of the file the playlist is stored in
	 * @param maxAge max age of the file in ms; 0 or less accepts any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is sampled before opening, so age is measured from the start of the
				// load.
				long currTimeMilli = System.currentTimeMillis();
				loader.open(this, filename);
				// On cancel or a file error no status is set here, so the status stays LOADING as
				// set by onHandleIntent and null is returned.
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = currTimeMilli - loader.lastModified;
					// Read as maxAge <= 0 || (age between 0 and maxAge). With maxAge 5000, a file
					// modified 3000 ms ago is read, one modified 8000 ms ago is STALE, and a
					// modification time later than now gives a negative age and is STALE too.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the status of the PlaylistManager (loading, expanding, saving, etc.) as last set, read from shared preferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored yet; the stored string must name a PlaylistStatus
		// constant, because valueOf throws IllegalArgumentException otherwise.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPrefix() {
		// Every action and broadcast name in this class starts with this prefix.
		return PREFERENCE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		// Lets other code supply the playlist that a later EXPAND or SAVE acts on without a LOAD.
		currentPlaylist = p;
	}
	
	/**
	 * Saves a playlist to the filesystem with the given filename
	 * @param playlist playlist to be saved
	 * @param filename filename to save playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty argument is reported as ERROR_SAVING; with a null filename the error
		// broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				// An IOException here skips the SAVED status and the success broadcast and sends
				// an error broadcast instead.
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast what was done
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status rather than a service field, so any component
		// with a context can call them without a service instance.
		PlaylistStatus status = Audio612586_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio612586_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio612586_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so an in-progress write
		// is left to finish; a running load is flagged.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning())
			loader.state = FileState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Resources resources;
		String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age defaults to 86400000 ms, whereas createLoadIntent
			// always passes 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load playlist from disk
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Tested before the null check so a cancelled load reports CANCELLED_LOADING rather
			// than NOT_LOADED; the cancelled flag also covers a CANCEL that arrived before the
			// loader existed.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// broadcast what was done
				if (playlist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a stale or failed load keeps the previous
					// current playlist.
					Audio612586_PlaylistManager.currentPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
				return;
			} else {
				// Reached on STALE, NOT_FOUND or ERROR_LOADING, and also when the loader reported
				// an error, in which case the status extra still reads LOADING.
				Intent brIntent = new Intent();
				brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				brIntent.addCategory(Intent.CATEGORY_DEFAULT);
				brIntent.putExtra(EXTRA_STATUS, status.name());
				brIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(brIntent);
				return;
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Absent resource ids default to 0, which is not a valid resource id, so
			// getStringArray below throws Resources.NotFoundException for them.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename other than empty; a missing filename is null,
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// expand playlist
			Playlist expandedPlaylist = null;
			if (!cancelled) {
				if (playlist != null && (resources = getResources()) != null) {
					// The builder keeps the playlist's id and name and the lines below copy its
					// other metadata, so only the track list comes from the resources.
					expander = new PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.artwork = playlist.artwork;
						
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			
			// Cancellation is tested first so a build interrupted by CANCEL reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
			} else {
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is notified before the broadcast and before currentPlaylist is
			// replaced.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			// broadcast what was done
			if (expandedPlaylist != null) {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist becomes current, so a later SAVE or EXPAND acts on it.
				Audio612586_PlaylistManager.currentPlaylist = expandedPlaylist;
				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(intentBroadcast);
			}
			
			// save playlist
			if (saveWhenDone)
				savePlaylist(expandedPlaylist, filename);
			
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes currentPlaylist; with none set, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
		// effect while an earlier intent is still being handled on the worker thread.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			// "interrupt" current activity
			cancelled = true;
			if (loader != null)
				loader.state = FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The intent is still handed to super, so a CANCEL is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
