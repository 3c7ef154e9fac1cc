/*
 * Runs playlist work on the service's worker thread: loading a playlist file, expanding the
 * current playlist from four resource string arrays, and saving it. onHandleIntent picks the
 * branch by action, and each step records a PlaylistStatus through setStatus, both in the volatile
 * field and in shared preferences, so other components can poll it with readStatus and the is…
 * helpers. Each outcome is also sent as a local broadcast carrying the status, filename or
 * playlist id. Expand and save work on the static current playlist, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand and set flags
 * that the worker checks after loading or building.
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

/**
 * IntentService that loads, expands and saves the current playlist. The progress is
 * recorded as a status in the shared preferences and reported with local broadcasts.
 */
public class Audio612583_PlaylistManager extends IntentService {
	// prefix of the action and broadcast names
	public static String getPackagePrefix() { return "com.lorrerel.klash.Audio612583.PlaylistManager."; }

	/*
	 * The names of the actions to which this IntentService responds.
	 */
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	/**
	 * Cancel is acted on at once in onStartCommand; the queued intent then reaches onHandleIntent,
	 * matches no branch and does nothing.
	 */
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/*
	 * The names of events that are broadcast.
	 */
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Expanded broadcasts carry only EXTRA_PLAYLIST_ID, while saved broadcasts carry only
	 * EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The filename which contains the playlist.
	 */
	public static final String EXTRA_FILENAME = "com.lorrerel.klash.PlaylistManager.extra.FILENAME"; 

	/**
	 * The id of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.lorrerel.klash.PlaylistManager.extra.STATUS";

	// Maximum age of a playlist file that may still be loaded
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";	


	// Resource ids of the arrays used to expand a playlist
	public static final String EXTRA_FILES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The save is skipped only for an empty filename; a null filename passes that test, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are written on the worker thread but read or changed by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so once cancelled, later loads and expands in this same instance are
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without the extra the default
	 * is one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio612583_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Static, so it outlives this service instance; it is replaced only by a successful load or
	 * expand or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf would throw on a string that is no
	 * constant name, but setStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.lorrerel.klash.Audio612583.PlaylistManager", 0);
		if ((preferences != null) && preferences.contains("STATUS"))
			statusValue = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusValue;
	}

	/**
	 * Reads the preferences on each call, so it sees the latest status committed by the worker
	 * thread.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.LOADING)
				|| (statusValue == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.SAVING)
				|| (statusValue == PlaylistStatus.EXPANDING); 
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; } 

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio612583_PlaylistManager() {
		super("Audio612583_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they reach only receivers registered in this
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the file object is left alone; only a running load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& playlistFile.isRunning())
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Since we have no real reason to process this intent, just
			// set the status variable directly
			cancelled = true;

			// cancel any loading operations
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			// stopSelf() without a start id ends the service even if intents are still queued;
			// onDestroy then cancels any running file or builder.
			stopSelf();
		}

		// The superclass still queues the intent, including a cancel one.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		// Read in the playlist from disk
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// check whether loading was cancelled
			if (cancelled 
					|| ((playlistFile != null) && playlistFile.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(Audio612583_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcast.putExtra(Audio612583_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) { 
			setStatus(PlaylistStatus.EXPANDING);

			String expandablePlaylistId = null;
			// Takes a local copy so a concurrent setCurrentPlaylist cannot change the playlist
			// mid-expand.
			final Playlist expandablePlaylist = currentPlaylist;
			if (expandablePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A missing extra leaves 0, which is no valid resource id, so getStringArray below
			// would throw Resources.NotFoundException; all four ids must be supplied.
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean save = false;
			if (expandablePlaylist != null) {
				expandablePlaylistId = expandablePlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
			}

			Playlist expandedPlaylist = null; 
			// Checked before building, so a cancel that arrived before this intent's turn skips
			// the work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandablePlaylist.id);
				return;
			} else {
				if (expandablePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the current playlist's id and name; author,
						// info, description and artwork are copied below, while tracks come only
						// from the resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(
								expandablePlaylist.id,
								expandablePlaylist.name);
						if (playlistExpander != null) {
							final String[] audioFilenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = expandablePlaylist.author;
							playlistExpander.info = expandablePlaylist.info;
							playlistExpander.description = expandablePlaylist.description;
							playlistExpander.artwork = expandablePlaylist.artwork;
							expandedPlaylist = playlistExpander.addTracks(audioFilenames, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// A cancel from onStartCommand or onDestroy during build is reported as
			// CANCELLED_EXPANDING even if a playlist was built.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandablePlaylistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandablePlaylistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Send a message to other threads in this process indicating that
					// the Expandable playlist just got expanded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so a receiver calling getCurrentPlaylist sees the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Expanded playlist should be saved to disk
				if (save) {
					// Runs after the broadcast, so the status moves from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new file object for each load, so a cancel from the main thread reaches this load and
		// not an earlier one.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();

				playlistFile.open(this, filename);
				// A failure sets ERROR_LOADING; on a cancel onHandleIntent sets CANCELLED_LOADING.
				if ( playlistFile.isCancelled() || playlistFile.hasError()) {
					if (playlistFile.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// reject a file that is older than maxAge
				long age = currentTime - playlistFile.lastModified;
				// With maxAge 86,400,000 and a file changed 25 hours ago, age is 90,000,000 >
				// maxAge, so STALE; a negative age, from a timestamp in the future, is also STALE;
				// maxAge 0 skips the check.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent checks for cancel and broadcasts the
				// result.
				AudioService.onPlaylistLoaded(playlist);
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
	 * The saved flag makes every path that does not finish the write, whether from null input or
	 * an IOException, end with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader's file object, and because status is SAVING, onDestroy leaves it
			// alone.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first for broadcastError and onDestroy; commit() writes synchronously, so
	 * readStatus in other components sees the value once it returns.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue; 
		final SharedPreferences preferences = getSharedPreferences("com.lorrerel.klash.Audio612583.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so each caller sets the status before calling, as every call site
	 * here does.
	 */
	private void broadcastError(String filename, String expandablePlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio612583_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio612583_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(Audio612583_PlaylistManager.EXTRA_FILENAME, filename);
		if (expandablePlaylistId != null)
			broadcast.putExtra(Audio612583_PlaylistManager.EXTRA_PLAYLIST_ID,
					expandablePlaylistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
