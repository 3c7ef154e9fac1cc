/*
 * Runs a screen that lists one playlist of audio tracks and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks offline copies of the tracks. The playlist
 * is either built from resource arrays in onCreate or, when it is expandable, obtained from
 * Audio612587_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with local broadcasts
 * that PlaylistManagerReceiver turns into a new mCurrentPlaylist. onStart binds both services and
 * registers four receivers, and onStop unbinds and unregisters them again. Player broadcasts
 * repaint the seek bar, time labels, title and play/pause buttons only while
 * isPlayingCurrentPlaylist holds. Context-menu and permission flows send a chosen track to the
 * track-info dialogs, to share text, to cache actions or to SetRingtoneService.
 */
package com.lorrerel.klash;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and also the PlaylistAdapter's
 * row-click and track-menu listener, so onItemClick and onCreateTrackMenu receive playlist indexes
 * straight from the list.
 */
public class Audio612587 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.TrackMenuListener {
    /**
     * All callback objects are built here rather than in onCreate, so mConnection,
     * mCachingConnection, mBlinker and mProgressUpdater already exist when onStart first binds. In
     * the int fields, -1 means not set yet.
     */
    public Audio612587() {
        mThemeColor = -1;
        mPendingRequestCode = -1;
        mPendingRingtoneType = -1;
        mCurrentPlayerType = PlayerType.STREAM;
        mToast = null;
        // Both colors start at the same fixed value and keep it whenever applyThemeColors cannot
        // resolve the toolbar theme attribute.
        mActiveColor = -536870913;
        mInactiveColor = -536870913;
        mServiceBound = false;
        mBindRequested = false;
        mRingtoneActive = true;
        mNotificationSoundActive = true;
        mAlarmSoundActive = true;
        mSendMessageActive = true;
        mRefreshActive = true;
        mBlinkOn = false;
        // A Handler built without a Looper uses the looper of the thread that constructs the
        // activity, so runnables posted to it run on that thread, where the dialogs are shown.
        mHandler = new Handler();
        mCurrentScreenRotation = -1;
        mAutoPlayTrackIndex = -1;
        mConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service is taken from its
                // serviceReference. Every use below checks mService for null, which covers a null
                // result here.
                Audio612587.this.mService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio612587.this.mServiceBound = true;
                // setupPlayer runs before the playlists are reconciled, so it paints the controls
                // against whatever mCurrentPlaylist already is. setupControls at the end repaints
                // the indicators once the playlist is final.
                Audio612587.this.setupPlayer();
                // Reconnecting to a service that is paused on this playlist restarts the blinking
                // elapsed-time label, which a fresh activity would otherwise not show.
                if (Audio612587.this.mService != null && Audio612587.this.isPlayingCurrentPlaylist()
                        && Audio612587.this.mService.getState() == AudioService.PlayerState.Paused) {
                    Audio612587.this.startBlinking();
                }
                // Reconciliation needs both sides, so a service that connects while the playlist
                // is still loading is left untouched, and PlaylistManagerReceiver hands the
                // playlist over later.
                if (Audio612587.this.mCurrentPlaylist != null && Audio612587.this.mService != null) {
                    final Playlist v = Audio612587.this.mService.getPlaylist();
                    // A service playlist that is null or empty is treated as free and replaced by
                    // ours in the else branch. A non-empty one is adopted only when isSameAs
                    // matches, so a different playlist the service is already playing stays in
                    // place.
                    if (v != null && v.size() != 0) {
                        if (Audio612587.this.mCurrentPlaylist.isSameAs(v)) {
                            // Adopting the service's own instance makes the activity and the
                            // service share one Playlist object, so index changes made by either
                            // side show up in the list the adapter draws.
                            Audio612587.this.mCurrentPlaylist = v;
                            Audio612587.this.mService.startIndex = 0;
                            // Auto-start is turned off in both branches, so a reconnect does not
                            // start an awaited track over the playlist just agreed on.
                            Audio612587.this.mService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio612587.this.mRecyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(v);
                            }
                        }
                    } else {
                        Audio612587.this.mService.setPlaylist(Audio612587.this.mCurrentPlaylist);
                        Audio612587.this.mService.startIndex = 0;
                        Audio612587.this.mService.setAutoStart(false);
                    }
                    // A pending AutoPlayTrack index from the launch intent takes priority over
                    // mPlayTrackOnServiceConnected. Both are cleared once used, so a later
                    // reconnect does not start playback again.
                    if (Audio612587.this.mAutoPlayTrackIndex >= 0) {
                        Audio612587.this.playTrack(Audio612587.this.mAutoPlayTrackIndex);
                        Audio612587.this.mAutoPlayTrackIndex = -1;
                        Audio612587.this.mPlayTrackOnServiceConnected = false;
                    } else if (Audio612587.this.mPlayTrackOnServiceConnected) {
                        Audio612587.this.playTrack(0);
                        Audio612587.this.mPlayTrackOnServiceConnected = false;
                    }
                }
                Audio612587.this.setupControls();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared here; mService keeps its last reference until onDestroy
                // sets it to null.
                Audio612587.this.mServiceBound = false;
            }
        };
        mCachingConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio612587.this.mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio612587.this.mCachingBound = true;
                // The current cache file is set before mergeAndDelete is called with this
                // activity's own file name, so both calls act on the service after it is known to
                // be bound.
                Audio612587.this.mCacheService.setCurrentFile("audio_cache.dat");
                Audio612587.this.mCacheService.mergeAndDelete("Audio612587_cache.dat");
                // syncCache comes last because PlaylistCacheTask does no work while mCacheService
                // is null, and the field has only just been assigned.
                Audio612587.this.syncCache();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // When the cache service disconnects, mCacheService keeps its old reference and
                // only the bound flag and mCacheClient are reset.
                Audio612587.this.mCachingBound = false;
                Audio612587.this.mCacheClient = null;
            }
        };
        // Each tick shows the elapsed-time label if mBlinkOn is set and hides it otherwise, then
        // flips the flag, so the label blinks. startBlinking and stopBlinking start and stop the
        // timer.
        mBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio612587.this.mTimeElapsedView != null) {
                    TextView timeElapsedView;
                    int visibility;
                    if (Audio612587.this.mBlinkOn) {
                        timeElapsedView = Audio612587.this.mTimeElapsedView;
                        visibility = View.VISIBLE;
                    } else {
                        timeElapsedView = Audio612587.this.mTimeElapsedView;
                        visibility = View.INVISIBLE;
                    }
                    timeElapsedView.setVisibility(visibility);
                    Audio612587.this.mBlinkOn = !Audio612587.this.mBlinkOn;
                }
            }
        });
        // Repaints the seek bar and the elapsed label from the service, then posts itself again
        // after 1000 ms while the service is playing. The loop therefore ends by itself at the
        // first tick after playback stops. setupPlayer starts it.
        mProgressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio612587.this.mService != null) {
                    if (Audio612587.this.mSeekBar != null) {
                        final int c = Audio612587.this.mService.getPosition();
                        // -1 is the position value meaning none; the label then falls back to 0:00
                        // instead of a formatted time.
                        if (c != -1) {
                            Audio612587.this.mSeekBar.setProgress(c);
                            Audio612587.this.setPositionText(TimeFormatter.format(c));
                        } else {
                            Audio612587.this.mSeekBar.setProgress(c);
                            Audio612587.this.setPositionText("0:00");
                        }
                        if (Audio612587.this.mService.isPlaying()) {
                            Audio612587.this.mSeekBar.postDelayed(Audio612587.this.mProgressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * The null check keeps early callers safe, although mBlinker is final and is set in the
     * constructor.
     */
    private void startBlinking() {
        if (this.mBlinker != null) {
            this.mBlinker.start();
        }
    }

    /**
     * The label is looked up lazily and cached, so updates that arrive before the layout has it
     * are skipped silently.
     */
    private void setPositionText(final String s) {
        if (this.mTimeElapsedView == null) {
            this.mTimeElapsedView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.mTimeElapsedView != null) {
            this.mTimeElapsedView.setText(s);
        }
    }

    /**
     * n is the maximum age in milliseconds passed to the manager. onCreate and onRestart pass
     * 86400000, which is 24 hours, while onCreate passes 0 when it is restoring a track-info
     * dialog.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.lorrerel.klash.Audio612587.PlaylistManager.action.LOAD", null, this, Audio612587_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612587_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio612587_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns "audio_event": the lower-cased type name with "_event" appended.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    protected boolean isParentReachable()
    {
        // Delegates to the static ActivityHelper that the class's static initializer creates.
        return Audio612587.sNavigationChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static boolean sEnabled = true;

    private static AndromoActivity.ActivityHelper sNavigationChecker;

    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps the three sound types used by the ringtone flow (1, 2 and 4, the same values as
     * RingtoneManager's ringtone, notification and alarm types) to display strings for toasts. Any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int n) {
        final int n2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * The stored REPEAT_MODE name defaults to OFF. Enum.valueOf either returns a constant or
     * throws IllegalArgumentException, so the playlist, service and OFF fallbacks below are
     * reached only when audioPreferences is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode valueOf = null;
        if (audioPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.mCurrentPlaylist != null) {
                valueOf = this.mCurrentPlaylist.repeatMode;
            } else if (this.mService != null) {
                valueOf = this.mService.getRepeatMode();
            } else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }

    /**
     * Works the same way as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL. The
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode valueOf = null;
        if (audioPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.mCurrentPlaylist != null) {
                valueOf = this.mCurrentPlaylist.shuffleMode;
            } else if (this.mService != null) {
                valueOf = this.mService.getShuffleMode();
            } else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    /**
     * Builds the layout and list, restores the dialog and menu state from the bundle, then either
     * builds the fixed playlist, asks the manager for an expandable one, or joins a manager job
     * that is already running. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio612587_activity_title);
        // The controls layout is inflated into the stub before any control lookup below, because
        // the buttons only exist after inflation.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other controls are only wired to this activity's onClick.
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            this.mPlayButton.setOnClickListener(this);
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            this.mPauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The RecyclerView is required: later code calls getAdapter on it without a null check. A
        // fixed size lets the list skip relayout when its items change.
        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        // mThemeColor is filled once from AppInfo.getAppNameId and later passed to
        // AppInfo.getAppName for the fallback share text.
        if (this.mThemeColor == -1) {
            this.mThemeColor = AppInfo.getAppNameId(this);
        }
        boolean mShowingTrackInfo = false;
        // A saved bundle means a recreation, such as after rotation, so the dialog texts, title
        // and menu flags are put back before any playlist work starts.
        if (bundle != null) {
            mShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.mShowingTrackInfo = mShowingTrackInfo;
            this.mLastBad7Html = bundle.getString("LastBad7Html");
            final AudioItem mGettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            this.mGettingTrackInfo = mGettingTrackInfo;
            // A lookup that was still running counts as a dialog to show, so the one-day cache age
            // below drops to 0 for it as well.
            if (mGettingTrackInfo != null) {
                mShowingTrackInfo = true;
            }
            this.mTrackInfoTitle = bundle.getString("TrackInfoTitle");
            this.mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.mTrackInfoArtist = bundle.getString("TrackInfoArtist");
            this.mTrackInfoYear = bundle.getString("TrackInfoYear");
            this.mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.mTrackInfoDescription = bundle.getString("TrackInfoDescription");
            this.mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.mStatusText = bundle.getString("StatusText");
            // The saved title is repainted at once, so the control bar does not flash the no-track
            // placeholder before the service connects.
            if (this.mStatusText != null) {
                this.setTrackTitle(this.mStatusText);
            }
            this.mStartProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.mPlaylistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start. After a recreation the bundle is
        // non-null and the track is not started a second time.
        if (intent != null && bundle == null) {
            this.mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.mPlayTrackOnServiceConnected = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so the else branch only restores the flags and the spinner instead of starting a second
        // job.
        if (!Audio612587_PlaylistManager.isLoadingOrExpanding(this)) {
            this.mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio612587_track_types, R.array.Audio612587_track_files);
            if (this.mPlaylistIsExpandable) {
                this.mNeedRefreshAction = true;
                // Expandable playlists come from the manager's saved JSON file, accepted up to
                // 86400000 ms (one day) old. The age is 0 instead when a track-info dialog was
                // showing or pending.
                this.loadPlaylist(!this.mShowingTrackInfo && !mShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built from the four resource arrays, using the saved shuffle
                // and repeat modes, and is shown at once through refreshList.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio612587/playlist_1055539_841869_612587";
                final Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio612587_track_files, R.array.Audio612587_track_titles, R.array.Audio612587_track_descriptions, R.array.Audio612587_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getPlaylistMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerName = this.getClass().getName();
                this.mCurrentPlaylist = trackBuilder.build();
                this.refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability, because a recreation already restored
            // mPlaylistIsExpandable and mNeedRefreshAction from the bundle.
            if (bundle == null) {
                final boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio612587_track_types, R.array.Audio612587_track_files);
                this.mPlaylistIsExpandable = playlistIsExpandable;
                this.mNeedRefreshAction = playlistIsExpandable;
            }
            if (Audio612587_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this
        // screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is only recorded here; it is read back nowhere in this class.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.mCurrentScreenRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to resolve the colors from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a concrete color.
        this.applyThemeColors(-1);
    }

    /**
     * c is -1 when the active color should come from the toolbar theme's text color, or a concrete
     * color otherwise. The inactive color is always derived from the active one through the same
     * theme. Play, pause, prev, next and the time and title texts get the active color; the
     * shuffle and repeat indicators start with the inactive one.
     */
    private void applyThemeColors(int c) {
        if (c == -1) {
            final int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that does not resolve (0) leaves mActiveColor at its previous
            // value instead of overwriting it.
            if (e != 0) {
                c = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, e));
                this.mActiveColor = c;
            }
        }
        else {
            this.mActiveColor = c;
        }
        // The inactive color first copies the active one, so it stays equal to it when the theme
        // cannot be resolved below.
        this.mInactiveColor = this.mActiveColor;
        final int e2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, e2), this.mActiveColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.mActiveColor);
        }
        final TextView timeElapsedView = (TextView) this.findViewById(R.id.time_current);
        if (timeElapsedView != null) {
            timeElapsedView.setTextColor(this.mActiveColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(this.mActiveColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog;
        switch (n) {
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
            case 2: {
                // The inflated view is kept in mTrackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                this.mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(this.mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Both OK and cancel clear mShowingTrackInfo, so a later recreation does
                        // not reopen a dialog the user has dismissed.
                        Audio612587.this.mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio612587.this.mShowingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the lookup and forgets the item.
                        // removeDialog(3) discards the dialog, so the next request builds a new
                        // one.
                        if (Audio612587.this.mTrackInfoTask != null) {
                            Audio612587.this.mTrackInfoTask.cancel(true);
                            Audio612587.this.mTrackInfoTask = null;
                            Audio612587.this.mGettingTrackInfo = null;
                            Audio612587.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 copies the mTrackInfo strings into its views. Dialog 3 starts the lookup for
     * mGettingTrackInfo, or dismisses itself when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Filling only happens while mShowingTrackInfo is set, so a stale prepare call after
            // dismissal leaves the old contents in place.
            if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
                final TextView textView = (TextView) this.mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // A null or empty title falls back to the track_has_no_title string instead of
                    // showing a blank header.
                    if (this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0) {
                        text = this.mTrackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.mTrackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.mTrackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.mTrackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when its string is non-empty; otherwise all three
                // are GONE. For example, an empty mTrackInfoYear hides the year block entirely.
                if (this.mTrackInfoArtist != null && this.mTrackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.mTrackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.mTrackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.mTrackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.mTrackInfoView.findViewById(R.id.album_text);
                if (this.mTrackInfoAlbum != null && this.mTrackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.mTrackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.mTrackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.mTrackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.mTrackInfoView.findViewById(R.id.year_text);
                if (this.mTrackInfoYear != null && this.mTrackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.mTrackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (this.mTrackInfoShoutcast != null && this.mTrackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.mTrackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.mTrackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.mTrackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.mTrackInfoView.findViewById(R.id.description_text);
                if (this.mTrackInfoDescription != null && this.mTrackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.mTrackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description. Scrolling earlier would be clamped against an unmeasured
                        // view.
                        final ScrollView scrollView = (ScrollView) this.mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio612587.this.mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                    // Returning here skips the hiding steps below, which only apply when there is
                    // no description.
                    return;
                }
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
        else if (n == 3) {
            // Dialog 3 is the progress dialog. Live streams use MetadataTask2, unless the uri
            // equals mLastBad7Html, in which case empty info is shown at once. Assets use
            // AssetInfoTask, and every other track uses StreamInfoTask. The live lookup reports
            // through Audio612587StreamInfoListener to showTrackInfo2, the other two through Audio612587TrackInfoListener, and a
            // failed asset open through Audio612587TrackInfoWithoutTags.
            final AudioItem mGettingTrackInfo = this.mGettingTrackInfo;
            // A null item (for example after cancel) means there is nothing to fetch, so the
            // spinner removes itself through the handler rather than inside its own prepare call.
            if (mGettingTrackInfo != null) {
                // The live-stream check picks MetadataTask2 with Audio612587StreamInfoListener.
                // Every other track goes to AssetInfoTask or StreamInfoTask with
                // Audio612587TrackInfoListener.
                if (mGettingTrackInfo.type.isLive()) {
                    if (this.isNewHtml(mGettingTrackInfo.uri)) {
                        this.mGettingTrackInfo = mGettingTrackInfo;
                        final MetadataTask2 metadataTask = new MetadataTask2(new Audio612587StreamInfoListener(this, mGettingTrackInfo));
                        this.mTrackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { mGettingTrackInfo.uri });
                    }
                    else {
                        this.showTrackInfo2(mGettingTrackInfo, TrackInfo2.empty());
                    }
                }
                else {
                    this.mGettingTrackInfo = mGettingTrackInfo;
                    final TrackInfoCallback trackInfoListener = new Audio612587TrackInfoListener(this, mGettingTrackInfo);
                    if (mGettingTrackInfo.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.mTrackInfoTask = assetInfoTask;
                        try {
                            final String uri = mGettingTrackInfo.uri;
                            final String folder = this.mCurrentPlaylist != null ? this.mCurrentPlaylist.folder : null;
                            // The asset path gets the playlist folder prefix when there is one.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder, or no mCurrentPlaylist yet, leaves "a.mp3".
                            final String a = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd needs an asset stored uncompressed. An IOException from it is
                            // handled below the same way as a failed lookup.
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(a) });
                        }
                        catch (IOException ex) {
                            // On failure both task fields are cleared first, so a repeated request
                            // starts fresh. The posted Audio612587TrackInfoWithoutTags then shows
                            // the info without tags.
                            ex.printStackTrace();
                            this.mTrackInfoTask = null;
                            this.mGettingTrackInfo = null;
                            if (this.mHandler != null) {
                                this.mHandler.post(new Audio612587TrackInfoWithoutTags(this, mGettingTrackInfo));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                        this.mTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { mGettingTrackInfo.uri });
                    }
                }
            }
            else if (this.mHandler != null) {
                this.mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio612587.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True only for a non-null uri that differs from mLastBad7Html. For example, with
     * mLastBad7Html "x", the uri "x" gives false and "y" gives true; a null uri always gives
     * false.
     */
    private boolean isNewHtml(final String s) {
        boolean b = false;
        if (s != null && !s.equals(this.mLastBad7Html)) {
            b = true;
        }
        return b;
    }

    /**
     * Called with the outcome of a live-stream lookup. The task fields are cleared at once on the
     * calling thread, while the dialog work is posted to mHandler's thread. Artist, album and year
     * are blanked so only the title, shoutcast and description sections show.
     */
    void showTrackInfo2(final AudioItem mGettingTrackInfo, final TrackInfo2 trackInfo2) {
        this.mTrackInfoTask = null;
        this.mGettingTrackInfo = null;
        if (this.mHandler != null) {
            this.mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio612587.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // A null result and the TrackInfo2.empty() instance are treated alike: the
                    // plain title with no shoutcast section. The comparison is by reference, so
                    // only that exact instance counts as empty.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        final String line_separator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line. For example, "Radio" and "Song" give "Radio", two line separators,
                        // then "Song".
                        if (trackInfo2.getStreamTitle().length() > 0) {
                            Audio612587.this.mTrackInfoTitle = mGettingTrackInfo.title + line_separator + line_separator + trackInfo2.getStreamTitle();
                        }
                        else {
                            Audio612587.this.mTrackInfoTitle = mGettingTrackInfo.title;
                        }
                        String isOnline;
                        // Any non-zero status is reported as online and 0 as offline.
                        if (trackInfo2.status != 0) {
                            isOnline = Audio612587.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            isOnline = Audio612587.this.getString(R.string.metadata_status_offline);
                        }
                        // The shoutcast block has five lines: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. Each comes
                        // from a format string, joined with the platform line separator.
                        trackInfoShoutcast = isOnline + line_separator + Audio612587.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + line_separator + Audio612587.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + line_separator + Audio612587.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + line_separator + Audio612587.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    else {
                        Audio612587.this.mTrackInfoTitle = mGettingTrackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    Audio612587.this.mTrackInfoShoutcast = trackInfoShoutcast;
                    Audio612587.this.mTrackInfoArtist = "";
                    Audio612587.this.mTrackInfoAlbum = "";
                    Audio612587.this.mTrackInfoYear = "";
                    // The description is taken from the playlist item itself, because the stream
                    // lookup supplies none.
                    Audio612587.this.mTrackInfoDescription = mGettingTrackInfo.description;
                    Audio612587.this.mTrackInfoScrollY = 0;
                    Audio612587.this.mShowingTrackInfo = true;
                    // removeDialog(3) at the top of the runnable dismisses the spinner first.
                    // showDialog(2) then runs onPrepareDialog with the fields set above, and
                    // mTrackInfoScrollY 0 starts the text at the top.
                    Audio612587.this.showDialog(2);
                    Audio612587.this.isNewHtml(mGettingTrackInfo.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "Y" give
     * "Song (A, Y)"; album "B" alone gives "Song (B)". An item with a web URL gets the uri
     * appended after a space. With no title the uri alone is used. A non-empty result is wrapped
     * in the listening_to string.
     */
    private String buildListeningToText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                    else if (!hasAlbum) {
                        // With no artist and no album only the year goes into the brackets, so
                        // title "Song" and year "Y" give "Song (Y)". With album "B" and year "Y",
                        // the else branch gives "Song (B, Y)".
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For an item with a web URL, "Song (A)" and uri "u" become "Song (A) u". title is
                // non-empty here, so a space is always inserted.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty rather than becoming "listening to" with nothing after it,
        // so callers can test its length and choose their own fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Inflates the options menu and then removes entries by flag. The refresh item is kept in
     * mRefreshItem so the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // mRefreshActive decides whether share is offered. When it is, setShowAsAction(2),
        // MenuItem.SHOW_AS_ACTION_ALWAYS, keeps share on the toolbar with its icon.
        if (this.mRefreshActive) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started now: startRefreshAnimation only
        // records mStartProgressWhenActionReady while mRefreshItem is null.
        if (this.mNeedRefreshAction) {
            this.mRefreshItem = menu.findItem(R.id.refresh);
            if (this.mStartProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the saved modes each time the menu opens,
     * so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            int itemId;
            if (subMenu != null) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(itemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int itemId2 = R.id.repeat_mode_off;
                // OFF and any other value keep the default repeat_mode_off entry checked.
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(itemId2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. equals records whether this method handled the item; unhandled items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean equals = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String string2 = "";
                // Share text prefers the service's now-playing text, but skips the no_track
                // placeholder, then appends the current item's URL. For example, "Song" and uri
                // "u" give "listening to Song u".
                if (this.mService != null && this.mService.hasTrack()) {
                    final String z = this.mService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        string2 = this.getString(R.string.listening_to, z);
                    }
                    final AudioItem b = this.mService.getCurrentItem();
                    if (b != null && b.hasUrl()) {
                        if (string2.length() > 0) {
                            string2 = string2 + " ";
                        }
                        string2 = string2 + b.uri;
                    }
                }
                else if (this.mCurrentPlaylist != null && this.mCurrentPlaylist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is used if it has an
                    // index; -1 means no track is selected.
                    string2 = this.buildListeningToText(this.mCurrentPlaylist.getCurrentItem());
                }
                String string3;
                // When both sources give nothing, the app name fills the listening_to string, so
                // the share intent always carries some text.
                if ((string3 = string2).length() == 0) {
                    string3 = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.mThemeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string3);
                this.startActivity(intent);
                equals = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries only act when a playlist exists. The null message argument keeps
                // setRepeatMode from showing a toast.
                if (this.mCurrentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    equals = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.mCurrentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    equals = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.mCurrentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    equals = true;
                    break;
                }
                break;
            }
            // The shuffle entries leave equals false, so super.onOptionsItemSelected also runs
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The scroll position is saved before expanding, because the new playlist resets the
            // adapter and refreshList scrolls back to the saved listIndex.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                equals = true;
                break;
            }
            // This entry only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                equals = true;
                break;
            }
            // The stop action is sent as a startService intent to the service's own class, the
            // same way onClick sends stop.
            case R.id.stop: {
                if (this.mService != null) {
                    this.startService(new Intent(this.mService.getStopAction(), null, this, this.mService.getClass()));
                }
                equals = true;
                break;
            }
        }
        if (!equals) {
            equals = super.onOptionsItemSelected(menuItem);
        }
        return equals;
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's last status: EXPANDED triggers a new expansion and SAVED reloads
     * the file with a one-day age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.mPlaylistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus a = Audio612587_PlaylistManager.readStatus(this);
            if (a == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (a == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Runs on every start. It binds the player service, registers the four local receivers, binds
     * the cache service and paints the controls. Every guard below matches a reset in onStop, so
     * repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.mCurrentPlayerType = PodcastPreferences.getPlayerType(this);
        // mBindRequested is set before bindService, so a second onStart before onServiceConnected
        // arrives does not issue a second bind.
        if (!this.mServiceBound && !this.mBindRequested) {
            this.mBindRequested = true;
            final Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.mServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorrerel.klash.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.mServiceReceiver = new AudioServiceReceiver()) != null) {
                this.mLocalBroadcastManager.registerReceiver(this.mServiceReceiver, intentFilter);
            }
        }
        if (this.mRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.mRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.mLocalBroadcastManager.registerReceiver(this.mRingtoneReceiver, intentFilter2);
            }
        }
        if (this.mPlaylistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.mPlaylistReceiver = new PlaylistManagerReceiver()) != null) {
                this.mLocalBroadcastManager.registerReceiver(this.mPlaylistReceiver, intentFilter3);
            }
        }
        // mCachingBound takes bindService's return value, so it becomes true as soon as the bind
        // request is accepted, before the connection arrives.
        if (!this.mCachingBound) {
            this.mCachingBound = this.bindService(new Intent(this, AudioCacheService.class), this.mCachingConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.mCacheReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter4.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter4.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.mCacheReceiver = new AudioCacheServiceReceiver();
            this.mLocalBroadcastManager.registerReceiver(this.mCacheReceiver, intentFilter4);
        }
        // Until the service connects this paints the idle state (no track, disabled seek bar);
        // onServiceConnected repaints it.
        this.setupPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving on every pause means the list position and track index persist even if the process is
     * killed before onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.mRetainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the pending lookup item, dialog texts, menu flags and
     * title. The scroll offset is taken from the live view only while the dialog shows; otherwise
     * the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending lookup is saved as a parcelable so that onCreate can mark the dialog as
        // showing and onPrepareDialog can restart the fetch.
        if (this.mGettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.mGettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.mLastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
            final View scrollView = this.mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.mTrackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.mTrackInfoArtist);
        bundle.putString("TrackInfoYear", this.mTrackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.mTrackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.mStartProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.mNeedRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.mPlaylistIsExpandable);
        bundle.putString("StatusText", this.mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * If permission is now granted, the pending request continues to the storage-permission step;
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set; a pair already cleared by a cancel does not
                // restart the flow.
                if (this.mPendingRequestCode != -1 && this.mPendingRingtoneType != -1) {
                    this.requestStoragePermissionAndSave(this.mPendingRequestCode, this.mPendingRingtoneType);
                }
            } else {
                this.mPendingRequestCode = -1;
                this.mPendingRingtoneType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    /**
     * Undoes onStart step by step. An expandable playlist is saved first, unless the manager is
     * already saving or expanding, so a job in progress is not overwritten.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.mPlaylistIsExpandable && !Audio612587_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The cache task is cancelled so its onPostExecute does not redraw a list whose activity
        // is stopped.
        if (this.mPlaylistCacheTask != null) {
            this.mPlaylistCacheTask.cancel(true);
            this.mPlaylistCacheTask = null;
        }
        // mBindRequested is also tested, so a bind that has not connected yet is still undone.
        if (this.mServiceBound || this.mBindRequested) {
            this.unbindService(this.mConnection);
            this.mServiceBound = false;
            this.mBindRequested = false;
        }
        if (this.mServiceReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.mServiceReceiver);
            this.mServiceReceiver = null;
        }
        if (this.mRingtoneReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.mRingtoneReceiver);
            this.mRingtoneReceiver = null;
        }
        if (this.mPlaylistReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.mPlaylistReceiver);
            this.mPlaylistReceiver = null;
        }
        if (this.mCachingBound) {
            this.unbindService(this.mCachingConnection);
            this.mCachingBound = false;
        }
        if (this.mCacheReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.mCacheReceiver);
            this.mCacheReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next setupPlayer and setTrackTitle
        // look them up again.
        this.mStatusView = null;
        this.mSeekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (this.mTrackInfoTask != null) {
            this.mTrackInfoTask.cancel(true);
            this.mTrackInfoTask = null;
        }
        this.mGettingTrackInfo = null;
        this.mService = null;
        this.mBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the control bar keeps its background. n is
     * passed on, and -1 there makes applyThemeColors resolve the theme colors itself.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    /**
     * Second step of the sound-setting flow, after write settings. The first parameter is the
     * request code (1 ringtone, 2 notification, 3 alarm). The second is the playlist index of the
     * chosen track, although it is stored in mPendingRingtoneType. Both are kept until the
     * permission answer arrives.
     */
    private void requestStoragePermissionAndSave(final int mPendingRequestCode, final int mPendingRingtoneType) {
        this.mPendingRequestCode = mPendingRequestCode;
        this.mPendingRingtoneType = mPendingRingtoneType;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when storage writing is already
        // allowed; any other value starts a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only
                        // OK requests the permission; every other answer clears the pending pair.
                        switch (n) {
                            default: {
                                Audio612587.this.mPendingRequestCode = -1;
                                Audio612587.this.mPendingRingtoneType = -1;
                                break;
                            }
                            case -1: {
                                // The request code is the pending request code, 1 to 3, so
                                // onRequestPermissionsResult can tell which sound type was wanted.
                                ActivityCompat.requestPermissions(Audio612587.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio612587.this.mPendingRequestCode);
                                break;
                            }
                            case -2: {
                                Audio612587.this.mPendingRequestCode = -1;
                                Audio612587.this.mPendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio612587.this.mPendingRequestCode = -1;
                        Audio612587.this.mPendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, mPendingRequestCode);
            }
        }
        else {
            // Request codes map to sound types: 1 gives type 1 (ringtone), 2 gives type 2
            // (notification) and 3 gives type 4 (alarm). For example, an alarm request on track 5
            // calls setAsRingtoneOrSound(5, 4).
            switch (mPendingRequestCode) {
                case 1: {
                    this.setAsRingtoneOrSound(mPendingRingtoneType, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(mPendingRingtoneType, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(mPendingRingtoneType, 4);
                    break;
                }
            }
            this.mPendingRequestCode = -1;
            this.mPendingRingtoneType = -1;
        }
    }

    /**
     * Uses the same code-to-type mapping as requestStoragePermissionAndSave, proceeding only when
     * the first result is 0 (PERMISSION_GRANTED). The pending pair is cleared after every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                // An empty result array, which a cancelled request produces, counts as a denial.
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtoneOrSound(this.mPendingRingtoneType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtoneOrSound(this.mPendingRingtoneType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtoneOrSound(this.mPendingRingtoneType, 4);
                    break;
                }
                break;
            }
        }
        this.mPendingRequestCode = -1;
        this.mPendingRingtoneType = -1;
    }

    /**
     * Writing system settings needs Settings.System.canWrite from API 23 on. Earlier versions
     * grant it at install time, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First step of the sound-setting flow on API 23 and later. It records the pending pair, then
     * asks before opening the system's write-settings screen for this package; the answer returns
     * through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int mPendingRequestCode, final int mPendingRingtoneType) {
        this.mPendingRequestCode = mPendingRequestCode;
        this.mPendingRingtoneType = mPendingRingtoneType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    default: {
                        Audio612587.this.mPendingRequestCode = -1;
                        Audio612587.this.mPendingRingtoneType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorrerel.klash"));
                        Audio612587.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio612587.this.mPendingRequestCode = -1;
                        Audio612587.this.mPendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio612587.this.mPendingRequestCode = -1;
                Audio612587.this.mPendingRingtoneType = -1;
            }
        });
    }

    /**
     * The same click listener handles both buttons, and listeners tell them apart by the which
     * value (-1 OK, -2 cancel). Back or an outside tap goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * n is the playlist index and n2 the sound type (1, 2 or 4). Checks run in order: external
     * storage mounted, playlist present, item present, not a live stream, and telephony for type
     * 1. Only then is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(final int n, final int n2) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
        }
        else if (this.mCurrentPlaylist != null) {
            AudioItem b = null;
            // An invalid index leaves the item null, which falls through to the could-not-get-item
            // toast.
            if (this.mCurrentPlaylist.isValidIndex(n)) {
                b = this.mCurrentPlaylist.getItem(n);
            }
            if (b != null) {
                if (b.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && n2 == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", b);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", this.mCurrentPlaylist.folder);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Otherwise phone type 0
     * (PHONE_TYPE_NONE), as on a device without a phone radio, means none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same container used in onCreate.
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Turns the manager's local broadcasts into playlist changes. Loaded and expanded playlists
     * replace mCurrentPlaylist; not-loaded starts an expansion; an expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mCurrentPlaylist is replaced. The service gets the new playlist
                // only if it held none or was on the old one, so a different playlist it is
                // playing is not replaced.
                boolean b = Audio612587.this.mService != null && (Audio612587.this.mService.getPlaylist() == null || Audio612587.this.mService.getPlaylist().isSameAs(Audio612587.this.mCurrentPlaylist));
                // The saved repeat and shuffle modes are read first and written onto the loaded
                // playlist, so the user's choices override whatever the file stored.
                final Playlist.RepeatMode repeatMode = Audio612587.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio612587.this.getPlaylistMode();
                final Playlist b2 = Audio612587_PlaylistManager.getCurrentPlaylist();
                if (b2 != null) {
                    Audio612587.this.mCurrentPlaylist = b2;
                    Audio612587.this.mCurrentPlaylist.repeatMode = repeatMode;
                    Audio612587.this.mCurrentPlaylist.shuffleMode = playlistMode;
                    // syncPlaylist carries the service's current track and player state onto the
                    // new playlist before the list is redrawn.
                    syncPlaylist(Audio612587.this, Audio612587.this.mCurrentPlaylist);
                    Audio612587.this.refreshList();
                    Audio612587.this.setupControls();
                    // The loaded playlist is saved straight back through the manager, using the
                    // modes just applied.
                    Audio612587.this.savePlaylist();
                    if (b) {
                        Audio612587.this.mService.setPlaylist(Audio612587.this.mCurrentPlaylist);
                        Audio612587.this.mService.startIndex = 0;
                    }
                    Audio612587.this.setupPlayer();
                    if (Audio612587.this.mService != null && Audio612587.this.isPlayingCurrentPlaylist()
                            && Audio612587.this.mService.getState() == AudioService.PlayerState.Paused) {
                        Audio612587.this.startBlinking();
                    }
                }
            }
            else if ("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built from scratch by expansion.
                Audio612587.this.expandPlaylist();
            }
            else if ("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except nothing is saved here (the EXPAND intent already
                // asks for saving) and setupPlayer is not called. The spinner stops even when the
                // manager returned no playlist.
                boolean b3 = Audio612587.this.mService != null && (Audio612587.this.mService.getPlaylist() == null || Audio612587.this.mService.getPlaylist().isSameAs(Audio612587.this.mCurrentPlaylist));
                final Playlist.RepeatMode repeatMode2 = Audio612587.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode2 = Audio612587.this.getPlaylistMode();
                final Playlist b4 = Audio612587_PlaylistManager.getCurrentPlaylist();
                if (b4 != null) {
                    Audio612587.this.mCurrentPlaylist = b4;
                    Audio612587.this.mCurrentPlaylist.repeatMode = repeatMode2;
                    Audio612587.this.mCurrentPlaylist.shuffleMode = playlistMode2;
                    syncPlaylist(Audio612587.this, Audio612587.this.mCurrentPlaylist);
                    Audio612587.this.refreshList();
                    Audio612587.this.setupControls();
                    if (b3) {
                        Audio612587.this.mService.setPlaylist(Audio612587.this.mCurrentPlaylist);
                        Audio612587.this.mService.startIndex = 0;
                    }
                }
                Audio612587.this.stopRefreshAnimation();
            }
            else if ("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorrerel.klash.Audio612587.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and an unknown name makes
                // valueOf throw IllegalArgumentException. Only ERROR_EXPANDING has an effect: it
                // stops the spinner that expandPlaylist started.
                final String stringExtra = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio612587.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.klash.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the player service's local broadcasts to the control bar. Every broadcast is ignored
     * unless the service holds this activity's playlist, so another screen's playback does not
     * repaint these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio612587.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Stopped: {
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset to 0.
                        if (Audio612587.this.mSeekBar == null) {
                            Audio612587.this.mSeekBar = (SeekBar) Audio612587.this.findViewById(R.id.seekbar);
                        }
                        if (Audio612587.this.mSeekBar != null) {
                            Audio612587.this.mSeekBar.setProgress(0);
                        }
                        Audio612587.this.setPositionText("0:00");
                        Audio612587.this.updatePlayPauseButtons(false);
                        Audio612587.this.stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder, which is kept.
                        if (Audio612587.this.mStatusText != null && !Audio612587.this.mStatusText.equals(Audio612587.this.getString(R.string.no_track))) {
                            Audio612587.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // setupPlayer reads the new duration and position and restarts the
                        // one-second progress loop, which ends by itself when playback stops.
                        Audio612587.this.setupPlayer();
                        Audio612587.this.updatePlayPauseButtons(true);
                        Audio612587.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio612587.this.updatePlayPauseButtons(false);
                        Audio612587.this.startBlinking();
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the pause button and a zeroed position before playback
                        // starts, so the controls already look active during buffering.
                        if (Audio612587.this.mService != null) {
                            Audio612587.this.setTrackTitle(Audio612587.this.mService.getNowPlayingText());
                        }
                        Audio612587.this.updatePlayPauseButtons(true);
                        Audio612587.this.stopBlinking();
                        if (Audio612587.this.mSeekBar != null) {
                            Audio612587.this.mSeekBar.setProgress(0);
                        }
                        Audio612587.this.setPositionText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws all rows, because the rows show per-track state.
                final RecyclerView.Adapter adapter = Audio612587.this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not cached, for example
                // before setupPlayer has run.
                if (Audio612587.this.mSeekBar != null) {
                    final int intExtra = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    Audio612587.this.mSeekBar.setProgress(intExtra);
                    Audio612587.this.setPositionText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. A non-empty text that arrives while
                // the player is stopped and a real title is showing is blanked instead, matching
                // the Stopped case above.
                String stringExtra2 = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Audio612587.this.mService != null && Audio612587.this.mService.getState() == AudioService.PlayerState.Stopped && Audio612587.this.mStatusText != null && !Audio612587.this.mStatusText.equals(Audio612587.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                }
                else {
                    stringExtra2 = Audio612587.this.getString(R.string.no_track);
                }
                Audio612587.this.setTrackTitle(stringExtra2);
            }
            else if (!"com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action) && "com.lorrerel.klash.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line. TRACK_CHANGED takes no action
                // here.
                final String stringExtra3 = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio612587.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A track's offline state changed: the rows show it.
            if (Audio612587.this.mRecyclerView != null && Audio612587.this.mRecyclerView.getAdapter() != null) {
                Audio612587.this.mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a PlaylistCacheTask, which reconciles the offline states with the files and the
     * player and redraws the list when one changed.
     */
    private void syncCache() {
        // Each call replaces the task field, so onStop only cancels the most recently started
        // task.
        this.mPlaylistCacheTask = new PlaylistCacheTask();
        this.mPlaylistCacheTask.activity = this;
        this.mPlaylistCacheTask.execute();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute. The task reads the playlist, player service and cache
         * service through this reference.
         */
        Audio612587 activity;

        /**
         * Runs off the main thread and returns Boolean.TRUE if any cache entry changed. Nothing is
         * done without a playlist and a cache service. The player-state rules below apply only
         * when a player service is connected.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            final Playlist playlist = this.activity.mCurrentPlaylist;
            final AudioService service = this.activity.mService;
            if (playlist != null && this.activity.mCacheService != null) {
                final boolean cachingEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    // If the service is on a different playlist, no item here counts as current:
                    // currentItem is AudioItem.empty(), and every later current-item test also
                    // requires equal.
                    final boolean equal = playlist.isSameAs(service.getPlaylist());
                    final AudioItem currentItem = equal ? service.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // isCancelled is checked once per item, so cancelling in onStop stops the loop
                    // at the next item rather than at once.
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem b5 = playlist.getItem(n);
                        if (b5 == null) {
                            continue;
                        }
                        final String uri = b5.uri;
                        final boolean isCurrentItem = b5.isSameTrack(currentItem);
                        if (this.activity.mCacheService.hasItem(uri)) {
                            final CacheItem i = this.activity.mCacheService.getItem(uri);
                            // A saved entry stays saved only if caching is enabled and its file
                            // still exists. For example, a file deleted outside the app clears the
                            // saved flag here.
                            if (i.saved) {
                                if (!(cachingEnabled && this.activity.isCachedFileAvailable(i.path))) {
                                    this.activity.mCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else if (i.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished but unsaved download becomes saved if its file exists
                                // while caching is on; otherwise it is reset to NONE. Either way
                                // it counts as a change.
                                if (cachingEnabled && this.activity.isCachedFileAvailable(i.path)) {
                                    this.activity.mCacheService.setItemSaved(uri, true);
                                }
                                else {
                                    this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState c = i.state;
                            // With auto-download on, queued entries are started, but only for
                            // cacheable, non-live items.
                            if (autoDownload && c == CacheItem.CacheState.QUEUED) {
                                if (b5.isCacheable() && !b5.type.isLive()) {
                                    this.activity.mCacheService.downloadFile(b5.uri);
                                }
                            }
                            else if ((c == CacheItem.CacheState.PLAYING || c == CacheItem.CacheState.STREAMING) && (!equal || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark left on an item the service is not
                                // currently playing is reset to STOPPED.
                                this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player state. This runs even when the item has no cache entry yet.
                        if (equal && isCurrentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (service.isPaused()) {
                                this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the saved and downloaded rules above are
                    // applied; no player state is touched.
                    final int count = playlist.size();
                    for (int n3 = 0; n3 < count && !this.isCancelled(); n3++) {
                        final AudioItem b9 = playlist.getItem(n3);
                        if (b9 == null) {
                            continue;
                        }
                        final String uri = b9.uri;
                        if (this.activity.mCacheService.hasItem(uri)) {
                            final CacheItem i2 = this.activity.mCacheService.getItem(uri);
                            if (i2.saved) {
                                if (cachingEnabled && this.activity.isCachedFileAvailable(i2.path)) {
                                    continue;
                                }
                                this.activity.mCacheService.setItemSaved(uri, false);
                            }
                            else {
                                if (i2.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && this.activity.isCachedFileAvailable(i2.path)) {
                                    this.activity.mCacheService.setItemSaved(uri, true);
                                }
                                else {
                                    this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.mRecyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A null or empty path counts as missing without touching the disk. Otherwise the cache
     * service converts the stored path to a location and File.exists decides.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.mCacheService != null && fileName != null && fileName.length() > 0 && new File(this.mCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands playlist to the service while keeping the service's position. If the service playlist
     * has a different order (for example after shuffling), the current track's index is looked up
     * in the new playlist. When the two playlists differ in identity, the method returns without
     * any hand-over.
     */
    private static void syncPlaylist(final Audio612587 activity, final Playlist playlist) {
        if (activity.mService != null && playlist != null) {
            final Playlist servicePlaylist = activity.mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.seedRandom();
                // Equal order means the indexes already match, so only the player state is copied
                // below.
                if (!servicePlaylist.hasSameOrder(activity.mCurrentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only while it still points at
                    // the item the service reports as current. Otherwise the new playlist is
                    // searched for that item, first as an object and then by uri. For example, if
                    // the track is found at 5, index 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), activity.mService.getCurrentItem())) {
                        final AudioItem item = activity.mService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = activity.mService.getState();
            }
            // startIndex is reset so the hand-over does not start a track of its own.
            activity.mService.setPlaylist(playlist);
            activity.mService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks n as current and plays it, provided the adapter has an item at n and the service is
     * connected. Otherwise only the playlist index moves.
     */
    private void playTrack(final int n) {
        if (this.mCurrentPlaylist != null) {
            this.mCurrentPlaylist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(n);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.mService != null) {
            // The playlist is handed over with its start index and auto-start cleared, so the
            // service starts only the chosen track.
            this.mService.setPlaylist(this.mCurrentPlaylist);
            this.mService.startIndex = 0;
            this.mService.setAutoStart(false);
            // The track index travels in the play intent, so the service starts exactly that row
            // rather than its own saved index.
            final Intent intent = new Intent(this.mService.getPlayAction(), null, this, this.mService.getClass());
            intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing mStatusView makes the next setTrackTitle look the view up again.
            this.mStatusView = null;
            // If the bind has not completed, the same intent is used to bind and setupPlayer waits
            // for onServiceConnected. Otherwise the controls are refreshed now.
            if (!this.mServiceBound) {
                this.mBindRequested = true;
                this.bindService(intent, this.mConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.setupPlayer();
        }
    }

    /**
     * Each entry uses the track index n as its item id and the action as its group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. With no
     * item at n the generic header is set, but the other entries are still added.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int n) {
        if (this.mCurrentPlaylist != null) {
            if (this.mCurrentPlaylist.isValidIndex(n)) {
                final AudioItem b = this.mCurrentPlaylist.getItem(n);
                if (b != null) {
                    contextMenu.setHeaderTitle(b.title);
                    contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, so it is hidden on devices without a
                // phone radio.
                if (this.mRingtoneActive && this.hasTelephony()) {
                    contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.mNotificationSoundActive) {
                    contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.mAlarmSoundActive) {
                    contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.mSendMessageActive) {
                    contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles the control buttons. Prev and next go to the service when it holds this playlist,
     * and otherwise only move the local cursor. Shuffle toggles and repeat cycles through its
     * three modes, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.mService != null) {
                this.mService.setPlaylist(this.mCurrentPlaylist);
                this.mService.startIndex = 0;
                final Intent intent = new Intent(this.mService.getPlayAction(), null, this, this.mService.getClass());
                // The service gets this playlist first, then the play intent with its current
                // index (0 when there is no playlist), so Play resumes the highlighted row.
                intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", this.mCurrentPlaylist != null ? this.mCurrentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.mService != null) {
                this.startService(new Intent(this.mService.getPauseAction(), null, this, this.mService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.mService != null) {
                this.startService(new Intent(this.mService.getStopAction(), null, this, this.mService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When another playlist is playing, prev moves only the local selection and redraws
            // the list; nothing is sent to the service.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.mService.getPrevAction(), null, this, this.mService.getClass()));
                return;
            }
            if (this.mCurrentPlaylist != null) {
                this.mCurrentPlaylist.previous();
                final RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.mService.getNextAction(), null, this, this.mService.getClass()));
                return;
            }
            if (this.mCurrentPlaylist != null) {
                this.mCurrentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the track index. An item id of -1 or an
     * unknown group goes to the superclass. The handled groups return true, and some of them also
     * reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 6: {
                if (this.mCurrentPlaylist != null) {
                    final AudioItem b2 = this.mCurrentPlaylist.getItem(itemId);
                    if (b2 != null) {
                        b2.type.isLive();
                        // The item is stored and dialog 3 is shown. onPrepareDialog then starts
                        // the lookup for mGettingTrackInfo.
                        this.mGettingTrackInfo = b2;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 4: {
                if (this.mSendMessageActive) {
                    String s = null;
                    if (this.mCurrentPlaylist != null) {
                        final AudioItem b3 = this.mCurrentPlaylist.getItem(itemId);
                        if (b3 != null) {
                            String listeningToText;
                            // An item that yields no text falls back to the app-name line, so the
                            // share intent is always sent when the item exists.
                            if ((listeningToText = this.buildListeningToText(b3)).length() == 0) {
                                listeningToText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.mThemeColor));
                            }
                            s = listeningToText;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (s != null) {
                        final Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 1: {
                if (this.mRingtoneActive) {
                    // Sound entries ask for write-settings permission first, if needed, then for
                    // storage permission. The item id passed on is the track index.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSave(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 11: {
                if (this.mCurrentPlaylist != null) {
                    final AudioItem b4 = this.mCurrentPlaylist.getItem(itemId);
                    // Only cacheable, non-live items can be downloaded for playback; other items
                    // are ignored and the group still returns true.
                    if (b4 != null && b4.isCacheable() && !b4.type.isLive()) {
                        final int a = IdGenerator.next();
                        final Playlist mCurrentPlaylist = this.mCurrentPlaylist;
                        final String c = b4.title;
                        // The play intent carries the track index, playlist id, manager prefix, an
                        // optional title and an immutable PendingIntent that starts the manager's
                        // load of Audio612587_playlist.json. The whole intent is wrapped as an
                        // immutable PendingIntent and given to the cache download as its autoplay
                        // action.
                        final Intent intent2 = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                        if (mCurrentPlaylist != null) {
                            intent2.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", mCurrentPlaylist.id);
                        }
                        intent2.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612587_PlaylistManager.getPrefsPrefix());
                        if (c != null && !c.isEmpty()) {
                            intent2.putExtra("com.lorrerel.klash.extra.TITLE", c);
                        }
                        final Intent a2 = Audio612587_PlaylistManager.createLoadIntent(this, "Audio612587_playlist.json");
                        intent2.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), a2, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent service = PendingIntent.getService(this, a, intent2, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            // With the cache service bound the download is queued directly.
                            // Otherwise the same request goes as a DOWNLOAD intent with the
                            // AUTOPLAY extras.
                            if (this.mCacheService != null) {
                                this.mCacheService.enqueueDownload(b4.uri, false, true, service);
                                break;
                            }
                            final Intent intent3 = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.lorrerel.klash.extra.FROM_URI", b4.uri);
                            intent3.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                            intent3.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", service);
                            this.startService(intent3);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.mCurrentPlaylist != null) {
                    final AudioItem b5 = this.mCurrentPlaylist.getItem(itemId);
                    if (b5 != null && b5.isCacheable() && !b5.type.isLive()) {
                        // A plain download without autoplay, sent the same way: direct call when
                        // bound, DOWNLOAD intent otherwise.
                        if (this.mCacheService != null) {
                            this.mCacheService.downloadFile(b5.uri);
                            return true;
                        }
                        final Intent intent4 = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.lorrerel.klash.extra.FROM_URI", b5.uri);
                        intent4.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                        this.startService(intent4);
                    }
                }
                return true;
            }
            case 16: {
                // Pause and stop only act when the chosen row is the service's current track on
                // this same playlist. Auto-start is cleared first so the command does not
                // immediately start another track.
                if (this.mService != null && this.mCurrentPlaylist != null && this.mCurrentPlaylist.isSameAs(this.mService.getPlaylist()) && this.mCurrentPlaylist.isCurrentIndex(itemId)) {
                    this.mService.startIndex = 0;
                    this.mService.setAutoStart(false);
                    this.startService(new Intent(this.mService.getPauseAction(), null, this, this.mService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.mService != null && this.mCurrentPlaylist != null && this.mCurrentPlaylist.isSameAs(this.mService.getPlaylist()) && this.mCurrentPlaylist.isCurrentIndex(itemId)) {
                    this.mService.startIndex = 0;
                    this.mService.setAutoStart(false);
                    this.startService(new Intent(this.mService.getStopAction(), null, this, this.mService.getClass()));
                }
                return true;
            }
            case 18: {
                if (this.mService != null && this.mCurrentPlaylist != null) {
                    boolean b6 = false;
                    // For the playing track the player also seeks to 0. For any other row only the
                    // stored cache progress is reset. The list redraws only if something changed.
                    if (this.mCurrentPlaylist.isSameAs(this.mService.getPlaylist()) && this.mCurrentPlaylist.isCurrentIndex(itemId)) {
                        this.mService.startIndex = 0;
                        this.mService.setAutoStart(false);
                        this.mService.seekTo(0);
                        if (this.mCacheService != null) {
                            this.mCacheService.updateProgress(this.mCurrentPlaylist.getUri(itemId), 0);
                        }
                        b6 = true;
                    }
                    else if (this.mCacheService != null) {
                        this.mCacheService.updateProgress(this.mCurrentPlaylist.getUri(itemId), 0);
                        b6 = true;
                    }
                    if (b6) {
                        final RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 2: {
                if (this.mNotificationSoundActive) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSave(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                if (this.mCurrentPlaylist != null && this.mCacheService != null) {
                    final AudioItem b7 = this.mCurrentPlaylist.getItem(itemId);
                    if (b7 != null) {
                        this.mCacheService.cancelDownload(b7.uri);
                    }
                }
                return true;
            }
            case 3: {
                if (this.mAlarmSoundActive) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSave(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 19: {
                if (this.mCurrentPlaylist != null) {
                    final AudioItem b8 = this.mCurrentPlaylist.getItem(itemId);
                    if (b8 != null) {
                        // Deleting the cached copy uses the bound service if there is one;
                        // otherwise it sends a DELETE intent to AudioCacheService.
                        if (this.mCacheService != null) {
                            this.mCacheService.deleteItem(b8.uri);
                            return true;
                        }
                        final Intent intent5 = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.lorrerel.klash.extra.FROM_URI", b8.uri);
                        this.startService(intent5);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both simply play the chosen row.
                this.playTrack(itemId);
                break;
            }
        }
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The manager receives an empty builder-made playlist as its current one, plus the four
     * resource arrays to fill it with, and is asked to save the result to
     * Audio612587_playlist.json. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorrerel.klash.Audio612587.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio612587_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio612587/playlist_1055539_841869_612587";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio612587_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612587_track_files);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612587_track_titles);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612587_track_descriptions);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612587_track_types);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612587_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The manager's current playlist is set before the SAVE intent is sent, so the service saves
     * this activity's playlist and not one left over from an earlier job.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorrerel.klash.Audio612587.PlaylistManager.action.SAVE", null, this, Audio612587_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612587_playlist.json");
        Audio612587_PlaylistManager.setCurrentPlaylist(this.mCurrentPlaylist);
        this.startService(intent);
    }

    /**
     * When the refresh action view is not available yet, the request is only recorded;
     * onCreateOptionsMenu starts the spinner once the item exists. The flag is also saved in
     * onSaveInstanceState, so a recreation keeps it.
     */
    void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.mRefreshItem != null) {
            MenuItemCompat.setActionView(this.mRefreshItem, new android.widget.ProgressBar(this));
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        this.mStartProgressWhenActionReady = startWhenReady;
    }

    /**
     * Removing the action view brings back the plain refresh icon, and clearing the flag keeps a
     * later menu rebuild from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.mRefreshItem != null) {
            MenuItemCompat.setActionView(this.mRefreshItem, null);
        }
        this.mStartProgressWhenActionReady = false;
    }

    /**
     * True only when both the service and a playlist exist and the playlist isSameAs the service's
     * one. Most broadcast handling and control decisions depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.mService != null && this.mCurrentPlaylist != null && this.mCurrentPlaylist.isSameAs(this.mService.getPlaylist());
    }

    /**
     * This named file holds REPEAT_MODE and PLAYLIST_MODE. The list position and track index go to
     * getPreferences in savePlaybackState instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.lorrerel.klash.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling both when
     * SHUFFLE is chosen. The mode is stored synchronously with commit, and s, if non-empty, is
     * shown as a toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode e_3, final String s) {
        Playlist service = null;
        if (this.mCurrentPlaylist != null) {
            this.mCurrentPlaylist.shuffleMode = e_3;
            if (e_3 == Playlist.ShuffleMode.SHUFFLE) {
                this.mCurrentPlaylist.shuffle();
            }
        }
        if (this.mService != null) {
            service = this.mService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = e_3;
            // When the service holds the very same instance it has already been shuffled above, so
            // it is shuffled only when it is a different object.
            if (e_3 == Playlist.ShuffleMode.SHUFFLE && (this.mCurrentPlaylist == null || service != this.mCurrentPlaylist)) {
                service.shuffle();
            }
        }
        this.updateShuffleIndicator(e_3);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", e_3.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The service, the local playlist, the indicator and the stored preference all get the new
     * mode, so every reader (getRepeatMode, the menu, the service) agrees afterwards.
     */
    private void setRepeatMode(final Playlist.RepeatMode g, final String s) {
        if (this.mService != null) {
            this.mService.setRepeatMode(g);
        }
        if (this.mCurrentPlaylist != null) {
            this.mCurrentPlaylist.repeatMode = g;
        }
        this.updateRepeatIndicator(g);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", g.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * A single Toast is reused, so rapid indicator taps replace the text instead of queuing one
     * toast per tap.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.mToast != null) {
                this.mToast.setText(text);
                this.mToast.show();
            }
        }
    }

    /**
     * SHUFFLE paints the indicator with the active color. SEQUENTIAL and any other value restore
     * the plain icon in the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n;
            switch (shuffleMode) {
                case SHUFFLE: {
                    n = this.mActiveColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.mInactiveColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the single-track icon, and
     * ALL_TRACKS the plain icon. Both repeating modes end with the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.mInactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.mActiveColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    n = this.mActiveColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is kept in mStatusText even when no view is found, because onSaveInstanceState
     * saves it and other code compares it with the no_track placeholder.
     */
    private void setTrackTitle(final String mStatusText) {
        this.mStatusText = mStatusText;
        if (this.mStatusView == null) {
            this.mStatusView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.mStatusView != null) {
            this.mStatusView.setText(mStatusText);
        }
    }

    private void setTotalTime(final String text) {
        if (this.mTimeTotalView == null) {
            this.mTimeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.mTimeTotalView != null) {
            this.mTimeTotalView.setText(text);
        }
    }

    /**
     * The label is forced visible after stopping, so the blink cannot leave it hidden. Nothing
     * happens while the label has not been looked up yet.
     */
    void stopBlinking() {
        if (this.mBlinker != null && this.mTimeElapsedView != null) {
            this.mBlinker.stop();
            this.mTimeElapsedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row as listIndex; -1 (no row fully visible) is stored as 0.
     * The playlist's player state and current index are saved alongside. refreshList scrolls back
     * to listIndex.
     */
    private void savePlaybackState() {
        if (this.mLayoutManager != null) {
            final int n = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            int n2;
            if (n == -1) {
                n2 = 0;
            }
            else {
                n2 = n;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n2);
                    if (this.mCurrentPlaylist != null) {
                        edit.putString("playerState", this.mCurrentPlaylist.playerState.name());
                        edit.putInt("currentTrack", this.mCurrentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Repaints both mode indicators from the saved preferences rather than from the service.
     */
    private void setupControls() {
        updateShuffleIndicator(this.getPlaylistMode());
        updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The seek bar is looked up on every call, since onStop clears it. Without the service on this
     * playlist the controls show the idle state. Otherwise they show duration, position and title,
     * the progress loop starts if playing, and user drags are connected to seeking.
     */
    private void setupPlayer() {
        this.mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.mSeekBar != null) {
            if (this.mService == null || !this.isPlayingCurrentPlaylist()) {
                this.mSeekBar.setEnabled(false);
                this.mSeekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setPositionText("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.mSeekBar.setEnabled(true);
                if (this.mService.hasTrack()) {
                    this.mSeekBar.setMax(this.mService.getDuration());
                    // The service's title replaces the current one only while the title view is
                    // missing or no real title is shown, so an error or status text already
                    // displayed is kept.
                    if (this.mStatusView == null || this.mStatusText == null || this.mStatusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.mService.getNowPlayingText());
                    }
                    final int c = this.mService.getPosition();
                    String positionText;
                    if (c != -1) {
                        this.mSeekBar.setProgress(c);
                        positionText = TimeFormatter.format(c);
                    }
                    else {
                        this.mSeekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setPositionText(positionText);
                    final int i = this.mService.getDuration();
                    String setTotalTime;
                    if (i != -1) {
                        setTotalTime = TimeFormatter.format(i);
                    }
                    else {
                        setTotalTime = "0:00";
                    }
                    this.setTotalTime(setTotalTime);
                    if (this.mService.isPlaying()) {
                        this.mSeekBar.postDelayed(this.mProgressUpdater, 1000L);
                    }
                }
                else {
                    this.mSeekBar.setProgress(0);
                }
                // The listener is replaced on each call, so repeated setupPlayer calls do not
                // stack listeners.
                this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags (b true) seek, and only while this playlist is playing.
                        // Progress set by code would otherwise seek the player to the position it
                        // just reported. The label follows the thumb in every case.
                        if (b && Audio612587.this.mService != null) {
                            if (Audio612587.this.isPlayingCurrentPlaylist()) {
                                Audio612587.this.mService.seekTo(n);
                            }
                            Audio612587.this.setPositionText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.mService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only while playing and this playlist is the service's; in every other
     * case play shows. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            if (b2) {
                this.mPlayButton.setVisibility(View.GONE);
            }
            else {
                this.mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            if (b2) {
                this.mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. A pending autoplay index is consumed here when the service is ready: it
     * plays if the service is stopped, or paused on another playlist. For example, AutoPlayTrack 3
     * with the service paused on this playlist keeps the pause and drops the index.
     */
    void refreshList() {
        if (this.mRecyclerView == null) {
            return;
        }
        if (this.mRecyclerView.getAdapter() == null) {
            this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mCurrentPlaylist, R.layout.audio_list_row_audio612587));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.mRecyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.mCurrentPlaylist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.mLayoutManager != null) {
                this.mLayoutManager.scrollToPosition(int1);
            }
        }
        if (this.mCurrentPlaylist != null && this.mService != null) {
            if (this.mAutoPlayTrackIndex >= 0) {
                final boolean a = this.mCurrentPlaylist.isSameAs(this.mService.getPlaylist());
                if (this.mService.isStopped() || (this.mService.isPaused() && !a)) {
                    this.playTrack(this.mAutoPlayTrackIndex);
                }
                this.mAutoPlayTrackIndex = -1;
            }
            else {
                // With no autoplay index and no pending request there is nothing to start.
                if (!this.mPlayTrackOnServiceConnected) {
                    return;
                }
                final boolean a2 = this.mCurrentPlaylist.isSameAs(this.mService.getPlaylist());
                if (this.mService.isStopped() || (this.mService.isPaused() && !a2)) {
                    this.playTrack(0);
                }
            }
            this.mPlayTrackOnServiceConnected = false;
        }
    }

    /**
     * The playlist shown in the list. It is replaced by PlaylistManagerReceiver, or by the
     * service's own instance in onServiceConnected, and stays null until one of the load paths
     * fills it.
     */
    private Playlist mCurrentPlaylist;

    protected RecyclerView mRecyclerView;

    protected LinearLayoutManager mLayoutManager;

    private View mTrackInfoView;

    /**
     * The dialog's vertical scroll, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog. showTrackInfo2 resets it to 0 for new info.
     */
    int mTrackInfoScrollY;

    /**
     * This and the next five strings are dialog 2's contents. A null or empty value hides that
     * section's heading, divider and text.
     */
    String mTrackInfoTitle;

    String mTrackInfoAlbum;

    String mTrackInfoArtist;

    String mTrackInfoYear;

    String mTrackInfoShoutcast;

    String mTrackInfoDescription;

    /**
     * The lookup running for dialog 3, or null. It is cancelled from the spinner's cancel listener
     * and in onDestroy.
     */
    MetadataTask mTrackInfoTask;

    /**
     * Holds the value from AppInfo.getAppNameId, which is passed to AppInfo.getAppName for the
     * fallback share text; -1 until onCreate fills it.
     */
    int mThemeColor;

    private int toolbarColor;

    /**
     * Color for enabled controls and active mode indicators. applyThemeColors sets it and derives
     * mInactiveColor from it.
     */
    private int mActiveColor;

    private int mInactiveColor;

    /**
     * mServiceBound is true between onServiceConnected and unbinding. mBindRequested covers the
     * gap between bindService and that callback, and onStop unbinds when either is set.
     */
    private boolean mServiceBound;

    private boolean mBindRequested;

    /**
     * This and the next three flags control the ringtone, notification, alarm and share entries of
     * the track menu, both when it is built and when an entry is chosen. All start true.
     */
    private boolean mRingtoneActive;

    private boolean mNotificationSoundActive;

    private boolean mAlarmSoundActive;

    private boolean mSendMessageActive;

    /**
     * Controls whether the share action appears in the options menu.
     */
    private boolean mRefreshActive;

    /**
     * Set when a spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner and clears it.
     */
    private boolean mStartProgressWhenActionReady;

    /**
     * Whether the options menu keeps the refresh entry. It is true for expandable playlists and
     * survives recreation through the bundle.
     */
    private boolean mNeedRefreshAction;

    /**
     * Whether the playlist comes from the manager rather than straight from resources. It decides
     * saving in onStop and reloading in onRestart.
     */
    private boolean mPlaylistIsExpandable;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Each receiver is set in onStart when registered and cleared in onStop after unregistering,
     * so the null checks there keep each registration single.
     */
    private AudioServiceReceiver mServiceReceiver;

    private SetRingtoneReceiver mRingtoneReceiver;

    private PlaylistManagerReceiver mPlaylistReceiver;

    private AudioCacheServiceReceiver mCacheReceiver;

    /**
     * Taken from the binder on connect and set to null only in onDestroy. Every use checks it for
     * null.
     */
    private AudioService mService;

    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean mBlinkOn;

    private final Handler mHandler;

    private boolean mRetainingConfig;

    private int mCurrentScreenRotation;

    /**
     * Last title text set through setTrackTitle, saved in the bundle and compared with the
     * no_track placeholder to decide when to blank or replace it.
     */
    private String mStatusText;

    /**
     * Compared by isNewHtml: a live item whose uri equals it gets empty info without a lookup. It
     * is saved and restored with the instance state.
     */
    volatile String mLastBad7Html;

    /**
     * The refresh menu item, or null when the menu is not built or the item was removed.
     * startRefreshAnimation and stopRefreshAnimation attach and detach the spinner through it.
     */
    private MenuItem mRefreshItem;

    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreation restarts
     * the fetch, and cleared once a result or failure arrives.
     */
    AudioItem mGettingTrackInfo;

    /**
     * Track index from the launch intent that is still waiting to play, or -1. It is used once, by
     * onServiceConnected or refreshList.
     */
    private int mAutoPlayTrackIndex;

    private boolean mPlayTrackOnServiceConnected;

    /**
     * The time and title views are looked up lazily and cached; onStop clears mStatusView so the
     * next lookup finds a fresh view.
     */
    private TextView mTimeElapsedView;

    private TextView mTimeTotalView;

    /**
     * True while dialog 2 should be showing. OK and cancel clear it, and it controls both filling
     * in onPrepareDialog and scroll saving.
     */
    boolean mShowingTrackInfo;

    private Toast mToast;

    private final ServiceConnection mConnection;

    private PlayerType mCurrentPlayerType;

    private TextView mStatusView;

    /**
     * Cleared in onStop; setupPlayer looks it up again on each call and the progress loop posts
     * through it.
     */
    private SeekBar mSeekBar;

    private ImageButton mPlayButton;

    private ImageButton mPauseButton;

    /**
     * Drives the blinking elapsed label while paused and is stopped in onDestroy.
     */
    private final BlinkTimer mBlinker;

    /**
     * One-second progress loop started by setupPlayer; it keeps reposting itself only while the
     * service plays.
     */
    private final Runnable mProgressUpdater;

    /**
     * The most recent cache sync task, cancelled and cleared in onStop.
     */
    private PlaylistCacheTask mPlaylistCacheTask;

    private CacheTaskHolder mCacheClient;

    /**
     * Set on cache connection. Cache actions call it directly when present and fall back to
     * intents sent to AudioCacheService otherwise.
     */
    private AudioCacheService mCacheService;

    /**
     * True from an accepted bind request until onStop unbinds or the connection drops.
     */
    private boolean mCachingBound;

    private final ServiceConnection mCachingConnection;

    /**
     * The sound-setting request in flight: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It
     * doubles as the runtime-permission request code.
     */
    private int mPendingRequestCode;

    /**
     * Despite the name, this holds the playlist index of the track chosen in the context menu (the
     * item id), or -1 when nothing is pending.
     */
    private int mPendingRingtoneType;

    static {
        // The helper is created once per class load and shared by all instances for the
        // isParentReachable check.
        Audio612587.sNavigationChecker = new AndromoActivity.ActivityHelper();
    }
}
