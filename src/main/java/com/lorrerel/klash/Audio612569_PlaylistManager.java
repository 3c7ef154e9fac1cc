/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action string: LOAD reads a file
 * through loadPlaylist, EXPAND rebuilds the current playlist from track arrays named by resource
 * ids, and SAVE writes the current playlist. setStatus records progress both in the volatile field
 * and in SharedPreferences, so the static helpers such as isLoading can read it from other
 * components. CANCEL is acted on in onStartCommand, which flags the active loader or expander. The
 * static current playlist is shared across service instances.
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

public class Audio612569_PlaylistManager extends IntentService {
	/**
	 * The worker thread writes these fields and onStartCommand and onDestroy read them on the main
	 * thread, so volatile makes their updates visible across the two threads.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * It is static, so it outlives the service instance; a successful LOAD or EXPAND replaces it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist _currentPlaylist;

	public Audio612569_PlaylistManager() {
		super("Audio612569_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.lorrerel.klash.Audio612569.PlaylistManager.action.LOAD", null, context, Audio612569_PlaylistManager.class);
		i.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
		// this extra defaults to one day in onHandleIntent.
		i.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist p = null;

		// Kept in the field so that a CANCEL arriving mid-load can mark it cancelled.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			// This local shadows the field and only carries a failure status to setStatus below,
			// since the successful paths return before reaching it.
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try
			{
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					// With a max age of 86400000, a file modified two days ago, or one with a
					// future timestamp (negative age), is reported STALE and no playlist is
					// returned.
					long age = now - loader.lastModified;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, but onHandleIntent only makes
					// it current afterwards, and only if no cancellation is seen.
					AudioService.onPlaylistLoaded(p);
				}
				// If open was cancelled or failed without throwing, this returns null and leaves
				// the status at LOADING.
				return p;
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return p;
	}

	public static String getActionPrefix() {
		return "com.lorrerel.klash.Audio612569.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return _currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving for callers of these helpers.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status that setStatus persisted; valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = ctx.getSharedPreferences("com.lorrerel.klash.Audio612569.PlaylistManager", 0);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		_currentPlaylist = p;
	}

	/**
	 * Reports the status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String prevPlaylistGuid) {
		Intent i = new Intent();
		i.setAction("com.lorrerel.klash.Audio612569.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
		}
		if (prevPlaylistGuid != null) {
			i.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", prevPlaylistGuid);
		}
		broadcaster.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ("com.lorrerel.klash.Audio612569.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A missing or empty filename fails at once, without creating a loader.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation takes priority over the result, so even a playlist that loaded is
			// discarded here and never becomes current.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent i = new Intent();
					i.setAction("com.lorrerel.klash.Audio612569.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					_currentPlaylist = newPlaylist;
					i.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
			}
			else if (newPlaylist == null)
			{
				Intent i = new Intent();
				i.setAction("com.lorrerel.klash.Audio612569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
			}
		}
		else if ("com.lorrerel.klash.Audio612569.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = _currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			final String prevPlaylistId = playlist.id;
			final int filesResourceId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResourceId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResourceId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResourceId = intent.getIntExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String saveToFilename = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME");
			// Saving also needs the flag set. A null filename passes this check, but savePlaylist
			// then rejects it and reports ERROR_SAVING.
			final boolean shouldSave = !"".equals(saveToFilename) &&
				intent.getBooleanExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The builder is kept in the field so that CANCEL can stop it; it takes
						// the old id and name, and the metadata is copied over below.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);

							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.copyright = playlist.copyright;

							// Builds from the four resource arrays alone; the previous playlist's
							// tracks are never handed to the builder.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prevPlaylistId);
			}
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist before it becomes current and before the
				// broadcast goes out.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null)
				{
					Intent i = new Intent();
					i.setAction("com.lorrerel.klash.Audio612569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					_currentPlaylist = newPlaylist;
					i.putExtra("com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(i);
				}

				// The save runs after the EXPANDED broadcast, so listeners see EXPANDED first and
				// then either SAVED or an error.
				if (shouldSave)
				{
					savePlaylist(newPlaylist, saveToFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, prevPlaylistId);
			}
		}
		else if ("com.lorrerel.klash.Audio612569.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or a null or empty filename ends
			// in ERROR_SAVING.
			savePlaylist(_currentPlaylist, intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.lorrerel.klash.Audio612569.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load is marked cancelled unless a save is under way, so teardown does not
		// flag the writer.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so the cancel reaches the job
		// running now rather than waiting behind it.
		if (i != null && "com.lorrerel.klash.Audio612569.PlaylistManager.action.CANCEL".equals(i.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(i, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean exc = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The writer reuses the loader field, so onDestroy and CANCEL see it in place of any
			// earlier reader.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.lorrerel.klash.Audio612569.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
				}
				catch (IOException e)
				{
					exc = true;
					e.printStackTrace();
				}
			}
		}
		else
		{
			exc = true;
		}
		if (exc) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call that follows sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.lorrerel.klash.Audio612569.PlaylistManager", 0);
		if (pref != null)
		{
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}
}
