/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback
 * through a bound AudioService while a second bound AudioCacheService handles offline downloads.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio612582_PlaylistManager. That manager answers with local
 * broadcasts that swap the new playlist in and hand it to the player. onStart binds both services
 * and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * broadcast-driven updates arrive only while the activity is started. Shuffle and repeat modes
 * live in SharedPreferences and are re-read whenever they are needed. Per-track context menu items
 * encode the action in the group id and the row in the item id.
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
 * Acts as the click listener for the control-bar buttons. Through refreshPlaylistView it is also
 * both the row-click and the row-menu listener of the PlaylistAdapter, so taps and long presses on
 * rows end up in onItemClick and onCreateTrackMenu here.
 */
public class Audio612582 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Static, so it is shared by every instance of the activity; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * String resource id of the app name, -1 until onCreate looks it up. The share actions use it
	 * for the listening_to text when a track yields no label.
	 */
	int appLabelRes = -1;
	/**
	 * Together with the next field, carries a pending sound request across the write-settings
	 * screen and the storage permission prompt. The code is 1 for ringtone, 2 for notification or
	 * 3 for alarm, as in onContextItemSelected, and -1 in both fields means nothing is pending.
	 * Refusals, cancels and completed requests reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Filled from the binder in onServiceConnected and set to null in onDestroy, so each use
	 * checks for null first.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true once the connection callback runs, and serviceBindRequested as soon
	 * as bindService is called. onStart binds only when both are false and onStop unbinds when
	 * either is true, so a bind already in flight is not repeated and is still released on stop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These switches are all true here. They gate the ringtone, notification, alarm and share
	 * entries of the track context menu, and whether the toolbar share action is pinned or
	 * removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Built on the thread that constructs the activity, so runnables posted from the track-info
	 * callbacks run there, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none. Whichever of refreshPlaylistView or the service connection first has both a
	 * playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing so it survives
	 * recreation. Comparisons against the no_track string decide whether a stopped player blanks
	 * the title.
	 */
	private String statusText;
	/**
	 * Result of Playlist.isExpandable for the track arrays. When true, the playlist comes from the
	 * playlist manager service and is saved on stop; otherwise it is built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set. It is saved with the instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the options menu. It follows playlistExpandable and is
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Running cache reconciliation, cancelled and dropped in onStop; a new one starts each time
	 * the cache service connects.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private Playlist playlist;

	/**
	 * Looked up again by refreshPlayerState and cleared in onStop. Clearing it also ends the
	 * progressUpdater loop, because that runnable stops when it finds this null.
	 */
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set when the framework asks for a non-configuration instance during recreation, and reset by
	 * the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Request to play track 0 once both a playlist and the service are available. onCreate clears
	 * it, and the two places that consume autoPlayTrack clear it after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so the position blinks
	 * while playback is paused. The Paused state starts it, and stopBlinking stops it and leaves
	 * the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Inflates the control bar, wires its buttons, prepares the list, restores saved dialog and
	 * title state, and then picks the playlist source. With an expandable playlist the list stays
	 * empty here and is filled when the playlist manager's broadcast arrives; otherwise the
	 * playlist is built and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio612582_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of overriding
			// it.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Local flag that is also true when a track-info fetch was in flight at save time.
		// Together with showingTrackInfo, it forces a fresh playlist load instead of accepting a
		// day-old copy.
		boolean showingTrackInfo_ = false;
		if(appLabelRes == -1)
		{
			appLabelRes = AppInfo.getAppNameId(this);
		}
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo_ = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState. A restored pending item
			// is fetched again when onPrepareDialog runs for the progress dialog.
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				showingTrackInfo_ = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh launch reads the autoplay extra, so recreating the activity after rotation
		// does not start the track a second time.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;
		// A load that is already running is left alone, and its broadcast will deliver the
		// playlist. On a fresh launch the expandable flag is computed, and a running expansion
		// gets the refresh spinner.
		if(Audio612582_PlaylistManager.isLoading(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612582_track_types, R.array.Audio612582_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio612582_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612582_track_types, R.array.Audio612582_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Reload at once when track info was showing, otherwise accept a playlist up to 24 hours old
				long maxAgeMili = 0;
				if(!showingTrackInfo && !showingTrackInfo_)
				{
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The int product stays well
					// below Integer.MAX_VALUE before widening to long.
					maxAgeMili = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMili);
			}
			else
			{
				// The id is the same string expandPlaylist uses, and the modes come from
				// preferences, so the playlist starts in the persisted shuffle and repeat state.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio612582/playlist_1055539_841869_612582";
				builder = builder.withTracks(this, R.array.Audio612582_track_files,
						R.array.Audio612582_track_titles,
						R.array.Audio612582_track_descriptions,
						R.array.Audio612582_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the text color from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a concrete color.
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here is read back in onCreate. The info dialog's scroll offset is read
		// from the live view only while it is showing; otherwise no offset is stored and onCreate
		// falls back to 0.
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. The result code is ignored: what counts is whether the permission now holds, and
		// only then does the pending sound request continue to the storage permission step.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the WRITE_SETTINGS permission is granted at install time, so only newer
		// systems need the runtime check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio612582_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list scroll position and the playlist's player state and current index while
		// the activity leaves the foreground.
		savePlaybackPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the metadata task stops its result from being delivered to this finished
		// instance.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only the manager-backed playlist needs a refresh on return. An EXPANDED status re-runs
		// the expansion, a SAVED status reloads the file accepting a copy up to a day old, and
		// other statuses leave the list as is.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio612582_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Each started period binds the player service once. Each receiver is registered only if
		// the previous onStop cleared it, so receivers are never registered twice.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// Binding uses the START action and player type 0 with BIND_AUTO_CREATE, which creates
			// the service if it is not running; the connection callback then fills audioService.
			Intent intent2 = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
			intent2.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
			bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null)
		{
			// Player broadcasts for state, now-playing text, position, track change and errors,
			// all handled by AudioServiceReceiver.
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.lorrerel.klash.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.klash.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver,
						audioServiceFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			// Get status updates when a ringtone is set
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
					"com.lorrerel.klash.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistReceiver == null)
		{
			// The playlist manager's answers to LOAD, SAVE and EXPAND requests, plus its error
			// report.
			IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if(!cacheBound)
		{
			// The return value of bindService is kept, so a failed bind is not unbound in onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioCacheServiceReceiver == null)
		{
			// Any cache status change, finished download or deletion simply redraws the rows.
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Shows the idle state until the service connects; onServiceConnected refreshes again with
		// real data.
		refreshPlayerState();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int index = item.getItemId();
		// The menu item id carries the track position and the group id picks the action, as set up
		// in onCreateTrackMenu; an id of -1 means no track, so the item goes to the
		// superclass.
		if(index != -1)
		{
			int groupId = item.getGroupId();
			switch(groupId)
			{
				// Track info: the item is remembered and the progress dialog shown.
				// onPrepareDialog for that dialog then starts the fetch that fits the item type.
				case 6:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioItem.type.isLive())
							{
								pendingTrackItem = audioItem;
								showDialog(3);
							}
							else
							{
								pendingTrackItem = audioItem;
								showDialog(3);
							}
						}
					}
					break;
				// Ringtone, notification and alarm share the same path. With write-settings access
				// they go straight to the storage permission step; otherwise the user is asked and
				// sent to the system settings screen, and the flow continues in onActivityResult.
				case 1:
					if(ringtoneMenuEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				// Shares a text label for the chosen row. formatTrackLabel returns an empty string
				// for a non-null item only when it has neither title nor URI, and then the app
				// name is used.
				case 4:
					if(shareMenuEnabled)
					{
						intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								String label = formatTrackLabel(audioItem);
								if(label.length() == 0)
								{
									label = getString(R.string.listening_to,
											AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Download, then play. The PLAY intent for the player and a LOAD intent for the
				// saved playlist file are wrapped in immutable PendingIntents and handed over with
				// the download request. Each gets its own IdGenerator request code, because
				// PendingIntents that differ only in extras would match an existing one and keep
				// its old extras.
				case 11:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
							int requestCode = IdGenerator.next();
							int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							intent = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
							intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
							if(playlist != null)
							{
								intent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", playlist.id);
							}
							String classNamePrefix = Audio612582_PlaylistManager.getActionPrefix();
							intent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", classNamePrefix);
							if(title != null && !title.isEmpty())
							{
								intent.putExtra("com.lorrerel.klash.extra.TITLE", title);
							}
							Intent loadIntent = Audio612582_PlaylistManager.createLoadIntent(this,
									"Audio612582_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this,
									IdGenerator.next(),
									loadIntent, pendingFlags);
							intent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									intent, pendingFlags);
							if(pendingIntent != null)
							{
								if(cacheService != null)
								{
									cacheService.enqueueDownload(audioItem.uri, false, true,
											pendingIntent);
								}
								else
								{
									// Without a bound cache service, the download goes to the
									// service as a started command carrying the same autoplay
									// PendingIntent.
									intent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
									intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				// Download only, for cacheable files that are not live streams. Other items fall
				// through and are still reported as handled.
				case 12:
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null && item2.isCacheable() && !item2.type.isLive())
						{
							if(cacheService != null)
							{
								cacheService.downloadFile(item2.uri);
								return true;
							}
							// Without a bound cache service, start the service directly
							intent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item2.uri);
							intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				// Cancelling needs the bound service; without it nothing happens, but the item
				// still counts as handled.
				case 13:
					if(playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				// Both groups play the row, as a tap does.
				case 14:
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, and the stop group below, act only when the service holds this playlist
				// and its current index is this row. For any other row the item is handled without
				// effect.
				case 16:
					if(audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if(isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if(isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// Restart from the beginning. For the row now playing, the player seeks to 0 and
				// the cached progress is reset; for another row only the cached progress is reset,
				// which needs the cache service. The rows are redrawn only when something changed.
				case 18:
					boolean updated = false;
					if(audioService != null && playlist != null)
					{
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if(isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								String uri = playlist.getUri(index);
								cacheService.updateProgress(uri, 0);
							}
							updated = true;
						}
						else
						{
							if(cacheService != null)
							{
								String uri = playlist.getUri(index);
								cacheService.updateProgress(uri, 0);
								updated = true;
							}
						}
						if(updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
							return true;
						}
					}
					break;
				// Deletes the offline copy through the bound cache service or, without it, through
				// a DELETE command to that service.
				case 19:
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if(item2 != null)
						{
							if(cacheService != null)
							{
								cacheService.deleteItem(item2.uri);
								return true;
							}
							intent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item2.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		// Every recognised group ends here as handled, even when its checks skipped the action.
		return true;
	}

	/**
	 * fillColor -1 means the active color comes from the toolbar theme's text color; if that theme
	 * attribute is missing, the previous activeColor stays. The inactive color is derived from the
	 * active one through the same theme, falling back to the active color. Play, pause, skip
	 * buttons and time texts get the active color, and the shuffle and repeat indicators start
	 * inactive.
	 */
	private void applyToolbarTheme(int fillColor)
	{
		if(fillColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				fillColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
				activeColor = fillColor;
			}
		}
		else
		{
			activeColor = fillColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeResId), activeColor);
		}
		ImageView imgBtn = (ImageView) findViewById(R.id.play);
		if(imgBtn != null)
		{
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgBtn = (ImageView) findViewById(R.id.pause);
		if(imgBtn != null)
		{
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView) findViewById(R.id.track_title);
		if(txtView != null)
		{
			txtView.setTextColor(activeColor);
		}
		txtView = (TextView) findViewById(R.id.time_current);
		if(txtView != null)
		{
			txtView.setTextColor(activeColor);
		}
		imgBtn = (ImageView) findViewById(R.id.prev);
		if(imgBtn != null)
		{
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgBtn = (ImageView) findViewById(R.id.next);
		if(imgBtn != null)
		{
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgBtn = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imgBtn != null)
		{
			imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imgBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if(imgBtn != null)
		{
			imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		txtView = (TextView) findViewById(R.id.time_total);
		if(txtView != null)
		{
			txtView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color, leaving the control bar background unchanged. The text color
		// is still applied, and -1 there makes applyToolbarTheme look it up from the theme.
		if(color != -1)
		{
			controlsColor = color;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsView != null)
			{
				controlsView.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is either pinned to the toolbar with its icon or removed.
		if(shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager-backed playlists and remembered so the spinner
		// can replace its view. A spinner requested before the menu existed starts now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets the flag first. If the menu item exists, a ProgressBar replaces its view and the flag
	 * clears; otherwise the flag stays set for onCreateOptionsMenu to pick up.
	 */
	void startRefreshAnimation()
	{
		refreshSpinning = true;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		}
	}

	/**
	 * Restores the item's normal view and clears any pending spinner request.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Stores the pending request, then asks the user. OK opens the system screen that grants
	 * write-settings access to this package, with request code 50. The negative button, any other
	 * button and a cancel all clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorrerel.klash"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);

	}

	@Override
	protected void onStop()
	{
		// Saves the manager-backed playlist only when the manager is neither loading nor saving,
		// then stops background work, releases both services and unregisters every receiver.
		// Clearing seekBar ends the progress loop. Clearing trackTitleView makes the next
		// refreshPlayerState rewrite the title from the player.
		super.onStop();
		if(playlistExpandable)
		{
			if(!Audio612582_PlaylistManager.isLoading(this) && !Audio612582_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if(audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The two shuffle entries leave used false, so the superclass also receives them. Repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean used = false;
		switch(item.getItemId())
		{
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				used = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				used = false;
				break;
			case R.id.repeat_mode_off:
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if(playlist != null)
				{
					setRepeatMode(mode, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_single:
				mode = Playlist.RepeatMode.ONE_TRACK;
				if(playlist != null)
				{
					setRepeatMode(mode, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_all:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				if(playlist != null)
				{
					setRepeatMode(mode, null);
					used = true;
				}
				break;
			case R.id.goto_current_track:
				// Always reports that there is no current track.
				int messageResId = R.string.no_current_track;
				Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
				used = true;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent mediaStopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(mediaStopIntent);
				}
				used = true;
				break;
			case R.id.share:
				// The share text prefers what the player reports: the now-playing text wrapped in
				// listening_to, unless it is empty or the no_track string. The current item's URI
				// follows after a space when it has one. Without a loaded track it falls back to
				// this playlist's current row through formatTrackLabel, and finally to the app
				// name.
				String shareLabel = "";
				if(audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						shareLabel = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item3 = audioService.getCurrentItem();
					if(item3 != null && item3.hasUrl())
					{
						if(shareLabel.length() > 0)
						{
							shareLabel += " ";
						}
						shareLabel += item3.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					shareLabel = formatTrackLabel(item2);
				}
				if(shareLabel.length() == 0)
				{
					shareLabel = getString(R.string.listening_to,
							AppInfo.getAppName(this, appLabelRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareLabel);
				startActivity(shareIntent);
				used = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is stored first so the rebuilt list can return to it.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				used = true;
				break;
			}
		}
		// Items not handled here, including the shuffle entries, go to the superclass.
		if(!used)
		{
			if(super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before each display of the menu, so the checked shuffle and repeat entries follow
		// the persisted modes even after they were changed from the control bar.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int idToCheck = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = submenu.findItem(idToCheck);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idToCheck = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						idToCheck = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(idToCheck);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean isOnCellular()
	{
		// True when the device reports a phone radio, and also when no telephony service is
		// available; only PHONE_TYPE_NONE gives false. The ringtone menu entry and setAsSound
		// depend on it.
		TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean cell = (man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return cell;
	}

	/**
	 * Metadata fetch in progress, if any. It is cleared when its result arrives, when the progress
	 * dialog is cancelled and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Compared with a live stream's URI in isNewTrackInfo; when the two are equal, the info dialog
	 * opens with empty data and no fetch. It is volatile and saved with the instance state.
	 */
	volatile String lastTrackInfoHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while the progress dialog is up and is
	 * saved across recreation so the fetch can restart.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Vertical scroll of the info dialog, saved from the view in onSaveInstanceState and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Fills the fields onPrepareDialog shows. Without data only the item title is used and the
	 * stream section stays empty. With data, the title gets two line separators and the stream
	 * title, e.g. "Radio" and "Now" give "Radio", a blank line, then "Now". The stream section
	 * lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
	 * are cleared, so those sections hide.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 data)
	{
		String streamInfo = "";
		if(data == null || data == TrackInfo2.empty())
		{
			trackInfoTitle = item.title;
		}
		else
		{
			String linefeed = System.getProperty("line.separator");
			if(data.getStreamTitle().length() > 0)
			{
				trackInfoTitle = item.title + linefeed + linefeed + data.getStreamTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			streamInfo = getString(data.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			streamInfo += linefeed +
					getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
			streamInfo += linefeed + getString(R.string.metadata_peak_listeners,
					data.peakListeners);
			streamInfo += linefeed + getString(R.string.metadata_max_listeners,
					data.maxListeners);
			streamInfo += linefeed + getString(R.string.metadata_bitrate, data.bitrate);
		}
		trackInfoShoutcast = streamInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 data)
	{
		// Pending state is cleared at once. The dialog work is posted to the handler: it drops the
		// progress dialog, fills the fields, scrolls to the top and shows the info dialog.
		pendingTrackItem = null;
		trackInfoTask = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					showTrackInfo(item, data);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * A null URI counts as not new, so the dialog opens without a fetch.
	 */
	private boolean isNewTrackInfo(String streamUri)
	{
		if(streamUri == null)
		{
			return false;
		}
		boolean isNew = !streamUri.equals(lastTrackInfoHtml);
		return isNew;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			// The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving
			// its scroll position. Both OK and cancel clear showingTrackInfo, so the dialog is not
			// restored later.
			case 2:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info,
								null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								}).setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}).create();
				return dialog;
			case 3:
				// Cancelling the progress dialog while a fetch runs stops the fetch and removes
				// the dialog, so the next request builds a fresh one and prepares it again.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog call, not only the first. Dialog 3 therefore starts a new fetch
		// each time it is shown, and dialog 2 reloads its fields.
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Each section below (artist, album, year, stream and description) shows its heading,
			// divider and text only when its field is non-empty, and hides all three otherwise.
			if(showingTrackInfo && trackInfoView != null)
			{
				String note;
				View heading;
				View line;
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					String title = "";
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}
					// An empty title shows the track_has_no_title string instead of a blank
					// heading.
					textView.setText(title);
				}
				String value;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					value = trackInfoArtist;
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					value = trackInfoAlbum;
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					value = trackInfoYear;
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(value);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					note = trackInfoShoutcast;
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(note);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					note = trackInfoDescription;
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(note);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, so it takes
						// effect once the text has been laid out.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			// The fetch depends on the item. A live stream gets stream metadata unless its URI is
			// not new, an asset is read through a file descriptor, and anything else is read from
			// its URI. A missing item posts the failure runnable instead.
			AudioItem item = pendingTrackItem;
			if(item != null)
			{
				if(item.type.isLive())
				{
					String streamUri = item.uri;
					if(!isNewTrackInfo(streamUri))
					{
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
					else
					{
						pendingTrackItem = item;

						MetadataTask2 shoutcastTask = new MetadataTask2(new TrackLoadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{streamUri});
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoCallback listener = new TrackInfoListener(this, item);

					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
							{
								// Assets sit under the playlist folder when it has one; e.g.
								// folder "audio" and URI "a.mp3" open "audio/a.mp3".
								assetPath = folder + "/" + assetPath;
							}
							// AssetManager.openFd throws for assets stored compressed in the
							// package, which ends in the dialog with title and description below.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch(IOException exc)
						{
							// On failure the pending state is cleared, and TrackInfoRunnable is
							// posted for this item in place of a fetch result.
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new TrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else if(handler != null)
			{
				handler.post(new TrackInfoFailureRunnable(this));
			}
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves both buttons, so callers tell them apart by the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Builds "title (artist, album, year)" from the fields that are present, e.g. title "Song",
	 * artist "Band", album "Live" gives "Song (Band, Live)". A shareable URI is appended after a
	 * space. A blank title falls back to the URI alone, and a non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String formatTrackLabel(AudioItem item)
	{
		String trackTitle = "";
		if(item != null)
		{
			trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				String bracketText = "";
				String artistName = item.artist;
				boolean hasArtistName = (artistName != null && artistName.length() > 0);
				String albumName = item.album;
				boolean hasAlbumName = (albumName != null && albumName.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				// With only a year, title "Song" and year "1999" give "Song (1999)". With no
				// artist, album or year the title stands alone before any URI.
				if(hasArtistName || hasAlbumName || hasYear)
				{
					bracketText = "".concat(trackTitle).concat(" ");
					bracketText += "(";
					if(hasArtistName)
					{
						bracketText += artistName;
						if(hasAlbumName)
						{
							bracketText += ", ".concat(albumName);
						}
						if(hasYear)
						{
							bracketText += ", ".concat(year);
						}
					}
					else
					{
						if(hasAlbumName)
						{
							bracketText += albumName;
							if(hasYear)
							{
								bracketText += ", ".concat(year);
							}
						}
						else
						{
							if(hasYear)
							{
								bracketText += year;
							}
						}
					}
					bracketText += ")";
					trackTitle = bracketText;
				}
				boolean hasType = item.hasUrl();
				if(hasType)
				{
					if(trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else
			{
				trackTitle = "";
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}
		if(trackTitle.length() > 0)
		{
			trackTitle = getString(R.string.listening_to, trackTitle);
		}
		return trackTitle;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback)
	{
		// The activity's list gets the mode first and is shuffled when shuffle is chosen. The
		// service's list also gets the mode, but is shuffled only when its order differs from the
		// activity's. The indicator is then updated, and the mode stored with commit, which writes
		// synchronously.
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist copy = null;
		if(audioService != null)
		{
			copy = audioService.getPlaylist();
		}
		if(copy != null)
		{
			copy.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !copy.hasSameOrder(playlist) : true))
			{
				copy.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if(feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String displayText)
	{
		if(displayText != null && displayText.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(displayText);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle on keeps the drawable and tints it with activeColor; sequential and any other mode
	 * reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			int colorToApply;
			switch(mode)
			{
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					colorToApply = inactiveColor;
					indicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					colorToApply = activeColor;
					indicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.lorrerel.klash.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The player, the activity's playlist, the indicator and the stored preference are all
	 * updated, so getRepeatMode returns the new value right away.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if(feedback != null && feedback.length() > 0)
		{
			showToast(feedback);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up tinted
		// with activeColor, OFF and other modes with inactiveColor.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			int colorToApply;
			switch(mode)
			{
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					colorToApply = inactiveColor;
					indicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					colorToApply = activeColor;
					indicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorToApply = activeColor;
					indicator.setColorFilter(colorToApply, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		Intent intent;
		if(view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the player and starts it at the playlist's current
			// index, or at 0 without a playlist, with player type 0.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int trackIndex = 0;
					if(playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the player is on this playlist, prev and next go to it. Otherwise only the
				// playlist's current index moves and the rows are redrawn, without starting
				// playback.
				if(isPlayingThisPlaylist())
				{
					if(audioService != null)
					{
						intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					if(audioService != null)
					{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if(currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String shuffleModeText = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, shuffleModeText);
				}
				else
				{
					String shuffleModeText = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleModeText);
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
				// toast; an unknown mode leaves things unchanged.
				String feedback = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						feedback = getString(R.string.repeat_is_off);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						feedback = getString(R.string.repeating_all_songs);
						break;
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						feedback = getString(R.string.repeating_current_song);
						break;
					default:
						return;
				}
				setRepeatMode(mode, feedback);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode modeToReturn = null;
		if(prefs != null)
		{
			// The stored name defaults to OFF. Enum.valueOf throws for a name that is no constant,
			// so the fallbacks below apply only when there are no preferences.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			modeToReturn = Playlist.RepeatMode.valueOf(modeName);
		}
		if(modeToReturn == null)
		{
			if(playlist != null)
			{
				modeToReturn = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				modeToReturn = audioService.getRepeatMode();
			}
			else
			{
				modeToReturn = Playlist.RepeatMode.OFF;
			}
		}
		return modeToReturn;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode modeToReturn = null;
		if(prefs != null)
		{
			// The stored name defaults to SEQUENTIAL; as with repeat, the fallbacks below run only
			// without preferences.
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			modeToReturn = Playlist.ShuffleMode.valueOf(modeName);
		}
		if(modeToReturn == null)
		{
			if(playlist != null)
			{
				modeToReturn = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				modeToReturn = audioService.getShuffleMode();
			}
			else
			{
				modeToReturn = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return modeToReturn;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Menus are built only for valid rows. Every item added uses the row as its id and the
		// action as its group, which onContextItemSelected decodes; the ringtone entry also needs
		// a phone radio.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && isOnCellular())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types that setSoundWithPermission passes to
		// requestPermissions. A grant continues with the stored track, and the pending state is
		// cleared whatever the result.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void expandPlaylist()
	{
		// The manager first receives a playlist built without tracks, carrying this list's id and
		// modes. It is then asked to fill it from the track resource arrays and save the result to
		// the JSON file. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which
		// stops the spinner started here.
		Intent intent = new Intent("com.lorrerel.klash.Audio612582.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio612582_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio612582/playlist_1055539_841869_612582";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio612582_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio612582_track_files);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio612582_track_titles);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio612582_track_descriptions);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio612582_track_types);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612582_playlist.json");
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	void refreshPlaylistView()
	{
		// Creates the adapter on first use and otherwise swaps its playlist, then scrolls back to
		// the position savePlaybackPosition stored. A pending autoplay starts only when the player
		// is stopped or paused on another playlist, and is consumed either way. For example,
		// autoPlayTrack 3 with the player paused on this list only resets it to -1.
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					(PlaylistAdapter.ItemClickListener) this,
					(PlaylistAdapter.TrackMenuListener) this, playlist,
					R.layout.audio_list_row_audio612582));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null)
		{
			boolean sameList = false;
			if(autoPlayTrack >= 0)
			{
				Playlist vlcPlaylist = audioService.getPlaylist();
				sameList = playlist.isSameAs(vlcPlaylist);
				if(audioService.isStopped()
						|| (audioService.isPaused() && !sameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if(pendingAutoPlay)
			{
				Playlist vlcPlaylist = audioService.getPlaylist();
				sameList = playlist.isSameAs(vlcPlaylist);
				if(audioService.isStopped()
						|| (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void loadPlaylist(long maxAgeMiliSecs)
	{
		// The manager reads the JSON file and answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
		// which makes the receiver expand the playlist instead.
		Intent intent = new Intent("com.lorrerel.klash.Audio612582.PlaylistManager.action.LOAD", null, this,
				Audio612582_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612582_playlist.json");
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMiliSecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself passes through the manager's
		// static current playlist.
		Intent intent = new Intent("com.lorrerel.klash.Audio612582.PlaylistManager.action.SAVE", null, this,
				Audio612582_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612582_playlist.json");
		Audio612582_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrackAt(int position)
	{
		// The current index is set before anything else, so the row is marked even when playback
		// cannot start. The item is looked up through the adapter, and without an adapter, an item
		// or the service nothing plays. Clearing trackTitleView makes refreshPlayerState rewrite
		// the title, and a missing binding is requested again with the same intent.
		PlaylistAdapter adapter;
		AudioItem audioItem = null;
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		if(audioItem != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if(!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerState();
				}
			}
		}
	}

	private void refreshPlayerState()
	{
		// Returns early without a seek bar. When the player is on this playlist, the bar is
		// enabled and sized to the duration, and the labels show position and duration, or 0:00
		// when -1 is reported. While playing, progressUpdater is scheduled after 1000 ms.
		// Otherwise everything shows the idle state and the rows are redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null)
		{
			return;
		}
		if(audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if(audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				if(trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeText = "";
				int currentPosition = audioService.getPosition();
				if(currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					timeText = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int totalDuration = audioService.getDuration();
				if(totalDuration != -1)
				{
					timeText = TimeFormatter.format(totalDuration);
				}
				else
				{
					timeText = "0:00";
				}
				setTotalTimeText(timeText);
				boolean playing = audioService.isPlaying();
				if(playing)
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while this playlist is still the player's; the label
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
				                              boolean fromUser)
				{
					if(fromUser)
					{
						if(audioService != null)
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Rests on Playlist.isSameAs to compare this list with the one the player holds.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when no view exists yet, so onSaveInstanceState keeps it.
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	void stopBlinking()
	{
		// Does nothing before the time label has been looked up.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing another playlist counts as not playing here, so play shows and pause hides
		// unless this list is the one playing.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaybackPosition()
	{
		// Stores the first fully visible row as listIndex, or 0 when none is, for
		// refreshPlaylistView to scroll back to. The player state and current index are stored too
		// when a playlist exists.
		if(layoutManager != null)
		{
			int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(visible == RecyclerView.NO_POSITION)
			{
				visible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null)
				{
					edit.putInt("listIndex", visible);
					if(playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers have already stored newPlaylist in the playlist field, so the order check
		// compares the player's list with the new one. If the orders differ and the lists are not
		// the same, the player keeps its own list. Otherwise the new list's current index is set
		// to the player's track: its index when it still points at the player's current item, else
		// a search by item and then by URI, applied only when valid.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.seedRandom();
				if(!servicePlaylist.hasSameOrder(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Select the track the service is on in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player, then
	 * redraws the list when anything changed. activity must be set before execute, as syncCache
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio612582 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean playlistChanged = false;
			// Nothing is done without a playlist and a bound cache service, and the result is then
			// false.
			if (playlist != null && activity.cacheService != null) {
				// When the cache check preference is off, no file counts as existing. Saved items
				// then lose their saved flag, and downloaded ones are reset to NONE.
				boolean verifyReal = CachePrefs.isCacheEnabled();
				boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingPlaylist;
					AudioItem currentItem;
					playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// A placeholder item, so that no row counts as current when the player is
						// on another playlist.
						currentItem = AudioItem.empty();
					}
					int tracks = playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							// If the item is in our cache database
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A saved item whose file is gone loses its saved flag. An unsaved
								// but downloaded item is marked saved when its file exists, and
								// reset to NONE otherwise.
								if (cacheItem.saved) {
									// If the cache item has been saved, make
									// sure the file still exists
									boolean fileExists = false;
									if (verifyReal) {
										if (activity.cacheService != null
												&& cacheItem.path != null
												&& cacheItem.path.length() > 0) {
											String path = activity.cacheService
													.getItemPath(cacheItem.path);
											if (new File(path).exists()) {
												fileExists = true;
											}
										}
									}
									// If the file no longer exists, set the
									// item as not saved
									if (!fileExists) {
										activity.cacheService.setItemSaved(uri, false);
										playlistChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (verifyReal) {
											if (activity.cacheService != null
													&& cacheItem.path != null
													&& cacheItem.path.length() > 0) {
												String path = activity.cacheService
														.getItemPath(cacheItem.path);
												if (new File(path).exists()) {
													fileExists = true;
												}
											}
										}
										// Mark the item saved if the file still
										// exists, otherwise reset its cache state
										if (fileExists) {
											activity.cacheService.setItemSaved(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri,
													CacheItem.CacheState.NONE);
										}
										playlistChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on and they
								// are cacheable files, not live streams. Rows left PLAYING or
								// STREAMING that the player is not on are set to STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.downloadFile(item.uri);
									}

								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !isCurrent) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// The row the player is on mirrors its state: streaming or playing
							// while it plays, paused while paused.
							if (playingPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player, only the file checks run.
					int tracks = playlist.size();
					for (int i = 0; i < tracks && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.saved) {
									boolean fileExists = false;
									if (verifyReal) {
										if (activity.cacheService != null
												&& cacheItem.path != null
												&& cacheItem.path.length() > 0) {
											String path = activity.cacheService
													.getItemPath(cacheItem.path);
											if (new File(path).exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setItemSaved(uri, false);
										playlistChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (verifyReal) {
											if (activity.cacheService != null
													&& cacheItem.path != null
													&& cacheItem.path.length() > 0) {
												String path = activity.cacheService
														.getItemPath(cacheItem.path);
												if (new File(path).exists()) {
													fileExists = true;
												}
											}
										}
										if (fileExists) {
											activity.cacheService.setItemSaved(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri,
													CacheItem.CacheState.NONE);
										}
										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the raw AsyncTask passes its result as an Object.
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			// A task cancelled in onStop leaves the list as it is.
			if (!isCancelled()) {
				if (playlistChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone results are matched, but neither changes the screen.
			String action = intent.getAction();
			if("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.lorrerel.klash.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Player broadcasts are ignored entirely while the player holds another playlist.
			String action = intent.getAction();
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if(!isPlayingThisPlaylist)
			{
				return;
			}
			if("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
				intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
				// States map to the control bar. Preparing shows the title, the pause button and a
				// zero position; Paused shows play and starts blinking. Stopped resets position
				// and buttons and blanks a real title; Playing refreshes everything, which also
				// restarts progressUpdater. The rows are redrawn after any state change.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				switch(state)
				{
					case Preparing:
						if(audioService != null)
						{
							String statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText == null
								|| statusText.equals(getString(R.string.no_track)))
						{
							;
						}
						else
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			}
			else if("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While the player is stopped and a real title is
				// showing, the title is blanked instead; otherwise the new text is shown.
				String statusText = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
				if(statusText == null || statusText.length() == 0)
				{
					statusText = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if(Audio612582.this.statusText == null
								|| Audio612582.this.statusText.equals(getString(R.string.no_track)))
						{
							;
						}
						else
						{
							statusText = "";
						}
					}
				}
				setTrackTitle(statusText);
			}
			else if("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.lorrerel.klash.broadcast.ERROR".equals(action))
			{
				// A reported error message replaces the track title; an error without a message
				// changes nothing.
				String errorMsg = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
				if(errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's offline state changed: the rows show it.
			if(recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a CacheSyncTask, which reconciles the offline states with the files and the player
	 * and redraws the list when one changed.
	 */
	private void syncCache()
	{
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both swap in the manager's playlist with the
			// persisted modes, sync it with the player and redraw. isCurrent is worked out before
			// the swap. It is false without a player or when the player holds a different list,
			// and true when it holds none or the same one.
			String action = intent.getAction();
			boolean isCurrent;
			if("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				isCurrent = true;
				if(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)))
				{
					isCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio612582_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the loaded branch saves again and refreshes the player view, restarting
					// the blink when the player is paused on this list.
					savePlaylist();
					if(isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerState();
					if(audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy was usable, so the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isCurrent = true;
				if(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)))
				{
					isCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio612582_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops after an expansion whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.lorrerel.klash.Audio612582.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs handling here, to stop the spinner.
				String statusString = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service is taken from the binder's reference. A player with no or an empty
			// playlist receives this one, and a player already holding the same list is adopted,
			// so activity and player share one object and its current index. Pending autoplay runs
			// afterwards, and the mode icons are drawn from preferences.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerState();
			if(audioService != null && isPlayingThisPlaylist())
			{
				if(audioService.getState() == AudioService.PlayerState.Paused)
				{
					if(blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
			if(playlist != null && audioService != null)
			{
				Playlist vlcPlaylist = audioService.getPlaylist();
				if(vlcPlaylist == null || vlcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSameAs(vlcPlaylist))
				{
					playlist = vlcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(vlcPlaylist);
					}
				}
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheTaskHolder cacheHelper;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service switches to audio_cache.dat and merges Audio612582_cache.dat into
			// it before the sync reads the records.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio612582_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheService itself keeps its last value here.
			cacheBound = false;
			cacheHelper = null;
		}
	};


	/**
	 * Reschedules itself every 1000 ms while the player plays, so each tick moves the bar and the
	 * elapsed label. It ends when the service or seekBar is gone or playback stops, and an unknown
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
			{
				return;
			}
			if(null == seekBar)
			{
				return;
			}
			int currentPosition = audioService.getPosition();
			if(currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				String timeText = TimeFormatter.format(currentPosition);
				setCurrentTimeText(timeText);
			}
			else
			{
				seekBar.setProgress(currentPosition);
				String timeText = "0:00";
				setCurrentTimeText(timeText);
			}
			boolean playing = audioService.isPlaying();
			if(playing)
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// The request is stored first because the permission prompts continue asynchronously.
		// Without the storage permission it either explains and then asks, or asks directly, using
		// the sound code 1 to 3 as the permission request code so onRequestPermissionsResult can
		// map the answer back. With the permission, the sound is set at once and the pending state
		// cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio612582.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Checks, in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and for a ringtone a phone radio. Each failure shows a toast, naming the sound type
		// where relevant. Otherwise SetRingtoneService receives the item, the playlist folder and
		// the type.
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist != null)
		{
			AudioItem audioItem = null;
			if(playlist.isValidIndex(trackIndex))
			{
				audioItem = playlist.getItem(trackIndex);
			}
			if(audioItem != null)
			{
				if(audioItem.type.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if(!isOnCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int ringtoneType)
	{
		// Only the ringtone, alarm and notification types from RingtoneManager are accepted; any
		// other value throws IllegalArgumentException.
		int messageResId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(messageResId);
	}
}
