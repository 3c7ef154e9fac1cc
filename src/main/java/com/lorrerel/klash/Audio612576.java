/*
 * Shows one audio playlist as a scrolling list with player controls, and keeps that list, the
 * bound playback service and the offline-cache service in step. onCreate builds the playlist
 * straight from resource arrays, or asks the playlist manager service to load or expand it; those
 * results come back as local broadcasts to PlaylistManagerReceiver, which hands the new list to
 * the audio service when the two match. onStart binds both services and registers four broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters all of them, so the receivers are
 * live only between those two calls. Playback commands reach the audio service as started intents,
 * and its state broadcasts drive the seek bar, time labels, play and pause buttons, and the
 * blinking time shown while paused. Shuffle and repeat modes are stored in shared preferences and
 * set on each playlist as it arrives.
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

public class Audio612576 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

	/**
	 * Background pass over the playlist that reconciles each track's cache entry with the files on
	 * disk and with the player's state. The activity field must be set before execute, as
	 * syncCache does, because every step reads the playlist, services and list view through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owning activity; stays null until syncCache assigns it, and doInBackground dereferences
		 * it at once.
		 */
		Audio612576 activity;

		/**
		 * Runs on the UI thread with the result of doInBackground, and redraws the list only when
		 * the pass changed at least one entry and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			// doInBackground returns a Boolean on every path, so this cast holds.
			Boolean modifiedCache = (Boolean) obj;
			if (!isCancelled() && modifiedCache.booleanValue()) {
				RecyclerView recyclerView = activity.recyclerView;
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks every playlist item and returns true when any cache entry was changed. With a
		 * bound audio service it also writes the playing, streaming or paused state of the current
		 * track; without one it only fixes saved and downloaded entries. The loop checks
		 * isCancelled on each step, so onStop can end a long pass early.
		 */
		@Override
		protected final Object doInBackground(Object[] arr) {
			boolean modifiedCache = false;
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			// Nothing is done until both the playlist and the cache service exist; the result is
			// then false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadQueued = CachePrefs.isAutoDownloadEnabled();
				if (currentService != null) {
					// When the service plays a different playlist, rows are compared with
					// AudioItem.empty(), and the player-state block further down is skipped
					// because onCurrentPlaylist is false.
					boolean onCurrentPlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
					AudioItem currentTrack = onCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					for (int index = 0, count = currentPlaylist.size(); index < count && !isCancelled(); index++) {
						AudioItem curItem = currentPlaylist.getItem(index);
						if (curItem != null) {
							String uri = curItem.uri;
							boolean isCurrentTrack = curItem.isSameTrack(currentTrack);
							// Only items that already have a cache entry are reconciled here; the
							// current track can still get a player state in the block below even
							// without an entry.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									// Item is locked
									boolean keepLocked = cacheEnabled && activity.cachedFileExists(cacheItem.path);
									// A saved entry stays saved only while caching is enabled and
									// its file still exists. Example: with caching turned off,
									// keepLocked is false and the entry is marked unsaved even if
									// the file is still present.
									if (!keepLocked) {
										activity.audioCacheService.setItemSaved(uri, false);
										modifiedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes saved when its file can be
									// found, and is reset to NONE when it cannot; both outcomes
									// count as a change.
									boolean fileAvailable = cacheEnabled && activity.cachedFileExists(cacheItem.path);
									if (fileAvailable) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modifiedCache = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, a queued entry starts downloading,
								// but only for a cacheable track that is not a live stream.
								if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (curItem.isCacheable() && !curItem.type.isLive()) {
										activity.audioCacheService.downloadFile(curItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is reset to STOPPED unless this
									// row is the track the service is playing on this same
									// playlist, so marks left from earlier playback are cleared.
									boolean allowReset = !onCurrentPlaylist || !isCurrentTrack;
									if (allowReset) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										modifiedCache = true;
									}
								}
							}

							// The service's current track on this playlist is marked STREAMING or
							// PLAYING while it plays and PAUSED while paused; in any other player
							// state nothing is written for it here.
							if (onCurrentPlaylist && isCurrentTrack) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modifiedCache = true;
								} else if (currentService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modifiedCache = true;
								}
							}
						}
					}
				} else {
					// With no audio service there is no player state, so this branch repeats only
					// the saved and downloaded reconciliation; entries in any other state are
					// skipped by continue and do not count as a change.
					for (int index = 0, count = currentPlaylist.size(); index < count && !isCancelled(); index++) {
						AudioItem curItem = currentPlaylist.getItem(index);
						if (curItem != null) {
							String uri = curItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved) {
									boolean keepLocked = cacheEnabled && activity.cachedFileExists(cacheItem.path);
									if (keepLocked) {
										// A locked entry that is still valid is left as it is and,
										// through continue, is not counted as a change.
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileAvailable = cacheEnabled && activity.cachedFileExists(cacheItem.path);
									if (fileAvailable) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								// Reached only after a saved entry was unlocked or a downloaded
								// one was resolved.
								modifiedCache = true;
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes results as Object to onPostExecute, which
			// unboxes it.
			return new Boolean(modifiedCache);
		}

	}

	/**
	 * Handles the audio service's local broadcasts for player state, position, now-playing text
	 * and errors. Every broadcast is ignored while the service is not on this activity's playlist,
	 * so another playlist's playback does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }

			if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action)) {
				// The extra holds the name of an AudioService.PlayerState constant; Enum.valueOf
				// throws if the name is null or is not a constant of that enum.
				String stateName = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
                intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // While a track is being prepared, the title comes from the service, the pause
                    // button is shown and the clock restarts at 0:00 without blinking.
                    case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                    case Stopped:
                        {
                            // seekBar is cleared in onStop and reassigned in updatePlayerUi, so it
                            // is looked up again here before it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Only clear the title if it's not the same as the "No track" message
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // While paused, the current-time label blinks through blinkController until
                    // another state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // updatePlayerUi re-reads duration and position and restarts the one-second
                    // progress updater, which stops by itself once playback ends.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state broadcast so the row markers follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the seek bar's units, whose maximum updatePlayerUi sets
                    // from getDuration; TimeFormatter turns it into the label text.
                    int seekPosition = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
			} else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no_track message rather than leaving
                // the title blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Don't clear the "No track" message
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
			} else if ("com.lorrerel.klash.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorrerel.klash.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error broadcast without a message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
				    setTrackTitle(errorMessage);
                }
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist becomes this
	 * activity's list with the stored shuffle and repeat modes, is offered to the audio service
	 * and is shown in the list; a failed load falls back to expanding from the resource arrays.
	 * Expansion results and expansion errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service counts as on this playlist
                // when it has no list or its list matches the old one, and in that case it gets
                // the new list near the end.
                boolean onCurrentPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The result is read from the manager's static current playlist, not from the
                // intent; null leaves the activity's list unchanged and skips every step below.
                Playlist newPlaylist = Audio612576_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newList = newPlaylist;
                    if ((audioService != null) && (newList != null)) {
                        Playlist oldList = audioService.getPlaylist();
                        // A service with no playlist takes the new list directly, starting from
                        // index 0.
                        if (oldList == null) {
                            audioService.setPlaylist(newList);
                            audioService.startIndex = 0;
                        } else adopt: {
                            Playlist.seedRandom();
				            // When the service's list does not match, it is replaced only if it is
				            // the same playlist. Otherwise the service keeps its list; the adapter
				            // refresh and the save below still run.
				            if (!oldList.hasSameOrder(playlist)) {
                                if (!oldList.isSameAs(newList)) {
                                    break adopt;
                                }
                                // When the old list has no current index, or that index no longer
                                // points at the service's current track, the track is looked up in
                                // the new list, first as an item and then by uri. Example: the
                                // playing track moved from index 2 to 5 after a reload; indexOf
                                // returns 5, which becomes the new list's current index.
                                int oldIndex = oldList.getCurrentIndex();
                                if ((oldIndex == -1) || !AudioItem.isSameTrack(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                                    AudioItem oldTrack = audioService.getCurrentItem();
                                    if (oldTrack != null) {
                                        oldIndex = newList.indexOf(oldTrack);
                                        if (oldIndex == -1) {
                                            oldIndex = newList.indexOfUri(oldTrack.uri);
                                        }
                                    } else {
                                        oldIndex = -1;
                                    }
                                }
				                // An index of -1, or one outside the new list, leaves the new
				                // list's own current index in place.
				                if (newList.isValidIndex(oldIndex)) {
                                    newList.setCurrentIndex(oldIndex);
                                }
                            }
                            // The new list takes over the service's player state before the
                            // service switches to it, so the rows show the right state.
                            newList.playerState = audioService.getState();
				            audioService.setPlaylist(newList);
                            audioService.startIndex = 0;
                        }
					}
                    // Runs whether or not the service took the list; refreshPlaylistAdapter also
                    // starts any auto-play that was waiting for a playlist.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back through the manager, which also makes it the
                    // manager's current playlist again.
                    savePlaylist();
                    // When the service was on the old playlist, or had none, it is pointed at the
                    // new list even if the block above declined to attach it.
                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A paused service on this playlist gets its blinking time back after the UI
                    // refresh.
                    if ((audioService != null) && isServiceOnCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays;
                // enqueuePlaylistExpand also starts the refresh spinner.
                enqueuePlaylistExpand();
            } else if ("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded case, but the list is not saved from here,
                // because the expand request already asked the manager to save after expanding.
                boolean onCurrentPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio612576_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newList = newPlaylist;
                    if ((audioService != null) && (newList != null)) {
                        Playlist oldList = audioService.getPlaylist();
                        if (oldList == null) {
                            audioService.setPlaylist(newList);
                            audioService.startIndex = 0;
                        } else {
                            Playlist.seedRandom();
                            // This mirrors the loaded case: a different playlist only skips the
                            // attach. The refresh below and the spinner stop still run.
                            boolean attach = true;
				            if (!oldList.hasSameOrder(playlist)) {
                                if (!oldList.isSameAs(newList)) {
                                    attach = false;
                                } else {
                                    int oldIndex = oldList.getCurrentIndex();
                                    if ((oldIndex == -1) || !AudioItem.isSameTrack(oldList.getItem(oldIndex), audioService.getCurrentItem())) {
                                        AudioItem oldTrack = audioService.getCurrentItem();
                                        if (oldTrack != null) {
                                            oldIndex = newList.indexOf(oldTrack);
                                            if (oldIndex == -1) {
                                                oldIndex = newList.indexOfUri(oldTrack.uri);
                                            }
                                        } else {
                                            oldIndex = -1;
                                        }
                                    }
				                    if (newList.isValidIndex(oldIndex)) {
                                        newList.setCurrentIndex(oldIndex);
                                    }
                                }
                            }
                            if (attach) {
                                newList.playerState = audioService.getState();
				                audioService.setPlaylist(newList);
                                audioService.startIndex = 0;
                            }
                        }
					}
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Placed outside the null check, so the spinner stops even when the manager
                // supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra names a PlaylistStatus constant; only an expansion error needs action
                // here, stopping the spinner that enqueuePlaylistExpand started.
                String statusName = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

	/**
	 * Registered for the ringtone service's success and error broadcasts; neither outcome changes
	 * the screen.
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
	 * Receives the cache service's status, download and delete broadcasts and redraws the whole
	 * list for any of them.
	 */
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
        // The task reaches the activity only through this field, so it must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Shared by all instances of the activity; used here just to ask whether the parent screen is
     * reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Vibrant swatch color last applied to the controls bar background.
     */
    private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; compared with the no_track string to decide whether a
	 * title may be replaced, and saved across recreation.
	 */
	private String statusText;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy; null until the
     * first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service; while it is null, cache actions fall back to started intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * Running sync task; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
    /**
     * Scroll offset of the track-info description; restored after the dialog lays out and saved
     * with the instance state.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; fillTrackInfo sets them and the saved instance state
     * keeps them, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; when restored as
     * non-null, onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri string checked by hasNewHtml: when it equals a live item's uri, the stream metadata
     * fetch is skipped. Declared volatile, so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager; such a list is loaded,
     * refreshed and saved through the manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * refreshPlaylistAdapter or onServiceConnected clears it.
     */
    private boolean pendingAutoPlay;
	private boolean retainingInstance;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu lacks it; its action view holds a
     * progress bar while a refresh runs.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh started before the menu item existed, so onCreateOptionsMenu starts the
     * spinner later; saved with the instance state.
     */
    private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameId; later passed to
	 * AppInfo.getAppName for share texts.
	 */
	int accentColor = -1;
    /**
     * Sound request in progress: the code (1 ringtone, 2 notification, 3 alarm) and the row index
     * it applies to; both are -1 when nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint of the player controls; applyThemeColors replaces it with the toolbar theme's text
     * color or the swatch color.
     */
    private int controlColor = -536870913;
    /**
     * Tint of an inactive shuffle or repeat indicator, derived from controlColor in
     * applyThemeColors.
     */
    private int indicatorColor = -536870913;
	/**
	 * True between onServiceConnected and onStop or an unexpected disconnect.
	 */
	private boolean serviceBound = false;
    /**
     * Set while a bind is in flight, and cleared in onStop when the connection is released.
     */
    private boolean bindPending = false;
    /**
     * Same role as bindPending, for the cache service connection.
     */
    private boolean cacheBindPending = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row menu and the share
     * action of the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
	/**
	 * Phase of the blink: when true the next tick shows the current-time label, when false it
	 * hides it.
	 */
	private boolean blinkState = false;
    /**
     * Bound to the looper of the thread that creates the activity; used to post dialog work from
     * metadata task callbacks.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, played once the service and
	 * playlist are both ready; -1 when there is none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service. On connect it redraws the controls, then reconciles
	 * playlists: a service with an empty list takes this activity's list, a service on the same
	 * playlist has its instance adopted by the activity, and a different playlist is left playing.
	 * Any pending auto-play runs afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service object is taken from the binder's serviceReference; code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if ((audioService != null) && isServiceOnCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The intent's auto-play track takes precedence over pendingAutoPlay; both are
                // cleared here so refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

	/**
	 * Connection to the cache service. On connect it selects audio_cache.dat as the cache file,
	 * passes the per-activity file name to mergeAndDelete, and then starts a sync pass against the
	 * selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612576_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each tick of the BlinkTimer;
     * started while paused and stopped by stopBlinking, which leaves the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

	/**
	 * Copies the service position to the seek bar and time label once a second. It reschedules
	 * itself through seekBar.postDelayed only while isPlaying, so it stops by itself after a pause
	 * or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
     * Builds share text for a track: the title, then its non-empty artist, album and year in
     * parentheses, then the uri when the item has a url. A track without a title falls back to its
     * uri, and one with neither gives an empty string. Example: title T, artist A, no album, year
     * Y and no url give T (A, Y).
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasArtist) {
                        itemTitle = itemTitle + item.artist;
                        if (hasAlbum) {
                            itemTitle = itemTitle + ", " + item.album;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + item.year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle = itemTitle + item.album;
                            if (hasYear) {
                                itemTitle = itemTitle + ", " + item.year;
                            }
                        } else if (hasYear) {
                            itemTitle = itemTitle + item.year;
                        }
                    }
                    itemTitle = itemTitle + ")";
                }
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + item.uri;
                }
                text = itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is passed through the listening_to string only when it is not empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage may be written;
     * codes 1, 2 and 3 map to sound types 1, 2 and 4. Code and index go into the pending fields so
     * onRequestPermissionsResult can finish the job; when the permission is already held the sound
     * is set at once and the fields are cleared.
     */
    private void setSoundWithPermission(final int code, final int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held; any
        // other value starts the request flow.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system suggests a rationale, a confirm dialog explains the request first,
            // and only its OK button goes on to the system request, using the pending code as
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one, the
                        // DialogInterface button constants.
                        switch (which) {
                            case -2:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio612576.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound code doubles as request code, so onRequestPermissionsResult can tell
                // which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        } else {
            switch (code) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillis is passed
     * through to the manager, whose answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.lorrerel.klash.Audio612576.PlaylistManager.action.LOAD", null, this, Audio612576_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612576_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Copies a track's info into the fields the dialog shows. With stream metadata the title gets
     * the stream title below a blank line, and the shoutcast block lists online status, listener
     * counts and bitrate on separate lines; otherwise only the item title and description remain.
     * Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        // Compared by identity with TrackInfo2.empty(), so only that exact instance counts as
        // having no metadata.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title T and stream title S give T, a blank line, then S; an empty stream
            // title leaves just T.
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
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
     * Callback for finished metadata tasks. It clears the task fields at once, then on the
     * handler's thread removes the progress dialog, fills the fields and opens the info dialog at
     * scroll offset 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: the inactive color for sequential and any other mode, the
     * control color for shuffle, which keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
            // The service's list is shuffled only when playlist is null or hasSameOrder reports a
            // different order, so a list whose order already matches the freshly shuffled one is
            // not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, and loadShuffleMode reads the new value
                // from then on.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat icon and tint: the repeat-one icon for ONE_TRACK and the plain repeat
     * icon otherwise; the control color marks ONE_TRACK and ALL_TRACKS as active, the inactive
     * color marks OFF and any other mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the activity's list, redraws the
     * indicator, stores it under REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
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
     * Shows an OK and Cancel dialog; both buttons go to the same click listener, which tells them
     * apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) onClickListener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) onClickListener).setOnCancelListener((DialogInterface.OnCancelListener) onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause when playing is true and the service is on this
     * playlist, play in every other case. The buttons are looked up lazily, and a missing one is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackInProgress = false;
        if (playing && isServiceOnCurrentPlaylist()) {
            playbackInProgress = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackInProgress) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackInProgress) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the path resolved by
     * getItemPath names an existing file; called from the sync task's background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null argument gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks for the system write-settings permission before a sound is set. OK opens the system
     * screen with request code 50, and onActivityResult resumes with the pending code and index;
     * Cancel, any other button or backing out clears them.
     */
    private void requestWriteSettingsPermission(final int code, final int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorrerel.klash"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast object and replaces its text, creating it on first use; null or empty
     * messages are ignored.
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
     * Works out the control and indicator colors and applies them to the play, pause, prev, next,
     * shuffle and repeat views and the title and time labels. A primaryColor of -1 means none was
     * given: the toolbar theme's text color is used when that theme exists, else controlColor
     * keeps its value. The indicator color is the theme's inactive variant of controlColor, or
     * controlColor itself without a toolbar theme.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                controlColor = primaryColor;
            }
        } else {
            controlColor = primaryColor;
        }
        indicatorColor = controlColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Sends a track to SetRingtoneService as sound type 1, 2 or 4. It refuses with a toast when
     * external storage is not mounted, there is no playlist or no item at the index, the track is
     * live, or a ringtone is requested on a device without a phone.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes a row current and asks the service to play it. The list's current index is set even
     * with no service bound; the play intent carries the index, and when the service is not bound
     * yet a bind is started with the same intent. Clearing trackTitleView makes the next
     * setTrackTitle look the view up again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Action and class come from the bound service instance, so the intent targets that
            // service's own play action.
            Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns audio_event; String.toLowerCase without arguments uses the default locale.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Records the title in statusText even when the view is missing, so later checks and the saved
     * state still see it.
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
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * with the fixed id, the stored modes and this class as owner is published as the manager's
     * current playlist first; the intent then names the four track arrays and asks for a save
     * after expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * runs meanwhile.
     */
    private void enqueuePlaylistExpand() {
        Intent intent = new Intent("com.lorrerel.klash.Audio612576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612576_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio612576/playlist_1055539_841869_612576";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerName = getClass().getName();
        Audio612576_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612576_track_files);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612576_track_titles);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612576_track_descriptions);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612576_track_types);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612576_playlist.json");
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, and scrolls to
     * the position saved by savePlaybackState. It then runs any pending auto-play, which needs
     * both a playlist and a service, and clears both requests once it has them.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean autoplay;
            boolean onCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                onCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts playback: it starts when the service is stopped, or
                // paused on another playlist. Example: paused on another playlist gives true,
                // paused on this one gives false, playing gives false.
                autoplay = audioService.isStopped() ? true : audioService.isPaused() && !onCurrentPlaylist;
                if (autoplay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                onCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                autoplay = audioService.isStopped() ? true : audioService.isPaused() && !onCurrentPlaylist;
                if (autoplay) {
					playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Preference file for the shuffle and repeat modes; the list position uses getPreferences
     * instead, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.klash.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf throws on a stored name that is not a
     * constant, so the fallbacks to the playlist and service modes apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, 0 when no row is fully visible, and with a playlist also
     * its player state and current index, in the activity's private preferences;
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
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
     * True only when the service and playlist both exist and the service's playlist isSameAs this
     * one; the controls ignore player state otherwise.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) ? false : true;
    }

    /**
     * From API 23 the write-settings permission is granted separately and checked with
     * Settings.System.canWrite; earlier releases grant it at install time, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device counts as having a phone unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a spinning ProgressBar into the refresh item when it exists. When the menu is not built
     * yet it sets refreshAnimating instead, and onCreateOptionsMenu calls back here once the item
     * exists, which clears the flag again.
     */
    void startRefreshAnimation() {
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startProgress = false;
        }
        refreshAnimating = startProgress;
    }

    /**
     * Removes the spinner and clears the flag, so a later menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the controls from the service. On this playlist it enables the seek bar, shows
     * duration, position and title, restarts the one-second updater while playing and installs a
     * seek listener; otherwise it resets both times to 0:00, shows no_track, stops blinking and
     * redraws the list. It returns early when the seek bar view is missing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServiceOnCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view was cached yet, no
                // title was ever set, or the title is the no_track placeholder, so an error
                // message set earlier stays visible.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; setProgress calls from the updater also reach this
                    // listener with fromUser false and are ignored. When the service is on another
                    // playlist the label follows the drag but the player does not move.
                    if (fromUser && audioService != null) {
                        if (isServiceOnCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        // This no_track text is what later checks compare statusText against.
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to save
     * it to the JSON file; the answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorrerel.klash.Audio612576.PlaylistManager.action.SAVE", null, this, Audio612576_PlaylistManager.class);
        intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612576_playlist.json");
        Audio612576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the label visible, since the timer can stop in its hidden phase;
     * nothing happens until the label has been looked up.
     */
    void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Plays the tapped row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row context menu. Each entry's group id names the action for
	 * onContextItemSelected, and its item id carries the row index. Track info needs an item at
	 * that index; the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612576_activity_title);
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
        // Asks the shared helper whether the parent screen can be reached under the given style
        // name.
        return activityHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request 50 returns from the write-settings screen. If the permission is now held and a sound
	 * request is pending, it resumes through setSoundWithPermission, which may still ask for
	 * storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this activity's playlist to the service and starts at
     * the list's current index; pause and stop go straight to the service. Prev and next drive the
     * service when it is on this playlist, and otherwise only move the list's current index and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                        playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isServiceOnCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), (Uri) null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isServiceOnCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

	/**
	 * Handles the row menu: the group id selects the action and the item id is the row index.
	 * Groups 1 to 3 set a sound, asking for write-settings permission first when needed; 4 shares,
	 * 6 fetches track info, 11 to 13 download or cancel, 14 to 18 control playback, and 19 deletes
	 * the cached copy. Item id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent shareIntent;
        String shareText;
        String nowPlaying;
        AudioItem item3;
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                shareIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            shareText = buildNowPlayingText(item1);
                            // A track with neither title nor uri is shared as listening_to with
                            // the app name instead of an empty text.
                            if (shareText.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            } else {
                                nowPlaying = shareText;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLive();
                        // Remembered so onPrepareDialog for dialog 3 knows which track to fetch;
                        // showDialog opens the progress dialog and that callback starts the fetch.
                        gettingTrackInfo = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLive()) {
                        // Download then play: the play intent is wrapped in a PendingIntent with a
                        // request code from IdGenerator and handed to the cache service to send
                        // after the download. It also carries a second PendingIntent that reloads
                        // the playlist file through the manager.
                        int autoplayId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item3.title;
                        Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

						playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612576_PlaylistManager.getActionPrefix());
                        if (!(trackTitle == null || trackTitle.isEmpty())) {
                            playIntent.putExtra("com.lorrerel.klash.extra.TITLE", trackTitle);
                        }
                        Intent playlistReloadIntent = Audio612576_PlaylistManager.createLoadIntent(this, "Audio612576_playlist.json");
                        playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistReloadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null PendingIntent ends the action with an error toast before any
                        // download is queued.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent carries the same uri, autoplay flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item3.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item3.uri);
                            downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download only, for cacheable tracks that are not live, through the bound service
                // or a DOWNLOAD intent with autoplay false.
                if (playlist != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent cacheItemIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item3.uri);
                            cacheItemIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        } else {
                            audioCacheService.downloadFile(item3.uri);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null) {
                        audioCacheService.cancelDownload(item3.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Both group ids start the row's track through playTrackAt.
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(playIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent playIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(playIntent);
                }
                return true;
            case 18:
                // Restarts a track from the beginning: the playing row is seeked to 0 and its
                // stored progress reset; any other row only has its cache progress reset, which
                // needs the cache service. The list is redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean matchesCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (matchesCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not bound.
                if (playlist != null) {
                    item3 = playlist.getItem(index);
                    if (item3 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item3.uri);
                        } else {
                            Intent deleteFileIntent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            deleteFileIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", item3.uri);
                            startService(deleteFileIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

	/**
	 * Sets up the controls and list, restores the track-info and refresh state after recreation,
	 * reads the auto-play track on a fresh launch, and starts getting the playlist unless the
	 * manager is already busy with it. It also loads the ad, records the display rotation and
	 * applies the first colors.
	 */
	@Override
    public void onCreate(Bundle arg) {
        super.onCreate(arg);
        Intent intent;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612576_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID is -1, so the inflated view keeps the id of its own layout root instead
            // of taking a new one from the stub.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's size, so RecyclerView can skip remeasuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }
		// Set when a track-info fetch was running at save time; together with showingTrackInfo it
		// makes the load below ask for a maximum age of 0.
		boolean showingTrackInfo2 = false;
        if (arg != null) {
            // Restores what onSaveInstanceState wrote; keys missing from the bundle give false,
            // null or 0.
            showingTrackInfo = arg.getBoolean("ShowingTrackInfo");
            lastBadHtml = arg.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) arg.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
                showingTrackInfo2 = true;
            }
			trackInfoTitle = arg.getString("TrackInfoTitle");
			trackInfoAlbum = arg.getString("TrackInfoAlbum");
			trackInfoArtist = arg.getString("TrackInfoArtist");
			trackInfoYear = arg.getString("TrackInfoYear");
			trackInfoShoutcast = arg.getString("TrackInfoShoutcast");
			trackInfoDescription = arg.getString("TrackInfoDescription");
            trackInfoScrollY = arg.getInt("TrackInfoScrollY", 0);
            statusText = arg.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = arg.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = arg.getBoolean("NeedRefreshAction");
            playlistExpandable = arg.getBoolean("PlaylistIsExpandable");
        }
        // The auto-play track is read only on a fresh start, not on recreation, so the track plays
        // at most once per launch.
        if ((intent = getIntent()) != null && arg == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // The manager is not loading or expanding yet. An expandable playlist is loaded by the
        // manager, with a maximum age of 86400000 ms (24 h). The age is 0 when a track-info dialog is being
        // restored. Otherwise the playlist is built directly from the resource arrays.
        if (!Audio612576_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612576_track_types, R.array.Audio612576_track_files);
            if (playlistExpandable) {
				needRefreshAction = true;
                startPlaylistLoad((!(showingTrackInfo || showingTrackInfo2)) ? 86400000L : 0L);
			} else {
                // A list that needs no expansion is built synchronously from the four arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio612576/playlist_1055539_841869_612576";
                Playlist.PlaylistBuilder loadedBuilder = builder.withTracks(this, R.array.Audio612576_track_files,
                        R.array.Audio612576_track_titles, R.array.Audio612576_track_descriptions,
                        R.array.Audio612576_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = loadShuffleMode();
                loadedBuilder.repeatMode = loadRepeatMode();
                loadedBuilder.ownerName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy its result arrives by broadcast; a fresh start only works
            // out whether the refresh action is needed, and an expansion in progress shows the
            // spinner.
            if (arg == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612576_track_types, R.array.Audio612576_track_files);
				needRefreshAction = playlistExpandable;
			}
            if (Audio612576_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

	/**
	 * Dialog 2 is the track-info box, whose inflated view is kept for onPrepareDialog; dialog 3 is
	 * the indeterminate progress dialog shown while info is fetched. Closing the info box clears
	 * showingTrackInfo; cancelling the progress dialog cancels the fetch and removes the dialog,
	 * so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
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
     * Shows the share action as an icon when enabled and keeps the refresh item only when a
     * refresh action is needed, starting its spinner if a refresh began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels any metadata fetch and drops the service reference and blink timer; bindings and
	 * receivers were released earlier in onStop.
	 */
	@Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist; share
     * builds text from the service's current track, or from the list's current item when the
     * service has none. The shuffle entries leave handled false, so the superclass also receives
     * them, and the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String shareMessageText = "";
        Intent shareIntent = null;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                enqueuePlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Example: now-playing text N and a track url U give listening_to(N), a space,
                // then U; with no usable text the message falls back to listening_to with the app
                // name.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareMessageText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessageText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareMessageText.length() > 0) {
                            shareMessageText = shareMessageText + " ";
                        }
                        shareMessageText = shareMessageText + audioItem.uri;
                    }
                }
                if (shareMessageText.length() == 0) {
                    shareMessageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessageText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

	/**
	 * Saves the list position and player state each time the activity leaves the foreground, and
	 * clears the flag set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
	}

	/**
	 * Fills the track-info dialog from the stored fields each time it opens, hiding the heading,
	 * line and text of any section whose value is empty. For the progress dialog it starts the
	 * matching fetch: stream metadata for live items, tags from the asset file for assets, remote
	 * tags otherwise; with no item it removes the dialog on the next handler turn.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title message.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.gettingTrackInfo;
			if (item != null) {
				// A live item is fetched only when hasNewHtml passes; otherwise the info dialog
				// opens at once with empty metadata.
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						this.gettingTrackInfo = item;
						MetadataTask2 streamTask = new MetadataTask2(new Audio612576StreamInfoListener(this, item));
						// Kept in trackInfoTask so cancelling the progress dialog or destroying
						// the activity can cancel it.
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.gettingTrackInfo = item;
				TrackInfoCallback listener = new Audio612576TrackInfoListener(this, item);
				// Assets are read locally through an AssetFileDescriptor; other items go to
				// StreamInfoTask with their uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist's folder when it is non-empty. Example:
						// folder audio and uri a.mp3 open audio/a.mp3.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Audio612576TrackInfoWithoutTags(this, item));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Posted, so the dialog is removed after this preparation call has returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sub;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Finishes a storage permission request: codes 1, 2 and 3 set the pending track as sound type
	 * 1, 2 or 4 when the first result is 0, PERMISSION_GRANTED. The pending fields are cleared for
	 * every request code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED starts a new expansion and SAVED a load with the one-day
	 * age; any other status starts nothing.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio612576_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                enqueuePlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Records that a configuration change is retaining the instance; onPause clears the flag
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves what onCreate restores: the track-info fields and scroll offset, the refresh state,
	 * expandability and the title. The scroll offset is saved only while the info dialog is
	 * showing; otherwise none is saved and onCreate restores 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio and cache services unless they are bound or binding, and registers the four
	 * receivers unless already registered, so repeated starts add no duplicates. updatePlayerUi
	 * then draws the controls from whatever state is known so far.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
		// bindPending stops a second bindService before onServiceConnected arrives; onStop clears
		// both flags.
		if (!serviceBound && !bindPending) {
            bindPending = true;
            intent = new Intent("com.lorrerel.klash.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.klash.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.klash.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.lorrerel.klash.Audio612576.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter3);
            }
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter4 = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter4.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter4.addAction(AudioCacheService.BROADCAST_DELETED);
            filter4.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter4);
        }
        updatePlayerUi();
    }

	/**
	 * Releases what onStart acquired: an expandable playlist is saved first, the sync task is
	 * cancelled, both services are unbound, and all receivers are unregistered. View references
	 * are dropped so they are looked up again, and the spinner is stopped.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity goes to the background, unless the
        // manager is already saving or expanding it.
        if (playlistExpandable && !Audio612576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for onServiceConnected is released too, because bindService has
        // already registered the connection.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

	/**
	 * Receives the toolbar swatch colors: a vibrant color other than -1 becomes the controls bar
	 * background, and the primary color goes to applyThemeColors, where -1 means take it from the
	 * theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
        // The int cast picks the layout-resource overload of setContentView.
        setContentView((int) R.layout.audio_main);
    }

}
