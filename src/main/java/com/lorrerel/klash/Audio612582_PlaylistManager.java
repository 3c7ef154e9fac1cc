/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping the result in
 * the static currentPlaylist and announcing each outcome through local broadcasts. Each request's
 * action picks a branch in onHandleIntent, and loaded or expanded playlists also go to
 * AudioService's static callbacks. setStatus writes progress both to a volatile field and to
 * shared preferences, so the static isLoading, isExpanding and isSaving checks work from any
 * context without a service instance. Cancel requests are caught in onStartCommand, which runs on
 * the main thread before queuing, so they can flag work already running on the worker.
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

public class Audio612582_PlaylistManager extends IntentService {
    
	/**
	 * Action and broadcast names start with the prefix from getActionPrefix, while extra keys use
	 * their own fixed prefix, so receivers must match these exact strings.
	 */
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME =
			"com.lorrerel.klash.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE =
			"com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.lorrerel.klash.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * 86400000 ms is 24 hours, and it applies only when a load intent has no max-age extra;
	 * createLoadIntent always puts 0, so this default is reached only by intents built elsewhere.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000;
	
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel request, and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status, and broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// loaded or expanded playlist
	private static Playlist currentPlaylist;
    
    /**
	 * @return Intent that starts this service with ACTION_LOAD
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio612582_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
    
    /**
     * Returns null when the file is missing, stale, cancelled, in error or unreadable, and records
     * which in status, except that a cancelled or failed open leaves status as the caller set it.
     * Only a successful read sets FRESH and passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			long fStoreTime;
			long currTime = System.currentTimeMillis();
			fileHandler.open(this, fileName);
			if (fileHandler.isCancelled() ||
					fileHandler.hasError()) {
				return playlist;
			}
			// The file time is compared against currTime, which is taken before open.
			fStoreTime = fileHandler.lastModified;
			// check if loaded playlist data is too old
			if (maxAge > 0) {
				long diff = currTime - fStoreTime;
				// With maxAge 86400000 and a file written three hours ago, diff is 10800000 and
				// the file is read; a file time ahead of the clock gives a negative diff and is
				// also treated as STALE.
				if (diff < 0 ||
						diff > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = fileHandler.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    /**
     * These checks read the persisted status, so EXPANDING is reported by both isLoading and
     * isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or on IOException, it sets
     * ERROR_SAVING and sends an error broadcast whose file name may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null &&
				fileName != null &&
				!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistFile(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(
						broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
    
    /**
     * The field is set first and commit() writes synchronously, so getStatus sees the new value
     * once this returns; the preferences name must stay the same as the one in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences =
				getSharedPreferences(
						"com.lorrerel.klash.Audio612582.PlaylistManager",
						0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
    
    
    /**
     * EXTRA_STATUS comes from the current status field, so each caller sets the error status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(
				broadcastIntent);
	}
    
    /**
     * Gives UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(
						"com.lorrerel.klash.Audio612582.PlaylistManager",
						0);
		if (preferences != null &&
				preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					preferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any onHandleIntent runs, which every broadcast here relies on.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    public static String getActionPrefix() {
		return "com.lorrerel.klash.Audio612582.PlaylistManager.";
	}
    
    public Audio612582_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio612582_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
					String fileName =
						intent.getStringExtra(
								EXTRA_FILENAME);
					// DEFAULT_MAX_AGE applies only when the extra is absent; a value of 0 skips
					// the age check.
					long maxAge = intent.getLongExtra(
									EXTRA_MAX_AGE,
									DEFAULT_MAX_AGE);
					if (fileName == null ||
							"".equals(fileName)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
						return;
					}
					Playlist playlist = loadPlaylist(
							fileName, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a cancel during the
					// read reports CANCELLED_LOADING instead of the loaded broadcast.
					if (cancelled ||
							(fileHandler != null &&
							 fileHandler.isCancelled()) ||
							(expander != null &&
							 expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here tells receivers the reason, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from currentPlaylist, so a load or an earlier expand must have
				// set it.
				Playlist  playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0, which Resources cannot resolve, so callers
					// must supply all four ids.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, so saveAfter can be true and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfter = (!"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes id and name from the source playlist, copies its
							// metadata and builds tracks from the four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descsId);
								String[] trackTypes;
								trackTypes = resources.getStringArray(typesId);
								expander.name = playlist.name;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.version = playlist.version;
								result = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build is reported as CANCELLED_EXPANDING even if a
					// result was built.
					if (expander != null &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// AudioService receives the expanded playlist.
					// currentPlaylist is replaced with the result below.
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs only after a successful expand, and its own statuses replace
					// EXPANDED.
					if (saveAfter) {
						savePlaylist(result, fileName);
					}
				} else {
					// Reached when no playlist has been loaded or expanded yet; the error
					// broadcast carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds, with the file name from the intent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread, so a cancel marks the file handler and builder while the worker is
	 * still busy with another request. The cancel intent is still passed to super and queued, but
	 * onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A running file operation is cancelled unless status is SAVING, so a write in progress is
	 * left to finish; the builder is cancelled if it is running or pending.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				fileHandler != null &&
				fileHandler.isRunning()) {
			fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() ||
				 expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
