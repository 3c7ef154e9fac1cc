/*
 * Shows one audio playlist with play controls and drives playback through a bound AudioService,
 * while an AudioCacheService tracks offline copies of tracks. onCreate builds the playlist
 * straight from resource arrays or asks a playlist manager service to load or expand it, and the
 * results come back by local broadcast. onStart binds both services and registers the receivers;
 * onStop saves, unbinds and unregisters. When the playback service connects, it either takes this
 * screen's playlist or, if it already holds an equal one, this screen adopts the service's
 * instance; playback broadcasts and prev/next check that the two still match before acting.
 * Setting a track as a ringtone, notification or alarm sound goes through a write-settings step
 * and then a storage-permission step, tracked by a pending code and index.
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
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.lorrerel.klash.Playlist.AdvanceReason;
import com.lorrerel.klash.Playlist.PlaylistBuilder;
import com.lorrerel.klash.Playlist.PlaylistSource;
import com.lorrerel.klash.Playlist.RepeatMode;
import com.lorrerel.klash.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and, through PlaylistAdapter, as the
 * row-click and row context-menu listener; refreshList passes this instance to the adapter for
 * both roles.
 */
public class Audio612577 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    //region fields
    private static boolean analyticsEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    /**
     * Title text for the track-info dialog (id 2). showTrackInfo fills it and the five fields
     * below, and onPrepareDialog shows each one that is non-empty. All six go through the
     * saved-instance bundle, so the dialog text survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * String resource id of the app name, -1 until onCreate asks AppInfo for it. Share actions
     * fall back to "listening to <app name>" with it when no track text can be built.
     */
    int fallbackSourceId;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it off the
     * view, onCreate restores it and onPrepareDialog reapplies it after layout; showTrackInfo
     * resets it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Receiver fields are null while unregistered. onStart creates and registers each one only
     * when it is null, and onStop unregisters and nulls it, so no receiver is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheTaskHolder pendingRequest;
    /**
     * Menu action code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, paired
     * with the playlist index in pendingSoundType; -1 in either means nothing is pending. Dialog
     * outcomes, permission results and a denied settings return all reset both.
     */
    private int pendingRequestCode;
    private int pendingSoundType;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Colour for active controls and enabled mode icons; inactiveColor marks shuffle and repeat
     * when they are off. Both start at the ARGB value set by the constructor until
     * applyThemeColors replaces them.
     */
    private int primaryColor;
    private int toolbarSwatch;
    private int inactiveColor;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested turns true before bindService
     * is called, so onStart and playTrack do not bind again while a bind is pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so it is true as soon as the bind is
     * accepted, before cacheService is set; code that uses the cache service checks cacheService
     * itself for null.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each flag gates one context-menu entry (ringtone, notification, alarm, share) and the
     * matching branch in onContextItemSelected. shareButtonEnabled keeps or removes the share
     * action in the options menu.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareButtonEnabled;
    /**
     * Phase of the blink: the next tick shows the time label when true and hides it when false,
     * then flips the value.
     */
    private boolean titleBlinkOn;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread;
     * showTrackInfo and the info-fetch error paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh action item. It is null when the menu is not built yet or needRefreshAction removed
     * the item; startRefreshAnimation uses progressStartPending to defer the spinner until
     * onCreateOptionsMenu sets this field.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * playlistExpandable says the playlist comes from the playlist manager service instead of
     * being built straight from resource arrays. Both are saved in the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Auto-play requests. autoPlayTrack is a track index from the launching intent, -1 when there
     * is none; pendingAutoPlay asks for track 0. Whichever of onServiceConnected or refreshList
     * first has both a playlist and the service consumes and clears them.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack;
    /**
     * Kept so onStop can cancel the cache reconciliation.
     */
    private CacheSyncTask cacheTask;
    /**
     * showingTrackInfo is true while the info dialog is up. pendingTrackInfoItem is the track
     * whose info the progress dialog (id 3) is fetching, and trackInfoTask is that fetch.
     * hasNewHtml compares a track uri with lastBadHtml, which is volatile for access across
     * threads.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * The playlist this screen shows. After the playback service connects, it may be replaced by
     * the service's own equal instance, and the two then share one current index and player state.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether service text may
     * overwrite the title.
     */
    private String statusText;
    /**
     * Display rotation read at the end of onCreate; -1 if no display was found.
     */
    private int rotation;
    /**
     * View references are looked up lazily and cached. onStop nulls titleView and seekBar, so the
     * next setTrackTitle or refreshPlaybackState finds them again.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    //endregion fields

    //region constructor
    public Audio612577() {
        // -1 marks "unset" for the resource id, the pending permission pair, the auto-play index
        // and the rotation. The player type starts as STREAM until onStart reads the preference.
        fallbackSourceId = -1;
        pendingRequestCode = -1;
        pendingSoundType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareButtonEnabled = true;
        titleBlinkOn = false;
        autoPlayTrack = -1;
        rotation = -1;
    }
    //endregion constructor

    //region service connections
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceReference yields the service object.
            // get() can return null, so the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Draws the current service state before any playlist handoff, so the controls show
            // whatever the service is already playing.
            refreshPlaybackState();
            // The time blinks when the service reports Paused for this playlist. The same check
            // follows a playlist load.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused && blinker != null)
                blinker.start();
            // Handoff rules: a service with no playlist, or an empty one, takes this screen's
            // playlist without auto-start. A service holding an equal playlist keeps its instance,
            // and this screen and its adapter adopt it. A service holding some other playlist is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    // Adopting the service's object instead of keeping ours preserves the current
                    // index, shuffle order and player state the service already has.
                    playlist = playerPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playerPlaylist);
                }
                // An index from the launching intent wins over pendingAutoPlay, which plays track
                // 0. Both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are redrawn after the handoff because the modes fall back on the playlist
            // or service when no preferences object is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The current cache file is set first, then the older activity-specific file is merged
            // in and deleted, and only then does syncCache check entries against the files on
            // disk.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio612577_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A pending request held for the cache service is dropped along with the connection.
            pendingRequest = null;
        }
    };
    //endregion service connections

    //region onCreate
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612577_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // the id from its layout; if nothing is inflated, the stub is hidden.
        ViewStub playControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playControlsStub != null) {
            playControlsStub.setLayoutResource(R.layout.music_controls);
            playControlsStub.setInflatedId(View.NO_ID);
            View inflated = playControlsStub.inflate();
            if (inflated == null)
                playControlsStub.setVisibility(View.GONE);
        }

        // Fields are filled only if still null. updatePlayPauseButtons uses the same lazy lookup,
        // so whichever runs first caches the view.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler view is used without a null check here and in several other methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the constructor's -1 marks it as unresolved.
        if (fallbackSourceId == -1)
            fallbackSourceId = AppInfo.getAppNameId(this);

        // Becomes true when a track-info fetch was in progress at save time. Together with
        // showingTrackInfo, it sets the playlist load age limit to 0 below.
        boolean isRefreshing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                isRefreshing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title text; setTrackTitle also writes the same value back to
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity after a
        // rotation does not restart a track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        // Three cases. With the manager idle and a non-expandable playlist, the playlist is built
        // from the resource arrays right away. With the manager idle and an expandable playlist, a
        // load of the saved JSON file is requested. With the manager busy, no new request is made;
        // only the flags and the spinner are restored.
        if (!Audio612577_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612577_track_types,
                    R.array.Audio612577_track_files);
            if (!playlistExpandable) {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // expandPlaylist gives its empty playlist the same id, so built, loaded and
                // expanded playlists all carry one id.
                builder.id = "Audio612577/playlist_1055539_841869_612577";
                PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio612577_track_files,
                        R.array.Audio612577_track_titles,
                        R.array.Audio612577_track_descriptions,
                        R.array.Audio612577_track_types);
                // The stored modes from preferences are applied before build, so the first list
                // shown already has the user's shuffle and repeat settings.
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // The age limit passed to the manager is normally 86400000 ms (24 × 60 × 60 ×
                // 1000, one day). It is 0 when the info dialog was showing or a fetch was pending
                // at save time.
                long maxAge = showingTrackInfo || isRefreshing ? 0L
                        : 86400000L;
                requestPlaylistLoad(maxAge);
            }
        } else {
            // On recreation the bundle has already restored both flags; only a fresh launch
            // recomputes them, and both get the same value.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio612577_track_types, R.array.Audio612577_track_files);
            if (Audio612577_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout anchor = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, anchor);

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to read the text colour from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a swatch.
        applyThemeColors(-1);
    }
    //endregion onCreate

    //region timer
    // Toggles the current time label on each tick while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // When the view exists, each tick sets visibility from the current phase and then
            // flips it, so successive ticks alternate between hidden and shown.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time label, then reposts itself one second
     * later only while the service reports playing; once playback stops, the chain ends.
     * refreshPlaybackState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    //endregion timer

    //region methods
    private String buildNowPlayingText(AudioItem track) {
        String message = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches join the present parts with ", " in artist, album, year
                // order; a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = trackTitle + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                            if (hasYear)
                                message = message + ", " + year;
                        } else if (hasYear)
                            message = message + ", " + year;
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear)
                            message = message + ", " + year;
                    } else if (hasYear)
                        message += year;
                    message += ")";
                } else
                    message = trackTitle;
                // The url is appended only for titled tracks; untitled ones already show the uri
                // alone.
                if (track.hasUrl()) {
                    if (message.length() > 0)
                        message += " ";
                    message += track.uri;
                }
            } else {
                String streamTitle = track.uri;
                if (streamTitle != null && streamTitle.length() > 0)
                    message = track.uri;
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    /**
     * Records the action code and item index, then checks that external storage may be written.
     * Without the permission, it either explains first with a confirm dialog or asks the system
     * right away; the answer comes back in onRequestPermissionsResult under the same request code.
     * With the permission, it sets the sound immediately and clears the pending pair.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is -1 for the positive button and -2 for the negative, because
                        // showConfirmDialog wires both buttons to this listener. OK asks the
                        // system using the stored code.
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio612577.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Menu codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
            // names ringtone, notification sound and alarm sound; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setSystemSound(itemIndex, 1);
                    break;
                case 2:
                    setSystemSound(itemIndex, 2);
                    break;
                case 3:
                    setSystemSound(itemIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds. The outcome arrives through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxsec) {
        Intent intent = new Intent("com.lorrerel.klash.Audio612577.PlaylistManager.action.LOAD", null,
                this, Audio612577_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612577_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxsec);
        startService(intent);
    }

    /**
     * Callback target for the info fetches. It clears the pending fetch state immediately, then on
     * the main thread closes the progress dialog, fills the dialog fields and opens the info
     * dialog (id 2), whose views onPrepareDialog fills. A null info, or the shared
     * TrackInfo2.empty() instance, gives just the track title with no stream status.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty case is matched by identity against the instance
                    // TrackInfo2.empty() returns.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String description = info.getStreamTitle();
                        // A non-empty stream title goes under the track title, after a blank line.
                        if (description.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // Status lines: online when status is non-zero, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    // Stream info has no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only recolours the button with primaryColor and keeps its current drawable.
     * Sequential and any other mode reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        return;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist. When shuffling,
     * this playlist is reshuffled, and the service's is reshuffled only if its content differs
     * from ours, so a shared adopted instance is not shuffled twice. The mode is then saved under
     * PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            boolean reshuffle = (mode == ShuffleMode.SHUFFLE);
            // With no playlist on this screen, the service's playlist is always reshuffled when
            // shuffle is turned on.
            if (reshuffle && (playlist != null ? !playerPlaylist.isSameContent(playlist) : true))
                playerPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a read right afterwards sees the new mode.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Repeat-one gets its own drawable in primaryColor. Repeat-all uses the plain repeat drawable
     * in primaryColor. Off, and anything else, use the plain drawable in inactiveColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        return;
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the icon and saves the mode
     * under REPEAT_MODE for getRepeatMode. The toast is skipped for null or empty text, which is
     * what the options-menu path passes.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. Cancelling
     * by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause shows only when the service is playing and its playlist is this screen's; otherwise
     * play shows. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null url that differs from lastBadHtml; null never counts as new.
     * onPrepareDialog uses this to decide whether to fetch metadata for a live stream.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Explains that system settings must be writable. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there; any other
     * outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorrerel.klash"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One Toast is reused, so rapid toggles replace the text of the toast on screen instead of
     * queuing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme's text colour, and stays unchanged
     * if the theme attribute is missing; any other value is used directly. The inactive colour
     * starts equal to the primary and is derived from the theme when there is one. All controls
     * are then recoloured, and shuffle and repeat get the inactive colour.
     */
    private void applyThemeColors(int toolbarSwatch) {
        int color;
        int toolbarTheme;
        if (toolbarSwatch == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = color;
            }
        } else
            primaryColor = toolbarSwatch;
        inactiveColor = primaryColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Preconditions, checked in order: external storage state "mounted", a playlist, a valid
     * index, a non-live item, and telephony when the type is 1 (ringtone). Each failure shows a
     * long toast; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setSystemSound(int itemIndex, int radioTypes) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state))
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getSoundTypeName throws for types other than 1, 2 and 4, so callers must
                        // pass one of these.
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(radioTypes));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasTelephony();
                        if (!hasPhone && radioTypes == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", radioTypes);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(radioTypes));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Moves the playlist cursor, then looks up the item through the adapter's list. With an item
     * and a service, it hands this playlist to the service and starts the play action with the
     * index; if the adapter or service is missing, nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // When no bind exists yet, the same play intent is used for binding; otherwise the UI
            // is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else
                refreshPlaybackState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated even when there is no title view, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's id and modes. It then
     * asks the manager to expand the resource arrays into that playlist and save the result to the
     * JSON file. The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.klash.Audio612577.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio612577_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio612577/playlist_1055539_841869_612577";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The manager receives the playlist through this static slot rather than the intent, so it
        // must be set before startService.
        Audio612577_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612577_track_files);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612577_track_titles);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612577_track_descriptions);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612577_track_types);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612577_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, and
     * scrolls to the row saved by saveListState. It then serves a pending auto-play request if the
     * service is connected.
     */
    void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio612577));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences(0) is this activity's private file, separate from getPrefs, which holds
        // the modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different list".
                // Either auto-play request is cleared even when no track is started.
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                    playTrack(0);
                pendingAutoPlay = false;
            }
    }

    /**
     * Shared file that holds the shuffle and repeat preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name. The fallback chain (playlist, then service, then OFF) runs
     * only when no preferences object was returned.
     */
    private RepeatMode getRepeatMode() {
        String defVal = RepeatMode.OFF.name();
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = prefs != null ?
                RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defVal)) : null;
        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        String defVal = ShuffleMode.SEQUENTIAL.name();
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = prefs != null ?
                ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defVal)) : null;
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Saves the first completely visible row (0 when no row is fully visible and the manager
     * returns -1), plus the playlist's player state name and current index; refreshList scrolls
     * back to the saved row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist equal to this screen's.
     * Service-directed controls and every playback broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone; only a phone type of NONE rules out
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with a spinning progress bar. If the menu is not built yet, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressStartPending = false;
        } else
            progressStartPending = true;
    }

    /**
     * Stops the blinker and makes the time visible again, since the last tick may have left it
     * hidden; without a time view it does nothing.
     */
    void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the spinner and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressStartPending = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause state with the service. When the service is
     * playing this playlist and has a track, the bar's max is the duration and the position ticker
     * restarts while playing. Otherwise everything resets to 0:00 and the no_track text, blinking
     * stops and the rows are redrawn.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing is shown yet or the
                    // title is the no_track text, so an error message or restored text is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    String text;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // A duration of -1 is shown as 0:00, like an unknown position.
                    pos = audioService.getDuration();
                    if (pos != -1)
                        text = TimeFormatter.format(pos);
                    else
                        text = "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                // The listener is set again on each refresh. Only drags by the user seek, and only
                // when the service is playing this playlist; the label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorrerel.klash.Audio612577.PlaylistManager.action.SAVE",
                null, this, Audio612577_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME",
                "Audio612577_playlist.json");
        Audio612577_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    //endregion methods

    //region callbacks
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemPos) {
        if (playlist != null && playlist.isValidIndex(itemPos)) {
            AudioItem item = playlist.getItem(itemPos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPos, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, itemPos, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemPos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemPos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemPos, 0, R.string.audio_context_menu_share);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612577_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities, read from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * writing is now allowed and a request is still pending, it moves on to the storage-permission
     * step; otherwise the pending pair is cleared.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingSoundType);
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service this playlist and its current index. Prev and next go through the
     * service only when it is playing this playlist; otherwise the cursor moves locally and the
     * rows redraw. Shuffle toggles between sequential and shuffle, and repeat cycles off, one
     * track, all tracks, off.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Playback resumes at the playlist's current index; without a playlist it
                    // starts at 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio612577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // AdvanceReason.MANUAL marks the step as a user skip for the playlist's
                    // advance rule.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio612577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index set by the track menu, and the group id picks the action. Every
     * listed group returns true, even when its preconditions fail; other groups and an id of -1 go
     * to the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        // Only cacheable, non-live tracks are downloaded. A bound cache service is
                        // called directly; otherwise an intent starts the service with auto-play
                        // off.
                        if (item != null && item.isCacheable() && !item.type.isLive())
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                            if (cacheService != null) {
                                // Removes the cached copy of the track, either through the bound
                                // service or with a DELETE intent.
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // Download-then-play. A play intent carrying the index, playlist id,
                            // manager prefix and title is wrapped in a PendingIntent and handed to
                            // the cache service to fire after the download. It also carries a
                            // PendingIntent that reloads the playlist file, so the service can
                            // rebuild the playlist.
                            int afterNotificationSelIntentId = IdGenerator.next();
                            Playlist selPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                            if (selPlaylist != null)
                                playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", selPlaylist.id);
                            String mgrPrefix = Audio612577_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", mgrPrefix);
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.lorrerel.klash.extra.TITLE", title);
                            Intent loadPlaylistIntent = Audio612577_PlaylistManager
                                    .createLoadIntent(this, "Audio612577_playlist.json");
                            // Each PendingIntent takes its request code from a separate
                            // IdGenerator.next() call. PendingIntents that differ only in extras
                            // are matched by request code, so distinct codes keep one from
                            // replacing another.
                            PendingIntent intent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", intent);
                            intent = PendingIntent.getService(this, afterNotificationSelIntentId,
                                    playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (intent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item.uri, false, true, intent);
                                } else {
                                    Intent serviceIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            item.type.isLive();
                            // Stored before showDialog(3); onPrepareDialog reads it to start the
                            // matching fetch.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    // Write access to system settings is checked first; the storage-permission
                    // step follows, either now or after the settings screen returns.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(1, itemIndex);
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;
                }
                case 16: {
                    // Pause, stop and restart act only on the row that is the current track of the
                    // service's playlist, and only when that playlist equals this one.
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (isThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (isThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        // Restart seeks the playing track to 0 and resets its stored progress. For
                        // any other row only the stored progress is reset, and only while the
                        // cache service is bound. The rows redraw when anything changed.
                        if (isThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            dirty = true;
                            if (cacheService != null)
                                cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Needs a bound cache service; there is no intent fallback here.
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                // The share text falls back to "listening to <app name>" when the
                                // track gives none.
                                String status = buildNowPlayingText(item);
                                if (status.length() == 0)
                                    status = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, fallbackSourceId));
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", status);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dialog 2 is the track-info dialog. Its view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position, and closing it by OK or cancel
     * clears showingTrackInfo. Dialog 3 is the indeterminate progress dialog shown while info is
     * fetched.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        if (shareButtonEnabled) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(2);
                if (shareButton != null) {
                    shareButton.setShowAsAction(2);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads an ad into the same container used in onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout anchor = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, anchor);
    }

    /**
     * Stops the metadata fetch and the blink timer and drops the service reference, so later
     * callbacks find no service on this instance.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text when the service has a track,
     * ignoring the no_track text and appending the url. Otherwise it uses this playlist's current
     * item, and empty text becomes "listening to <app name>". The shuffle items leave handled
     * false, so the base class also sees them; the repeat items count as handled only when there
     * is a playlist.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        switch (id) {
            default:
                break;
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    status = audioService.getNowPlayingText();
                    if (status == null || status.length() <= 0 || status.equals(getString(R.string.no_track)))
                        status = "";
                    else
                        status = getString(R.string.listening_to, status);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (status.length() > 0)
                            status += " ";
                        status += item.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        status = buildNowPlayingText(item);
                    }
                }
                if (status.length() == 0)
                    status = getString(R.string.listening_to,
                            AppInfo.getAppName(this, fallbackSourceId));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so refreshList can
                // scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so it is up to date when the screen returns.
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * For dialog 2, each section (heading, divider, text) is shown only when its field is
     * non-empty, and the title falls back to the track_has_no_title string. For dialog 3, it
     * starts the fetch that matches pendingTrackInfoItem, and the callbacks end in showTrackInfo;
     * with no pending item, TrackInfoErrorTask is posted.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                View titleLine = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                titleLine = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoAlbum);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                titleLine = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoYear);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                titleLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoShoutcast);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                titleLine = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleLine != null)
                        titleLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoDescription);
                        artistView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (titleLine != null)
                        titleLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null)
                if (pendingItem.type.isLive()) {
                    if (!hasNewHtml(pendingItem.uri)) {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        trackInfoTask = new MetadataTask2(new ShowTrackInfoCallback(this, pendingItem));
                        ((MetadataTask2) trackInfoTask).execute(pendingItem.uri);
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, pendingItem);
                    // Assets are opened as file descriptors, with the playlist folder as a prefix
                    // when one is set. An IOException clears the fetch and posts ShowTrackInfoTask
                    // instead. Other tracks are read from their uri by StreamInfoTask.
                    if (pendingItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(uri));
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackInfoTask(this, pendingItem));
                        }
                    } else {
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) trackInfoTask).execute(pendingItem.uri);
                    }
                }
            else if (handler != null)
                handler.post(new TrackInfoErrorTask(this));
        }
    }

    /**
     * Checks the radio item that matches the stored modes. Sequential checks "shuffle off" and
     * every other shuffle mode checks "on"; one-track and all-tracks check their own items, and
     * anything else checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu smm = shuffleModeMenuItem.getSubMenu();
            if (smm != null) {
                MenuItem checkMenuItem;
                ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkMenuItem = smm.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        checkMenuItem = smm.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (checkMenuItem != null)
                    checkMenuItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu rmm = repeatModeMenuItem.getSubMenu();
            if (rmm != null) {
                MenuItem checkMenuItem;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                        checkMenuItem = rmm.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkMenuItem = rmm.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkMenuItem = rmm.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (checkMenuItem != null)
                    checkMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 for the stored index. An empty result array,
     * as when the request is interrupted, counts as denial. The pending pair is cleared after
     * every code, including ones passed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, result);
                break;
            case 1: {
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingSoundType, 1);
                break;
            }
            case 2: {
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingSoundType, 2);
                break;
            }
            case 3: {
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(pendingSoundType, 4);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and follows the manager's
     * status. EXPANDED runs the expansion again, SAVED reloads the file with the 86400000 ms
     * limit, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio612577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll position is read off the view only
     * while the info dialog is showing; otherwise no scroll key is written and onCreate restores
     * 0.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. bindRequested is set first, so a second
        // onStart or a playTrack call does not bind again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The service's playback broadcasts are received only between onStart and onStop,
            // through the local broadcast manager.
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // cacheBound holds bindService's result; a refused bind leaves it false, so the next
        // onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Draws the controls now; the connection callback refreshes them again once the service is
        // connected.
        refreshPlaybackState();
    }

    protected void onStop() {
        super.onStop();
        // Saves the playlist on stop, unless the manager is already saving or expanding one.
        if (playlistExpandable && !Audio612577_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when a bind was only requested, since the bindService call already
        // registered the connection. Both flags reset so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the view references makes the next lookups find fresh views.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    //endregion callbacks

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primaryTextSwatch) {
        // -1 means there is no swatch, and the controls keep their background. The text swatch
        // goes to applyThemeColors, where -1 again means the theme colour.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null)
                playControls.setBackgroundColor(this.toolbarSwatch);
        }
        applyThemeColors(primaryTextSwatch);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Inflates audio_main, which must hold the controls stub, the recycler and the ad container
     * that onCreate looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs on a background thread and reads the playlist, service and cache service through the
     * activity field set by syncCache. onPostExecute redraws the rows only when doInBackground
     * reports a change and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio612577 activity;

        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected final void onCancelled() {
        }

        protected final Boolean doInBackground(Void... instances) {
            int listSize;
            boolean updated = false;
            // Local copies of the activity's fields; the loop keeps using these even if the
            // activity changes its fields meanwhile.
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if (list != null && activity.cacheService != null) {
                // With saving disabled, isPresent is always false below: saved entries are marked
                // unsaved and downloaded ones are reset to NONE.
                boolean saveDownloads = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
                boolean inPlaylist;
                AudioItem current;
                if (player != null) {
                    inPlaylist = list.isSameAs(player.getPlaylist());
                    // When the player is on another playlist, the current track is
                    // AudioItem.empty(), so no row counts as current.
                    current = inPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    listSize = list.size();
                    // Cancellation is checked before each row and ends the loop immediately.
                    for (int ix = 0; ix < listSize; ix++) {
                        if (!isCancelled()) {
                            AudioItem cmpTo = list.getItem(ix);
                            if (cmpTo != null) {
                                String uri = cmpTo.uri;
                                boolean currentItem = cmpTo.isSameTrack(current);
                                if (activity.cacheService.hasItem(uri)) {
                                    boolean isPresent;
                                    CacheItem item = activity.cacheService.getItem(uri);
                                    // A saved entry whose file is gone loses its saved mark. A
                                    // DOWNLOADED entry becomes saved when its file exists and
                                    // otherwise goes back to NONE; for example, a DOWNLOADED entry
                                    // with an empty path goes to NONE.
                                    if (item.saved) {
                                        isPresent = saveDownloads && activity.cacheService != null
                                                && item.path != null && item.path.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.path)).exists();
                                        if (!isPresent) {
                                            activity.cacheService.setItemSaved(uri, false);
                                            updated = true;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        isPresent = saveDownloads && activity.cacheService != null
                                                && item.path != null && item.path.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.path)).exists();
                                        if (isPresent) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                    // prevState comes from the entry fetched at the top of this
                                    // row. Queued entries start downloading when auto-download is
                                    // on and the track is cacheable and not live. PLAYING or
                                    // STREAMING entries that are not the player's current track
                                    // become STOPPED.
                                    CacheItem.CacheState prevState = item.state;
                                    if (queueDownloads && prevState == CacheItem.CacheState.QUEUED) {
                                        if (cmpTo.isCacheable() && !cmpTo.type.isLive())
                                            activity.cacheService.downloadFile(cmpTo.uri);
                                    } else if (prevState == CacheItem.CacheState.PLAYING
                                            || prevState == CacheItem.CacheState.STREAMING)
                                        if (!inPlaylist || !currentItem) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                }
                                // The player's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped player leaves it
                                // unchanged.
                                if (inPlaylist && currentItem)
                                    if (player.isPlaying()) {
                                        if (player.isStreaming())
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        else
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    } else if (player.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                            }
                        } else
                            break;
                    }
                } else {
                    // Without a player only the file checks run, and play states are left alone.
                    listSize = list.size();
                    for (int ix = 0; ix < listSize; ix++) {
                        if (!isCancelled()) {
                            AudioItem cmpTo = list.getItem(ix);
                            if (cmpTo != null) {
                                String uri = cmpTo.uri;
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem item = activity.cacheService.getItem(uri);
                                    if (item.saved) {
                                        boolean isPresent = saveDownloads && activity.cacheService != null
                                                && item.path != null && item.path.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.path)).exists();
                                        if (!isPresent) {
                                            activity.cacheService.setItemSaved(uri, false);
                                            updated = true;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPresent = saveDownloads && activity.cacheService != null
                                                && item.path != null && item.path.length() > 0
                                                && new File(activity.cacheService.getItemPath(item.path)).exists();
                                        if (isPresent) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        } else
                            break;
                    }
                }
            }
            return updated;
        }
    }

    //region inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist. State changes
         * update the buttons, blink, seek bar and title, then redraw the rows. Position changes
         * move the bar, text changes set the title, and errors show their message in the title.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws for anything else,
                // including null.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the blink; Preparing, Playing and Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int pos = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. When the service is stopped and the title
                // is not the no_track text, the text is blanked so the old title does not come
                // back.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
                return;
            }
            if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
                String errmsg = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (errmsg != null)
                    setTrackTitle(errmsg);
                return;
            }
        }
    }

    /**
     * Registered in onStart for the status-change, downloaded and deleted cache broadcasts, which
     * are all handled the same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // A track's offline state changed: the rows show it.
            if (recyclerView != null && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    // Starts a CacheSyncTask, which reconciles the offline states with the files and the player
    // and redraws the list when one changed.
    private void syncCache() {
        // The task keeps the activity in a field, set before execute so that doInBackground can
        // read it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action))
                if (!"com.lorrerel.klash.SetRingtoneService.ERROR".equals(action))
                    return;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. LOADED and EXPANDED both take the manager's playlist, apply the
         * stored modes, sync it with the service and refresh the list and icons. LOADED also saves
         * the playlist back and refreshes the playback state; EXPANDED stops the spinner.
         * NOT_LOADED falls back to expanding from resources, SAVED is ignored, and of the errors
         * only ERROR_EXPANDING stops the spinner.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the old playlist before it is replaced: it is true
                // when the service has no playlist or holds an equal one. It only hands the new
                // playlist to the service; nothing starts playing.
                boolean autoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        autoPlay = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio612577_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused && blinker != null)
                        blinker.start();
                }
            } else if ("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        autoPlay = true;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio612577_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.lorrerel.klash.Audio612577.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusEnum = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                    if (statusEnum != null) {
                        // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusEnum);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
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
    }

    /**
     * Carries the service's position into a newly loaded playlist and then hands that playlist to
     * the service. When the service's playlist is in a different order but is the same list, the
     * current index comes from the service. That is its own index if the slot still holds the
     * playing item; otherwise the playing item is looked up with indexOf, then with indexOfUri.
     * Example: the service plays the track at index 3 of its shuffled order, which sits at 7 in
     * the new list, so the new list's index becomes 7.
     */
    private void syncPlaylistWithService(Playlist mgrPlaylist) {
        if (audioService != null && mgrPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.seedRandom();
                // Both callers assign the new playlist to the playlist field first, so this
                // compares the service's playlist with the new one. A service playlist that is not
                // the same list ends the method here, and both playlists stay as they are.
                if (!svcPlaylist.hasSameOrder(playlist)) {
                    if (!svcPlaylist.isSameAs(mgrPlaylist))
                        return;
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    boolean sameItem = currentIndex != -1 &&
                            AudioItem.isSameTrack(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem());
                    if (!sameItem) {
                        AudioItem selectedAudioItem = audioService.getCurrentItem();
                        if (selectedAudioItem != null) {
                            currentIndex = mgrPlaylist.indexOf(selectedAudioItem);
                            if (currentIndex == -1)
                                currentIndex = mgrPlaylist.indexOfUri(selectedAudioItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    if (mgrPlaylist.isValidIndex(currentIndex))
                        mgrPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied, and below the service receives the new playlist even
                // when it held none before.
                mgrPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(mgrPlaylist);
            audioService.startIndex = 0;
        }
    }
    //endregion inner classes
}
