/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared by every instance, and reports each
 * outcome by local broadcast. The intent's action picks the step. Load reads a file into
 * currentPlaylist. Expand rebuilds currentPlaylist from four resource string arrays and may then
 * save it. Save writes currentPlaylist to a named file. Each step records progress through
 * setStatus, which persists the status name so the static readStatus helpers can query it, and a
 * cancel intent is caught in onStartCommand on the main thread to stop the running step early.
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

public class Audio612574_PlaylistManager extends IntentService
{
	/* Constants ------------------------------------------------------------------------------------------------- */
	
	private static final String ACTION_PREFIX = "com.lorrerel.klash.Audio612574.PlaylistManager.";;
	/**
	 * These actions are private; createLoadIntent builds the load intent, and getActionPrefix
	 * exposes the shared prefix to other classes.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.lorrerel.klash.Audio612574.PlaylistManager.";;
	/**
	 * Every outgoing broadcast uses one of these actions plus CATEGORY_DEFAULT, and is sent only
	 * inside the app process through LocalBroadcastManager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys use a prefix distinct from the action and broadcast prefix, and EXTRA_FILENAME
	 * and EXTRA_PLAYLIST_ID appear both on incoming requests and on outgoing broadcasts.
	 */
	public static final String EXTRA_PREFIX = "com.lorrerel.klash.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which setStatus stores the status enum name and readStatus
	 * reads it back.
	 */
	public static final String STATUS_PREFS = "com.lorrerel.klash.Audio612574.PlaylistManager"; 
	public static final String STATUS_PREFS_STATUS = "STATUS";
	
	/* Variables ------------------------------------------------------------------------------------------------- */
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives a single service instance and is reachable through
	 * setCurrentPlaylist and getCurrentPlaylist; only successful load and expand steps replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the file object for both reading and writing, which is why onDestroy
	 * checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so later load and expand
	 * requests handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/* Service life-cycle methods -------------------------------------------------------------------------------- */

	public Audio612574_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Audio612574_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Tell the loader and expander to quit ASAP, unless we're saving
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, since a save runs through loader alone.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread as the intent arrives, so a cancel reaches the loader
			// and expander while an earlier intent is still being handled; the cancel intent is
			// still queued to super and ignored later in onHandleIntent.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Tell the loader and expander to quit ASAP	
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/* Methods --------------------------------------------------------------------------------------------------- */

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;  // can do nothing with a null intent
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			// Get the params; the default maximum age is one day
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent; createLoadIntent always sets 0,
			// which disables the age check.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist sets the status itself: FRESH on success, or STALE, NOT_FOUND or
			// ERROR_LOADING when it returns null.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// If this operation was cancelled, get out without doing anything messy
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled()))
			{
				// Cancellation is checked first, so a playlist read just before a cancel is
				// discarded and currentPlaylist stays unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null)
			{
				// The status extra lets receivers tell a stale file from a missing or unreadable
				// one.
				Intent notLoaded = new Intent();
				notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(EXTRA_STATUS, status.name());
				notLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoaded);
			}
			else  // playlist != null
			{
				if (playlist != null)
				{
					// Inform whoever is listening that it loaded OK			   
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when the load fully succeeded.
					currentPlaylist = playlist;
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Get the params
			final Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				final String playlistId = playlist.id;  // used for error handling
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// saveToFile needs a non-empty filename and the extra set to true; a null filename
				// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveToFile = (!"".equals(filename))
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;

				Playlist expandedPlaylist;
				Resources res = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				else if ((playlist == null) || ((res = getResources()) == null))
				{
					expandedPlaylist = null;
				}
				else
				{
					// Kept in a field so a cancel intent or onDestroy can stop the build from the
					// main thread.
					expander = 
							new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						// The loaded playlist's dates and expiry are copied into the expander so
						// the expanded playlist keeps them.
						expander.created = playlist.created;
						expander.expired = playlist.expired;
						expander.updated = playlist.updated;

						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						expandedPlaylist = null;
					}
				}

				// If this operation was cancelled, get out without doing anything messy
				if ((expander != null) && expander.isCancelled())
				{
					// Checked before the result is used, so a cancelled build never replaces
					// currentPlaylist even if build returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Handle errors and broadcast the results of expanding
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Inform whoever is listening that it expanded OK			   
					if (expandedPlaylist != null)
					{
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
					}

					if (saveToFile)
					{
						// The save runs on the same worker thread right after expanding, moving
						// the status to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Get the params
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever currentPlaylist holds at this moment; savePlaylist rejects a null
			// playlist or filename.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}

	/* Class methods --------------------------------------------------------------------------------------------- */
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/* Static Helper methods ------------------------------------------------------------------------------------- */

	static Intent createLoadIntent(Context context, String filename)
	{
		// Names this class as the component, so the intent is delivered to this service only.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio612574_PlaylistManager.class);
		
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, so the file loads however old it is.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		
		return serviceIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Each load replaces the field, so a cancel always targets the file being read now.
		loader = new Playlist.PlaylistFile();
		if (loader == null)
		{
			return playlist;
		}

		try
		{
			// Taken before opening, so the age is measured from the start of the load.
			long currentTime = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled open returns null and leaves the status at LOADING; onHandleIntent then
			// sees loader.isCancelled() and reports CANCELLED_LOADING.
			if ((loader.isCancelled()) || loader.hasError())
			{
				if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long ageMillisecs = currentTime - loader.lastModified;
			// Example: a max age of 86400000 and a file created 90000000 ms ago gives STALE. A
			// lastModified in the future gives a negative age and is also treated as stale.
			if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
			{
				// The file is read only when the age check passes or is disabled; a stale file is
				// opened but never read.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Validate the playlist and filename
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Save the playlist
		setStatus(PlaylistStatus.SAVING);
		// Storing the writer in loader lets onDestroy recognise an active save and leave it
		// running.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Inform whoever is listening that it saved OK			   
			Intent saved = new Intent();
			saved.setAction(BROADCAST_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saved);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status before calling this; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so any component with a Context can ask, even when no
		// service instance exists.
		PlaylistStatus readStatus = readStatus(context);
		return (   (readStatus == PlaylistStatus.LOADING)
				|| (readStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (   (readStatus == PlaylistStatus.SAVING)
				|| (readStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus readStatus = readStatus(context);
		return (   (readStatus == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs =
				context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN, while a stored name that is not a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		if ((statusPrefs != null) && (statusPrefs.contains(STATUS_PREFS_STATUS)))
		{
			readStatus =
					PlaylistStatus.valueOf(
							statusPrefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}

	/* Helpers --------------------------------------------------------------------------------------------------- */

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences statusPrefs = 
				this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before the step
				// continues and a readStatus call made after it sees the change.
				editor.commit();
			}
		}
	}

}
