/*
 * Runs a track-list screen with a control bar that binds to AudioService for playback and to
 * AudioCacheService for offline copies. The track list is either built straight from resource
 * arrays or, when those arrays make it expandable, loaded or expanded by the
 * Audio612572_PlaylistManager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them; the playback connection then reconciles the activity's playlist
 * with the service's and runs any pending autoplay. Per-track context menu entries drive
 * set-as-ringtone (through a write-settings and storage-permission chain), sharing, downloads and
 * a track-info dialog whose metadata fetch starts in onPrepareDialog. Shuffle and repeat modes are
 * saved in SharedPreferences and copied onto both the activity's and the service's playlist.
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

public class Audio612572 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Id given to every playlist this activity builds: the one built from resource arrays in
     * onCreate and the empty one handed to the manager before an expand.
     */
    private static final String PLAYLIST_ID = "Audio612572/playlist_1055539_841869_612572";
    /**
     * File name the playlist manager reads and writes. The same name goes out with the load,
     * expand and save intents and with the load intent attached to download-and-listen, so all of
     * them refer to one stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio612572_playlist.json";
    /**
     * Maximum age passed to loadPlaylist: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. onCreate
     * passes 0 instead while track info is shown or being fetched.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    // Dialogs
    private static final int DIALOG_TRACK_INFO_2 = 2;
    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, and onPrepareDialog fills the
     * info dialog or starts the metadata fetch each time the dialog is shown.
     */
    private static final int DIALOG_SEARCHING_FOR_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as request.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int SET_AS_RINGTONE_MENU_ITEM = 1;
    /**
     * Group ids 1, 2 and 3 also serve as the request codes that onContextItemSelected passes to
     * requestStorageAndSetAs and that onRequestPermissionsResult switches on: 1 ringtone, 2
     * notification, 3 alarm. The menu item id carries the track index, not the action.
     */
    private static final int SET_AS_NOTIFICATION_MENU_ITEM = 2;
    private static final int SET_AS_ALARM_MENU_ITEM = 3;
    private static final int SHARE_APP_MENU_ITEM = 4;
    private static final int TRACK_INFO_MENU_ITEM = 6;
    private static final int DOWNLOAD_AND_LISTEN_MENU_ITEM = 11;
    private static final int DOWNLOAD_MENU_ITEM = 12;
    private static final int STOP_DOWNLOAD_MENU_ITEM = 13;
    private static final int LISTEN_MENU_ITEM = 14;
    private static final int RESTART_MENU_ITEM = 15;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int REWIND_MENU_ITEM = 18;
    private static final int DELETE_DOWNLOADED_FILE = 19;

    /**
     * Static, so all instances share it; isParentReachable asks it whether this activity's parent
     * can be reached, passing the fixed key shown there.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background colour reported by onToolbarSwatchReady; it is painted onto the music controls
     * bar and stays unset while the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved and
     * restored with the instance state, and compared with the no_track string to decide whether
     * service text may overwrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and set to null in onDestroy.
     * Every use checks it for null, because the binder's reference can also yield null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and to true on connection; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running background reconciliation started by syncCache; onStop cancels it so it stops
     * touching the cache service after unbinding.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Root of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is reset to 0 for each new info, saved across
     * recreation, and reapplied by a post after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Info dialog fields written by fillTrackInfo and restored from saved state. fillTrackInfo
     * sets artist, album and year to empty strings, so onPrepareDialog hides those sections unless
     * restored state holds text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null from the context-menu choice until a
     * listener result or a cancel, and it is saved as a parcelable so that a recreated activity
     * can show the searching dialog again and restart the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in progress; cancelled with interruption when the searching dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live item's uri by hasNewHtml: when they are equal, onPrepareDialog skips
     * the fetch and shows empty info. Volatile because the fetch listeners may touch it from a
     * worker thread; it is saved in the instance state.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays call for expansion through the playlist manager; only then
     * does onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;        // TRUE means the list is loading and track needs to start playing when ready
    // Indicates if the activity is currently being paused for such reasons as rotation.
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null when the menu has not been created or the entry
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshing ran before the menu item existed; onCreateOptionsMenu then
     * installs the spinner. It is also saved so that a spinner survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; set only for expandable playlists, since
     * refreshing means expanding again.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is on screen; both of the dialog's dismissal paths clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * List shown in the recycler. It can be replaced by the service's own instance when both
     * describe the same list, so changes on one object are then seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTaskHolder playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId; it is passed back to
     * AppInfo.getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Pending set-as request kept across the permission dialogs and the settings screen. -1 in
     * both fields means nothing is pending; every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Reread from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tints; applyThemeColors replaces them from the toolbar theme or the swatch callback
     * before the controls are tinted.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called but the connection may not have arrived yet. It keeps
     * onStart from binding twice and makes onStop unbind even before the connection arrives.
     */
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the blink; flipped on each timer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; metadata callbacks post through it so the
     * dialog work runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;     // Used to automatically play a specified track during activity startup

    /**
     * Once the playback service connects, this caches the service, refreshes the control bar and
     * then reconciles playlists. If the service holds an equal list, the activity adopts the
     * service's instance; if the service has no list, it receives the activity's. Pending autoplay
     * runs last, so it plays from whichever list won.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder handed back by the service is cast to ServiceBinder, whose reference
            // yields the service instance or null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track of this list shows as a blinking current time.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist currentPlayingList = audioService.getPlaylist();
                if (currentPlayingList != null && currentPlayingList.size() != 0)
                {
                    // When the service holds a different, non-empty list, nothing is exchanged
                    // here: the service keeps playing its own list and the activity keeps showing
                    // its own.
                    if (playlist.isSameAs(currentPlayingList))
                    {
                        // Same playlist so use the one the service already has
                        playlist = currentPlayingList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter displayAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (displayAdapter != null)
                            displayAdapter.setPlaylist(currentPlayingList);
                    }
                }
                else
                {
                    // The service has no playlist yet so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic pending flag,
                // which starts track 0. Both are cleared so that a later reconnection does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons follow the saved preferences rather than either playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops; audioService keeps its last reference, so null checks on
            // audioService alone do not detect a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at the shared cache file and entries from
     * this activity's own cache file are merged into it before syncCache runs, so the
     * reconciliation sees the merged state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612572_cache.dat");
            // Reconciliation runs on an AsyncTask; its result only redraws the list.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Loader reference dropped together with the connection.
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The blink cannot run before the time view has been looked up once; until then each
            // tick does nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current-time label once per second. It reposts itself only
     * while the service reports playing, so a pause or stop ends the chain; refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                final int MILLISECS_PER_SEC = 1000;
                if (seekBar != null)
                {
                    // A position of -1 means the service has none to report, and the label shows
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        // ProgressBar clamps progress to its range, so -1 leaves the bar at its
                        // start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The same Runnable instance is reposted, so removing callbacks for
                    // progressTicker would stop it.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, MILLISECS_PER_SEC);
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", album "Live" and artist "Band" give "Song
     * (Live, Band)". An item without a title uses its uri instead. The result is wrapped in the
     * listening_to string only when it is not empty.
     */
    private String describeItem(AudioItem item)
    {
        String name = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean HAS_ALBUM = album != null && album.length() > 0;
                final boolean HAS_ARTIST = artist != null && artist.length() > 0;
                final boolean HAS_YEAR = year != null && year.length() > 0;
                // With album missing: title "Song", artist "Band" and year "1999" give "Song
                // (Band, 1999)". With none of the three, the title stays bare and no parentheses
                // are added.
                if (HAS_ALBUM || HAS_ARTIST || HAS_YEAR)
                {
                    title += " (";
                    if (HAS_ALBUM)
                    {
                        title += album;
                        if (HAS_ARTIST)
                            title += ", " + artist;
                        if (HAS_YEAR)
                            title += ", " + year;
                    }
                    else if (HAS_ARTIST)
                    {
                        title += artist;
                        if (HAS_YEAR)
                            title += ", " + year;
                    }
                    else if (HAS_YEAR)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // When hasUrl() is true, the uri is appended after a space.
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                name = title;
            }
            else
            {
                // Without a title the uri is used alone; hasUrl is not consulted on this path.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    name = item.uri;
            }
        }
        // An empty result is returned as is, so callers can detect it and substitute the app name.
        return name.length() > 0 ? getString(R.string.listening_to, name) : name;
    }

    /**
     * Stores the pending request first, because the dialog and the system prompt finish later in
     * callbacks. Without permission it shows a rationale dialog or asks the system directly;
     * onRequestPermissionsResult then finishes the job. With permission already granted it calls
     * setSoundAs at once and clears the pending state.
     */
    private void requestStorageAndSetAs(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        final String WRITE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, WRITE_PERMISSION) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_PERMISSION))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showChoiceDialog passes this one listener to both buttons, so the button
                        // id decides between asking and giving up.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read rather than the parameter, since the click
                                // arrives after this method has returned.
                                ActivityCompat.requestPermissions(Audio612572.this, new String[] { WRITE_PERMISSION }, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later grant from
                                // elsewhere cannot act on a stale track index.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here; onRequestPermissionsResult reads
            // permissionTrackIndex and then clears both.
            ActivityCompat.requestPermissions(this, new String[] { WRITE_PERMISSION }, requestCode);
            return;
        }
        // Reached only with storage permission already granted; the request code chooses the
        // RingtoneManager type.
        switch (requestCode)
        {
            case 1:
                setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored list with the given maximum age. The
     * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.lorrerel.klash.Audio612572.PlaylistManager.action.LOAD", null, this, Audio612572_PlaylistManager.class);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Converts the fetched stream metadata into the dialog fields. Null info, or the object
     * TrackInfo2.empty() returns (compared by reference), gives just the item title and no stream
     * block. Otherwise a non-empty stream title is appended after a blank line, for example
     * "Title", blank line, "Now Playing", and the stream block lists status, listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String newShoutcast;
        if (info != null && info != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            // status 0 selects the offline string and any other value the online one; the listener
            // counts and bitrate are formatted into localised strings.
            newShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            newShoutcast = "";
        }
        trackInfoShoutcast = newShoutcast;
        // These three are cleared on every fill, so values from an earlier track never remain
        // visible.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the metadata listeners, which may call it off the UI thread. The task and
     * item are cleared at once so that a recreation does not restart the fetch. The dialog swap is
     * posted to the UI handler: the searching dialog is removed, the fields are filled, the scroll
     * is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Repaints the shuffle toggle. SHUFFLE keeps the current drawable and tints it with the accent
     * colour; every other mode restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. When the service's list
     * has the same content as the activity's, which includes the case where both are one adopted
     * object, only the activity's list is shuffled, so a shared list is not shuffled twice. The
     * mode is then saved and the toggle repainted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may still hold another screen's list; it takes the mode as well.
        Playlist shufflePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (shufflePlaylist != null)
        {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !shufflePlaylist.isSameContent(playlist)))
                shufflePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode read, as in
                // onClick, sees the new value.
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * Repaints the repeat toggle: OFF shows the plain icon with the inactive tint, ONE_TRACK the
     * repeat-one icon with the accent tint, and ALL_TRACKS the plain icon with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's list only has its
     * field set; the saved preference is what the icons and menus read later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * The same listener serves both buttons, so callers switch on the button id; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Built with the support AlertDialog and shown at once; the dialog is not kept, so it is
        // not restored after recreation.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when the service is playing and its list is this activity's
     * list. Example: with the service playing another screen's list, playing=true still leaves the
     * play button visible. The buttons are looked up lazily because this can run before onCreate
     * has stored them.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Translates the stored cache path into a file location through the cache service and checks
     * that the file exists. It returns false when the cache service is not bound or the path is
     * empty.
     */
    private boolean isCachedFileAvailable(String cachePath)
    {
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getItemPath(cachePath)).exists();
    }

    /**
     * Null counts as nothing new; any other value counts as new unless it equals lastHtml exactly.
     */
    private boolean hasNewHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * Used when the app lacks the system write-settings permission, which setting a ringtone
     * needs. A positive answer opens the system screen for this package, and onActivityResult
     * continues into the storage step when the permission was granted.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The data uri names this app's package, so the settings screen opens on
                        // its entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorrerel.klash"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the track the service is playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the new list to playlist before calling, so playlist and newPlaylist
        // are the same object here; the order check below therefore compares the service's list
        // with the newly loaded one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                // Random state is seeded before any order comparison or later shuffle.
                Playlist.seedRandom();
                // With the same order, the new list's current index is left as loaded. With a
                // different order, the index is repaired only if the service's list is the same
                // list; otherwise the method returns without handing anything over.
                if (!playingPlaylist.hasSameOrder(playlist))
                {
                    if (!playingPlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is reused only if it still points at the item the
                    // service is playing. Example: the index is 3 but the service plays a
                    // different track, so that track is searched for in the new list.
                    int listIndex = playingPlaylist.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.isSameTrack(playingPlaylist.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Lookup is by item first and by uri second; a miss leaves -1, which
                            // isValidIndex rejects, so the current index stays unchanged.
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1)
                                listIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex))
                        newPlaylist.setCurrentIndex(listIndex);
                }
                // Copying the service's state lets saveListState store the real player state with
                // the list.
                newPlaylist.playerState = audioService.getState();
            }
            // The hand-off replaces the service's list with the activity's object, so later
            // changes to playlist reach the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so that a new message replaces the previous one instead of queuing
     * behind it. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created on first use, with empty text that is replaced below.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent and inactive colours and tints the control bar. -1 means no colour was
     * supplied, and the accent is taken from the text colour of the toolbar theme. If the theme
     * attribute is missing, the accent keeps its previous value. The inactive colour is derived
     * from the accent through the toolbar theme, or equals the accent when there is no theme.
     */
    private void applyThemeColors(int newAccentColor)
    {
        if (newAccentColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                accentColor = newAccentColor;
            }
        }
        else
        {
            accentColor = newAccentColor;
        }
        // Set to the accent first so it has a value when the theme lookup below returns 0.
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), accentColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own toast and stops. On
     * success it starts SetRingtoneService with the item, the folder and the type; the service
     * answers through broadcasts to SetRingtoneReceiver.
     */
    private void setSoundAs(int trackIndex, int settingType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    // Live streams have no file to assign, so they are refused for all three sound
                    // types.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(settingType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot ring; notification and alarm sounds are
                    // still allowed.
                    if (!hasPhoneService() && settingType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", settingType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(settingType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and skips the text when the layout has no such view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts playback of one row. The activity's list moves its cursor first, and the row's item
     * is taken from the adapter. The list is handed to the service, and a play intent carrying the
     * index starts it. Nothing happens when the row or the service is missing.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The adapter shows the same playlist object, so the index refers to the same item in
        // both.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action name and class come from the service instance rather than constants.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi treat the title as unset and fill
            // it from the service's now-playing text.
            titleView = null;
            // After a disconnect the service is rebound with the same intent, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localised name of a RingtoneManager type for the error toasts; any other type throws, and
     * the callers pass only the three supported ones.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. An empty list
     * carrying the id, the saved modes and this class's name is published through the manager's
     * static setter first, so the expand can use those settings. The resource ids go out as
     * extras, with a request to save afterwards. The spinner starts, and a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        // The application context keeps the intent independent of this activity instance.
        Intent initIntent = new Intent("com.lorrerel.klash.Audio612572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612572_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();
        Audio612572_PlaylistManager.setCurrentPlaylist(builder.build());
        initIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612572_track_files);
        initIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612572_track_titles);
        initIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612572_track_descriptions);
        initIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612572_track_types);
        initIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        initIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(initIntent);
        startRefreshing();
    }

    /**
     * Shows the current playlist and then runs any pending autoplay. The first call creates the
     * adapter with this activity as item, click and menu listener; later calls swap the list into
     * the existing adapter, so scroll state and row views are reused. The list then scrolls back
     * to the row saved by saveListState.
     */
    void refreshList()
    {
        if (recyclerView == null)
            return;
        // A missing adapter means this is the first call since onCreate.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612572));
        }
        else
        {
            PlaylistAdapter displayAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (displayAdapter != null)
                displayAdapter.setPlaylist(playlist);
        }

        // Uses this activity's own preferences file, separate from the mode preferences in
        // getAudioPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Pending autoplay starts only while the service is stopped, or is paused on a
                // different list. That keeps it from restarting the track a reconnect has just
                // resumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending start the method returns before clearing the flag, leaving it
                // unchanged.
                if (!autoPlayPending)
                    return;
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(0);
            }
            // Cleared even when the service state above prevented a start, so the request is not
            // retried.
            autoPlayPending = false;
        }
    }

    /**
     * Modes are stored in a preferences file under a fixed name, separate from the list position
     * kept in getPreferences.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing has been stored. The fallbacks to the playlist and then the
     * service run only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
        Playlist.RepeatMode repMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repMode = Playlist.RepeatMode.OFF;
        }
        return repMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for shuffle, with SEQUENTIAL as the default under the key
     * PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode savedMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (savedMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, as the scroll target
     * refreshList restores, plus the list's player state and current index. commit writes
     * synchronously; onPause and the refresh action call this.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION appears, for example, before layout or when every row is only partly
            // visible.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        // playerState was copied from the service by syncServicePlaylist, so it
                        // records what the service was doing.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service and the activity may hold different lists; all transport controls and state
     * broadcasts depend on this check.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE disables
     * ringtone features.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps a ProgressBar into the refresh menu item when it exists. Before the menu is created,
     * only a flag is set, and onCreateOptionsMenu applies it.
     */
    void startRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Used when playback stops, so the next track starts from a clean bar and label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Removes the spinner and clears the flag, so a recreated menu does not restart it.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshAnimating = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service is playing this list, it enables
     * seeking, sets the range and position and restarts the one-second ticker while playing.
     * Otherwise it disables the bar, zeroes the times, shows no_track, stops blinking and redraws
     * the rows.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again each time because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when none is shown or it reads
                    // no_track, so an error message set by the receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // The ticker keeps updating the bar between position broadcasts.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; only user drags seek, and only
                // while this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls report fromUser false, so the ticker's
                        // own updates do not trigger seeks.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another list; rows are redrawn so none
            // of them keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the current list through the manager's static setter and asks the manager to write
     * it to the playlist file; the manager reports PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lorrerel.klash.Audio612572.PlaylistManager.action.SAVE", null, this, Audio612572_PlaylistManager.class);
        saveIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio612572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called when the current list is paused, from the service connection, the playlist receiver
     * and the state receiver.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Restores visibility so that a pause ending mid-blink does not leave the time hidden; it does
     * nothing until the time view has been looked up.
     */
    void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences, which remain the source of truth when the playlists
     * are replaced.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Tapping a row plays it through playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        // RecyclerView.NO_POSITION is -1, so clicks on rows without a position are ignored here.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id and
     * the action as its group id, which is how onContextItemSelected decodes the choice. Nothing
     * is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // The header is the track title; the track-info entry is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without telephony the ringtone entry is omitted, matching the refusal in setSoundAs.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(SET_AS_RINGTONE_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(SET_AS_NOTIFICATION_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(SET_AS_ALARM_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE_APP_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title string reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612572_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper with this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * request is pending, the flow continues to the storage-permission step; otherwise the pending
     * request is dropped. The result code is not used, since canWriteSettings is asked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields must be set, so an unrelated return from the settings screen
                // triggers nothing.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    requestStorageAndSetAs(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar taps. Play hands the activity's list to the service and plays its
     * current index, or 0 without a list. Pause and stop send the service's own actions. Prev and
     * next go to the service only when it plays this list; otherwise they only move the list's
     * cursor and redraw, without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        switch (v.getId())
        {
            // Play always makes the service switch to this activity's list, even if it was playing
            // another one.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the value used by every intent in this class that sets this
                    // extra.
                    intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.prev:
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // With nothing of this list playing, only the highlighted row moves.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL tells the list that the user moved the cursor rather than playback
                    // reaching the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast naming
            // the new state.
            case R.id.indicator_shuffle:
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the long-press menu choice; the item id is the track index and the group id is the
     * action. An index of -1 marks an item this class did not create, which goes to the
     * superclass. Every branch returns true, including when it had nothing to act on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // The searching dialog starts the fetch from onPrepareDialog, so storing the item first is
        // required.
        if (groupId == TRACK_INFO_MENU_ITEM)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    item.type.isLive();
                    trackInfoItem = item;
                    showDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                }
            }
            return true;
        }

        // Only the share and delete branches below use this intent variable.
        Intent intent = null;
        switch (groupId)
        {
            // For each set-as choice: with system settings writable the request goes straight to
            // the storage step; otherwise the write-settings dialog comes first and
            // onActivityResult resumes it.
            case SET_AS_RINGTONE_MENU_ITEM:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSetAs(1, index);
                    else
                        requestWriteSettingsAndSet(1, index);
                }
                return true;

            case SET_AS_NOTIFICATION_MENU_ITEM:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSetAs(2, index);
                    else
                        requestWriteSettingsAndSet(2, index);
                }
                return true;

            case SET_AS_ALARM_MENU_ITEM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStorageAndSetAs(3, index);
                    else
                        requestWriteSettingsAndSet(3, index);
                }
                return true;

            case SHARE_APP_MENU_ITEM:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String text = describeItem(item);
                            // An empty description falls back to the app name inside the same
                            // listening_to string.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Queues a download that plays the track when it finishes. The play request is wrapped
            // in an immutable PendingIntent, together with the playlist id, the manager's action
            // prefix, the title and a nested PendingIntent that reloads the playlist file, so the
            // service can rebuild the list without this activity. Live or non-cacheable items are
            // skipped.
            case DOWNLOAD_AND_LISTEN_MENU_ITEM:
            {
                if (playlist == null)
                    return true;
                AudioItem item = playlist.getItem(index);
                if (item == null || !item.isCacheable() || item.type.isLive())
                    return true;

                // PendingIntents are matched on the intent and request code but not on extras, so
                // fresh ids keep one download's intent from replacing another's.
                int requestCode = IdGenerator.next();
                Playlist listForIntent = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                if (listForIntent != null)
                    playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", listForIntent.id);
                // The manager's action prefix lets the service address this screen's playlist
                // manager.
                playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612572_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.lorrerel.klash.extra.TITLE", title);
                // The reload is built from the same file name as loadPlaylist.
                Intent loadIntent = Audio612572_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (pendingPlayIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Queue the download with an intent that plays the item when it is done
                if (audioCacheService != null)
                {
                    // With the cache service bound the download is queued directly; otherwise a
                    // DOWNLOAD intent starts the service with the same uri and autoplay
                    // PendingIntent.
                    audioCacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
                }
                else
                {
                    // Application context, so the service start does not depend on this activity.
                    intent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item.uri);
                    intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                    intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Plain download without autoplay; the same live and cacheable checks apply.
            case DOWNLOAD_MENU_ITEM:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLive())
                    {
                        // Direct call when bound, otherwise a DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item.uri);
                        intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Cancelling requires a bound cache service; without one the choice does nothing.
            case STOP_DOWNLOAD_MENU_ITEM:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;

            // Both entries replay the row from its start through playTrack.
            case LISTEN_MENU_ITEM:
            case RESTART_MENU_ITEM:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the row is the current track of the list the service
            // is playing; otherwise they do nothing.
            case PAUSE_MENU_ITEM:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case STOP_MENU_ITEM:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Rewinding the playing row seeks the player to 0 and resets the stored progress. Any
            // other row only has its stored progress reset in the cache service. The list is
            // redrawn when either happened.
            case REWIND_MENU_ITEM:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file directly when bound; otherwise a DELETE intent starts the
            // cache service.
            case DELETE_DOWNLOADED_FILE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        intent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorrerel.klash.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, sets up the
     * list and restores saved dialog and refresh state. It then chooses how the playlist arrives.
     * When the manager is idle, an expandable list is loaded from file with the result coming
     * later by broadcast, and any other list is built at once from resources and shown. When the
     * manager is busy, its pending broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612572_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain this RecyclerView; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel is replaced here.
        if (defaultColor == -1)
            defaultColor = AppInfo.getAppNameId(this);

        boolean hasTrackInfo;
        if (savedInstanceState != null)
        {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-progress fetch counts as track info, so the playlist load below uses a
            // zero maximum age as it does while the dialog is showing.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores a spinner request for onCreateOptionsMenu and decides whether the refresh
            // entry appears.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            hasTrackInfo = false;
        }

        // The autoplay request is read only on a fresh start, so a rotation does not replay the
        // track.
        Intent mainIntent = getIntent();
        if (mainIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
        }
        // The generic autoplay flag always starts cleared here; only autoPlayTrack can request a
        // start.
        autoPlayPending = false;

        // A load or expand already running will broadcast its result, so starting another one is
        // skipped.
        if (!Audio612572_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612572_track_types, R.array.Audio612572_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Only use the cached file when no track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? ONE_DAY_MILLISECS : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously with the saved modes and shown at
                // once; no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio612572_track_files,
                        R.array.Audio612572_track_titles, R.array.Audio612572_track_descriptions,
                        R.array.Audio612572_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On recreation these flags were restored from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio612572_track_types, R.array.Audio612572_track_files);
                needsRefresh = playlistExpandable;
            }
            // A running expand shows the spinner until its broadcast arrives.
            if (Audio612572_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are loaded into the content ad container; onDelayedAdLoad repeats this.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog wraps the inflated view and clears
     * showingTrackInfo when it is confirmed or cancelled. The searching dialog is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The view is kept in a field so onPrepareDialog can fill it each time the dialog is
            // shown.
            case DIALOG_TRACK_INFO_2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_SEARCHING_FOR_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling kills the fetch and removes the dialog, so the next
                        // showDialog creates it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the share action in the bar when enabled and keeps the refresh entry only when the
     * list can be refreshed; a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the bar and given the share icon.
        if (shareActionVisible)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so startRefreshing and stopRefreshing can swap its action
        // view.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshing();
        }
        else
        {
            // Clearing the field makes later spinner calls fall back to the flag.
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
     * Stops the fetch and the blink and drops the service reference; unbinding was already done in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Clearing the reference makes later callbacks skip service calls.
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles options menu choices. Items marked unprocessed fall through to the superclass, which
     * decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The list position is saved before the expand replaces the list, so refreshList can
            // scroll back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // The three repeat choices act only when a playlist exists and show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            // Shares the playing track when the service has one: its now-playing text, unless it
            // reads no_track, followed by its uri when hasUrl is true. Otherwise it shares the
            // description of the list's current item, and otherwise the app name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                // Example: with no playlist and nothing playing, text stays empty and the app name
                // is shared.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            }

            // The shuffle choices update the mode but report false, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                processed = true;
                break;

            default:
                processed = false;
                break;
        }
        // Unhandled items return whatever the superclass reports.
        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * The scroll position and player state are saved at every pause, so refreshList can restore
     * them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For the info dialog, copies the stored fields into the view, hiding each section whose text
     * is empty and restoring the scroll. For the searching dialog, starts the fetch that matches
     * the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_2)
        {
            // On restore the dialog may be prepared before the fields are valid; it is filled only
            // while marked as showing.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown or hidden together, so no empty
            // heading appears.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Only the description section restores the scroll, since it is the one that
                    // can be long.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the dialog lays out; before layout the
                        // scroll view cannot reach the offset.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_SEARCHING_FOR_TRACK_INFO)
        {
            // Showing the searching dialog starts the metadata fetch for trackInfoItem. Each path
            // ends in the track-info helpers (Audio612572StreamInfoListener, TrackInfoListener and
            // TrackInfoWithoutTags), which replace this dialog with the info dialog.
            final AudioItem item = trackInfoItem;
            // Live streams get stream metadata; assets are read through an asset file descriptor;
            // anything else is probed as a stream. Each path stores its task so that a cancel can
            // stop it.
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A live uri equal to lastHtml skips the network request and shows the dialog
                    // with empty info.
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataTask2 task = new MetadataTask2(new Audio612572StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new Audio612572TrackInfoListener(this, item);
                // Asset items are opened from the app's assets, inside the playlist folder when
                // one is set.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String fdName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fdName : fdName;
                        // AssetManager.openFd throws IOException for a missing or compressed
                        // asset, which the catch below handles.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // When the asset cannot be opened, the dialog still appears with the
                        // untagged info, built by the posted runnable.
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Audio612572TrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are read from their uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item, for example after the state was cleared, the dialog is removed in a
            // post so the removal runs after showDialog returns.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem modeItem = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int repeatMenuResourceId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatMenuResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(repeatMenuResourceId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request from requestStorageAndSetAs. Codes 1 to 3 call
     * setSoundAs with the pending track when the first result is granted; an empty result array,
     * as with an interrupted request, counts as denial. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes this class did
        // not issue.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return to this screen, an expandable list is brought up to date from the manager's stored
     * status: EXPANDED runs a new expand, SAVED reloads from file with a one-day maximum age, and
     * any other status leaves the list unchanged.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Lists built from resources have nothing to reload, so they skip this, including the ad
        // refresh.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio612572_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and refresh state that onCreate restores. The item being fetched is
     * saved only while a fetch is pending, and the scroll offset is read from the view only while
     * the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is captured here; otherwise the last stored value is kept in
        // the field but not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the local receivers for service,
     * ringtone, playlist and cache broadcasts. Each registration is skipped when its receiver
     * already exists, so a second onStart without onStop does not register twice. The control bar
     * is then refreshed from whatever state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player preference may have changed while the screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action; playTrack uses the play action when it has to rebind.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // bindService returns false when the service cannot be bound, and the flag then stays
        // false so onStop does not unbind it.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Runs before the connection arrives; onServiceConnected refreshes again with the service.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters every receiver and clears cached views and
     * the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // A save while the manager is busy would race with its own write, so it is skipped.
        if (playlistExpandable && !Audio612572_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStartRequested covers a bind whose connection has not arrived yet, which must
        // still be unbound.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the next refresh looks them up again in case the layout changed.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Receives the toolbar colours. A background of -1 means none was supplied and leaves the bar
     * unchanged; the foreground colour, possibly -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // A -1 foreground makes applyThemeColors fall back to the theme's text colour.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout that supplies every view id this class looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone-set and error broadcasts; both branches currently do nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lorrerel.klash.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * list with the saved modes, sync it into the service and redraw. NOT_LOADED starts an expand,
     * and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: true when the service exists and holds
                // either no list or one equal to the current one. Example: a null service, or a
                // service playing another screen's list, gives false.
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    isPlaying = false;
                // Saved modes override those stored with the loaded list, so the preferences stay
                // the single source.
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio612572_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncServicePlaylist reads the playlist field, which now holds the loaded
                    // list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // Save again in case a refresh changed the saved playlist in the meantime
                    savePlaylist();

                    // Hands the list over again so the service plays the adopted object.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
                return;
            }
            // No stored list could be loaded, so one is built from the resource arrays.
            if ("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED without saving again, since the expand was asked to save;
            // the spinner stops afterwards.
            if ("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    isPlaying = false;
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio612572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when the manager supplied no list.
                stopRefreshing();
                return;
            }
            if ("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorrerel.klash.Audio612572.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra carries a PlaylistStatus name; valueOf throws for a name with no
                // matching constant.
                String statusText = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Only expand failures change the UI, since only an expand shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for status, downloaded and deleted broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's offline state changed: the rows show it.
            if (recyclerView != null && recyclerView.getAdapter() != null)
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
        // The activity reference must be set before execute, since doInBackground reads it on the
        // worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Mirrors playback broadcasts into the control bar, but only while the service is playing this
     * activity's list, so another screen's playback leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked before the action, so every action is ignored while another list plays.
            if (!isPlayingPlaylist())
                return;
            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                // The state name arrives as a string extra and is turned back into the enum.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing already shows pause and a zeroed position before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopping clears the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes the whole bar, which also restarts the position ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Pausing shows play and starts the blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The broadcast position updates the bar between ticker runs; 0 is used when the extra
            // is missing.
            if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track. Non-empty text while the service is stopped becomes
            // empty, unless the title already reads no_track.
            if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Track changes need no handling here; the state and text broadcasts cover them.
            if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorrerel.klash.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message.
                String errorText = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    // Synchronizes the cache state of every playlist item with the cache service
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by syncCache before execute; the task reads every field through it.
         */
        Audio612572 activity;

        /**
         * Reconciles each item's cache entry with the files on disk and with the player, off the
         * UI thread, and reports whether any entry changed. With a service, it also starts queued
         * downloads and fixes playing and paused marks; without one, only saved and downloaded
         * entries are reconciled.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Both loops check isCancelled on every item, so onStop's cancel stops the walk early.
            if (playlist != null && activity.audioCacheService != null)
            {
                // The preferences are read once, so one pass uses consistent settings.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // When another list is playing, currentItem is AudioItem.empty(), and the
                    // playingNow checks below keep this list's rows from being marked as playing.
                    boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingNow ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String audioUri = item.uri;
                        boolean isSameItem = item.isSameTrack(currentItem);
                        // Items the cache service has never seen are skipped here, but the current
                        // item can still be marked below.
                        if (activity.audioCacheService.hasItem(audioUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                            // A saved entry is unsaved when caching is off or its file is gone.
                            if (cacheItem.saved)
                            {
                                // A saved item whose file is gone is no longer saved
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)))
                                {
                                    activity.audioCacheService.setItemSaved(audioUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is promoted to saved when its file exists;
                                // otherwise it is reset to NONE.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                    activity.audioCacheService.setItemSaved(audioUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on and
                            // the item is cacheable and not live.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLive())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingNow || !isSameItem))
                            {
                                // Any row still marked as playing or streaming that is not the
                                // current track is set to STOPPED.
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Make sure the cache service knows about the item being played
                        if (playingNow && isSameItem)
                        {
                            // The current track's entry is marked STREAMING or PLAYING to match
                            // the service, or PAUSED; other player states change nothing.
                            if (audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(audioUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the saved and downloaded checks run; entries in any
                    // other state are left unchanged.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String audioUri = item.uri;
                        if (activity.audioCacheService.hasItem(audioUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                            // A saved entry whose file is present is kept with no change recorded.
                            if (cacheItem.saved)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                    continue;
                                activity.audioCacheService.setItemSaved(audioUri, false);
                            }
                            else
                            {
                                // Entries that are neither saved nor downloaded are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                    activity.audioCacheService.setItemSaved(audioUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The isCancelled check stops a redraw after onStop has cancelled the task.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
