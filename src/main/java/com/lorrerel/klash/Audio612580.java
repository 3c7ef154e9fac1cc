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

public class Audio612580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance of this activity uses the same helper; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Starts at -1 to mean "not yet set"; onCreate fills it once from AppInfo.getAppNameId, and
     * the share code later passes it to AppInfo.getAppName when no track text is available.
     */
    int themeColor = -1;
    /**
     * These two carry a sound request across the permission dialogs, the system settings screen
     * and the permission callback. The code is 1 for ringtone, 2 for notification, 3 for alarm,
     * matching the context-menu group ids; -1 in either field means nothing is pending, and every
     * completion or refusal path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then only retextured, so a quick series of mode changes reuses
     * the same Toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Reconciles cache states in the background after the cache service connects; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Mirror of whatever setTrackTitle last wrote. It survives rotation through the saved bundle
     * and is compared with the no_track string to decide whether a broadcast may overwrite or
     * blank the title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Active and inactive tints for the control bar. Both start at the same literal and are
     * recomputed by applyThemeColors; selectedColor marks an enabled mode, tintColor an off mode.
     */
    private int selectedColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is set only by the playback connection callback. bindRequested is set as soon
     * as bindService is called, so onStart does not bind twice and onStop still unbinds a bind
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService for the cache service, so a bind that failed is
     * attempted again on the next onStart.
     */
    private boolean cacheBound;

    /* context menu and share options */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether the lifecycle methods load, expand or save through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set when the system asks to retain state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks for track 0 to be started once the service and the playlist are both available; cleared
     * whenever that check runs.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, or when the refresh item was removed; showRefreshAction
     * then only records refreshPending so onCreateOptionsMenu can attach the spinner later.
     */
    private MenuItem refreshMenuItem;

    /**
     * refreshPending means a spinner was requested before the menu item existed. needRefresh means
     * the refresh item should be kept in the menu at all; both are saved across rotation.
     */
    private boolean refreshPending;
    private boolean needRefresh;


    /**
     * May be replaced by the manager's playlist on load or expand, and by the service's own
     * instance when the service already holds a list that isSameAs this one, so edits can reach
     * the player directly.
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null exactly while registered with localBroadcastManager; onStart
     * creates them when null and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private CacheTaskHolder playbackPoller;
    /**
     * Obtained from the binder's service reference when the playback connection is made; many
     * handlers check it for null because it is only set after the asynchronous bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Views found lazily by their setters and then cached; titleView and seekBar are cleared in
     * onStop so they are looked up again after the activity is restarted.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Next visibility to apply on a blink tick: true shows the current time, false hides it.
     */
    private boolean blinkOn = false;

    /**
     * Created during construction, so it posts to the thread that built the activity; dialog
     * removal and track info display are posted through it rather than run inline.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * a rotation does not replay it; -1 means none, and it is consumed when the service connects
     * or the adapter is refreshed.
     */
    private int autoPlayTrack = -1;

    /**
     * Must be assigned in onCreate before onStart runs, because onStart and onStop register and
     * unregister receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;


	/**
	 * Records the request first so the asynchronous paths can resume it. When storage permission
	 * is missing it asks either through a rationale dialog or directly, and the answer arrives in
	 * onRequestPermissionsResult under the same request code; when permission is already held it
	 * calls setAsSound at once and clears the pending pair. Example: code 2 with track 4 and
	 * permission held calls setAsSound(4, TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermission( final int requestCode, final int trackIndex ) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Check if we have permission
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // True after the user has refused once without choosing not to be asked again, so an
            // explanation is shown before requesting again.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Need to show explanation to the user.
                this.showConfirmDialog( this.getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialogInterface, int which ) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter; it holds the
                                        // same code unless another request has replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions( Audio612580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio612580.this.pendingRequestCode );
                                        break;

                                    // Refusing or dismissing clears the pending pair so a later
                                    // settings or permission result cannot act on an abandoned
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio612580.this.pendingRequestCode = -1;
                                        Audio612580.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialogInterface ) {
                                Audio612580.this.pendingRequestCode = -1;
                                Audio612580.this.pendingTrackIndex = -1;
                            }
                        }
                );
                // Returns with the pending pair still set, because onRequestPermissionsResult
                // needs the track index once the user answers.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode );
            return;
        }
        // We have permissions - do it
        switch ( requestCode ) {
            case 1: // ringtone
                this.setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2: // notification
                this.setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3: // alarm
                this.setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }
        // Reached only when permission was already held, after the sound request has been handed
        // off.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is pinned to the toolbar with its icon when sharing is enabled and removed
     * otherwise. The refresh item is kept only when needRefresh is set; its reference is stored so
     * the spinner can be attached, and a spinner requested before the menu existed
     * (refreshPending) is attached now. The base class's three-argument overload produces the
     * return value.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( this.shareOptionEnabled ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // Without a refresh item the stored reference is cleared so showRefreshAction falls back
        // to setting refreshPending.
        if ( this.needRefresh ) {
            this.refreshMenuItem = menu.findItem( R.id.refresh );
            if ( this.refreshPending ) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        boolean result = super.onCreateOptionsMenu( inflater, menu, false );
        return result;
    }

    /**
     * Items this method handles set returnValue; anything left false, including both shuffle
     * items, is passed on to the superclass as well. Example: choosing shuffle on calls
     * setShuffleMode with a null message, so no toast appears, and then
     * super.onOptionsItemSelected also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean returnValue = false;
        Intent controlIntent = null;
        Playlist.ShuffleMode currentMode;
        Playlist.RepeatMode currentRepeatMode;

        switch ( item.getItemId() ) {

            // The list position and player state are saved before the playlist is rebuilt from the
            // resource arrays by the manager; the spinner stays until the manager reports EXPANDED
            // or ERROR_EXPANDING.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
                returnValue = true;
                break;

            case R.id.shuffle_mode_off:
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode( currentMode, null );
                break;

            case R.id.shuffle_mode_on:
                currentMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode( currentMode, null );
                break;

            // The three repeat items do nothing when no playlist exists yet and then fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if ( this.playlist != null ) {
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode( currentRepeatMode, null );
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( this.playlist != null ) {
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode( currentRepeatMode, null );
                    returnValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( this.playlist != null ) {
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode( currentRepeatMode, null );
                    returnValue = true;
                }
                break;

            // The service supplies its own stop action and class, so the intent reaches the
            // running instance; with no bound service only true is returned.
            case R.id.stop:
                if ( this.audioService != null ) {
                    controlIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    this.startService( controlIntent );
                }
                returnValue = true;
                break;

            // Only a toast is shown; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                returnValue = true;
                break;

            // Share text comes from the service when it has a track: the now-playing title wrapped
            // in the "listening to" format unless it equals the no_track text, plus the item URI
            // when the item is cacheable. Without a service track it uses the local playlist's
            // current item through getNowPlayingText. Example: title "Song" on a cacheable item
            // gives the "listening to Song" text followed by a space and the URI.
            case R.id.share:
                String nowPlaying = "";
                if ( this.audioService != null && this.audioService.hasTrack() ) {
                    String title = this.audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( this.getString( R.string.no_track ) ) ) {
                        nowPlaying = this.getString( R.string.listening_to, title );
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ( item2 != null && item2.isCacheable() ) {
                        if ( nowPlaying.length() > 0 ) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else {
                    if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
                        nowPlaying = this.getNowPlayingText( this.playlist.getCurrentItem() );
                    }
                }

                // Fallback when nothing usable was found: "listening to" with the application
                // name, so the share text is never empty.
                if ( nowPlaying.length() == 0 ) {
                    nowPlaying = this.getString( R.string.listening_to, AppInfo.getAppName( this, this.themeColor ) );
                }
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                this.startActivity( sendIntent );
                returnValue = true;
                break;

            default:
                break;
        }
        if ( !returnValue ) {
            returnValue = super.onOptionsItemSelected( item );
        }
        return returnValue;
    }

	/**
	 * Saves everything onCreate reads back: the item whose info was being fetched, the info dialog
	 * state and field texts, the refresh flags and the status text. The scroll position is read
	 * from the live dialog view here because the field is otherwise only set when the dialog is
	 * first filled.
	 */
	@Override
	public void onSaveInstanceState( Bundle bundle ) {
		super.onSaveInstanceState( bundle );

        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
		// Stored under the key "LastBad7Html"; this value is what isHtmlChanged compares a stream
		// URI against.
		bundle.putString( "LastBad7Html", this.lastFetchedHtml );
		bundle.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );

		if ( this.showingTrackInfo && this.trackInfoView != null ) {
			View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView !=  null ) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
			}
		}
		bundle.putString( "TrackInfoTitle", this.trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", this.trackInfoArtist );
		bundle.putString( "TrackInfoYear", this.trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", this.trackInfoDescription );

		// refreshPending travels under the key "StartProgressWhenActionReady" so a spinner
		// requested before rotation is shown again once the new menu is built.
		bundle.putBoolean( "StartProgressWhenActionReady", this.refreshPending );
		bundle.putBoolean( "NeedRefreshAction", this.needRefresh );
		bundle.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );

		bundle.putString( "StatusText", this.statusText );
	}

	/**
	 * All custom state is read back in onCreate instead; only the view hierarchy is restored here.
	 */
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState( savedInstanceState );

	}

	@Override
	protected void onUserLeaveHint() {

	}

    /**
     * The list position and player state are written on every pause, which is the state
     * refreshAdapter later uses to scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is reconsidered on return: an EXPANDED status starts a fresh
     * expansion and returns, while a SAVED status reloads the file with a limit of 86,400,000 ms,
     * that is 24 hours. Ads are refreshed before either.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( this.playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio612580_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                this.expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                this.loadPlaylist( 86400000L );
            }
        }
    }

	/**
	 * Marks the instance as being carried through a configuration change until the next onPause
	 * clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Ads are placed in the same content layout used by onCreate once the base class signals a
	 * delayed load.
	 */
	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadInto( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels any running metadata task and drops the references it or the connection might use,
	 * and stops the blink timer, before the base class tears the activity down.
	 */
	@Override
    protected void onDestroy() {
        if ( this.trackInfoTask != null ) {
            this.trackInfoTask.cancel( true );
            this.trackInfoTask = null;
		}
		this.pendingItem = null;
        this.audioService = null;
        if ( this.blinkTimer != null ) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

	/**
	 * Binds at most once per start cycle. bindRequested covers the gap before onServiceConnected
	 * sets serviceBound. The cache service is bound too. The four local receivers registered here
	 * are unregistered in onStop, and localBroadcastManager must already be set by onCreate.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        // Reread each start so a change made in preferences while the activity was stopped takes
        // effect.
        this.playerType = PodcastPreferences.getPlayerType( this );
        if ( !this.serviceBound && !this.bindRequested ) {
            this.bindRequested = true;
            Intent intent = new Intent( "com.lorrerel.klash.audio.action.START", null, this, AudioService.class );
            // The bind intent always declares player type 0; the same extra is sent with the play
            // button's intent.
            intent.putExtra( "com.lorrerel.klash.extra.PLAYER_TYPE", 0 );
            this.bindService( intent, this.playbackConnection, Context.BIND_AUTO_CREATE );
        }
        if ( this.audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.lorrerel.klash.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.lorrerel.klash.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.lorrerel.klash.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.lorrerel.klash.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null ) {
                this.localBroadcastManager.registerReceiver( this.audioServiceReceiver, intentFilter );
            }
        }

        if ( this.ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.lorrerel.klash.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.lorrerel.klash.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ( this.ringtoneReceiver != null ) {
                this.localBroadcastManager.registerReceiver( this.ringtoneReceiver, intentFilter );
            }
        }

		if ( this.playlistReceiver == null ) {

			IntentFilter intentFilter = new IntentFilter( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			this.playlistReceiver = new PlaylistManagerReceiver();
			if ( this.playlistReceiver != null ) {
                this.localBroadcastManager.registerReceiver( this.playlistReceiver, intentFilter );
            }

		}
        // If bindService reports failure, cacheBound stays false and the bind is tried again on
        // the next onStart.
        if ( !this.cacheBound ) {
            this.cacheBound = this.bindService( new Intent( this, AudioCacheService.class ), this.cacheConnection, Context.BIND_AUTO_CREATE );
        }
        if ( this.audioCacheServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( AudioCacheService.BROADCAST_STATUS_CHANGE );
            intentFilter.addAction( AudioCacheService.BROADCAST_DOWNLOADED );
            intentFilter.addAction( AudioCacheService.BROADCAST_DELETED );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver( this.audioCacheServiceReceiver, intentFilter );
        }
        // Called before any connection completes, so the controls show the idle state until
        // onServiceConnected calls it again.
        this.updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. Both services are
     * unbound, all four receivers are unregistered and nulled so onStart recreates them, the
     * cached title and seek bar views are dropped, and the refresh spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

		if ( this.playlistExpandable && !Audio612580_PlaylistManager.isSaving( this ) ) {
			this.savePlaylist();
		}

        if ( this.cacheSyncTask != null ) {
            this.cacheSyncTask.cancel( true );
            this.cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, because a bind that has been requested must be
        // released even if the connection callback never ran.
        if ( this.serviceBound || this.bindRequested ) {
            this.unbindService( this.playbackConnection );
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if ( this.cacheBound ) {
            this.unbindService( this.cacheConnection );
            this.cacheBound = false;
        }
        if ( this.audioCacheServiceReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.audioCacheServiceReceiver );
            this.audioCacheServiceReceiver = null;
        }
        if ( this.audioServiceReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }
        if ( this.ringtoneReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }
		if ( this.playlistReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.playlistReceiver );
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();

    }


    /**
     * Negative indexes, such as a row position that no longer exists, are ignored.
     */
    @Override
    public void onItemClick( int index ) {

        if ( index < 0 ) {
            return;
        }

        this.playTrack( index );
        getEventName();
        this.getActivityTitleForAnalytics();

    }

    /**
     * Class names of the possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable( this, "material" );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString( R.string.Audio612580_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView( R.layout.audio_main );
    }

    /**
     * The local broadcast manager is fetched first because onStart depends on it. Then the control
     * bar is inflated and wired, the list is set up, saved state is restored, an autoplay request
     * is read from a fresh intent, and the playlist is either loaded through the manager or built
     * directly. Volume keys, ads, display rotation and theme colors are applied last.
     */
    @Override
    public void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        this.localBroadcastManager = LocalBroadcastManager.getInstance( this );

		this.setToolbarTitle( R.string.Audio612580_activity_title );

        // The stub is replaced by the music control layout; NO_ID lets the inflated view keep the
        // id set in its own layout. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View stubView = stub.inflate();
            if ( stubView == null ) {
                stub.setVisibility( View.GONE );
            }
        }
        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need this activity as click listener.
        if ( this.playButton == null ) {
            this.playButton = (ImageButton) this.findViewById( R.id.play );
        }
        if ( this.playButton != null ) {
            this.playButton.setOnClickListener( this );
        }

        if ( this.pauseButton == null ) {
            this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
        }
        if ( this.pauseButton != null ) {
            this.pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) this.findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton) this.findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }
        ImageButton repeatButton = (ImageButton) this.findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        this.recyclerView = (RecyclerView) this.findViewById( R.id.recycler );
        // Fixed size lets the list skip relayout of itself when rows change.
        this.recyclerView.setHasFixedSize( true );
        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );

        if ( this.themeColor == -1 ) {
            this.themeColor = AppInfo.getAppNameId( this );
        }

        boolean okToLoadPlaylist = false;

        // A bundle means the activity is being recreated, so the track info dialog state, the
        // refresh flags and the status text are brought back.
        if ( bundle != null ) {

			this.showingTrackInfo = bundle.getBoolean( "ShowingTrackInfo" );
			this.lastFetchedHtml = bundle.getString( "LastBad7Html" );

            this.pendingItem = (AudioItem) bundle.getParcelable( "GettingTrackInfo" );
            // A saved pending item means an info fetch was interrupted; this forces the playlist
            // reload below to use a limit of 0.
            okToLoadPlaylist = this.pendingItem != null;
            this.trackInfoTitle = bundle.getString( "TrackInfoTitle" );
            this.trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
            this.trackInfoArtist = bundle.getString( "TrackInfoArtist" );
            this.trackInfoYear = bundle.getString( "TrackInfoYear" );
            this.trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
            this.trackInfoDescription = bundle.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );

            this.statusText = bundle.getString( "StatusText" );
            if ( this.statusText != null ) {
                this.setTrackTitle( this.statusText );
            }
            this.refreshPending = bundle.getBoolean( "StartProgressWhenActionReady" );
            this.needRefresh = bundle.getBoolean( "NeedRefreshAction" );
            this.playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = this.getIntent();
        if ( intent != null && bundle == null ) {
            this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
        }

        this.autoPlayPending = false;

        // When the manager is not already loading, the list is either expandable, in which case
        // the saved file is requested, or fixed, in which case it is built here from the resource
        // arrays.
        if ( !Audio612580_PlaylistManager.isLoading( this ) ) {
            this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio612580_track_types, R.array.Audio612580_track_files );
            if ( this.playlistExpandable ) {
                this.needRefresh = true;
                // 86,400,000 ms, that is 24 hours, unless info dialog state was restored, in which
                // case 0 is sent instead.
                long refreshMillis = 86400000L;
                if ( this.showingTrackInfo || okToLoadPlaylist ) {
                    refreshMillis = 0;
                }
                this.loadPlaylist( refreshMillis );
            } else {
                // A fixed playlist is built directly from the resource arrays. It uses the same
                // id and ownerName as expandPlaylist, and the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.id = "Audio612580/playlist_1055539_841869_612580";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks( this, R.array.Audio612580_track_files, R.array.Audio612580_track_titles, R.array.Audio612580_track_descriptions, R.array.Audio612580_track_types );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getSavedShuffleMode();
                trackBuilder.repeatMode = this.getSavedRepeatMode();
                trackBuilder.ownerName = this.getClass().getName();
                this.playlist = trackBuilder.build();

                this.refreshAdapter();
            }
        } else {
            // The manager is already loading, for example after a rotation: on a fresh start the
            // flags are recomputed, and a spinner is requested if an expansion is in progress.
            if ( bundle == null ) {
                this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio612580_track_types, R.array.Audio612580_track_files );
                this.needRefresh = this.playlistExpandable;
            }
            if ( Audio612580_PlaylistManager.isExpanding( this ) ) {
                this.showRefreshAction();
            }
        }

        // So the volume buttons always affect the music stream
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadInto( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );

		// The current rotation is stored once here for later comparison.
		Display display = ( (WindowManager) this.getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		this.applyThemeColors( -1 );
    }

    /**
     * A color of -1 means the toolbar has no swatch color, so the control bar background is left
     * as it is; the accent color is applied to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady( int color, int accentColor ) {

        if ( color != -1 ) {
            this.toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) this.findViewById( R.id.music_controls );
            if ( controlLayout != null ) {
                controlLayout.setBackgroundColor( this.toolbarColor );
            }
        }

        this.applyThemeColors( accentColor );

    }

    /**
     * Play, pause and stop act only when the service is bound. Previous and next go through the
     * service when it holds this playlist; otherwise they only move the local playlist's cursor
     * and redraw the list without starting playback. Shuffle and repeat cycle from the saved
     * preference value rather than the playlist field.
     */
    @Override
    public void onClick( View view ) {
        if ( view == null ) {
            return;
        }
        Intent intent = null;
        Playlist.ShuffleMode currentMode;
        Playlist.RepeatMode currentRepeatMode;
        switch ( view.getId() ) {
            case R.id.play:
                if ( this.audioService != null ) {
                    // The service receives this activity's playlist before every play, with the
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist( this.playlist );
                    this.audioService.startIndex = 0;

                    intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
                    intent.putExtra( "com.lorrerel.klash.extra.TRACK_INDEX", ( this.playlist != null ? this.playlist.getCurrentIndex() : 0 ) );
                    intent.putExtra( "com.lorrerel.klash.extra.PLAYER_TYPE", 0 );
                    this.startService( intent );

                    getEventName();
			        this.getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if ( this.audioService != null ) {
                    intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }
                break;

            case R.id.stop:
                if ( this.audioService != null ) {
                    intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }
                break;

            // Example: with the service playing a different list, previous moves this list's
            // current row back one and redraws it, leaving the other list playing.
            case R.id.prev:
                if ( this.isPlayingThisPlaylist() ) {
                    intent = new Intent( this.audioService.getPrevAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                } else if ( this.playlist != null ) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;

            case R.id.next:
                if ( this.isPlayingThisPlaylist() ) {
                    intent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                } else if ( this.playlist != null ) {
                    this.playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;

            // Toggles between the two modes and shows a toast naming the new state.
            case R.id.indicator_shuffle:
                currentMode = this.getSavedShuffleMode();
                if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    currentMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode( currentMode, this.getString( R.string.audio_shuffle_is_on ) );
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode( currentMode, this.getString( R.string.audio_shuffle_is_off ) );
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
                currentRepeatMode = this.getSavedRepeatMode();
                switch ( currentRepeatMode ) {
                    case OFF:
                        currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode( currentRepeatMode, this.getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode( currentRepeatMode, this.getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        currentRepeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode( currentRepeatMode, this.getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }


	/**
	 * The track index comes from the pending field set by ensureStoragePermission, since the
	 * system callback only returns the request code. A denial or an empty result (the request was
	 * interrupted) starts nothing; unknown codes go to the superclass; the pending pair is cleared
	 * in every case.
	 */
	@Override
    public void onRequestPermissionsResult( int requestCode, String permissions[],
            int[] grantResults ) {
        switch ( requestCode ) {
            case 1: // ringtone
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    this.setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2: // notification
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    this.setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3: // alarm
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    this.setAsSound( this.pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * State of the track info feature: showingTrackInfo is true while dialog 2 is meant to be
     * visible, pendingItem is the item whose info dialog 3 is fetching, and the trackInfo strings
     * are the texts dialog 2 shows.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * Volatile so a write made on another thread is seen by the UI thread; isHtmlChanged compares
     * stream URIs against it.
     */
    volatile String lastFetchedHtml;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it each time the dialog is
     * shown.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Builds the two managed dialogs. Dialog 2 wraps the inflated info view and clears
	 * showingTrackInfo on OK or cancel. Dialog 3 is an indeterminate progress dialog whose
	 * onPrepareDialog starts the fetch; cancelling it cancels the fetch and removes the dialog.
	 */
	@SuppressWarnings( "deprecation" )
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        Context context;
		ProgressDialog progressDialog;
        switch ( id ) {

            case 2:
                context = this;
				this.trackInfoView = LayoutInflater.from( context ).inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( context )
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView( this.trackInfoView )
						.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								Audio612580.this.showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialogInterface ) {
								Audio612580.this.showingTrackInfo = false;
							}
						} )
						.create();
				break;

            case 3:
                context = this;
                progressDialog = new ProgressDialog( context );
                progressDialog.setMessage( this.getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        if ( Audio612580.this.trackInfoTask != null ) {
                            Audio612580.this.trackInfoTask.cancel( true );
                            Audio612580.this.trackInfoTask = null;

                            Audio612580.this.pendingItem = null;
                            // removeDialog rather than a plain dismiss, so the next showDialog(3)
                            // builds a fresh dialog; this only happens when a task was running.
                            Audio612580.this.removeDialog( 3 );
                        }
                    }
                } );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the saved fields: the title falls back to track_has_no_title, and
     * each of artist, album, year, stream status and description shows its heading, line and text
     * only when non-empty, otherwise all three collapse with GONE. Dialog 3 uses its preparation
     * to start the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            case 2:
                if ( this.showingTrackInfo && this.trackInfoView != null ) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById( R.id.title_text );
                    if ( titleText != null ) {
                        titleText.setText( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString( R.string.track_has_no_title ) );
                    }
                    View header = this.trackInfoView.findViewById( R.id.artist_heading );
                    View divider = this.trackInfoView.findViewById( R.id.artist_line );
                    TextView textView = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
                    if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( this.trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = this.trackInfoView.findViewById( R.id.album_heading );
                    divider = this.trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView) this.trackInfoView.findViewById( R.id.album_text );
                    if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( this.trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = this.trackInfoView.findViewById( R.id.year_heading );
                    divider = this.trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView) this.trackInfoView.findViewById( R.id.year_text );
                    if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( this.trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = this.trackInfoView.findViewById( R.id.shoutcast_heading );
                    divider = this.trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( this.trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = this.trackInfoView.findViewById( R.id.description_heading );
                    divider = this.trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView) this.trackInfoView.findViewById( R.id.description_text );
                    if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( this.trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

							// The scroll is posted so it runs after the dialog is laid out; the
							// saved offset is 0 for a newly fetched track and the restored value
							// after rotation.
							final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
							if ( scroll != null ) {
								scroll.post( new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo( 0, Audio612580.this.trackInfoScrollY );
									}
								} );
							}
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( divider != null ) {
                            divider.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;

            // A live stream fetches stream metadata only when its URI differs from
            // lastFetchedHtml, and otherwise shows the dialog with empty info at once. Any other
            // item has its file tags read, either from the app's assets or from the remote URI.
            case 3:
                if ( this.pendingItem != null ) {
                    final AudioItem item = this.pendingItem;
                    if ( item.type.isLive() ) {
                        // live stream -- uses the shoutcast metadata
                        if ( this.isHtmlChanged( item.uri ) ) {
                            this.pendingItem = item;
                            MetadataTask2 metadataTask = new MetadataTask2( new Audio612580StreamInfoListener( this, item ) );
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute( new String[]{ item.uri } );

                        } else {
                            this.showTrackInfo( item, TrackInfo2.empty() );
                        }
                    } else {

                        // Need to query the file
                        this.pendingItem = item;
                        // This shared completion callback serves both the asset path and the
                        // remote-file path. A null info gives empty album, artist and year.
                        TrackInfoCallback task = new Audio612580TrackInfoListener( this, item );
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" as given.
                        if ( item.isAsset() ) {
                            // get the asset from assets
                            AssetInfoTask assetInfoTask = new AssetInfoTask( task );
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String location = item.uri;
                                String folder = ( this.playlist != null ? this.playlist.folder : null );
                                if ( folder != null && !"".equals( folder ) ) {
                                    location = folder + "/" + location;
                                }
                                AssetFileDescriptor descriptor = this.getAssets().openFd( location );
                                assetInfoTask.execute( new AssetFileDescriptor[]{ descriptor } );
                            } catch ( IOException e ) {
                                e.printStackTrace();
                                this.trackInfoTask = null;

                                this.pendingItem = null;
                                // The info dialog still opens, with the item's title and
                                // description.
                                if ( this.handler != null ) {
                                    this.handler.post( new Audio612580TrackInfoWithoutTags( this, item ) );
                                }
                            }
                        } else {
                            // remote file -- uses the stream metadata
                            StreamInfoTask streamInfoTask  = new StreamInfoTask( task );
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute( new String[]{ item.uri } );
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is removed
                    // on a later pass through the handler rather than during its own preparation.
                    if ( this.handler != null ) {
                        this.handler.post( new Runnable() {
                            @Override
                            public void run() {
                                Audio612580.this.removeDialog( 3 );
                            }
                        } );
                    }
                }
                break;

            default:
                break;
        }
    }


	/**
	 * With -1 the active color is the text color of the toolbar theme; any other value is used
	 * directly. The inactive color is the theme's inactive variant of the active one. Transport
	 * buttons, title and times take the active color; the shuffle and repeat indicators take the
	 * inactive one until their update methods recolor them. If the theme attribute resolves to 0
	 * with -1 given, selectedColor keeps its previous value.
	 */
	private void applyThemeColors( int color ) {

        ImageView imageView;
        TextView textView;

        if ( color == -1 ) {
            int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( themeId != 0 ) {
                color = ThemeUtils.getTextColor( ThemeUtils.wrapTheme( this, themeId ) );
                this.selectedColor = color;
            }
        } else {
            this.selectedColor = color;
        }
        this.tintColor = this.selectedColor;
        int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( themeId != 0 ) {
            this.tintColor = ThemeUtils.getInactiveColor( ThemeUtils.wrapTheme( this, themeId ), this.selectedColor );
        }
        
        imageView = (ImageView) this.findViewById( R.id.play );
        if ( imageView != null ) {
            imageView.setColorFilter( this.selectedColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) this.findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( this.selectedColor, PorterDuff.Mode.SRC_IN );
        }
        
        textView = (TextView) this.findViewById( R.id.track_title );
        if ( textView != null ) {
            textView.setTextColor( this.selectedColor );
        }

        textView = (TextView) this.findViewById( R.id.time_current );
        if ( textView != null ) {
            textView.setTextColor( this.selectedColor );
        }

        imageView = (ImageView) this.findViewById( R.id.prev );
        if ( imageView != null ) {
            imageView.setColorFilter( this.selectedColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) this.findViewById( R.id.next );
        if ( imageView != null ) {
            imageView.setColorFilter( this.selectedColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) this.findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) {
            imageView.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) this.findViewById( R.id.indicator_repeat );
        if ( imageView != null ) {
            imageView.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView) this.findViewById( R.id.time_total );
        if ( textView != null ) {
            textView.setTextColor( this.selectedColor );
        }
    }

    /**
     * The local playlist always takes the mode. The service's playlist takes it too, and is
     * reshuffled when it is not ours (ours was just reshuffled). The mode is written
     * synchronously with commit.
     */
    private void setShuffleMode( Playlist.ShuffleMode newMode, String message ) {
        if ( this.playlist != null ) {
            this.playlist.shuffleMode = newMode;
            if ( newMode == Playlist.ShuffleMode.SHUFFLE ) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ( this.audioService != null ? this.audioService.getPlaylist() : null );
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = newMode;
            if ( newMode == Playlist.ShuffleMode.SHUFFLE && ( this.playlist == null || !servicePlaylist.isSameAs( this.playlist ) ) ) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator is updated before the preference is written; commit writes synchronously,
        // so an immediate getSavedShuffleMode returns the new mode.
        this.updateShuffleIndicator( newMode );
        SharedPreferences.Editor editor;
        SharedPreferences prefs = this.getPrefs();
        if ( prefs != null ) {
            editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", newMode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            this.showToast( message );
        }
    }

    /**
     * The service is told first, then the local playlist, so both agree; the button, the
     * preference and the optional toast follow the same pattern as setShuffleMode.
     */
    private void setRepeatMode( Playlist.RepeatMode newMode, String message ) {
        if ( this.audioService != null ) {
            this.audioService.setRepeatMode( newMode );
        }
        if ( this.playlist != null ) {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator( newMode );
        SharedPreferences.Editor editor;
        SharedPreferences prefs = this.getPrefs();
        if ( prefs != null ) {
            editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", newMode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            this.showToast( message );
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a telephony device. Only then is the item handed to SetRingtoneService
     * together with the playlist folder and sound type; each refusal shows a toast naming the
     * sound type where it applies.
     */
    private void setAsSound( int trackIndex, final int type ) {

        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            Toast.makeText( this, this.getString( R.string.unable_to_set_no_external_storage, this.getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( this.playlist != null ) {
            AudioItem item = null;
            if ( this.playlist.isValidIndex( trackIndex ) ) {
                item = this.playlist.getItem( trackIndex );
            }
            if ( item != null ) {
                if ( item.type.isLive() ) {
                    Toast.makeText( this, this.getString( R.string.unable_to_set_live_stream, this.getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
                } else if ( !this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                } else {
                    Intent intent2 = new Intent( this, SetRingtoneService.class );
                    intent2.putExtra( "com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item );
                    intent2.putExtra( "com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
                    intent2.putExtra( "com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type );
                    this.startService( intent2 );
                }
            } else {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and every
     * item id carries the row position, which onContextItemSelected reads back as the track index.
     * An invalid position adds nothing; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu( ContextMenu menu, int position ) {
        if ( this.playlist != null && this.playlist.isValidIndex( position ) ) {
            AudioItem item = this.playlist.getItem( position );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

			if ( this.ringtoneMenuEnabled && this.hasTelephony() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( this.notificationMenuEnabled ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( this.alarmMenuEnabled ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
            if ( this.shareMenuEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 or an unhandled
     * group is passed to the superclass, and every handled group returns true.
     */
    @Override
	public boolean onContextItemSelected( MenuItem item ) {
        Intent controlIntent = null;
        boolean restartListeners;
		int trackIndex = item.getItemId();
        if ( trackIndex != -1 ) {
            switch ( item.getGroupId() ) {
                // Setting a sound needs two permissions in turn: the system write-settings grant,
                // requested through the settings screen if missing, then storage permission
                // through ensureStoragePermission.
                case 1:
				    if ( this.ringtoneMenuEnabled ) {
                        if ( this.canWriteSettings() ) {
                            this.ensureStoragePermission( 1, trackIndex );
                        } else {
                            this.requestSettingsPermission( 1, trackIndex );
                        }
                    }
                    break;

                case 2:
				    if ( this.notificationMenuEnabled ) {
                        if ( this.canWriteSettings() ) {
                            this.ensureStoragePermission( 2, trackIndex );
                        } else {
                            this.requestSettingsPermission( 2, trackIndex );
                        }
				    }
                    break;

                case 3:
				    if ( this.alarmMenuEnabled ) {
                        if ( this.canWriteSettings() ) {
                            this.ensureStoragePermission( 3, trackIndex );
                        } else {
                            this.requestSettingsPermission( 3, trackIndex );
                        }
				    }
                    break;

                // The selected item's now-playing text is shared, falling back to the application
                // name; an invalid row or a missing playlist only shows a toast.
                case 4:
                    if ( this.shareMenuEnabled ) {
                        if ( this.playlist != null ) {
                            AudioItem selectedItem = this.playlist.getItem( trackIndex );
                            if ( selectedItem != null ) {
                                String nowPlaying = this.getNowPlayingText( selectedItem );
                                if ( nowPlaying.length() == 0 ) {
                                    nowPlaying = this.getString( R.string.listening_to, AppInfo.getAppName( this, this.themeColor ) );
                                }
                                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                                controlIntent = sendIntent;
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( controlIntent != null ) {
                            this.startActivity( controlIntent );
                        }
                    }
                    break;

                // Records the item and shows the progress dialog, whose preparation starts the
                // metadata fetch.
                case 6:
                    if ( this.playlist != null ) {
                        AudioItem selectedItem = this.playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            selectedItem.type.isLive();
                            this.pendingItem = selectedItem;
                            this.showDialog( 3 );
                        }
                    }
                    break;

                // Download then play: only for cacheable, non-live tracks. A play intent names the
                // track index, playlist id, manager prefix and title, and carries a PendingIntent
                // that reloads the saved playlist file; it is wrapped in another PendingIntent for
                // the cache service to fire when the download finishes. The bound service is
                // called directly; otherwise a DOWNLOAD intent starts it.
                case 11:
                    if ( this.playlist != null ) {
                        AudioItem selectedItem = this.playlist.getItem( trackIndex );
                        if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive() ) {
                            // A fresh request code per PendingIntent keeps two requests from being
                            // merged, since PendingIntents are matched without comparing extras.
                            int requestCode = IdGenerator.next();

                            Playlist playlist2 = this.playlist;
                            String track = selectedItem.title;
							Intent playerIntent = new Intent( "com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class );
                            playerIntent.putExtra( "com.lorrerel.klash.extra.TRACK_INDEX", trackIndex );
                            playerIntent.putExtra( "com.lorrerel.klash.extra.PLAYER_TYPE", 0 );
							if ( playlist2 != null ) {
								playerIntent.putExtra( "com.lorrerel.klash.extra.PLAYLIST_ID", playlist2.id );
							}
							playerIntent.putExtra( "com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612580_PlaylistManager.getActionPrefix() );
							if ( track != null && !track.isEmpty() ) {
								playerIntent.putExtra( "com.lorrerel.klash.extra.TITLE", track );
							}
							Intent loadIntent = Audio612580_PlaylistManager.newLoadIntent( this, "Audio612580_playlist.json" );
							PendingIntent loadedIntent = PendingIntent.getService( this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE );
							playerIntent.putExtra( "com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", loadedIntent );
                            PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playerIntent, PendingIntent.FLAG_IMMUTABLE );
                            if ( autoPlayIntent != null ) {
                                if ( this.audioCacheService != null ) {
                                    this.audioCacheService.enqueueDownload( selectedItem.uri, false, true, autoPlayIntent );
                                } else {
                                    Intent cacheIntent = new Intent( "com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                                    cacheIntent.putExtra( "com.lorrerel.klash.extra.FROM_URI", selectedItem.uri );
                                    cacheIntent.putExtra( "com.lorrerel.klash.extra.AUTOPLAY", true );
                                    cacheIntent.putExtra( "com.lorrerel.klash.extra.AUTOPLAY_INTENT", autoPlayIntent );
                                    this.startService( cacheIntent );
                                }
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                return true;
                            }
                            getEventName();
				            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same download path as group 11 but without autoplay.
                case 12:
                    if ( this.playlist != null ) {
                        AudioItem selectedItem = this.playlist.getItem( trackIndex );
                        if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive() ) {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.downloadFile( selectedItem.uri );
                            } else {
                                controlIntent = new Intent( "com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                                controlIntent.putExtra( "com.lorrerel.klash.extra.FROM_URI", selectedItem.uri );
                                controlIntent.putExtra( "com.lorrerel.klash.extra.AUTOPLAY", false );
                                this.startService( controlIntent );
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13:
                    if ( this.playlist != null && this.audioCacheService != null ) {
                        AudioItem selectedItem = this.playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            this.audioCacheService.cancelDownload( selectedItem.uri );
                        }
                    }
                    break;

                case 14:
                case 15:
                    this.playTrack( trackIndex );
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; auto-start is turned off first.
                case 16:
                    if ( this.audioService != null && this.playlist != null && this.playlist.isSameAs( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex ) ) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart( false );
                        controlIntent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                        this.startService( controlIntent );
                    }
                    break;

                case 17:
                    if ( this.audioService != null && this.playlist != null && this.playlist.isSameAs( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex ) ) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart( false );
                        controlIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                        this.startService( controlIntent );
                    }
                    break;

                // Restart from the beginning: for the current track the service seeks to 0 and the
                // cached progress is reset; for another track only the cached progress is reset,
                // which needs the cache service. The list is redrawn only if one of these ran.
                case 18:
                    if ( this.audioService != null && this.playlist != null ) {
                        restartListeners = false;
                        if ( this.playlist.isSameAs( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( trackIndex ) ) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart( false );
                            this.audioService.seekTo( 0 );
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.updateProgress( this.playlist.getUri( trackIndex ), 0 );
                            }
                            restartListeners = true;
                        } else if ( this.audioCacheService != null ) {
                            this.audioCacheService.updateProgress( this.playlist.getUri( trackIndex ), 0 );
                            restartListeners = true;
                        }
                        if ( restartListeners ) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound service or by a DELETE intent when
                // unbound.
                case 19:
                    if ( this.playlist != null ) {
                        AudioItem selectedItem = this.playlist.getItem( trackIndex );
                        if ( selectedItem != null ) {
                            if ( this.audioCacheService != null ) {
                                this.audioCacheService.deleteItem( selectedItem.uri );
                            } else {
                                controlIntent = new Intent( "com.lorrerel.klash.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                                controlIntent.putExtra( "com.lorrerel.klash.extra.FROM_URI", selectedItem.uri );
                                this.startService( controlIntent );
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected( item );
            }
        } else {
            return super.onContextItemSelected( item );
        }
        return true;
    }

	/**
	 * Checks the submenu entries that match the saved modes each time the menu is shown; an
	 * unrecognised repeat mode checks the "off" entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null ) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if ( shuffleMenu != null ) {
                int shuffleOption = ( this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                MenuItem item = shuffleMenu.findItem( shuffleOption );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if ( repeatMenu != null ) {
                Playlist.RepeatMode currentRepeatMode = this.getSavedRepeatMode();
                int repeatOption = R.id.repeat_mode_off;
                switch ( currentRepeatMode ) {

                    case ALL_TRACKS:
                        repeatOption = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatOption = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem( repeatOption );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }



    /**
     * The flag from the caller carries the playing state, because isPlayingThisPlaylist only tests
     * that the service holds this list. Example: updateSeekBar passes audioService.isPlaying(), so
     * a paused track on this list shows the play button.
     */
    private void updatePlayButtons( boolean updateStop ) {

        boolean isPlaying = updateStop && this.isPlayingThisPlaylist();

        if ( this.playButton == null ) {
            this.playButton = (ImageButton) this.findViewById( R.id.play );
        }
        if ( this.playButton != null ) {
            if ( isPlaying ) {
                this.playButton.setVisibility( View.GONE );
            } else {
                this.playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( this.pauseButton == null ) {
            this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
        }
        if ( this.pauseButton != null ) {
            if ( isPlaying ) {
                this.pauseButton.setVisibility( View.VISIBLE );
            } else {
                this.pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Looked up on first use and then cached; a missing view is tolerated.
     */
    private void setCurrentTime( String text ) {
        if ( this.currentTimeView == null ) {
            this.currentTimeView = (TextView) this.findViewById( R.id.time_current );
        }
        if ( this.currentTimeView != null ) {
            this.currentTimeView.setText( text );
        }
    }

    private void setTotalTime( String text ) {
        if ( this.totalTimeView == null ) {
            this.totalTimeView = (TextView) this.findViewById( R.id.time_total );
        }
        if ( this.totalTimeView != null ) {
            this.totalTimeView.setText( text );
        }
    }

    /**
     * Also records the text in statusText, which rotation, updateSeekBar and the broadcast
     * receiver rely on.
     */
    private void setTrackTitle( String title ) {
        this.statusText = title;
        if ( this.titleView == null ) {
            this.titleView = (TextView) this.findViewById( R.id.track_title );
        }
        if ( this.titleView != null ) {
            this.titleView.setText( title );
        }
    }

	/**
	 * Returns "audio_event", the lower-cased type name plus a suffix.
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

    /**
     * Moves the local cursor, then checks the item through the adapter; without an adapter item or
     * a service reference it returns quietly. Otherwise the service is given this playlist and a
     * play intent with the index. The title view is dropped so it is looked up again; if the
     * connection was lost, the service is bound again with the play intent, otherwise the seek bar
     * is refreshed.
     */
    private void playTrack( int index ) {
        if ( this.playlist != null ) {
            this.playlist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = adapter.getItem( index );
        }

        if ( item != null && this.audioService != null ) {
            this.audioService.setPlaylist( this.playlist );
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart( false );
        } else {
            return;
        }

        Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
        intent.putExtra( "com.lorrerel.klash.extra.TRACK_INDEX", index );
        this.startService( intent );
        this.titleView = null;

        if ( !this.serviceBound ) {
            this.bindRequested = true;
            this.bindService( intent, this.playbackConnection, Context.BIND_AUTO_CREATE );
        } else {
            this.updateSeekBar();
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item then
     * adds " " and its URI. With no title, the URI is used. The result is wrapped in the
     * "listening to" format only when it is not empty.
     */
    private String getNowPlayingText( AudioItem item ) {
        String title = "";
        if ( item != null ) {
            String itemTitle = item.title;
            if ( itemTitle != null && itemTitle.length() > 0 ) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song" with only album "B" gives "Song (B)"; with nothing but the
                // title no parentheses are added.
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) {
                            title += ", " + album;
                        }
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        title += album;
                        if ( hasYear ) {
                            title += ", " + year;
                        }
                    } else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                if ( item.isCacheable() ) {
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                itemTitle = item.uri;
                if ( itemTitle != null && itemTitle.length() > 0 ) {
                    title = item.uri;
                }
            }
        }
        if ( title.length() > 0 ) {
            title = this.getString( R.string.listening_to, title );
        }
        return title;
    }

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( Audio612580.this.currentTimeView != null ) {
                // Each tick applies the stored visibility and then flips it; nothing happens until
                // the current-time view has been looked up.
                Audio612580.this.currentTimeView.setVisibility( Audio612580.this.blinkOn ? View.VISIBLE : View.INVISIBLE );
                Audio612580.this.blinkOn = !Audio612580.this.blinkOn;
            }
        }
    });
    /**
     * While the service is playing, this updates the seek bar and current time and schedules
     * itself again one second later; the loop ends once the service stops playing, the seek bar is
     * cleared in onStop, or the service reference is dropped. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ( Audio612580.this.audioService != null ) {
                if ( Audio612580.this.seekBar != null ) {
                    int progress = Audio612580.this.audioService.getPosition();
                    if ( progress != -1 ) {
                        Audio612580.this.seekBar.setProgress( progress );
                        Audio612580.this.setCurrentTime( TimeFormatter.format( progress ) );
                    } else {
                        Audio612580.this.seekBar.setProgress( progress );
                        Audio612580.this.setCurrentTime( "0:00" );
                    }
                    if ( Audio612580.this.audioService.isPlaying() ) {
                        Audio612580.this.seekBar.postDelayed( Audio612580.this.progressRunnable, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName( int ringtoneType ) {
        int stringId;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return this.getString( stringId );
    }

    /**
     * On connect the cache service is pointed at "audio_cache.dat", given this activity's own
     * cache file name through mergeAndDelete, and then a cache sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder ) {
            Audio612580.this.audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
            Audio612580.this.cacheBound = true;
            Audio612580.this.audioCacheService.setCurrentFile( "audio_cache.dat" );
            Audio612580.this.audioCacheService.mergeAndDelete( "Audio612580_cache.dat" );
            Audio612580.this.syncCache();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            Audio612580.this.cacheBound = false;
            Audio612580.this.playbackPoller = null;
        }
    };

    /**
     * On connect the controls are refreshed and the time blinks if this list is paused. If the
     * service already holds a non-empty list that isSameAs ours, its instance replaces ours and is
     * given to the adapter, so both sides share state; if it holds none or an empty one, it
     * receives ours. A pending autoplay then starts, and the mode indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder ) {
            Audio612580.this.audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
            Audio612580.this.serviceBound = true;

            Audio612580.this.updateSeekBar();

            if ( Audio612580.this.audioService != null && Audio612580.this.isPlayingThisPlaylist() && Audio612580.this.audioService.getState() == AudioService.PlayerState.Paused ) {
                Audio612580.this.startBlinking();
            }

            if ( Audio612580.this.playlist != null && Audio612580.this.audioService != null ) {
                Playlist servicePlaylist = Audio612580.this.audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( Audio612580.this.playlist.isSameAs( servicePlaylist ) ) {
                        Audio612580.this.playlist = servicePlaylist;
                        Audio612580.this.audioService.startIndex = 0;
                        Audio612580.this.audioService.setAutoStart( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio612580.this.recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    Audio612580.this.audioService.setPlaylist( Audio612580.this.playlist );
                    Audio612580.this.audioService.startIndex = 0;
                    Audio612580.this.audioService.setAutoStart( false );
                }
                if ( Audio612580.this.autoPlayTrack >= 0 ) {
                    Audio612580.this.playTrack( Audio612580.this.autoPlayTrack );
                    Audio612580.this.autoPlayTrack = -1;
                    Audio612580.this.autoPlayPending = false;
                } else if ( Audio612580.this.autoPlayPending ) {
                    Audio612580.this.playTrack( 0 );
                    Audio612580.this.autoPlayPending = false;
                }
            }

            Audio612580.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Only the flag is cleared; the service reference is kept.
            Audio612580.this.serviceBound = false;

        }
    };

    /**
     * The playlist itself is passed through the manager's static setLastPlaylist, not in the
     * intent; the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.lorrerel.klash.Audio612580.PlaylistManager.action.SAVE", null, this, Audio612580_PlaylistManager.class );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612580_playlist.json" );
        Audio612580_PlaylistManager.setLastPlaylist( this.playlist );
        this.startService( intent );
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a not-loaded
     * answer leads to expandPlaylist.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.lorrerel.klash.Audio612580.PlaylistManager.action.LOAD", null, this, Audio612580_PlaylistManager.class );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612580_playlist.json" );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        this.startService( intent );
    }

    /**
     * Replaces the refresh item with a progress bar; when the menu does not exist yet it only sets
     * refreshPending for onCreateOptionsMenu.
     */
    void showRefreshAction() {
        if ( this.refreshMenuItem != null ) {
            MenuItemCompat.setActionView( this.refreshMenuItem , new android.widget.ProgressBar(this));
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * The manager is seeded with an empty playlist that carries the id, modes and owner, then asked
     * to fill it from the resource arrays and save it. The spinner stays on until EXPANDED or
     * ERROR_EXPANDING arrives. The application context is used for the intent.
     */
    private void expandPlaylist() {

        Intent intent = new Intent( "com.lorrerel.klash.Audio612580.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio612580_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.id = "Audio612580/playlist_1055539_841869_612580";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.ownerName = this.getClass().getName();

        Audio612580_PlaylistManager.setLastPlaylist( builder.build() );

        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612580_track_files );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612580_track_titles );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612580_track_descriptions );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612580_track_types );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612580_playlist.json" );
        intent.putExtra( "com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        this.startService( intent );

        this.showRefreshAction();
    }

    /**
     * Restores the normal refresh icon and clears any deferred spinner request.
     */
    private void hideRefreshAction() {
        if ( this.refreshMenuItem != null ) {
            MenuItemCompat.setActionView( this.refreshMenuItem , null);
        }
        this.refreshPending = false;
    }

    /**
     * Called when a metadata fetch ends. On the handler it removes the progress dialog, composes
     * the texts and shows dialog 2. With stream info the title gains the stream title after a
     * blank line, and a five-line summary gives status, listeners, peak, maximum and bitrate;
     * without it the item title alone is used. Album, artist and year are cleared, and the
     * description comes from the item.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info ) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if ( this.handler != null ) {
            this.handler.post( new Runnable() {
                @Override
                public void run() {
                    Audio612580.this.removeDialog( 3 );

                    String title = "";
                    String shoutcast = "";
                    // Example: item "Radio" with stream title "Live set" shows "Radio", a blank
                    // line, then "Live set"; a non-zero status is shown as online, zero as
                    // offline.
                    if ( info != null && info != TrackInfo2.empty() ) {
                        String newline = System.getProperty( "line.separator" );
                        title = ( info.getStreamTitle().length() > 0 ? item.title + newline + newline + info.getStreamTitle() : item.title );
                        shoutcast = Audio612580.this.getString( ( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ) + newline +
                                Audio612580.this.getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline +
                                Audio612580.this.getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline +
                                Audio612580.this.getString( R.string.metadata_max_listeners, info.maxListeners ) + newline +
                                Audio612580.this.getString( R.string.metadata_bitrate, info.bitrate );
                    } else {
                        title = item.title;
                    }
                    Audio612580.this.trackInfoTitle = title;
                    Audio612580.this.trackInfoAlbum = "";
                    Audio612580.this.trackInfoArtist = "";
                    Audio612580.this.trackInfoYear = "";
                    Audio612580.this.trackInfoShoutcast = shoutcast;
                    Audio612580.this.trackInfoDescription = item.description;

					Audio612580.this.trackInfoScrollY = 0;
                    Audio612580.this.showingTrackInfo = true;
                    Audio612580.this.showDialog( 2 );

                    Audio612580.this.isHtmlChanged( item.uri );
                }
            } );
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * "This playlist" means the service holds a playlist that isSameAs ours, whatever the player
	 * state. Paused and stopped count too.
	 */
	private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs( this.audioService.getPlaylist() );
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable( String file ) {
        return this.audioCacheService != null && file != null && file.length() > 0 && new File( this.audioCacheService.getItemPath( file ) ).exists();
    }

    /**
     * Resets progress and the current time to "0:00" without changing the maximum or the total
     * time.
     */
    private void resetSeekBar() {
        if ( this.seekBar == null ) {
            this.seekBar = (SeekBar) this.findViewById( R.id.seekbar );
        }
        if ( this.seekBar != null ) {
            this.seekBar.setProgress( 0 );
        }
        this.setCurrentTime( "0:00" );
    }

    private void startBlinking() {
        if ( this.blinkTimer != null ) {
            this.blinkTimer.start();
        }
    }

    /**
     * Makes the time visible again so it is not left hidden mid-blink; skipped when the time view
     * has not been looked up.
     */
    void stopBlinking() {
        if ( this.blinkTimer != null && this.currentTimeView != null ) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator( this.getSavedShuffleMode() );
        this.updateRepeatIndicator( this.getSavedRepeatMode() );
    }

    /**
     * When the service's order differs, the service's current track is carried over into the new
     * list by position: first the service's own index if it still points at the item being played,
     * otherwise a search of the new list by item and then by URI. Example: the service's index 3
     * points at X while Y is playing and Y sits at 5 in the new list, so the new list's current
     * index becomes 5. Unless the service holds a different list, the player state is copied and
     * the new list is handed over.
     */
    private void syncWithServicePlaylist( Playlist newPlaylist ) {
        if ( this.audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.seedRandom();
                if ( !servicePlaylist.hasSameOrder( this.playlist ) ) {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if ( selectedIndex == -1 || !AudioItem.isSameTrack( servicePlaylist.getItem( selectedIndex ), this.audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            selectedIndex = newPlaylist.indexOf( currentItem );
                            if ( selectedIndex == -1 ) {
                                selectedIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( selectedIndex ) ) {
                        newPlaylist.setCurrentIndex( selectedIndex );
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist( newPlaylist );
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service is missing or holds another
     * list, everything is reset to the idle state. Otherwise the maximum becomes the duration, the
     * title is refreshed unless a real title is already shown, position and duration of -1 show
     * "0:00", and the one-second progress loop starts if playing. The seek listener acts only on
     * user drags and seeks only when the service holds this list.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById( R.id.seekbar );
        if ( this.seekBar != null ) {
            if ( this.audioService == null || !this.isPlayingThisPlaylist() ) {
                this.seekBar.setEnabled( false );
                this.seekBar.setProgress( 0 );
                this.updatePlayButtons( false );
                this.setCurrentTime( "0:00" );
                this.setTotalTime( "0:00" );
                this.setTrackTitle( this.getString( R.string.no_track ) );
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                this.seekBar.setEnabled( true );
            }
            if ( this.audioService.hasTrack() ) {
                this.seekBar.setMax( this.audioService.getDuration() );

                // A title already set by a broadcast is kept; the service text is used only when
                // no title view exists yet or the placeholder is shown.
                if ( this.titleView != null && this.statusText != null && !this.statusText.equals( this.getString( R.string.no_track ) ) ) {
                    // leave it alone --- broadcast text will update
                } else {
                    this.setTrackTitle( this.audioService.getNowPlayingText() );
                }

                int progress = this.audioService.getPosition();
                String current = "";
                if ( progress != -1 ) {
                    this.seekBar.setProgress( progress );
                    current = TimeFormatter.format( progress );
                } else {
                    this.seekBar.setProgress( 0 );
                    current = "0:00";
                }
                this.setCurrentTime( current );

                int total = this.audioService.getDuration();
                String totalTime = "";
                if ( total != -1 ) {
                    totalTime = TimeFormatter.format( total );
                } else {
                    totalTime = "0:00";
                }
                this.setTotalTime( totalTime );

                if ( this.audioService.isPlaying() ) {
                    this.seekBar.postDelayed( this.progressRunnable, 1000L );
                }
            } else {
                this.seekBar.setProgress( 0 );
            }
            this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar seekBar, int value, boolean fromUser ) {
                    if ( !fromUser || Audio612580.this.audioService == null ) {
                        return;
                    }
                    if ( Audio612580.this.isPlayingThisPlaylist() ) {
                        Audio612580.this.audioService.seekTo( value );
                    }
                    Audio612580.this.setCurrentTime( TimeFormatter.format( value ) );
                }
                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                }
                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {
                }
            } );
            this.updatePlayButtons( this.audioService.isPlaying() );
        }
    }

    /**
     * Status change, download and delete broadcasts all just redraw the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // A track's offline state changed: the rows show it.
            if ( Audio612580.this.recyclerView != null && Audio612580.this.recyclerView.getAdapter() != null ) {
                Audio612580.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a CacheSyncTask, which reconciles the offline states with the files and the player
     * and redraws the list when one changed.
     */
    private void syncCache() {
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. State changes set the
     * buttons, blinking and title and then redraw the rows; position changes move the seek bar;
     * text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !Audio612580.this.isPlayingThisPlaylist() ) {
                return;
            }
            if ( "com.lorrerel.klash.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra( "com.lorrerel.klash.extra.STATE" );
                intent.getIntExtra( "com.lorrerel.klash.extra.PLAYER_TYPE", 0 );
                // The state extra must name a PlayerState constant, since valueOf is used to
                // select the case.
                switch ( AudioService.PlayerState.valueOf( state ) ) {
                    case Preparing:
                        if ( Audio612580.this.audioService != null ) {
                            Audio612580.this.setTrackTitle( Audio612580.this.audioService.getNowPlayingText() );
                        }
                        Audio612580.this.updatePlayButtons( true );
                        Audio612580.this.stopBlinking();
                        if ( Audio612580.this.seekBar != null ) {
                            Audio612580.this.seekBar.setProgress( 0 );
                        }
                        Audio612580.this.setCurrentTime( "0:00" );
                        break;

                    // A stopped player resets the progress and blanks the title, unless the
                    // placeholder is already shown.
                    case Stopped:
                        Audio612580.this.resetSeekBar();
                        Audio612580.this.updatePlayButtons( false );
                        Audio612580.this.stopBlinking();
                        if ( Audio612580.this.statusText != null && !Audio612580.this.statusText.equals( Audio612580.this.getString( R.string.no_track ) ) ) {
                            Audio612580.this.setTrackTitle( "" );
                        }
                        break;

                    case Playing:
                        Audio612580.this.updateSeekBar();
                        Audio612580.this.updatePlayButtons( true );
                        Audio612580.this.stopBlinking();
                        break;

                    case Paused:
                        Audio612580.this.updatePlayButtons( false );
                        Audio612580.this.startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio612580.this.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ( "com.lorrerel.klash.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( Audio612580.this.seekBar != null ) {
                    int position = intent.getIntExtra( "com.lorrerel.klash.extra.SEEK_POSITION", 0 );
                    Audio612580.this.seekBar.setProgress( position );
                    Audio612580.this.setCurrentTime( TimeFormatter.format( position ) );
                }
                return;
            }
            // An empty text becomes the no_track placeholder; a new text arriving while the player
            // is stopped and a real title is shown is turned into an empty title instead.
            if ( "com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlaying = intent.getStringExtra( "com.lorrerel.klash.extra.NOW_PLAYING_TEXT" );
                if ( nowPlaying != null && nowPlaying.length() != 0 ) {
                    if ( Audio612580.this.audioService != null && Audio612580.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio612580.this.statusText != null
                            && !Audio612580.this.statusText.equals( Audio612580.this.getString( R.string.no_track ) ) ) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio612580.this.getString( R.string.no_track );
                }
                Audio612580.this.setTrackTitle( nowPlaying );
                return;
            }
            if ( "com.lorrerel.klash.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "com.lorrerel.klash.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    Audio612580.this.setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded list replaces the current one with the saved modes
     * applied, is synced with the service, shown, saved again and given to the service when the
     * service had no list or the same one. A not-loaded answer starts an expansion. An expanded
     * list is handled the same way without the extra save, and the spinner is hidden. Only the
     * ERROR_EXPANDING error status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the previous local one.
				boolean sameAsServicePlaylist = Audio612580.this.audioService != null && ( Audio612580.this.audioService.getPlaylist() == null || Audio612580.this.audioService.getPlaylist().isSameAs( Audio612580.this.playlist ) );
                Playlist.RepeatMode currentRepeatMode = Audio612580.this.getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio612580.this.getSavedShuffleMode();
                Playlist tmpPlaylist = Audio612580_PlaylistManager.getLastPlaylist();
                if ( tmpPlaylist != null ) {
                    Audio612580.this.playlist = tmpPlaylist;
                    Audio612580.this.playlist.repeatMode = currentRepeatMode;
                    Audio612580.this.playlist.shuffleMode = currentShuffleMode;
                    Audio612580.this.syncWithServicePlaylist( Audio612580.this.playlist );
                    Audio612580.this.refreshAdapter();
					Audio612580.this.updateModeIndicators();
					Audio612580.this.savePlaylist();
                    if ( sameAsServicePlaylist ) {
                        Audio612580.this.audioService.setPlaylist( Audio612580.this.playlist );
                        Audio612580.this.audioService.startIndex = 0;
                    }
                    Audio612580.this.updateSeekBar();
                    if ( Audio612580.this.audioService != null && Audio612580.this.isPlayingThisPlaylist() && Audio612580.this.audioService.getState() == AudioService.PlayerState.Paused ) {
                        Audio612580.this.startBlinking();
                    }
                }
            } else if ( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                Audio612580.this.expandPlaylist();
            } else if ( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean sameAsServicePlaylist = Audio612580.this.audioService != null && ( Audio612580.this.audioService.getPlaylist() == null || Audio612580.this.audioService.getPlaylist().isSameAs( Audio612580.this.playlist ) );
                Playlist.RepeatMode currentRepeatMode = Audio612580.this.getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio612580.this.getSavedShuffleMode();
                Playlist tmpPlaylist = Audio612580_PlaylistManager.getLastPlaylist();
                if ( tmpPlaylist != null ) {
                    Audio612580.this.playlist = tmpPlaylist;
                    Audio612580.this.playlist.repeatMode = currentRepeatMode;
                    Audio612580.this.playlist.shuffleMode = currentShuffleMode;
                    Audio612580.this.syncWithServicePlaylist( Audio612580.this.playlist );
                    Audio612580.this.refreshAdapter();
					Audio612580.this.updateModeIndicators();
					if ( sameAsServicePlaylist ) {
                        Audio612580.this.audioService.setPlaylist( Audio612580.this.playlist );
                        Audio612580.this.audioService.startIndex = 0;
                    }
                }

                Audio612580.this.hideRefreshAction();

            } else if ( "com.lorrerel.klash.Audio612580.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusString = intent.getStringExtra( "com.lorrerel.klash.PlaylistManager.extra.STATUS" );
                if ( statusString != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            Audio612580.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
			if ( !"com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.lorrerel.klash.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Returns false for a null location, and otherwise true unless the location equals
     * lastFetchedHtml, so a stream is refetched only when its URI differs from the last one
     * stored.
     */
    private boolean isHtmlChanged( String location ) {
        boolean changed = true;
        if ( location == null ) {
            return false;
        }
        if ( this.lastFetchedHtml != null ) {
            if ( this.lastFetchedHtml.equals( location ) ) {
                changed = false;
            }
        }
        return changed;
    }

    /**
     * Null or empty messages are ignored; a message replaces the text of the reused toast and
     * shows it again.
     */
    private void showToast( String message ) {
        if ( message == null || message.length() <= 0 ) {
            return;
        }
        if ( this.toast == null ) {
            this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        }
        if ( this.toast != null ) {
            this.toast.setText( message );
            this.toast.show();
        }
    }

    /**
     * Records the request, then offers the system write-settings screen for this package under
     * request code 50; onActivityResult continues from there, while refusing or dismissing clears
     * the pending pair.
     */
    private void requestSettingsPermission( final int requestCode, final int trackIndex ) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog( this.getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                writeSettingsIntent.setData( Uri.parse( "package:com.lorrerel.klash" ) );
                                Audio612580.this.startActivityForResult( writeSettingsIntent, 50 );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio612580.this.pendingRequestCode = -1;
                                Audio612580.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        Audio612580.this.pendingRequestCode = -1;
                        Audio612580.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog( final String message,
                                    final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,  listener )
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener( cancelListener );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * After the settings screen (code 50) the grant is checked again: if it was given and a
     * request is pending, the storage permission step follows; otherwise the pending pair is
     * cleared. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
			case 50:
				boolean canWrite = this.canWriteSettings();
                if ( canWrite ) {
                    if ( this.pendingRequestCode != -1 && this.pendingTrackIndex != -1 ) {
                        this.ensureStoragePermission( this.pendingRequestCode, this.pendingTrackIndex );
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

	/**
	 * Before Android 6.0 (API level 23) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		 boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite( this );
        }
		return canWrite;
	}

    /**
     * Creates the adapter once, with this activity as row click and menu listener, and afterwards
     * only swaps its playlist. Scrolls to the row saved by savePlaybackState; getPreferences(0)
     * reads the same private file written there with MODE_PRIVATE. Finally a pending autoplay
     * request is resolved when both the playlist and the service exist.
     */
    void refreshAdapter() {
		if ( this.recyclerView == null ) return;

        if ( this.recyclerView.getAdapter() == null ) {
            this.recyclerView.setAdapter( new PlaylistAdapter(
                                                    this, this, this, this.playlist,
													R.layout.audio_list_row_audio612580 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( this.playlist );
            }
        }

        SharedPreferences preferences = this.getPreferences( 0 );
        if ( preferences != null ) {
            int listIndex = preferences.getInt( "listIndex", 0 );
            if ( this.layoutManager != null ) {
                this.layoutManager.scrollToPosition( listIndex );
            }
        }

        if ( this.playlist != null && this.audioService != null ) {
            if ( this.autoPlayTrack >= 0 ) {
                boolean sameList = this.playlist.isSameAs( this.audioService.getPlaylist() );
                // Autoplay starts only when the service is stopped, or when it is paused on
                // a different list. In every other case the request is dropped, so a track already
                // playing is not restarted. Either way the request is consumed.
                if ( this.audioService.isStopped() || ( this.audioService.isPaused() && !sameList ) ) {
                    this.playTrack( this.autoPlayTrack );
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if ( this.autoPlayPending ) {
                boolean sameList = this.playlist.isSameAs( this.audioService.getPlaylist() );
                if ( this.audioService.isStopped() || ( this.audioService.isPaused() && !sameList ) ) {
                    this.playTrack( 0 );
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Sequential sets the shuffle icon with the inactive tint; shuffle keeps the current icon with
     * the active color.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton button = (ImageButton) this.findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            int colorId;
            switch ( mode ) {
                case SEQUENTIAL:
                    button.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    colorId = this.tintColor;
                    break;

                case SHUFFLE:
                    colorId = this.selectedColor;
                    break;

                default:
                    button.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( this.tintColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            button.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * All-tracks and off use the repeat icon, one-track the repeat-one icon; active modes take the
     * selected color and off the inactive tint. For all-tracks the primary-color filter is
     * replaced by the final setColorFilter call.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView imageView = (ImageView) this.findViewById( R.id.indicator_repeat );
        int colorId = this.tintColor;
        if ( imageView != null ) {
            switch ( mode ) {
                case ALL_TRACKS:
                    imageView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    colorId = this.selectedColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    colorId = this.selectedColor;
                    break;

                case OFF:
                    imageView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    break;

                default:
                    imageView.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
                    return;
            }
            imageView.setColorFilter( colorId, PorterDuff.Mode.SRC_IN );
        }
    }

	/**
	 * The preference defaults to SEQUENTIAL, so the fallbacks to the playlist, the service and
	 * SEQUENTIAL apply only when no preferences object is returned; a stored name must match a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedValue = null;
		SharedPreferences prefs = this.getPrefs();
		if ( prefs != null ) {
			String rawValue = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			savedValue = Playlist.ShuffleMode.valueOf( rawValue );
		}
        if ( savedValue == null ) {
            if ( this.playlist != null ) {
                savedValue = this.playlist.shuffleMode;
            } else if ( this.audioService != null ) {
                savedValue = this.audioService.getShuffleMode();
            } else {
                savedValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
		return savedValue;
	}

	/**
	 * Same pattern as the shuffle mode with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedValue = null;
		SharedPreferences prefs = this.getPrefs();
		if ( prefs != null ) {
			String rawValue = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			savedValue = Playlist.RepeatMode.valueOf( rawValue );
		}
        if ( savedValue == null ) {
            if ( this.playlist != null ) {
                savedValue = this.playlist.repeatMode;
            } else if ( this.audioService != null ) {
                savedValue = this.audioService.getRepeatMode();
            } else {
                savedValue = Playlist.RepeatMode.OFF;
            }
        }

		return savedValue;
	}

	/**
	 * One private file for both modes, shared by every instance of this activity and separate from
	 * the per-activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
        return this.getSharedPreferences( "com.lorrerel.klash.AudioActivity", 0 );
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and with a playlist its player state
     * and current index; nothing is saved when the layout manager is missing. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        SharedPreferences.Editor editor;
        if ( this.layoutManager != null ) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }
            SharedPreferences sharedPref = this.getPreferences( Context.MODE_PRIVATE );
            if ( sharedPref != null ) {
                editor = sharedPref.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );

                    if ( this.playlist != null ) {
                        editor.putString( "playerState", this.playlist.playerState.name() );
                        editor.putInt( "currentTrack", this.playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs off the UI thread, reading the activity's playlist and service fields. With a player
     * bound, each row's cache record is reconciled: a saved entry without its file, or with
     * caching off, is unsaved; a downloaded entry is marked saved or reset to NONE; a queued entry
     * is downloaded when auto download is on; a playing or streaming mark on any non-current track
     * becomes STOPPED; the current track gets STREAMING, PLAYING or PAUSED. Without a player only
     * the saved and downloaded checks run. Cancellation is checked per row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio612580 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground( Object[] params ) {
            boolean needUpdate = false;
            Playlist currentPlaylist = this.activity.playlist;
            AudioService playerService = this.activity.audioService;
            if ( currentPlaylist != null && this.activity.audioCacheService != null ) {
                boolean enabledCaching = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                int count = 0;
                if ( playerService != null ) {
                    boolean forCurrent = currentPlaylist.isSameAs( playerService.getPlaylist() );
                    // When the service plays another list, an empty item is compared instead, so
                    // no row matches as current.
                    AudioItem currentItem = ( forCurrent ? playerService.getCurrentItem() : AudioItem.empty() );
                    count = currentPlaylist.size();
                    for ( int row = 0; row < count && !this.isCancelled(); ++row ) {
						AudioItem item = currentPlaylist.getItem( row );
                        if ( item != null ) {
                            String targetUri = item.uri;
                            boolean matches = item.isSameTrack( currentItem );
                            if ( this.activity.audioCacheService.hasItem( targetUri ) ) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem( targetUri );
                                if ( cacheItem.saved ) {
                                    if ( !( enabledCaching && this.activity.isCachedFileAvailable( cacheItem.path ) ) ) {
                                        this.activity.audioCacheService.setItemSaved( targetUri, false );
                                        needUpdate = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( enabledCaching && this.activity.isCachedFileAvailable( cacheItem.path ) ) {
                                        this.activity.audioCacheService.setItemSaved( targetUri, true );
                                    } else {
                                        this.activity.audioCacheService.setItemStatus( targetUri, CacheItem.CacheState.NONE );
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isCacheable() && !item.type.isLive() ) {
                                        this.activity.audioCacheService.downloadFile( item.uri );
                                    }
                                } else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) &&
                                        ( !forCurrent || !matches ) ) {
                                    this.activity.audioCacheService.setItemStatus( targetUri, CacheItem.CacheState.STOPPED );
                                    needUpdate = true;
                                }
                            }
                            if ( forCurrent && matches ) {
                                if ( playerService.isPlaying() ) {
                                    if ( playerService.isStreaming() ) {
                                        this.activity.audioCacheService.setItemStatus( targetUri, CacheItem.CacheState.STREAMING );
                                    } else {
                                        this.activity.audioCacheService.setItemStatus( targetUri, CacheItem.CacheState.PLAYING );
                                    }
                                    needUpdate = true;
                                } else if ( playerService.isPaused() ) {
                                    this.activity.audioCacheService.setItemStatus( targetUri, CacheItem.CacheState.PAUSED );
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    count = currentPlaylist.size();
                    for ( int trackIndex = 0; trackIndex < count && !this.isCancelled(); ++trackIndex ) {
						AudioItem item = currentPlaylist.getItem( trackIndex );
                        if ( item != null ) {
                            String targetUri = item.uri;
                            if ( this.activity.audioCacheService.hasItem( targetUri ) ) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem( targetUri );
                                if ( cacheItem.saved ) {
                                    // A saved entry with its file still present needs no change;
                                    // all other saved or downloaded entries are updated and
                                    // flagged.
                                    if ( enabledCaching && this.activity.isCachedFileAvailable( cacheItem.path ) ) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved( targetUri, false );
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( enabledCaching && this.activity.isCachedFileAvailable( cacheItem.path ) ) {
                                        this.activity.audioCacheService.setItemSaved( targetUri, true );
                                    } else {
                                        this.activity.audioCacheService.setItemStatus( targetUri, CacheItem.CacheState.NONE );
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed and read back in onPostExecute.
            return Boolean.valueOf( needUpdate );
        }

        /**
         * The list is redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute( Object result ) {
            Boolean needUpdate = (Boolean) result;
            if ( !this.isCancelled() && needUpdate && this.activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
