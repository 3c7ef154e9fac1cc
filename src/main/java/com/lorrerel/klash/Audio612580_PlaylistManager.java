/*
 * Loads, expands and saves playlists as an IntentService. Each request runs on one worker thread
 * and ends in a local broadcast. Every step also writes its status into private shared
 * preferences, so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving helpers. The static lastPlaylist carries a playlist from one request to the next: a
 * load or expand sets it, and a later expand or save reads it. Cancel requests are handled on the
 * main thread in onStartCommand, which sets flags and object states that the worker checks between
 * steps.
 */
package com.lorrerel.klash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lorrerel.klash.Playlist.PlaylistBuilder;
import com.lorrerel.klash.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled one at a time, in arrival order, by onHandleIntent.
 */
public class Audio612580_PlaylistManager extends IntentService {
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Kept in a field so that onDestroy and onStartCommand, on the main thread, can cancel the
	 * build running on the worker thread.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Replaced for every load and save, so it always refers to the latest file operation, which
	 * cancel and onDestroy can then mark as cancelled.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * In-memory copy of the value setStatus stores; the broadcasts read it to fill extra_status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; the load path checks it after loadPlaylist returns, and the expand
	 * path checks it before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcasts can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio612580_PlaylistManager() {
		super("Audio612580_PlaylistManager");
	}
	
	/**
	 * Passing a max age of 0 makes loadPlaylist accept the file whatever its age. A load intent
	 * without this extra falls back to one day instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(action_load, null, context, Audio612580_PlaylistManager.class);
		intent.putExtra(extra_filename, filename);
		intent.putExtra(extra_max_age_millisecs, (long)0);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale or unreadable, with the status set to match. If
	 * the store reports cancelled, it returns null and leaves the status at LOADING. If it reports
	 * failed without being cancelled, it returns null with the status ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		// A new PlaylistFile is created for every load and stored in the field, so that a cancel
		// arriving meanwhile marks this file.
		playlistFile = new PlaylistFile(); 
		if (playlistFile == null) {
			return playlist;
		}
		
		try	{
			// The time is taken before open, so the time spent opening is not counted in the file
			// age.
			long current_time = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasError()) {
				if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// Example: with a max age of 86400000 and a file modified 1000 ms ago, the age is 1000
			// and the file is read. If the modification time is later than now, the age is
			// negative and the file counts as STALE. A max age of 0 or less skips the age test.
			long file_age = current_time - playlistFile.lastModified;
			if (max_age_millisecs <= 0 || (file_age >= 0 && file_age <= max_age_millisecs)) {
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException ex)	{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
        return playlist;
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes. It returns UNKNOWN until the
	 * first status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String str = "com.lorrerel.klash.Audio612580.PlaylistManager";
		SharedPreferences stored_values = context_wrapper.getSharedPreferences(str, Context.MODE_PRIVATE);
		if (stored_values != null && stored_values.contains(key_status)) {
			str = stored_values.getString(key_status, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(str);
		}
		return result;
	}

	/**
	 * Adds the trailing dot, so that a caller's suffix such as "action.LOAD" forms the same string
	 * as action_load.
	 */
	public static String getActionPrefix() {
		return action_prefix + ".";
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context_wrapper) {
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may go on
		// to call savePlaylist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel a save when destroying the service
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && playlistFile.isRunning()) {
				// Marks the current file operation as cancelled unless it is a save.
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
		}
		
		// A builder that is pending as well as one already running is cancelled.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (action_load.equals(action)) {
	        final String filename = intent.getStringExtra(extra_filename);
	        // Default maximum age is one day
	        final long max_age_millisecs = intent.getLongExtra(extra_max_age_millisecs, 86400000L);
	        // LOADING is stored before the filename is checked, so pollers see the request as
	        // under way.
	        setStatus(PlaylistStatus.LOADING);

			// A null filename and an empty one both end with ERROR_LOADING and an error broadcast
			// that carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			Intent broadcast_intent;
			// The result is broadcast only if none of the three cancel sources is set: the flag,
			// the file, or a leftover builder. Otherwise the load reports CANCELLED_LOADING.
			if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
				if (playlist != null) {
				    broadcast_intent = new Intent();
				    broadcast_intent.setAction(action_playlist_loaded);
				    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				    // lastPlaylist changes only after a load succeeds. A later expand or save then
				    // works on this playlist.
				    lastPlaylist = playlist;
				    broadcast_intent.putExtra(extra_filename, filename);
				    broadcast_intent.putExtra(extra_playlist_id, playlist.id);
				    broadcastManager.sendBroadcast(broadcast_intent);
				}
				else {
				    broadcast_intent = new Intent();
				    broadcast_intent.setAction(action_playlist_not_loaded);
				    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status tells receivers why nothing was loaded. For example, a file older
				    // than the max age yields STALE, and a missing file yields NOT_FOUND.
				    broadcast_intent.putExtra(extra_status, status.name());
				    broadcast_intent.putExtra(extra_filename, filename);
				    broadcastManager.sendBroadcast(broadcast_intent);
				}
			    return;
			}

		    setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			
		} else if (action_expand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Intent broadcast_intent;
			Resources resources;
			Playlist playlist = null;
			
			// Reading the static once makes every later step use the same playlist, even if
			// lastPlaylist is replaced meanwhile.
			final Playlist source_playlist = lastPlaylist;
			if (source_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final int files_res_id = intent.getIntExtra(extra_files_res_id, 0);
			final int titles_res_id = intent.getIntExtra(extra_titles_res_id, 0);
			final int descriptions_res_id = intent.getIntExtra(extra_descriptions_res_id, 0);
			final int track_types_res_id = intent.getIntExtra(extra_track_types_res_id, 0);
			final String filename = intent.getStringExtra(extra_filename);
			// Only an empty filename is excluded here. A null filename lets the flag decide, and
			// savePlaylist then reports ERROR_SAVING for it.
			final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source_playlist.id);
				return;
			}
			else if (source_playlist != null && (resources = getResources()) != null)	{
				// The new playlist keeps the source's id, name, category, type and flags, and its
				// tracks come from the four string-array resources.
				playlistExpander = new PlaylistBuilder(source_playlist.id, source_playlist.name);
				if (playlistExpander != null) {
					String[] files = resources.getStringArray(files_res_id);
					String[] titles = resources.getStringArray(titles_res_id);
					String[] descriptions = resources.getStringArray(descriptions_res_id);
					String[] track_types = resources.getStringArray(track_types_res_id);
					
					playlistExpander.category = source_playlist.category;
					playlistExpander.name = source_playlist.name;
					playlistExpander.type = source_playlist.type;
					playlistExpander.flags = source_playlist.flags;
					playlist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
				}
			}
			
			// Catches a cancel that onStartCommand sent while build() was running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source_playlist.id);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
		        // AudioService receives the expanded playlist, before lastPlaylist is replaced
		        // by it.
		        AudioService.onPlaylistExpanded(playlist);
		        
				if (playlist != null) {
				    broadcast_intent = new Intent();
				    broadcast_intent.setAction(action_playlist_expanded);
				    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				    // From here on, a SAVE request writes the expanded playlist, not the one that
				    // was loaded.
				    lastPlaylist = playlist;
				    broadcast_intent.putExtra(extra_playlist_id, playlist.id);
				    broadcastManager.sendBroadcast(broadcast_intent);
				}
				
				// The save runs on the same worker thread, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (save_after_expanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source_playlist.id);
			}
		}
		else if (action_save.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever lastPlaylist holds. If it is null, or the filename is missing,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, intent.getStringExtra(extra_filename));
		} else if (action_cancel.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Checks its inputs, writes the playlist through PlaylistFile, and then broadcasts either
	 * PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The file is kept in the field while saving. onDestroy checks the SAVING status and
		// leaves it unmarked.
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
		    Intent broadcast_intent = new Intent();
		    broadcast_intent.setAction(action_playlist_saved);
		    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast_intent.putExtra(extra_filename, filename);
			broadcastManager.sendBroadcast(broadcast_intent);
			// Leaves on success, so the lines below run only after write throws an IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus new_status) {
		status = new_status;
		
		String str = "com.lorrerel.klash.Audio612580.PlaylistManager";
		SharedPreferences stored_values = getSharedPreferences(str, Context.MODE_PRIVATE);
		if (stored_values != null) {
			SharedPreferences.Editor editor = stored_values.edit();
			if (editor != null) {
				editor.putString(key_status, new_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the in-memory status, so each caller calls setStatus first, and
	 * every call site in this class does.
	 */
	private void broadcastError(String filename, String playlist_id) {
	    Intent broadcast_intent = new Intent();
	    broadcast_intent.setAction(action_playlist_error);
	    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast_intent.putExtra(extra_status, status.name());
		if (filename != null) {
		    broadcast_intent.putExtra(extra_filename, filename);
		}
		if (playlist_id != null) {
			broadcast_intent.putExtra(extra_playlist_id, playlist_id);
		}
	    broadcastManager.sendBroadcast(broadcast_intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (action_cancel.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Action and broadcast names use this prefix, while the extras below use extra_prefix.
	 */
	private static final String action_prefix = "com.lorrerel.klash.Audio612580.PlaylistManager";
	private static final String action_load = action_prefix + ".action.LOAD";
	private static final String action_expand = action_prefix + ".action.EXPAND";
	private static final String action_save = action_prefix + ".action.SAVE";
	private static final String action_cancel = action_prefix + ".action.CANCEL";
	private static final String action_playlist_loaded = action_prefix + ".broadcast.PLAYLIST_LOADED";
	private static final String action_playlist_not_loaded = action_prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String action_playlist_expanded = action_prefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String action_playlist_saved = action_prefix + ".broadcast.PLAYLIST_SAVED";
	private static final String action_playlist_error = action_prefix + ".broadcast.ERROR";
	private static final String extra_prefix = "com.lorrerel.klash.PlaylistManager";
	public static final String extra_filename = extra_prefix + ".extra.FILENAME";
	public static final String extra_max_age_millisecs = extra_prefix + ".extra.MAX_AGE_MILLISECS";
	public static final String extra_files_res_id = extra_prefix + ".extra.FILES_RES_ID";
	public static final String extra_titles_res_id = extra_prefix + ".extra.TITLES_RES_ID";
	public static final String extra_descriptions_res_id = extra_prefix + ".extra.DESCRIPTIONS_RES_ID";
	public static final String extra_track_types_res_id = extra_prefix + ".extra.TRACK_TYPES_RES_ID";
	public static final String extra_save_after_expanding = extra_prefix + ".extra.SAVE_AFTER_EXPANDING";
	public static final String extra_status = extra_prefix + ".extra.STATUS";
	public static final String extra_playlist_id = extra_prefix + ".extra.PLAYLIST_ID";
	
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String key_status = "STATUS";
}
