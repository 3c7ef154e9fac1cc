/*
 * Runs playlist work (load, expand, save) one request at a time on an IntentService worker thread,
 * chosen by the incoming Intent's action. Progress is recorded through setStatus both in a field
 * and in SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding queries
 * can read it from other components. The static currentPlaylist is shared state: a successful LOAD
 * or EXPAND replaces it, and EXPAND and SAVE read it, so expanding or saving needs an earlier
 * load. Results go out as local broadcasts, and CANCEL is handled in onStartCommand on the main
 * thread so it can reach a request already running.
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

public class Audio612584_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and static callers; set before each PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast, so receivers calling getCurrentPlaylist already see the new
	 * value.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio612584_PlaylistManager() {
		super("Audio612584_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent("com.lorrerel.klash.Audio612584.PlaylistManager.action.LOAD", null, context, Audio612584_PlaylistManager.class);

		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started
		// through this helper accepts a saved file of any age.
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null without changing status when the loader is cancelled or reports an error, so
	 * the status stays LOADING in that case.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus failureState;

		try {

			this.loader = new Playlist.PlaylistFile();
			if (this.loader == null)
				return playlist;
			final long startTime = System.currentTimeMillis();

			this.loader.open(this, fileName);
			if (this.loader.isCancelled() || this.loader.hasError())
				return playlist;

			// a saved playlist older than the maximum age counts as stale
			final long age = startTime - this.loader.lastModified;
			// Negative age means a timestamp later than the start time, which also counts as
			// stale. Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
			// start, the age is over the limit, so the method sets STALE and returns null.
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = this.loader.read(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sets currentPlaylist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (final FileNotFoundException e) {
			failureState = PlaylistStatus.NOT_FOUND;
		}
		catch (final IOException e) {
			e.printStackTrace();
			failureState = PlaylistStatus.ERROR_LOADING;
		}
		this.setStatus(failureState);
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus. Mode 0 is MODE_PRIVATE. valueOf needs the
	 * stored string to be an exact PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorrerel.klash.Audio612584.PlaylistManager", 0);
		if (sharedPreferences == null)
			return status;
		if (sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPackagePrefix() {
		return "com.lorrerel.klash.Audio612584.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio612584_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null name or an empty name skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. Success returns early, after SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.write(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;

			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so the new status can be read through readStatus as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.lorrerel.klash.Audio612584.PlaylistManager", 0);
		if (sharedPreferences == null)
			return;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio612584_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio612584_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = Audio612584_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Audio612584_PlaylistManager.readStatus(context);
		// EXPANDING counts as saving because an expand request may save its result before it
		// finishes.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled, but a write is not, so destroying the service during SAVING
		// does not interrupt the file being written.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && this.loader.isRunning()) {
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((this.builder != null) && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param i
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent i) {
		if (i == null)
			return;

		final String action = i.getAction();
		if ("com.lorrerel.klash.Audio612584.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String fileName = i.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the default is 24 hours (86,400,000 ms). createLoadIntent
			// always passes 0.
			final long maxAge = i.getLongExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if ((fileName == null) || "".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			}

			final Playlist playlist = this.loadPlaylist(fileName, maxAge);
			// The check runs after loadPlaylist returns, so a cancel during the load is reported
			// as CANCELLED_LOADING even if a playlist was read.
			if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName, null);
				return;
			}

			if (playlist == null) {
				final Intent intent = new Intent();
				intent.setAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING when the loader stopped without an exception.
				intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", this.status.name());
				intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}

			if (playlist != null) {
				final Intent intent = new Intent();
				intent.setAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				Audio612584_PlaylistManager.currentPlaylist = playlist;
				intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", fileName);
				intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(intent);
				return;
			}
		}

		if ("com.lorrerel.klash.Audio612584.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist already loaded, and with none loaded the request
			// fails with ERROR_EXPANDING.
			final Playlist master = Audio612584_PlaylistManager.currentPlaylist;
			Playlist expanded = null;
			String playlistLabel = null;
			String fileName = null;
			boolean saveAfterExpanding = false;

			if (master != null) {
				playlistLabel = master.id;
				// The four resource IDs default to 0 when absent; each is passed to getStringArray
				// to supply the track files, titles, descriptions and types.
				final int filesResId = i.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", 0);
				final int trackTitlesResId = i.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int trackDescriptionsResId = i.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = i.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileName = i.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off. A missing (null) name keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = ("".equals(fileName) ? false : i.getBooleanExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, master.id);
					return;
				}
				else if (master != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The new builder keeps the master's id and name, and the lines below copy
						// its description, author, category and artwork, so the expanded playlist
						// differs only in its tracks.
						this.builder = new Playlist.PlaylistBuilder(master.id, master.name);
						if (this.builder != null) {
							final String[] trackFiles = resources.getStringArray(filesResId);
							final String[] trackTitles = resources.getStringArray(trackTitlesResId);
							final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.builder.description = master.description;
							this.builder.author = master.author;
							this.builder.category = master.category;
							this.builder.artwork = master.artwork;
							expanded = this.builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			// A cancel from onStartCommand during addTracks or build is reported as a cancellation
			// and is not treated as a failed build.
			if ((this.builder != null) && this.builder.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistLabel);
				return;
			}

			if (expanded == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistLabel);
				return;
			}

			// Steps run in this order: status EXPANDED, AudioService notified, currentPlaylist
			// replaced, broadcast sent, and only then the optional save, which moves the status on
			// to SAVING and then SAVED or ERROR_SAVING.
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist.
			AudioService.onPlaylistExpanded(expanded);

			if (expanded != null) {
				final Intent intent = new Intent();
				intent.setAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio612584_PlaylistManager.currentPlaylist = expanded;
				intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				this.broadcastManager.sendBroadcast(intent);
			}

			if (saveAfterExpanding)
				this.savePlaylist(expanded, fileName);
			return;
		}

		if ("com.lorrerel.klash.Audio612584.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			final String fileName = i.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			// Saves whatever the last load or expand left in currentPlaylist. If none exists,
			// savePlaylist reports ERROR_SAVING.
			this.savePlaylist(Audio612584_PlaylistManager.currentPlaylist, fileName);
			return;
		}

		// Nothing is left to do here: the cancel already took effect in onStartCommand before this
		// queued copy of the Intent reached the worker.
		if ("com.lorrerel.klash.Audio612584.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorrerel.klash.Audio612584.PlaylistManager.action.CANCEL".equals(action)) {
				// Sets the shared flag and cancels the current loader and builder so the request
				// running on the worker sees the cancellation at its next check.
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (this.builder != null)
					this.builder.cancel();
				this.stopSelf();
			}
		}
		// The super call still queues the Intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
