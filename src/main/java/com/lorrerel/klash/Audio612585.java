/*
 * Shows a list of audio tracks with a player bar, and keeps both in step with a bound playback
 * service, a bound download-cache service and a playlist manager service. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded or expanded by the manager
 * service, whose broadcasts swap the new playlist into the playlist field and hand it to the
 * playback service. The playlist field, audioService and audioCacheService are shared by the
 * receivers, the background cache sync and the UI handlers. Both bindings and all receivers are
 * set up in onStart and torn down in onStop. Shuffle and repeat choices live in a shared
 * preferences file and take priority over the playlist's own fields. A row's context menu leads to
 * setting a system sound after a settings and storage permission round trip, sharing, a track info
 * dialog, and download actions.
 */
package com.lorrerel.klash;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player bar buttons and as the adapter's row-click and
 * row-menu callback, so the adapter built in refreshList receives this activity for both roles.
 */
public class Audio612585 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Static, so one helper is shared by every instance; it is read only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcast;

	private static boolean defaultShareFlag = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Most recent cache sync started by syncCache; onStop cancels it so its onPostExecute never
	 * touches views of a stopped activity.
	 */
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private CacheTaskHolder cacheLoadTask;
	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private MenuItem refreshItem;
	/**
	 * True when the playlist is expandable, which keeps the refresh item in the options menu; it
	 * is saved and restored across recreation.
	 */
	private boolean refreshedNeeded;
	/**
	 * Records that a refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu replays the request once the item is found.
	 */
	private boolean refreshSpinning;
	/**
	 * Last text passed to setTrackTitle; the receivers and updatePlayerUi compare it with the
	 * no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	/**
	 * Stays -1 until onCreate resolves the app name resource, which the share fallbacks then use.
	 */
	int appNameResId = -1;
	/**
	 * Both colors are overwritten by applyTheme, first from onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in the connection callback, while serviceStarting marks a bind
	 * that has been requested and not yet connected; onStart skips binding while either is set,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean configChanging;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Switches for the row menu items and for the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int pendingRotationIndex = -1;

	/**
	 * File name passed to the playlist manager for every load, save and expand request.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Audio612585_playlist.json";

	/**
	 * The first three keys go to the activity's own preferences, while the shuffle and repeat keys
	 * go to the shared file returned by getPrefs.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Launch extra naming a track index to start playing; it is read only on first creation, so
	 * rotating the screen does not restart playback.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private boolean autoPlayPending;
	/**
	 * -1 means no track is waiting to auto-play; the service connection callback and refreshList
	 * consume it and reset it.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;

	private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_STATUS_TEXT = "StatusText";

	// Track info/tag dialog
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_GETTING_TRACK_INFO = 3;
	/**
	 * pendingItem is the row whose info is being fetched and pendingTask its running fetch; both
	 * are cleared when the info dialog is shown, when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * Volatile because the value may be read from threads other than the UI thread; isNewUrl
	 * compares a live stream address with it to decide whether stream stats must be fetched again.
	 */
	volatile String lastUrl;
	private static final String EXTRA_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_LAST_7_HTML_URL = "LastBad7Html";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * The inflated info dialog layout; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Contents of the info dialog, kept in fields so they survive recreation through the saved
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Permission stuff
	private static final int RC_RINGTONE = 1;
	private static final int RC_NOTIFICATION = 2;
	private static final int RC_ALARM = 3;
	private static final int RC_SETTINGS = 50;
	/**
	 * These two hold the chosen sound type and the row index while the user goes through the
	 * settings screen and the storage permission prompt; -1 in either means nothing is waiting.
	 * pendingPermissionCode holds a row index, not a permission code.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;

	/**
	 * Runs once the playback service is bound: it records the service, refreshes the player bar,
	 * and reconciles the activity playlist with the service playlist before any auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference rather than the service itself, so audioService may
			// come back null; the later steps check for that.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// We need to sync the blinker
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				// A service that is already paused on this playlist gets the blinking time display
				// it would have shown had the activity seen the pause.
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes the activity playlist without auto-start. When both
				// describe the same list, the activity adopts the service's instance so that the
				// current index and state are shared, and the adapter is pointed at it; a service
				// holding a different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// We need to set the playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					// Refresh the list
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit auto-play index wins over a pending auto-play of the first track,
				// and both are reset so a later rebind does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Runs once the cache service is bound: it selects the shared cache file, merges this
	 * activity's own cache file into it, then reconciles the offline states with syncCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio612585_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Flips the current-time view on each tick to show a paused state; blinkVisible starts false,
	 * so the first tick hides the time. stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Polls the service position every second while playing and reschedules itself only while the
	 * service reports playing, so a pause or stop ends the loop; onStop clears seekBar, which also
	 * ends it at the next run.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// Mark - Audio Service receiver

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors playback service broadcasts in the player bar; everything is ignored unless the
		 * service holds this activity's playlist, so another list's playback never changes this
		 * screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
				intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

				// Enum lookup by name, so a missing or unknown state string throws instead of
				// being skipped.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
				switch (state) {
					case Preparing:
						// Preparing shows the pause button and a zeroed position so the bar reacts
						// before audio starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();

						// Stopping blanks the title unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws all rows, so per-row play and pause markers follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a non-empty text that arrives while
				// the service is stopped is blanked unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() ==
							AudioService.PlayerState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Mark - Audio Cache Service receiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's offline state changed: the rows show it.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a CacheSyncTask, which reconciles the offline states with the files and the player
	 * and redraws the list when one changed.
	 */
	private void syncCache() {
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Mark - Ringtone receiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorrerel.klash.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Mark - Playlist manager receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
		 * activity playlist, a failed load falls back to expanding, and an expansion error stops
		 * the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: it stays true when the service
				// holds no playlist or one matching the old list, and is false when no service is
				// bound.
				boolean samePlaylist = true;
				if (audioService == null) {
					samePlaylist = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
						samePlaylist = false;
					}
				}
				// The user's stored modes are read before the swap and forced onto the received
				// playlist, so a load never changes shuffle or repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio612585_PlaylistManager.getLoadedPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after the field assignment on purpose, since alignServicePlaylist
					// compares the service playlist with the field.
					alignServicePlaylist(playlist);

					refreshList();
					updateModeIcons();
					// The freshly loaded playlist is written back at once.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// We need to sync the blinker
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving here, because the expand request already
				// asks the manager to save afterwards; the spinner stops whether or not a playlist
				// arrived.
				boolean samePlaylist = true;
				if (audioService == null) {
					samePlaylist = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
						samePlaylist = false;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio612585_PlaylistManager.getLoadedPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					alignServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusValue = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Enum lookup by name, so an unknown status string throws; only an expansion
					// error has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing the age limit as given;
	 * onCreate passes one day, or 0 while a track info dialog is being restored, and onRestart
	 * passes one day. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long freshnessMilliSecs) {
		Intent intent = new Intent("com.lorrerel.klash.Audio612585.PlaylistManager.action.LOAD",
				null, this, Audio612585_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMilliSecs);
		startService(intent);
	}

	// Mark - Cache update task

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio612585 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Takes the activity's playlist and service at the start, so the pass works on one
			// consistent pair even if the fields change meanwhile.
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean updated = false;
			// Nothing happens without a playlist or a bound cache service, and the result is then
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CachePrefs.isCacheEnabled();
				boolean queueingEnabled = CachePrefs.isAutoDownloadEnabled();
				if (currentService != null) {
					boolean isSamePlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for its
					// track, so no row counts as the service's row.
					AudioItem serviceItem = isSamePlaylist ? currentService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every row so that onStop's cancel ends the pass quickly.
						if (isCancelled()) {
							break;
						}

						AudioItem thisItem = currentPlaylist.getItem(i);
						if (thisItem != null) {
							String resourceKey = thisItem.uri;
							boolean isServiceItem = thisItem.isSameTrack(serviceItem);

							// First check if anything needs updating
							if (activity.audioCacheService.hasItem(resourceKey)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(resourceKey);
								// A saved record whose file is missing, or any saved record while
								// caching is off, loses its saved flag.
								if (cacheItem.saved) { // It is saved
									// Check if any specified cache file doesn't exist
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.path))) {
										activity.audioCacheService.setItemSaved(resourceKey, false);
										updated = true;
									}
								}
								else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemSaved(resourceKey, true);
									}
									else { // The file is gone
										activity.audioCacheService.setItemStatus(resourceKey,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued tracks are submitted again, but
								// only cacheable tracks that are not live streams.
								if (queueingEnabled &&
										status == CacheItem.CacheState.QUEUED) {
									// Make sure download is enqueued
									if (thisItem.isCacheable() && !thisItem.type.isLive()) {
										activity.audioCacheService.downloadFile(thisItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									// But are we even playing?
									if (!isSamePlaylist || !isServiceItem) {
										// Set it to stop
										activity.audioCacheService.setItemStatus(resourceKey,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's own row gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state nothing is
							// written.
							if (isSamePlaylist && isServiceItem) {
								CacheItem.CacheState status = null;
								if (currentService.isPlaying()) {

									if (currentService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else if (currentService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
								}
								if (status != null) {
									activity.audioCacheService.setItemStatus(resourceKey, status);
									updated = true;
								}
							}
						}
					}
				}
				else { // Not playing this
					int count = currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem thisItem = currentPlaylist.getItem(i);
						if (thisItem != null) {
							String resourceKey = thisItem.uri;
							// First check if anything needs updating
							if (activity.audioCacheService.hasItem(resourceKey)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(resourceKey);
								if (cacheItem.saved) { // It is saved
									// Check if any specified cache file doesn't exist
									if (!(cachingEnabled && activity.cacheFileExists(cacheItem.path))) {
										activity.audioCacheService.setItemSaved(resourceKey, false);
										updated = true;
									}
								}
								else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cacheFileExists(cacheItem.path)) {
										activity.audioCacheService.setItemSaved(resourceKey, true);
									}
									else { // The file is gone
										activity.audioCacheService.setItemStatus(resourceKey,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// The flag tells onPostExecute whether any record changed and the rows need redrawing.
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task never touches the views.
			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// Implement PlaylistAdapter.ItemClickListener
	@Override
	public void onItemClick(int position) {
		// A negative position is the adapter's "no position" and is ignored.
		if (position < 0) return;

		playTrack(position);

		String eventName = Audio612585.getEventName();
		eventName = getActivityTitleForAnalytics();
	}

	// Create the context menu
	// Implement PlaylistAdapter.TrackMenuListener
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item; otherwise a generic
					// header is used.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone needs both the switch and a phone radio, matching the check setAsSound
				// makes later.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareTrackEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackMenu; -1 goes to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					// Sound actions need permission to change system settings first; when it is
					// already granted they go straight to the storage permission step, otherwise
					// the user is sent to the settings screen.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestPermissionThenSet(RC_RINGTONE, index);
						} else {
							requestSettingsPermission(RC_RINGTONE, index);
						}
						return true;
					}
					break;
				case 2: // notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestPermissionThenSet(RC_NOTIFICATION, index);
						} else {
							requestSettingsPermission(RC_NOTIFICATION, index);
						}
						return true;
					}
					break;
				case 3: // alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestPermissionThenSet(RC_ALARM, index);
						} else {
							requestSettingsPermission(RC_ALARM, index);
						}
						return true;
					}
					break;
				case 4: // share item
					if (shareTrackEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String trackDescription = describeTrack(shareItem);
								// A track with no title and no address gives an empty description,
								// which is replaced by listening_to with the app name.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						// Track Info
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							infoItem.type.isLive();
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							pendingItem = infoItem;
							showDialog(DLG_GETTING_TRACK_INFO);
						}

					}
					break;

				// Queues a download that, once finished, fires a PendingIntent which starts the
				// playback service on this row; it applies only to cacheable tracks that are not
				// live streams.
				case 11: // Play Later
					if (playlist != null) {
						AudioItem queueItem = playlist.getItem(index);
						if (queueItem != null && queueItem.isCacheable()
								&& !queueItem.type.isLive()) {
							// Fresh request codes keep these PendingIntents distinct from earlier
							// ones, since PendingIntents whose intents match and whose codes are
							// equal would be reused.
							int triggerId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = queueItem.title;

							// Play the track once its download has finished
							Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX",
									Audio612585_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.lorrerel.klash.extra.TITLE", title);
							}
							// The load intent rides along so the playback service can reload the
							// saved playlist before playing.
							Intent loadIntent = Audio612585_PlaylistManager.createLoadIntent(
									this, SAVED_PLAYLIST_FILENAME);
							playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent triggerIntent = PendingIntent.getService(this, triggerId,
									playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (triggerIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							// The bound cache service is used directly; otherwise the same request
							// goes by intent to the cache service, with the play intent as the
							// autoplay extra.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(
										queueItem.uri, false, true, triggerIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.lorrerel.klash.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", queueItem.uri);
								downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", triggerIntent);
								startService(downloadIntent);
							}

							String eventName = Audio612585.getEventName();
							eventName = getActivityTitleForAnalytics();
						}
					}
					break;

				case 12: // Download for offline playing
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						// Offline download without autoplay, limited to cacheable tracks that are
						// not live streams.
						if (downloadItem != null && downloadItem.isCacheable()
								&& !downloadItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(downloadItem.uri);
								return true;
							}
							Intent downloadIntent =
									new Intent(
											"com.lorrerel.klash.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra(
									"com.lorrerel.klash.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;

				case 13: // Cancel download
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(index);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.uri);
							return true;
						}
					}
					break;

				case 14: // Play offline
				case 15: // Play offline later
				{
					// Both offline-play actions start the row at once, the same way as a row tap.
					playTrack(index);
					String eventName = Audio612585.getEventName();
					eventName = getActivityTitleForAnalytics();
					break;
				}

				case 16: // Pause
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds; start index and auto-start are reset before the action is
					// sent.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {

							if (playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {

							if (playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
					}
					break;

				case 18: // Reset playtime to beginning
					// Resets saved progress to 0: the current track of the service playlist is
					// also sought to 0, while any other row only has its cached progress cleared.
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.updateProgress(
										playlist.getUri(index),
										0);
							}

							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(
									playlist.getUri(index),
									0);
							needRefresh = true;
						}

						// The rows are redrawn so the progress marker goes back to the start.
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}

					break;

				case 19: // Delete saved track
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(deleteItem.uri);
								return true;
							} else {
								Intent intent = new Intent(
										"com.lorrerel.klash.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.lorrerel.klash.extra.FROM_URI",
										deleteItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group ends here, so the menu reports the selection as consumed.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads ads into the content ad container once the delayed ad load fires.
		AdManager.loadInto(this, adLayout);
	}

	// Mark - onCreate

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio612585_activity_title);

		// The player controls are inflated from a stub; with NO_ID the inflated layout keeps its
		// own id, and the stub is hidden if nothing was inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout is expected to contain the list view; it is used below without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending = false;
		// A track info dialog counts as pending when one was showing or when an item was still
		// being fetched.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastUrl = savedInstanceState.getString(EXTRA_LAST_7_HTML_URL);

			pendingItem = savedInstanceState.getParcelable(EXTRA_PENDING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean(
					EXTRA_START_PROGRESS_WHEN_ACTION_READY);
			refreshedNeeded = savedInstanceState.getBoolean(EXTRA_REFRESH_NEEDED);

			playlistExpandable =
					savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The auto-play index is taken only on first creation, so recreation does not start
		// playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
		}

		autoPlayPending = false;

		// When the manager is idle, a non-expandable playlist is built straight from the four
		// resource arrays with the stored modes, and an expandable one is loaded from the saved
		// file with the refresh item enabled.
		if (!Audio612585_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio612585_track_types, R.array.Audio612585_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio612585/playlist_1055539_841869_612585";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
						R.array.Audio612585_track_files, R.array.Audio612585_track_titles,
						R.array.Audio612585_track_descriptions, R.array.Audio612585_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
			else {
				refreshedNeeded = true;
				long freshnessMilliSecs = 86400000; // 1 day
				if (showingTrackInfo || trackInfoPending) {
					freshnessMilliSecs = 0;
				}
				loadPlaylist(freshnessMilliSecs);
			}
		}
		else {
			// When the manager is busy, its result will arrive through the receiver; only a first
			// creation recomputes expandability, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio612585_track_types, R.array.Audio612585_track_files);
				refreshedNeeded = playlistExpandable;
			}
			if (Audio612585_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys then adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			pendingRotationIndex = display.getRotation();
		}
		// -1 tells applyTheme to take the text color from the toolbar theme, since the toolbar
		// swatch is not known yet.
		applyTheme(-1);
	}

	// Mark - onPause / onResume / onStop

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio612585_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// Bind to the service
			Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorrerel.klash.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.klash.Audio612585.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
		}

		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio612585_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing seekBar also stops progressRunnable at its next run.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	// Mark - onCreateOptionsMenu / onPrepareOptionsMenu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshedNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id ==
				DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title_text = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (title_text != null) {
					title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artist_heading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section is a heading, a divider line and a text; all three are hidden
				// together when the section's text is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null)
						artist_heading.setVisibility(View.VISIBLE);
					if (artist_line != null)
						artist_line.setVisibility(View.VISIBLE);
					if (artist_text != null) {
						artist_text.setText(trackInfoArtist);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else { // We don't have Artist text
					if (artist_heading != null)
						artist_heading.setVisibility(View.GONE);
					if (artist_line != null)
						artist_line.setVisibility(View.GONE);
					if (artist_text != null)
						artist_text.setVisibility(View.GONE);
				}

				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null)
						album_heading.setVisibility(View.VISIBLE);
					if (album_line != null)
						album_line.setVisibility(View.VISIBLE);
					if (album_text != null) {
						album_text.setText(trackInfoAlbum);
						album_text.setVisibility(View.VISIBLE);
					}
				} else { // We don't have Album text
					if (album_heading != null)
						album_heading.setVisibility(View.GONE);
					if (album_line != null)
						album_line.setVisibility(View.GONE);
					if (album_text != null)
						album_text.setVisibility(View.GONE);
				}

				View year_heading =
						trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null)
						year_heading.setVisibility(View.VISIBLE);
					if (year_line != null)
						year_line.setVisibility(View.VISIBLE);
					if (year_text != null) {
						year_text.setText(trackInfoYear);
						year_text.setVisibility(View.VISIBLE);
					}
				} else { // We don't have Year text
					if (year_heading != null)
						year_heading.setVisibility(View.GONE);
					if (year_line != null)
						year_line.setVisibility(View.GONE);
					if (year_text != null)
						year_text.setVisibility(View.GONE);
				}

				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading != null)
						shoutcast_heading.setVisibility(View.VISIBLE);
					if (shoutcast_line != null)
						shoutcast_line.setVisibility(View.VISIBLE);
					if (shoutcast_text != null) {
						shoutcast_text.setText(trackInfoShoutcast);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				} else { // We don't have Shoutcast text
					if (shoutcast_heading != null)
						shoutcast_heading.setVisibility(View.GONE);
					if (shoutcast_line != null)
						shoutcast_line.setVisibility(View.GONE);
					if (shoutcast_text != null)
						shoutcast_text.setVisibility(View.GONE);
				}

				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (description_heading != null)
						description_heading.setVisibility(View.VISIBLE);
					if (description_line != null)
						description_line.setVisibility(View.VISIBLE);
					if (description_text != null) {
						description_text.setText(trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its content.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else { // We don't have description
					if (description_heading != null)
						description_heading.setVisibility(View.GONE);
					if (description_line != null)
						description_line.setVisibility(View.GONE);
					if (description_text != null)
						description_text.setVisibility(View.GONE);
				}
			}
		}
		else if (id ==
				DLG_GETTING_TRACK_INFO) {
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				// A live stream fetches stream stats only when its address differs from lastUrl;
				// otherwise the dialog opens at once with empty stats.
				if (infoItem.type.isLive()) {
					if (isNewUrl(infoItem.uri)) {
						pendingItem = infoItem;
						MetadataTask2 statsTask = new MetadataTask2(new Audio612585StreamInfoListener(this, infoItem));
						pendingTask = statsTask;
						statsTask.execute(new String[]{infoItem.uri});
						return;
					}
					showTrackInfoDialog(infoItem, TrackInfo2.empty());
					return;
				}

				// Not a live stream
				pendingItem = infoItem;
				TrackInfoCallback listener = new Audio612585TrackInfoListener(this, infoItem);

				if (infoItem.isAsset()) {

					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					pendingTask = assetInfoTask;
					try {
						String assetFileName = infoItem.uri;
						// Asset paths are prefixed with the playlist folder when one is set, for
						// example folder "a" and file "b.mp3" give "a/b.mp3".
						String playlistFolder = playlist != null ? playlist.folder : null;
						String path = assetFileName;
						if (playlistFolder != null && !"".equals(playlistFolder)) {
							path = playlistFolder + "/" + assetFileName;
						}
						AssetFileDescriptor fd = getAssets().openFd(path);
						assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio612585TrackInfoWithoutTags(this, infoItem));
						}
						return;
					}
				}
				// Any other track is read as a stream by address.
				StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				pendingTask = streamInfoTask;
				streamInfoTask.execute(new String[]{infoItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is dismissed
			// by a posted call, after this prepare step has finished.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		boolean handled = true;

		switch (id) {
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).create();
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog cancels the fetch and removes the
								// dialog, so the next request creates and prepares it afresh.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DLG_GETTING_TRACK_INFO);
								}
							}
						});
				return dialog;
			}

			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onCreateDialog(id);
		}
		return null;
	}

	// Mark - destroy, rotate,

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(EXTRA_PENDING_TRACK_INFO, pendingItem);
		}
		outState.putString(EXTRA_LAST_7_HTML_URL, lastUrl);

		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(EXTRA_REFRESH_NEEDED, refreshedNeeded);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Mark - Options Menu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode mode = null;
		Playlist.ShuffleMode shuffleMode = null;

		switch (item.getItemId()) {
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh: {
				// The scroll position is stored before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				String eventName = Audio612585.getEventName();
				eventName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String trackDescription = "";
				// Shares what the service is playing: for now-playing text "Song" and an address
				// "u" it gives listening_to("Song") followed by " u". Without a service track it
				// falls back to the playlist's current item, then to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
							nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to,
								nowPlaying);
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasUrl()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += serviceItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int shuffleItemId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				} else {
					shuffleItemId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem(shuffleItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int repeatItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(repeatItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this list's id, modes and owner, then asks
	 * it to expand from the four resource arrays and save the result under the playlist file name.
	 * The result arrives as PLAYLIST_EXPANDED, or as an error that stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorrerel.klash.Audio612585.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio612585_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio612585/playlist_1055539_841869_612585";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio612585_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio612585_track_files);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio612585_track_titles);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio612585_track_descriptions);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio612585_track_types);

		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * back to the saved first row.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612585));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleRow = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleRow);
			}
		}

		// Auto-play runs only once a service is bound, and only starts a track when the service is
		// stopped or paused on a different playlist, so it never interrupts playback in progress.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Mark - Actions

	@Override
	public void onClick(View clickView) {
		if (clickView == null) return;

		int id = clickView.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 with no playlist, after
				// handing the playlist to the service.
				intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = Audio612585.getEventName();
				eventName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it changes track itself; otherwise only the
			// local cursor moves and the rows are redrawn to show it.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap steps repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (mode) {
				case OFF:
					// Set to repeat one
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Set to repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Set to repeat off
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Sets the current index first, so the cursor moves even when no service is bound, then sends
	 * PLAY for the index to the service if the adapter has an item there.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
				startService(intent);

				// Cleared so the next title update looks the view up again.
				titleView = null;

				// If the binding has been lost meanwhile, the activity binds again using the play
				// intent.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(
							intent,
							serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Starts the sound service for the row once every check passes: mounted external storage, a
	 * playlist, a valid index, a track that is not a live stream, and a phone radio for ringtones;
	 * any failure shows one toast with the reason.
	 */
	private void setAsSound(int index, int type) {
		boolean error = true;
		String errorMsg = null;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						errorMsg = getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type));
					} else {
						if (!hasTelephony() &&
								type == RingtoneManager.TYPE_RINGTONE) {
							errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
						else {
							error = false;

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					errorMsg = getString(R.string.error_could_not_get_selected_item);
				}
			} else { // No playlist
				errorMsg = getString(R.string.error_no_playlist);
			}
		}
		else { // No storage
			errorMsg = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type));
		}
		if (error) {
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; any other throws.
	 */
	private String getSoundTypeLabel(int type) {
		String label = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, adds the address when
	 * shareable, and wraps a non-empty result in listening_to. Title "Song" with an empty album
	 * and artist "Band" gives "Song (Band)". With no title, the address alone is used.
	 */
	private String describeTrack(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;
				boolean validAlbum = false;
				boolean validArtist = false;
				boolean validShoutcast = false;
				if (album != null && album.length() > 0) {
					validAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					validArtist = true;
				}
				if (shoutcast != null && shoutcast.length() > 0) {
					validShoutcast = true;
				}
				String extra = "";
				if (validAlbum || validArtist || validShoutcast) {
					extra = "(";
					if (validAlbum) {
						extra += album;
						if (validArtist) {
							extra += ", " + artist;
						}
						if (validShoutcast) {
							extra += ", " + shoutcast;
						}
					} else if (validArtist) {
						extra += artist;
						if (validShoutcast) {
							extra += ", " + shoutcast;
						}
					} else {
						extra += shoutcast;
					}
					extra += ")";
					title += " " + extra;
				}
				itemText = title;
				if (item.hasUrl()) {
					if (title.length() > 0)
						itemText += " ";
					itemText += ""+ item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
	}

	/**
	 * Applies the mode to the activity playlist and to the service playlist, persists it, and
	 * toasts when a message is given.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled again only when its order differs from the
				// activity's, so a playlist shared by both is not shuffled twice.
				if (playlist == null ||
						!servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shuffle on keeps the current drawable in the primary color; sequential and any other mode
	 * restore the shuffle icon in the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImage.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushed to the service first, then to the activity playlist, then persisted in the shared
	 * preferences file.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain icon in the primary color, and
	 * OFF and any other mode use the accent color.
	 */
	private void updateRepeatIcon(
			Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The stored name wins, defaulting to OFF; the playlist and service fallbacks apply only if
	 * the preferences file is unavailable. An unknown stored name throws in the enum lookup.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Hands the new activity playlist to the audio service, keeping the service's current track
	private void alignServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the orders differ, a different playlist is left in the service untouched;
				// for the same playlist, the service's current track is found in the new list so
				// playback keeps its place.
				Playlist.seedRandom();
				// hasSameOrder compares the service's list with the playlist field, not with
				// newPlaylist. Callers therefore assign the field before calling this.
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the playing item;
					// otherwise the item is searched in the new list, first as an item and then by
					// address, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, and it is handed over
				// whenever the orders match, the position was carried over, or the service had no
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the cache service is unbound or the name is empty; otherwise the cache service
	 * maps the name to a path that is checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Player UI

	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleRow == RecyclerView.NO_POSITION) {
				firstVisibleRow = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisibleRow);

					if (playlist != null) {
							editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
							editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file rather than this activity's own, holding the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorrerel.klash.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist; exactly one of
	 * the two buttons is visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still has the
	 * latest title.
	 */
	private void setTrackTitle(
			String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(
			String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its play state.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				result =
						playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return result;
	}

	/**
	 * Below API 23 settings writes need no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing telephony manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Looks the seek bar up again and fills the bar from the service when it holds this playlist;
	 * otherwise it resets the bar to "no track" and redraws the rows.
	 */
	private void updatePlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title is shown yet or it
					// reads no_track, so an error message or blank stays.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int currentPosition = audioService.getPosition();
					String time = "0:00";
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						time = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);

					int totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					// A duration of -1 shows as 0:00.
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser) {
								// Only drags by the user seek, and only on this playlist; the time
								// label follows the thumb in every case with a bound service.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTime(
												TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Blinks the current time while paused; stopBlinking restores it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	void stopBlinking() {
		// Stop the blinker and show the time
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(
			String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * One toast is reused, so quick mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static holder before the SAVE request
	 * starts, so the manager saves the current object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorrerel.klash.Audio612585.PlaylistManager.action.SAVE",
				null, this, Audio612585_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME",
				SAVED_PLAYLIST_FILENAME);
		Audio612585_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Utilities

	private static String getEventName() {
		return  "Audio".toLowerCase() + "_event";
	}

	/**
	 * Clears the pending fetch, then fills the dialog fields on the UI thread and shows the info
	 * dialog; onPrepareDialog reads the fields.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					String shoutcastText = "";
					// Only a real stats result fills the stream section; null and the object
					// returned by empty() give the title alone. The stream counts as online when
					// status is non-zero.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							// Title "Song" with stream title "Live" gives "Song", a blank line,
							// then "Live".
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
									info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastText =
								getString(
										(info.status != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline)) +
										lineSeparator +
										getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners) +
										lineSeparator +
										getString(R.string.metadata_peak_listeners,
												info.peakListeners) +
										lineSeparator +
										getString(R.string.metadata_max_listeners,
												info.maxListeners) +
										lineSeparator +
										getString(R.string.metadata_bitrate,
												info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					String url = item.uri;
				}
			});
		}
	}

	/**
	 * A null address never counts as new.
	 */
	private boolean isNewUrl(String url) {
		boolean newUrl = false;
		if (url != null && !url.equals(lastUrl)) {
			newUrl = true;
		}
		return newUrl;
	}

	/**
	 * Records the pending action, then asks for storage permission when it is missing, with an
	 * explanation dialog when the platform suggests one; when the permission is already held the
	 * sound is set at once and the pending pair cleared.
	 */
	private void requestPermissionThenSet(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio612585.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case RC_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RC_RINGTONE: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case RC_NOTIFICATION: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionCode,
							RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case RC_ALARM: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * Explains the need, then opens the system screen for changing settings on this package; the
	 * result returns to onActivityResult with RC_SETTINGS.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorrerel.klash"));
								startActivityForResult(intent, RC_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
					requestPermissionThenSet(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button argument.
	 */
	private void showPermissionDialog(String permissionMessage,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionMessage)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Looks for a reachable parent with the "material" key through the shared helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612585_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	// Colors the player controls; -1 takes the text color from the toolbar theme
	private void applyTheme(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				// Without a toolbar theme, primaryColor keeps its earlier value when -1 is passed.
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		// The accent defaults to the primary color and becomes its inactive variant when the
		// toolbar theme exists; shuffle and repeat use it, all other controls the primary color.
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Shows a progress view in the refresh item; before the menu exists, only a flag is set, which
	 * onCreateOptionsMenu replays.
	 */
	void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Restores the refresh icon and clears the pending flag in either case.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}
}
