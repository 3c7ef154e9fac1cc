/*
 * Loads a playlist file, expands the current playlist from resource string arrays, and saves it,
 * all on the IntentService worker thread, then reports each outcome through local broadcasts. The
 * playlist being worked on lives in a static field that all three actions share: a load sets it,
 * an expand reads and replaces it, and a save writes it out. Every step records a status in shared
 * preferences, so other components can poll progress through readStatus and the is… helpers. A
 * cancel request is caught in onStartCommand on the main thread, so it can reach work already
 * running.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio612571_PlaylistManager extends IntentService {
	/**
	 * Built by getActionPrefix during class initialisation. Each action and broadcast name is this
	 * prefix plus a suffix; for example, ACTION_LOAD is the prefix followed by "action.LOAD".
	 */
	static final String PREFIX = getActionPrefix();
	public static final String ACTION_LOAD = PREFIX + "action.LOAD"; // Load the specified playlist
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND"; // Expand and use the current playlist
	public static final String ACTION_SAVE = PREFIX + "action.SAVE"; // Save the current playlist
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL"; // Cancel any existing operations
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.lorrerel.klash.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lorrerel.klash.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREF_FILE = "com.lorrerel.klash.Audio612571.PlaylistManager";
	static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread replaces it, while onStartCommand and onDestroy read it
	 * and mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance and is shared between separate
	 * load, expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the status last persisted by setStatus. Error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is. Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context from, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, from, Audio612571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio612571_PlaylistManager() {
		super(Audio612571_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the playlist only if the file opened with no cancel or error and is young enough.
	 * For example, with a max of 3,600,000 ms and a file modified 7,200,000 ms ago, the status
	 * becomes STALE and the result is null. On cancel or error the result is null and the status
	 * stays unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (playlistStore != null) {
			PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before open, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!(playlistStore.isCancelled() || playlistStore.hasError())) {
					long age = now - playlistStore.lastModified;
					// A negative age, meaning the file is dated in the future, counts as stale
					// whenever a positive max age is given.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers with any context can check progress even when no
	 * service instance is alive. Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.lorrerel.klash.Audio612571.PlaylistManager.";
	}

	/**
	 * Sets the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the specified playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// state before the worker moves on.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers can tell failures apart by EXTRA_STATUS. The filename and playlist id are added
	 * only when the caller knows them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns a reference to the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than an instance field, so they work from
	 * outside the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this service goes through this instance, so it must exist before
		// onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load or expansion is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal, whether the flag, a cancelled store or a cancelled
					// expander, turns the result into CANCELLED_LOADING instead of a loaded or
					// not-loaded broadcast.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bi = new Intent();
								bi.setAction(BROADCAST_PLAYLIST_LOADED);
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								Audio612571_PlaylistManager.setCurrentPlaylist(playlist);
								bi.putExtra(EXTRA_FILENAME, filename);
								bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(bi);
							}
						} else {
							// Carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, or LOADING when the open was cancelled
							// or failed.
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							bi.putExtra(EXTRA_STATUS, status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bi);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. With the save flag set, it then reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id and name and copies its
							// category, language and artwork, so only the tracks change.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(typesResId);
								playlistExpander.category = playlist.category;
								playlistExpander.language = playlist.language;
								playlistExpander.category = playlist.category;
								playlistExpander.artwork = playlist.artwork;
								// The four arrays are passed side by side, one entry per track.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a build that was interrupted is never
					// reported as expanded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The order is AudioService notification, then replacing the current
						// playlist and broadcasting, then the optional save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							Audio612571_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(bi);
						}
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and sets ERROR_SAVING if the current
				// playlist is null.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue, so a cancel can
		// reach work already inside onHandleIntent. The intent is still passed to super, and
		// onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation of
			// pending work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
