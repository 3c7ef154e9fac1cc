/*
 * Shows a list of audio tracks with transport controls and drives a bound AudioService through
 * play, pause, stop, previous and next start intents. The list is built from resource arrays, or,
 * when Playlist.isExpandable says so, loaded or expanded by Audio612578_PlaylistManager, whose
 * LOADED and EXPANDED broadcasts replace mPlaylist and hand it to the player via mergePlaylist.
 * onStart binds the player and an AudioCacheService and registers four local receivers; onStop may
 * save the list, then unbinds both and unregisters them. Previous, next, seeking and every player
 * broadcast act only while isServiceUsingPlaylist finds the player holding this list. Track
 * context menus open track info, sharing, cache actions and the ringtone permission chain.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.lorrerel.klash.AudioService.PlayerState;
import com.lorrerel.klash.Playlist.RepeatMode;
import com.lorrerel.klash.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio612578 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean mActivityInForeground = true;
	/**
	 * Static, so one helper serves every instance of this screen; only isParentReachable consults
	 * it.
	 */
	private static AndromoActivity.ActivityHelper sNavigationHelper = new AndromoActivity.ActivityHelper();

	private AudioService mAudioService;
	/**
	 * Set before each bindService call so onStart does not bind a second time while a bind is
	 * pending. onStop unbinds when either this or mServiceBound is set and then clears both; the
	 * connection callback sets mServiceBound but leaves this flag as it is.
	 */
	private boolean mServiceBound = false;
	private boolean mServiceBinding = false;

	/**
	 * Each receiver field is filled and registered in onStart only while it is null, and onStop
	 * unregisters it and sets it back to null, so a non-null field means the receiver is
	 * registered with mLocalBroadcastManager.
	 */
	private AudioServiceReceiver mServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;

	protected RecyclerView mRecycler;
	protected LinearLayoutManager mLayoutManager;

	/**
	 * Last text passed to setTrackTitle. It is saved under StatusText and put back in onCreate,
	 * and several paths compare it with the no_track string to decide whether the title may be
	 * replaced or blanked.
	 */
	private String mStatusText;

	/**
	 * The list the adapter shows. onServiceConnected may swap it for the player's own object when
	 * the two are the same list, and PlaylistManagerReceiver swaps it for the manager's loaded
	 * list, so other code should read the field afresh rather than keep an older reference.
	 */
	private Playlist mPlaylist;

	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * The refresh item is only known after onCreateOptionsMenu runs. A refresh started earlier
	 * sets mRefreshActionPending in startRefreshAnimation, and onCreateOptionsMenu starts the
	 * spinner once it finds the item; the flag is also carried across restarts in the saved state.
	 */
	private MenuItem mRefreshMenuItem;
	private boolean mRefreshActionPending;

	/**
	 * Created by syncCache when the cache service connects; onStop cancels it and drops the
	 * reference, and a new one starts on the next connection.
	 */
	private MetadataLoadTask mMetadataTask;
	private AudioCacheServiceReceiver mCacheServiceReceiver;

	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	/**
	 * -1 means not yet filled; onCreate fills it from AppInfo.getAppNameId, and both share paths
	 * pass it back to AppInfo.getAppName for the fallback text.
	 */
	int mAppColor = -1;
	private int mToolbarColor;
	/**
	 * True while the info dialog is up; its OK button and cancel clear it. It is saved across
	 * restarts, and when set at creation the playlist load uses a max age of 0 instead of one day.
	 */
	boolean mShowingTrackInfo;

	/**
	 * Set only by mCacheConnection. mCacheBound takes bindService's return value in onStart and is
	 * set again on connection; onStop and a disconnect clear it so the next onStart binds again.
	 */
	private AudioCacheService mCacheService;
	private boolean mCacheBound = false;
	private CacheTaskHolder mCacheObserver;
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The field must be assigned before syncCache runs, because MetadataLoadTask reads
			// mCacheService and does nothing at all while it is null.
			mCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			mCacheBound = true;
			mCacheService.setCurrentFile("audio_cache.dat");
			mCacheService.mergeAndDelete("Audio612578_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing mCacheBound lets the next onStart bind again; mCacheService itself is left
			// as it is.
			mCacheBound = false;
			mCacheObserver = null;
		}
	};

	private TextView mTitleView;
	private SeekBar mSeekBar;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;

	/**
	 * These flags gate the context menu entries and the share action. Nothing in this class
	 * changes them, so every entry is offered, except that the ringtone entry also needs
	 * hasTelephony.
	 */
	private boolean mRingtoneMenuEnabled = true;
	private boolean mNotificationMenuEnabled = true;
	private boolean mAlarmMenuEnabled = true;
	private boolean mShareMenuEnabled = true;
	private boolean mShareActionEnabled = true;

	/**
	 * Flipped on every blink tick; it holds the visibility the next tick will apply.
	 */
	private boolean mLabelVisible = false;
	/**
	 * Created without a looper argument on the thread that builds the activity, the main thread,
	 * so runnables posted to it run on the UI thread; showTrackInfo and the info dialog code post
	 * to it so their view and dialog work happens there.
	 */
	private final Handler mMainHandler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the label if the previous tick hid it and hides it otherwise; the
			// first tick after mLabelVisible was false hides it. stopBlinking ends the cycle with
			// the label visible, since stopping the timer alone could leave it hidden.
			if (mCurrentTimeView != null) {
				if (mLabelVisible) {
					mCurrentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				mLabelVisible = !mLabelVisible;
			}
		}
	});

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceReference yields the
			// service; the null checks on mAudioService below cover a reference that yields
			// nothing.
			mAudioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			mServiceBound = true;
			// The UI is refreshed before the list reconciliation, and a player paused on this list
			// starts the current-time blink at once, matching what a Paused broadcast would do.
			refreshPlaybackUi();
			if (mAudioService != null && isServiceUsingPlaylist()) {
				if (mAudioService.getState() == PlayerState.Paused) {
					if (mBlinkTimer != null) {
						mBlinkTimer.start();
					}
				}
			}
			// Reconciles the two lists. When the player holds a non-empty list, the activity
			// adopts it only if it is the same list, so both share one object and the adapter
			// shows the player's cursor. When the player has no list, it is given this one. In
			// both cases startIndex goes to 0 and auto-start is turned off.
			if (mPlaylist != null) {
				if (mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Adopt the service's copy when it holds the same playlist
						boolean sameList = mPlaylist.isSameAs(servicePlaylist);
						if (sameList) {
							mPlaylist = servicePlaylist;
							mAudioService.startIndex = 0;
							mAudioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
						mAudioService.setAutoStart(false);
					}
					// mAutoPlayTrack comes from the launching intent's AutoPlayTrack extra and
					// wins over mAutoPlayPending. Both are consumed here, so the requested track
					// starts once even if the service reconnects later. Unlike refreshAdapter,
					// this path plays without checking whether the player is already busy.
					if (mAutoPlayTrack >= 0) {
						playTrackAt(mAutoPlayTrack);
						mAutoPlayTrack = -1;
						mAutoPlayPending = false;
					}
					else if (mAutoPlayPending) {
						playTrackAt(0);
						mAutoPlayPending = false;
					}
				}
			}
			// Both icons are drawn from the modes stored in preferences, because getShuffleMode
			// and getRepeatMode read SharedPreferences before looking at the list or the player.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only mServiceBound is cleared; mServiceBinding stays set, so onStart will not bind
			// again until onStop has unbound and cleared both flags.
			mServiceBound = false;
		}
	};

	/**
	 * True when the tracks come through the playlist manager; it decides whether onStop saves and
	 * onRestart reloads, and, through mRefreshAction, whether the refresh item exists. It is saved
	 * across restarts.
	 */
	private boolean mPlaylistExpandable;
	/**
	 * Requests that track 0 start once the player and list are both ready; onCreate clears it, and
	 * the connection callback and refreshAdapter consume it.
	 */
	private boolean mAutoPlayPending;
	private boolean mRetainedInstance;

	/**
	 * Item whose info is being fetched. While non-null it is saved under GettingTrackInfo, and
	 * after a restart it makes onCreate pass a max age of 0 to the playlist load.
	 */
	AudioItem mPendingItem;
	/**
	 * The running info task; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when results arrive.
	 */
	MetadataTask mItemInfoTask;

	/**
	 * Volatile so a write on one thread is seen by reads on another. isNewUrl compares against it,
	 * so a live item with the same URL shows empty info without starting a task; it is saved and
	 * restored across restarts.
	 */
	volatile String mLastUrl;
	private View mTrackInfoView;
	/**
	 * Scroll offset of the info dialog's text; captured in onSaveInstanceState while the dialog
	 * shows, reapplied in onPrepareDialog and reset to 0 for newly fetched info.
	 */
	int mTrackInfoScrollY;
	/**
	 * Filled by fillTrackInfo, saved and restored across restarts, and shown by onPrepareDialog,
	 * which hides each section whose string is null or empty.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;

	/**
	 * Creates the adapter on the first call and afterwards only swaps its list, then restores the
	 * scroll row saved by savePlaybackState. A pending auto-play is consumed only while a player
	 * is bound, and the track starts only when the player is stopped, or paused on another list,
	 * so a running track is not interrupted. Example: with AutoPlayTrack 2 and the player paused
	 * on the same list, nothing plays but mAutoPlayTrack still resets to -1. With no player yet,
	 * onServiceConnected handles the request instead.
	 */
	void refreshAdapter() {
		if (mRecycler == null) {
			return;
		}
		if (mRecycler.getAdapter() == null) {
			mRecycler.setAdapter(new PlaylistAdapter(this, this, this,
													  mPlaylist,
													  R.layout.audio_list_row_audio612578));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		// getPreferences(0) opens this activity's private preferences, the same file
		// savePlaybackState writes listIndex to, and separate from the getPrefs file that holds
		// the modes. With nothing saved the list scrolls to row 0.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int scrollY = settings.getInt("listIndex", 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(scrollY);
			}
		}

		if (mPlaylist != null) {
			if (mAudioService != null) {
				if (mAutoPlayTrack >= 0) {
					boolean sameList = mPlaylist.isSameAs(mAudioService.getPlaylist());
					if (mAudioService.isStopped() ||
							(mAudioService.isPaused() && !sameList)) {
						playTrackAt(mAutoPlayTrack);
					}
					mAutoPlayTrack = -1;
				}
				else if (mAutoPlayPending) {
					boolean sameList = mPlaylist.isSameAs(mAudioService.getPlaylist());
					if (mAudioService.isStopped() ||
							(mAudioService.isPaused() && !sameList)) {
						playTrackAt(0);
					}
				}
				else {
					// With no auto-play request the method returns here, skipping the reset of
					// mAutoPlayPending, which is already false in this branch.
					return;
				}
				mAutoPlayPending = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns from the system write-settings screen. The decision rests on canWriteSettings rather
	 * than resultCode: with the grant present and a request pending, the chain continues to the
	 * storage permission through requestRingtonePermission; without it the pending request and
	 * track are forgotten.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (mPendingPermissionRequest != -1 && mPendingPermissionTrack != -1) {
					requestRingtonePermission(mPendingPermissionRequest, mPendingPermissionTrack);
				}
			}
			else {
				mPendingPermissionRequest = -1;
				mPendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands this list to the player and starts it at the list's current index, or 0 with no
	 * list, so a cursor moved by previous or next while the player held another list decides the
	 * first track. Pause and stop go to the player whatever list it holds. Previous and next move
	 * the player when it holds this list; otherwise they move only the local cursor and redraw the
	 * rows, and without a list they show an error.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (mAudioService != null) {
				// setPlaylist comes before the intent so the TRACK_INDEX extra refers to this
				// list.
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.startIndex = 0;
				Intent startIntent = new Intent(mAudioService.getPlayAction(), null,
											   this, mAudioService.getClass());
				startIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX",
									 mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				startIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (mAudioService != null) {
				Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null,
											   this, mAudioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (mAudioService != null) {
				Intent stopIntent = new Intent(mAudioService.getStopAction(), null,
											  this, mAudioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isServiceUsingPlaylist()) {
				Intent prevIntent = new Intent(mAudioService.getPrevAction(), null,
											   this, mAudioService.getClass());
				startService(prevIntent);
			}
			else if (mPlaylist != null) {
				mPlaylist.previous();
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isServiceUsingPlaylist()) {
				Intent nextIntent = new Intent(mAudioService.getNextAction(), null,
											   this, mAudioService.getClass());
				startService(nextIntent);
			}
			else if (mPlaylist != null) {
				mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes, so any mode other than SEQUENTIAL turns shuffle
			// off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click, with a
			// toast naming the new mode.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Request code passed to startActivityForResult for the write-settings screen and matched in
	 * onActivityResult; it lies outside the 1 to 3 range used for the storage permission requests.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Inflates the controls and the list, restores saved fields, then chooses how the list
	 * arrives: built at once from resources, loaded or expanded by the manager, or left to a
	 * manager run already in progress. The final step colours the controls from the toolbar theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		DeviceState.setContext(this);

		setToolbarTitle(R.string.Audio612578_activity_title);

		ImageButton prevButton;
		ImageButton nextButton;
		ImageButton shuffleButton;
		ImageButton repeatButton;

		// The stub is inflated before the button lookups below so their views can be found; -1 is
		// View.NO_ID, which leaves the inflated root with its own id. A lookup that finds nothing
		// leaves that control without a listener.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}

		prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		View view = findViewById(R.id.recycler);
		// The layout must provide a RecyclerView with this id; setHasFixedSize tells it that
		// adapter changes do not alter its own size.
		mRecycler = (RecyclerView)view;
		mRecycler.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(mLayoutManager);

		if (mAppColor == -1) {
			mAppColor = AppInfo.getAppNameId(this);
		}
		boolean needLoadingProgress = false;
		// Restores what onSaveInstanceState wrote under the same keys. A saved pending item means
		// the info progress was showing, which later makes the load use a max age of 0; a saved
		// status text is put back on the title at once.
		if (savedInstanceState != null) {
			Bundle inState = savedInstanceState;
			mShowingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			mLastUrl = inState.getString("LastBad7Html");

			mPendingItem = (AudioItem)inState.getParcelable("GettingTrackInfo");
			if (mPendingItem != null) {
				needLoadingProgress = true;
			}

			mTrackInfoTitle = inState.getString("TrackInfoTitle");
			mTrackInfoAlbum = inState.getString("TrackInfoAlbum");
			mTrackInfoArtist = inState.getString("TrackInfoArtist");
			mTrackInfoYear = inState.getString("TrackInfoYear");
			mTrackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = inState.getString("TrackInfoDescription");
			mTrackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

			mStatusText = inState.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}

			mRefreshActionPending = inState.getBoolean("StartProgressWhenActionReady");
			mRefreshAction = inState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity, for
		// example after rotation, does not request the track again; -1 means none.
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		mAutoPlayPending = false;

		// A list is loaded or built only when the playlist manager is not loading or expanding
		// one. Otherwise the existing list and any running load or expansion are left alone.
		if (!Audio612578_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load the playlist
			mPlaylistExpandable = Playlist.isExpandable(this,
											R.array.Audio612578_track_types,
											R.array.Audio612578_track_files);
			// An expandable list gets the refresh action and goes through loadPlaylist.
			// PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts the list and
			// PLAYLIST_NOT_LOADED starts expandPlaylist. Example: a fresh start with no dialog
			// sends a max age of 86,400,000 ms, one day.
			if (mPlaylistExpandable) {
				mRefreshAction = true;
				long maxAgeMilliSecs = TimeUnit.DAYS.toMillis(1);
				if (mShowingTrackInfo || needLoadingProgress) {
					maxAgeMilliSecs = 0;
				}
				loadPlaylist(maxAgeMilliSecs);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id, source, modes and ownerName are used in expandPlaylist;
				// keep the two in step.
				builder.id = "Audio612578/playlist_1055539_841869_612578";
				builder = builder.withTracks(this,
						R.array.Audio612578_track_files,
						R.array.Audio612578_track_titles,
						R.array.Audio612578_track_descriptions,
						R.array.Audio612578_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from preferences so a rebuilt list keeps the user's shuffle and
				// repeat choice, and refreshAdapter then shows it and may start the auto-play
				// track.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				mPlaylist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy no list is built; mPlaylist stays as it is until a LOADED
			// or EXPANDED broadcast supplies one. On a fresh start the expandable flags are
			// computed here, since no saved state holds them.
			if (savedInstanceState == null) {
				mPlaylistExpandable = Playlist.isExpandable(this,
											R.array.Audio612578_track_types,
											R.array.Audio612578_track_files);
				mRefreshAction = mPlaylistExpandable;
			}
			if (Audio612578_PlaylistManager.isExpanding(this)) {
				// Auto-expansion is currently in progress
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, ll);

		// The rotation is recorded once at creation; "window" is the window service name.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
		// repaints later with the extracted text colour.
		applyThemeColors(-1);
	}

	/**
	 * With managed dialogs each id is created once and reused until removeDialog, while
	 * onPrepareDialog runs before every showing, so the info views are kept in mTrackInfoView and
	 * filled there rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			mTrackInfoView = LayoutInflater.from(this).
							inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The OK button and cancel both clear the flag, so onSaveInstanceState
							// stops capturing the scroll offset and the next creation uses the
							// normal one-day load age.
							mShowingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mShowingTrackInfo = false;
						}
					});
			dialog = builder.create();
		}
		break;
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mItemInfoTask != null) {
						mItemInfoTask.cancel(true);
						mItemInfoTask = null;
						mPendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			dialog = pd;
		}
		break;
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	/**
	 * Share shows as an always-visible action with its own icon when enabled and is removed
	 * otherwise. The refresh item is kept only when mRefreshAction is set, which onCreate does for
	 * expandable lists, and a spinner request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (mShareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (mRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mRefreshActionPending) {
				startRefreshAnimation();
			}
		}
		else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, ll);
	}

	/**
	 * The info task is cancelled and the blink timer stopped, so neither touches the views after
	 * the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		cancelItemInfoTask();
		mPendingItem = null;
		mAudioService = null;
		if (mBlinkTimer != null) {
			mBlinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * goto_current_track only shows a toast. Refresh saves the scroll row and player state, then
	 * expands the list. The shuffle entries leave handled false, so the base class also receives
	 * them and its result decides the return value, while the repeat entries count as handled only
	 * when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		RepeatMode repeatMode = null;
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (mAudioService != null) {
				Intent stopIntent = new Intent(mAudioService.getStopAction(), null,
											  this, mAudioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		else if (itemId == R.id.share) {
			// With a player track, the now-playing title is used unless it is the no_track text,
			// followed by a space and the item URI when it has one; e.g. title "Song" gives the
			// listening_to text for "Song" plus the URI. Without a player track the list's current
			// item goes through buildNowPlayingText, and an empty result falls back to the app
			// name.
			String text = "";
			if (mAudioService != null && mAudioService.hasTrack()) {
				String title = mAudioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = mAudioService.getCurrentItem();
				if (item2 != null && item2.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			}
			else if (mPlaylist != null) {
				int position = mPlaylist.getCurrentIndex();
				if (position != -1) {
					AudioItem item2 = mPlaylist.getCurrentItem();
					text = buildNowPlayingText(item2);
				}
			}
			String shareText = text;
			if (text.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, mAppColor));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (mPlaylist != null) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (mPlaylist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (mPlaylist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		}

		if (!handled) {
			boolean result = super.onOptionsItemSelected(item);
			if (!result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * State is saved on every pause, so refreshAdapter finds the scroll row even if the process
	 * ends before the next stop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		mRetainedInstance = false;
	}

	/**
	 * The title line falls back to track_has_no_title. Artist, album, year, stream and description
	 * each have a heading, a rule and a text, all three shown when the value is non-empty and all
	 * hidden otherwise, so a track with only a title shows a single section.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mTrackInfoView != null) {

				textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title =
							mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
									mTrackInfoTitle :
									getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				view = mTrackInfoView.findViewById(R.id.artist_heading);
				View view2 = mTrackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = mTrackInfoView.findViewById(R.id.album_heading);
				view2 = mTrackInfoView.findViewById(R.id.album_line);
				textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = mTrackInfoView.findViewById(R.id.year_heading);
				view2 = mTrackInfoView.findViewById(R.id.year_line);
				textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = mTrackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = mTrackInfoView.findViewById(R.id.description_heading);
				view2 = mTrackInfoView.findViewById(R.id.description_line);
				textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out, restoring the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			} // if showingTrackInfo
		} // dialog = track info
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Live items fetch stream info only for a URL different from mLastUrl and otherwise
			// show empty info at once. Other items read assets or streams through a
			// TrackInfoDialogCallback, and with no pending item the dialog removes itself.
			final AudioItem item = mPendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					boolean newItem = isNewUrl(item.uri);
					if (newItem) {
						mPendingItem = item;
						MetadataTask2 metadataTask = new MetadataTask2(new TrackInfoLoadListener(this, item));
						mItemInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					return;
				}

				mPendingItem = item;
				TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					mItemInfoTask = assetTask;

					try {
						// The item URL is relative to the file folder.
						String url = item.uri;
						// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
						// null or empty folder leaves the uri as it is.
						String folder = mPlaylist != null ? mPlaylist.folder : null;
						if (folder != null && !"".equals(folder)) {
							url = folder + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						assetTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						mItemInfoTask = null;
						mPendingItem = null;
						if (mMainHandler != null) {
							mMainHandler.post(new TrackInfoFallback(this, item));
						}
					}
				}
				else {
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					mItemInfoTask = streamTask;
					streamTask.execute(item.uri);
				}
			}
			else {
				// Removal is posted rather than done inside this prepare call, so it happens after
				// the dialog has been shown.
				if (mMainHandler != null) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * The sub-menus check the entry matching the modes stored in preferences; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			android.view.Menu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = subMenu.findItem(id);
				if (shuffleItem != null) {
					 shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			android.view.Menu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem shuffleItem = subMenu.findItem(id);
				if (shuffleItem != null) {
					 shuffleItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * These values equal REQUEST_WRITE_SETTINGS_FOR_* below: the context menu passes a
	 * WRITE_SETTINGS code to requestRingtonePermission, which uses it as the permission request
	 * code, so the cases here and in requestRingtonePermission match only while both sets stay 1,
	 * 2 and 3 for ringtone, notification and alarm.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * mPendingPermissionTrack still holds the track chosen in the menu when a grant arrives. The
	 * pending fields are cleared after every result, including codes passed to the base class, so
	 * a refused or cancelled request leaves nothing behind.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				startSetRingtone(mPendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				startSetRingtone(mPendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				startSetRingtone(mPendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		}
		mPendingPermissionRequest = -1;
		mPendingPermissionTrack = -1;
	}

	/**
	 * Coming back from the background rereads the status the manager stored: EXPANDED triggers a
	 * new expansion, SAVED a load with a one-day max age, and any other status leaves the list
	 * alone. Lists that are not expandable skip this and the ad refresh.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mPlaylistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio612578_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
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
	public Object onRetainCustomNonConfigurationInstance() {
		mRetainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The dialog's scroll offset is written only while the
	 * dialog shows; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mPendingItem != null) {
			outState.putParcelable("GettingTrackInfo", mPendingItem);
		}
		outState.putString("LastBad7Html", mLastUrl);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View view = mTrackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				mTrackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", mRefreshActionPending);
		outState.putBoolean("NeedRefreshAction", mRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

		outState.putString("StatusText", mStatusText);
	}

	/**
	 * Moves the local cursor, then reads the item through the adapter; a position with no item
	 * sends nothing. Otherwise the player receives this list and a start intent for the position,
	 * and, when not yet bound, is bound with the same intent so onServiceConnected finishes the UI
	 * update; when bound, the UI refreshes at once.
	 */
	private void playTrackAt(int position) {

		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)mRecycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}
		if (mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startIndex = 0;
			mAudioService.setAutoStart(false);
			Intent startIntent = new Intent(mAudioService.getPlayAction(), null,
										   this, mAudioService.getClass());
			startIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Clearing the cached title view makes refreshPlaybackUi replace the title with the
			// player's now-playing text, since it rewrites the title whenever mTitleView is null.
			mTitleView = null;
			if (!mServiceBound) {
				mServiceBinding = true;
				bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		mPlayerType = PodcastPreferences.getPlayerType(this);

		// Binding on each start and unbinding in onStop ties the player connection to the time the
		// screen is visible.
		if (!mServiceBound && !mServiceBinding) {
			mServiceBinding = true;

			// Bind to the service
			Intent startIntent = new Intent("com.lorrerel.klash.audio.action.START", null,
										   this, AudioService.class);
			startIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
			bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The player, ringtone, manager and cache receivers are registered with the local
		// broadcast manager, so only broadcasts sent through it inside this app reach them.
		if (mServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorrerel.klash.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mServiceReceiver = new AudioServiceReceiver();
			if (mServiceReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mServiceReceiver, intentFilter);
			}
		}

		if (mSetRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
			}
		}

		if (mPlaylistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
			}
		}

		if (!mCacheBound) {
			// mCacheBound takes bindService's return value, true when the bind was started, so a
			// failed bind is tried again on the next start.
			mCacheBound = bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (mCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mCacheServiceReceiver = new AudioCacheServiceReceiver();
			mLocalBroadcastManager.registerReceiver(mCacheServiceReceiver, intentFilter);
		}

		// Runs before any connection callback of this start, using whatever player reference the
		// activity already holds; onServiceConnected refreshes again once the player is bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when it comes from the manager and the manager is not already
		// saving or expanding.
		if (mPlaylistExpandable && !Audio612578_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task is cancelled before the services it reads are unbound below.
		if (mMetadataTask != null) {
			mMetadataTask.cancel(true);
			mMetadataTask = null;
		}
		if (mServiceBound || mServiceBinding) {
			unbindService(this.mServiceConnection);
			mServiceBound = false;
			mServiceBinding = false;
		}
		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}
		if (mCacheServiceReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mCacheServiceReceiver);
			mCacheServiceReceiver = null;
		}
		if (mServiceReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mServiceReceiver);
			mServiceReceiver = null;
		}

		if (mSetRingtoneReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}

		if (mPlaylistManagerReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// Clearing mSeekBar stops the progress loop, since mProgressUpdater reposts itself only
		// while mSeekBar is set; clearing mTitleView forces a fresh lookup next time.
		mTitleView = null;
		mSeekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A -1 background means no colour was extracted, so only the text colours are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			mToolbarColor = bgColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(mToolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A null URL never counts as new; any other URL counts as new unless it equals mLastUrl.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(mLastUrl));
	}

	/**
	 * Asks the manager to load the list saved in Audio612578_playlist.json with the given max age;
	 * PlaylistManagerReceiver handles the answer.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {

		Intent intent = new Intent("com.lorrerel.klash.Audio612578.PlaylistManager.action.LOAD", null,
				this, Audio612578_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612578_playlist.json");
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Hands the manager a placeholder built without tracks but with the same id, source, modes and
	 * owner as the list built in onCreate, then sends the resource arrays and the file name with
	 * SAVE_AFTER_EXPANDING set. The spinner starts here and stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.lorrerel.klash.Audio612578.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio612578_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio612578/playlist_1055539_841869_612578";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();

		Playlist playlistPlaceholder = builder.build();
		Audio612578_PlaylistManager.setCurrentPlaylist(playlistPlaceholder);

		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio612578_track_files);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio612578_track_titles);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio612578_track_descriptions);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio612578_track_types);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612578_playlist.json");
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The text is stored even when the view is missing, so it can still be saved and restored.
	 */
	private void setTrackTitle(String text) {
		mStatusText = text;
		if (mTitleView == null) {
			mTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types map to a name; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resid;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resid);
	}

	private void setCurrentTimeText(String text) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(text);
		}
	}

	/**
	 * Play shows and Pause hides unless the player is active and holding this list; e.g. a player
	 * busy with another screen's list still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean playerActive) {
		boolean paused = !(playerActive && isServiceUsingPlaylist());
		if (mPlayButton == null) {
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (paused) {
				mPlayButton.setVisibility(View.VISIBLE);
			}
			else {
				mPlayButton.setVisibility(View.GONE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (paused) {
				mPauseButton.setVisibility(View.GONE);
			}
			else {
				mPauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Lowercases the constant "Audio", so the result is always "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * The list is handed over through the manager's static slot, set before startService; only the
	 * file name travels in the intent.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.lorrerel.klash.Audio612578.PlaylistManager.action.SAVE", null,
				this, Audio612578_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612578_playlist.json");
		Audio612578_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 * Needs a known time view; the label is left visible so a stop during the hidden phase does
	 * not leave it blank.
	 */
	void stopBlinking() {
		if (mBlinkTimer != null && mCurrentTimeView != null) {
			mBlinkTimer.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again on each call and, while the player holds this list, mirrors its
	 * duration, position and state, showing 0:00 for an unknown value of -1. The title is replaced
	 * by the player's text only when there is no cached view or status, or the status is no_track,
	 * so an error message stays. Otherwise every control is reset, the title becomes no_track and
	 * the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mAudioService != null && isServiceUsingPlaylist()) {
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack()) {
					mSeekBar.setMax(mAudioService.getDuration());
					if (mTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					int seekPosition = mAudioService.getPosition();
					String text = "0:00";
					if (seekPosition != -1) {
						mSeekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
					}
					else {
						mSeekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					int duration = mAudioService.getDuration();
					text = "0:00";
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					}
					setTotalTimeText(text);

					// Keep the progress up to date while playing
					if (mAudioService.isPlaying()) {
						// While playing, mProgressUpdater is scheduled one second later and keeps
						// rescheduling itself.
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				}
				else {
					mSeekBar.setProgress(0);
				}

				// The listener is replaced on every refresh. Only user drags seek, and only while
				// the player holds this list, but the time label follows the drag in either case.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && mAudioService != null) {
							if (isServiceUsingPlaylist()) {
								mAudioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(mAudioService.isPlaying());
			}
			else {
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the bar and time label once a second while the player plays; it stops rescheduling
	 * when playback ends, the player reference is null or onStop has cleared mSeekBar. A position
	 * of -1 shows 0:00.
	 */
	private Runnable mProgressUpdater = new Runnable() {
	   @Override
	   public void run() {
		   if (mAudioService != null) {
			   if (mSeekBar != null) {
				   int seekPosition = mAudioService.getPosition();
					String text;
					if (seekPosition != -1) {
						text = TimeFormatter.format(seekPosition);
						mSeekBar.setProgress(seekPosition);
						setCurrentTimeText(text);
					}
					else {
						mSeekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater,1000);
					}
			   }
		   }
	   }
	};

	/**
	 * True only when a player is bound and Playlist.isSameAs reports its list as the same as
	 * mPlaylist. Most playback controls and all player broadcasts depend on this check.
	 */
	private boolean isServiceUsingPlaylist() {
		return (mAudioService != null
				&& mPlaylist != null
				&& mPlaylist.isSameAs(mAudioService.getPlaylist()));
	}

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private void cancelItemInfoTask() {
		if (mItemInfoTask != null) {
			mItemInfoTask.cancel(true);
			mItemInfoTask = null;
		}
	}

	/**
	 * The task and pending item are cleared at once, so a restart no longer saves the progress
	 * state, while the dialog work is posted to the main handler. There the progress dialog is
	 * removed before the info is filled in and shown, and the scroll offset starts at 0 for the
	 * new text.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		mItemInfoTask = null;
		mPendingItem = null;

		if (mMainHandler != null) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, trackInfo);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Without stream info, the title is the item's own. With it, the stream's current title
	 * follows after a blank line, e.g. "Station A", blank line, "Song B". The stream section lists
	 * status (online when status is non-zero), current and unique listeners, peak, maximum
	 * and bitrate, one per line. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// TrackInfo2.empty() is compared with ==, so only an object identical to what empty()
		// returns takes the short branch.
		if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
			mTrackInfoTitle = item.title;
			mTrackInfoShoutcast = "";
		}
		else {
			String lineSep = System.getProperty("line.separator");
			if (trackInfo.getStreamTitle().length() > 0) {
				mTrackInfoTitle = item.title + lineSep + lineSep + trackInfo.getStreamTitle();
			}
			else {
				mTrackInfoTitle = item.title;
			}
			int statusId;
			// Any non-zero status counts as online.
			if (trackInfo.status != 0) {
				statusId = R.string.metadata_status_online;
			}
			else {
				statusId = R.string.metadata_status_offline;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getString(statusId))
					.append(lineSep)
					.append(getString(R.string.metadata_current_listeners,
									  trackInfo.currentListeners,
									  trackInfo.uniqueListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_peak_listeners,
									  trackInfo.peakListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_max_listeners,
									  trackInfo.maxListeners))
					.append(lineSep)
					.append(getString(R.string.metadata_bitrate,
									  trackInfo.bitrate));
			mTrackInfoShoutcast = sb.toString();
		}

		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the player, the local list, the icon and preferences in that order;
	 * commit writes the file before returning. A null or empty toast text shows nothing, which the
	 * options-menu paths use.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Preferences come first, defaulting to OFF when nothing is stored; a stored name that is not
	 * a RepeatMode constant makes valueOf throw IllegalArgumentException. The list, then the
	 * player, are consulted only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		RepeatMode repeatMode = null;
		if (settings != null) {
			String storedMode =
					settings.getString("REPEAT_MODE",
									   RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(storedMode);
		}
		if (repeatMode == null) {
			if (mPlaylist != null) {
				repeatMode = mPlaylist.repeatMode;
			}
			else if (mAudioService != null) {
				repeatMode = mAudioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * accent colour and ALL_TRACKS the plain icon in the accent colour; the filter applied last,
	 * with SRC_IN, decides the colour shown.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		int resid;
		ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatModeView != null) {
			int colorFilter2 = 0;
			switch (repeatMode) {
				case OFF:
					resid = R.drawable.ic_repeat_black_24dp;
					repeatModeView.setImageDrawable(getResources().getDrawable(resid));
					colorFilter2 = mTintColor;
					break;
				case ONE_TRACK:
					resid = R.drawable.ic_repeat_one_black_24dp;
					repeatModeView.setImageDrawable(getResources().getDrawable(resid));
					colorFilter2 = mAccentColor;
					break;
				case ALL_TRACKS:
					resid = R.drawable.ic_repeat_black_24dp;
					repeatModeView.setImageDrawable(getResources().getDrawable(resid));
					repeatModeView.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter2 = mAccentColor;
					break;
				default:
					resid = R.drawable.ic_repeat_black_24dp;
					repeatModeView.setImageDrawable(getResources().getDrawable(resid));
					repeatModeView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatModeView.setColorFilter(colorFilter2, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive tint; SHUFFLE only recolours the icon
	 * already shown with the accent colour.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		int resid;
		ImageView shuffleModeView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null) {
			int colorFilter = 0;
			switch (mode) {
			case SHUFFLE:
				colorFilter = mAccentColor;
				break;
			case SEQUENTIAL:
				resid = R.drawable.ic_shuffle_black_24dp;
				shuffleModeView.setImageDrawable(getResources().getDrawable(resid));
				colorFilter = mTintColor;
				break;
			default:
				resid = R.drawable.ic_shuffle_black_24dp;
				shuffleModeView.setImageDrawable(getResources().getDrawable(resid));
				shuffleModeView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleModeView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {

		// Switching to SEQUENTIAL only records the mode; no call here restores the original order,
		// so the current order stays.
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist playlist = null;
		if (mAudioService != null) {
			playlist = mAudioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The player's list is reshuffled only when hasSameOrder reports an order different
			// from the local list. A list the player shares with this screen has already been
			// shuffled above, so it is not shuffled twice.
			boolean newShuffle = (mPlaylist == null || !playlist.hasSameOrder(mPlaylist));
			if (shuffleMode == ShuffleMode.SHUFFLE && newShuffle) {
				playlist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same lookup order as getRepeatMode: preferences with SEQUENTIAL as the default, then the
	 * list, then the player.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		ShuffleMode shuffleMode = null;
		if (settings != null) {
			String storedMode =
					settings.getString("PLAYLIST_MODE",
									   ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			}
			else if (mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Toast mToast = null;
	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queueing after
	 * it; empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from
	 * getPreferences(0), which holds the scroll row and player state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences settings = getSharedPreferences("com.lorrerel.klash.AudioActivity",
				Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * One listener serves OK and Cancel and tells them apart by which; a back press or outside
	 * touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The menu passes these to requestRingtonePermission, which uses them both for its type switch
	 * and as the storage permission request code.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;
	/**
	 * -1 means no request in progress. Both are set when a chain starts and cleared on refusal,
	 * cancel, a final permission result or a direct start, so they carry the menu's choice across
	 * the system screens.
	 */
	private int mPendingPermissionRequest = -1;
	private int mPendingPermissionTrack = -1;
	/**
	 * After the user agrees, opens the system screen that lets this package change system
	 * settings; onActivityResult resumes with the stored request and track. Any other button, or
	 * cancelling, forgets the pending request.
	 */
	private void requestWriteSettingsPermission(final int request, final int track) {

		mPendingPermissionRequest = request;
		mPendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent permissionIntent =
										new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.lorrerel.klash"));
								startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								mPendingPermissionRequest = -1;
								mPendingPermissionTrack = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingPermissionRequest = -1;
						mPendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Stores the request and track, then checks the storage permission. If it is already granted
	 * the code maps straight to a ringtone type, e.g. 2 gives TYPE_NOTIFICATION, and the pending
	 * fields are cleared. Otherwise it asks, after a confirm dialog when the system advises an
	 * explanation, using the code itself as request code, so onRequestPermissionsResult maps the
	 * same values.
	 */
	private void requestRingtonePermission(final int request, final int track) {

		mPendingPermissionRequest = request;
		mPendingPermissionTrack = track;
		int permissionState =
				ContextCompat.checkSelfPermission(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio612578.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										mPendingPermissionRequest = -1;
										mPendingPermissionTrack = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingPermissionRequest = -1;
								mPendingPermissionTrack = -1;
							}
						});

			}
			else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		}
		else {

			// Permission has already been granted
			int ringtoneType = -1;
			switch (request) {
				case 1: {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					startSetRingtone(mPendingPermissionTrack, ringtoneType);
					break;
				}
				case 2: {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtone(mPendingPermissionTrack, ringtoneType);
					break;
				}
				case 3: {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					startSetRingtone(mPendingPermissionTrack, ringtoneType);
					break;
				}
			}

			mPendingPermissionRequest = -1;
			mPendingPermissionTrack = -1;
			return;
		}
	}

	/**
	 * Checks in order: external storage mounted, an existing item at the index, not a live stream,
	 * and telephony when the type is TYPE_RINGTONE; each failure shows a toast and stops. The
	 * service then receives the item, the list folder and the type, and reports back through
	 * SetRingtoneReceiver's actions.
	 */
	private void startSetRingtone(int track, int ringtoneType) {

		// Check for external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (mPlaylist != null) {
			if (mPlaylist.isValidIndex(track)) {
				item = mPlaylist.getItem(track);
			}
			if (item != null) {
				// Warn if it's a live stream
				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Warn if it's a ringtone and there's no cell phone
				if ((!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
				intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android 6.0 there is no separate grant to check, so writing settings counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// A device without a phone radio cannot use ringtones
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
		// ringtone entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Handles player broadcasts only while the player holds this list, so broadcasts about another
	 * list leave these controls alone. State changes update buttons, timer and title and then
	 * redraw the rows; stateName must name a PlayerState constant.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServiceUsingPlaylist()) {
				return;
			}
			if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
				intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
					case Paused: {
						updatePlayPauseButtons(false);
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
						break;
					}
					case Stopped: {
						// Stopped resets the bar and time and blanks the title unless it shows
						// no_track; the seek bar is looked up again if onStop cleared it.
						if (mSeekBar == null) {
							mSeekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the coming title and the pause button before playback
					// starts, with the position at 0:00.
					case Preparing: {
						if (mAudioService != null) {
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						// Playing does a full refresh, which also restarts the once-a-second
						// progress loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
				String status;
				// Empty text shows no_track. While the player is stopped a non-empty text blanks
				// the title instead, unless the title already reads no_track: e.g. title "Song A"
				// and text "Song B" give "", but title no_track and text "Song B" give "Song B".
				if (text != null && text.length() != 0) {
					status = text;
					if (mAudioService != null && mAudioService.getState() == PlayerState.Stopped) {
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							// We're stopped, so blank out the status text
							status = "";
						}
					}
				}
				else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
			}
			else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves the title unchanged.
				String text = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lorrerel.klash.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's offline state changed: the rows show it.
			if (mRecycler != null && mRecycler.getAdapter() != null) {
				mRecycler.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a MetadataLoadTask, which reconciles the offline states with the files and the player
	 * and redraws the list when one changed.
	 */
	private void syncCache() {
		mMetadataTask = new MetadataLoadTask();
		mMetadataTask.execute();
	}

	/**
	 * Loaded and expanded lists are adopted the same way: whether the player gets the list is
	 * decided against the old mPlaylist before it is replaced, then the list takes the stored
	 * modes, is merged with the player's state and shown, and after a load it is saved again.
	 * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoPlay;
			if ("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;

				autoPlay = false;
				// The player is given the new list when it has none or holds the same list as the
				// old mPlaylist; the flag needs a player, so mAudioService is non-null where the
				// flag is used below.
				if (mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(mPlaylist)) {
						autoPlay = true;
					}
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist loadedList = Audio612578_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {

					mPlaylist = loadedList;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;

					mergePlaylist(mPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after a load writes the adopted list, with its stored modes,
					// back to the same file.
					savePlaylist();

					if (autoPlay) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
					// Refreshing after the swap lets the controls follow the player on the new
					// list, and a paused player restarts the blink.
					refreshPlaybackUi();
					if (mAudioService != null && isServiceUsingPlaylist())  {
						if (mAudioService.getState() == PlayerState.Paused) {
							if (mBlinkTimer != null) {
								mBlinkTimer.start();
							}
						}
					}
				}

			} // PLAYLIST_LOADED
			else if ("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;

				boolean restartPlayback = false;
				if (mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(mPlaylist)) {
						restartPlayback = true;
					}
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist loadedList = Audio612578_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					mPlaylist = loadedList;

					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;

					mergePlaylist(mPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (restartPlayback) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager supplies no list.
				stopRefreshAnimation();

			}
			else if ("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lorrerel.klash.Audio612578.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private PlayerType mPlayerType = PlayerType.STREAM;

	/**
	 * -1 asks for the text colour of the toolbar theme; without such a theme the accent keeps its
	 * previous value. The tint comes from getInactiveColor when a theme exists and equals the
	 * accent otherwise. Transport buttons and time labels get the accent, the shuffle and repeat
	 * indicators the tint.
	 */
	private void applyThemeColors(int textColor) {
		// If no color was provided, get the accent color from the toolbar theme
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				mAccentColor = textColor;
			}
		}
		else {
			mAccentColor = textColor;
		}

		mTintColor = mAccentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			mTintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), mAccentColor);
		}

		ImageView iv;

		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(mAccentColor);
		}
	}

	/**
	 * Negative positions are ignored; any other goes to playTrackAt, which ignores positions the
	 * adapter has no item for.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry's item id is the track index and its group id names the action that
	 * onContextItemSelected carries out. An index not valid in the list adds nothing.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int id) {
		if (mPlaylist != null) {
			if (mPlaylist.isValidIndex(id)) {
				AudioItem item = mPlaylist.getItem(id);

				// A null item still gets the generic header and the remaining entries, but no info
				// entry.
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO_ID, id, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (mRingtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(MENU_GROUP_RINGTONE_ID, id, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (mNotificationMenuEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION_ID, id, 0, R.string.audio_context_menu_notification_sound);
				}
				if (mAlarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM_ID, id, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (mShareMenuEnabled) {
					menu.add(MENU_GROUP_SHARE_ID, id, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id carries the track index, -1 going to the base class, and the group id picks the
	 * action. Ringtone, notification and alarm entries first ask for the write-settings grant when
	 * it is missing, then requestRingtonePermission asks for storage with the same code.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackId = item.getItemId();
		if (trackId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO_ID) {
			// Track info
			if (mPlaylist != null) {
				AudioItem infoItem = mPlaylist.getItem(trackId);
				if (infoItem != null) {
					infoItem.type.isLive();
					mPendingItem = infoItem;
					// mPendingItem must be set before showDialog, because onPrepareDialog reads it
					// to choose and start the info task.
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}

		Intent intent = null;
		AudioItem audioItem;
		switch (groupId) {
		case MENU_GROUP_RINGTONE_ID: {
			if (mRingtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, trackId);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, trackId);
				}
				return true;
			}
			break;
		}
		case MENU_GROUP_NOTIFICATION_ID: {
			if (mNotificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, trackId);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, trackId);
				}
				return true;
			}
			break;
		}
		case MENU_GROUP_ALARM_ID: {
			if (mAlarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_WRITE_SETTINGS_FOR_ALARM,	trackId);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_ALARM, trackId);
				}
				return true;
			}
			break;
		}
		case MENU_GROUP_SHARE_ID: {
			if (mShareMenuEnabled) {
				if (mPlaylist != null) {
					AudioItem audioItem2 = mPlaylist.getItem(trackId);
					if (audioItem2 != null) {
						// Uses the same text builder as the options-menu share; an empty result
						// falls back to the app name.
						String text = buildNowPlayingText(audioItem2);
						String shareText = text;
						if (text.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, mAppColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					}
					else {
						int resid = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
					}
				}
				else {
					int resid = R.string.error_no_playlist;
					Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		case MENU_GROUP_DOWNLOAD_AND_PLAY_ID: {
			if (mPlaylist != null) {
				audioItem = mPlaylist.getItem(trackId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Two distinct request codes from IdGenerator keep this play intent and the
					// load intent apart from each other and from earlier pending intents, since an
					// equal intent with an equal request code would yield the existing
					// PendingIntent.
					int requestCode = IdGenerator.next();

					Playlist playlist = mPlaylist;
					String latestTitle = audioItem.title;
					Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackId);
					playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX",
							Audio612578_PlaylistManager.getActionPrefix());

					if (latestTitle != null && !latestTitle.isEmpty()) {
						playIntent.putExtra("com.lorrerel.klash.extra.TITLE", latestTitle);
					}

					Intent initIntent = Audio612578_PlaylistManager.createLoadIntent(this,
							"Audio612578_playlist.json");
					playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), initIntent, PendingIntent.FLAG_IMMUTABLE));

					PendingIntent autoPlayIntent =
							PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

					if (autoPlayIntent != null) {
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// start intent carries the same URI and pending intent.
						if (mCacheService != null) {
							mCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// Reached only when no pending intent was obtained.
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		}
		case MENU_GROUP_DOWNLOAD_ID: {
			if (mPlaylist != null) {
				audioItem = mPlaylist.getItem(trackId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (mCacheService != null) {
						mCacheService.downloadFile(audioItem.uri);
						return true;
					}
					Intent cacheIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
					startService(cacheIntent);
					return true;
				}
			}
			break;
		}
		case MENU_GROUP_CANCEL_DOWNLOAD_ID: {
			if (mPlaylist != null && mCacheService != null) {
				audioItem = mPlaylist.getItem(trackId);
				if (audioItem != null) {
					mCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		}
		case MENU_GROUP_PLAY_ID:
		case MENU_GROUP_RESUME_ID:
			playTrackAt(trackId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case MENU_GROUP_PAUSE_ID: {
			// Pause and stop act only when the player holds this list and the track is its current
			// one; otherwise the entry breaks out and the method still returns true.
			if (mAudioService != null && mPlaylist != null) {
				boolean sameList = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (sameList && mPlaylist.isCurrentIndex(trackId)) {
					mAudioService.startIndex = 0;
					mAudioService.setAutoStart(false);
					Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null,
							this, mAudioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
		}
		case MENU_GROUP_STOP_ID: {
			if (mAudioService != null && mPlaylist != null) {
				boolean sameList = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (sameList && mPlaylist.isCurrentIndex(trackId)) {
					mAudioService.startIndex = 0;
					mAudioService.setAutoStart(false);
					Intent stopIntent = new Intent(mAudioService.getStopAction(), null,
							this, mAudioService.getClass());
					startService(stopIntent);
					return true;
				}
			}
			break;
		}
		case MENU_GROUP_RESTART_ID: {
			// On the current track of this list the player seeks to 0; in each handled case the
			// cache's stored progress for the URI is reset to 0 and the rows are redrawn. Without
			// a cache service, a track that is not current is not handled.
			if (mAudioService != null && mPlaylist != null) {
				boolean handled = false;
				boolean sameList = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (sameList && mPlaylist.isCurrentIndex(trackId)) {
					mAudioService.startIndex = 0;
					mAudioService.setAutoStart(false);
					mAudioService.seekTo(0);
					if (mCacheService != null) {
						mCacheService.updateProgress(mPlaylist.getUri(trackId), 0);
					}
					handled = true;
				}
				else if (mCacheService != null) {
					mCacheService.updateProgress(mPlaylist.getUri(trackId), 0);
					handled = true;
				}
				if (handled) {
					final RecyclerView.Adapter adapter = mRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}
		case MENU_GROUP_DELETE_ID: {
			if (mPlaylist != null) {
				audioItem = mPlaylist.getItem(trackId);
				if (audioItem != null) {
					if (mCacheService != null) {
						mCacheService.deleteItem(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		}

		default: {
			return super.onContextItemSelected(item);
		}
		}
		return true;
	}

	// Builds the "listening to" text: title, details in parentheses and, for remote items, the address
	private String buildNowPlayingText(AudioItem item) {
		// Worked example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote
		// item then gets a space and its URL appended. With no title, the URL alone is used. The
		// result is wrapped in the listening_to string only when it is not empty.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// More examples: album only gives "Song (LP)", album and year give "Song (LP,
				// 1999)", and no details leave "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				if (item.hasUrl()) {
					// The title is non-empty here, so a space always separates it from the URI.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private int mAccentColor = 0xdfffffff;
	private int mTintColor = 0xdfffffff;
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int mDisplayRotation = -1;
	private boolean mRefreshAction;
	/**
	 * -1 means no auto-play track was requested.
	 */
	private int mAutoPlayTrack = -1;

	// Hands a newly loaded playlist to the service, keeping its current track
	private void mergePlaylist(Playlist playlist) {
		// Callers have just set mPlaylist to the same object, so the order test compares the
		// player's list with the new one. When the orders differ but isSameAs holds, the player's
		// current track is carried over: its index if that slot still holds the playing item, else
		// the item's row in the new list, found by item and then by URI. Example: index -1 and the
		// playing track at row 6 make row 6 current. A different list returns without handing
		// anything to the player.
		if (mAudioService != null && playlist != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.seedRandom();
				if (!servicePlaylist.hasSameOrder(mPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int current = servicePlaylist.getCurrentIndex();
					if (current == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(current), mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null) {
							current = playlist.indexOf(currentItem);
							if (current == -1) {
								current = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							current = -1;
						}
					}
					if (playlist.isValidIndex(current)) {
						playlist.setCurrentIndex(current);
					}
				}
				// The player's state is copied onto the list before the hand-over, so
				// savePlaybackState later writes it.
				playlist.playerState = mAudioService.getState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.startIndex = 0;
		}
	}

	/**
	 * Needs a bound cache service, a non-empty name and a file at the path getItemPath returns.
	 */
	private boolean cachedFileExists(String fileName) {
		return mCacheService != null && fileName != null && fileName.length() > 0
				&& new File(mCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the list's player state and current
	 * index in the activity's private preferences that refreshAdapter reads back. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (mLayoutManager != null) {
			int scrollY = 0;
			scrollY = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollY == -1) {
				scrollY = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollY);
					if (mPlaylist != null) {
						editor.putString("playerState", mPlaylist.playerState.name());
						int trackIndex = mPlaylist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With the menu item present, a ProgressBar replaces its icon; otherwise the request is
	 * remembered so onCreateOptionsMenu starts it.
	 */
	void startRefreshAnimation() {
		boolean pending = true;
		if (mRefreshMenuItem != null) {
			MenuItemCompat.setActionView(mRefreshMenuItem, new android.widget.ProgressBar(this));
			pending = false;
		}
		mRefreshActionPending = pending;
	}

	/**
	 * Clearing the action view brings back the item's icon, and the pending request is dropped
	 * either way.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			MenuItemCompat.setActionView(mRefreshMenuItem, null);
		}
		mRefreshActionPending = false;
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class MetadataLoadTask extends AsyncTask {

		/**
		 * Runs off the main thread and takes the list and player once at the start, so a swap
		 * mid-run does not mix lists; mCacheService is read on each use. With a player, saved
		 * items without file or storage become unsaved, downloaded unsaved items become saved or
		 * NONE, queued items download when the network is up, and PLAYING or STREAMING marks
		 * become STOPPED unless the item is current on the shared list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = mPlaylist;
			AudioService audioService = mAudioService;
			boolean changed = false;
			if (playlist != null && mCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				if (audioService != null) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (mCacheService.hasItem(url)) {
								CacheItem cacheItem = mCacheService.getItem(url);
								if (cacheItem.saved) {
									if (!(storageAvailable && cachedFileExists(cacheItem.path))) {
										mCacheService.setItemSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(cacheItem.path)) {
										mCacheService.setItemSaved(url, true);
									}
									else {
										mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										mCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the shared list gets STREAMING, PLAYING or
							// PAUSED from the player; when the player is neither playing nor
							// paused the item is left as it is.
							if (sameList && isCurrent) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								mCacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player only the saved and downloaded checks run; a saved item
					// whose file is present is skipped, and items in other states are left
					// unchanged.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (mCacheService.hasItem(url)) {
								CacheItem cacheItem = mCacheService.getItem(url);
								if (cacheItem.saved) {
									if (storageAvailable && cachedFileExists(cacheItem.path)) {
										continue;
									}
									mCacheService.setItemSaved(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && cachedFileExists(cacheItem.path)) {
										mCacheService.setItemSaved(url, true);
									}
									else {
										mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled, for
		 * example by onStop.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && mRecycler != null) {
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Group ids tell onContextItemSelected which action a context entry stands for, while the item
	 * id carries the track index; onCreateTrackMenu adds the groups 1 to 4 and 6.
	 */
	static final int MENU_GROUP_RINGTONE_ID = 1;
	static final int MENU_GROUP_NOTIFICATION_ID = 2;
	static final int MENU_GROUP_ALARM_ID = 3;
	static final int MENU_GROUP_SHARE_ID = 4;
	static final int MENU_GROUP_TRACK_INFO_ID = 6;
	static final int MENU_GROUP_DOWNLOAD_AND_PLAY_ID = 11;
	static final int MENU_GROUP_DOWNLOAD_ID = 12;
	static final int MENU_GROUP_CANCEL_DOWNLOAD_ID = 13;
	static final int MENU_GROUP_PLAY_ID = 14;
	static final int MENU_GROUP_RESUME_ID = 15;
	static final int MENU_GROUP_PAUSE_ID = 16;
	static final int MENU_GROUP_STOP_ID = 17;
	static final int MENU_GROUP_RESTART_ID = 18;
	static final int MENU_GROUP_DELETE_ID = 19;
}
