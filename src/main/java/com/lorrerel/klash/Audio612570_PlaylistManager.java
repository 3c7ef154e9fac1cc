/*
 * Runs playlist jobs in the background, one queued intent at a time: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Each job moves a status through setStatus, which keeps it in a field and
 * also commits it to shared preferences, so other components can poll it through the static
 * readStatus helpers. Results go out as local broadcasts (loaded, not loaded, expanded, saved,
 * error). The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read
 * later. CANCEL is handled in onStartCommand rather than on the worker queue.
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

public class Audio612570_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist. The LOAD and EXPAND jobs replace it, and the EXPAND and SAVE jobs read
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile. The SAVE job also reuses it for the file writer.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value committed by setStatus. broadcastError and the not-loaded broadcast
	 * copy its name into the intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio612570_PlaylistManager() {
		super("Audio612570_PlaylistManager");
	}
	
	/**
	 * Because MAX_AGE_MILLISECS is set to 0, loadPlaylist skips its age check, so intents built
	 * here load the file however old it is.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(
				"com.lorrerel.klash.Audio612570.PlaylistManager.action.LOAD",
				null, context, Audio612570_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, with the reason left
	 * in status. The cancelled case sets no status of its own. The loader is kept in the field so
	 * a CANCEL can reach it while open or read is running.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// A failed open records ERROR_LOADING; a cancelled one is left to the caller, which
				// sets CANCELLED_LOADING.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// The current time is taken before open, so a slow open does not add to the
					// age. A negative age means the file's modification time is later than now.
					final long age = now - (loader.lastModified);
					// For example, with the one-day default of 86400000 ms, a file last modified
					// two days ago has an age of 172800000 ms and is reported as STALE.
					if (maxAgeMillis > 0L
							&& (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null; // Let's not use a stale playlist
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the LOADED broadcast is sent
					// from onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The stored string must be a PlaylistStatus constant name, as written by setStatus. The
	 * result is UNKNOWN when the key is absent.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.lorrerel.klash.Audio612570.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Every action and broadcast string used here begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorrerel.klash.Audio612570.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlistToSave,
			final String saveFilename) {
		// A null or empty filename, or no current playlist, fails at once with ERROR_SAVING and an
		// error broadcast that carries the filename.
		if (null == playlistToSave || null == saveFilename
				|| "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
					saveFilename,
					null);
			return;
		}
		setStatus(
				PlaylistStatus.SAVING);
		
		// A new PlaylistFile wraps the playlist to be written and replaces any loader left over
		// from an earlier load.
		loader = new Playlist.PlaylistFile(
				playlistToSave);
		if (loader == null) {
			return;
		}
		try {
			loader.write(
					this,
					saveFilename);
			setStatus(
					PlaylistStatus.SAVED);
			
			final Intent finalIntent = new Intent();
			finalIntent
					.setAction(
							"com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			finalIntent
					.addCategory(
							Intent.CATEGORY_DEFAULT);
			finalIntent
					.putExtra(
							"com.lorrerel.klash.PlaylistManager.extra.FILENAME",
							saveFilename);
			broadcastManager
					.sendBroadcast(finalIntent);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when write threw an IOException, because the success path returns early.
		setStatus(
				PlaylistStatus.ERROR_SAVING);
		broadcastError(
				saveFilename,
				null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus theStatus) {
		status = theStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.lorrerel.klash.Audio612570.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus before this to send the right reason.
	 */
	private void broadcastError(final String saveFilename,
			final String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(
				"com.lorrerel.klash.PlaylistManager.extra.STATUS",
				status.name());
		if (null != saveFilename) {
			errorBroadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME",
					saveFilename);
		}
		if (null != playlistId) {
			errorBroadcast.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a save that is in progress
		// is left alone when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorrerel.klash.Audio612570.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoadingOrExpanding is true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent
						.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename,
							null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(
						filename,
						maxAgeMillis);
				// A cancellation takes priority over any result. Even a playlist that was read is
				// dropped and reported as CANCELLED_LOADING.
				if (cancelRequested || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(
							filename,
							null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent finalIntent = new Intent();
						finalIntent
								.setAction(
										"com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_LOADED");
						finalIntent
								.addCategory(
										Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only when a load succeeds. Failed or
						// cancelled loads keep the previous one.
						currentPlaylist = playlist;
						finalIntent
								.putExtra(
										"com.lorrerel.klash.PlaylistManager.extra.FILENAME",
										filename);
						finalIntent
								.putExtra(
										"com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(finalIntent);
					}
				} else {
					// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
					final Intent finalIntent = new Intent();
					finalIntent
							.setAction(
									"com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					finalIntent
							.addCategory(
									Intent.CATEGORY_DEFAULT);
					finalIntent
							.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS",
									status.name());
					finalIntent
							.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(finalIntent);
				}
			} else if ("com.lorrerel.klash.Audio612570.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(
						PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever the last LOAD or EXPAND left, or from
				// setCurrentPlaylist. If there is none, it fails with ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand == null) {
					setStatus(
							PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							null);
					return;
				}
				
				// The id is captured before expansion so that error broadcasts can name the source
				// playlist.
				final String playlistId = playlistToExpand.id;
				// Missing resource-id extras default to 0 and are passed straight to
				// getStringArray.
				final int filesResId = intent.getIntExtra(
						"com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titlesResId = intent.getIntExtra(
						"com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descriptionsResId = intent.getIntExtra(
						"com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResId = intent.getIntExtra(
						"com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				
				final String saveFilename = intent
						.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
				// A missing filename (null) still passes the empty-string test. In that case
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(
								"com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				
				Playlist expandedPlaylist = null;
				if (cancelRequested) {
					setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null,
							playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
								playlistToExpand.id,
								playlistToExpand.name);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The rebuilt playlist keeps the source playlist's id, name and
							// metadata, and only its tracks come from the resource arrays.
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							expander.author = playlistToExpand.author;
							expander.source = playlistToExpand.source;
							expandedPlaylist = expander
									.addTracks(
											files, titles, descriptions,
											trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrives while addTracks or build runs is seen here, and any
				// expanded result is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null,
							playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent finalIntent = new Intent();
						finalIntent
								.setAction(
										"com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						finalIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the expanded one.
						currentPlaylist = expandedPlaylist;
						finalIntent
								.putExtra(
										"com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(finalIntent);
					}
					// Saving runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
					// status replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(
								expandedPlaylist,
								saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							playlistId);
				}
			} else if ("com.lorrerel.klash.Audio612570.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was last loaded or expanded, not one passed in the
				// intent.
				final Playlist playlistToSave = currentPlaylist;
				final String saveFilename = intent
						.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
				savePlaylist(
						playlistToSave,
						saveFilename);
			} else if ("com.lorrerel.klash.Audio612570.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread when an intent arrives, before it is queued, so CANCEL takes effect
	 * while the worker is busy with an earlier job.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorrerel.klash.Audio612570.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
		// it is reached.
		return super.onStartCommand(intent, flags, startId);
	}
}
