/*
 * Background service that loads, expands and saves a playlist on a worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file into a static
 * shared playlist, EXPAND rebuilds that shared playlist with tracks from four string-array
 * resources and can chain into a save, and SAVE writes the shared playlist to a file. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so static helpers can query
 * progress from other components. CANCEL is acted on in onStartCommand, on the main thread, by
 * setting volatile flags that the worker checks.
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

public class Audio612581_PlaylistManager extends IntentService {

	/**
	 * Every action string starts with this prefix; getActionPrefix exposes it so other code can
	 * build or match them.
	 */
	private static final String ACTION_PREFIX =
		"com.lorrerel.klash.Audio612581.PlaylistManager.";

	private static final String PREFS_NAME =
		"com.lorrerel.klash.Audio612581.PlaylistManager";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX	+ "action.CANCEL";

	/**
	 * Optional LOAD extra; when it is absent onHandleIntent falls back to one day, and zero or a
	 * negative value turns the age check off.
	 */
	private static final String EXTRA_ACTION_MAX_AGE_MILLISECS =
		"com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_ACTION_PREFIX = "com.lorrerel.klash.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";

	private static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX
			+ "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID= EXTRA_ACTION_PREFIX
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_ACTION_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * EXPAND saves afterwards only when this is true and the filename extra is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_ACTION_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * SharedPreferences key under PREFS_NAME that holds the status enum's name().
	 */
	private static final String NAME = "STATUS";

	/**
	 * Fallback for getString; readStatus reads the key only after contains confirms it exists.
	 */
	private static final String DEFAULT = PlaylistStatus.UNKNOWN.name();

	public Audio612581_PlaylistManager() {
		super("Audio612581_PlaylistManager");
	}

    /**
     * Builds a LOAD intent with max age 0, which makes loadPlaylist read the file however old it
     * is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_ACTION_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Opens the file, then reads it only if it is fresh enough, returning null otherwise and
	 * leaving the reason in the status for the caller to broadcast. The new PlaylistFile is kept
	 * in store so onStartCommand and onDestroy can cancel it from the main thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new PlaylistFile();
		if(store != null) {

			try {
				// The clock is read before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				// A cancel returns null without changing the status. The caller checks the store
				// itself to detect a cancel. An error returns null with ERROR_LOADING.
				if(store.isCancelled())
					return playlist;
				if(store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: maxAgeMillis 86400000 and a file modified two hours earlier gives age
				// 7200000, which is read as FRESH; a file modified after now gives a negative age
				// and is STALE.
				long age = now - store.lastModified;
				if(maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis)) {
					playlist = store.read(this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel and stores it as the shared playlist.
                    AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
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
	 * Returns UNKNOWN when the key was never written; otherwise converts the stored name back with
	 * valueOf, which throws if the name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 0);
		if(prefs != null) {
			if(prefs.contains(NAME))
				status = PlaylistStatus.valueOf(prefs.getString(NAME, DEFAULT));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile, like store, expander and status.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistFile store;
	private volatile PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, EXPAND
	 * and SAVE read it.
	 */
	private static Playlist sharedPlaylist;

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException all end below with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistFile(playlist);
			if(store == null)
				return;
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// if saving was successful, broadcast message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field used in broadcasts and persists the name with commit, which writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so setStatus must be called first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because IntentService calls onCreate before any intent reaches
		// onHandleIntent, which broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running file operation is marked cancelled unless the status is SAVING, so a save is
		// not interrupted when the service is destroyed.
		if(status != PlaylistStatus.SAVING && store != null
				&& store.isRunning())
			store.state = FileState.CANCELLED;

		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	// Executed by system on background thread
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent == null)
			return;

		final String action = intent.getAction();

		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		String filename;
		boolean saveAfterExpanding = false;

		/*
		 * 					LOAD playlist
		 */
		if (ACTION_LOAD.equals(action)) {

			// LOADING is persisted before validation so isLoadingOrExpanding reports the load at
			// once; an empty filename then replaces it with ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_ACTION_MAX_AGE_MILLISECS, 86400000L);

			if(	filename == null
				|| "".equals(filename)
				) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillis);
			// A cancel wins over any result: even a loaded playlist is dropped and
			// CANCELLED_LOADING is sent as an error.
			if(	cancelRequested
				|| (store != null && store.isCancelled())
				|| (expander != null && expander.isCancelled())
				) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(tempPlaylist != null) {
				// if loading was successful, broadcast message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast, so receivers calling
				// getSharedPlaylist see the new one.
				setSharedPlaylist(tempPlaylist);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						tempPlaylist.id);

				broadcastManager.sendBroadcast(broadcastIntent);

			} else {
				// if loading was unsuccessful, broadcast message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// EXTRA_STATUS carries the reason loadPlaylist left, such as NOT_FOUND or STALE.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}

			return;
		}

		/*
		 * 				EXPAND shared playlist
		 */
		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist tempPlaylist = null;
			Playlist sharedPlaylist = Audio612581_PlaylistManager.getSharedPlaylist();
			if(sharedPlaylist == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept up front so the error broadcasts below can name the playlist even
			// when nothing was built.
			String playlistId = sharedPlaylist.id;

			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Only a cancel requested before this point stops expansion here; a later one is seen
			// through expander.isCancelled below.
			if(cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sharedPlaylist.id);
				tempPlaylist = null;
				return;
			} else if(sharedPlaylist != null) {
				Resources res = getResources();
				if(res != null) {
					expander = new PlaylistBuilder(sharedPlaylist.id,
							sharedPlaylist.name);

					if(expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Copied so the rebuilt playlist keeps the shared one's version, length,
						// repeat and shuffle modes.
						expander.version = sharedPlaylist.version;
						expander.length = sharedPlaylist.length;
						expander.repeatMode = sharedPlaylist.repeatMode;
						expander.shuffleMode = sharedPlaylist.shuffleMode;

						tempPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after build so a cancel during addTracks discards the result, even a
			// non-null one.
			if(	expander != null && expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(tempPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist. The shared reference is replaced
				// with the expanded one only further down.
				AudioService.onPlaylistExpanded(tempPlaylist);

            } else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(tempPlaylist != null) {
				// if expansion was successful, broadcast message
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setSharedPlaylist(tempPlaylist);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						tempPlaylist.id);

				broadcastManager.sendBroadcast(broadcastIntent);

			}

			// Reached only after a successful expansion, so it saves the expanded playlist, not
			// the old one.
			if(saveAfterExpanding)
				savePlaylist(tempPlaylist, filename);

			return;
		}

		/*
		 * 				SAVE shared playlist
		 */
		if (ACTION_SAVE.equals(action)) {

			// SAVE writes whatever playlist is shared now; if none is set, savePlaylist reports
			// ERROR_SAVING.
			Playlist sharedPlaylist = getSharedPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, filename);
			return;
		}

		/*
		 * 				CANCEL
		 */
		if (ACTION_CANCEL.equals(action)) {

			// The cancel itself was handled in onStartCommand; by the time this queued intent runs
			// nothing is left to do.
			return;
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, which works through
	 * queued intents one by one, so a CANCEL takes effect while another intent is still being
	 * handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if(store != null)
					store.state = FileState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// stopSelf ends the service, whose onDestroy repeats the cancel checks; the intent
				// still goes to super, which queues it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
