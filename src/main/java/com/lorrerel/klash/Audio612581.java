/*
 * Runs one playlist screen: it builds or loads the track list, binds to AudioService for playback
 * and to AudioCacheService for offline copies, and mirrors both in a RecyclerView, a seek bar and
 * the transport buttons. Loading, expanding and saving go to Audio612581_PlaylistManager as
 * intents; results come back through its static shared playlist and local broadcasts that
 * PlaylistManagerReceiver picks up. onStart binds both services and registers four receivers, and
 * onStop undoes all of it, so receiver callbacks only run between those two calls.
 * isPlaylistActive compares currentPlaylist with the service's list to decide whether playback
 * broadcasts and controls apply to this screen. Shuffle and repeat modes live in shared
 * preferences and are pushed to both lists whenever they change.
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

public class Audio612581 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
   private static boolean enabled = true;
   /**
    * A single helper shared by every instance of the screen; isParentReachable asks it whether the
    * parent screen can be reached, passing this activity and the fixed key "material".
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   @Override
   protected String getActivityTitleForAnalytics()
   {
     return getString(R.string.Audio612581_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
     // Fixed category label that goes with the title from getActivityTitleForAnalytics.
     return "Audio";
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      return;
   }

   /**
    * Overridden with an empty body, so the parent class's version of this hook is never called
    * from here.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The platform calls this during a configuration change, before the old instance is
      // destroyed; the flag set here is cleared again in onPause.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
     return activityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent class names come from a string array resource rather than from code, so the
      // list can change without touching this class.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

  /**
   * Asks the playlist manager service to read Audio612581_playlist.json; the outcome arrives later
   * as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast handled by
   * PlaylistManagerReceiver. maxAge is in milliseconds: onCreate passes 0 while track info is
   * shown or still being fetched, and 86400000 (24 hours) otherwise, the same value onRestart
   * passes.
   */
  private void loadPlaylist(long maxAge)
  {
     Intent intent = new Intent("com.lorrerel.klash.Audio612581.PlaylistManager.action.LOAD", null, this, Audio612581_PlaylistManager.class);
     intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612581_playlist.json");
     intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
     startService(intent);
  }

  @Override
  protected boolean isToolbarEnabled() {
     return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
     return false;
  }

  /**
   * -1 means no value yet; onCreate fills it from AppInfo.getAppNameId, and it is later handed to
   * AppInfo.getAppName when share text needs the app's name.
   */
  int themeColor = -1;

  /**
   * Set by onToolbarSwatchReady and used as the background of the music controls bar.
   */
  private int toolbarColor;

  /**
   * Receives the playlist manager's local broadcasts and swaps the manager's shared playlist into
   * the activity. It is an inner class because it reads and writes the activity's playlist,
   * service and views directly; onStart registers it and onStop unregisters it.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before currentPlaylist is replaced: true when the bound service has no list
        // or is still on the old one, so it should follow the new list too. Computing it after the
        // swap would compare the service against the new list and give a different answer.
        boolean serviceFollows = (Audio612581.this.audioService != null) && ((Audio612581.this.audioService.getPlaylist() == null) || (Audio612581.this.audioService.getPlaylist().isSameAs(Audio612581.this.currentPlaylist)));

        // Modes are read from preferences and written onto the new list so the loaded list takes
        // the user's saved shuffle and repeat settings rather than whatever values it arrived
        // with.
        Playlist.RepeatMode repeatMode = Audio612581.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio612581.this.getShuffleMode();

        // The manager hands its result over through a static slot; null leaves the current list,
        // view and service as they were.
        Playlist newPlaylist = Audio612581_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          Audio612581.this.currentPlaylist = newPlaylist;

          Audio612581.this.currentPlaylist.repeatMode = repeatMode;
          Audio612581.this.currentPlaylist.shuffleMode = shuffleMode;

          // Runs before the view refresh so the service's current track is already placed in the
          // new list when the rows are drawn.
          Audio612581.this.syncServicePlaylist(Audio612581.this.currentPlaylist);

          Audio612581.this.refreshPlaylistView();
          Audio612581.this.updateShuffleIcon(Audio612581.this.getShuffleMode());
          Audio612581.this.updateRepeatIcon(Audio612581.this.getRepeatMode());

          // Writes the list straight back through savePlaylist, so the saved file carries the
          // modes just copied onto it.
          Audio612581.this.savePlaylist();

          // When the service was on no list or the old one, it is pointed at the new list and its
          // startIndex is reset to 0.
          if (serviceFollows) {
            Audio612581.this.audioService.setPlaylist(Audio612581.this.currentPlaylist);
            Audio612581.this.audioService.startIndex = 0;
          }
          Audio612581.this.updateControls();

          // A paused service on this list restarts the blinking time display, since the list
          // refresh above does not touch the blink state.
          if ((Audio612581.this.audioService != null) && (Audio612581.this.isPlaylistActive())) {
            if (Audio612581.this.audioService.getState() == AudioService.PlayerState.Paused) {
              if (Audio612581.this.blinkTimer != null) {
                Audio612581.this.blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be read, so the list is rebuilt from resources through
        // expandPlaylist, which answers with PLAYLIST_EXPANDED or ERROR.
        Audio612581.this.expandPlaylist();
      } else if ("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED, minus the savePlaylist call; expandPlaylist sent its
        // request with SAVE_AFTER_EXPANDING set to true.
        boolean serviceFollows = (Audio612581.this.audioService != null) && ((Audio612581.this.audioService.getPlaylist() == null) || (Audio612581.this.audioService.getPlaylist().isSameAs(Audio612581.this.currentPlaylist)));

        Playlist.RepeatMode repeatMode = Audio612581.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio612581.this.getShuffleMode();

        Playlist newPlaylist = Audio612581_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          Audio612581.this.currentPlaylist = newPlaylist;

          Audio612581.this.currentPlaylist.repeatMode = repeatMode;
          Audio612581.this.currentPlaylist.shuffleMode = shuffleMode;

          Audio612581.this.syncServicePlaylist(Audio612581.this.currentPlaylist);

          Audio612581.this.refreshPlaylistView();
          Audio612581.this.updateShuffleIcon(Audio612581.this.getShuffleMode());
          Audio612581.this.updateRepeatIcon(Audio612581.this.getRepeatMode());

          if (serviceFollows) {
            Audio612581.this.audioService.setPlaylist(Audio612581.this.currentPlaylist);
            Audio612581.this.audioService.startIndex = 0;
          }
        }
        // Runs even when no new list arrived, so the refresh spinner never stays on after the
        // manager reports an expansion.
        Audio612581.this.stopRefreshSpinner();
      } else if ("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name; valueOf throws if the text is not one of
        // its constants.
        String statusString = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          // Load and save errors change nothing on screen; only a failed expansion needs action,
          // because expandPlaylist started the spinner.
          switch (status) {
          case ERROR_LOADING:
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            Audio612581.this.stopRefreshSpinner();
            break;
          }
        }
      }
    }
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track if it plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a bound service or a new list; with a service that has no list yet, the
    // state copying is skipped and the service simply gets the new list.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist audioPlaylist = this.audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.seedRandom();
        // When hasSameOrder is true the new list's current index is left as loaded; only a
        // differing order needs the playing track found again in the new list.
        if (!audioPlaylist.hasSameOrder(this.currentPlaylist)) {
          // A service that plays a different list altogether is left alone: this return skips the
          // setPlaylist call at the end.
          if (!audioPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Starts from the service list's own index. If that is -1 or no longer points at the
          // service's current item, the item is looked up in the new list, first as an item and
          // then by URI; example: index 4 but the service plays the item that sits at 2 in the new
          // list, so pos becomes 2.
          int pos = audioPlaylist.getCurrentIndex();
          if ((pos == -1) || (!AudioItem.isSameTrack(audioPlaylist.getItem(pos), this.audioService.getCurrentItem()))) {
            AudioItem track = this.audioService.getCurrentItem();
            if (track != null) {
              pos = newPlaylist.indexOf(track);
              if (pos == -1) {
                pos = newPlaylist.indexOfUri(track.uri);
              }
            } else {
              pos = -1;
            }
          }
          // A lookup that found nothing (-1) or landed out of range leaves the new list's current
          // index as it was loaded.
          if (newPlaylist.isValidIndex(pos)) {
            newPlaylist.setCurrentIndex(pos);
          }
        }
        // Copies the service's player state so the new list reports the same playing or paused
        // state the old one had.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Receives SetRingtoneService's result broadcasts; both actions are matched, and neither branch
   * does anything further in this class.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.lorrerel.klash.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Fills the track info fields for a live stream from its stream metadata and replaces the
   * progress dialog (3) with the info dialog (2). onPrepareDialog also calls it directly with
   * TrackInfo2.empty() when the stream URI equals lastBadHtml, so no lookup runs.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Cleared first so that onSaveInstanceState no longer records a lookup in progress and a later
    // request can start a new task.
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      // Posting defers the dialog swap to the main thread's queue, so when called from inside
      // onPrepareDialog the dialogs change only after that call has returned.
      this.handler.post(new Runnable() {
        public void run() {
          Audio612581.this.removeDialog(3);
          String sc = "";
          // Compared with != against empty(), so only that exact object counts as no data; any
          // other object, even with the same content, takes the detailed path.
          if ((info != null) && (info != TrackInfo2.empty())) {
            String end = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line, for example
            // "Radio" plus two line separators plus "Song A".
            if (info.getStreamTitle().length() > 0) {
              Audio612581.this.trackInfoTitle = (item.title + end + end + info.getStreamTitle());
            } else {
              Audio612581.this.trackInfoTitle = item.title;
            }

            // Builds five lines joined by the platform line separator: online when status is any
            // non-zero value and offline at 0, then current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            sc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + end + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + end + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + end + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + end + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          else {
            Audio612581.this.trackInfoTitle = item.title;
          }
          Audio612581.this.trackInfoShoutcast = sc;
          // Artist, album and year are blanked so onPrepareDialog hides those sections for
          // streams.
          Audio612581.this.trackInfoArtist = "";
          Audio612581.this.trackInfoAlbum = "";
          Audio612581.this.trackInfoYear = "";
          Audio612581.this.trackInfoDescription = item.description;
          // A new track info view starts at the top instead of at the previous dialog's scroll
          // position.
          Audio612581.this.trackInfoScrollY = 0;
          Audio612581.this.showingTrackInfo = true;

          Audio612581.this.showDialog(2);

          Audio612581.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls, but only while the service plays this
   * activity's list; the first check drops every broadcast about another list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!Audio612581.this.isPlaylistActive()) {
        return;
      }
      if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.lorrerel.klash.extra.STATE");

        intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold a PlayerState name; a missing or unknown name makes valueOf
        // throw.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
        // Preparing shows the new title from the service, switches to the pause button and zeroes
        // the seek bar and elapsed time before playback begins.
        case Preparing:
          if (Audio612581.this.audioService != null) {
            Audio612581.this.setTrackTitle(Audio612581.this.audioService.getNowPlayingText());
          }
          Audio612581.this.updatePlayPauseButtons(true);
          Audio612581.this.stopBlink();
          if (Audio612581.this.seekBar != null) {
            Audio612581.this.seekBar.setProgress(0);
          }
          Audio612581.this.setCurrentTime("0:00");
          break;
        // The seek bar is looked up again here because onStop sets the field to null.
        case Stopped:
          if (Audio612581.this.seekBar == null) {
            Audio612581.this.seekBar = ((SeekBar)Audio612581.this.findViewById(R.id.seekbar));
          }
          if (Audio612581.this.seekBar != null) {
            Audio612581.this.seekBar.setProgress(0);
          }
          Audio612581.this.setCurrentTime("0:00");

          Audio612581.this.updatePlayPauseButtons(false);
          Audio612581.this.stopBlink();

          // Clears the title unless it already reads no_track, so a stop keeps the no-track text
          // but wipes a song name.
          if ((Audio612581.this.statusText != null) && (!Audio612581.this.statusText.equals(Audio612581.this.getString(R.string.no_track))))
          {
            Audio612581.this.setTrackTitle("");
          }
          break;
        // updateControls reloads duration and position and posts positionUpdater, which then keeps
        // running while the service plays.
        case Playing:
          Audio612581.this.updateControls();
          Audio612581.this.updatePlayPauseButtons(true);
          Audio612581.this.stopBlink();
          break;
        // Paused keeps the play button visible and starts the blinking elapsed-time display when a
        // timer exists.
        case Paused:
          Audio612581.this.updatePlayPauseButtons(false);
          if (Audio612581.this.blinkTimer == null) break;
          Audio612581.this.blinkTimer.start(); break;
        }

        // Rows are redrawn after every state change so the playing marker follows the service;
        // recyclerView is set in onCreate and expected to be present.
        RecyclerView.Adapter adapter = Audio612581.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra drives both the seek bar and the elapsed-time text; a missing extra
        // counts as position 0.
        if (Audio612581.this.seekBar != null) {
          int currentPosition = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);

          Audio612581.this.seekBar.setProgress(currentPosition);

          Audio612581.this.setCurrentTime(TimeFormatter.format(currentPosition));
        }
      } else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty or missing text becomes no_track. While the service is stopped, a real title is
        // blanked unless the label already reads no_track, matching the Stopped case above.
        String title = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
        if ((title != null) && (title.length() != 0)) {
          if ((Audio612581.this.audioService != null) && (Audio612581.this.audioService.getState() == AudioService.PlayerState.Stopped)) {
            if ((Audio612581.this.statusText != null) && (!Audio612581.this.statusText.equals(Audio612581.this.getString(R.string.no_track))))
            {
              title = "";
            }
          }
        }
        else title = Audio612581.this.getString(R.string.no_track);

        Audio612581.this.setTrackTitle(title);
      } else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
        // The error message replaces the track title; a missing message leaves the title
        // unchanged.
        String title = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");

        if (title != null)
          Audio612581.this.setTrackTitle(title);
      }
    }
  }

  /**
   * Redraws every row for whichever cache actions onStart put in its filter: status change,
   * download finished and delete.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A track's offline state changed: the rows show it.
      if ((Audio612581.this.recyclerView != null) && (Audio612581.this.recyclerView.getAdapter() != null)) {
        Audio612581.this.recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Starts a PlaylistCacheTask, which brings the offline states in line with the files and the
   * player and redraws the list when one changed.
   */
  private void syncCache() {
    // Each call stores a new task in the field; onStop cancels only the task the field holds at
    // that moment.
    this.cacheSyncTask = new PlaylistCacheTask();
    // The activity is attached before execute because doInBackground reads its playlist, services
    // and helpers straight away.
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  /**
   * A color of -1 means no toolbar swatch, so the controls bar keeps its background; bodyTextColor
   * is passed on either way, and -1 there makes applyThemeColors use the toolbar theme's text
   * color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    if (color != -1) {
      this.toolbarColor = color;

      LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
        musicControlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(bodyTextColor);
  }

  /**
   * Sets activeColor from bodyTextColor or, when that is -1, from the toolbar theme's text color,
   * then derives inactiveColor from the theme and activeColor. Active tints go on play, pause,
   * prev, next and both time texts; inactive tints go on the shuffle and repeat indicators.
   */
  private void applyThemeColors(int bodyTextColor) {
    if (bodyTextColor == -1)
    {
      int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleId));
      }
    }
    else {
      this.activeColor = bodyTextColor;
    }
    // inactiveColor starts equal to activeColor, so without a resolvable toolbar theme the
    // indicators look like the other buttons; with bodyTextColor -1 and no theme, activeColor
    // keeps its previous value.
    this.inactiveColor = this.activeColor;
    int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, styleId), this.activeColor);
    }

    ImageView v = (ImageView)findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView)findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView t = (TextView)findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(this.activeColor);
    }

    t = (TextView)findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(this.activeColor);
    }

    ImageView iv = (ImageView)findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Both indicators start out inactive here; updateShuffleIcon and updateRepeatIcon retint them
    // to match the current modes.
    iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    t = (TextView)findViewById(R.id.time_total);
    if (t != null)
      t.setTextColor(this.activeColor);
  }

  /**
   * The trackInfo fields hold the contents of the track info dialog: showTrackInfo and the lookup
   * callbacks fill them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry
   * them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * The item whose info is being fetched; non-null while dialog 3 is up, and saved as
   * GettingTrackInfo so a recreated activity knows a lookup was running.
   */
  AudioItem pendingItem;
  /**
   * isNewHtml compares stream URIs against this; a URI equal to it skips the network lookup.
   * volatile makes writes from other threads visible to the main thread.
   */
  volatile String lastBadHtml;
  /**
   * The running lookup task; cancelled in onDestroy or when the progress dialog is cancelled.
   */
  MetadataTask metadataTask;
  /**
   * Chooses between loading the list through the manager and building it in place from resources;
   * saved across recreation as PlaylistIsExpandable.
   */
  private boolean playlistExpandable;

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, and the
   * recycler and its layout manager are set up before any list is loaded, because
   * refreshPlaylistView and the receivers read recyclerView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio612581_activity_title);

    // The placeholder is swapped for the music_controls layout; setInflatedId(-1), which is
    // View.NO_ID, keeps the id the inflated layout declares instead of assigning one.
    View musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      ((ViewStub)musicControlsStub).setLayoutResource(R.layout.music_controls);
      ((ViewStub)musicControlsStub).setInflatedId(-1);
      if (((ViewStub)musicControlsStub).inflate() == null) {
        ((ViewStub)musicControlsStub).setVisibility(8);
      }

    }

    // Buttons are looked up only when the field is still null, the same lazy pattern
    // updatePlayPauseButtons uses.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; later code calls recyclerView.getAdapter() without a
    // null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));

    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeColor == -1) {
      this.themeColor = AppInfo.getAppNameId(this);
    }

    // True when a saved lookup was in progress; with showingTrackInfo it makes the load below use
    // a max age of 0.
    boolean gettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote, using the same keys, including "LastBad7Html"
    // spelled as stored.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      // True when a spinner was requested before the options menu existed; onCreateOptionsMenu
      // starts it once the refresh item is available.
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // autoPlayTrack comes only from the launch intent and only on a fresh start, so recreating the
    // activity does not start playback again; -1 means no track.
    Intent intent = getIntent();
    if ((intent != null) && (savedInstanceState == null)) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    this.pendingAutoPlay = false;
    // If the manager is already loading or expanding this list, no new request is sent and the
    // receiver will pick up its broadcast. Only a fresh start recomputes expandability; a
    // recreation keeps the saved flag.
    if (Audio612581_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612581_track_types, R.array.Audio612581_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Audio612581_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    else {
      // Expandable lists come from the saved file through the manager; a max age of 0 is used
      // while track info is showing or pending, else 86400000 ms (24 hours).
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612581_track_types, R.array.Audio612581_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        loadPlaylist(((this.showingTrackInfo) || (gettingTrackInfo)) ? 0 : 86400000L);
      }
      else {
        // A list that cannot be expanded is built in place from four parallel resource arrays,
        // with no round trip to the manager. The id and ownerName must stay equal to those in
        // expandPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio612581/playlist_1055539_841869_612581";
        // withTracks returns the builder that the rest of the setup uses, filled from the files,
        // titles, descriptions and types arrays.
        Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Audio612581_track_files, R.array.Audio612581_track_titles, R.array.Audio612581_track_descriptions, R.array.Audio612581_track_types);

        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        // ownerName is the class's full name, the same value expandPlaylist sets.
        tracksBuilder.ownerName = getClass().getName();

        this.currentPlaylist = tracksBuilder.build();
        refreshPlaylistView();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);

    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // "window" is the WINDOW_SERVICE name; the rotation is recorded once at creation.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // Applies theme-based colors right away; onToolbarSwatchReady may apply swatch colors later.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The delayed load goes into the same contentAdLayout container used in onCreate.
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata lookup, clears the pending item and drops the service reference;
   * unbinding itself already happened in onStop.
   */
  @Override
  protected void onDestroy() {
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the scroll position and current track each time the screen loses focus, not only when
    // it stops.
    savePosition();

    this.retaining = false;
  }

  /**
   * Runs every time a managed dialog is about to show. Dialog 2 is filled from the trackInfo
   * fields; dialog 3 starts the lookup for pendingItem, choosing a task by whether the item is a
   * live stream, a packaged asset or another URI.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      // Nothing is filled unless the info is meant to be showing and onCreateDialog has already
      // inflated trackInfoView.
      if ((!this.showingTrackInfo) || 
        (this.trackInfoView == null)) {
        return;
      }

      TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        // A missing or empty title shows the track_has_no_title text instead of a blank header.
        titleTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }

      // Artist, album, year, shoutcast and description all follow one rule: heading, divider and
      // text are VISIBLE (0) when the value is non-empty and GONE (8) when it is null or empty.
      View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(0);
        }
        if (artistLineView != null) {
          artistLineView.setVisibility(0);
        }
        if (artistTextView != null) {
          artistTextView.setText(this.trackInfoArtist);
          artistTextView.setVisibility(0);
        }
      } else {
        if (artistHeadingView != null) {
          artistHeadingView.setVisibility(8);
        }
        if (artistLineView != null) {
          artistLineView.setVisibility(8);
        }
        if (artistTextView != null) {
          artistTextView.setVisibility(8);
        }
      }

      View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(0);
        }
        if (albumLineView != null) {
          albumLineView.setVisibility(0);
        }
        if (albumTextView != null) {
          albumTextView.setText(this.trackInfoAlbum);
          albumTextView.setVisibility(0);
        }
      } else {
        if (albumHeadingView != null) {
          albumHeadingView.setVisibility(8);
        }
        if (albumLineView != null) {
          albumLineView.setVisibility(8);
        }
        if (albumTextView != null) {
          albumTextView.setVisibility(8);
        }
      }

      View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(0);
        }
        if (yearLineView != null) {
          yearLineView.setVisibility(0);
        }
        if (yearTextView != null) {
          yearTextView.setText(this.trackInfoYear);
          yearTextView.setVisibility(0);
        }
      } else {
        if (yearHeadingView != null) {
          yearHeadingView.setVisibility(8);
        }
        if (yearLineView != null) {
          yearLineView.setVisibility(8);
        }
        if (yearTextView != null) {
          yearTextView.setVisibility(8);
        }
      }

      View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(0);
        }
        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(0);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setText(this.trackInfoShoutcast);
          shoutcastTextView.setVisibility(0);
        }
      } else {
        if (shoutcastHeadingView != null) {
          shoutcastHeadingView.setVisibility(8);
        }
        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(8);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(8);
        }
      }

      View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(0);
        }
        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(0);
        }

        if (descriptionTextView != null) {
          descriptionTextView.setText(this.trackInfoDescription);
          descriptionTextView.setVisibility(0);
          // scrollTo is posted so it runs after the view has been laid out; trackInfoScrollY holds
          // the offset onSaveInstanceState read from the scroll view.
          final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null) {
            scroll.post(new Runnable() {
              public void run() {
                scroll.scrollTo(0, Audio612581.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (descriptionHeadingView != null) {
          descriptionHeadingView.setVisibility(8);
        }
        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(8);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(8);
        }
      }
    } else if (id == 3)
    {
      // Without a pending item there is nothing to fetch, and the progress dialog is removed
      // through the handler.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Live streams get a network lookup only when their URI differs from lastBadHtml;
        // otherwise showTrackInfo runs at once with empty info.
        if (item.type.isLive())
        {
          String html = item.uri;
          if (isNewHtml(html)) {
            this.pendingItem = item;
            MetadataTask2 task = new MetadataTask2(new Audio612581StreamInfoListener(this, item));
            this.metadataTask = task;
            task.execute(new String[] { html });
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          this.pendingItem = item;
          TrackInfoCallback listener = new Audio612581TrackInfoListener(this, item);
          // Packaged assets are read from the playlist folder when one is set, for example folder
          // "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or missing folder uses the uri as
          // is.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            this.metadataTask = task;
            try {
              String resourcePath = item.uri;
              String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
                resourcePath = folder + "/" + resourcePath;
              else {
                resourcePath = item.uri;
              }
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(resourcePath) });
            } catch (IOException e) {
              e.printStackTrace();
              this.metadataTask = null;
              this.pendingItem = null;
              if (this.handler != null)
                this.handler.post(new Audio612581TrackInfoWithoutTags(this, item));
            }
          }
          else {
            // Any other non-live item has its tags read from the URI by a StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(listener);
            this.metadataTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null)
        this.handler.post(new Runnable() {
          public void run() {
            Audio612581.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * Maps the storage request code back to a ringtone type (1 ringtone, 2 notification, 4 alarm,
   * the values ringtoneTypeName accepts) and applies it to pendingItemIndex when the first result
   * is granted (0). The pending fields are reset afterwards in every case, including denial and
   * unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case REQUEST_RINGTONE_PERMISSION:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemIndex, 1);
      }
      break;
    case REQUEST_NOTIFICATION_PERMISSION:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemIndex, 2);
      }
      break;
    case REQUEST_ALARM_PERMISSION:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingItemIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingPermissionRequest = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * Only expandable lists are reread: an EXPANDED status from the manager starts a new expansion,
   * SAVED starts a load with a 24-hour max age, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio612581_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Keys must match those read in onCreate. The dialog's scroll offset is read live only while the
   * info is showing; otherwise no offset is written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scroll = this.trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        this.trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);

    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds only once. bindRequested stops a second bind while the first connection is still
   * pending. Receivers are registered here and removed in onStop, and the null checks prevent
   * registering them twice.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    // The player type is read from preferences on every start, so a change made elsewhere takes
    // effect the next time the screen is shown.
    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.bindRequested)) {
      this.bindRequested = true;

      // BIND_AUTO_CREATE creates AudioService if it is not running; the connection result arrives
      // in playConnection.
      Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

      bindService(intent, this.playConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
      filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorrerel.klash.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorrerel.klash.Audio612581.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }

    }

    // cacheBound keeps bindService's return value, so onStop unbinds only when the bind was
    // accepted.
    if (!this.cacheBound) {
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
      filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
      filter.addAction(AudioCacheService.BROADCAST_DELETED);
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
    }

    // Until playConnection reports the service, this puts the controls into their no-track state.
    updateControls();
  }

  /**
   * An expandable list is saved on stop unless the manager is already saving or expanding it, so
   * the two requests do not overlap.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if ((this.playlistExpandable) && 
      (!Audio612581_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinds when a bind was merely requested as well, since bindService was called either way
    // and the connection must be released.
    if ((this.serviceBound) || (this.bindRequested)) {
      unbindService(this.playConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.cacheReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    if (this.audioReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // titleView and seekBar are dropped here and looked up again by setTrackTitle and
    // updateControls after the next start.
    this.titleView = null;
    this.seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Share is kept and shown as an action (2 is SHOW_AS_ACTION_ALWAYS) when showShareAction is set;
   * refresh stays only when needRefresh is set, and a spinner requested earlier is started once
   * the refresh item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
      {
        startRefreshSpinner();
      }
    }
    else {
      this.refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Shuffle choices leave handled false, so the parent class also sees them; every other case
   * listed here reports the item as handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
    // Repeat changes need a list; without one nothing changes and the event falls through to the
    // parent class.
    case R.id.repeat_mode_off:
      if (this.currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.goto_current_track:
      // This screen always answers this item with the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    // Share text prefers the service's now-playing text plus the item's URL; without a playing
    // track it falls back to the list's current item, and with neither it becomes listening_to
    // with the app's name.
    case R.id.share: {
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }

        AudioItem item2 = this.audioService.getCurrentItem();
        if ((item2 != null) && (item2.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item2.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1)) {
        AudioItem item2 = this.currentPlaylist.getCurrentItem();

        text = buildNowPlayingText(item2);
      }

      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
      }

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);

      startActivity(intent);

      handled = true;
      break;
    }
    // The scroll position is saved before the list is rebuilt so refreshPlaylistView can scroll
    // back to it.
    case R.id.refresh:
      savePosition();
      expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      handled = true;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Checks the submenu entry that matches each stored mode so the menu shows the current shuffle
   * and repeat settings.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu menu2 = menuItem.getSubMenu();

      if (menu2 != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem subMenuItem = menu2.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu menu2 = menuItem.getSubMenu();
      if (menu2 != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case OFF:
          resId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          resId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          resId = R.id.repeat_mode_all;
        }

        MenuItem subMenuItem = menu2.findItem(resId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dialog 2 shows track info in a custom view; dialog 3 is an indeterminate progress dialog shown
   * while a lookup runs.
   */
  @Override
  protected Dialog onCreateDialog(int which) {
    Dialog dialog = null;
    switch (which) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, 
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // OK and cancel both clear showingTrackInfo so the dialog is not filled again or
          // restored after recreation.
          Audio612581.this.showingTrackInfo = false;
        } } ).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          Audio612581.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          // Cancelling stops the running task and removes the dialog so the next showDialog(3)
          // builds and prepares it from scratch.
          if (Audio612581.this.metadataTask != null) {
            Audio612581.this.metadataTask.cancel(true);
            Audio612581.this.metadataTask = null;
            Audio612581.this.pendingItem = null;
            Audio612581.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default:
      dialog = super.onCreateDialog(which);
    }

    return dialog;
  }

  /**
   * Puts a list built without tracks, carrying the fixed id, current modes and owner name, into
   * the manager's shared slot, then sends the four resource array ids so the manager can fill it.
   * SAVE_AFTER_EXPANDING is set to true, the answer comes back as PLAYLIST_EXPANDED or ERROR, and
   * the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.lorrerel.klash.Audio612581.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612581_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Audio612581/playlist_1055539_841869_612581";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;

    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();

    // The list must be placed in the shared slot before startService, because the manager reads
    // the slot when it handles the request.
    Audio612581_PlaylistManager.setSharedPlaylist(builder.build());

    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612581_track_files);
    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612581_track_titles);
    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612581_track_descriptions);
    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612581_track_types);

    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612581_playlist.json");
    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Hands currentPlaylist to the manager through the same static slot that loads and expansions
   * use, then asks it to write Audio612581_playlist.json.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.lorrerel.klash.Audio612581.PlaylistManager.action.SAVE", null, this, Audio612581_PlaylistManager.class);

    intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612581_playlist.json");

    Audio612581_PlaylistManager.setSharedPlaylist(this.currentPlaylist);

    startService(intent);
  }

  /**
   * Creates the adapter once and afterwards only swaps its list. It then scrolls to the listIndex
   * that savePosition stored, defaulting to the top, and handles any pending auto-play once both
   * the list and the service exist.
   */
  void refreshPlaylistView() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio612581);
      this.recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.currentPlaylist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(pos);
      }
    }

    if ((this.currentPlaylist != null) && (this.audioService != null)) {
      // Auto-play starts only when the service is stopped, or is paused on a different list.
      // A list that is already playing here is not restarted. autoPlayTrack is consumed either
      // way.
      if (this.autoPlayTrack >= 0) {
        boolean matches = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matches)))
        {
          playTrack(this.autoPlayTrack);
        }
        // autoPlayTrack is consumed even when playback was not started, so a later refresh cannot
        // play it.
        this.autoPlayTrack = -1;
      }
      else {
        if (!this.pendingAutoPlay)
          return;
        boolean matches = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matches)))
        {
          playTrack(0);
        }
      }
      this.pendingAutoPlay = false;
    }
  }

  /**
   * Looks the seek bar up anew each call because onStop clears the field. When the service is
   * missing or on another list, everything resets to zero and no_track; otherwise duration,
   * position and times come from the service and positionUpdater is scheduled while it plays.
   */
  private void updateControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    if ((this.audioService == null) || (!isPlaylistActive())) {
      this.seekBar.setEnabled(false);

      this.seekBar.setProgress(0);

      updatePlayPauseButtons(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlink();

      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack()) {
        this.seekBar.setMax(this.audioService.getDuration());

        // The service's title is used only when no title is on screen yet or the label still reads
        // no_track, so a title set by a broadcast is not overwritten.
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
        {
          setTrackTitle(this.audioService.getNowPlayingText());
        }

        int currentPosition = this.audioService.getPosition();
        String currentTime = "0:00";
        // A position of -1 means unknown and is shown as 0:00 with the bar at the start.
        if (currentPosition != -1) {
          this.seekBar.setProgress(currentPosition);
          currentTime = TimeFormatter.format(currentPosition);
        } else {
          this.seekBar.setProgress(0);
        }
        setCurrentTime(currentTime);

        int totalDuration = this.audioService.getDuration();
        String totalTime = "0:00";
        if (totalDuration != -1) {
          totalTime = TimeFormatter.format(totalDuration);
        }

        setTotalTime(totalTime);

        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.positionUpdater, 1000L);
        }
      } else {
        this.seekBar.setProgress(0);
      }

      // Replaces any earlier listener on each call. Only user drags seek, and only while the
      // service is on this list; the elapsed-time text follows the drag in either case.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch)
        {
          if (fromTouch && (Audio612581.this.audioService != null)) {
            if (Audio612581.this.isPlaylistActive()) {
              Audio612581.this.audioService.seekTo(progress);
            }
            Audio612581.this.setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Maps ringtone type 1, 2 or 4 to its display name, for example 4 gives alarm_sound; any other
   * value throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
    int resId = 0;
    switch (type) {
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  /**
   * Play hands currentPlaylist to the service and starts at the list's current index, or 0 without
   * a list. Prev and next go to the service while it plays this list; otherwise they only move the
   * local list's index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.startIndex = 0;

        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        int startTrack = 0;
        if (this.currentPlaylist != null) {
          startTrack = this.currentPlaylist.getCurrentIndex();
        }
        intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", startTrack);

        intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);

        startService(intent);

        eventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlaylistActive())
      {
        Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (this.currentPlaylist != null) {
        this.currentPlaylist.previous();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistActive())
      {
        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      else if (this.currentPlaylist != null) {
        this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * Sets the list index first, then requires the adapter to have an item at that position; without
   * one nothing is sent, though the index change stays. The service then gets the list with auto
   * start off and a PLAY intent for the position.
   */
  private void playTrack(int position) {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item == null) {
      return;
    }

    if (this.audioService != null) {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", position);

      startService(intent);

      // Dropping titleView makes the next setTrackTitle look the view up again.
      this.titleView = null;

      // When not yet bound, binding with the play intent makes playConnection refresh the controls
      // on connect; when bound, they are refreshed at once.
      if (!this.serviceBound) {
        this.bindRequested = true;
        bindService(intent, this.playConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Negative positions are ignored; any other position is played through playTrack.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }

    playTrack(position);

    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position, so onContextItemSelected gets the position back from
   * getItemId; group ids tell the actions apart: 6 info, 1 ringtone (only on devices with a
   * phone), 2 notification, 3 alarm, 4 share.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(position))) {
      AudioItem item = this.currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if ((this.showRingtone) && (hasPhone()))
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.showNotification)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.showAlarm)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.showShare)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Needs mounted external storage and a list item at the position, and refuses live streams. Type
   * 1 (ringtone) also needs a phone; types 2 and 4 do not. The item, playlist folder and type are
   * then sent to SetRingtoneService.
   */
  private void setRingtone(int position, int type)
  {
    String state = Environment.getExternalStorageState();
    if (!"mounted".equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(type) }), 1).show();
      return;
    }

    if (this.currentPlaylist != null) {
      AudioItem item = null;
      if (this.currentPlaylist.isValidIndex(position)) {
        item = this.currentPlaylist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(type) }), 1).show();

          return;
        }
        if ((hasPhone()) || (type != 1)) {
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
          intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        } else {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
  }

  /**
   * Remembers the request before checking, so the permission callback knows which type and row to
   * apply. If storage access is already granted the ringtone is set at once; otherwise a rationale
   * dialog or the system prompt follows.
   */
  private void requestStoragePermission(int requestCode, final int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // -1 is the positive button and asks the system; -2 (negative) or anything else drops
            // the pending request.
            case -1:
              ActivityCompat.requestPermissions(Audio612581.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio612581.this.pendingPermissionRequest);

              break;
            case -2:
            default:
              Audio612581.this.pendingPermissionRequest = -1;
              Audio612581.this.pendingItemIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            Audio612581.this.pendingPermissionRequest = -1;
            Audio612581.this.pendingItemIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
      switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        setRingtone(position, 1);
        break;
      case REQUEST_NOTIFICATION_PERMISSION:
        setRingtone(position, 2);
        break;
      case REQUEST_ALARM_PERMISSION:
        setRingtone(position, 4);
      }

      this.pendingPermissionRequest = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * The item id carries the row position, and -1 means an entry that was not built with a
   * position, which goes to the parent class. Every break below ends at the final return true, so
   * the event counts as handled even when nothing was done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info sets pendingItem and shows dialog 3, whose onPrepareDialog starts the lookup; the
    // result of isLive is not used here.
    if (groupId == 6) {
      if (this.currentPlaylist != null) {
        AudioItem item2 = this.currentPlaylist.getItem(position);
        if (item2 != null) {
          item2.type.isLive();

          this.pendingItem = item2;
          showDialog(3);
        }
      }
      return true;
    }

    // Ringtone, notification and alarm first need the write-settings permission, then storage
    // access, each step continuing through requestStoragePermission or onActivityResult.
    switch (groupId) {
    case 1:
      if (!this.showRingtone) break;
      if (canWriteSettings()) {
        requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
      } else {
        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, position);
      }
      return true;
    case 2:
      if (!this.showNotification) break;
      if (canWriteSettings()) {
        requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
      } else {
        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, position);
      }
      return true;
    case 3:
      if (!this.showAlarm) break;
      if (canWriteSettings()) {
        requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
      } else {
        requestWriteSettings(REQUEST_ALARM_PERMISSION, position);
      }
      return true;
    case 4: {
      Intent intent = null;
      if (!this.showShare) break;
      if (this.currentPlaylist != null) {
        AudioItem item2 = this.currentPlaylist.getItem(position);
        if (item2 != null) {
          String text = buildNowPlayingText(item2);

          if (text.length() == 0) {
            text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.themeColor) });
          }

          intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", text);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }

      if (intent != null) {
        startActivity(intent);
        return true;
      }
      break;
    }
    // Downloads the track and plays it afterwards: the PLAY intent for AudioService and a list
    // reload intent are wrapped in immutable PendingIntents, each with a fresh IdGenerator request
    // code so they do not replace other PendingIntents, and the play one goes to the cache
    // service.
    case 11:
      if (this.currentPlaylist != null) {
        AudioItem item2 = this.currentPlaylist.getItem(position);
        if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLive())) {
          int requestCode = IdGenerator.next();
          Playlist playlist = this.currentPlaylist;
          String title = item2.title;
          Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
          if (playlist != null) {
            playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612581_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.lorrerel.klash.extra.TITLE", title);
          }
          Intent loadIntent = Audio612581_PlaylistManager.newLoadIntent(this, "Audio612581_playlist.json");
          playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
          if (service == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
          if (this.cacheService != null) {
            this.cacheService.enqueueDownload(item2.uri, false, true, service);
          } else {
            Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item2.uri);
            downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", service);
            startService(downloadIntent);
          }
          eventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;
    // Download without playback; cacheable, non-live items only.
    case 12:
      if (this.currentPlaylist != null) {
        AudioItem item2 = this.currentPlaylist.getItem(position);
        if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLive())) {
          if (this.cacheService != null) {
            this.cacheService.downloadFile(item2.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item2.uri);
          downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13:
      // Cancelling a download needs the bound cache service; without it the event is still
      // reported as handled.
      if ((this.currentPlaylist != null) && (this.cacheService != null)) {
        AudioItem item2 = this.currentPlaylist.getItem(position);
        if (item2 != null) {
          this.cacheService.cancelDownload(item2.uri);
          return true;
        }
      }
      break;
    case 14:
    case 15:
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only when the row is the service's current track on this same list.
      if ((this.audioService != null) && (this.currentPlaylist != null) && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.currentPlaylist != null) && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    // Restart from zero: the current track is sought to 0 and its stored progress reset; for other
    // rows only the stored progress is reset, which needs the cache service. Rows are redrawn
    // after any change.
    case 18:
      if ((this.audioService != null) && (this.currentPlaylist != null)) {
        boolean changed = false;
        if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.updateProgress(this.currentPlaylist.getUri(position), 0);
          }
          changed = true;
        } else if (this.cacheService != null) {
          this.cacheService.updateProgress(this.currentPlaylist.getUri(position), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19:
      if (this.currentPlaylist != null) {
        AudioItem item2 = this.currentPlaylist.getItem(position);
        if (item2 != null) {
          if (this.cacheService != null) {
            this.cacheService.deleteItem(item2.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item2.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Builds text such as "Song (Artist, Album)", "Song (Album, Year)" or just "Song", then appends
   * " " and the URL when hasUrl is set. Without a title, only the URL is used. The text is
   * wrapped in listening_to only when it is not empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);

        boolean haveAlbum = (album != null) && (album.length() > 0);

        boolean haveYear = (year != null) && (year.length() > 0);

        // Example: title "Song", artist "A", no album, year "2000" gives "Song (A, 2000)"; with no
        // artist, album or year the text is just "Song".
        if ((haveArtist) || (haveAlbum) || (haveYear)) {
          nowPlaying = title + " (";
          if (haveArtist) {
            nowPlaying = nowPlaying + artist;
            if (haveAlbum)
              nowPlaying = nowPlaying + ", " + album;
            if (haveYear)
              nowPlaying = nowPlaying + ", " + year; 
          }
          else {
            if (haveAlbum) {
              nowPlaying = nowPlaying + album;
              if (haveYear) {
                nowPlaying = nowPlaying + ", " + year;
              }
            } else if (haveYear) {
              nowPlaying = nowPlaying + year;
            }
          }
          nowPlaying = nowPlaying + ")";
        } else {
          nowPlaying = title;
        }
        if (item.hasUrl()) {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + item.uri;
        }
      }
      else {
        // With no title, the URI alone is used when present; otherwise the text stays empty and is
        // returned unwrapped.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }
    if (nowPlaying.length() > 0) {
      nowPlaying = getString(R.string.listening_to, new Object[] { nowPlaying });
    }
    return nowPlaying;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings: once the
   * permission holds, the remembered request continues with the storage step; otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if ((this.pendingPermissionRequest != -1) && (this.pendingItemIndex != -1))
        {
          requestStoragePermission(this.pendingPermissionRequest, this.pendingItemIndex);
        }

      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A named preferences file rather than getPreferences, so every activity that opens the same
   * name sees the same shuffle and repeat modes.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.lorrerel.klash.AudioActivity", 0);
  }

  /**
   * The stored value wins, with OFF as the default when none is stored; the stored text must be a
   * RepeatMode name or valueOf throws.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (this.currentPlaylist != null) {
        mode = this.currentPlaylist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Pushes the mode to the service, the local list, the icon and preferences; commit writes
   * synchronously. Menu choices pass a null message, so only button taps show a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.currentPlaylist != null) {
      this.currentPlaylist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (this.currentPlaylist != null) {
        mode = this.currentPlaylist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * SHUFFLE reorders the local list and then shuffles the service's list only if its order
   * differs, which skips a second shuffle when both refer to one object after onServiceConnected
   * adopted the service's list. SEQUENTIAL only records the mode and reorders nothing here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.currentPlaylist.shuffle();
      }
    }
    Playlist playlist = null;
    if (this.audioService != null) {
      playlist = this.audioService.getPlaylist();
    }

    if (playlist != null) {
      playlist.shuffleMode = mode;

      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.currentPlaylist == null) || (!playlist.hasSameOrder(this.currentPlaylist))))
      {
        playlist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
   * state and current index; refreshPlaylistView reads listIndex back.
   */
  private void savePosition()
  {
    int index;
    if (this.layoutManager != null) {
      index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (this.currentPlaylist != null) {
            editor.putString("playerState", this.currentPlaylist.playerState.name());
            editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Before the options menu exists, only remembers the request, and onCreateOptionsMenu starts the
   * spinner later; afterwards a ProgressBar becomes the refresh item's action view.
   */
  void startRefreshSpinner() {
    this.startProgressWhenReady = (this.refreshItem == null);
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
    }
  }

  private void stopRefreshSpinner()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * From API 23 writing system settings needs an explicit grant the user gives in system settings;
   * earlier versions need none at run time.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the pending request, then on OK opens the system write-settings page for this package
   * with request code 50; onActivityResult continues from there.
   */
  private void requestWriteSettings(int requestCode, final int position)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingItemIndex = position;
    showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.lorrerel.klash"));
          Audio612581.this.startActivityForResult(intent, 50);

          break;
        case -2:
        default:
          Audio612581.this.pendingPermissionRequest = -1;
          Audio612581.this.pendingItemIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        Audio612581.this.pendingPermissionRequest = -1;
        Audio612581.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * Reschedules itself every 1000 ms only while the service plays, so it stops on its own after a
   * pause or stop.
   */
  private Runnable positionUpdater = new Runnable() {
    public void run() {
      if ((Audio612581.this.audioService != null) && (Audio612581.this.seekBar != null)) {
        int currentPosition = Audio612581.this.audioService.getPosition();
        String currentTime = "0:00";
        if (currentPosition != -1) {
          Audio612581.this.seekBar.setProgress(currentPosition);
          currentTime = TimeFormatter.format(currentPosition);
        } else {
          Audio612581.this.seekBar.setProgress(currentPosition);
        }

        Audio612581.this.setCurrentTime(currentTime);

        if (Audio612581.this.audioService.isPlaying())
          Audio612581.this.seekBar.postDelayed(Audio612581.this.positionUpdater, 1000L);
      }
    }
  };

  /**
   * statusText keeps the title even when no view is found, because onSaveInstanceState and the
   * no_track comparisons rely on it.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  private void setTotalTime(String totalTime)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(totalTime);
  }

  private void setCurrentTime(String currentTime)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(currentTime);
  }

  /**
   * One listener serves both buttons, which the callers tell apart by the which value: -1
   * positive, -2 negative.
   */
  private void showConfirm(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
   * the drawable and tint it inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffle) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable, and ONE_TRACK and ALL_TRACKS end with the active tint;
   * OFF and anything else use the plain drawable with the inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeat)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeat) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Reuses one Toast object so quick repeated taps update one toast instead of creating a new one
   * each time; empty text shows nothing.
   */
  private void showToast(String text) {
    if ((text == null) || (text.length() <= 0)) {
      return;
    }

    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", 0);
    }
    if (this.toast != null) {
      this.toast.setText(text);
      this.toast.show();
    }
  }

  /**
   * The check behind most control updates: true only when the bound service plays a list that
   * isSameAs currentPlaylist.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Exactly one of the two buttons is visible: pause only when playing and this list is active,
   * play in every other case.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean show = (isPlaying) && (isPlaylistActive());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (show)
        this.playButton.setVisibility(8);
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (show)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  /**
   * Leaves the elapsed time visible; does nothing until currentTimeView has been looked up by
   * setCurrentTime.
   */
  void stopBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  /**
   * Each tick swaps the elapsed time between VISIBLE (0) and INVISIBLE (4), which keeps its space
   * in the layout so nothing shifts.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (Audio612581.this.currentTimeView != null) {
        Audio612581.this.currentTimeView.setVisibility(Audio612581.this.blinkVisible ? 0 : 4);

        Audio612581.this.blinkVisible = (!Audio612581.this.blinkVisible);
      }
    }
  });

  /**
   * Returns "audio_event"; the callers in this class discard the result.
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * False for null, and for a URI equal to the one stored in lastBadHtml.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  /**
   * "phone" is TELEPHONY_SERVICE; 0 is PHONE_TYPE_NONE. A missing manager counts as having a
   * phone.
   */
  private boolean hasPhone() {
    TelephonyManager mgr = (TelephonyManager)getSystemService("phone");
    return (mgr == null) || (mgr.getPhoneType() != 0);
  }

  /**
   * The cache service turns the stored path into a file path; false when the service is unbound or
   * the path is empty.
   */
  private boolean isCachedFilePresent(String path) {
    return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getItemPath(path)).exists());
  }

  /**
   * Permission request codes 1 to 3 differ from the ringtone types 1, 2 and 4 and from the
   * write-settings code 50.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_ALARM_PERMISSION = 3;

  private PlaylistCacheTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * -1 in both fields means no request is waiting; every outcome of a permission flow resets them.
   */
  private int pendingPermissionRequest = -1;
  private int pendingItemIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private PlayerType playerType = PlayerType.STREAM;
  private boolean pendingAutoPlay;
  /**
   * -1 means no track to auto-play.
   */
  private int autoPlayTrack = -1;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private String statusText;
  private AudioService audioService;
  /**
   * serviceBound becomes true in onServiceConnected; bindRequested covers the gap between
   * bindService and that callback, and onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which context menu entries and whether the share action appear; all start
   * true.
   */
  private boolean showRingtone = true;
  private boolean showNotification = true;
  private boolean showAlarm = true;
  private boolean showShare = true;
  private boolean showShareAction = true;
  private CacheTaskHolder cacheTaskHolder;
  private TextView titleView;
  private TextView totalTimeView;
  private boolean needRefresh;
  private boolean startProgressWhenReady;
  private boolean retaining;
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private int rotation = -1;

  private MenuItem refreshItem;
  boolean showingTrackInfo;
  private Playlist currentPlaylist;

  /**
   * When the service has no list or an empty one, it gets currentPlaylist with auto start off.
   * When it already plays the same list, the activity adopts the service's object so both share
   * one index and state; a different list keeps playing. Pending auto-play runs after that.
   */
  private ServiceConnection playConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      Audio612581.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

      Audio612581.this.serviceBound = true;

      Audio612581.this.updateControls();

      if ((Audio612581.this.audioService != null) && (Audio612581.this.isPlaylistActive()) && 
        (Audio612581.this.audioService.getState() == AudioService.PlayerState.Paused) && 
        (Audio612581.this.blinkTimer != null)) {
        Audio612581.this.blinkTimer.start();
      }

      if ((Audio612581.this.currentPlaylist != null) && (Audio612581.this.audioService != null)) {
        Playlist servicePlaylist = Audio612581.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Audio612581.this.audioService.setPlaylist(Audio612581.this.currentPlaylist);
          Audio612581.this.audioService.startIndex = 0;
          Audio612581.this.audioService.setAutoStart(false);
        } else if (Audio612581.this.currentPlaylist.isSameAs(servicePlaylist)) {
          // Adopting the service's object means index changes made by the service show up in the
          // rows without copying.
          Audio612581.this.currentPlaylist = servicePlaylist;
          Audio612581.this.audioService.startIndex = 0;
          Audio612581.this.audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter)Audio612581.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        if (Audio612581.this.autoPlayTrack >= 0) {
          Audio612581.this.playTrack(Audio612581.this.autoPlayTrack);
          Audio612581.this.autoPlayTrack = -1;
          Audio612581.this.pendingAutoPlay = false;
        } else if (Audio612581.this.pendingAutoPlay) {
          Audio612581.this.playTrack(0);
          Audio612581.this.pendingAutoPlay = false;
        }
      }
      Audio612581.this.updateShuffleIcon(Audio612581.this.getShuffleMode());
      Audio612581.this.updateRepeatIcon(Audio612581.this.getRepeatMode());
    }

    // Only the bound flag is cleared; audioService keeps its last reference.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      Audio612581.this.serviceBound = false;
    }
  };

  /**
   * On connect, sets audio_cache.dat as the current file, calls mergeAndDelete with
   * Audio612581_cache.dat, then starts syncCache so the rows match the stored cache states.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      Audio612581.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio612581.this.cacheBound = true;

      Audio612581.this.cacheService.setCurrentFile("audio_cache.dat");

      Audio612581.this.cacheService.mergeAndDelete("Audio612581_cache.dat");
      Audio612581.this.syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      Audio612581.this.cacheBound = false;
      Audio612581.this.cacheTaskHolder = null;
    }
  };

  /**
   * Created on the main thread with the activity, so runnables posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();

  // Brings the cache service's per-track states in line with the playlist and the player.
  final class PlaylistCacheTask extends AsyncTask
  {
    /**
     * Set by syncCache before execute; doInBackground reads the activity's fields from a
     * background thread.
     */
    Audio612581 activity;

  /**
   * For each list item known to the cache: a saved item loses its saved flag when caching is off
   * or its file is gone; a DOWNLOADED item becomes saved when the file exists and NONE otherwise.
   * With a service, auto download starts QUEUED items, stale PLAYING or STREAMING marks become
   * STOPPED, and the current row gets STREAMING, PLAYING or PAUSED.
   */
  @Override
  protected final Object doInBackground(Object[] params) {
     boolean changed = false;
     Playlist playlist = this.activity.currentPlaylist;
     AudioService playerService = this.activity.audioService;
     if ((playlist != null) && (this.activity.cacheService != null)) {
       boolean cacheEnabled = CachePrefs.isCacheEnabled();
       boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

       if (playerService != null) {
         boolean match = playlist.isSameAs(playerService.getPlaylist());

         // When the service plays another list, AudioItem.empty() stands in so that no item counts
         // as current.
         AudioItem current = match ? playerService.getCurrentItem() : AudioItem.empty();

         int size = playlist.size();
         AudioItem item;
         // The loop checks isCancelled on each pass so onStop's cancel ends it early.
         for (int i = 0; (i < size) && (!isCancelled()); i++) {
           item = playlist.getItem(i);

           if (item != null) {
             String uri = item.uri;
             boolean isCurrent = item.isSameTrack(current);
             if (this.activity.cacheService.hasItem(uri)) {
               CacheItem cacheItem = this.activity.cacheService.getItem(uri);
               if (cacheItem.saved) {
                 // Example: caching on, item saved, file missing, so the saved flag is cleared and
                 // the list is marked changed.
                 if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path))) {
                   this.activity.cacheService.setItemSaved(uri, false);
                   changed = true;
                 }
               }
               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                 if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path)) {
                   this.activity.cacheService.setItemSaved(uri, true);
                 } else {
                   this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                 }
                 changed = true;
               }
               CacheItem.CacheState cacheState = cacheItem.state;
               // Only QUEUED items start a download, and only cacheable, non-live ones.
               if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                 if ((item.isCacheable()) && (!item.type.isLive()))
                   this.activity.cacheService.downloadFile(item.uri);
               }
               else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (
                 (!match) || (!isCurrent))) {
                 this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                 changed = true;
               }
             }
             // The current row's state is set from the player every pass, so a track that started
             // playing elsewhere still shows correctly; a stopped player leaves it unchanged.
             if ((match) && (isCurrent)) {
               if (playerService.isPlaying())
               {
                 if (playerService.isStreaming())
                 {
                   this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                 }
                 else
                 {
                   this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                 }
                 changed = true;
               } else if (playerService.isPaused()) {
                 this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                 changed = true;
               }
             }
           }
         }
       }
       else {
         // Without a service only the saved and downloaded checks apply; playing marks are left as
         // stored.
         int size = playlist.size();
         for (int i = 0; (i < size) && (!isCancelled()); i++) {
           AudioItem item = playlist.getItem(i);

           if (item != null) {
             String uri = item.uri;
             if (this.activity.cacheService.hasItem(uri)) {
               CacheItem cacheItem = this.activity.cacheService.getItem(uri);
               if (cacheItem.saved) {
                 if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path))) {
                   this.activity.cacheService.setItemSaved(uri, false);

                   changed = true;
                 }
               }
               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                 if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path)) {
                   this.activity.cacheService.setItemSaved(uri, true);
                 } else {
                   this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                 }
                 changed = true;
               }
             }
           }
         }
       }
     }
     return new Boolean(changed); }


    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread; the rows are redrawn only when at least one cache state changed and
     * the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;

      if ((!isCancelled()) && (changed.booleanValue()) && 
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
