/*
 * Runs an audio playlist screen: it gets a Playlist from resource arrays or from
 * Audio612579_PlaylistManager, lists it in a RecyclerView, and drives playback through intents to
 * a bound AudioService. AudioCacheService tracks offline copies, which CacheSyncTask reconciles
 * with the list and the player. Receivers registered in onStart and removed in onStop carry
 * player, cache and manager events back to the views; player events count only while the service
 * holds a playlist that isSameAs the local one. Shuffle and repeat modes live in private
 * preferences and are copied into the local playlist and the service. Context-menu actions set
 * sounds, share text and open a track-info dialog.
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

import com.lorrerel.klash.AudioService.PlayerState;
import com.lorrerel.klash.CacheItem.CacheState;
import com.lorrerel.klash.Playlist.AdvanceReason;
import com.lorrerel.klash.Playlist.PlaylistBuilder;
import com.lorrerel.klash.Playlist.PlaylistSource;
import com.lorrerel.klash.Playlist.RepeatMode;
import com.lorrerel.klash.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so the adapter can report row clicks and build each
 * row's context menu, and all music-control buttons share one onClick handler. The activity keeps
 * its own playlist field and, once bound, compares it with the service's playlist through
 * isSameAs() to decide whether broadcasts and controls apply to this screen.
 */
public class Audio612579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static final String ANALYTICS_ACTIVITY_TYPE         = "Audio";
    /**
     * Name of the file the playlist manager loads from and saves to; loadPlaylist, expandPlaylist,
     * savePlaylist and the download-and-play load intent all pass this same name.
     */
    private static final String PLAYLIST_MANAGER_MANIFEST_FILE  = "Audio612579_playlist.json";
    /**
     * Intent extra read only on a fresh start (no saved state) to pick a track index that starts
     * playing once both the service and the playlist are ready.
     */
    private static final String AutoPlayTrack                   = "AutoPlayTrack";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each key must
     * match between the two, or the restored dialog and status fields come back null or false.
     */
    private static final String SHOWING_TRACK_INFO_STATE        = "ShowingTrackInfo";
    private static final String LAST_BAD7HTML_STATE             = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_STATE        = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE          = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE          = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE         = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE           = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE      = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE    = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_STATE        = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE               = "StatusText";
    private static final String REFRESH_ACTION_PENDING_STATE    = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE       = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_STATE       = "PlaylistIsExpandable";
    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row,
     * written by savePlaybackPosition and read by refreshPlaylistView to scroll back.
     */
    private static final String KEY_RECYCLER_CURRENT_POSITION   = "listIndex";
    /**
     * The two mode keys go into the named file from getPrefs() as enum names and are parsed back
     * with valueOf; the player-state and current-track keys below are written to the activity's
     * own preferences by savePlaybackPosition.
     */
    private static final String PREFS_KEY_PLAYLIST_MODE         = "PLAYLIST_MODE";
    private static final String PREFS_KEY_REPEAT_MODE           = "REPEAT_MODE";
    private static final String PREFS_KEY_PLAYER_STATE          = "playerState";
    private static final String PREFS_KEY_CURRENT_TRACK         = "currentTrack";
    /**
     * String-array resource whose entries getParentClassNamesArray() returns to the superclass.
     */
    private static final int THEME_RES_ID                       = R.array.activity_000_classes;
    /**
     * Used as the inflated id of the music-controls stub; -1 equals View.NO_ID, so ViewStub leaves
     * the inflated root with the id from its own layout.
     */
    private static final int MENU_ID_MUSIC_CONTROLS             = -1;
    /**
     * Sound types handed to SetRingtoneService in setSoundFromItem; getSoundTypeName accepts only
     * these three values and throws for any other.
     */
    private static final int RINGTONE_TYPE                      = 1;
    private static final int NOTIFICATION_TYPE                  = 2;
    private static final int ALARM_TYPE                         = 4;
    /**
     * Request codes passed to requestPermissions and stored in pendingPermissionType;
     * onRequestPermissionsResult maps them back to a sound type, for example code 3 becomes
     * ALARM_TYPE 4.
     */
    private static final int RINGTONE_REQUEST_CODE              = 1;
    private static final int NOTIFICATION_REQUEST_CODE          = 2;
    private static final int ALARM_REQUEST_CODE                 = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound assignment.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST  = 50;
    /**
     * Dialog ids for showDialog: showing TRACK_INFO_PROGRESS_DIALOG starts the metadata fetch in
     * onPrepareDialog, and the fetch result opens TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG                  = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG         = 3;
    private static boolean DISPLAY_DEBUGGING_LOG_MESSAGES       = true;
    /**
     * Row layout handed to every PlaylistAdapter created in refreshPlaylistView.
     */
    private static       int layoutResId                        = R.layout.audio_list_row_audio612579;
    /**
     * Helper used by isParentReachable; being static, one instance serves every instance of this
     * activity.
     */
    @SuppressWarnings("deprecation")
    private static       ActivityHelper themeHelper             = new ActivityHelper();

    /**
     * Background color applied to the music controls once onToolbarSwatchReady reports a primary
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Starts at -1 and is replaced in onCreate by AppInfo.getAppNameId(this); it is then passed to
     * AppInfo.getAppName whenever share text falls back to the app name.
     */
    int accentColor = -1;                         // used by share menu items
    /**
     * The playlist shown in the list. It may be replaced by the service's instance on connect or
     * by a loaded or expanded one from the manager; code that compares playlists reads this field
     * before replacing it.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    private PlaylistManagerReceiver playlistManagerReceiver;    // listener for playlist-related broadcasts
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;   // listener for service broadcasts
    private AudioService           audioService;                // bound service for playing audio files
    private SetRingtoneReceiver setRingtoneReceiver;     // listener for ringtone set complete broadcast
    private String                 statusText;                  // track title or error message or "no track"
    /**
     * Decided by Playlist.isExpandable in onCreate and kept across recreation; when true, onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;                 // true if playlist can be expanded
    /**
     * Root of the track-info dialog content, created in onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured when state is saved and reapplied after the
     * dialog's description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; each null or empty one hides its heading, divider and text
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it;
     * showTrackInfo clears it when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable so a recreated activity can
     * reopen the progress dialog and fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Kept across recreation; while it is null, hasNewTrackInfo treats any non-null URL as new.
     */
    volatile String lastInfoUrl;           // stream URL compared against before fetching track info
    /**
     * Set from bindService's return value in onStart and again on connect; onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;             // used to sync cache state
    private AudioCacheServiceReceiver audioCacheServiceReceiver;    // listener for cache broadcasts
    /**
     * Refresh action found in onCreateOptionsMenu; null until the menu exists or when the refresh
     * item was removed, in which case showRefreshProgress only records refreshPending.
     */
    private MenuItem          refreshMenuItem;
    private CacheTaskHolder pendingTask;
    // UI components
    private SeekBar       seekBar;          // seekbar control for MediaPlayer
    private TextView      currentTimeView;  // text field to show current playback position
    private TextView      totalTimeView;    // text field to show duration of current track
    private TextView      trackTitleView;
    private ImageButton   playButton;       // button for starting play
    private ImageButton   pauseButton;      // button for pausing playback
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both pending fields are reset to -1 together whenever the user declines or cancels, or when
     * the permission flow finishes.
     */
    private int           pendingPermissionType = -1;   // request code waiting for a permission
    private int           pendingPermissionItem = -1;   // track index waiting for a permission
    /**
     * Single Toast reused by showToast so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast         toast = null;
    private int           autoPlayTrack = -1;   // track number to play, or -1 if no auto-play
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int           lastRotation = -1;
    private boolean       autoplayPending;  // if true, autoplay when receive play list
    private boolean       refreshPending;   // if true, start showing progress when menu item available
    private boolean       refreshActionNeeded;  // true if need refresh action to be added to options menu
    private boolean retainingInstance;      // true while the instance is retained across a configuration change
    boolean showingTrackInfo = false;     // true while the track info dialog is showing
    private boolean ringtoneMenuEnabled     = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled        = true;
    private boolean shareMenuEnabled        = true;
    private boolean shareActionEnabled      = true;
    private boolean timeHidden = false;     // true while the blinking current time is hidden
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and the info-dialog code post through it.
     */
    private final Handler handler = new Handler();
    // playback
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;           // true if AudioService is bound
    /**
     * onStop unbinds when either flag is set, so a bind whose connection has not arrived yet is
     * also released.
     */
    private boolean bindRequested = false;  // true if bindService() has been called
    // colors
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Connection to AudioService. On connect it reconciles the local playlist with the service's
     * copy, resumes the paused-time blink, and runs any auto-play requested before the service was
     * available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called first so the seek bar and buttons reflect the service as soon as the field is
            // set.
            updateSeekBarAndControls();
            // A paused track on this playlist blinks its current time, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three outcomes: the service holds the same playlist, so the screen adopts the
            // service's instance; the service holds none or an empty one, so it is given the local
            // one; or it holds a different non-empty playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // keep the service's copy so the current track stays in sync
                        playlist = servicePlaylist;
                        // The pair startIndex = 0 and setAutoStart(false) accompanies every
                        // hand-over or adoption of a playlist in this class; keep them together
                        // when adding another.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent takes priority over autoplayPending,
                // which starts track 0; both are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoplayPending = false;
                } else if (autoplayPending) {
                    playTrack(0);
                    autoplayPending = false;
                }
            }
            // Indicators are refreshed even when no playlist exists yet, using the modes stored in
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it sets the cache file, passes the
     * activity's own cache file to mergeAndDelete, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file is set before mergeAndDelete, and syncCache runs last because
            // CacheSyncTask reads audioCacheService and its items.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612579_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping pendingTask here means a queued cache task is not carried over to a later
            // connection.
            pendingTask = null;
        }
    };

    // toggles the current time view to show a paused track
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible and records the new state
        // in timeHidden; stopBlinking stops the timer and forces the view visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    // updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue through postDelayed and reposts itself only
            // while the service reports playing, so a pause or stop ends the loop at its next run.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event name from the type string: "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    @SuppressWarnings("deprecation")
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(THEME_RES_ID);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for one item. With a title, the title is followed by whichever of artist,
     * album and year are non-empty in parentheses, then the uri when hasUrl() is true; without a
     * title only the uri is used. For title "Song", artist "A", no album, year "1999" and no URL
     * the result is "Song (A, 1999)", which is then wrapped by the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String results = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between present parts: artist and year give "A, 1999", album
                // alone gives just the album.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                // The uri is appended after a space even when no metadata was added, so a titled
                // item with a URL yields "Song" followed by its uri.
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                results = itemTitle;
            } else {
                String audioUri = item.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    results = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to string only when results is not empty.
        if (results.length() > 0) {
            results = getString(R.string.listening_to, results);
        }
        return results;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreateTrackMenu(final ContextMenu  menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // A null item still gets the sound and share entries under a generic header, but no
            // info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, matching the check in setSoundFromItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings request is handled here; every result is still passed on to the
        // superclass.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // The permission is read again from Settings rather than from resultCode; with the
                // pending pair still set, the flow continues to the storage-permission step.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound, after write-settings access. It records the pending pair,
     * then either asks for storage permission, with a rationale dialog first when Android says one
     * should be shown, or, if already granted, starts the assignment and clears the pair. The
     * request code passed to requestPermissions is the sound's request code, which
     * onRequestPermissionsResult turns back into a type.
     */
    private void setSoundWithPermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingPermissionType is read at click time; a decline or cancel
                                // resets both pending fields so they no longer hold a track.
                                ActivityCompat.requestPermissions(Audio612579.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request code to sound type: 1 to RINGTONE_TYPE 1, 2 to NOTIFICATION_TYPE 2, 3 to
            // ALARM_TYPE 4; an unknown code assigns nothing but still clears the pending pair.
            switch (type) {
                case RINGTONE_REQUEST_CODE:
                    setSoundFromItem(item, RINGTONE_TYPE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setSoundFromItem(item, NOTIFICATION_TYPE);
                    break;
                case ALARM_REQUEST_CODE:
                    setSoundFromItem(item, ALARM_TYPE);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service before the PLAY intent, so the
                    // intent's track index refers to this list; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Commands reach the service through startService with an action string taken
                    // from the bound instance, rather than through direct method calls.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // With no service on this list, the selection moves without starting playback
                    // and the list is redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes; it is separate from
        // getPreferences(), which holds the list position and player state.
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. Enum.valueOf returns a constant or
     * throws, so the playlist, service and SEQUENTIAL fallbacks are reached only when getPrefs()
     * yields null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode retrievedMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString(PREFS_KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            retrievedMode = ShuffleMode.valueOf(modeName);
        }
        if (retrievedMode == null) {
            if (playlist != null) {
                retrievedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                retrievedMode = audioService.getShuffleMode();
            } else {
                retrievedMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return retrievedMode;
    }

    /**
     * Applies a shuffle mode everywhere it is kept: local playlist, service playlist, indicator,
     * preferences, and finally an optional toast; menu callers pass null to skip the toast.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toastMessage) {
        // Save in playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Only a switch to SHUFFLE calls shuffle(); switching to SEQUENTIAL just sets the
                // field.
                playlist.shuffle();
            }
        }
        // Save in service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // A service playlist with the same content as the local one is not shuffled again
                // here; one with other content is shuffled separately.
                boolean sameContent = (playlist != null) && servicePlaylist.isSameContent(playlist);
                if (!sameContent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save in preferences
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
                // commit() writes the value before returning, so later getShuffleMode() calls read
                // the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle indicator: primaryColor for SHUFFLE, secondaryColor (the inactive tint)
     * for SEQUENTIAL and any other mode.
     */
    private void updateShuffleIndicator(final ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode, defaulting to OFF, with the same fallbacks reached only when
     * getPrefs() yields null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode retrievedMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString(PREFS_KEY_REPEAT_MODE, RepeatMode.OFF.name());
            retrievedMode = RepeatMode.valueOf(modeName);
        }
        if (retrievedMode == null) {
            if (playlist != null) {
                retrievedMode = playlist.repeatMode;
            } else if (audioService != null) {
                retrievedMode = audioService.getRepeatMode();
            } else {
                retrievedMode = RepeatMode.OFF;
            }
        }
        return retrievedMode;
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and into the local playlist field,
     * then to the indicator and preferences.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
        // Save in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Save in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update icon
        updateRepeatIndicator(mode);

        // Save in preferences
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; OFF is tinted
     * inactive and both repeating modes active.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back-press or a touch outside the dialog.
     */
    private void showConfirmDialog(final String rationale,
            final Dialog.OnClickListener pHandler, Dialog.OnCancelListener cHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, pHandler)
                .setNegativeButton(android.R.string.cancel, pHandler)
                .setOnCancelListener(cHandler)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing a track from this playlist; in every other case
     * the play button shows instead. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean servicePlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastInfoUrl; a null uri is never new, so its info
     * dialog opens without a fetch.
     */
    private boolean hasNewTrackInfo(final String uri) {
        return uri != null && !uri.equals(lastInfoUrl);
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused for
     * every message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An absent TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The cache file must be named and exist at the path the cache service gives for it; with no
     * cache service the answer is false.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Called when a metadata task finishes. It clears the pending item and task at once, then on
     * the handler closes the progress dialog, fills the dialog texts and shows TRACK_INFO_DIALOG.
     * Artist, album and year are set empty here, so those sections stay hidden on this path.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // A null or empty result shows just the item title and hides the stream
                    // section. Otherwise a non-empty stream title goes two line breaks below the
                    // item title, and the stream section lists status, listeners, peak, maximum
                    // and bitrate on separate lines.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                                item.title + newline + newline + info.getStreamTitle() : item.title;
                        StringBuilder shoutcastText = new StringBuilder();
                        // status 0 shows as offline, any other value as online.
                        String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText.append(status)
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastText.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly filled dialog starts scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // AndromoActivity methods
    // ---------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates each dialog once per id; onPrepareDialog fills it each time it shows. The info
        // dialog's OK button and cancel both clear showingTrackInfo, which onSaveInstanceState
        // stores.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder aBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                return aBuilder.setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item, so
                // no info dialog follows; removeDialog makes the next request create a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = null;
                    // A null or empty title falls back to the track_has_no_title text.
                    title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // This and each following section shows its heading, divider and text together
                // when its field is non-empty, and hides all three otherwise.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE); }
                    if (line    != null) {line   .setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE); }
                    if (line    != null) {line   .setVisibility(View.GONE); }
                    if (textView != null) {textView.setVisibility(View.GONE); }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE); }
                    if (line    != null) {line   .setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE); }
                    if (line    != null) {line   .setVisibility(View.GONE); }
                    if (textView != null) {textView.setVisibility(View.GONE); }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE); }
                    if (line    != null) {line   .setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE); }
                    if (line    != null) {line   .setVisibility(View.GONE); }
                    if (textView != null) {textView.setVisibility(View.GONE); }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE); }
                    if (line    != null) {line   .setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE); }
                    if (line    != null) {line   .setVisibility(View.GONE); }
                    if (textView != null) {textView.setVisibility(View.GONE); }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {heading.setVisibility(View.VISIBLE); }
                    if (line    != null) {line   .setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // before layout the view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {heading.setVisibility(View.GONE); }
                    if (line    != null) {line   .setVisibility(View.GONE); }
                    if (textView != null) {textView.setVisibility(View.GONE); }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The progress dialog is what starts the fetch; with no pending item it is simply
            // removed on the handler.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live items go through MetadataTask2 with the stream listener; other items use
                // the track-info listener with an asset or stream task.
                if (item.type.isLive()) {
                    String uri = item.uri;
                    if (hasNewTrackInfo(uri)) {
                        // URL different than last one, get data
                        pendingTrackInfoItem = item;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio612579StreamInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{uri});
                    } else {
                        // same URL as before, show without fetching
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio612579TrackInfoListener(this, item);
                    // Asset paths get the playlist folder as a prefix when one is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still opens, with the
                            // item's title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio612579TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets pass their uri to StreamInfoTask.
                        StreamInfoTask fileTask = new StreamInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // Item ids hold the track index set in onCreateTrackMenu. -1 cannot be one, so that id
        // goes to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Showing the progress dialog triggers the fetch in onPrepareDialog for the stored
            // item.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        final boolean isLiveStream = audioItem.type.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            } else {
                switch (groupId) {
                    case 1:
                        // Each sound group first needs write-settings access; without it the
                        // request goes through the settings screen and resumes in
                        // onActivityResult.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(RINGTONE_REQUEST_CODE, itemId);
                            } else {
                                requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(NOTIFICATION_REQUEST_CODE, itemId);
                            } else {
                                requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(ALARM_REQUEST_CODE, itemId);
                            } else {
                                requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent share = null;
                            String message = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String trackTitle = buildNowPlayingText(audioItem);
                                    // An empty now-playing text falls back to the listening_to
                                    // string with the app name.
                                    if (trackTitle.length() == 0) {
                                        trackTitle = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, trackTitle);
                                } else {
                                    message = getString(R.string.error_could_not_get_selected_item);
                                }
                            } else {
                                message = getString(R.string.error_no_playlist);
                            }

                            // A share intent returns true at once; a failure only shows a toast
                            // and then reaches the final return true.
                            if (share != null) {
                                startActivity(share);
                                return true;
                            } else if (message != null) {
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 11:
                        // download the track, then play it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Only cacheable, non-live items can be downloaded. A PLAY
                            // PendingIntent for AudioService is built with the track index,
                            // playlist id, manager prefix, optional title and a nested
                            // PendingIntent that reloads the playlist file, and is given to the
                            // cache service as the autoplay intent.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                // Separate IdGenerator codes keep PendingIntents for different
                                // downloads apart, since PendingIntent treats equal intents with
                                // equal request codes as the same one.
                                int requestId = IdGenerator.next();
                                Playlist callbackPlaylist = playlist;
                                String callbackTitle = audioItem.title;
                                Intent callbackIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
                                callbackIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", itemId);
                                callbackIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                                if (callbackPlaylist != null) {
                                    callbackIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", callbackPlaylist.id);
                                }
                                callbackIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612579_PlaylistManager.getActionPrefix());
                                if (callbackTitle != null && !callbackTitle.isEmpty()) {
                                    callbackIntent.putExtra("com.lorrerel.klash.extra.TITLE", callbackTitle);
                                }

                                // The load intent names the same manifest file that this
                                // activity's own manager requests use.
                                Intent loadIntent = Audio612579_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_MANIFEST_FILE);
                                // FLAG_IMMUTABLE keeps whoever fires these intents from altering
                                // the extras set here.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                callbackIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, callbackIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with the same uri, autoplay flag and
                                    // autoplay intent starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent download = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                                        download.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(download);
                                    }
                                } else {
                                    String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        // Plain download without playback, with the same cacheable and non-live
                        // guard.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service; there is no intent fallback for
                        // it.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen track.
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause, stop and restart act only when the service holds this
                            // playlist and the item is its current one. Otherwise the case breaks
                            // out and still returns true.
                            boolean serviceIsPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (serviceIsPlayingTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean serviceIsPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (serviceIsPlayingTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            // Restart seeks to 0 only when the service is on this track; in both
                            // branches the stored progress for the uri is reset when the cache
                            // service is bound, and the list is redrawn only if something changed.
                            boolean serviceIsPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            boolean stateChanged = false;
                            if (serviceIsPlayingTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                                }
                                stateChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                                stateChanged = true;
                            }
                            if (stateChanged) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Delete goes to a bound cache service directly, or through a
                                // DELETE intent otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // One day in minutes, 1440; converted below to 86,400,000 ms as the maximum age of the
        // saved playlist.
        int cachedPlaylistMaxAgeMins = 24 * 60;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get toolbar text ready
        setToolbarTitle(R.string.Audio612579_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(MENU_ID_MUSIC_CONTROLS);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Failed to inflate music controls, hide ViewStub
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // playTrack and refreshPlaylistView read playlistView's adapter, so the list view and
        // layout manager are set up here before any playlist code runs.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending = false;
        // A restored info dialog or a pending fetch sets trackInfoPending, which changes the
        // playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            trackInfoPending = showingTrackInfo;
            lastInfoUrl = savedInstanceState.getString(LAST_BAD7HTML_STATE);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(REFRESH_ACTION_PENDING_STATE);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
        }

        Intent intent = getIntent();
        // The auto-play extra is honored only on a fresh start, so recreation does not restart a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoplayPending starts false here; nothing else in this method sets it.
        autoplayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the flags are
        // set only on a fresh start so restored values stay.
        if (!Audio612579_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612579_track_types, R.array.Audio612579_track_files);
            // isExpandable decides between a playlist handled by the manager and one built
            // directly from the resource arrays.
            if (playlistExpandable) {
                // load the saved playlist in the background
                refreshActionNeeded = true;
                // With an info dialog pending the age limit is 0 instead of 1000 × 60 × 1440 =
                // 86,400,000 ms.
                long playlistMaxAgeMillisecs = (showingTrackInfo || trackInfoPending) ? 0 : 1000 * 60 * cachedPlaylistMaxAgeMins;
                loadPlaylist(playlistMaxAgeMillisecs);
            } else {
                // build the playlist from resources
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // expandPlaylist() uses the same id, source, modes and owner, so both paths describe
                // the same playlist; change them together. ownerName is the class name.
                builder.id = "Audio612579/playlist_1055539_841869_612579";
                builder = builder.withTracks(this, R.array.Audio612579_track_files, R.array.Audio612579_track_titles, R.array.Audio612579_track_descriptions, R.array.Audio612579_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();

                // A resource-built playlist is shown at once; no load or save intents are involved
                // for it.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Currently loading or expanding, continued in receiver
            if (savedInstanceState == null) {
                // Don't override if activity being recreated
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio612579_track_types, R.array.Audio612579_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // Only an expansion shows refresh progress; a plain load does not.
            if (Audio612579_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set volume keys to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadInto(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarTheme takes its colors from the toolbar
        // theme.
        applyToolbarTheme(-1);
    }               // end onCreate()

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // put the share command in the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDelayedAdLoad() {
        // Ads load again into the same layout when the superclass signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            // This item always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat options are ignored without a playlist, while the shuffle options apply
            // regardless.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            String trackTitle = "";
            // The service's text is used only while it has a track; its URL is appended when the
            // current item has one.
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (currentTitle != null && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the playlist's current item is used if one is selected.
                trackTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (trackTitle.length() == 0) {
                String applicationName = AppInfo.getAppName(this, accentColor);
                trackTitle = getString(R.string.listening_to, applicationName);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(share);
            handled = true;
            break;
        // Shuffle options leave handled false, so the return value comes from the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }           // end switch(itemId)

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;       // Selected menu item is not handled
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving the list position and current track on every pause is what lets
        // refreshPlaylistView scroll back after recreation or return.
        super.onPause();

        // Remember which track is showing
        savePlaybackPosition();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only from
        // a retain call until the next pause.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens; any
        // repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Result of the storage-permission request. Codes 1 to 3 carry on with the item in
        // pendingPermissionItem when the first result is a grant; other codes go to the
        // superclass. Both pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int item = pendingPermissionItem;
                    setSoundFromItem(item, RINGTONE_TYPE);
                }
            } break;
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int item = pendingPermissionItem;
                    setSoundFromItem(item, NOTIFICATION_TYPE);
                }
            } break;
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int item = pendingPermissionItem;
                    setSoundFromItem(item, ALARM_TYPE);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped activity an expandable playlist is refreshed by the manager's
        // last recorded status: EXPANDED re-expands, SAVED reloads with a one-day age (1000 × 60 ×
        // 60 × 24 = 86,400,000 ms), any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check which command save/load/expand was previously received
            PlaylistStatus status = Audio612579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(1000 * 60 * 60 * 24);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stores everything onCreate restores. The scroll offset is read from the live dialog only
        // while it is showing; otherwise no value is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7HTML_STATE, lastInfoUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        outState.putBoolean(REFRESH_ACTION_PENDING_STATE, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_STATE, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player and cache services and registers the four local receivers, each guarded
        // so a second onStart does not bind or register twice; onStop clears the guards.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            // Bind to AudioService
            bindRequested = true;
            Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive messages
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
                // app reach them.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // cacheBound takes bindService's return value, so a bind that fails is attempted again on
        // the next onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Before the service connects this shows the no-track state; onServiceConnected calls it
        // again.
        updateSeekBarAndControls();
    }

    /**
     * From API 23 on, write-settings access is a per-app setting checked with
     * Settings.System.canWrite; earlier versions report it as granted here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks for write-settings access through a rationale dialog. OK opens the system settings
     * screen for this package with request code 50; the result returns to onActivityResult, which
     * resumes with the stored type and item.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorrerel.klash"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Final step of setting a sound: it needs mounted external storage, a playlist and a valid
     * index, refuses live streams and, for ringtones, devices without telephony, then hands the
     * item, playlist folder and type to SetRingtoneService. Each refusal shows a toast naming the
     * reason.
     */
    private void setSoundFromItem(final int item, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(item))  ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // no external storage to save the sound to
        String soundType = getSoundTypeName(type);
        String message = getString(R.string.unable_to_set_no_external_storage, soundType);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a sound type to its display name; types other than 1, 2 and 4 throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            case NOTIFICATION_TYPE:
                resId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                resId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The common guard for whether broadcasts and controls concern this screen: the service must
     * hold a playlist that isSameAs the local one.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The maximum age goes to the manager with the manifest file name; the result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lorrerel.klash.Audio612579.PlaylistManager.action.LOAD", null, this, Audio612579_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_MANIFEST_FILE);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager, asking it to save afterwards, and
     * shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.klash.Audio612579.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio612579_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio612579/playlist_1055539_841869_612579";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The playlist settings go to the manager through setLoadedPlaylist(), not the intent.
        // Only resource ids, the file name and the save flag travel as extras.
        Audio612579_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612579_track_files);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612579_track_titles);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612579_track_descriptions);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612579_track_types);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_MANIFEST_FILE);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Sent from onStop for expandable playlists and after each successful load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorrerel.klash.Audio612579.PlaylistManager.action.SAVE", null, this,
                Audio612579_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_MANIFEST_FILE);
        // As with expanding, the playlist goes through setLoadedPlaylist(); the intent only names
        // the file.
        Audio612579_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @SuppressWarnings("deprecation")
    void showRefreshProgress() {
        // Shows a spinner in the refresh action if the menu exists; otherwise refreshPending is
        // set so onCreateOptionsMenu shows it later. Example: an expansion started in onCreate,
        // before the menu is built, leaves refreshPending true.
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            needProgress = false;
        }
        refreshPending = needProgress;
    }

    @SuppressWarnings("deprecation")
    private void hideRefreshProgress() {
        // Clears the spinner and the pending flag; called from onStop and when expansion ends or
        // fails.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * update seekbar and controls for current track
     */
    private void updateSeekBarAndControls() {
        // The seek bar is looked up again each time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this playlist drives the bar; otherwise everything resets to
            // 0:00, the no_track title and stopped buttons.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track duration, so its progress values are positions
                    // in the same units getPosition returns.
                    seekBar.setMax(duration);
                    // The title is taken from the service only when none is shown yet or it shows
                    // the no_track placeholder, so a message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    duration = audioService.getDuration();
                    String totalTimeText;
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; progress set by code arrives with fromUser false and is
                // not sent back to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTimeText(TimeFormatter.format(seekPosition));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Match play and pause buttons to state
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Show blank seekbar and "0:00"
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText mirrors the title so it can be saved with the instance state and compared
        // with no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    void stopBlinking() {
        // Does nothing before currentTimeView has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters and nulls each receiver so onStart
        // registers fresh ones, and drops cached views.
        super.onStop();

        if (playlistExpandable && !Audio612579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding on bindRequested alone also releases a bind whose connection never
            // arrived.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release cached views
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {
        // -1 means no primary color from the swatch; the controls keep their background.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(secondary);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Picks primaryColor from the given swatch color or, for -1, from the toolbar theme's text
     * color, then derives secondaryColor as the theme's inactive shade of it, or keeps it equal
     * without a theme. Playback buttons and time texts get primaryColor, the two indicators
     * secondaryColor.
     */
    private void applyToolbarTheme(final int secondary) {
        if (secondary == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
            }
        } else {
            primaryColor = secondary;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resId), primaryColor);
        }

        ImageView toolbarPlay = (ImageView) findViewById(R.id.play);
        if (toolbarPlay != null) {
            toolbarPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toolbarPause = (ImageView) findViewById(R.id.pause);
        if (toolbarPause != null) {
            toolbarPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView toolbarPrev = (ImageView) findViewById(R.id.prev);
        if (toolbarPrev != null) {
            toolbarPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toolbarNext = (ImageView) findViewById(R.id.next);
        if (toolbarNext != null) {
            toolbarNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toolbarShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (toolbarShuffle != null) {
            toolbarShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView toolbarRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (toolbarRepeat != null) {
            toolbarRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Selects a track and starts it. The local index is set first; playback starts only when the
     * adapter has an item at that index and a service reference exists, after handing the playlist
     * to the service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem newItem = (adapter != null) ?
                adapter.getItem(trackIndex) : null;
        if (newItem != null && audioService != null) {
            // Track selected, start playing
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;

            // If the connection was lost, the play intent doubles as the bind intent; otherwise
            // the controls refresh now.
            if (!serviceBound) {
                // bind audio player
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        int trackIndex = position;
        playTrack(trackIndex);

        String eventName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Applies service broadcasts to the controls: state changes, playback position, now-playing
     * text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this playlist, so playback of
            // another list does not change this screen.
            if (!isServicePlayingPlaylist()) {
                // ignore messages if service isn't running this playlist
                return;
            }

            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                int playerType = intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlayerState constant; valueOf throws otherwise.
                PlayerState state = PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped now, show current time as "0:00"
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                // current audio file playing position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    // A position extra that is absent reads as 0; the bar updates only after it
                    // has been looked up.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, new text blanks the title unless it
                // shows no_track, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.klash.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A track's offline state changed: the rows show it.
            if (playlistView != null && playlistView.getAdapter() != null) {
                playlistView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask, which reconciles the offline states with the files and the player
     * and redraws the list when one changed.
     */
    private void syncCache() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the stored
     * modes, pass it to the service and redraw; LOADED also saves it again and restores the blink;
     * NOT_LOADED falls back to expansion; an ERROR with ERROR_EXPANDING status hides refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because isSameAs() has to
                // compare against the playlist shown so far. A service that holds no playlist
                // counts as playing this one.
                boolean serviceIsPlayingPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist filePlaylist = Audio612579_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the current one untouched.
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    // When the service played the old playlist, or none, it is given the new one
                    // here, even if applyPlaylist returned before handing it over.
                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist filePlaylist = Audio612579_PlaylistManager.getLoadedPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a playlist was delivered.
                hideRefreshProgress();
            } else if (!"com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.klash.Audio612579.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs no action; for ERROR the status extra must name a PlaylistStatus
                // constant, since valueOf throws otherwise.
                String statusName = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll position, then runs a pending
     * auto-play. A launch track plays only if the service is stopped or paused on another list;
     * otherwise it is dropped.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Update playlist displayed
        if (playlistView.getAdapter() == null) {
            // The adapter is created once and then given each new playlist, with this activity as
            // its listeners.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutResId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to the saved list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // The position comes from the activity's own preferences, written by savePlaybackPosition;
        // 0 when none is stored.
        if (preferences != null) {
            int firstVisibleIndex = preferences.getInt(KEY_RECYCLER_CURRENT_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or when it is
            // paused on a different playlist. The request is dropped either way.
            if (autoPlayTrack >= 0) {
                // Example: a service paused on this same playlist keeps its track, and
                // autoPlayTrack is still reset to -1.
                boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
                    int newTrackToPlay = autoPlayTrack;
                    playTrack(newTrackToPlay);
                }
                autoPlayTrack = -1;
            } else {
                // Without any request the method returns before clearing autoplayPending.
                if (!autoplayPending) {
                    return;
                }
                boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
                    int startIndex = 0;
                    playTrack(startIndex);
                }
            }
            autoplayPending = false;
        }

    }

    // hands the playlist to the service, keeping the service's current track selected
    private void applyPlaylist(final Playlist playlist) {
        // Worked case: the service list's current index 2 no longer matches the service's current
        // item, which sits at index 4 in the new list; indexOf finds 4 and the new list's current
        // index becomes 4. If neither the item nor its uri is found, the index stays -1 and the
        // current index is left unchanged. With no service playlist the new one is simply handed
        // over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.seedRandom();
                // Unless the service list has the same order as the local field, its current
                // track is carried over. A non-matching service list ends the method before the
                // playlist is handed over.
                if (!servicePlaylist.hasSameOrder(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's player state, which savePlaybackPosition
                // stores.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first completely visible row (0 when none) and, when a playlist exists, its player
     * state name and current index to the activity's own preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition() returns -1 if none completely visible
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == -1) {
                firstVisibleTrack = 0;
            }

            // Keep track of current scroll position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_RECYCLER_CURRENT_POSITION, firstVisibleTrack);

                    // Keep track of current track and status
                    if (playlist != null) {
                        editor.putString(PREFS_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries with the playlist in the background. Saved entries
     * whose file is gone or whose caching is off lose the saved flag; unsaved DOWNLOADED entries
     * become saved or reset to NONE; with a player, stale playing states become STOPPED and the
     * current track gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the activity's fields directly from its
         * background thread.
         */
        Audio612579 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean processed = false;

            // Without a playlist or a bound cache service the task changes nothing and reports
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoSaveFiles = CachePrefs.isCacheEnabled();
                boolean autoDownloadSaveFiles = CachePrefs.isAutoDownloadEnabled();
                if (playerService != null) {
                    boolean servicePlayingThisList = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // and the STOPPED check below applies because servicePlayingThisList is false.
                    AudioItem currentItem = (servicePlayingThisList) ? playerService.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    // The loop checks isCancelled() on every step so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    // Example: a saved entry while caching is disabled loses its
                                    // saved flag even if the file exists, and the list is redrawn
                                    // afterwards.
                                    if (!(autoSaveFiles && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        processed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (autoSaveFiles && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    processed = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is cacheable and not live.
                                if (autoDownloadSaveFiles && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!servicePlayingThisList || !isCurrentItem)) {
                                    // another track is playing now
                                    activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                    processed = true;
                                }
                            }
                            // The current track's state is set from the player even when it has no
                            // cache entry; a player that is neither playing nor paused leaves it
                            // unchanged.
                            if (servicePlayingThisList && isCurrentItem) {
                                AudioCacheService service;
                                CacheState newState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                processed = true;
                            }
                        }
                    }   // end loop
                } else {
                    // Without a player only the saved and downloaded flags are reconciled; playing
                    // states are left as they are.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (autoSaveFiles && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    // Unsaved entries in any state other than DOWNLOADED are
                                    // skipped and do not count as a change.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoSaveFiles && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                // Every cached entry that reaches this point counts as a change,
                                // which makes onPostExecute redraw.
                                processed = true;
                            }
                        }
                    }   // end loop
                }
            }

            return new Boolean(processed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // Redraws the list only for a completed, uncancelled run that changed something.
            Boolean processedResult = (Boolean) resultObj;
            if (!isCancelled() && processedResult && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }           // end AsyncTask

}
