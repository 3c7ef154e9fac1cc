/*
 * Drives one audio playlist screen: control bar buttons and row taps go through handleAction and
 * playTrack, which hand this screen's Playlist to the bound AudioService and send it play, pause,
 * stop, previous or next intents, while player broadcasts flow back into the seek bar, title and
 * play/pause buttons. Long-press actions are routed by menu group id to ringtone setting, sharing,
 * cache downloads and a two-dialog track info flow. Shuffle and repeat modes are stored in
 * SharedPreferences, which are read before any playlist field. The bound AudioCacheService's
 * per-track states are reconciled with the files on disk and the player by CacheSyncTask.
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
 * Screen for one audio playlist with a control bar and a track list. It binds AudioService in
 * onStart and unbinds in onStop. While started, it listens to local broadcasts from the player,
 * the ringtone service and the playlist manager. The playlist is either built straight from
 * resource arrays or, when expandable, loaded and expanded through Audio612570_PlaylistManager.
 */
public class Audio612570 extends AndromoActivity 
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Shared by all instances for isParentReachable, which passes "material"; that equals
     * ActivityHelper.APP_THEME, so the check passes and the up button appears whenever a parent
     * class name exists.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();
    private static boolean isReady = true;
    
    /**
     * Managed dialog ids: 2 is the filled-in track info dialog, 3 is the spinner shown while tags
     * are fetched. Showing dialog 3 is what starts a fetch, because onPrepareDialog for that id
     * launches the task.
     */
    private static final int DIALOG_ID_TRACK_INFO        = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    
    /**
     * The three sound codes are used at once as the pendingPermissionRequest value and as the
     * requestPermissions request code, so onRequestPermissionsResult can tell which sound type was
     * asked for. 50 is only the startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_CODE_SET_WRITE_SETTINGS       = 50;
    private static final int REQUEST_CODE_SET_RINGTONE             = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND   = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND          = 3;
    
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; it stays null until
     * dialog 2 has been built once, which onPrepareDialog and onSaveInstanceState both check.
     */
    private   View                   trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved across recreation, reapplied by a posted scrollTo
     * once the description is laid out, and reset to 0 for each new showTrackInfo.
     */
    int                              trackInfoScrollY;
    /**
     * Texts behind the track info dialog. onPrepareDialog hides the heading, line and text of each
     * section whose value is null or empty, and all six are written to the saved state so an open
     * dialog survives recreation.
     */
    String                           infoTitle;
    String                           infoAlbum;
    String                           infoArtist;
    String                           infoYear;
    String                           infoShoutcast;
    String                           infoDescription;
    /**
     * Item whose tags dialog 3 is fetching. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the result arrives, the spinner is cancelled or an asset
     * cannot be opened; saved as a Parcelable so a recreated screen restarts the fetch.
     */
    AudioItem                        pendingItem;
    /**
     * The metadata task in flight, kept so the spinner's cancel listener and onDestroy can cancel
     * it.
     */
    MetadataTask                     runningTask;
    /**
     * Compared with a live stream's uri by isUrlChanged and saved under "LastBad7Html"; volatile,
     * so a value written on another thread is seen by the main thread.
     */
    volatile String                  lastHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; the list
     * then comes from Audio612570_PlaylistManager, is saved on stop and is reloaded or re-expanded
     * on restart.
     */
    private   boolean                playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 if the service is idle and
     * then clears the flag; onCreate resets it to false.
     */
    private   boolean                pendingAutoPlay;
    private   boolean                retainingInstance;
    protected RecyclerView           recyclerView;
    protected LinearLayoutManager    layoutManager;
    private   LocalBroadcastManager  localBroadcastManager;
    /**
     * Refresh action taken from the options menu; null until onCreateOptionsMenu runs or when the
     * menu has no refresh item, which is why startRefreshAnimation may have to defer its spinner.
     */
    private   MenuItem               refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed so onCreateOptionsMenu can
     * start it; saved as "StartProgressWhenActionReady" so a rotation during expansion keeps the
     * spinner.
     */
    private   boolean                refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private   boolean                needRefreshAction;
    /**
     * True while the track info dialog is up; its OK and cancel clear it. After recreation a true
     * value makes onCreate load the playlist with a max age of 0 instead of the 24 hour limit.
     */
    boolean                          showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found so it survives
     * recreation and can be compared with no_track.
     */
    private   String                 statusText;
    private   Playlist               playlist;
    private   CacheTaskHolder        pendingCacheHandle;
    /**
     * The running CacheSyncTask; onStop cancels it and drops the reference.
     */
    private   CacheSyncTask          cacheTask;
    private   AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Views cached after their first lookup; onStop nulls trackTitleView and seekBar so they are
     * looked up again on the next start, and the time views and buttons are found lazily by their
     * setters.
     */
    private   SeekBar                seekBar;
    private   TextView               currentTimeView;
    private   TextView               totalTimeView;
    private   TextView               trackTitleView;
    private   ImageButton            playButton;
    private   ImageButton            pauseButton;
    /**
     * Holds the app label's string resource id from AppInfo.getAppNameId, set once in onCreate
     * while still -1; AppInfo.getAppName turns it into the app name for the fallback share text.
     */
    int                              themeColor                   = -1;
    private int                      toolbarColor;
    /**
     * Sound request code and track index waiting for a permission or settings answer; -1 means
     * none. Each end of the flow (granted, refused or cancelled) resets both to -1.
     */
    private int                      pendingPermissionRequest     = -1;
    private int                      pendingPermissionTrack       = -1;
    
    private static String                     getEventName()       { return "Audio".toLowerCase() + "_event"; }
    
    private PlayerType               playerType                   = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the shown text
     * instead of queueing several toasts.
     */
    private Toast                    toast                        = null;
    
    // colors of the music controls
    private int                      iconColor                    = 0xdfffffff;
    /**
     * Colour of the shuffle and repeat indicators when they are off; the on states use iconColor.
     * applyThemeColors replaces both values from the toolbar theme.
     */
    private int                      iconTintColor                = 0xdfffffff;
    
    /**
     * serviceBound is set by the connection callback, bindRequested as soon as bindService is
     * called. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still waiting for its callback is undone as well.
     */
    private boolean                  serviceBound                 = false;
    private boolean                  bindRequested                = false;
    /**
     * Which long-press items are offered and honoured; onCreateTrackMenu and onContextItemSelected
     * both check these flags.
     */
    private boolean                  ringtoneEnabled              = true;
    private boolean                  notificationEnabled          = true;
    private boolean                  alarmEnabled                 = true;
    private boolean                  shareEnabled                 = true;
    /**
     * True shows share as an always-visible action with an icon; false removes the share item from
     * the menu.
     */
    private boolean                  shareOnActionBar             = true;
    /**
     * Set from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so each use checks it first.
     */
    private AudioService             audioService;
    private AudioServiceReceiver     audioServiceReceiver;
    private AudioCacheService        audioCacheService;
    private SetRingtoneReceiver      setRingtoneReceiver;
    private PlaylistManagerReceiver  playlistManagerReceiver;
    /**
     * Result of bindService for the cache service, set again when it connects; guards both binding
     * in onStart and unbinding in onStop.
     */
    private boolean                  audioCacheBound;
    /**
     * Visibility the next blink tick applies to the current time text; each tick applies it and
     * flips it.
     */
    private boolean                  blinkVisible                 = false;
    /**
     * While the player is paused, the current time text alternates between visible and invisible;
     * stopBlink stops the timer and forces the text visible.
     */
    private BlinkTimer               blinkTimer
    = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                // Ticks do nothing until setCurrentTime has found the time view.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
        );
    /**
     * Bound to the looper of the thread that creates the activity, the main thread; showTrackInfo
     * and the dialog code post through it so dialog work runs there even when called from a task
     * callback.
     */
    private final Handler            handler                      = new Handler();
    private int                      lastRotation                 = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; read only on a
     * fresh start, played once both the list and the service are ready, then reset to -1.
     */
    private int                      autoPlayTrack                = -1;
    
    /**
     * Builds the share text "title (artist, album, year) uri". Example: title "Song", artist "A",
     * no album, year "1999", uri "a.mp3" gives "Song (A, 1999) a.mp3". Without a title only the
     * uri is used. The result goes through listening_to only when the description is not
     * empty.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";
        
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                desc = item.title;
                
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // The parenthesis appears only when at least one tag is present; the chain below
                // joins the present tags with ", " in artist, album, year order, so artist "A" and
                // year "1999" give " (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    desc += " (";
                    
                    if (hasArtist)
                    {
                        desc += artist;
                        if (hasAlbum)
                        {
                            desc += ", " + album;
                        }
                        if (hasYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        desc += album;
                        if (hasYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        desc += year;
                    }
                    
                    desc += ")";
                }
                
                // The uri is appended only when item.hasUrl() is true, separated by a space from
                // the title part.
                if (item.hasUrl())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Untitled item: the uri alone, whether or not hasUrl is true; an item with
                // neither title nor uri gives "".
                desc = item.uri;
            }
        }
        
        // Returning "" lets each caller put in the app-name text instead.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }
    
    /**
     * Picks the share text in order: the service's now-playing text plus its current item's uri
     * when a track is loaded, else this screen's current playlist item through describeItem, else
     * "listening to" the app name. Example: now-playing "Song" and an item with url "a.mp3" give
     * listening_to("Song") followed by " a.mp3". Starts a text/plain ACTION_SEND and returns true.
     */
    private boolean handleShareMenuItem()
    {
        boolean didHandle = false;
        
        String desc = "";
        
        if (audioService != null && audioService.hasTrack())
        {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title; only the uri, if any, remains.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
                desc = getString(R.string.listening_to, title);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasUrl())
            {
                if (desc.length() > 0)
                {
                    desc += " ";
                }
                desc += item.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            desc = describeItem(playlist.getCurrentItem());
        }
        
        if (desc.length() == 0)
        {
            desc = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }
        
        Intent si = new Intent(Intent.ACTION_SEND);
        si.setType("text/plain");
        si.putExtra(Intent.EXTRA_TEXT, desc);
        startActivity(si);
        didHandle = true;
        
        return didHandle;
    }
    
    /**
     * Dispatches the control bar buttons by view id. Play hands this screen's playlist to the
     * service and starts it at the playlist's current index (0 without a playlist); pause and stop
     * only send the service's own action. Previous and next go through the service only when it is
     * playing this playlist; otherwise they move this playlist's current index locally and redraw
     * the rows.
     */
    private void handleAction(View view)
    {
        int nid = view.getId();
        if (nid == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                
                i.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
                i.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                startService(i);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (nid == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (nid == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (nid == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (nid == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (nid == R.id.indicator_shuffle)
        {
            // Toggles on the saved mode, not the playlist field: SEQUENTIAL becomes SHUFFLE and
            // any other mode becomes SEQUENTIAL, each with its toast.
            Playlist.ShuffleMode psm = getSavedShuffleMode();
            if (psm == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (nid == R.id.indicator_repeat)
        {
            String msg = null;
            Playlist.RepeatMode prm = getSavedRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast;
            // a mode outside these three returns without changing anything.
            switch (prm)
            {
                case OFF:
                    prm = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    prm = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    prm = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            
            setRepeatMode(prm, msg);
        }
    }
    
    /**
     * False for a null uri or one equal to lastHtml; onPrepareDialog then opens the info dialog
     * with TrackInfo2.empty() instead of starting a MetadataTask2.
     */
    private boolean isUrlChanged(String url)
    {
        return url != null && !url.equals(lastHtml);
    }
    
    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        
        int resid = -1;
        
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(resid);
    }
    
    /**
     * Below API 23 (M) there is no runtime write-settings check, so the answer is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone. The ringtone item is hidden on non-phones and refused by
     * setRingtoneFor.
     */
    private boolean isPhoneDevice()
    {

        boolean isPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                isPhone = false;
            }
        }

        return isPhone;
    }

    /**
     * Validates before handing the work to SetRingtoneService: external storage must be mounted, a
     * playlist and a valid index must exist, live streams are refused, and a plain ringtone is
     * refused on a device without telephony. The service receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneFor(int index, int type)
    {
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An index outside the playlist leaves item null and gives the could-not-get-item
                // toast instead of an exception.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Null or empty messages are ignored, which is how the menu-driven mode changes stay silent.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * Storage step of the sound chain, reached once settings can be written. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale dialog when Android asks for one, or the system
     * prompt directly, using type as the request code so onRequestPermissionsResult finishes the
     * job. With the permission it maps the code to a RingtoneManager type, sets the sound and
     * clears the pending pair at once.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        // Stored first so the rationale dialog, the permission result or onActivityResult can
        // still find the type and track after this method has returned.
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case Dialog.BUTTON_POSITIVE:
                                              {
                                                  // Runs later from the dialog, so it reads the stored
                                                  // code rather than the method argument.
                                                  ActivityCompat.requestPermissions(Audio612570.this,
                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    pendingPermissionRequest);
                                                  
                                                  break;
                                              }
                                              // Negative, or any other button, drops the pending
                                              // request.
                                              case Dialog.BUTTON_NEGATIVE:
                                              default:
                                              {
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown code sets nothing but still clears the pending pair below.
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    
    /**
     * Return from the system write-settings screen: resultCode is not used and canWrite is asked
     * again. If access was granted and a request is still pending, the chain resumes at the
     * storage-permission step; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside goes to cancelCb.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener cb, DialogInterface.OnCancelListener cancelCb)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, cb)
        .setNegativeButton(android.R.string.cancel, cb)
        .setOnCancelListener(cancelCb)
        .create()
        .show();
    }
    
    /**
     * First step when settings cannot be written: asks for confirmation, then opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50. The pending type and
     * track stay set until onActivityResult decides, or are cleared on a negative answer or
     * cancel.
     */
    private void requestWriteSettingsThenSet(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case Dialog.BUTTON_POSITIVE:
                                      {
                                          Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          i.setData(Uri.parse("package:" + getPackageName()));
                                          startActivityForResult(i, REQUEST_CODE_SET_WRITE_SETTINGS);
                                          break;
                                      }
                                      case Dialog.BUTTON_NEGATIVE:
                                      default:
                                      {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionRequest = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }
    
    /**
     * Builds the long-press menu for a row: each item's id is the row index and its group id the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * reads back. No playlist or an invalid index leaves the menu empty; a null item still gets
     * the sound and share entries but no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs telephony; setRingtoneFor checks this again when the
            // entry is used.
            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio612570_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * Parent screens come from a string array resource; up navigation opens the first entry.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * False keeps the theme's status bar colour on this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }
    
    /**
     * Enables the toolbar for this activity
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            handleAction(view);
        }
    }
    
    /**
     * Reads the row index from the item id and the action from the group id. Groups 1 to 4 and 6
     * match onCreateTrackMenu; 11 to 19 cover download, cancel, play, pause, stop, rewind and
     * delete. A handled group returns true, while an unknown group or an id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        
        if (index != -1)
        {
            final int type = item.getGroupId();
            
            switch (type)
            {
                // Each sound type first passes through requestWriteSettingsThenSet when settings
                // cannot be written, otherwise it goes straight to the storage-permission step.
                case 1: // ringtone
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case 3: // alarm
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled)
                    {
                        Intent i = null;
                        
                        // A chosen row is shared through describeItem, falling back to the
                        // app-name text when the item has neither title nor uri; no intent is
                        // started when the item or playlist is missing.
                        if (playlist != null)
                        {
                            AudioItem nextItem = playlist.getItem(index);
                            if (nextItem != null)
                            {
                                String desc = describeItem(nextItem);
                                if (desc.length() == 0)
                                {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, desc);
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
                        
                        if (i != null)
                        {
                            startActivity(i);
                        }
                    }
                    break;
                }
                // Track info: remembers the item and shows the spinner; onPrepareDialog for that
                // dialog starts the fetch.
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null)
                        {
                            nextItem.type.isLive();
                            pendingItem = nextItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download and play, only for cacheable non-live items. A PLAY intent for
                // AudioService with the row, playlist id, manager action prefix and title is
                // wrapped in a PendingIntent, together with a second PendingIntent that loads
                // Audio612570_playlist.json, and handed to the cache service with the download
                // request.
                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null && nextItem.isCacheable() && !nextItem.type.isLive())
                        {
                            int id = IdGenerator.next();
                            
                            Playlist currentPlaylist = playlist;
                            
                            String title = nextItem.title;
                            Intent i = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
                            i.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                i.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            i.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612570_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                i.putExtra("com.lorrerel.klash.extra.TITLE", title);
                            }
                            Intent li = Audio612570_PlaylistManager.createLoadIntent(this, "Audio612570_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents that differ only in extras are treated as the same,
                            // and without FLAG_UPDATE_CURRENT the earlier extras would be kept.
                            i.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), li, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent pi = PendingIntent.getService(this, id, i, PendingIntent.FLAG_IMMUTABLE);
                            // A null PendingIntent queues nothing and the user sees the service
                            // error toast instead.
                            if (pi != null)
                            {
                                // A bound cache service is called directly; otherwise the request
                                // goes as a DOWNLOAD intent with AUTOPLAY true, which also starts
                                // the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(nextItem.uri, false, true, pi);
                                }
                                else
                                {
                                    Intent di = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    di.putExtra("com.lorrerel.klash.extra.FROM_URI", nextItem.uri);
                                    di.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                                    di.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", pi);
                                    startService(di);
                                }
                                
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: same eligibility as download-and-play, sent with AUTOPLAY false
                // and no play intent.
                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null && nextItem.isCacheable() && !nextItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(nextItem.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.lorrerel.klash.extra.FROM_URI", nextItem.uri);
                                i.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; while it is unbound the choice does
                // nothing but is still reported as handled.
                case 13: // cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null)
                        {
                            audioCacheService.cancelDownload(nextItem.uri);
                        }
                    }
                    break;
                }
                // Both play groups start the chosen row's track.
                case 14:
                case 15:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; they also switch off the service's auto start.
                case 16: // pause
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Rewind: the playing row seeks to 0 and its stored cache progress is reset; any
                // other row only has its stored progress reset, which needs the cache service. The
                // rows redraw only when something was reset.
                case 18: // rewind
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            
                            refresh = true;
                        }
                        
                        if (refresh)
                        {
                            RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                            if (mAdapter != null)
                            {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete: a direct call while the cache service is bound, a DELETE intent
                // otherwise.
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem nextItem = playlist.getItem(index);
                        if (nextItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(nextItem.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.lorrerel.klash.extra.FROM_URI", nextItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Order matters here: super.onCreate runs setContentView, so the views exist before the
     * control stub is inflated and the listeners are wired, and saved state is restored before the
     * playlist decision so that a restored track info dialog forces a fresh load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio612570_activity_title);
        
        // Inflates the control bar; with an inflated id of NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            View inflatedView;
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton iconButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iconButton != null)
        {
            iconButton.setOnClickListener(this);
        }
        iconButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iconButton != null)
        {
            iconButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set only on this instance's first create; AppInfo falls back to R.string.app_name when
        // the manifest label has no resource id.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameId(this);
        }
               
        boolean restoring = false;
        
        // Restores what onSaveInstanceState wrote. restoring becomes true when the info dialog was
        // open or a fetch was pending, which makes the playlist load below ignore the cache age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring        = showingTrackInfo;
            lastHtml         = savedInstanceState.getString("LastBad7Html");
            
            pendingItem      = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoring = true;
            }
            
            infoTitle                 = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum                 = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist                = savedInstanceState.getString("TrackInfoArtist");
            infoYear                  = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast             = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription           = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY          = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText             = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Runs before the control bar is known to be found; statusText keeps the text
                // either way.
                setTrackTitle(statusText);
            }
            
            refreshAnimating       = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent i = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the screen does not
        // start a track again.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }
        
        pendingAutoPlay = false;
        
        // With the playlist manager idle the decision is made here: an expandable list is loaded
        // from Audio612570_playlist.json with a max age of 0 when restoring and 86400000 ms (24
        // hours) otherwise, and any other list is built directly from the four resource arrays
        // with the saved modes. With the manager busy, this screen waits for its broadcast and
        // only shows the spinner if it is expanding.
        if (!Audio612570_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612570_track_types, R.array.Audio612570_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                boolean expired = showingTrackInfo || restoring;
                loadPlaylist(expired ? 0L : 86400000L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, source and owner that expandPlaylist uses, so both paths build lists
                // that describe one playlist.
                builder.id = "Audio612570/playlist_1055539_841869_612570";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(
                                this,
                                R.array.Audio612570_track_files,
                                R.array.Audio612570_track_titles,
                                R.array.Audio612570_track_descriptions,
                                R.array.Audio612570_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.ownerName = getClass().getName();
                playlist = tracksBuilder.build();
                
                refreshList();
            }
        }
        else
        {
            // On recreation the saved flags are kept; only a fresh start recomputes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio612570_track_types, R.array.Audio612570_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio612570_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // AdManager.loadInto empties and hides the ad slot and logs; onDelayedAdLoad calls it
        // again once the screen is up.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors read the icon colour from the toolbar theme;
        // onToolbarSwatchReady later repeats this with the given foreground colour.
        applyThemeColors(-1);
    }
    
    /**
     * Builds each managed dialog once per id; the contents are set in onPrepareDialog on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog so the
                // next request builds a fresh one; when no task is running the cancel only
                // dismisses it.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (runningTask != null)
                            {
                                runningTask.cancel(true);
                                runningTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        }
                    });
                dialog = pdialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Inflates the list menu, then trims it: share is promoted to an icon action or removed, and
     * refresh is kept only when needRefreshAction is set. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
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
    
    /**
     * Loads the ad slot again once the screen is up, after the base class logs the call.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels the metadata fetch and stops the blink timer so no result or tick reaches a
     * destroyed screen; audioService is dropped here, while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (runningTask != null)
        {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        
        super.onDestroy();
    }
    
    /**
     * Applies a shuffle mode everywhere it is kept: this playlist, the service's playlist, the
     * indicator and the "PLAYLIST_MODE" preference, then shows the toast if one is given. When
     * switching to SHUFFLE, this playlist is shuffled and the service's list is shuffled on its
     * own only when isSameContent says its content differs from this playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!serviceList.isSameContent(playlist))
                    {
                        serviceList.shuffle();
                    }
                }
                else
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to disk before returning, on the main thread.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Same pattern for repeat: service, playlist, indicator and the "REPEAT_MODE" preference,
     * which getSavedRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Menu shuffle and repeat choices pass a null message, so the mode changes without a toast.
     * The shuffle items leave didHandle false and also reach the superclass, as do the repeat
     * items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean didHandle = false;
        
        switch (item.getItemId())
        {
            case R.id.share:
            {
                didHandle = handleShareMenuItem();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                didHandle = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    didHandle = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    didHandle = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    didHandle = true;
                }
                break;
            // Answers with the no-current-track toast and reports the item as handled.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didHandle = true;
                break;
            }
            // Saves the scroll and player state, then asks the playlist manager to rebuild the
            // list from the resource arrays with the spinner showing.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                
                didHandle = true;
                break;
            }
            default:
                break;
        }
        if (!didHandle)
        {
            didHandle = super.onOptionsItemSelected(item);
        }
        
        return didHandle;
    }
    
    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * Runs on every showDialog. For dialog 2 it copies the info fields into the view, hiding the
     * heading, line and text of each empty section. For dialog 3 it starts the fetch for
     * pendingItem, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // Fields are copied only while showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tview = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tview != null)
                    {
                        if (infoTitle != null && infoTitle.length() > 0)
                        {
                            tview.setText(infoTitle);
                        }
                        else
                        {
                            tview.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    tview = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    tview = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    tview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    tview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tview != null)
                        {
                            tview.setText(infoDescription);
                            tview.setVisibility(View.VISIBLE);
                            
                            ScrollView sview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sview != null)
                            {
                                final ScrollView scrollView = sview;
                                // Posted so the scroll is applied after layout, once the
                                // description's height is known.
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
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tview != null)
                        {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams: a new uri starts a MetadataTask2 fetch, while a uri equal to
                    // lastHtml skips the fetch and opens the dialog with empty stream info.
                    boolean islive = item.type.isLive();
                    if (islive)
                    {
                        if (isUrlChanged(item.uri))
                        {
                            pendingItem = item;
                            MetadataTask2 metadataTask = new MetadataTask2(new Audio612570StreamInfoListener(this, item));
                            runningTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        
                        TrackInfoCallback listener = new Audio612570TrackInfoListener(this, item);
                        // Packaged assets are opened as file descriptors under the playlist
                        // folder, so folder "music" and uri "a.mp3" open "music/a.mp3"; any other
                        // file is read by StreamInfoTask from its uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            runningTask = assetTask;
                            String filename = item.uri;
                            try
                            {
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                
                                runningTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio612570TrackInfoWithoutTags(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            runningTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            });
                    }
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * This is called right before the menu is shown, every time it is shown.
     * You can use this method to efficiently enable/disable items or to dynamically 
     * modify the contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu sub;
        // Checks the shuffle submenu entry that matches the saved mode, then the repeat entry,
        // where any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            sub = menuItem.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int resid = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = sub.findItem(resid);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            sub = menuItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int resid = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = sub.findItem(resid);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound code from setRingtoneWithPermission; a grant sets that sound
     * for the stored track, a refusal shows nothing. The pending pair is cleared in every case,
     * including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * Back from the background with an expandable list: re-expands when the manager's last status
     * is EXPANDED, reloads from file with a 24 hour max age when it is SAVED, and leaves the list
     * alone for any other status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Audio612570_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate reads back. The dialog's scroll position is captured only while the info
     * dialog is showing; otherwise no value is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",             infoTitle);
        savedInstanceState.putString("TrackInfoAlbum",             infoAlbum);
        savedInstanceState.putString("TrackInfoArtist",            infoArtist);
        savedInstanceState.putString("TrackInfoYear",              infoYear);
        savedInstanceState.putString("TrackInfoShoutcast",         infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",       infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction",         needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",      playlistExpandable);
        
        savedInstanceState.putString("StatusText",                 statusText);
    }
    
    /**
     * Binds the player service with a START intent and the cache service, and registers the four
     * local receivers; each step is guarded so a second onStart without onStop adds nothing.
     * refreshPlaybackUi then shows the state known so far, and the connection callback refreshes
     * it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            
            Intent i = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; audioServiceConnection sets
            // audioService when it connects.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (!audioCacheBound)
        {
            // bindService returns false when the bind fails, which leaves audioCacheBound false so
            // onStop does not unbind.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = this.new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        refreshPlaybackUi();
    }
    
    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services and unregisters all receivers. The title view
     * and seek bar are dropped so refreshPlaybackUi finds them again, and the spinner stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            if (!Audio612570_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioCacheBound)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }
        
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    /**
     * Paints the control bar with the toolbar's background colour, then recolours the controls
     * with the toolbar's text colour; a background of -1 leaves the bar as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Called by AndromoActivity.onCreate before anything in this class touches views.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * current list, reapply the saved modes, hand it to the service and redraw; LOADED also saves
     * the list and refreshes the player bar, and EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before playlist is replaced: the service is given
                // the new list only if it has none or holds the old one.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist nextList = Audio612570_PlaylistManager.getCurrentPlaylist();

                if (nextList != null)
                {
                    playlist = nextList;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    adoptPlaylist(playlist);
                    
                    refreshList();
                    
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    
                    savePlaylist();
                    
                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    refreshPlaybackUi();
                    
                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist nextList = Audio612570_PlaylistManager.getCurrentPlaylist();

                if (nextList != null)
                {
                    playlist = nextList;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    adoptPlaylist(playlist);
                    
                    refreshList();
                    
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    
                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if ("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorrerel.klash.Audio612570.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String strStatus = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (strStatus != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expanding error needs UI work: the spinner started by
                        // expandPlaylist stops.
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lorrerel.klash.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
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
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }
    
    /**
     * Reconciles the cache service's item states with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the task reads the playlist and both services through
         * it.
         */
        Audio612570 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Runs on the main thread; a cancelled task or a pass without changes leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean isChanged = (Boolean)obj;
            if (!isCancelled() && isChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter mAdapter = activity.recyclerView.getAdapter();
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isChanged = false;
            // Local copies taken at the start, so swapping playlist or service during the pass
            // does not change which objects it walks.
            final Playlist list = activity.playlist;
            final AudioService service = activity.audioService;
            
            if (list != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
                
                // With the player bound, each row's cache record is corrected both for file
                // presence and for play state; without it only file presence is checked.
                if (service != null)
                {
                    boolean isServicePlaylist = list.isSameAs(service.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem citem = activity.audioCacheService.getItem(url);
                                // A saved record whose file is gone, or whose caching is off, is
                                // unmarked; a DOWNLOADED record becomes saved when its file exists
                                // and falls back to NONE otherwise.
                                if (citem.saved)
                                {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(citem.path)))
                                    {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        isChanged = true;
                                    }
                                }
                                else if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFilePresent(citem.path))
                                    {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                                
                                CacheItem.CacheState state = citem.state;
                                // QUEUED rows are downloaded when auto-download is on; PLAYING or
                                // STREAMING rows that are not the service's current track become
                                // STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                         && (!isServicePlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isServicePlaylist && isCurrentItem)
                            {
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                }
                                else if (service.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same file-presence rules without a player: rows that need no change skip via
                    // continue, so isChanged is set only after an update.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem citem = activity.audioCacheService.getItem(url);
                                if (citem.saved)
                                {
                                    if (cacheEnabled && activity.isCachedFilePresent(citem.path))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(url, false);
                                }
                                else
                                {
                                    if (citem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(citem.path))
                                    {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }
    }
    
    /**
     * Updates the control bar from player broadcasts, but only while the service plays this
     * screen's playlist; broadcasts arriving while another list plays are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            boolean service_playlist = isServicePlayingPlaylist();
            if (!service_playlist)
            {
                return;
            }
            
            if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);
                switch (state)
                {
                    // Preparing: shows the new title, switches to the pause button and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                    {
                        refreshPlaybackUi();
                        
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Stopped: resets the bar and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Paused: shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar is not known, that is after
                // onStop until refreshPlaybackUi runs.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; a non-empty text while the player is stopped is
                // blanked when a real title is shown, matching the Stopped case.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorrerel.klash.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    /**
     * OFF shows the repeat icon in the dimmer iconTintColor; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the repeat icon, both ending with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * SHUFFLE only recolours and keeps the current drawable; SEQUENTIAL and any other mode also
     * reset the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ibutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibutton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibutton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ibutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibutton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON with max_age in milliseconds;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and expands from the resource arrays on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max_age)
    {
        Intent loadIntent = new Intent("com.lorrerel.klash.Audio612570.PlaylistManager.action.LOAD", null, this, Audio612570_PlaylistManager.class);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612570_playlist.json");
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(loadIntent);
    }
    
    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, scrolls to
     * the saved row, then handles autoplay. The intent's track plays when the service is stopped,
     * or paused on another playlist, and is cleared either way; otherwise pendingAutoPlay plays
     * track 0 under the same test.
     */
    void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612570));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // listIndex is the first fully visible row written by savePlaybackState; 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an autoplay request nothing more is done, and pendingAutoPlay keeps its
                // value.
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    
    /**
     * Rebuilds the control bar from the service. When it plays this playlist: seek range from the
     * duration, title only if none is shown or it shows no_track, position and total as text, and
     * a one-second progress poll while playing. Otherwise the bar is disabled, reset to 0:00 and
     * no_track, and the rows redraw.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    // A position of -1 is shown as progress 0 and 0:00; the same rule applies to a
                    // duration of -1 for the total time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    duration = audioService.getDuration();
                    String time = null;
                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    
                    if (audioService.isPlaying())
                    {
                        // progressRunnable posts itself again each second for as long as the
                        // service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A drag seeks only while the service plays this list; the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isServicePlayingPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(formatTime(progress));
                                }
                            }
                        }
                        
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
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
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Only one of play and pause is visible; pause shows only when playing is true and the service
     * plays this list, so playback of another screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlayingPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * The time and title views are looked up on first use and cached; until they are found the
     * text is not shown.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * statusText is set even when the view is missing, so the text is kept for saved state and
     * no_track comparisons.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * The cache service turns a record's path into a file path that is checked on disk; no service
     * or an empty path counts as absent. Runs on the sync task's thread.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
               && new File(audioCacheService.getItemPath(path)).exists();
    }
    
    /**
     * Hands a freshly loaded list to the service while keeping its position. When the service's
     * list does not have the same order as playlist (already the new list at both receiver calls)
     * and is not the same playlist as the new one, the service keeps its own list. Otherwise the
     * current index is carried over from the service list if it still points at the playing item,
     * else the playing item, then its uri, is searched in the new list. The new list also takes
     * the player state.
     */
    private void adoptPlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            final Playlist serviceList = audioService.getPlaylist();
            
            if (serviceList != null)
            {
                Playlist.seedRandom();
                if (!serviceList.hasSameOrder(playlist))
                {
                    if (!serviceList.isSameAs(newList))
                    {
                        return;
                    }
                    
                    int current = serviceList.getCurrentIndex();
                    if (current == -1 || !AudioItem.isSameTrack(serviceList.getItem(current), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            current = newList.indexOf(currentItem);
                            if (current == -1)
                            {
                                current = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            current = -1;
                        }
                    }
                    if (newList.isValidIndex(current))
                    {
                        newList.setCurrentIndex(current);
                    }
                }
                newList.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Plays row trackIndex: marks it current, gives the service this playlist and sends a PLAY
     * intent with the index. If the service is not bound, the same intent binds it; otherwise the
     * bar refreshes at once. Nothing is sent when the adapter has no item at that row or the
     * service is null.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        
        if (mAdapter != null)
        {
            item = mAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
            
            startService(i);
            
            // Cleared so refreshPlaybackUi takes the new now-playing title even when a title is
            // already shown.
            trackTitleView = null;
            
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Stores in this activity's preferences the first fully visible row (0 when none is) and, with
     * a playlist, its player state name and current index; refreshList reads back listIndex.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Gives the manager a list built without tracks, carrying this screen's id, source, owner and
     * saved modes, then sends EXPAND with the four resource arrays and SAVE_AFTER_EXPANDING. The
     * spinner stays until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist()
    {
        Intent loadIntent = new Intent("com.lorrerel.klash.Audio612570.PlaylistManager.action.EXPAND", null,
                                       getApplicationContext(), Audio612570_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio612570/playlist_1055539_841869_612570";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();
        
        Audio612570_PlaylistManager.setCurrentPlaylist(builder.build());
        
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612570_track_files);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612570_track_titles);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612570_track_descriptions);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612570_track_types);
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612570_playlist.json");
        loadIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(loadIntent);
        
        startRefreshAnimation();
    }
    
    /**
     * Replaces the refresh item with a spinning ProgressBar and clears the pending flag; without
     * the item yet, it only records the request in refreshAnimating.
     */
    void startRefreshAnimation()
    {
        boolean bPending = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
        else
        {
            // the menu item is not there yet; start once the options menu is created
            bPending = true;
        }
        refreshAnimating = bPending;
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }
    
    /**
     * Publishes this screen's playlist as the manager's current one before sending SAVE with the
     * file name, since the intent itself carries no list.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lorrerel.klash.Audio612570.PlaylistManager.action.SAVE", null, this, Audio612570_PlaylistManager.class);
        saveIntent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612570_playlist.json");
        
        Audio612570_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws on a stored name that is not a
     * RepeatMode. The playlist or service fallback applies only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same rules for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Shuffle and repeat modes live in this named preferences file; scroll and player state use
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs  = getSharedPreferences("com.lorrerel.klash.AudioActivity", Context.MODE_PRIVATE);
        
        return prefs;
    }
    
    /**
     * On connect: keeps the service, refreshes the bar and resumes blinking if paused on this
     * list. Then the playlists are reconciled: when the service already holds this playlist its
     * copy replaces ours, keeping its position; when it holds none or an empty one it gets ours; a
     * different non-empty list is left alone. Finally pending autoplay runs and the indicators
     * show the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isServicePlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                
                if (serviceList != null && serviceList.size() != 0)
                {
                    boolean isSamePlaylist = playlist.isSameAs(serviceList);
                    if (isSamePlaylist)
                    {
                        playlist = serviceList;
                        
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService stays set.
            serviceBound = false;
        }
    };
    
    /**
     * True only when the service and playlist both exist and the service's list isSameAs this one;
     * most controls use it to choose between driving the service and acting locally.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean isServicePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isServicePlaylist;
    }
    
    /**
     * On connect it selects "audio_cache.dat" as the cache file, calls mergeAndDelete with this
     * screen's own cache file name, then runs a CacheSyncTask so the rows match the files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612570_cache.dat");
            syncCache();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            pendingCacheHandle = null;
        }
    };
    
    /**
     * Does nothing until the time view has been found, so the text cannot be left hidden by a
     * missing view.
     */
    void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Polls the service each second while it plays; once playback stops the chain ends and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }
    
    /**
     * Clears the task state at once and posts the dialog swap to the main thread, where the
     * spinner is removed, the fields are filled and dialog 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        runningTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        fillTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                });
        }
    }
    
    /**
     * For a stream with metadata, the title gets the stream title after a blank line, so "Radio"
     * and "Song" give "Radio", two line separators, "Song"; the shoutcast text lists status
     * (online when status is not 0), current and unique listeners, peak, maximum and bitrate, one
     * per line. TrackInfo2.empty() is recognised by identity. Tags are always blanked and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String lineSeparator = System.getProperty("line.separator");
        
        String shoutcast = "";
        
        if (info != null && info != TrackInfo2.empty())
        {
            if (info.getStreamTitle().length() > 0)
            {
                infoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            }
            else
            {
                infoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
                lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + 
                lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + 
                lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + 
                lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast        = shoutcast;
        infoArtist           = "";
        infoAlbum            = "";
        infoYear             = "";
        infoDescription      = item.description;
    }
    
    /**
     * -1 means take the text colour of the toolbar theme; any other value is used as is.
     * iconTintColor becomes the theme's inactive variant of it, used by shuffle and repeat, while
     * play, pause, previous, next and the texts use iconColor. Without a toolbar_theme attribute
     * iconColor is unchanged and the tint equals it.
     */
    private void applyThemeColors(int colorToUse)
    {
        if (colorToUse == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                colorToUse = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                iconColor = colorToUse;
            }
        }
        else
        {
            iconColor = colorToUse;
        }
        
        iconTintColor = iconColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), iconColor);
        }
        
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
        {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
        {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(iconColor);
        }
        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null)
        {
            tview.setTextColor(iconColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            iconView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        tview = (TextView)findViewById(R.id.time_total);
        if (tview != null)
        {
            tview.setTextColor(iconColor);
        }
    }
    
    /**
     * A row tap plays that track; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        
        getEventName(); getActivityTitleForAnalytics();
    }
}
