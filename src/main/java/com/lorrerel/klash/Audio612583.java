/*
 * Runs a music playlist screen: it shows a playlist in a RecyclerView, hands playback to a bound
 * AudioService and mirrors offline copies through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service,
 * and each result comes back as a local broadcast that PlaylistManagerReceiver applies to the
 * playlist field and then to the service. Player state flows back through AudioServiceReceiver,
 * which drives the seek bar, title, play/pause buttons and the blinking paused time. onStart binds
 * both services and registers the receivers, and onStop unbinds and unregisters them again, so the
 * service references are checked for null before use. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's and the service's playlists.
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

public class Audio612583 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Builds the event key "audio_event" by lowercasing "Audio" and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resource id of the app name; -1 means not looked up yet, and onCreate fills it from AppInfo.
     * The share paths use it to build a fallback "listening to" text when a track yields none.
     */
    int appId = -1;
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as-sound request across the permission
     * prompt, the rationale dialog and the write-settings screen. The code is the sound kind (1
     * ringtone, 2 notification, 3 alarm) and also serves as the permission request code; -1 means
     * nothing is pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text handed to setTrackTitle. It survives configuration changes under "StatusText", and
     * several paths compare it with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast rather than stacking a second toast.
     */
    private Toast toast = null;
    /**
     * accentColor marks the main controls and an active shuffle or repeat indicator; tintColor
     * marks inactive indicators. Both starting values are replaced by applyThemeColor, first from
     * onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting turns true as soon as a bind
     * is requested. onStart binds only when both are false and onStop unbinds when either is true,
     * so a second bind is not requested while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the per-track context menu entries and their actions; with all of them true,
     * every sound type and the share entry are offered, the ringtone entry also needing a cellular
     * radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu pins the share action to the toolbar or removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flip-flop for blinker: each tick applies the current value to the elapsed-time view and then
     * inverts it, so the time flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the dialog code use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means none; onServiceConnected or refreshPlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player service taken from the binder in playerConnection; null before the first connection
     * and after onDestroy.
     */
    private AudioService service;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Values the track-info dialog shows. They live in fields rather than in the dialog so
     * onSaveInstanceState can store them and onCreate can restore them after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up. It is saved as
     * a parcelable, and a restored non-null value makes onCreate treat the restart as a pending
     * info load.
     */
    AudioItem infoTrack;
    /**
     * Running metadata task, if any. onDestroy and the progress dialog's cancel listener cancel
     * it; showTrackInfo clears it when a result arrives.
     */
    MetadataTask loadTask;
    /**
     * URI that hasChangedHtml compares against: a live track whose URI equals it skips the stream
     * query. It is written to and read from the saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to build the list. It selects
     * load-versus-build in onCreate, the reload in onRestart and the save in onStop, and is kept
     * across rotations.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the service and the playlist are ready; onCreate sets it
     * false and the play paths reset it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate; many methods call recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having found the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTaskHolder cacheSession;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Latest reconciliation task started by syncCache; onStop cancels it so its track loop ends
     * early.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Refresh action item, held only when refreshNeeded kept it in the menu. While it is null,
     * startRefreshProgress records the request in startProgressPending instead of showing the
     * spinner.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner once refreshItem is found. Kept across rotations.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for playlists the manager expands.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog should be shown; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Control views looked up lazily by their setters; onStop drops trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcast manager through which the four receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist the screen shows. After onServiceConnected adopts the service's instance it is the
     * same object the service holds, so changes through either reference are seen by both.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds share text from the title plus whichever of album, artist and year are non-empty. For
     * example, title "Song", album "Live" and year "1999" with no artist give "Song (Live, 1999)",
     * and an artist "Band" alone gives "Song (Band)". URL tracks get the URI appended after a
     * space, and a track without a title uses its URI alone. Only a non-empty result goes through
     * the listening_to string, so a null track gives an empty string.
     */
    private String getListeningToText(AudioItem track) {
        String info = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                info = title;
                if (showAlbum || showArtist || showYear) {
                    info = title + " (";
                    if (showAlbum) {
                        info +=  album;
                        if (showArtist) {
                            info +=  ", " + artist;
                        }
                        if (showYear) {
                            info +=  ", " + year;
                        }
                    }
                    else if (showArtist) {
                        info +=  artist;
                        if (showYear) {
                            info +=  ", " + year;
                        }
                    }
                    else if (showYear) {
                        info +=  year;
                    }
                    info += ")";
                }

                // The link goes after the title text, so a URL track titled "Song" by "Band" gives
                // "Song (Band)", a space and the URI; when hasUrl is false only the title part
                // remains.
                if (track.hasUrl()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info +=  track.uri;
                }
            }
            else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    info = track.uri;
                }
            }
        }

        if (info.length() > 0) {
            info = getString(R.string.listening_to, info);
        }
        return info;
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) once external-storage write
     * permission is held. The request goes into the pending fields first because the rationale
     * dialog and onRequestPermissionsResult read them later; with permission already granted the
     * sound is set at once and the pending fields are cleared.
     */
    private void setTrackAsSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // See if we have permission first
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals type here, so
                                        // onRequestPermissionsResult maps the answer back to the
                                        // same sound kind.
                                        ActivityCompat.requestPermissions(Audio612583.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, and any other button, drops the pending request so a
                                    // later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // A type other than 1, 2 or 3 sets nothing but still clears the pending request below.
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user for the system write-settings permission before setting a sound. OK opens the
     * system screen with request code 50; onActivityResult then rechecks canWriteSettings and
     * resumes through setTrackAsSoundWithPermission with the stored pending values, which the
     * cancel paths clear instead.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the system screen on this app's own entry.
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
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved list from "Audio612583_playlist.json";
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) as the
     * age limit, and onCreate passes 0 when it is restoring track info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.lorrerel.klash.Audio612583.PlaylistManager.action.LOAD", null, this, Audio612583_PlaylistManager.class);
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612583_playlist.json");
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Receives a fetched result for a track. It clears loadTask and infoTrack at once so onDestroy
     * or a dialog cancel no longer cancels the finished task, then posts the UI work on handler:
     * remove the progress dialog, fill the info fields and show the info dialog.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        // Completed
        loadTask = null;
        infoTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadata = "";
                    // The != is a reference test, so only null or the very instance
                    // TrackInfo2.empty() returns skips the listener metadata.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = track.title;
                        // A non-empty stream title goes under the track title after a blank line,
                        // e.g. "Track", two line separators, then the stream title.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + newline + newline + info.getStreamTitle();
                        }

                        // Five lines joined with the platform line separator; a status of 0 picks
                        // the offline text and any other status the online text.
                        metadata = getString(0 == info.status ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = metadata;

                    // Artist, album and year are blanked for every result here, so the dialog
                    // hides those rows and shows only title, listener metadata and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;
                    // A new result opens at the top; onSaveInstanceState records the real offset
                    // later.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which copies these fields into
                    // the dialog's views.
                    showDialog(2);

                    hasChangedHtml(track.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle indicator for the mode: SHUFFLE keeps the current icon with accentColor,
     * SEQUENTIAL resets the icon with tintColor, and any other value does the same reset and
     * returns early. Without the button in the layout nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, redraws
     * the indicator and stores the mode under "PLAYLIST_MODE", which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled here only when the activity has no playlist or
            // hasSameOrder reports a different order, so an order the activity list already holds
            // is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null and change the mode silently; the indicator button passes a
        // message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat mode on its indicator: ONE_TRACK switches to the repeat-one icon,
     * ALL_TRACKS and OFF use the plain repeat icon, and the final filter is accentColor for the
     * two active modes and tintColor for OFF. An unknown mode gets the inactive look and returns
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator
     * and stores the mode under "REPEAT_MODE" for getRepeatMode; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds an OK/Cancel dialog that routes both buttons to the same listener, which tells them
     * apart by its which argument; back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are dropped.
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
     * Shows one of the play and pause buttons: pause when playInProgress is true and the service
     * holds this screen's playlist, play otherwise. Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playInProgress) {
        boolean playing = playInProgress && isPlayingThisPlaylist();
        if (playButton ==  null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton ==  null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as changed. Dialog 3 uses it to decide whether a live stream is queried.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Hands the new playlist to the player service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when both the bound service and the new playlist exist. Both callers assign
        // the new playlist to the playlist field first, so the same-order check below compares the
        // service's playlist with the new one.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.seedRandom();
                // When the service's order already matches, only the player state is copied below.
                // Otherwise a different playlist makes the method return without touching the
                // service, and the same playlist has its current track carried over.
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the service's current index no longer points at the item it is playing,
                    // that item is looked up in the new list, first as an object and then by URI;
                    // e.g. the service plays the track at index 4 of its list and the new list
                    // holds that URI at index 2, so the new list's current index becomes 2. A
                    // result of -1 fails isValidIndex and leaves the index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state onto the new list before the handover.
                newPlaylist.playerState = service.getState();
            }

            // Every setPlaylist handover in this class is followed by a reset of startIndex to 0.
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk and, when the player is bound, with what it plays. doInBackground returns whether any
     * entry changed and onPostExecute redraws the list for a true result. It reads the activity's
     * fields directly, so activity must be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio612583 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.service;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a change during a run takes effect
                // on the next one.
                boolean autoSave = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (playerService != null) {
                    // Player states are applied only when the service holds this playlist.
                    // Otherwise AudioItem.empty() stands in for the current item, so no track
                    // counts as current.
                    boolean isPlaylistAvailable = currentPlaylist.isSameAs(playerService.getPlaylist());
                    AudioItem currentTrack = isPlaylistAvailable ? playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // isCancelled is checked per track, so the cancel in onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A saved entry stays saved only when auto-save is on and its file
                                // still exists under its path. With auto-save off, every saved
                                // flag is cleared.
                                if (item.saved) {
                                    // Saved item -- is it still in the saved folder?
                                    boolean canDelete = true;
                                    if (autoSave &&
                                            activity.cacheService != null &&
                                            item.path != null &&
                                            item.path.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(item.path));
                                        canDelete = !file.exists();
                                    }

                                    // If we didn't have the file in the saved folder,
                                    // then we can delete the cache entry
                                    if (canDelete) {
                                        activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An unsaved DOWNLOADED entry is marked saved when auto-save
                                    // is on and its file exists under its path; otherwise it drops
                                    // back to NONE. Either outcome counts as a change, so a run
                                    // that meets such an entry redraws the list.
                                    switch (item.state) {
                                        case DOWNLOADED: {
                                            // See if the item got saved in the background
                                            boolean found = false;
                                            if (autoSave &&
                                                    activity.cacheService != null &&
                                                    item.path != null &&
                                                    item.path.length() > 0) {
                                                File file = new File(activity.cacheService.getItemPath(item.path));
                                                found = file.exists();
                                            }

                                            if (found) {
                                                activity.cacheService.setItemSaved(url, true);
                                            }
                                            else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }

                                            changed = true;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                CacheItem.CacheState status = item.state;
                                // With auto-download on, a QUEUED entry starts downloading unless
                                // the track is live or not cacheable. Otherwise a PLAYING or
                                // STREAMING entry that is not the service's current track in this
                                // playlist is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistAvailable || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track then gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the entry as set above.
                            if (isPlaylistAvailable && isCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded checks run; play states
                    // and auto-download wait for a run with the service.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.saved) {
                                    // Saved item -- is it still in the saved folder?
                                    boolean canDelete = true;
                                    if (autoSave &&
                                            activity.cacheService != null &&
                                            item.path != null &&
                                            item.path.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(item.path));
                                        canDelete = !file.exists();
                                    }

                                    // If we didn't have the file in the saved folder,
                                    // then we can delete the cache entry
                                    if (canDelete) {
                                        activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    switch (item.state) {
                                        case DOWNLOADED: {
                                            // See if the item got saved in the background
                                            boolean found = false;
                                            if (autoSave &&
                                                    activity.cacheService != null &&
                                                    item.path != null &&
                                                    item.path.length() > 0) {
                                                File file = new File(activity.cacheService.getItemPath(item.path));
                                                found = file.exists();
                                            }

                                            if (found) {
                                                activity.cacheService.setItemSaved(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }

                                            changed = true;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to fit the raw AsyncTask's Object result.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; a cancelled task or a false result leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Toggles the elapsed-time view's visibility per tick so the time flashes while paused.
     * Starting from blinkVisible false, the first tick hides the view and the second shows it;
     * stopBlinking stops the timer and leaves the view visible.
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

    /**
     * Polls the service's position once a second while it plays, writing it to the seek bar and
     * the elapsed time. It reposts itself on the seek bar only while service.isPlaying() is true,
     * so the loop ends by itself after a pause or stop; a position of -1 means none and shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int time = service.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected decodes. The info entry needs a non-null item, the
     * ringtone entry also needs a cellular radio, and an invalid index or missing playlist leaves
     * the menu empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackInfoItem = playlist.getItem(trackIndex);
            if (trackInfoItem != null) {
                menu.setHeaderTitle(trackInfoItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The activity title string doubles as the analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs once the player service binds. It stores the service, refreshes the controls and
     * resumes the pause blink, then reconciles playlists: an empty service takes this playlist,
     * and one holding the same playlist is adopted so activity, adapter and service share a single
     * object. Finally a pending autoplay track wins over playFirstOnLoad, and both are cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            service = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();

            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // An empty or missing service playlist takes this one with autostart turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means shuffles and index moves made through
                    // either reference are seen by the other; the adapter is pointed at it too.
                    playlist = servicePlaylist;
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack is taken first and also cancels a pending play-first request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Indicators read the modes from preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Once the cache service binds, it is pointed at the shared "audio_cache.dat" file, given this
     * activity's own cache file name through mergeAndDelete, and a sync starts so the rows reflect
     * the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio612583_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service dies unexpectedly, not on unbindService; the
            // cleared flag lets onStart bind again.
            cacheBound = false;
            cacheSession = null;
        }
    };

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

    /**
     * Turns player broadcasts into control updates. Every action is ignored while the service is
     * unbound or holds another playlist, so another screen's playback does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If this is the current playlist, then update player state
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped resets the seek bar, time and buttons and stops the blink; the title
                    // is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button right away, before
                    // a position is known.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing goes through refreshPlayerControls, which also reads the duration
                    // and restarts the once-a-second progress loop.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused swaps to the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is replaced by "" unless the title already reads no_track;
                // e.g. title "Song" and text "Song" while stopped give a blank title.
                String value = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                if (value != null && value.length() != 0) {
                    if (service != null && service.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                else  {
                    value = getString(R.string.no_track);
                }

                setTrackTitle(value);
            }
            else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
                // Error text from the player replaces the title; a missing message changes
                // nothing.
                String message = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the playlist field, take
     * the shuffle and repeat modes from preferences and go to the service; a failed load starts an
     * expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when the service is bound and holds no playlist or the same
                // one, false with no service.
                boolean isCurrentPlaylistLoaded = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio612583_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences overwrite whatever modes the loaded list carried, so
                    // the user's latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A service that held the old list, or none, is switched to the new one even
                    // when syncServicePlaylist returned early.
                    if (isCurrentPlaylistLoaded) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    refreshPlayerControls();

                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Since we could not load it, expand it
                expandPlaylist();
            }
            else if ("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load case without the save; expandPlaylist already asked the
                // manager to save after expanding.
                boolean isCurrentPlaylistLoaded = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio612583_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylistLoaded) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner stops in both cases.
                stopRefreshProgress();
            }
            else if ("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion failure has a visible effect, stopping the spinner; load
                    // and save errors change nothing here.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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
     * Starts a CacheSyncTask, which reconciles the offline states with the files and the player
     * and redraws the list when one changed.
     */
    private void syncCache() {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsThenSet. With the permission now held, the stored request continues into
     * the storage-permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system's write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts its current
     * track; pause and stop go to the service as intents; previous and next go to the service when
     * it plays this list and otherwise move this list's cursor and redraw; the indicators toggle
     * shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent i = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Without a playlist the index falls back to 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (service != null) {
                    Intent i = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (service != null) {
                    Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // While another list plays, previous and next only move this list's selection and
                // leave that playback alone.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(service.getPrevAction(), null, this, service.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                // step.
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set up in
     * onCreateTrackMenu. An id of -1 is not a track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        boolean doAnalytics = false;
        int sourceTrackIndex = item.getItemId();
        switch (sourceTrackIndex) {
            case -1:
                result = super.onContextItemSelected(item);
                break;

            default:
                int groupId = item.getGroupId();
                switch (groupId) {
                    // Track info
                    case 6:
                        // Group 6 records the track and shows the progress dialog; onPrepareDialog
                        // for id 3 starts the fetch, which ends in showTrackInfo.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(sourceTrackIndex);
                            if (audioItem != null) {
                                audioItem.type.isLive();
                                infoTrack = audioItem;
                                showDialog(3);
                            }
                        }
                        break;

                    // Play
                    case 14:
                    // Groups 14 and 15 both play the track through playTrack.
                    case 15:
                        playTrack(sourceTrackIndex);
                        doAnalytics = true;
                        break;

                    // Pause the playing track
                    case 16:
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen track is its current one.
                        if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(sourceTrackIndex)) {
                            service.startIndex = 0;
                            service.setAutoStart(false);
                            Intent i = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(i);
                        }
                        break;

                    // Stop the playing track
                    case 17:
                        if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(sourceTrackIndex)) {
                            service.startIndex = 0;
                            service.setAutoStart(false);
                            Intent i = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(i);
                        }
                        break;

                    // Reset the track position
                    case 18:
                        // Group 18 resets stored progress to 0. For the track now playing it also
                        // seeks the service to 0; for any other track it needs the cache service,
                        // and without one nothing changes and nothing is redrawn.
                        if (service != null && playlist != null) {
                            boolean playing = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(sourceTrackIndex);
                            boolean updated = false;
                            if (playing) {
                                service.startIndex = 0;
                                service.setAutoStart(false);
                                service.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.updateProgress(playlist.getUri(sourceTrackIndex), 0);
                                }
                                updated = true;
                            }
                            else if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(sourceTrackIndex), 0);
                                updated = true;
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Download, then play
                    case 11:
                        // Group 11 downloads a cacheable, non-live track and plays it afterwards.
                        // The play intent names the track index, playlist id, manager prefix and
                        // title, and carries a PendingIntent that reloads the playlist file, so
                        // the service has what it needs to play once the download completes.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(sourceTrackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                // A fresh request code keeps this autoplay PendingIntent from
                                // being merged with another track's, since PendingIntents with the
                                // same request code and matching intents are shared.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", sourceTrackIndex);
                                playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio612583_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lorrerel.klash.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio612583_PlaylistManager.createLoadIntent(this, "Audio612583_playlist.json");
                                playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (autoplayIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the same request goes to the cache service as a
                                    // DOWNLOAD intent with the autoplay intent attached.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    doAnalytics = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Add to cache
                    case 12:
                        // Group 12 downloads without playing, again for cacheable, non-live tracks
                        // only, by direct call or by intent when unbound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(sourceTrackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    // Cancel download
                    case 13:
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(sourceTrackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Delete from cache
                    case 19:
                        // Deletion goes by direct call when bound, by DELETE intent otherwise.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(sourceTrackIndex);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                                else {
                                    Intent deleteIntent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    // Set as ringtone
                    case 1:
                        // Groups 1 to 3 first need the system write-settings permission; with it
                        // they continue to the storage-permission check, without it the settings
                        // screen is offered.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(1, sourceTrackIndex);
                            } else {
                                requestWriteSettingsThenSet(1, sourceTrackIndex);
                            }
                        }
                        break;

                    // Set as notification sound
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(2, sourceTrackIndex);
                            }
                            else {
                                requestWriteSettingsThenSet(2, sourceTrackIndex);
                            }
                        }
                        break;

                    // Set as alarm sound
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(3, sourceTrackIndex);
                            }
                            else {
                                requestWriteSettingsThenSet(3, sourceTrackIndex);
                            }
                        }
                        break;

                    // Share
                    case 4:
                        // Group 4 shares the text from getListeningToText, falling back to the app
                        // name when the track yields none.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(sourceTrackIndex);
                                if (track != null) {
                                    String info = getListeningToText(track);
                                    if (info.length() == 0) {
                                        info = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    // Unknown groups go to the superclass.
                    default:
                        result = super.onContextItemSelected(item);
                        break;
                }

                if (doAnalytics) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
        }

        return result;
    }

    /**
     * Builds the screen and decides how the playlist arrives. It inflates the control bar, wires
     * the buttons, restores dialog and title state after a configuration change, then asks the
     * manager to load a saved list for expandable tracks, builds one straight from the resource
     * arrays otherwise, or, when the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612583_activity_title);

        // The control bar comes from a ViewStub; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated != null) {
            }
            else {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton ==  null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton ==  null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        // If we're returning from a rotation or other configuration change,
        // then restore any UI state from the saved instance state
        boolean startLoad = false;
        // startLoad turns true when the info dialog was showing or a fetch was pending, which
        // later cuts the playlist age limit to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startLoad = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoTrack != null) {
                startLoad = true;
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Autoplay is read only on a fresh launch, so a rotation does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnLoad = false;

        // While the manager is still loading or expanding, no second request is sent; its
        // broadcast delivers the list.
        boolean managerIsActive = Audio612583_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerIsActive) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612583_track_types,
                    R.array.Audio612583_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 when restoring track info.
                long maxAgeMillis = !showingTrackInfo && !startLoad ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable tracks are built here synchronously under the same fixed id
                // expandPlaylist uses, with the modes from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio612583/playlist_1055539_841869_612583";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Audio612583_track_files,
                        R.array.Audio612583_track_titles, R.array.Audio612583_track_descriptions,
                        R.array.Audio612583_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start with a busy manager, the refresh item is kept only for expandable
            // tracks; a running expansion shows the spinner now or, through startProgressPending,
            // once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio612583_track_types,
                        R.array.Audio612583_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio612583_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Handle volume requests right here
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into contentAdLayout; onDelayedAdLoad repeats this.
        View adView = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, (LinearLayout)adView);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take colors from the toolbar theme until the swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Pins the share action when enabled and keeps the refresh item only when refreshNeeded; a
     * spinner requested before the menu existed starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text prefers the service: its now-playing text, unless it is no_track, plus
            // the track URI when it has one. Without a service track it uses the playlist's
            // current item, and an empty result falls back to the app name.
            case R.id.share:
                String info = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem track = service.getCurrentItem();
                    if (track != null) {
                        if (track.hasUrl()) {
                            if (info.length() > 0) {
                                info += " ";
                            }
                            info +=  track.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlaying = playlist.getCurrentItem();
                        info = getListeningToText(nowPlaying);
                    }
                }

                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent eventIntent = new Intent(Intent.ACTION_SEND);
                eventIntent.setType("text/plain");
                eventIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(eventIntent);
                break;

            // Menu shuffle and repeat changes pass no toast message.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                break;

            // Refresh saves the scroll and playback state, then rebuilds the list through the
            // manager; the spinner runs until the expansion result arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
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
     * Cancels a running info fetch, drops the service reference and stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        infoTrack = null;
        service = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Returning to a stopped screen with expandable tracks: an EXPANDED status re-expands, a SAVED
     * status reloads with a one-day age limit, and other statuses wait.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio612583_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from setTrackAsSoundWithPermission and name the sound kind; the
     * track index was stored before the prompt. Both pending fields are cleared whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores everything onCreate restores. The dialog's scroll offset is read from the live view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoTrack != null) {
            outState.putParcelable("GettingTrackInfo", infoTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // This is to keep track of the refresh icon and the action bar menu item if it was created
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service with a START intent, registers the four receivers once each, binds
     * the cache service and refreshes the controls. onStop undoes each step and resets each
     * receiver field to null, which is what the null tests here check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // Set up the receiver and intent filters
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up the receiver and intent filters
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612583.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (!cacheBound) {
            // bindService returns whether the bind was requested, so a failed bind leaves
            // cacheBound false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs whether or not the service has connected; onServiceConnected refreshes again when
        // it does.
        refreshPlayerControls();
    }

    /**
     * Creates dialog 2, the track-info view with an OK button, and dialog 3, an indeterminate
     * progress dialog. Cancelling dialog 3 cancels the running fetch and removes the dialog so the
     * next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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

            // Fetching track info
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            infoTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2: copies the stored fields into the view, showing each heading, rule and text for a
     * non-empty value and hiding all three otherwise. Dialog 3: starts the fetch that fits the
     * track and hands the result to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View rule = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            rule = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            rule = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            rule = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            rule = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a post so it runs after the new text is laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (rule != null) {
                    rule.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            if (infoTrack != null) {
                final AudioItem track = infoTrack;
                // Live streams are queried for listener metadata unless their URI matches
                // lastBadHtml, in which case the dialog opens with the empty result.
                if (track.type.isLive()) {
                    if (hasChangedHtml(track.uri)) {
                        infoTrack = track;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio612583StreamInfoListener(this, track));
                        loadTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                }
                else {
                    // Get from resource
                    infoTrack = track;
                    final TrackInfoCallback taskListener = new Audio612583TrackInfoListener(this, track);

                    // Asset tracks are opened from the app's assets with the playlist folder in
                    // front, e.g. folder "music" and uri "a.mp3" give "music/a.mp3". A failure to
                    // open clears the fetch state and posts the no-tags fallback.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        loadTask = assetTask;
                        try {
                            String filename = track.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            loadTask = null;
                            infoTrack = null;
                            if (handler != null) {
                                handler.post(new Audio612583TrackInfoWithoutTags(this, track));
                            }
                        }
                    }
                    else {
                        // Other tracks are read by URI through StreamInfoTask.
                        StreamInfoTask fileTask = new StreamInfoTask(taskListener);
                        loadTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            }
            else {
                // With nothing to fetch, the progress dialog is removed in a later message rather
                // than while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode falls to the default branch and checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding it, cancels the
     * cache sync, unbinds both services, unregisters the receivers, forgets cached views and stops
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Audio612583_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar color alone; controlColor goes to applyThemeColor,
     * where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(controlColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs mounted external storage, a valid track, a non-live track and, for a ringtone, a
     * cellular radio; each failure shows a toast. SetRingtoneService does the work with the track,
     * the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A color of -1 takes accentColor from the toolbar theme's text color; a theme that cannot be
     * resolved leaves accentColor as it was. tintColor is the theme's inactive shade of that
     * color, or the color itself without a theme. Main controls and time texts get accentColor,
     * the shuffle and repeat indicators tintColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResourceId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        int colorPrimary = accentColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeResourceId), colorPrimary);
        }
        else {
            tintColor = colorPrimary;
        }

        // Update all the controls

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(colorPrimary);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(colorPrimary);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(colorPrimary);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor first, so the service sees the new current index, then hands the
     * list to the service and sends a play intent for that index. It needs a bound service and an
     * adapter row at the index; when the bound flag is false it binds again with the play intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoStart(false);
            Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            startIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResourceId);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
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
     * Seeds the manager with a playlist built without tracks under the fixed id and current modes,
     * then asks it to expand the track resource arrays and save the result to the playlist file;
     * PLAYLIST_EXPANDED delivers it. The refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.lorrerel.klash.Audio612583.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio612583_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio612583/playlist_1055539_841869_612583";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio612583_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612583_track_files);
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612583_track_titles);
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612583_track_descriptions);
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612583_track_types);
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612583_playlist.json");
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and scrolls to the row
     * saved by savePlaybackState. A pending autoplay or play-first request starts only when the
     * service is stopped, or paused on another playlist, so a paused track of this list is not
     * restarted.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612583));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we were auto-playing, is it for the current track or a different track?
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed even when nothing played.
                autoPlayTrack = -1;
            }
            else if (playFirstOnLoad) {
                boolean isCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Reached after either request, so a pending play-first request is cleared too.
            playFirstOnLoad = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; the playlist or service value serves only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeat = null;
        String repeatString;
        if (prefs != null) {
            repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (service != null) {
                repeat = service.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; the playlist or service value serves only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffle = null;
        String shuffleString;
        if (prefs != null) {
            shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (service != null) {
                shuffle = service.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Stores the first fully visible row, with -1 (none) turned into 0, plus the playlist's player
     * state and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        int track = playlist.getCurrentIndex();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * The write-settings check exists from API 23 (M); earlier versions count as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Counts a device as having a radio unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having one.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Shows a spinner in the refresh item when it exists; otherwise startProgressPending holds the
     * request until onCreateOptionsMenu finds the item.
     */
    void startRefreshProgress() {
        boolean startWhenActionAvailable = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startWhenActionAvailable =  false;
        }
        startProgressPending = startWhenActionAvailable;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Re-finds the seek bar each time, since onStop clears it. Without the service on this
     * playlist everything resets to the no-track state. Otherwise duration, position and total
     * time come from the service, the progress loop starts if playing, and the seek listener is
     * installed.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (service == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (service == null || !service.hasTrack()) {
            seekBar.setProgress(0);
        }
        else {
            // Set duration, time, and total time
            seekBar.setMax(service.getDuration());
            // The title is taken from the service only when none is shown yet or it reads
            // no_track, so a status or error text already shown is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(service.getNowPlayingText());
            }

            int time = service.getPosition();
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTime(TimeFormatter.format(time));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            time = service.getDuration();
            setTotalTime(time != -1 ? TimeFormatter.format(time) : "0:00");

            // Start refreshing now!
            if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set from code has fromUser false, so the updates
                // from progressUpdater and the broadcasts do not feed back into seekTo.
                if (fromUser && service != null) {
                    if (isPlayingThisPlaylist()) {
                        service.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });

        updatePlayPauseButtons(service.isPlaying());
    }

    /**
     * Hands the playlist to the manager through its static slot before starting the SAVE request,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.lorrerel.klash.Audio612583.PlaylistManager.action.SAVE", null,
                this, Audio612583_PlaylistManager.class);
        playlistIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612583_playlist.json");
        Audio612583_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Restores the time view to visible after stopping the timer, so a blink that ended on the
     * hidden phase does not leave the time hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
