/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles, and a per-track context menu. Playback is delegated to a bound AudioService, and
 * offline copies are delegated to a bound AudioCacheService. When the track list is expandable, a
 * background Audio612575_PlaylistManager service loads or expands it and answers with local
 * broadcasts. Without that, the playlist is built at once from resource arrays. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the local playlist and the service's
 * playlist. onStart binds both services and registers the receivers, and onStop saves the playlist
 * and undoes that work.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * track-menu listener. refreshList passes this instance to the PlaylistAdapter constructor for
 * those roles.
 */
public class Audio612575 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.TrackMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio612575_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Only the return from the system write-settings screen is handled here. If write access is
	 * now granted and a ringtone request was parked in pendingRequestCode and pendingItemIndex,
	 * the chain continues to the storage-permission step with those values. If access is still
	 * missing, the parked request is dropped. Every result is then passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// -1 in either field means nothing is parked. An example is a return from the
				// settings screen that was opened by something other than
				// requestWriteSettingsPermission.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 no runtime check exists for system-settings writes, so true is returned. From
	 * API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * First step of the two-step chain used by the ringtone, notification and alarm menu entries.
	 * The request code and track index are parked in fields because they must survive the trip to
	 * the system settings screen. The positive button opens that screen, and its answer arrives in
	 * onActivityResult under REQUEST_WRITE_SETTINGS. The negative button, any other button and a
	 * cancel all clear the parked request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry, not on the general list.
							intent.setData(Uri.parse("package:com.lorrerel.klash"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Second step of the chain. The request is parked first, so every later branch can read
	 * pendingItemIndex. With storage access already granted, the item is handed straight to
	 * setRingtoneFromItem and the parked request is cleared. For example, a ringtone request for
	 * track 4 calls setRingtoneFromItem(4, TYPE_RINGTONE). Without storage access, the system
	 * prompt is shown, preceded by a confirm dialog when a rationale is due. The answer then comes
	 * back through onRequestPermissionsResult.
	 */
	private void requestStoragePermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		boolean havePermission = false;
		int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED)
		{
			havePermission = true;
		}
		if (!havePermission)
		{
			// The rationale dialog is shown only when the system reports one is due. Its OK button
			// then issues the same system request as the direct branch below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String title = getString(R.string.file_save_permission_request);
				showConfirmDialog(title,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode holds the same value as requestCode,
									// because it was stored at the top of this method.
									ActivityCompat.requestPermissions(Audio612575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
				// Both early returns leave the parked request in place, because
				// onRequestPermissionsResult still needs the track index once the user answers.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_AUDIO_ALARM_PERMISSIONS:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				case REQUEST_AUDIO_NOTIFICATION_PERMISSIONS:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_AUDIO_RINGTONE_PERMISSIONS:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
		}
		// Reached only on the already-granted path. A request code outside the three ringtone
		// kinds is cleared here without any action.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * One click listener serves both buttons, so callers tell OK from Cancel by the button
	 * constant they receive. The cancel listener covers a dismissal by back or by touching
	 * outside, which reaches neither button.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create()
			.show();
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file, with an age limit in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * which PlaylistManagerReceiver handles. onCreate passes 0 while track info is shown or being
	 * fetched, and one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.lorrerel.klash.Audio612575.PlaylistManager.action.LOAD", null, this, Audio612575_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612575_playlist.json");
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * For the three ringtone request codes, the parked track index is acted on only when the first
	 * grant result is PERMISSION_GRANTED. A denial does nothing, and so does a cancelled prompt,
	 * which returns an empty array. Other codes go to the superclass. The parked request is
	 * cleared in every case, so a later request starts fresh.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int setType;
		switch (requestCode)
		{
			case REQUEST_AUDIO_ALARM_PERMISSIONS:
				setType = RingtoneManager.TYPE_ALARM;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, setType);
				}
				break;
			case REQUEST_AUDIO_NOTIFICATION_PERMISSIONS:
				setType = RingtoneManager.TYPE_NOTIFICATION;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, setType);
				}
				break;
			case REQUEST_AUDIO_RINGTONE_PERMISSIONS:
				setType = RingtoneManager.TYPE_RINGTONE;
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, setType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Dispatches by view id. Play hands this activity's playlist to the service, resets startIndex
	 * and sends the play action with the current track index. Pause and stop just send their
	 * actions. Prev and next drive the service only when it is already playing this same playlist.
	 * Otherwise they move the local cursor and redraw the list, so the choice is kept for the next
	 * press of play. Every branch that needs the service does nothing while it is unbound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// With no playlist yet, index 0 is sent. With a playlist, its current
						// index is sent, so play resumes at the last selected row.
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
						startService(intent);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// isPlayingCurrentPlaylist returns true only when audioService is non-null, so
					// the dereference here cannot meet a null service.
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// The toggle has two states. SEQUENTIAL switches to SHUFFLE, and any other mode
				// switches back to SEQUENTIAL, each with a short toast.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
						);
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
						);
					}
				}
					break;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing
				// the matching message each time.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
							);
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
							);
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
							);
							break;
					}
				}
					break;
			}
		}
	}

	/**
	 * The share item is forced into the action bar while sharing is enabled, and removed
	 * otherwise. The refresh item exists only while needRefresh is set, which happens for
	 * expandable playlists. Its MenuItem is kept so showRefreshAction and hideRefreshAction can
	 * later swap a spinner in and out.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed was remembered in progressWhenReady. It
			// is applied now that the refresh item can be found.
			if (progressWhenReady)
			{
				showRefreshAction();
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
	 * handled starts true, and cases that leave it false also pass the item to the superclass. The
	 * shuffle entries change the mode and still fall through to the superclass. The repeat entries
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = true;
		switch (id)
		{
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
			{
				// Refresh first stores the list position and current track, then asks the playlist
				// manager to rebuild the list from the resource arrays.
				savePlaybackPrefs();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The share text comes from the service when it holds a track: its now-playing text
			// wrapped in listening_to, followed by a space and the current item's URI when the
			// item has one. Otherwise it comes from the local playlist's current item through
			// describeTrack. If both are empty, the text names the app instead.
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is excluded so that the share text never says it is
					// listening to "no track".
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
			}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year) uri" with missing parts dropped, wrapped in the
	 * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
	 * (Band, 1999)"; only a year gives "Song (1999)". With no title the URI stands alone, without
	 * details or a second URI; with neither, or a null item, an empty string is returned.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			trackName = item.title;
			if (trackName == null || trackName.length() <= 0)
			{
				trackName = item.uri;
				if (trackName != null && trackName.length() > 0)
				{
					trackName = item.uri;
				}
				else
				{
					trackName = "";
				}
			}
			else
			{
				String albumName = item.album;
				String artistName = item.artist;
				String yearName = item.year;

				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasYear = (yearName != null && yearName.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackName += " (";
					if (hasAlbum)
					{
						trackName += albumName;
						if (hasArtist)
						{
							trackName += ", " + artistName;
						}
						if (hasYear)
						{
							trackName += ", " + yearName;
						}
					}
					else
					{
						if (!hasArtist)
						{
							if (hasYear)
							{
								trackName += yearName;
							}
						}
						else
						{
							trackName += artistName;
							if (hasYear)
							{
								trackName += ", " + yearName;
							}
						}
					}
					trackName += ")";
				}
				// hasUrl decides whether the URI follows, separated by a space.
				if (item.hasUrl())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
		}
		// An empty result is returned unwrapped, so callers can test its length and substitute the
		// app-name text instead.
		trackName = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
		return trackName;
	}

	/**
	 * Negative indexes are ignored. Any other tapped row starts playback at that index through
	 * playTrack.
	 */
	@Override
	public void onItemClick(int i)
	{
		if (i < 0)
		{
			return;
		}
		playTrack(i);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index, and its group id names the action.
	 * onContextItemSelected reads both back. The ringtone entry appears only on devices with a
	 * phone radio, and no entries are added for an invalid index or a missing playlist.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhone())
			{
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist index it applies to. A case
	 * that breaks out of the switch still reaches the final return true, so every known group
	 * reports the selection as handled. Only unknown groups, and an item id of -1, go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// The track is parked in pendingTrackItem and the progress dialog is shown.
				// onPrepareDialog for that dialog then starts the actual metadata fetch.
				case CONTEXT_MENU_INFO:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							trackItem.type.isLive();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case CONTEXT_MENU_RINGTONE:
					// The ringtone, notification and alarm entries all use the same chain.
					// Write-settings access is requested first when it is missing, then storage
					// access, and only then does setRingtoneFromItem run.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_AUDIO_RINGTONE_PERMISSIONS, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_AUDIO_RINGTONE_PERMISSIONS, id);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_AUDIO_NOTIFICATION_PERMISSIONS, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_AUDIO_NOTIFICATION_PERMISSIONS, id);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_AUDIO_ALARM_PERMISSIONS, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_AUDIO_ALARM_PERMISSIONS, id);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_SHARE:
				{
					// Builds a plain-text send intent for the chosen track. It toasts instead when
					// there is no playlist or the item is missing.
					if (shareMenuEnabled)
					{
						String shareText = "";
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(id);
							if (item2 != null)
							{
								shareText = describeTrack(item2);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				}
				// Play and queue behave the same here: both start playback at the chosen index.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_QUEUE:
					playTrack(id);
					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Only cacheable, non-live tracks can be downloaded. A PendingIntent that would
				// start AudioService on this track is built first. The cache service receives it
				// with the URI and autoplay set to true.
				case CONTEXT_MENU_DOWNLOAD:
					if (this.playlist != null)
					{
						AudioItem trackItem = this.playlist.getItem(id);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive())
						{
							String uri = trackItem.uri;
							// The play PendingIntent uses a fresh request code. PendingIntents
							// that differ only in extras would otherwise match an earlier one and
							// reuse it instead of carrying this track's index.
							int cacheRequestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							final String itemTitle = trackItem.title;
							Intent playIntent = new Intent("com.lorrerel.klash.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_MANAGER_PREFIX", Audio612575_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.lorrerel.klash.extra.TITLE", itemTitle);
							}
							// The play intent carries the playlist id, the manager's action
							// prefix and a PendingIntent that loads the saved playlist file.
							Intent loadIntent = Audio612575_PlaylistManager.createLoadIntent(this, "Audio612575_playlist.json");
							// The load PendingIntent also gets its own fresh request code, for the
							// same reason. FLAG_IMMUTABLE keeps whoever fires it from changing its
							// extras.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
							playIntent.putExtra("com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent playPendingIntent = PendingIntent.getService(this, cacheRequestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null)
							{
								// When the cache service is bound it is called directly. Otherwise
								// the same request is sent as a started-service intent with the
								// DOWNLOAD action, the URI, autoplay and the play PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(uri, false, true, playPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", uri);
									downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;
				// Same filter as the download entry, but the file is only stored: no PendingIntent
				// is built and autoplay is false.
				case CONTEXT_MENU_CACHE_ONLY:
					if (this.playlist != null)
					{
						AudioItem trackItem = this.playlist.getItem(id);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive())
						{
							String uri = trackItem.uri;

							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.lorrerel.klash.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.lorrerel.klash.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				// Cancelling needs a bound cache service. Without one the case falls out of the
				// switch with no effect.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (this.playlist != null && audioCacheService != null)
					{
						AudioItem trackItem = this.playlist.getItem(id);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							audioCacheService.cancelDownload(uri);
							return true;
						}
					}
					break;
				// Deletion of the cached copy goes through the bound service if present, or else
				// through a started-service intent with the DELETE action.
				case CONTEXT_MENU_DELETE:
					if (this.playlist != null)
					{
						AudioItem trackItem = this.playlist.getItem(id);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.lorrerel.klash.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lorrerel.klash.extra.FROM_URI", uri);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				case CONTEXT_MENU_PAUSE:
				{
					// Pause and stop act only when the service holds this same playlist and
					// isCurrentIndex(id) allows it; startIndex and the pending start are reset
					// before the intent.
					boolean isSamePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist)
					{
						boolean handled = false;
						boolean canPause = playlist.isCurrentIndex(id);
						if (canPause)
						{
							handled = true;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						if (handled)
						{
							return true;
						}
					}
					break;
				}
				case CONTEXT_MENU_STOP:
				{
					boolean isSamePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist)
					{
						boolean handled = false;
						boolean canStop = playlist.isCurrentIndex(id);
						if (canStop)
						{
							handled = true;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						if (handled)
						{
							return true;
						}
					}
					break;
				}
				// When the service is playing exactly this track of this playlist, playback seeks
				// to 0 and the stored progress is also reset. For any other track, only the stored
				// progress in the cache service is zeroed, which needs that service to be bound.
				// The list is redrawn only when one of those happened.
				case CONTEXT_MENU_RESTART:
				{
					if (audioService != null && playlist != null)
					{
						boolean handled = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							handled = true;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(id), 0);
							}
						}
						else if (audioCacheService != null)
						{
							handled = true;
							audioCacheService.updateProgress(playlist.getUri(id), 0);
						}
						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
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
	 * Setup order matters. The controls stub is inflated and the buttons are wired before any
	 * state is applied. The recycler and its layout manager exist before refreshList can run, and
	 * saved state is restored before the playlist source is chosen, because that choice reads
	 * showingTrackInfo and the restored fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio612575_activity_title);

		// The ViewStub is replaced by the music_controls layout. NO_ID as the inflated id leaves
		// the layout root with the id given in its own layout file.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields are cached so updatePlayPauseButtons can reuse them without another
		// findViewById call.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppInfo.getAppNameId(this);
		}
		boolean startingMetadataFetch = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_lastBad7Html);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A fetch that was running when state was saved is picked up again. Managed dialogs
			// are restored by the framework, which calls onPrepareDialog again, and that restarts
			// the fetch from the restored pendingTrackItem. It also forces a playlist load with no
			// age limit.
			startingMetadataFetch = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity, for
		// example on rotation, does not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, for example after a rotation mid-load,
		// no second request is sent. The playlist stays null until the manager's broadcast
		// arrives. The flags are recomputed only on a fresh start, because otherwise they were
		// just restored.
		if (Audio612575_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612575_track_types, R.array.Audio612575_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio612575_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			// For an expandable playlist the saved file is loaded. A max age of 0 is passed while
			// track info is involved, otherwise 24*60*60*1000 = 86,400,000 ms, which is one day.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612575_track_types, R.array.Audio612575_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist((showingTrackInfo || startingMetadataFetch) ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// A non-expandable playlist is built on the spot from four parallel resource
				// arrays: files, titles, descriptions and types. It takes the persisted shuffle
				// and repeat modes and is shown right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio612575/playlist_1055539_841869_612575";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio612575_track_files, R.array.Audio612575_track_titles, R.array.Audio612575_track_descriptions, R.array.Audio612575_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		// Hardware volume keys on this screen adjust the music stream, not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the active color from the toolbar theme, because no
		// toolbar color is known yet.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Marks that the activity is being kept across a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates the two managed dialogs. The info dialog inflates its view into trackInfoView, which
	 * onPrepareDialog fills, and closing it by OK or cancel clears showingTrackInfo so it is not
	 * restored again. Cancelling the progress dialog stops any running fetch task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				final Context context = this;
				LayoutInflater inflater = LayoutInflater.from(context);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							// removeDialog discards the managed instance, so the framework does
							// not restore it with the activity's state later.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every display of a managed dialog. For the info dialog, each optional section
	 * (artist, album, year, stream details, description) hides its heading, divider and text when
	 * its string is null or empty, and shows them otherwise. The title falls back to
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog's view has been
								// laid out. Scrolling before layout would have no content height
								// to move within.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			// Starts the fetch for the parked track. Live tracks get MetadataTask2, unless their
			// URI equals lastBadHtml, in which case empty info is shown at once. Asset tracks get
			// AssetInfoTask on a file descriptor from the app's assets. Other tracks get
			// StreamInfoTask on their URI. The task is kept in metadataTask so a cancel or
			// onDestroy can stop it.
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackItem != null)
				{
					final AudioItem item = pendingTrackItem;
					if (item.type.isLive())
					{
						if (isDifferentFromLastHtml(item.uri))
						{
							pendingTrackItem = item;
							MetadataTask2 metadataFetch = new MetadataTask2(new Audio612575StreamInfoListener(this, item));
							metadataTask = metadataFetch;
							metadataFetch.execute(item.uri);
						}
						else
						{
							TrackInfo2 emptyInfo = TrackInfo2.empty();
							showTrackInfo(item, emptyInfo);
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoCallback listener = new Audio612575TrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetFetch = new AssetInfoTask(listener);
							metadataTask = assetFetch;
							try
							{
								String assetFileName = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName))
								{
									// Assets live under the playlist's folder when it has one. For
									// example, folder "music" and URI "a.mp3" give the path
									// "music/a.mp3".
									assetFileName = folderName + "/" + assetFileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								assetFetch.execute(afd);
							}
							catch (IOException ex)
							{
								// When the asset cannot be opened, the fetch is abandoned and the
								// item is posted to Audio612575TrackInfoWithoutTags instead.
								ex.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Audio612575TrackInfoWithoutTags(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask streamFetch = new StreamInfoTask(listener);
							metadataTask = streamFetch;
							streamFetch.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					// With nothing to fetch, the dialog is removed on a later loop pass instead of
					// during its own preparation.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	/**
	 * Package-visible so the info listeners can deliver results. The fields are cleared at once,
	 * and the view work is posted to handler, which was created on the main thread along with the
	 * activity. The progress dialog is then replaced by the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result)
	{
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String eol = System.getProperty("line.separator");
					String info;
					// With a real result, the title gains two line breaks and the stream title
					// when one exists. The info text has five lines: online or offline by whether
					// status is nonzero, current and unique listeners, peak listeners, maximum
					// listeners and bitrate.
					if (result != null && result != TrackInfo2.empty())
					{
						if (result.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title + eol + eol + result.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						info = "";
					}
					trackInfoShoutcast = info;
					// The tag fields are blanked so onPrepareDialog hides those sections for this
					// kind of result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null URI that differs from lastBadHtml. While lastBadHtml is
	 * null, any non-null URI counts as different.
	 */
	private boolean isDifferentFromLastHtml(String trackUri)
	{
		String lastUri = lastBadHtml;
		boolean different = (trackUri != null && !trackUri.equals(lastUri));
		return different;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
	 * menu opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS maps to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = null;
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subItem = subMenu.findItem(resId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subItem = subMenu.findItem(resId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stops a running metadata fetch and the blink timer, and drops the track and service
	 * references before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// The list position and current track are stored every time the activity leaves the
		// foreground, so refreshList can scroll back to them.
		super.onPause();
		savePlaybackPrefs();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The info dialog's scroll offset is read from its live view only while that dialog is
	 * showing. Otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null)
		{
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		state.putString(STATE_lastBad7Html, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH, needRefresh);
		state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * The player type is read from preferences on each start. AudioService is bound once per
	 * start: bindRequested blocks a second bind while the first connection has not yet arrived.
	 * Each of the four local receivers is registered only if its field is null, and onStop nulls
	 * those fields again. The final updatePlaybackControls shows disabled controls until the
	 * service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.lorrerel.klash.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.klash.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.klash.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (!audioCacheBound)
		{
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		updatePlaybackControls();
	}

	/**
	 * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. The cache sync is cancelled, both services are unbound and all receivers are
	 * removed. The cached title and seek bar views are dropped, so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio612575_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding is done even when only a bind was requested, because bindService registered
		// the connection before onServiceConnected ran.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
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
		hideRefreshAction();
	}

	/**
	 * Only expandable playlists react. If the manager last expanded the list, it is expanded
	 * again. If it last saved it, the file is reloaded with a one-day age limit. Other statuses
	 * change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio612575_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, so the manager has it available when it handles the request.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lorrerel.klash.Audio612575.PlaylistManager.action.SAVE", null, this, Audio612575_PlaylistManager.class);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612575_playlist.json");
		Audio612575_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Writes the first fully visible row, the player state and the current track index to this
	 * activity's private preferences. NO_POSITION, reported when no row is fully visible, is
	 * stored as 0.
	 */
	private void savePlaybackPrefs()
	{
		if (layoutManager != null)
		{
			int listIndexTop = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndexTop == RecyclerView.NO_POSITION)
			{
				listIndexTop = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
			if (editor != null)
			{
				editor.putInt("listIndex", listIndexTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Shows a spinner on the refresh item if the menu exists. Otherwise it sets progressWhenReady
	 * so onCreateOptionsMenu can show the spinner later.
	 */
	void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Gives the manager an empty playlist with this list's id and the persisted modes, plus the
	 * resource ids of the four track arrays and the file name. SAVE_AFTER_EXPANDING is set to
	 * true. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorrerel.klash.Audio612575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612575_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio612575/playlist_1055539_841869_612575";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Playlist currentPlaylist = builder.build();
		Audio612575_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612575_track_files);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612575_track_titles);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612575_track_descriptions);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612575_track_types);
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.FILENAME", "Audio612575_playlist.json");
		intent.putExtra("com.lorrerel.klash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this activity's
	 * playlist. It is false when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			return (playlist != null && playlist.isSameAs(audioServicePlaylist));
		}
		return false;
	}

	private boolean cachedFileExists(String path)
	{
		// False when the cache service is unbound or the path is empty. Otherwise the path is
		// resolved by the service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

	// Brings the service's playlist in line with a newly loaded one and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.seedRandom();
				// The service's cursor is carried over only when its order differs from the local
				// list. If the service holds an unrelated playlist, it is left untouched. The
				// service's index is kept when its item still matches the track being played.
				// Otherwise the played track is searched in the new list, first by item and then
				// by URI. For example, a track at service index 3 that sits at index 7 in the new
				// list makes 7 current.
				if (!servicePlaylist.hasSameOrder(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's player state, so the rows show the right
				// playing or paused mark.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void resetProgress()
	{
		// Resets both the seek bar and the current-time text to zero after a stop.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		// The blink timer toggles the current-time text while paused. This only starts it.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	void stopBlinking()
	{
		// Also forces the time text visible, because the timer may have stopped on an invisible
		// tick.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the stored row. A pending autoplay starts only when the service is stopped, or paused on
	 * another playlist, so an existing session is not interrupted. The autoplay flags are cleared
	 * either way, so autoplay is tried once.
	 */
	void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612575));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndexTop = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndexTop);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int index)
	{
		// The local cursor is moved even when the service is unbound, so the row stays selected.
		// Nothing plays unless the adapter has an item at the index and the service exists.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorrerel.klash.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view lets updatePlaybackControls take the new title
				// from the service.
				trackTitleView = null;
				// When the service is not bound yet, the play intent is reused to bind it.
				// onServiceConnected then updates the controls.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackControls();
				}
			}
		}
	}

	/**
	 * The controls are live only while the service plays this playlist. A missing position or
	 * duration of -1 is shown as "0:00". While playing, progressRunnable is scheduled every 1000
	 * ms. In every other state the bar is disabled, everything is zeroed, the title shows no_track
	 * and the rows are redrawn.
	 */
	private void updatePlaybackControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				final boolean hasItem = audioService.hasTrack();
				if (hasItem)
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no view is cached, no text was
					// set, or the placeholder is shown. Text that a broadcast already set is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					String timeText;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(durationText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only drags by the user move playback, and only while the service
							// still plays this playlist. The time label follows the thumb in
							// either case.
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									String timeText = TimeFormatter.format(progress);
									setCurrentTimeText(timeText);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of the two buttons is visible. Pause shows only while playing this same
		// playlist.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText mirrors the label and is saved with the instance state, so a recreated activity
	 * shows the same line.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * A named preferences file rather than the activity's own, holding the shuffle and repeat
	 * modes under PREF_AUDIO_LIST_MODE and PREF_REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.lorrerel.klash.AudioActivity", MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Turning shuffle on reshuffles the local playlist at once. Turning it off only changes
		// the mode.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's list gets the same mode; it is reshuffled only when isSameContent reports
		// a difference from the local list.
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					boolean different = (playlist != null) ? !servicePlaylist.isSameContent(playlist) : true;
					if (different)
					{
						servicePlaylist.shuffle();
					}
				}
			}
		}
		// The indicator, the stored preference and the optional toast follow whether or not any
		// playlist existed.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null)
		{
			editor.putString(PREF_AUDIO_LIST_MODE, shuffleMode.name());
			editor.commit();
		}
		if (message != null && message.length() > 0)
		{
			toast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to the active color. The other
	 * modes reset the icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
	 * and differ only by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			switch (mode)
			{
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The stored name wins, defaulting to SEQUENTIAL when none is stored. The playlist or the
	 * service is consulted only when no preferences object is returned. Enum valueOf throws for a
	 * stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_AUDIO_LIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The service is updated first, then the local playlist, the indicator and the stored
	 * preference. Either playlist may be missing without stopping the others.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null)
		{
			editor.putString(PREF_REPEAT_MODE, repeatMode.name());
			editor.commit();
		}
		if (message != null && message.length() > 0)
		{
			toast(message);
		}
	}

	/**
	 * Background pass that brings each track's cache entry in line with the disk and the player.
	 * It returns a Boolean saying whether anything changed, and onPostExecute then redraws the
	 * list. With a service present, the entry of the track being played also gets its live state,
	 * and entries still marked as playing elsewhere are set to stopped.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads all of its state through this
		 * reference. syncCache does this.
		 */
		Audio612575 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService currentService = activity.audioService;
			boolean contentChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean allowAutoCache = CachePrefs.isCacheEnabled();
				boolean allowAutoQueue = CachePrefs.isAutoDownloadEnabled();
				if (currentService != null)
				{
					boolean isSamePlaylist = currentPlaylist.isSameAs(currentService.getPlaylist());
					// When the service plays another playlist, every item is compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem currentItem = isSamePlaylist ? currentService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean matchesCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved)
								{
									// With caching disabled, pathExists is false, so the saved
									// flag is cleared even if the file is still on disk.
									boolean pathExists = allowAutoCache && activity.cachedFileExists(cacheItem.path);
									if (!pathExists)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										contentChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry finished downloading but not yet marked saved
									// becomes saved when its file exists. Otherwise it is reset to
									// NONE. Either way the list needs a redraw.
									boolean pathExists = allowAutoCache && activity.cachedFileExists(cacheItem.path);
									if (pathExists)
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									contentChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download allowed, a QUEUED entry for a cacheable,
								// non-live track is started here.
								if (allowAutoQueue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !matchesCurrent))
								{
									// A row still marked as playing or streaming is set to STOPPED
									// when it is not the service's current track.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									contentChanged = true;
								}
							}
							if (isSamePlaylist && matchesCurrent)
							{
								CacheItem.CacheState newState;
								if (currentService.isPlaying())
								{
									newState = currentService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A stopped player leaves the current track's state as it is
									// and moves on to the next item.
									if (!currentService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								contentChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved and downloaded file checks run. Playing
					// states are not touched.
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.saved)
								{
									boolean pathExists = allowAutoCache && activity.cachedFileExists(cacheItem.path);
									if (!pathExists)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										contentChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean pathExists = allowAutoCache && activity.cachedFileExists(cacheItem.path);
									if (pathExists)
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									contentChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(contentChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean contentChanged = (Boolean)result;
			// A task cancelled by onStop returns here without redrawing.
			if (!isCancelled() && contentChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value. Callers
	 * pass only the three request kinds.
	 */
	private String getSetTypeLabel(int setType)
	{
		int resId;
		switch (setType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setType);
		}
		return getString(resId);
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index, a non-live track, and
	 * a phone radio when the type is a ringtone. Each failure gets its own toast. If all pass,
	 * SetRingtoneService receives the item, the playlist folder and the type. Its answer arrives
	 * as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int setType)
	{
		boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (storageMounted)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					boolean live = item.type.isLive();
					if (live)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhone() && setType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lorrerel.klash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lorrerel.klash.SetRingtoneService.RINGTONE_TYPE", setType);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhone()
	{
		// Defaults to true, so a missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
		// gives false.
		boolean hasPhone = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telMgr != null)
		{
			int phoneType = telMgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the message rather than queueing
	 * several toasts.
	 */
	private void toast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the toolbar has no color, and the controls panel keeps its background.
	 * The title text color goes on to applyThemeColors, where -1 again means the theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
			if (panel != null)
			{
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * The active color comes from the toolbar theme's text color or from the given value. The
	 * inactive color is derived from the theme and the active color, and equals the active color
	 * when the theme attribute is missing. Transport buttons and time texts get the active color.
	 * Shuffle and repeat start inactive until updateModeIndicators re-tints them.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleRes != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, styleRes));
			}
		}
		else
		{
			activeColor = defaultColor;
		}
		inactiveColor = activeColor;
		int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleRes != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, styleRes), activeColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 until onCreate fills it. It is passed to AppInfo.getAppName when share text falls back to
	 * the app name.
	 */
	int accentColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Requests playback of track 0 once the service and playlist are both ready. refreshList and
	 * onServiceConnected clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. It is cleared after its first use.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when a spinner was wanted before the refresh menu item existed.
	 */
	private boolean progressWhenReady;
	/**
	 * True for expandable playlists, and keeps the refresh item in the options menu.
	 */
	private boolean needRefresh;

	private static boolean enabled = true;
	/**
	 * A ringtone request parked across the permission screens. -1 in either field means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private Toast toast = null;

	/**
	 * Request codes for permission prompts, plus 50 for the write-settings activity result. The
	 * ringtone values share numbers with the context-menu groups, but the two sets are used in
	 * separate places.
	 */
	private static final int REQUEST_AUDIO_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_AUDIO_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_AUDIO_ALARM_PERMISSIONS = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Group ids for the track context menu. The item id in each entry carries the track index.
	 */
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_QUEUE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_CACHE_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;

	/**
	 * Ids for the managed dialogs created in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys for the saved instance state read back in onCreate.
	 */
	private static final String STATE_lastBad7Html = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String PREF_AUDIO_LIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The running fetch, if any, kept so a cancel or onDestroy can stop it.
	 */
	MetadataTask metadataTask;

	/**
	 * Created with the activity on the main thread, so posted runnables touch views on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * serviceBound is set once the connection arrives. bindRequested covers the time between
	 * bindService and that moment.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Volatile, so a value written from another thread is seen by isDifferentFromLastHtml.
	 */
	volatile String lastBadHtml;

	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
	private boolean shareActionEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean playlistExpandable;

	private Playlist playlist;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched. It is saved across recreation so the fetch can
	 * restart.
	 */
	AudioItem pendingTrackItem;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private AudioCacheService audioCacheService;
	private CacheTaskHolder audioCacheConnectionHolder;
	private View trackInfoView;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;

	private int displayRotation = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean audioCacheBound;

	private AudioService audioService;

	/**
	 * On connect, the service is stored and the controls are refreshed, with blinking if it is
	 * paused on this playlist. If the service already holds this same non-empty playlist, the
	 * activity adopts the service's instance so both share one cursor. If the service's playlist
	 * is null or empty, the service gets the activity's playlist. A different non-empty playlist
	 * is left as is. Any pending autoplay runs afterwards.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackControls();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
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
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file, the per-screen file is
	 * merged into it, and a cache sync is started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio612575_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			audioCacheConnectionHolder = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, which makes it blink
	 * while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Registered for the cache service's status-change, downloaded and deleted broadcasts.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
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
		// The task is kept in cacheSyncTask so onStop can cancel it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Handles the player's state, position, now-playing text and error broadcasts.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Those things happen only when the playlist in this activity is the same as the one playing:
			boolean isSamePlaylist = isPlayingCurrentPlaylist();
			if (!isSamePlaylist)
			{
				return;
			}
			if ("com.lorrerel.klash.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.lorrerel.klash.extra.STATE");
				intent.getIntExtra("com.lorrerel.klash.extra.PLAYER_TYPE", 0);
				// The state arrives by name, and valueOf maps it back to the enum constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stale title is blanked on stop. The no_track placeholder is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
					{
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Preparing:
						if (audioService != null)
						{
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the rows, so the playing mark follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorrerel.klash.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.lorrerel.klash.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.lorrerel.klash.extra.NOW_PLAYING_TEXT");
				// An empty title shows the placeholder. While stopped, a non-placeholder label is
				// blanked instead of being replaced with the new text.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.lorrerel.klash.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.lorrerel.klash.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms only while the service is playing. Once paused or stopped the
	 * loop ends, and updatePlaybackControls starts it again on the next play.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					String timeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Registered for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean setAction = "com.lorrerel.klash.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!setAction)
			{
				// No action is taken for either broadcast.
				"com.lorrerel.klash.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, bring the
	 * service in line and refresh the list and indicators. Only LOADED saves the list again.
	 * EXPANDED hides the spinner instead, since the expand request already asked the manager to
	 * save. NOT_LOADED starts an expansion. Among errors, only ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded)
			{
				// Computed before the playlist field is replaced. It is true only when a service
				// is bound and holds either no playlist or the same one as before. For example, a
				// service playing a different playlist gives false, and that service is not handed
				// the new list.
				boolean sameAudioService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio612575_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (sameAudioService)
					{
						// Use the updated playlist in the service instance:
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The controls are refreshed after the swap, because the list the service
					// plays may now count as this activity's list.
					updatePlaybackControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			if ("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as for LOADED: it is read before the playlist field changes.
				boolean sameAudioService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio612575_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (sameAudioService)
					{
						// Use the updated playlist in the service instance:
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			boolean saved = "com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			if (!saved && "com.lorrerel.klash.Audio612575.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stateText = intent.getStringExtra("com.lorrerel.klash.PlaylistManager.extra.STATUS");
				if (stateText != null)
				{
					// The status arrives by name, and valueOf maps it back to the enum constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateText);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
