/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through local broadcasts. Each step also stores a status name in shared preferences, so
 * the static helpers can check progress from any context. A load reads a file only if it is recent
 * enough, an expand rebuilds the current playlist from four string-array resources, and a save
 * writes the current playlist. The loaded or expanded playlist sits in a static field shared by
 * every instance. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the running file or builder through volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio612573_PlaylistManager extends IntentService {

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
	 * broadcastError read it; a few paths assign it directly without saving it to preferences.
	 */
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this after a cancel, so any later load or expand handled by the same instance
	 * also reports a cancelled status.
	 */
	private volatile boolean		cancelled;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives, and
	 * the static getter and setter reach it without an instance.
	 */
	private static Playlist			currentPlaylist;
	private volatile Playlist.PlaylistFile	playlistFile;
	private volatile Playlist.PlaylistBuilder	expander;
	private LocalBroadcastManager	broadcaster;

	/**
	 * Returns null when the file is missing, stale, fails to read, or reports cancellation or an
	 * error itself; in that last case the status stays as the caller left it (LOADING). For
	 * example, with the one-day limit of 86400000 and a file changed two hours ago, diff is
	 * 7200000, which is in range, so the file is read.
	 */
	private Playlist loadPlaylist(final String filename, long max_age_millis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before opening, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long diff = now - playlistFile.lastModified;
					// A limit of zero or less skips the age check. A negative diff means the file
					// is dated in the future, and it is treated as stale.
					if (max_age_millis <= 0 || (diff >= 0 && diff <= max_age_millis)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent decides
						// whether to broadcast it or to discard it as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	final static PlaylistStatus loadStatus(final ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Action and broadcast names are built from this prefix, while extras use EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.lorrerel.klash.Audio612573.PlaylistManager.";

	private static final String PREFS_NAME = "com.lorrerel.klash.Audio612573.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.lorrerel.klash.PlaylistManager.extra.";

	/**
	 * Convenience method for getting the action prefix.
	 * 
	 * @return The action prefix.
	 */
	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}

	final static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty argument falls through to the shared error tail. A successful write
	 * broadcasts PLAYLIST_SAVED and returns early so that tail does not run. An IOException also
	 * ends in the tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);				
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
			}
		}
		// Saves ERROR_SAVING before broadcastError, because the broadcast carries the current
		// status name.
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}


	/**
	 * Uses commit rather than apply, so the value is written synchronously and a loadStatus call
	 * made right after sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) intent.putExtra(FILENAME, filename);
		if (playlist_id != null) intent.putExtra(PLAYLIST_ID, playlist_id);
	
		broadcaster.sendBroadcast(intent);
	}


	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience method for getting an intent for loading the playlist in a file.
	 * 
	 * @param ctxt The context.
	 * @param filename The filename.
	 * @return The intent.
	 */
	final static Intent createLoadIntent(final Context ctxt, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio612573_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A zero limit turns off the age check in loadPlaylist, so the file loads however old it
		// is.
		intent.putExtra(MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * These helpers read the saved status, not the field, so they work from components that hold
	 * no reference to the service.
	 */
	final static boolean isExpanding(final ContextWrapper ctxt) {
		return loadStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	final static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = loadStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	final static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = loadStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio612573_PlaylistManager() {
		super("Audio612573_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; // cancelled, but only if it is loading or saving
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); // cancelled
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(FILENAME);
				// defaults to one day
				final long max_age_millis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

				// A missing filename is reported before any file is opened, and the status is
				// still LOADING's successor ERROR_LOADING in the broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, max_age_millis);
				// The result is thrown away when a cancel arrived during the load, even if reading
				// succeeded, so currentPlaylist keeps its old value.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the file stopped
					// without throwing.
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);

				// Copied locally so later writes to the static field cannot change the source
				// mid-expand.
				final Playlist original = currentPlaylist;
				if (original == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
					return;
				}
	
				String playlist_id = original.id;
	
				final int files_resid = intent.getIntExtra(FILES_RES_ID, 0);
				final int titles_resid = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptions_resid = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int track_types_resid = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				boolean save_after = false;
				final String filename = intent.getStringExtra(FILENAME);
				// A null filename passes this test, so the flag is still read; saving with a null
				// name then ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					save_after = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
	
				Playlist playlist = null;
				if (cancelled) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in a field so onStartCommand and onDestroy can cancel the build
						// from the main thread.
						expander = new Playlist.PlaylistBuilder(original.id, original.name);
						if (expander != null) {
							String[] files = res.getStringArray(files_resid);
							String[] titles = res.getStringArray(titles_resid);
	
							String[] descriptions = res.getStringArray(descriptions_resid);
							String[] track_types = res.getStringArray(track_types_resid);
							expander.source = original.source;
							expander.created = original.created;
							expander.version = original.version;
							expander.updated = original.updated;
							playlist = 
									expander.addTracks(files, titles, descriptions, track_types).build();
						}					
					}
				}
	
				// Catches a cancel that arrived while tracks were being added or built.
				if (expander != null && expander.isCancelled()) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);				
					broadcastError(null, playlist_id);
					return;
				}
	
				if (playlist != null) {
					status = PlaylistStatus.EXPANDED;
					setStatus(status);
					AudioService.onPlaylistExpanded(playlist);
	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the original, so a later save writes the
					// expanded version.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// Runs after the PLAYLIST_EXPANDED broadcast, so listeners get that first and
					// then PLAYLIST_SAVED or ERROR.
					if (save_after) {
						savePlaylist(playlist, filename);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);				
					broadcastError(null, playlist_id);
				}	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever playlist is current when this request runs, which may be null if
				// nothing was loaded or expanded.
				savePlaylist(currentPlaylist, filename);		
			}
			else if (ACTION_CANCEL.equals(action)) {
				// The cancel intent is still queued by super.onStartCommand and arrives here, but
				// its work was already done on arrival.
				; // handled in onStartCommand
			}
		}
	}
	
	
	private static final String	ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
	private static final String	FILENAME				= EXTRA_PREFIX + "FILENAME";
	private static final String	MAX_AGE_MILLISECS		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String	FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String	TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String	SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS					= EXTRA_PREFIX + "STATUS";
	private static final String	PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String	ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	/**
	 * Broadcast names use the action prefix plus this segment, so they never equal an action name.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ERROR 		= BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String	ACTION_SAVE		= ACTION_PREFIX + "action" + ".SAVE";

	private static final String	ACTION_CANCEL	= ACTION_PREFIX + "action" + ".CANCEL";

	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; // cancelled
				}
				if (expander != null) {
					expander.cancel(); // cancelled
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
