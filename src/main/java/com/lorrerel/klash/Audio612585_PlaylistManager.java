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
 * Class for loading, expanding and saving {@link Playlist Playlist}
 * objects from and to disk in a separate thread. The actual serializing and
 * storing is handled by {@link Playlist.PlaylistFile PlaylistFile}.
 * </p>
 * This class is typically used with <code>startService</code> and static class
 * methods like {@link #setLoadedPlaylist(Playlist) setLoadedPlaylist()} to load a
 * playlist and keep it as the current playlist. A
 * <code>LocalBroadcastManager</code> is used to broadcast results back to the
 * calling activity or service.
 * @see Playlist Playlist
 */
public class Audio612585_PlaylistManager extends IntentService {

	// ================ Constants ================
	/**
	 * The intent <code>action</code> prefix for all
	 * <code>PlaylistManager</code> actions and broadcast messages.
	 */
	private static final String ACTION_PREFIX =
			String.format("%s.%s.", 
					Audio612585_PlaylistManager.class.getPackage().getName(), 
					"Audio612585.PlaylistManager");

	/**
	 * The prefix for all <code>PlaylistManager</code> intent extra keys.
	 */
	private static final String EXTRA_PREFIX =
			String.format("%s.%s.",
					Audio612585_PlaylistManager.class.getPackage().getName(),
					"PlaylistManager");

	/**
	 * The <code>action</code> string for loading a playlist.
	 * @see #ACTION_PREFIX
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * The <code>action</code> string for expanding the loaded playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The <code>action</code> string for saving a playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The <code>action</code> string for cancelling a load or save in
	 * progress.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The broadcast <code>action</code> for receipt of an error message.
	 */
	static final String BROADCAST_ACTION_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The broadcast <code>action</code> for receipt of a "playlist loaded"
	 * message.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * The broadcast <code>action</code> for receipt of a "no playlist loaded"
	 * message.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The broadcast <code>action</code> for receipt of a "playlist saved"
	 * message.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The broadcast <code>action</code> for receipt of a "playlist expanded"
	 * message.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The <code>intent</code> extra <code>key</code> for a playlist
	 * filename.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * The <code>intent</code> extra <code>key</code> for the
	 * <code>PlaylistManager</code> status.
	 * @see PlaylistStatus
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key for the playlist id sent with loaded, expanded and error broadcasts; error broadcasts
	 * omit it when there is no id.
	 */
	static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Boolean extra, false when absent. Saving also needs a non-empty filename.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The four resource id extras default to 0 when absent, which is not a valid resource id, so
	 * an expand request must supply all four.
	 */
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * <code>SharedPreferences</code> name for the
	 * <code>PlaylistManager</code>.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * <code>SharedPreferences</code> key for the
	 * <code>PlaylistManager</code> status.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * The <code>intent</code> extra <code>key</code> for the maximum
	 * age in milliseconds of a stored playlist before it is considered stale.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// ================ Data ================
	/**
	 * Cancellation flag for loading, saving or expanding playlists.
	 */
	private volatile boolean cancelled;

	/**
	 * The Current status of the <code>PlaylistManager</code>.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The <code>LocalBroadcastManager</code> instance used to send
	 * broadcast messages within the application.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The <code>PlaylistFile</code> instance used to load and store
	 * playlists to disk.
	 */
	private volatile Playlist.PlaylistFile storage;

	/**
	 * The <code>PlaylistBuilder</code> instance used to expand a playlist
	 * with files, titles, descriptions and track types from resources.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The last playlist loaded or expanded, or set with
	 * <code>setLoadedPlaylist</code>.  May be <code>null</code>.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates the <code>Audio612585_PlaylistManager</code> instance.
	 */
	public Audio612585_PlaylistManager() {
		// Names the worker thread; intents are handled there one at a time, in arrival order.
		super("Audio612585_PlaylistManager");
	}

	/**
	 * Creates an <code>Intent</code> used to load a playlist using
	 * <code>startService</code>.
	 * 
	 * @param ctx The current context.
	 * @param filename The filename to load.
	 * @return The <code>Intent</code>.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				Audio612585_PlaylistManager.ACTION_LOAD, null,
				ctx,
				Audio612585_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the 24 hour default in
		// onHandleIntent never applies to this intent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, stale, missing file or read error. The cancel
	 * branch leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		// A fresh store per load, kept in the field so onStartCommand and onDestroy can cancel
		// this load.
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// Age is measured from when loading began, not when it finished.
				long startTime = System.currentTimeMillis();
				storage.open(this, filename);
				// In case we got cancelled or failed.
				if (storage.isCancelled()) {
				} else if (storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With maxAge 86,400,000 and a file written 90,000,000 ms before the start,
					// age exceeds maxAge and the playlist is STALE. A negative age (timestamp in
					// the future) is also STALE.
					long age = startTime - storage.lastModified;
					if (0 < maxAge
							&& (age < 0 || maxAge < age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Retrieves the status of the <code>PlaylistManager</code> from
	 * <code>SharedPreferences</code>.
	 * 
	 * @param ctx The current <code>ContextWrapper</code>.
	 * @return The current <code>PlaylistManager</code> status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
		// Reads the persisted status, so callers without the service instance can check it;
		// UNKNOWN if none was stored. The stored name must match a PlaylistStatus constant, or
		// valueOf throws.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								PREFS_KEY_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist to the specified playlist value.
	 * @param newPlaylist The new playlist.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		// Static, so the playlist outlives each service instance and is shared with all callers.
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Saves the specified playlist instance to a file with the specified name.
	 * Saving an actual file may take a long time, so this should be done off
	 * the main application thread. Broadcasts <code>BROADCAST_ACTION_PLAYLIST_SAVED</code>
	 * on success.
	 * 
	 * @param newPlaylist The playlist to save.
	 * @param filename The name of file to save the playlist to.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(newPlaylist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio612585_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					// Skips the error path below on success.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// We jump here if any of the error conditions occur, and
		// if an exception was thrown while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists with the synchronous commit(), so getStoredStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the current playlist.
	 * @return The current playlist, or <code>null</code>.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio612585_PlaylistManager.getStoredStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio612585_PlaylistManager.getStoredStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio612585_PlaylistManager.getStoredStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Perform processing needed when the <code>PlaylistManager</code>
	 * instance is created.  Currently, this just creates the
	 * <code>broadcastManager</code>.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent broadcasts anything.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Perform processing needed when the <code>PlaylistManager</code>
	 * instance is destroyed.  Currently, this cancels file access (unless
	 * saving) or playlist expansion in progress.
	 */
	@Override
	public void onDestroy() {
		// A save is left to finish; only loads and expansions are cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && storage.isRunning()) {
				storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is absent.
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist newPlaylist =
						loadPlaylist(filename, maxAge);
				// Checked before the result, so a cancelled load reports CANCELLED_LOADING even if
				// a playlist came back.
				if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist == null) {
					Intent i = new Intent();
					i.setAction(
							BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(
							EXTRA_STATUS,
							status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} else {
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getLoadedPlaylist get the
						// new playlist.
						loadedPlaylist = newPlaylist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy, so a concurrent setLoadedPlaylist cannot swap the playlist
			// mid-expansion.
			Playlist oldPlaylist = loadedPlaylist;
			if (oldPlaylist != null) {
				String parentId = oldPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only save after expanding if the filename is not empty.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;

				// The flag is checked only here; a cancel during expansion is caught through
				// expander.isCancelled below.
				if (cancelled) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(
								oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = 
									res.getStringArray(filesResId);
							String[] titles = 
									res.getStringArray(titlesResId);
							String[] descriptions = 
									res.getStringArray(descriptionsResId);
							String[] trackTypes = 
									res.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.artwork = oldPlaylist.artwork;
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				} else if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before loadedPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Runs after the EXPANDED broadcast, so a failed save sends a separate
					// ERROR_SAVING broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					loadedPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Handles cancel requests right away, before they are queued for
	 * <code>onHandleIntent</code>: sets the cancellation flag, cancels the
	 * storage and the expander, then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// reaches work in progress; hence the volatile fields. Once set, cancelled stays true for
		// the rest of this instance.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued; a cancel reaches onHandleIntent as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
