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
 * Handles one intent at a time on the IntentService worker thread. Each step writes its status to
 * shared preferences, so other components can read it with readStatus() without binding to the
 * service.
 */
public class Audio612579_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.lorrerel.klash.Audio612579.PlaylistManager.";
	}

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Static so the playlist outlives this instance. An IntentService stops itself once its queue
	 * is empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Never reset in this instance. Once a CANCEL arrives, every intent this instance still
	 * handles takes its cancelled branch.
	 */
	private volatile boolean cancelled = false;

	public Audio612579_PlaylistManager() {
		super("Audio612579_PlaylistManager");
	}

	/* ********** Loading Playlist ********** */

	/**
	 * Creates an intent that makes the PlaylistManager load a Playlist from a
	 * file. The file is accepted regardless of its age.
	 *
	 * @param context
	 * @param fileName
	 * @return
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.lorrerel.klash.Audio612579.PlaylistManager.action.LOAD", null, context, Audio612579_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
		// 0 turns off the age check in loadPlaylist(). Without this extra, onHandleIntent() would
		// fall back to 86400000 ms, which is 24 h.
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lorrerel.klash.Audio612579.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name, as setStatus() writes it. Any other
			// value makes valueOf() throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist last loaded or expanded by this service.
	 *
	 * @return
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* ********** Saving Playlist ********** */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* package */ static void setLoadedPlaylist(Playlist lPlaylist) {
		loadedPlaylist = lPlaylist;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers tell which operation failed, for example ERROR_LOADING
		// or CANCELLED_EXPANDING.
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
		}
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

	@Override
	public void onDestroy() {
		// Cancel a load that is still running when the service is stopped,
		// unless a playlist is being saved.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				// The loader is cancelled by setting its state field directly.
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.lorrerel.klash.Audio612579.PlaylistManager.action.LOAD".equals(action)) {
			// Set state
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// Check params
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAge);
			// Cancellation is checked before the result. A playlist that finished loading just as
			// a cancel arrived is not stored or announced as loaded, although loadPlaylist() has
			// already published it.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {
				// Everything ok, keep the playlist in memory and announce it
				if (playlist != null) {
					Intent lIntent = new Intent();
					lIntent.setAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_LOADED");
					lIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(playlist);
					lIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
					lIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(lIntent);
				}
			} else {
				Intent lIntent = new Intent();
				lIntent.setAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				lIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the outcome that loadPlaylist() recorded, such as STALE or NOT_FOUND. It
				// stays LOADING when the loader failed without an exception.
				lIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", status.name());
				lIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(lIntent);
			}
		} else if ("com.lorrerel.klash.Audio612579.PlaylistManager.action.EXPAND".equals(action)) {
			// Set state
			setStatus(PlaylistStatus.EXPANDING);
			Playlist lPlaylist = getLoadedPlaylist();
			if (lPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept for the error broadcasts below, which name the source playlist.
			String originalPlaylistId = lPlaylist.id;

			// Resource IDs for expanding
			int filesResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// Optional params for saving
			String fileName = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			// A missing (null) name still passes this test. If the flag is set, savePlaylist()
			// then reports ERROR_SAVING.
			boolean saveAfterLoading = !"".equals(fileName) && intent.getBooleanExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lPlaylist.id);
				return;
			} else if (lPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Init playlistExpander
					playlistExpander = new Playlist.PlaylistBuilder(lPlaylist.id, lPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder expander = playlistExpander;
						expander.author = lPlaylist.author;
						expander.category = lPlaylist.category;
						expander.artwork = lPlaylist.artwork;
						expander.language = lPlaylist.language;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand(), so a cancel that arrives during expansion overrides a
			// finished result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				// Publishes the expanded playlist. It also replaces the loaded one in
				// loadedPlaylist just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// Everything ok, keep the playlist in memory and announce it
				if (expandedPlaylist != null) {
					Intent sIntent = new Intent();
					sIntent.setAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					sIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expandedPlaylist);

					sIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(sIntent);
				}
				// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterLoading) {
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				// Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}

		} else if ("com.lorrerel.klash.Audio612579.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String fileName = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			Playlist playlist = getLoadedPlaylist();

			// If nothing has been loaded, the playlist is null and savePlaylist() reports
			// ERROR_SAVING.
			savePlaylist(playlist, fileName);

		} else if ("com.lorrerel.klash.Audio612579.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel will get handled in onStartCommand()
		}
	}

	/**
	 * Uses {@link Playlist.PlaylistFile} to load the {@link Playlist} from fileName and
	 * records the outcome as the current status.
	 *
	 * @param fileName    The name of the file where the {@link Playlist} is stored on disk
	 * @param maxFileAge  The maximum age in milliseconds the loaded file is allowed to have; 0 or less allows any age
	 * @return The loaded {@link Playlist} or null if it could not be loaded, was cancelled or is too old
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAge) {
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) {
			return null;
		}

		Playlist playlist = null;
		PlaylistStatus status;
		try {
			// The reference time is taken before the load, so the age is measured from when
			// loading started.
			long minDate = System.currentTimeMillis();
			playlistLoader.open(this, fileName);
			// These early returns leave the status unchanged, so it stays LOADING as the caller
			// set it.
			if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
				return null;
			}
			long fileAge = minDate - playlistLoader.lastModified;
			// A negative age means lastModified lies in the future and is treated as stale.
			// Example: with a max of 86400000 ms, a file modified 25 h earlier has an age of
			// 90000000 ms and is STALE.
			if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
				status = PlaylistStatus.STALE;
				setStatus(status);
				return null;
			}
			playlist = playlistLoader.read(this);

			status = PlaylistStatus.FRESH;
			setStatus(status);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Saves a {@link Playlist} to the {@code fileName} so it can be loaded at a later point.
	 *
	 * @param playlist The {@link Playlist} to save
	 * @param fileName The fileName to save it as
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replaces any load store. While the status is SAVING, onDestroy() leaves this store
		// alone.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// LOCALBROADCAST: Notify about the saved Playlist
			Intent saveIntent = new Intent();
			saveIntent.setAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(saveIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before the queued intents are processed.
		if (intent != null && "com.lorrerel.klash.Audio612579.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, so the worker sees the flag
			// while it is still busy with an earlier intent.
			cancelled = true;
			// Stop any running load or expansion.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still queued here. onHandleIntent() ignores it when it gets there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and the preferences together. commit() writes synchronously, so
	 * readStatus() sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus pstatus) {
		status = pstatus;
		SharedPreferences shp = getSharedPreferences("com.lorrerel.klash.Audio612579.PlaylistManager", Context.MODE_PRIVATE);
		if (shp != null) {
			SharedPreferences.Editor editor = shp.edit();
			if (editor != null) {
				editor.putString("STATUS", pstatus.name());
				editor.commit();
			}
		}
	}
}
