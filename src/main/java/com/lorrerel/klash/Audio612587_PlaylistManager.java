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
 * a service on a separate handler thread. Loads, expands and saves playlists.
 */
public class Audio612587_PlaylistManager
	extends IntentService
{

	/**
	 * Exposed through getPrefsPrefix() for other classes to build their own preference names; the
	 * status itself lives in the PREFS file below.
	 */
	private static final String PREFS_PREFIX = "com.lorrerel.klash.Audio612587.PlaylistManager.";
	private static final String PREFS = "com.lorrerel.klash.Audio612587.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.lorrerel.klash.Audio612587.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorrerel.klash.Audio612587.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorrerel.klash.Audio612587.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorrerel.klash.Audio612587.PlaylistManager.action.CANCEL";

	private static final String PRE_BROADCAST_PLAYLIST_LOADED = "com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PRE_BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PRE_BROADCAST_PLAYLIST_EXPANDED = "com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PRE_BROADCAST_PLAYLIST_SAVED = "com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PRE_BROADCAST_ERROR = "com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a different prefix from the actions and broadcasts, so senders and receivers must
	 * use these exact constants.
	 */
	private static final String EXTRA_FILENAME = "com.lorrerel.klash.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorrerel.klash.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.klash.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SHOULD_SAVE_AFTER_EXPANDING = "com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio612587_PlaylistManager()
	{
		// The name is given to the IntentService worker thread that runs onHandleIntent.
		super( "Audio612587_PlaylistManager" );
	}

	/**
	 * Creates an intent for loading a playlist. Fills in the given parameters.
	 * No maximum age is set, so the file is loaded however old it is.
	 *
	 * @param context
	 * @param filename
	 * @return the intent to start this service with
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		// Create an intent to call this service
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio612587_PlaylistManager.class );

		// Put the parameters into the intent
		intent.putExtra( EXTRA_FILENAME, filename );
		// An age of 0 turns the age check in loadPlaylist off. Leaving this extra out would
		// instead give the one-day default read in onHandleIntent.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread, so cancellation is seen mid-task.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers. It is not volatile.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the playlist file if it exists or returns null if it isn't found,
	 * hasn't been saved recently enough, or can't be read.
	 *
	 * @param filename
	 * @param maxAgeInMillisecs
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist( String filename, long maxAgeInMillisecs )
	{
		Playlist playlist = null;
		PlaylistStatus status;
		long now;
		Playlist.PlaylistFile file;

		// Kept in the field so a cancel request on the main thread can mark this file CANCELLED
		// while it loads.
		file = playlistFile = new Playlist.PlaylistFile( );
		if( file != null ) {
			try {
				now = System.currentTimeMillis( );

				file.open( this, filename );
				// A cancelled or failed load returns null and leaves the status as LOADING.
				if( !file.isCancelled() && !file.hasError() ) {
					// Check the age of the file to see if it's too old
					boolean old = false;
					long timestamp = file.lastModified;
					// Despite its name this is the file's age. For example, now = 1,000,000 and
					// timestamp = 400,000 give 600,000, which is stale when the limit is 500,000.
					// A negative age, meaning a timestamp in the future, also counts as stale.
					long maxAge = now - timestamp;
					if( maxAgeInMillisecs > 0 ) {
						if( maxAge < 0 || maxAge > maxAgeInMillisecs ) {
							setStatus( PlaylistStatus.STALE );
							old = true;
						}
					}			// maxAgeInMillisecs > 0

					if( !old ) {
						playlist = file.read( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}			// !old
				}			// !cancelled
			}			// try
			catch( FileNotFoundException e ) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus( status );
			}			// FileNotFoundException
			catch( IOException e ) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				setStatus( status );
			}			// IOException
		}			// file != null
		return playlist;
	}

	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences( PREFS, 0 );
		if( prefs != null && prefs.contains( STATUS ) ) {
			// The stored text must be an enum constant name, because valueOf throws for anything
			// else. Renaming a constant breaks a value already stored.
			status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}			// prefs != null && prefs.contains( STATUS )
		return status;
	}

	public static String getPrefsPrefix()
	{
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		Audio612587_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Check some parameters first
		if( playlist == null || filename == null ||
			"".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, /*playlistId*/ null );
			return;
		}			// playlist == null || filename == null ||...

		setStatus( PlaylistStatus.SAVING );

		Playlist.PlaylistFile file;

		file = playlistFile = new Playlist.PlaylistFile( playlist );
		if( file != null ) {
			try {
				file.write( this, filename );
				setStatus( PlaylistStatus.SAVED );

				// Broadcast that the playlist has been saved
				Intent saveBroadcast = new Intent();
				saveBroadcast.setAction( PRE_BROADCAST_PLAYLIST_SAVED );
				saveBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
				saveBroadcast.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( saveBroadcast );			// broadcast
				return;
			}			// try
			catch( IOException e ) {
				// The status will be set below
				e.printStackTrace();
			}			// IOException
		}			// file != null

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, /*playlistId*/ null );
	}

	/**
	 * Call this before broadcastError, because the broadcast carries this.status.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences prefs;
		prefs = getSharedPreferences( PREFS, 0 );
		if( prefs != null ) {
			SharedPreferences.Editor edit;
			edit = prefs.edit();
			if( edit != null ) {
				edit.putString( STATUS, status.name() );
				// commit() writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				edit.commit();
			}			// edit != null
		}			// prefs != null
	}

	private void broadcastError( String filename, String playlistId )
	{
		// Broadcast an error
		Intent intent = new Intent();
		intent.setAction( PRE_BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );			// broadcast
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns TRUE if the playlist is currently expanding.
	 * @param context
	 * @return
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Returns TRUE if the playlist is currently loading or expanding.
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Returns TRUE if the playlist is currently saving or expanding.
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// While saving, the file is not cancelled, so a save already under way can finish. The
		// builder is cancelled in any state.
		if( status != PlaylistStatus.SAVING ) {
			if( playlistFile != null &&
				( playlistFile.isPending() || playlistFile.isRunning() ) ) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}			// playlistFile != null && ( isPending() || isRunning() )
		}			// !saving
		if( builder != null &&
			( builder.isPending() || builder.isRunning() ) ) {
			builder.cancel();
		}			// builder != null && ( isPending() || isRunning() )

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The one-day default applies only when the extra is absent.
				long maxAgeInMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L /* one day */ );
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, /*playlistId*/ null );
					return;
				}			// filename == null || ""

				Playlist playlist = loadPlaylist( filename, maxAgeInMillisecs );

				// If the process was cancelled, exit.
				if( cancelled ||
					( playlistFile != null && playlistFile.isCancelled() ) ||
					( builder != null && builder.isCancelled() ) ) {
					// Cancellation takes precedence over a successful load. The result is dropped
					// and currentPlaylist is unchanged, although loadPlaylist may already have set
					// FRESH and called AudioService.playlistLoaded.
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, /*playlistId*/ null );
					return;
				}			// cancelled

				if( playlist != null ) {
					// Broadcast that the playlist was loaded
					if( playlist != null ) {
						Intent playlistBroadcast = new Intent();
						playlistBroadcast.setAction( PRE_BROADCAST_PLAYLIST_LOADED );
						playlistBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Set before broadcasting, so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						playlistBroadcast.putExtra( EXTRA_FILENAME, filename );
						playlistBroadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( playlistBroadcast );			// broadcast
					}			// playlist != null
				} else {
					// Broadcast that the playlist failed to be loaded
					Intent errorBroadcast = new Intent();
					errorBroadcast.setAction( PRE_BROADCAST_PLAYLIST_NOT_LOADED );
					errorBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
					// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING after a cancelled or failed read.
					errorBroadcast.putExtra( EXTRA_STATUS, status.name() );
					errorBroadcast.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( errorBroadcast );			// broadcast
				}			// playlist != null
				return;
			}			// ACTION_LOAD
			if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = currentPlaylist;
				if( playlist == null ) {
					// currentPlaylist wasn't set
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( /*filename*/ null, /*playlistId*/ null );
					return;
				}			// playlist == null

				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// Get the parameters from the intent
				int filenamesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean save = ( !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SHOULD_SAVE_AFTER_EXPANDING, false ) );

				if( cancelled ) {
					// Playlist building was cancelled.
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( /*filename*/ null, playlist.id );
					return;
				} else {
					// Get the resources if possible
					Resources resources = getResources();
					if( resources != null ) {
						builder = new Playlist.PlaylistBuilder( playlist.id, playlist.category );
						if( builder != null ) {
							String[] filenames = resources.getStringArray( filenamesResId );
							String[] titles = resources.getStringArray( titlesResId );
							String[] descriptions = resources.getStringArray( descriptionsResId );
							String[] types = resources.getStringArray( typesResId );
							builder.name = playlist.name;
							builder.description = playlist.description;
							builder.type = playlist.type;
							builder.info = playlist.info;
							expandedPlaylist = builder.addTracks( filenames, titles, descriptions, types )
								.build();
						}			// builder != null
					}			// resources != null
				}			// cancelled

				if( builder == null || !builder.isCancelled() ) {
					if( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( expandedPlaylist );

						// Broadcast that the playlist has been expanded
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction( PRE_BROADCAST_PLAYLIST_EXPANDED );
						expandedBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedBroadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						broadcastManager.sendBroadcast( expandedBroadcast );			// broadcast

						if( save ) {
							savePlaylist( expandedPlaylist, filename );
						}			// save
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( /*filename*/ null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( /*filename*/ null, playlistId );
				}			// builder == null || !builder.isCancelled()
				return;
			}			// ACTION_EXPAND
			if( ACTION_SAVE.equals( action ) ) {
				// Also set here so isSavingOrExpanding readers see SAVING, and onDestroy leaves
				// the file alone, before savePlaylist starts.
				setStatus( PlaylistStatus.SAVING );

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );

				return;
			}			// ACTION_SAVE
		}			// intent != null
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null ) {
			String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) ) {
				// Runs on the main thread, unlike onHandleIntent, so it can interrupt the task
				// being handled. The cancel intent is still passed to super and queued, but no
				// branch in onHandleIntent matches it.
				cancelled = true;
				if( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}			// playlistFile != null
				if( builder != null ) {
					builder.cancel();
				}			// builder != null
				// Stops the service without waiting for queued intents. onDestroy then cancels
				// whatever is still pending or running.
				stopSelf();		// Stop this service
			}			// ACTION_CANCEL
		}			// intent != null
		return super.onStartCommand( intent, flags, startId );
	}

}			// class Audio612587_PlaylistManager
