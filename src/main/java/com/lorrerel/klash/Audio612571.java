/*
 * Shows an audio playlist and controls its playback through a bound AudioService, sending it play,
 * pause, stop, previous and next intents. Playlists are built directly from resource arrays, or
 * come from Audio612571_PlaylistManager, which loads, expands and saves them as a service and
 * reports back by local broadcast. onStart binds the player and cache services and registers four
 * receivers, and onStop undoes each of these. Shuffle and repeat choices live in shared
 * preferences and are copied to both this screen's playlist and the service's playlist. Per-track
 * menus set a track as a sound after permission checks, share text about it, or fetch metadata for
 * a track info dialog.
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
import android.content.res.AssetManager;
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
 * Implements the click listener for the control strip and both PlaylistAdapter callbacks, so list
 * rows report taps and context menu requests back to this activity. The adapter is given this
 * activity when refreshList creates it.
 */
public class Audio612571 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    // context menu group ids
    private static final int MENU_SET_RINGTONE  = 1;
    /**
     * Each group id marks one action. onCreateTrackMenu adds an item with the action as group id
     * and the track index as item id. onContextItemSelected switches on the group to choose the
     * action and reads the item id to choose the track.
     */
    private static final int MENU_SET_NOTIFY    = 2;
    private static final int MENU_SET_ALARM     = 3;
    private static final int MENU_SHARE         = 4;
    private static final int MENU_TRACK_INFO    = 6;

    /**
     * Ids 11 to 19 are handled by the same switch in onContextItemSelected, again with the item id
     * as the track index. The download, cache, purge and clear actions pass the track's uri to
     * AudioCacheService, either directly when it is bound or through a service intent.
     */
    private static final int MENU_DOWNLOAD_AUDIO_PLAY   = 11;
    private static final int MENU_CACHE_AUDIO           = 12;
    private static final int MENU_PURGE_CACHED_AUDIO    = 13;
    private static final int MENU_PLAY_AUDIO            = 14;
    private static final int MENU_RESUME_AUDIO          = 15;
    private static final int MENU_PAUSE_AUDIO           = 16;
    private static final int MENU_STOP_AUDIO            = 17;
    private static final int MENU_SEEK_TO_START         = 18;
    private static final int MENU_CLEAR_CACHE           = 19;

    // dialog ids
    private static final int DIALOG_TRACK_INFO  = 2;
    /**
     * These ids go to showDialog. DIALOG_META_DATA is an indeterminate progress dialog, and its
     * onPrepareDialog starts the metadata task. DIALOG_TRACK_INFO shows the texts collected by
     * setTrackInfo.
     */
    private static final int DIALOG_META_DATA   = 3;

    // permission request codes
    private static final int REQUEST_PERMISSION_SET_RINGTONE    = 1;
    /**
     * Each code is passed to ActivityCompat.requestPermissions and comes back in
     * onRequestPermissionsResult. While a prompt is pending, the code is also kept in
     * permissionRequestCode. setAsSound maps each code to one RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SET_NOTIFY      = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM       = 3;

    // request to turn on the app's "Modify system settings" feature
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS     = 50;

    private static boolean firstRun                             = true;

    /**
     * Static, so a single helper is shared by every instance of this activity. isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;

    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in the instance state and
     * compared with the no_track string to decide whether the service's now-playing text may
     * replace what is shown.
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Clicks, broadcasts and
     * callbacks can arrive before binding completes, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart and when the service connects. It is cleared
     * by onStop or by a disconnect, and it keeps onStart from binding a second time.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. onStart and onStop register and unregister every receiver through it,
     * so it must be set before either of them runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started by syncCache once the cache service connects. onStop cancels it so that a
     * reconciliation does not carry on after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    // track info rendering
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after recreation, and showTrackInfo resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. setTrackInfo fills them, and onPrepareDialog hides the
     * heading, line and text view of any field whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // things currently being used to get metadata for shoutcast streams
    AudioItem gettingTrackInfoItem;

    /**
     * The metadata fetch in flight. The progress dialog's cancel and onDestroy call cancel(true)
     * on it, while showTrackInfo only clears the reference once a result arrives.
     */
    MetadataTask trackInfoTask;

    /**
     * Compared with a live item's uri by isNewHtml. On a match, no fetch is started and an empty
     * info dialog is shown at once. The value is carried across recreation through the saved
     * instance state.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;         // true if this app's playlist can be expanded
    private boolean pendingAutoPlay;            // true if auto-playing a track when loading works
    private boolean retainingInstance;          // true if retaining instance state

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // action bar menu
    private MenuItem refreshMenuItem;

    // busy indicators
    private boolean progressActionPending;      // true if need to start up update indicator
    private boolean needRefreshAction;          // true if need to refresh action in action bar

    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog's views only when
     * it is set, and onCreate restores it so that a dialog recreated after rotation is filled
     * again.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It is replaced as a whole when the playlist manager reports
     * LOADED or EXPANDED, and it is swapped for the service's own instance when both hold the same
     * list.
     */
    private Playlist playlist;

    private CacheTaskHolder cacheLoader;

    /**
     * Looked up again by updatePlaybackUi and cleared in onStop. A null value here means the
     * controls have not been refreshed since the last stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int themeColor                              = -1;

    private int permissionRequestCode           = -1;   // code to use when asking for permission, invalid if -1
    /**
     * Both values are reset to -1 together when a prompt ends: on grant, denial or cancel, or when
     * the settings screen returns without permission.
     */
    private int pendingTrackIndex               = -1;   // the track to be used when requested permission

    private PlayerType playerType               = PlayerType.STREAM;

    /**
     * Reused by showToast, so quick repeated taps replace the text of one toast instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * These defaults apply until applyThemeColors runs. After that the primary colour tints the
     * active controls, and the secondary colour tints the shuffle and repeat indicators when they
     * are off.
     */
    private int primaryColor                    = 0xDFFFFFFF;
    private int secondaryColor                  = 0xDFFFFFFF;

    /**
     * serviceBindRequested keeps onStart from binding twice while a bind is pending. onStop
     * unbinds when either flag is set, so a requested bind is undone even if onServiceConnected
     * has not run yet.
     */
    private boolean serviceBound                = false;
    private boolean serviceBindRequested        = false;

    private boolean ringtoneMenuEnabled         = true;
    private boolean notificationMenuEnabled     = true;
    private boolean alarmMenuEnabled            = true;
    private boolean shareMenuEnabled            = true;
    private boolean shareActionVisible          = true;

    private boolean blinkVisible                = false;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. showTrackInfo and the metadata error paths use it to reach the UI.
     */
    private final Handler handler               = new Handler();

    private int lastRotation                    = -1;

    // starting parameters from the launching intent
    private int autoPlayTrack                   = -1;

    /**
     * Class for communicating with audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind completes. It stores the service and refreshes the
        // controls, then starts the blinker if this list is paused in the service. Next it
        // reconciles the two playlists, and finally it honours a pending auto-play request. The
        // order matters: playTrack needs the service set, and it must act on the reconciled list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get service
            Audio612571.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // only indicate playing if this playlist is playing
            boolean startBlinker = (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused);

            if (startBlinker) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                // update the UI
                if (audioService != null) {
                    Playlist playServicePlaylist = audioService.getPlaylist();
                    // A missing or empty service list means nothing else is queued. This list can
                    // then be installed without interrupting another screen, and auto-start is
                    // turned off so that installing it does not begin playback.
                    if (playServicePlaylist == null || playServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(playServicePlaylist)) {
                        // After this the activity, the adapter and the service all refer to one
                        // Playlist object. Current index, shuffle order and player state changed
                        // by any of them are seen by the others.
                        playlist = playServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(playServicePlaylist);
                        }
                    }

                    // A track asked for by the launching intent takes priority over
                    // pendingAutoPlay. Both are cleared, so a later reconnect does not start
                    // playback a second time.
                    if (autoPlayTrack >= 0) {
                        // client request to play a track
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The icons are drawn from the saved preferences rather than from either playlist, so
            // they show the user's last choice even before a list has arrived.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the flag is cleared here. audioService keeps its reference until onDestroy, so the
        // null checks elsewhere do not detect a lost connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Class for communicating with the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the bound cache service at audio_cache.dat and passes the per-activity file name
        // to mergeAndDelete. syncCache comes last, because CacheSyncTask reads the cache through
        // audioCacheService, which is only set at this point.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612571_cache.dat");
            syncCache();
        }

        // Clearing the flag lets the next onStart bind again. audioCacheService itself is kept, as
        // audioService is in the player connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible, so the time flashes
     * while playback is paused. stopBlinking stops the timer and forces the view visible, so it
     * does not stay hidden after a tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // do the blink
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the service reports that it is playing, so a pause or
            // stop ends the chain after at most one more tick. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormatter.format(pos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(pos);

                        setCurrentTimeText("0:00");
                    }
                    // keep updating if we are still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Get the name of the event for analytics.
     *
     * @return
     *      The audio event name.
     */
    private static String getAudioEventName() {
        // Lower-cases the prefix and appends the suffix, giving "audio_event".
        String prefixName       = "Audio".toLowerCase();

        return prefixName + "_event";
    }

    /**
     * Get a string describing a track for sharing.
     * @param item
     *      The playlist item.
     * @return
     *      A "listening to" string describing the track, or an empty string if nothing to describe.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item ends up with an empty string.
        String description = "";
        if (item != null) {
            String title    = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String album    = item.album;
                String artist   = item.artist;
                String year     = item.year;
                boolean hasAlbum   = ((album != null) && (album.length() > 0));
                boolean hasArtist  = ((artist != null) && (artist.length() > 0));
                boolean hasYear    = ((year != null) && (year.length() > 0));

                // Worked examples: title Song with album A and year 1999 gives "Song (A, 1999)".
                // An artist alone gives "Song (Artist)". Album, artist and year all empty give
                // just "Song". Artist and year follow the album, separated by commas, in that
                // fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";

                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // When hasUrl is true, the uri follows after a single space.
                boolean shouldShowUri = item.hasUrl();
                if (shouldShowUri) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // With no title, a non-empty uri becomes the whole description and hasUrl is not
                // consulted. With neither title nor uri, the result stays empty and no
                // listening_to wrapping happens.
                String uri      = item.uri;
                boolean hasUri  = (uri != null && uri.length() > 0);
                if (hasUri) {
                    description = item.uri;
                }
            }
        }

        // The result is wrapped in listening_to only when the description is not empty.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * True only when the bound service holds a list that isSameAs this one. UI updates, seeks and
     * broadcasts check it so that another screen's playback does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M), the system settings permission is granted at install, so writing is
     * assumed to be allowed. From M onward, Settings.System.canWrite asks the system for this
     * package.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the code and track so that onActivityResult can continue once the user returns from
     * the system settings screen. Only the positive button opens that screen. The negative button,
     * any other button and cancelling all clear both values, so a later result is ignored.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings page for this
                                // application's own package.
                                intent.setData(Uri.parse("package:com.lorrerel.klash"));
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    /**
     * PHONE_TYPE_NONE marks a device without a telephony radio. On such a device the ringtone menu
     * entry is hidden and setAudioAs refuses TYPE_RINGTONE.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // report phone as available if no manager
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are dropped, so callers pass null to mean no toast. The single toast
     * is created on first use with empty text and then retexted for each message.
     */
    private void showToast(String message) {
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
     * The options menu may not exist yet, for example when onCreate finds the manager already
     * expanding. The pending flag lets onCreateOptionsMenu start the spinner once refreshMenuItem
     * has been found.
     */
    void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressActionPending = false;
        } else {
            // start it once the menu item exists
            progressActionPending = true;
        }
    }

    /**
     * Clearing the action view brings back the item's normal icon. The pending flag is cleared
     * even when no menu exists, so a menu created later does not start a stale spinner.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActionPending = false;
    }

    /**
     * A null uri counts as not new. A live item without a uri therefore skips the fetch and goes
     * straight to an empty info dialog.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Get a name for a type of sound.
     * @param ringtoneType
     *      The type of tone, one of the RingtoneManager.TYPE_* type constants.
     * @return
     *      The name, typically for display to the user.
     * @throws IllegalArgumentException
     *      If ringtoneType is not RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Set an audio item as a ringtone, notification sound, or alarm sound.
     *
     * @param ringtoneType
     *      The type this sound will be set to, one of the
     *      RingtoneManager.TYPE_* type constants.
     * @param trackIndex
     *      The index in the playlist of the item to be set to a sound.
     */
    private void setAudioAs(int ringtoneType, int trackIndex) {
        // The checks run in order: mounted external storage, then a playlist, then a valid index,
        // then the item's kind. Each failure shows a long toast naming the reason. Only the last
        // branch starts SetRingtoneService, passing the item, the playlist folder and the type.
        // The outcome comes back as a broadcast to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        // live streams can't be set
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));

                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Asynchronously set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));

            Toast.makeText(this,
                            message,
                            Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Applies the mode to the service and to this list, redraws the icon, then stores the name
     * under REPEAT_MODE with commit(). commit writes synchronously, so the next getSavedRepeatMode
     * reads the new value. The options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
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
     * SHUFFLE reshuffles this list, and it reshuffles the service's list only when its content
     * differs from this one. Switching to SEQUENTIAL only changes the flag and leaves the current
     * order as it is. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameContent = ((playlist != null) && servicePlaylist.isSameContent(playlist));

                // reshuffle only if not already the same playlist
                if (!sameContent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Load the list from storage (don't start expanding it, may start using locally saved
     * version of the list if up-to-date).
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load Audio612571_playlist.json, accepting a saved
        // copy no older than maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, in which case PlaylistManagerReceiver falls back to expandPlaylist.
        Intent intent = new Intent(
                "com.lorrerel.klash.Audio612571.PlaylistManager.action.LOAD",
                null,
                this,
                Audio612571_PlaylistManager.class);

        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612571_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Refresh the playlist (request up-to-date version from source).
     */
    private void expandPlaylist() {
        // Sends an EXPAND request that rebuilds the list from its sources. The built playlist is
        // published through setCurrentPlaylist before the intent is sent. The refresh spinner runs
        // until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent(
                "com.lorrerel.klash.Audio612571.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio612571_PlaylistManager.class);

        // The builder carries the fixed id shared with the non-expandable path in onCreate, the
        // saved shuffle and repeat modes, and this class's name as owner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio612571/playlist_1055539_841869_612571";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = this.getClass().getName();

        // make the playlist global so manager can use it
        Audio612571_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays supply the track files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING names the same json file that loadPlaylist later reads.
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612571_track_files);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612571_track_titles);

        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio612571_track_descriptions);

        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612571_track_types);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME",
                "Audio612571_playlist.json");

        // mark for save after expanding
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Started after the request is sent. If no menu exists yet, the spinner is deferred
        // through progressActionPending.
        startRefreshIndicator();
    }

    /**
     * Get shared preferences for this activity.
     * @return  A SharedPreferences instance.
     */
    private SharedPreferences getActivityPreferences() {
        // A named preferences file with mode 0 (MODE_PRIVATE), shared by every component of the
        // app that uses this name. savePlaybackState and refreshList use getPreferences instead,
        // which is private to this activity.
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", 0);
    }

    /**
     * Get the saved shuffle mode from shared preferences.
     *
     * @return  The ShuffleMode stored under "PLAYLIST_MODE" if the
     *          preferences exist, or whatever mode is in the
     *          playlist or service, or Playlist.ShuffleMode.SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL through the getString default. Enum.valueOf throws
            // IllegalArgumentException for a stored name that matches no constant.
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null){
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Get the saved repeat mode from shared preferences.
     *
     * @return  The RepeatMode stored under "REPEAT_MODE" if the
     *          preferences exist, or whatever mode is in the
     *          playlist or service, or Playlist.RepeatMode.OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // A missing key yields OFF through the default. As with the shuffle mode, a stored
            // name that matches no constant makes valueOf throw.
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null){
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Save the list position and playback state to the activity's preferences.
     */
    private void savePlaybackState() {
        // save scroll position in list
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, as with a single very tall row or an empty list. Saving 0 then
            // makes refreshList scroll to the top. Nothing is saved without a layout manager.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                // nothing is completely visible, set to 0
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        // Publishes the current list through setCurrentPlaylist and asks the manager to write it
        // to the json file. The PLAYLIST_SAVED broadcast that follows needs no handling in
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.lorrerel.klash.Audio612571.PlaylistManager.action.SAVE",
                null,
                this,
                Audio612571_PlaylistManager.class);

        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612571_playlist.json");

        Audio612571_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The view is looked up once and cached. If the layout lacks it, the call does nothing.
     * setCurrentTimeText and setTrackTitle follow the same pattern.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * comparisons with no_track still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stopping the timer alone could leave the time hidden from its last tick, so the view is
     * forced visible. Nothing happens while the time view has not been looked up yet.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control strip from the service. When this list is playing, it enables the bar,
     * sets its maximum to the duration, fills the title and times, installs the seek listener and
     * starts progress updates if playback is running. Otherwise it disables and zeroes everything,
     * shows no_track and redraws the rows. Nothing happens if the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when nothing is cached or the title
                    // still reads no_track. An error message or an in-progress title set by a
                    // broadcast therefore stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.format(pos);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00. For example, 95000 would go to
                    // TimeFormatter.format, as any known duration does.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // set up progress updates
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing. The time label
                // follows the thumb either way. Calls to setProgress made by the code arrive with
                // fromUser false and are ignored, so progress updates do not cause seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // only seek if playing this playlist
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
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
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive colour, while SHUFFLE keeps the current
     * drawable and uses the active colour. The default branch sets its own filter and returns,
     * skipping the shared call at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour. The shared SRC_IN call at the end
     * sets the final tint for the three named modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time. The caller's flag is
     * combined with isPlayingPlaylist, so while another screen's list plays, this screen still
     * offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only indicate playing if this playlist is playing
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
     * scrolls to the saved listIndex. With a service and a list present, it handles auto-play.
     * Without a service, auto-play waits for onServiceConnected.
     */
    void refreshList() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter( this,
                                         this,
                                         this,
                                         playlist,
                                         R.layout.audio_list_row_audio612571)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The index saved by savePlaybackState brings the user back to the rows they last saw. It
        // defaults to 0 on the first run.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int rememberedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(rememberedIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A track asked for by the launching intent is checked before pendingAutoPlay. If
            // neither is set, the method returns without touching pendingAutoPlay.
            if (autoPlayTrack >= 0) {
                // client request to play a track
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Start only if the service is stopped, or is paused on a different list.
                // autoPlayTrack is cleared either way, so it never fires twice.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // auto-play if audio service is stopped, or paused and playing a different
                // playlist
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }

    }

    /**
     * Keep the service in step with a newly loaded or expanded playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Copies the service's player state onto the loaded list. If the service's order differs
        // from the activity's list (which the receiver has already set to the loaded list) and the
        // service holds the same list, its current track is located in the loaded list so playback
        // stays on it. A service holding a different list returns early and keeps that list.
        // Otherwise the loaded list is installed with startIndex 0.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.seedRandom();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // find the service's current track in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 and item 3 matches getCurrentItem, so 3
                    // is kept. If the list was reordered and 3 now holds another track, the item
                    // is searched for, then its uri. A result of -1 fails isValidIndex and leaves
                    // the loaded list's index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps the loaded list's play and pause marks in line with what
                // the service is actually doing.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Store the track info to be shown in the track info dialog.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // The comparison with TrackInfo2.empty() is by reference, so only that exact instance
        // counts as no information. Artist, album and year are cleared in both branches, so the
        // dialog hides those rows for the items handled here.
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio with stream title Song gives "Radio", two line separators,
            // then "Song". An empty stream title leaves just "Radio".
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                    : item.title;
            // Five lines separated by the platform line separator. They are: online or offline
            // (any non-zero status counts as online); current and unique listeners; peak
            // listeners; maximum listeners; bitrate.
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
     * Show the track info dialog for an item, on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing both fields first marks the fetch as finished. onSaveInstanceState then no
        // longer stores the item, and a recreated activity will not start the fetch again.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog instead of only hiding it, so
                    // it is not brought back when dialog state is restored. The texts are stored
                    // before showDialog, because onPrepareDialog reads them.
                    removeDialog(DIALOG_META_DATA);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean parentEnabled = navigationHelper.isReachable(this, "material");
        return parentEnabled;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = this.getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    /**
     * Play reinstalls this list in the service and plays the list's current index, or 0 when there
     * is no list. Previous and next go to the service only while this list is playing. Otherwise
     * they just move the list's current index and redraw the rows. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each choice saved and
     * announced.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Setting the playlist first makes TRACK_INDEX refer to this list even if the
                    // service was playing another screen's list.
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The index comes from the list rather than from a row, so play resumes from
                    // whatever previous and next last selected.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    // start (or restart) the player
                    intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);

                    intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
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
                // Going to the service while it plays keeps the service in charge of advancing.
                // Moving the list directly would leave the service on the old track.
                if (isPlayingPlaylist()) {
                    // send to the service, it is playing
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // go back manually, nothing playing
                    if (playlist != null) {
                        playlist.previous();
                        // refresh list
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // send to the service, it is playing
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // advance manually, nothing playing
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // refresh list
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read back from preferences rather than from the list, so the
                // toggle matches the icon even before a list has loaded.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a saved OFF becomes ONE_TRACK, three taps return to OFF, and each step
                // shows its own toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch(mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored. Valid ones are played through playTrack, which also binds
        // the service if needed.
        if (index >= 0) {
            playTrack(index);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index. The track info entry needs a non-null item,
        // and the ringtone entry also needs a telephony radio. Each entry stores the index as its
        // item id.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFY, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so the item goes to the base class. Every group
        // handled below returns true even when its own checks fail, so the base class does not see
        // those items.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. The switch's cases mirror the group constants declared
        // at the top of the class.
        int groupIndex = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        switch (groupIndex) {
            case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Sound changes need two grants in turn: system settings write access first,
                    // then storage permission inside setAsSoundWithPermission. Only then does
                    // setAudioAs run.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, menuItemIndex);
                    }
                }
                return true;
            case MENU_SET_NOTIFY:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFY, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFY, menuItemIndex);
                    }
                }
                return true;
            case MENU_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_PERMISSION_SET_ALARM, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, menuItemIndex);
                    }
                }
                return true;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // A description that is still empty, such as for a track with neither
                            // title nor uri, falls back to listening_to with the app name, so the
                            // shared text is not empty.
                            if (description.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeColor);
                                description = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // from this field to choose and start the metadata task.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_META_DATA);
                    } // otherwise ignore, we were given a bad position
                }
                return true;
            case MENU_DOWNLOAD_AUDIO_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        PendingIntent pending = null;
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent matching ignores extras, so without FLAG_UPDATE_CURRENT a
                        // shared code would return an earlier PendingIntent that still carries its
                        // old track index and title.
                        int requestCode = IdGenerator.next();

                        {
                            Playlist curPlaylist = playlist;
                            String thisTitle = audioItem.title;

                            Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);

                            playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

                            if (curPlaylist != null) {
                                playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", curPlaylist.id);
                            }

                            // tell service it needs to use Audio612571's playlist manager
                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio612571_PlaylistManager.getActionPrefix());

                            if (thisTitle != null && !thisTitle.isEmpty()) {
                                playIntent.putExtra("com.lorrerel.klash.extra.TITLE", thisTitle);
                            }

                            // also give service an intent that can be used to load the
                            // playlist if needed
                            Intent loadIntent
                                    = Audio612571_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio612571_playlist.json");

                            // A separate request code keeps the load PendingIntent distinct from
                            // the play PendingIntent built below.
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent pendingLoad = PendingIntent.getService(
                                    this,
                                    loadRequestCode,
                                    loadIntent,
                                    PendingIntent.FLAG_IMMUTABLE);

                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                            // FLAG_IMMUTABLE fixes the intent's extras at this point, so whoever
                            // fires it later cannot change the track index, playlist id or load
                            // intent.
                            pending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        }
                        if (pending != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY set and the pending play intent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
                            } else {
                                // download to cache and play when done
                                intent = new Intent(
                                        "com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", pending);

                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case MENU_CACHE_AUDIO:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Same routing as the download above but without autoplay. Cacheable,
                        // non-live items are downloaded, and others are skipped without a message.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // download file
                            intent = new Intent(
                                    "com.lorrerel.klash.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;
            case MENU_PURGE_CACHED_AUDIO:
                // This works only with a bound cache service. There is no intent fallback, so
                // without a binding the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case MENU_PLAY_AUDIO:
            case MENU_RESUME_AUDIO:
                playTrack(menuItemIndex);

                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE_AUDIO:
                // Pause and stop act only on the row that is current in the list the service is
                // playing. A menu opened on any other row does nothing.
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    // pause it
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_STOP_AUDIO:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    // stop it
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_SEEK_TO_START:
                boolean changed = false;
                // When this track is playing, the service seeks to 0 and the cached progress for
                // its uri is reset. Otherwise only the cache service's stored progress is reset.
                // The rows are redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlaying = isPlayingList && playlist.isCurrentIndex(menuItemIndex);
                    if ((isPlayingList) && (isPlaying)) {
                        // send directly to service because it is playing this track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        // also log progress
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // send to cache service because not in service playlist
                        audioCacheService.updateProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        // refresh recycler view on seeking to start
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_CLEAR_CACHE:
                // A bound cache service deletes the item directly. Otherwise a DELETE intent with
                // the uri starts the service.
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.lorrerel.klash.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * DIALOG_META_DATA is an indeterminate progress dialog whose cancel aborts the running task
     * and removes the dialog. DIALOG_TRACK_INFO inflates audio_track_info and keeps the view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Closing it with OK or by
     * cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_META_DATA:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel our task if already running
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the worker thread. Clearing the item
                            // stops onSaveInstanceState from storing it and a recreated activity
                            // from fetching again.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_META_DATA);
                        }
                    }
                });
                dialog = progDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. A null root is fine here, since
                // the dialog supplies the parent.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing, and again when managed dialogs are restored after recreation. A
     * restored progress dialog therefore starts a new fetch from the item that onCreate read back.
     * Live items use MetadataTask2 unless their uri matches lastBadHtml. Assets use AssetInfoTask
     * on a file descriptor, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_META_DATA:
                // create task to get metadata for this uri
                AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLive();
                    // Live items get a stream listener. All other items get a track info listener,
                    // whichever task reads them.
                    if (isLiveStream) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            Audio612571StreamInfoListener callback = new Audio612571StreamInfoListener(this, item);

                            MetadataTask2 task = new MetadataTask2(callback);

                            trackInfoTask = task;

                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        Audio612571TrackInfoListener callback = new Audio612571TrackInfoListener(this, item);
                        // Assets are opened from the APK through AssetManager. Other uris are
                        // handed to StreamInfoTask as they are.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            trackInfoTask = task;

                            try {
                                // this should be in assets folder
                                String uri = item.uri;
                                // Asset uris are relative to the playlist folder when one is set.
                                // For example, folder music with uri a.mp3 opens music/a.mp3, and
                                // an empty folder leaves a.mp3.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }
                                AssetManager assetManager = getAssets();
                                // openFd throws for a missing asset, and also for an asset stored
                                // compressed in the APK. The catch then clears the fetch state and
                                // posts Audio612571TrackInfoWithoutTags to the main thread.
                                AssetFileDescriptor assetDescriptor = assetManager.openFd(uri);
                                task.execute(assetDescriptor);
                            } catch (IOException io) {
                                io.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                // report the failure to main thread
                                if (handler != null) {
                                    Runnable handlerTask = new Audio612571TrackInfoWithoutTags(this, item);
                                    handler.post(handlerTask);
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // report to user null item
                    if (handler != null) {
                        Runnable handlerTask = new Audio612571TrackInfoErrorToast(this);
                        handler.post(handlerTask);
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // use the preserved metadata information to populate the dialog's views
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title shows track_has_no_title instead, so the dialog
                    // does not open blank.
                    TextView titleText
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    // Each optional field controls three views, its heading, its divider line and
                    // its text, which are shown or hidden together. The same block repeats for
                    // album, year, the trackInfoShoutcast text and the description.
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v1 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v1 = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText
                            = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v1 = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText
                            = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v1 = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText
                            = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout, when the text
                                // has its height and the saved offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds to AudioService with a START action, registers the receivers and binds the cache
     * service. Each step is guarded by a null or flag check, so a second onStart before onStop
     * does not bind or register twice. updatePlaybackUi runs last to show what is known now, and
     * it runs again when the service connects.
     */
    @Override
    protected void onStart() {
        // bind service in here, unbind in onStop()
        super.onStart();

        // Re-read on every start, so a player preference changed elsewhere applies when the user
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.lorrerel.klash.audio.action.START",
                        null,
                        this,
                        AudioService.class);

                int playerTypeInt = 0;
                intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", playerTypeInt);

                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // All four receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them.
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
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound. The flag then stays
            // false, and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is pinned to the toolbar or removed, depending on shareActionVisible. The
     * refresh item is kept only for expandable lists, and storing it lets a spinner requested
     * earlier start now. The base class is called last with the already inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            // set up the share action icon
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

        // set up the refresh menu indicator
        if (needRefreshAction) {
            // The reference is needed by startRefreshIndicator and stopRefreshIndicator. It is
            // null whenever the refresh item was removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean added = super.onCreateOptionsMenu(inflater, menu, false);

        return added;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so changes
     * made through the indicator buttons show up here. An unknown repeat mode checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle and repeat modes
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int shuffleModeResId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(shuffleModeResId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int repeatModeResId;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        // fall through
                    default:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(repeatModeResId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on pause rather than on stop, so the scroll position and current index survive
        // even if the process is killed while in the background.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * When the user comes back to a stopped screen, an expandable list is refreshed according to
     * the manager's last status. EXPANDED expands again from the sources, SAVED reloads the file
     * if it is under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio612571_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. This fits an int, and it is
                // widened to the long parameter on the call.
                long kMillisecsPerDay = (24 * 60 * 60 * 1000);
                loadPlaylist(kMillisecsPerDay);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters all four receivers and drops cached views so the next onStart looks
     * them up again. The spinner is stopped here, and a fetch started later starts it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save expanded playlist if needed
        if (playlistExpandable && !Audio612571_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so the activity's copy does not
            // overwrite a result that is still being written.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected. Both flags are
        // reset so onStart binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cleared so the next title update looks the view up again. seekBar is cleared for the
        // same reason.
        trackTitleView = null;

        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Cancels any metadata fetch with interruption and stops the blinker, so neither keeps running
     * for a destroyed activity. The service reference is dropped here rather than in onStop, so a
     * stopped screen still has it on restart.
     */
    @Override
    protected void onDestroy() {
        // kill any currently running task to get metadata
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // release our reference to the service
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Fills the contentAdLayout container once the base class signals that delayed ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Refresh saves the scroll position before expanding. Share describes the service's track or
     * the list's current item. Stop goes to the service, and repeat items count as handled only
     * when a list exists. Shuffle items are not marked handled, so the base class also receives
     * them. Anything left unhandled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving first lets refreshList scroll back to the same rows after the expanded
                // list arrives.
                savePlaybackState();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String description = "";
                // Prefers the service's current title, skipping the no_track placeholder, with the
                // uri added when hasUrl is true. Without a service track, the list's current
                // item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    boolean shouldShowUri = trackItem != null && trackItem.hasUrl();
                    if (shouldShowUri) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += trackItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeTrack(currentItem);
                    }
                }
                if (description.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeColor);
                    description = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes apply even without a playlist, because the choice is saved to
                // preferences for later lists.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // This entry only shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            // default action is to call super
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * A vibrant value of -1 means no swatch, and the strip keeps its background. The text and icon
     * colours are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int primaryTextColor) {
        if (vibrant != -1) {
            int color = vibrant;
            toolbarColor = color;

            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * With -1, the primary colour comes from the toolbar theme's text colour, if that theme
     * attribute resolves. Otherwise the caller's colour is used. The secondary colour starts equal
     * to the primary and becomes the theme's inactive variant when the theme resolves. Controls
     * and texts take the primary colour, and the shuffle and repeat indicators take the secondary
     * one until their update methods recolour them.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context context = ThemeUtils.wrapTheme(this, resId);
                primaryColor = ThemeUtils.getTextColor(context);
            }
        } else {
            primaryColor = primaryTextColor;
        }
        secondaryColor = primaryColor;
        // Resolved a second time because the secondary colour is needed on both branches,
        // including when the caller supplied the primary colour.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context context = ThemeUtils.wrapTheme(this, resId);
            secondaryColor = ThemeUtils.getInactiveColor(context, primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Stores what onCreate needs to bring back an open dialog or fetch: the item whose metadata
     * was loading, the dialog texts and scroll offset, the spinner flags, expandability and the
     * status text. The scroll offset is taken from the live ScrollView only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // onCreate reads this value back under the same key, so the two keys must stay identical.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // progress actions needed when the options menu is created
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // if playlist can be expanded
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // current status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the type of this activity, for analytics.
     *
     * @return
     *      The activity type name.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Get the title of this activity, for analytics.
     *
     * @return
     *      The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612571_activity_title);
    }

    /**
     * Sets up the control strip and the list, restores the dialog and spinner state, reads
     * AutoPlayTrack from a fresh launch, then obtains a playlist. If the manager is idle, an
     * expandable list is loaded from file, and a fixed list is built from resource arrays and
     * shown at once. If the manager is busy, nothing new starts, and the list arrives through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // always first
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int toolbarTitleId = R.string.Audio612571_activity_title;
        setToolbarTitle(toolbarTitleId);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control layout is inflated into the stub's place. With NO_ID as the inflated id,
            // the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView must exist in audio_main. It is dereferenced without a null check here
        // and in several places later.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // set theme color
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        boolean showingProgress = false;
        // A restored gettingTrackInfoItem means a metadata fetch was running. showingProgress then
        // lowers the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not ask for the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Checked before anything is sent, so a rotation during a load or expand does not start a
        // second request.
        boolean loadingOrExpanding = Audio612571_PlaylistManager.isLoadingOrExpanding(this);

        pendingAutoPlay = false;

        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio612571_track_types, R.array.Audio612571_track_files);

            if (playlistExpandable) {
                // will need to give user the option to expand/update this playlist
                needRefreshAction = true;

                // Restoring a dialog or a running fetch passes 0. Otherwise a saved list up to
                // 86,400,000 ms (one day) old is accepted.
                long overwriteAfter = (!showingTrackInfo && !showingProgress) ?
                        86400000L : 0L;
                loadPlaylist(overwriteAfter);
            } else {
                // not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id that expandPlaylist uses, so isSameAs comparisons with the service's
                // list can match across both paths.
                builder.id = "Audio612571/playlist_1055539_841869_612571";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                        R.array.Audio612571_track_files, R.array.Audio612571_track_titles,
                        R.array.Audio612571_track_descriptions, R.array.Audio612571_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // only set the refresh action when starting up fresh
            if (savedInstanceState == null) {
                // The chained assignment sets both flags from one isExpandable call. After
                // recreation, both were already restored from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio612571_track_types, R.array.Audio612571_track_files);
            }

            // Brings back the spinner for an expand that was started before recreation. If the
            // menu does not exist yet, the spinner is deferred until it does.
            if (Audio612571_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up any ads
        int adID = R.id.contentAdLayout;
        LinearLayout adContainer = (LinearLayout) findViewById(adID);
        AdManager.loadInto(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // text colour.
        applyThemeColors(-1);
    }

    // background tasks

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute. doInBackground reads the activity's playlist and
         * services directly on the worker thread.
         */
        Audio612571 activity;

        /**
         * Reconciles each track known to the cache service. A saved item stays saved only if
         * caching is enabled and its file still exists. A downloaded but unsaved item is promoted
         * to saved under the same test, or reset to NONE. With a player bound, play states are
         * also corrected. The task returns true when any status changed, and false when the list
         * or cache service is missing.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Boolean success = new Boolean(false);
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;

            // Both preferences are read once per run, so a change made during the loop takes
            // effect on the next sync.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCachedItems = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                boolean didCacheStatusChange = false;

                if (playerService != null) {
                    // Decides once whether this list is the one playing. Each row is then compared
                    // with the service's current item to find the single row whose status reflects
                    // the player.
                    boolean isPlaylistPlaying = currentPlaylist.isSameAs(playerService.getPlaylist());

                    AudioItem currentItem = null;

                    if (isPlaylistPlaying) {
                        currentItem = playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // if playlist is playing, use the current item to see which cached item is
                    // currently used by service
                    // if not playing, assume that cached items are all stopped
                    int last = currentPlaylist.size();
                    // isCancelled is checked on every row, so onStop's cancel ends the loop at the
                    // next track.
                    for (int index = 0; index < last; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // The file check resolves the stored path through getItemPath. An
                                // empty or missing path counts as absent, and the item is unsaved.
                                if (cacheItem.saved) {
                                    // should we free this item?
                                    boolean keep = keepCachedItems;
                                    if (keep) {
                                        // ok to keep it if it exists on disk
                                        keep = false;
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                                File f = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                                if (f.exists()) {
                                                    keep = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        didCacheStatusChange = true;
                                    }
                                } else {
                                    // Example with caching enabled: a DOWNLOADED, unsaved item
                                    // whose file exists becomes saved, and one whose path is empty
                                    // or whose file is gone goes to NONE. With caching disabled it
                                    // goes to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // should we free this item?
                                        boolean keep = keepCachedItems;
                                        if (keep) {
                                            // ok to keep it if it exists on disk
                                            keep = false;
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                                    File f = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                                    if (f.exists()) {
                                                        keep = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (keep) {
                                            activity.audioCacheService.setItemSaved(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        didCacheStatusChange = true;
                                    }
                                }

                                // start queued download if needed
                                if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only when auto-download is on
                                    // and the item is cacheable and not live.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    // stop this item
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        // Any row left in PLAYING or STREAMING other than the
                                        // service's current one, or every such row when this list
                                        // is not playing, is set STOPPED.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        didCacheStatusChange = true;
                                    }
                                }
                            }
                            // try to set status on current item
                            if (isPlaylistPlaying && isCurrentItem) {
                                boolean statusSet = false;
                                // The current row's status follows the service: streaming or local
                                // playback while playing, PAUSED while paused. When the service is
                                // stopped, the row is left as the loop above set it.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    statusSet = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    statusSet = true;
                                }
                                if (statusSet) {
                                    didCacheStatusChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // check all cached tracks, whether or not we keep the cached item
                    // is saved in preferences

                    int last = currentPlaylist.size();
                    // Without a bound player, only the saved and downloaded reconciliation runs.
                    // Play states and queued downloads are left alone.
                    for (int index = 0; index < last; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    // should we free this item?
                                    boolean keep = keepCachedItems;
                                    if (keep) {
                                        // ok to keep it if it exists on disk
                                        keep = false;
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                                File f = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                                if (f.exists()) {
                                                    keep = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setItemSaved(fromUri, false);
                                        didCacheStatusChange = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // should we free this item?
                                        boolean keep = keepCachedItems;
                                        if (keep) {
                                            // ok to keep it if it exists on disk
                                            keep = false;
                                            if (activity.audioCacheService != null) {
                                                if (cacheItem.path != null && cacheItem.path.length() > 0) {
                                                    File f = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                                    if (f.exists()) {
                                                        keep = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (keep) {
                                            activity.audioCacheService.setItemSaved(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        didCacheStatusChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
                success = new Boolean(didCacheStatusChange);
            }

            return success;
        }

        /**
         * Runs on the main thread. A cancelled task skips the redraw, and so does a run that
         * changed nothing or had no cache service.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }

            Boolean success = (Boolean)result;

            if (success && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // nothing is done on either result
            if (!"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.klash.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * LOADED and EXPANDED both take the list the manager published, apply the saved modes, sync it
     * into the service and redraw the rows and icons. LOADED also saves the list again and
     * refreshes the controls and blinker, while EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from the sources. ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // existing list was loaded
                boolean updateService = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // The repeat and shuffle modes come from preferences, not from the file.
                // updateService is computed before playlist is replaced, so it compares the
                // service's list with the old one: the service takes the new list only if it had
                // none or held this screen's list.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist tempPlaylist = Audio612571_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    // copy over repeat/shuffle
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshList, so auto-play checks in refreshList see the
                    // service's state with the new list.
                    syncServicePlaylist(playlist);

                    // refresh the list UI
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // save playlist again to make sure new settings are part of playlist
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // only indicate playing if this playlist is playing
                    boolean startBlinker = (
                            audioService != null && isPlayingPlaylist()
                                && audioService.getState() == AudioService.PlayerState.Paused);

                    if (startBlinker) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from its sources and the
                // spinner starts.
                expandPlaylist();
            } else if ("com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist tempPlaylist = Audio612571_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    // copy over repeat/shuffle
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the list UI
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when the manager published no list, so the spinner does not keep
                // running after a finished expand.
                stopRefreshIndicator();
            } else if (!"com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.klash.Audio612571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. valueOf throws for a name that is not in
                // PlaylistStatus.
                String statusValue = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver used for communication between service and activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts about another screen's list are dropped first. STATE_CHANGED maps each player
         * state onto the controls and then redraws the rows. POSITION_CHANGED moves the bar and
         * time, NOW_PLAYING_TEXT_CHANGED sets the title, using no_track for empty text, and ERROR
         * shows the service's message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // only handle things when the service plays this playlist
                return;
            }

            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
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
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, while no_track is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        // do nothing
                        break;
                }
                // The rows show each track's play state, so they are redrawn after every state
                // change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, a real title already on screen is blanked rather than
                    // replaced, matching the Stopped branch above.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
                // ignore
            } else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
                // show error message sent from service
                String errorMessage = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status change, downloaded and deleted
     * broadcasts. Any of them redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        // A new task is made on each call, because an AsyncTask instance can execute only once.
        // The field lets onStop cancel it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Set the pending track as a sound once the storage permission is granted.
     *
     * @param requestCode
     *      One of the REQUEST_PERMISSION_SET_* codes.
     * @param index
     *      The index in the playlist of the track.
     */
    private void setAsSound(int requestCode, int index) {
        // An unknown code sets no sound. Both pending values are cleared after any code.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                setAudioAs(RingtoneManager.TYPE_RINGTONE, index);
                break;
            case REQUEST_PERMISSION_SET_NOTIFY:
                setAudioAs(RingtoneManager.TYPE_NOTIFICATION, index);
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                setAudioAs(RingtoneManager.TYPE_ALARM, index);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The code and index are stored first, because a permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With storage permission already
     * granted, the sound is set now. If the system says a rationale is due, a confirm dialog
     * explains first. Otherwise the system prompt opens at once.
     */
    private void setAsSoundWithPermission(final int requestCode, final int index) {
        // check for write storage permission
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio612571.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission already granted
            setAsSound(requestCode, index);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, which the system sends when the request is interrupted, counts
     * as a denial. The request code selects the sound type, and the stored pendingTrackIndex
     * selects the track.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFY:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to super, so a stale track cannot be
        // applied by a later result.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the system settings request is handled here. On return it continues with the storage
     * step, if the setting was granted and both pending values are still set. Otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingTrackIndex != -1) {
                    // continue on...
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // disabled this feature for this session only
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts playing track corresponding to index in current playlist.
     * The track by index in the playlist will be played by
     * issuing a PLAY intent to the AudioService.
     *
     * @param index
     *      The index of the track in the playlist.
     */
    private void playTrack(int index) {
        // The index is set on this list first, so the adapter, the row marks and the service agree
        // on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is taken from the adapter, so nothing plays if the list is not shown yet or the
        // index has no item.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // set the playlist that will be used
                audioService.setPlaylist(playlist);
                // The service gets this list with startIndex 0 and auto-start off. The PLAY intent
                // then names the track by index within this list.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // start (or restart) the player
                intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);

                startService(intent);

                trackTitleView = null;
                // If the service is not bound yet, the same intent is used to bind, and
                // onServiceConnected refreshes the controls. Otherwise they are refreshed now.
                // trackTitleView was dropped just before, so the title view is looked up again.
                if (!serviceBound) {
                    int flags = Context.BIND_AUTO_CREATE;
                    serviceBindRequested = true;
                    // bind to service
                    bindService(intent, playerConnection, flags);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

}
