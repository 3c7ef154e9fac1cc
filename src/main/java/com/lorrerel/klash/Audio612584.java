/*
 * Runs an audio player screen: a RecyclerView of tracks above a control strip, with playback
 * handed to a bound AudioService and offline copies to a bound AudioCacheService. The list either
 * comes straight from resource arrays in onCreate or, when it is expandable, from
 * Audio612584_PlaylistManager, which is driven by load, expand and save intents and answers
 * through local broadcasts that replace the playlist field and push it to the service. onStart
 * binds both services and registers the local receivers; onStop saves, cancels the background
 * CacheTask, unbinds and unregisters, so service-driven UI updates happen only between the two.
 * Row context menus play, pause, cache, share, show metadata in a progress dialog followed by an
 * info dialog, or set a track as a system sound after a write-settings step and then a
 * storage-permission step. Shuffle and repeat modes live in shared preferences and are mirrored to
 * the local list, the service's list and the indicator icons.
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
 * Serves as the click listener for the control buttons and, through PlaylistAdapter's two listener
 * interfaces, receives row taps and builds each row's context menu. All of its own state is in the
 * fields below, and it is rebuilt from the saved bundle and the playlist manager after recreation.
 */
public class Audio612584 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Ids of the two managed dialogs. DIALOG_STREAM_INFO is the indeterminate progress dialog
     * shown while metadata is fetched, and its onPrepareDialog starts the lookup.
     * DIALOG_TRACK_INFO shows the result. showTrackInfo removes the first before it shows the
     * second.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_STREAM_INFO = 3;

    /**
     * Context-menu group ids. Each menu entry's item id is the row position, so
     * onContextItemSelected switches on the group and reads the track from the id. The ringtone,
     * notification and alarm groups also serve as runtime-permission request codes, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_TOGGLE_PLAY_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it before it
     * resumes the pending sound request.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent to the playlist manager as the
     * max-age extra for a load; onCreate sends 0 instead while a track-info dialog is open or
     * being fetched.
     */
    private static final long ONE_DAY_IN_MILLIS = 86400000L;

    /**
     * Bundle keys for onSaveInstanceState and onCreate. Only the track-info fields, the status
     * text, the refresh-spinner flags and the expandable flag travel in the bundle; the playlist
     * itself is loaded or rebuilt again.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_CURRENT_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the "material" tag.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Text last written to the title view by setTrackTitle. It is compared with the no_track
     * string to decide whether a title may be replaced, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy, so it is null before the first
     * connection arrives; most callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes the return value of bindService in onStart, so it is true before the connection
     * callback arrives; onStop unbinds and clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest CacheTask started by syncCache; onStop cancels it and drops the reference.
     */
    private CacheTask cacheTask;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Values shown by the track-info dialog. onPrepareDialog reads them each time the dialog is
     * shown, and they are saved in the bundle so a recreated dialog shows the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; set from the context menu and cleared when
     * showTrackInfo runs or the lookup is cancelled. A restored value makes onCreate load the
     * playlist with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Declared volatile, so a write from any thread is seen by the next read, which isNewUrl makes
     * on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether the list is loaded, saved and reloaded on restart through the manager, or built once
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service exist. onCreate sets it
     * false, and the player connection and updateTrackList are the only places that act on it and
     * clear it.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, present only when needRefreshAction is set; startRefreshSpinner replaces
     * its view with a ProgressBar and stopRefreshSpinner restores it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the dialog only while it is set, and onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. After the player connects it may be the very instance the
     * service holds, so changes to its modes or current index can reach the service too.
     */
    private Playlist playlist;
    private CacheTaskHolder pendingCache;

    /**
     * View references looked up lazily on first use. onStop clears titleView and seekBar so that
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet set. onCreate fills it from AppInfo.getAppNameId, and share text passes it
     * to AppInfo.getAppName when there is nothing else to share.
     */
    int accentColor = -1;

    /**
     * Sound request waiting for a permission: the menu group and the row. -1 means none; the
     * dialog handlers, onActivityResult, setSoundWithPermission and onRequestPermissionsResult
     * reset both to -1 when the request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Colors for active and inactive controls. applyThemeColors overwrites both from the toolbar
     * theme or the toolbar swatch text color, and the shuffle and repeat icons are drawn with
     * them.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceStarted marks that a bind was requested, serviceBound that the connection arrived.
     * onStart binds only when both are false and onStop unbinds when either is true, so each bind
     * is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Which context-menu entries and whether the share action is offered. The entries are checked
     * again when an item is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareButton = true;

    /**
     * Flipped on each blink tick so the current time flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog changes that may be
     * requested from other threads go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The first of the
     * player connection and updateTrackList to have both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect the controls are refreshed, the activity's
     * playlist is reconciled with the service's, a pending auto-play or first-track request is
     * carried out and the mode icons are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; the lines below still
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused session of this same list makes the current time flash, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Share the service's playlist instance when it holds the same tracks.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced by this activity's list. A
                // non-empty list of different tracks is left alone, so another list keeps playing
                // and isPlayingPlaylist stays false.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An auto-play index wins over playFirstOnLoad. Both are cleared afterwards, so
                // updateTrackList does not start a second track later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file, passes this activity's own cache
            // file name to mergeAndDelete, and then starts syncCache to reconcile the stored
            // states with the files on disk and the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612584_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Each tick shows currentTimeView when blinkVisible is true and hides it otherwise, then flips
     * the flag. stopBlinking stops the timer and forces the view visible, so a stop never leaves
     * the time hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so it ends by itself on pause or stop; refreshPlayerUi starts it again, for example on
     * a Playing broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's no-position value. The bar is still given -1, which
                    // SeekBar clamps to its minimum, and the text shows 0:00.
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
     * Builds share text for one item. Non-empty metadata is added in parentheses in the order
     * album, artist, year, and the URL follows when the item has one. For example, title "Intro",
     * artist "Band", year "1999" and no URL give "Intro (Band, 1999)". With an empty title only
     * the URL is used and metadata is ignored.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String titlePart = item.title;
            if (titlePart != null && titlePart.length() > 0) {
                String metadataTitle = item.album;
                String metadataArtist = item.artist;
                String metadataYear = item.year;
                boolean hasMetadataTitle = metadataTitle != null && metadataTitle.length() > 0;
                boolean hasMetadataArtist = metadataArtist != null && metadataArtist.length() > 0;
                boolean hasMetadataYear = metadataYear != null && metadataYear.length() > 0;
                if (hasMetadataTitle || hasMetadataArtist || hasMetadataYear) {
                    String paren = titlePart + " (";
                    if (hasMetadataTitle) {
                        paren += metadataTitle;
                        if (hasMetadataArtist) {
                            paren += ", " + metadataArtist;
                        }
                        if (hasMetadataYear) {
                            paren += ", " + metadataYear;
                        }
                    } else if (hasMetadataArtist) {
                        paren += metadataArtist;
                        if (hasMetadataYear) {
                            paren += ", " + metadataYear;
                        }
                    } else if (hasMetadataYear) {
                        paren += metadataYear;
                    }
                    titlePart = paren + ")";
                }
                // titlePart cannot be empty here, so a URL is always preceded by a space. For
                // example "Intro (Band, 1999)" with uri u becomes "Intro (Band, 1999) u".
                text = item.hasUrl()
                        ? (titlePart.length() > 0 ? titlePart + " " : titlePart) + item.uri
                        : titlePart;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string. An empty result stays empty, so
        // callers can fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the external-storage write
     * permission is held. The menu group doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job after the system prompt. The pending fields
     * carry the request through the rationale dialog.
     */
    private void setSoundWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the permission is requested only after the
            // user accepts the explanation dialog. The negative button, any other button and
            // cancelling all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingPermissionType, which holds the
                            // group given when the dialog was opened.
                            ActivityCompat.requestPermissions(Audio612584.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            return;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt opens at once; the pending fields stay
            // set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // The permission is already held, so the menu group is mapped to a RingtoneManager type.
        // Any other group does nothing but still clears the pending request.
        switch (permissionType) {
        case MENU_GROUP_RINGTONE:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case MENU_GROUP_ALARM_SOUND:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file. The answer comes to
     * playlistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist. maxAgeInMillis is sent as the MAX_AGE_MILLISECS extra; callers pass one day
     * or 0.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.lorrerel.klash.Audio612584.PlaylistManager.action.LOAD", null, this,
                Audio612584_PlaylistManager.class);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612584_playlist.json");
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a live stream. The empty info is recognised by identity with
     * TrackInfo2.empty(), and in that case only the item title is shown with no stream block.
     * Artist, album and year are blanked so onPrepareDialog hides their rows.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after a blank line. For example
            // "Radio" and "Song" give "Radio", an empty line, then "Song". Without a stream title
            // only the item title is used.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // status 0 reads as offline and any other value as online. The current and unique
            // listener counts, peak, maximum and bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task fields at once, then posts the dialog swap to the main-thread handler.
     * removeDialog discards the managed progress dialog, so the next request builds a new one. The
     * fields are filled through fillStreamTrackInfo whatever the item type, and the info dialog
     * opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem selected, final TrackInfo2 result) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_STREAM_INFO);
                    fillStreamTrackInfo(selected, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint. SHUFFLE keeps the current
     * drawable and colors it with primaryColor. Any other value falls back to the plain icon and
     * the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list first and then to the service's list, redraws the
     * icon, and saves the mode name under PLAYLIST_MODE, where getSavedShuffleMode reads it back.
     * A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When isSameAs is true the service holds this list's tracks, possibly as the same
            // instance, which was already shuffled above, so it is not shuffled a second time. A
            // list of other tracks, or any service list when this activity has none, is shuffled
            // on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after already
                // sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. Any other value falls back to
     * the plain icon and the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode is handed to the service through setRepeatMode, then copied
     * to the local list and saved under REPEAT_MODE. The icon and toast follow the same path as
     * for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers back presses and taps outside
     * the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility. Pause shows only when playing is true and the service holds
     * this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service and for a null or empty path. Otherwise the cache service
     * resolves the path and the file's existence on disk decides. CacheTask calls it from its
     * worker thread.
     */
    private boolean isCachedFileOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Returns false for null and when url equals the last one whose stream lookup failed
     * (Audio612584StreamInfoListener keeps it in lastBadHtml). In that case no lookup starts and
     * the dialog shows empty stream info.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. After the explanation dialog the system write-settings
     * screen opens for this package, and onActivityResult resumes with the pending fields;
     * refusing the dialog clears them.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(Uri.parse("package:com.lorrerel.klash"));
                    startActivityForResult(writeSettingsIntent, REQUEST_PERMISSION_WRITE_SETTINGS);
                    return;
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the list they have just stored in playlist, so both checks below compare
        // the service's list against that same new list. A service list in another order with
        // different tracks is left untouched. Either way the new list takes the service's player
        // state and replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.seedRandom();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is kept when it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri. For example, a service playing uri u,
                    // which sits at index 5 of the new list, gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so quick mode changes replace the shown message instead of
     * queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the toolbar theme's text color is used when that attribute
     * resolves, otherwise primaryColor keeps its value. tintColor is then the theme's inactive
     * color for primaryColor, or equals primaryColor when there is no toolbar theme. The main
     * buttons, title and times get primaryColor; the two indicators get tintColor.
     */
    private void applyThemeColors(int alternatePrimaryColor) {
        if (alternatePrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                alternatePrimaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = alternatePrimaryColor;
            }
        } else {
            primaryColor = alternatePrimaryColor;
        }

        tintColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        }

        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony. Each failed
     * check shows a long toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackIndex current in the local list. If the adapter has that row and the service is
     * known, the list is handed over and the play action with the index is started as a service
     * request. Without a live binding it binds, and the connection callback refreshes the UI;
     * otherwise the UI is refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An index with no adapter row only moves the local current index; nothing is sent to the
        // service.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later title checks and the saved
     * state see the latest text.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Builds a playlist with this list's id, saved modes and owner but no tracks added here, and
     * publishes it as the manager's current playlist. The manager is then asked to fill it from
     * the four resource arrays and save the result to the JSON file. The refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lorrerel.klash.Audio612584.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio612584_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio612584/playlist_1055539_841869_612584";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio612584_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio612584_track_files);
        expandIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio612584_track_titles);
        expandIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio612584_track_descriptions);
        expandIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612584_track_types);
        expandIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612584_playlist.json");
        expandIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. If both a playlist and a service exist, it carries out a pending
     * auto-play or first-track request.
     */
    void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio612584));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int oldFirstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldFirstVisible);
            }
        }

        // Without both a playlist and a service, autoPlayTrack and playFirstOnLoad stay set, and
        // the player connection acts on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. A track is played when the service is stopped, or
                // when it is paused on a different list, so a track already playing or paused on
                // this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play index, only playFirstOnLoad can start track 0. The same
                // stopped, or paused on another list, test applies.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes. It is separate from the activity's
     * getPreferences store, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf throws IllegalArgumentException when the
     * stored name matches no constant. The playlist and service fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the list's player state and current index. Nothing is saved without a layout
     * manager. Only listIndex is read back here, by updateTrackList.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int oldFirstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (oldFirstVisible == RecyclerView.NO_POSITION) {
                oldFirstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", oldFirstVisible);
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
     * True only when the service's list holds the same tracks as this one, which isSameAs checks;
     * the two need not be the same instance. Most service-driven UI updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) there is no runtime grant for system settings, so the answer is
     * true. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as no
     * telephony, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, a ProgressBar takes its place. Otherwise the request is only
     * recorded, so onCreateOptionsMenu can start the spinner when the menu exists.
     */
    void startRefreshSpinner() {
        boolean start;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            start = false;
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    /**
     * Puts the bar and the current-time text back to zero without touching the total time or the
     * title.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. While the service plays this list, the seek
     * range becomes the track duration, the title is filled when needed, the position and times
     * are set, polling restarts if playing and drags seek the service. Otherwise every control
     * returns to a stopped look and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, unlike the other views, so the reference always matches the
        // current layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A real title already shown, such as an error message, is kept. Only a
                    // missing view, a null text or the no_track placeholder lets the service's
                    // now-playing text in.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this code, so only
                        // user drags seek, and only while the service holds this list. The time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorrerel.klash.Audio612584.PlaylistManager.action.SAVE", null, this,
                Audio612584_PlaylistManager.class);
        saveIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612584_playlist.json");
        Audio612584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences, not the modes the service currently reports.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row tap plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, so onContextItemSelected knows the track.
     * Track info is offered only for a non-null item, and the ringtone entry also needs telephony.
     * An invalid position adds no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612584_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted access with a pending request moves on
     * to the storage-permission step; a refused access drops the request. The superclass sees
     * every result.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays its current index, 0 without a playlist. Prev
     * and next go through the service only while it holds this list. Otherwise they move the local
     * current index and redraw the rows, so the next play starts there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then OFF. Both start from the saved preference and show a toast.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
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
            default:
                break;
            }
        }
    }

    /**
     * The item id is the row position. -1 means an entry not built by onCreateTrackMenu, which
     * goes to the superclass. The group then picks the action. Handled groups return true even
     * when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Records the item and opens the progress dialog; onPrepareDialog for that dialog starts
        // the lookup.
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    selected.type.isLive();
                    gettingTrackInfo = selected;
                    showDialog(DIALOG_STREAM_INFO);
                }
            }
            return true;
        case MENU_GROUP_RINGTONE:
            if (showRingtoneOption) {
                // The sound groups first need write-settings access, which canWriteSettings checks
                // only from Android M on, and then the storage permission. Each step resumes with
                // the pending fields.
                if (canWriteSettings()) {
                    setSoundWithPermission(MENU_GROUP_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                }
            }
            return true;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                }
            }
            return true;
        case MENU_GROUP_ALARM_SOUND:
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    setSoundWithPermission(MENU_GROUP_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                }
            }
            return true;
        case MENU_GROUP_SHARE:
            if (showShareOption) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        String bodyText = buildNowPlayingText(selected);
                        // An item with neither title nor uri gives empty text, which is replaced
                        // by the listening_to string with the app name.
                        if (bodyText.length() == 0) {
                            bodyText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        case MENU_GROUP_DOWNLOAD:
            // Download the track and play it once it is available.
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                    // Each PendingIntent gets its own request code. Without FLAG_UPDATE_CURRENT,
                    // asking for a PendingIntent whose intent matches an existing one (extras are
                    // ignored in that match) returns the existing one with its old extras. A fresh
                    // code keeps this track's index and title.
                    int requestCode = IdGenerator.next();
                    // The play intent carries the row index, player type 0, the playlist id, the
                    // manager prefix, the title when it is non-empty, and a PendingIntent that
                    // loads the playlist JSON, so that the service can find the track when the
                    // download calls back.
                    Playlist list = playlist;
                    String track = selected.title;
                    Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio612584_PlaylistManager.getPackagePrefix());
                    if (track != null && !track.isEmpty()) {
                        playIntent.putExtra("com.lorrerel.klash.extra.TITLE", track);
                    }
                    Intent loadIntent = Audio612584_PlaylistManager.createLoadIntent(this,
                            "Audio612584_playlist.json");
                    playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    // FLAG_IMMUTABLE keeps the receiver from changing the extras when it sends the
                    // intent. A null result stops here with a toast and no download.
                    PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (callbackIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound, the download is queued directly together with
                    // the callback. Otherwise the same request goes out as a DOWNLOAD intent with
                    // AUTOPLAY set to true.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(selected.uri, false, true, callbackIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", selected.uri);
                        cacheIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", callbackIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;
        // Downloads without auto-play. Live streams and items that cannot be cached are skipped,
        // and the menu action still counts as handled.
        case MENU_GROUP_ADD_TO_CACHE:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(selected.uri);
                        return true;
                    }
                    Intent cacheIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", selected.uri);
                    cacheIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                }
            }
            return true;
        // Cancels the item's download. It needs the bound cache service; there is no intent
        // fallback.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                }
            }
            return true;
        // Both of these groups play the row.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Sends the pause action, but only for the row that is current in the list the service is
        // playing. Other rows are ignored and still count as handled.
        case MENU_GROUP_TOGGLE_PLAY_PAUSE:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        // Same guard as above, with the stop action.
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            return true;
        // Rewinds to 0. For the current track of the playing list the service seeks to 0 and the
        // cached progress is cleared. For any other row only the cached progress is cleared, which
        // needs the cache service. The rows redraw only when something changed.
        case MENU_GROUP_RESET:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        // Deletes the cached copy directly, or through a DELETE intent when the cache service is
        // not bound.
        case MENU_GROUP_DELETE_FROM_CACHE:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(selected.uri);
                        return true;
                    }
                    Intent cacheIntent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", selected.uri);
                    startService(cacheIntent);
                    return true;
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the control panel is inflated before its buttons are looked up, the
     * RecyclerView gets its layout manager before updateTrackList can run, and the saved state is
     * restored before the code chooses how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612584_activity_title);

        ViewStub controlsPanel = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPanel != null) {
            controlsPanel.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with one set on the
            // stub.
            controlsPanel.setInflatedId(View.NO_ID);
            if (controlsPanel.inflate() == null) {
                controlsPanel.setVisibility(View.GONE);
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

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean scheduling = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored lookup item makes the playlist load below use max age 0.
            if (gettingTrackInfo != null) {
                scheduling = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_CURRENT_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent autoPlay = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
        // track again.
        if (autoPlay != null && savedInstanceState == null) {
            autoPlayTrack = autoPlay.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnLoad = false;

        // If the manager is not already loading, an expandable list is loaded from its JSON file,
        // with max age one day, or 0 while an info dialog is shown or pending, and a fixed list is
        // built at once from the resource arrays. If it is loading, its broadcast will deliver the
        // list; only the flags and the spinner are set here.
        if (!Audio612584_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612584_track_types,
                    R.array.Audio612584_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !scheduling ? ONE_DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio612584/playlist_1055539_841869_612584";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withTracks(this, R.array.Audio612584_track_files,
                        R.array.Audio612584_track_titles,
                        R.array.Audio612584_track_descriptions,
                        R.array.Audio612584_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh launch; after recreation the flags restored from the
                // bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio612584_track_types,
                        R.array.Audio612584_track_files);
            }
            if (Audio612584_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys then control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady may
        // repaint them later.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's button and its cancel both clear showingTrackInfo, so onPrepareDialog and
     * the saved state stop treating it as open. The progress dialog's cancel stops a running task
     * and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        case DIALOG_STREAM_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_STREAM_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the bar when enabled and removed otherwise. Refresh exists
     * only when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and stops the blinker before the superclass tears the activity
     * down, so neither keeps running for this instance.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * goto_current_track always shows no_current_track. Shuffle items set the mode but return
     * false, so the superclass also sees them. Repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handledHere = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handledHere = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handledHere = true;
                break;
            }
            handledHere = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handledHere = true;
                break;
            }
            handledHere = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handledHere = true;
                break;
            }
            handledHere = false;
            break;
        // Share text prefers the service's now-playing text, unless it is the no_track
        // placeholder, followed by the current item's uri. For example "Song" with uri u gives
        // listening_to("Song") plus " u". Without a service track, the list's current item goes
        // through buildNowPlayingText, and the app name is the last fallback.
        case R.id.share:
            String bodyText = "";
            if (audioService != null && audioService.hasTrack()) {
                String titlePart = audioService.getNowPlayingText();
                if (titlePart != null && titlePart.length() > 0 && !titlePart.equals(getString(R.string.no_track))) {
                    bodyText = getString(R.string.listening_to, titlePart);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (bodyText.length() > 0) {
                        bodyText += " ";
                    }
                    bodyText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                bodyText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (bodyText.length() == 0) {
                bodyText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
            startActivity(shareIntent);
            handledHere = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handledHere = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handledHere = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handledHere = true;
            break;
        default:
            handledHere = false;
            break;
        }
        if (!handledHere) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position for updateTrackList to restore and resets retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the fields into the view
     * and hides the heading, divider and text of each empty field. For the progress dialog it
     * starts the metadata lookup that fits the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped while the dialog is not meant to be open or its view has not been built.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or null title falls back to track_has_no_title; the title row itself is
                // never hidden.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View layout = trackInfoView.findViewById(R.id.artist_heading);
            View layout2 = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.album_heading);
            layout2 = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.year_heading);
            layout2 = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.shoutcast_heading);
            layout2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            layout = trackInfoView.findViewById(R.id.description_heading);
            layout2 = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (layout != null) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved offset is applied through the ScrollView's post, so it runs after
                    // this method returns.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
                if (layout2 != null) {
                    layout2.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            return;
        } else if (id == DIALOG_STREAM_INFO) {
            // A null item skips both lookups and only posts the error toast at the end.
            final AudioItem selected = gettingTrackInfo;
            if (selected != null) {
                // Live streams query stream metadata unless the URL equals the last one whose lookup
                // failed; in that case empty info is shown at once.
                if (selected.type.isLive()) {
                    if (isNewUrl(selected.uri)) {
                        gettingTrackInfo = selected;
                        MetadataTask2 task = new MetadataTask2(new Audio612584StreamInfoListener(this, selected));
                        infoTask = task;
                        task.execute(new String[]{selected.uri});
                        return;
                    }
                    showTrackInfo(selected, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = selected;
                TrackInfoCallback listener = new Audio612584TrackInfoListener(this, selected);
                // Bundled assets are read through a file descriptor. openFd throws for compressed
                // assets, and that path still opens the info dialog with title and description.
                if (selected.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. With folder "music" and
                        // uri "a.mp3" the descriptor opens "music/a.mp3"; with no folder or an
                        // empty one the uri alone is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio612584TrackInfoWithoutTags(this, selected));
                        }
                        return;
                    }
                }
                // Any item that is neither live nor an asset is read from its uri by a
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{selected.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed and the failure reported.
            if (handler != null) {
                handler.post(new Audio612584TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound menu groups used by setSoundWithPermission. On a grant the
     * pending track becomes that sound; on a refusal nothing happens. The pending fields are
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case MENU_GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On the way back from the stopped state with an expandable list, the manager's stored status
     * picks the next step. EXPANDED expands again with the spinner, SAVED reloads the JSON with
     * max age one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio612584_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the info dialog is showing. Otherwise the key
     * is not written, and onCreate restores 0. The other fields are always written, null values
     * included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_CURRENT_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player once per start and stop cycle, registers each local receiver only if it is
     * not registered yet, binds the cache service, then refreshes the controls. These show the
     * stopped look until the player connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before the connection callback, so a second onStart before the
        // connection arrives does not bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is tried again on
            // the next onStart.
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

        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager reports a save in progress,
     * cancels the cache task, unbinds both services, unregisters every local receiver and drops
     * cached views, so none of these receivers is called while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio612584_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Also clears a pending spinner request, so a later menu does not start a spinner for a
        // finished operation.
        stopRefreshSpinner();
    }

    /**
     * An rgb of -1 leaves the tray background unchanged. The text color always goes to
     * applyThemeColors, where -1 again means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlTray = (LinearLayout) findViewById(R.id.music_controls);
            if (controlTray != null) {
                controlTray.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.klash.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace playlist with the manager's
     * current list, apply the saved modes, reconcile it with the service and redraw. NOT_LOADED
     * falls back to expanding, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service is known and either has no list
                // or holds the same tracks as the old playlist. In that case the new list is
                // pushed to it again after syncServicePlaylist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist tempList = Audio612584_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIcons();
                    // Only this path saves the list and refreshes the player controls and blinker;
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist tempList = Audio612584_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no list to give.
                stopRefreshSpinner();
                return;
            }

            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra decides, and only
            // ERROR_EXPANDING changes the UI. valueOf throws IllegalArgumentException for a status
            // name it does not know.
            if (!"com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.klash.Audio612584.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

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
     * Starts a CacheTask, which reconciles the offline states with the files and the player and
     * redraws the list when one changed.
     */
    private void syncCache() {
        // Each cache connection starts a new task and overwrites this field; onStop cancels
        // whichever task is stored.
        cacheTask = new CacheTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Ignores every broadcast while the service holds a different list, so playback of another
     * list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                // Preparing shows the new title and the pause button at once and resets the time
                // to 0:00 before any position arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped blanks a real title but leaves the no_track placeholder in place.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlayerUi sets the new seek range and restarts the one-second poller.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change, so the row views reflect the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A pushed position moves the bar at once, without waiting for the next poll.
            if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newTime = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newTime);
                    setCurrentTimeText(TimeFormatter.format(newTime));
                }
                return;
            }

            // Empty text becomes no_track. While the player is stopped and a real title is shown,
            // incoming text is replaced by "", so the title stays blank after a stop.
            if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // ERROR puts its message in the title slot, where refreshPlayerUi keeps it because it
            // is not the no_track text.
            if (!"com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorrerel.klash.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk.
    final class CacheTask extends AsyncTask {
        /**
         * Activity whose fields the worker thread reads; syncCache sets it before execute.
         */
        Audio612584 owner;

        /**
         * Runs on a worker thread on the playlist and player service taken at its start and reads
         * the cache service directly. For an item with a cache entry, a saved flag stays only
         * when saving is enabled and the file exists. A DOWNLOADED entry becomes saved under the
         * same condition and otherwise goes back to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            AudioService player = owner.audioService;
            boolean changed = false;
            if (list != null && owner.audioCacheService != null) {
                boolean cacheSaved = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With a player known, play states are reconciled too. Without one, only the saved
                // flags and DOWNLOADED entries are checked in the branch below.
                if (player != null) {
                    boolean samePlaylist = list.isSameAs(player.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row matches it.
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int playlistSize = list.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrentItem = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.saved) {
                                    if (!(cacheSaved && owner.isCachedFileOnDisk(cacheItem.path))) {
                                        owner.audioCacheService.setItemSaved(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheSaved && owner.isCachedFileOnDisk(cacheItem.path)) {
                                        owner.audioCacheService.setItemSaved(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries that can be cached and are
                                // not live are started here. Entries still marked PLAYING or
                                // STREAMING that are not the current track of the list being
                                // played are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !itemIsCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the list being played becomes STREAMING or
                            // PLAYING while the player plays, or PAUSED while it is paused. A
                            // stopped player leaves the row as it is.
                            if (samePlaylist && itemIsCurrentItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same saved and DOWNLOADED rules as above; continue skips rows that need no
                    // change, so changed is set only when an entry was rewritten.
                    int playlistSize = list.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.saved) {
                                    if (cacheSaved && owner.isCachedFileOnDisk(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemSaved(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheSaved && owner.isCachedFileOnDisk(cacheItem.path)) {
                                        owner.audioCacheService.setItemSaved(key, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any entry was rewritten and the list needs a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread. A task cancelled by onStop never redraws, and an unchanged
         * result skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
