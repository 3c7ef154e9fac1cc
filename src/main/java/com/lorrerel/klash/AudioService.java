package com.lorrerel.klash;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of the Playlist that the screens hand it through MediaPlayer. The
 * screens bind it (ServiceBinder) to read its state and send it the PLAY, PAUSE, STOP, PREV and
 * NEXT actions; it tells them what happens through local broadcasts. While playing it is a
 * foreground service with a notification showing the now-playing text.
 */
public class AudioService extends Service
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY  = "com.lorrerel.klash.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lorrerel.klash.audio.action.PAUSE";
    static final String ACTION_STOP  = "com.lorrerel.klash.audio.action.STOP";
    static final String ACTION_PREV  = "com.lorrerel.klash.audio.action.PREV";
    static final String ACTION_NEXT  = "com.lorrerel.klash.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX         = "com.lorrerel.klash.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE         = "com.lorrerel.klash.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID         = "com.lorrerel.klash.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE               = "com.lorrerel.klash.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorrerel.klash.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE               = "com.lorrerel.klash.extra.STATE";
    static final String EXTRA_SEEK_POSITION       = "com.lorrerel.klash.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT    = "com.lorrerel.klash.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE       = "com.lorrerel.klash.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED            = "com.lorrerel.klash.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED         = "com.lorrerel.klash.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorrerel.klash.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED            = "com.lorrerel.klash.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR                    = "com.lorrerel.klash.broadcast.ERROR";

    /** The cache file that every screen makes AudioCacheService's current one. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int    NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /**
     * The track to start, and whether to start it, once the playlist that a PLAY intent named
     * arrives through its load intent. A screen that hands the service a playlist clears both.
     */
    public int startIndex;
    private boolean autoStart;
    private String  pendingPlaylistId;
    private String  pendingTitle;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Handler               handler;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer           player;
    private PlayerState           state = PlayerState.Stopped;
    private Playlist              playlist;
    /** The track in the player; the playlist's index may already point elsewhere. */
    private AudioItem             currentItem;
    private boolean               playingFromCache;
    private int                   playerType;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        handler.removeCallbacksAndMessages(null);
        saveProgress();
        if (player != null)
        {
            player.release();
            player = null;
        }
        if (state != PlayerState.Stopped)
        {
            setState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent == null ? null : intent.getAction();
        if (action != null)
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action))
            {
                handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause();
            }
            else if (ACTION_STOP.equals(action))
            {
                stop();
            }
            else if (ACTION_PREV.equals(action))
            {
                if (playlist != null)
                {
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
            }
            else if (ACTION_NEXT.equals(action))
            {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the player holds a track: preparing, playing or paused.
     */
    public boolean hasTrack()
    {
        return state != PlayerState.Stopped && currentItem != null;
    }

    /**
     * The track last put in the player (kept after a stop); null before the first.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * A live stream, or a remote file that is not played from its offline copy.
     */
    public boolean isStreaming()
    {
        return currentItem != null && (currentItem.type.isLive() || (!currentItem.isAsset() && !playingFromCache));
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service a playlist; the one it held before is no longer played by it.
     */
    public void setPlaylist(Playlist newList)
    {
        if (playlist != null && playlist != newList && !playlist.isSameAs(newList))
        {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newList;
        if (newList != null && hasTrack() && newList.indexOf(currentItem) != -1)
        {
            newList.playerState = state;
        }
    }

    /**
     * Whether the track startIndex starts when the playlist awaited by a PLAY intent arrives.
     */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The track's length in milliseconds; -1 when no track is prepared.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The position in the track in milliseconds; -1 when no track is prepared.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track; POSITION_CHANGED follows when the seek is done.
     */
    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
        }
    }

    public static void onPlaylistLoaded(Playlist loaded)
    {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded)
    {
        handOver(expanded);
    }

    /**
     * The managers call from their worker thread; the service takes the playlist on the main
     * thread.
     */
    private static void handOver(final Playlist newList)
    {
        final AudioService service = instance;
        if (service != null && newList != null)
        {
            service.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (instance == service)
                        {
                            service.takeOver(newList);
                        }
                    }
                });
        }
    }

    /**
     * A newly loaded or expanded playlist: it starts the track that a PLAY intent waits for, or
     * replaces the held playlist of the same id, staying on the current track.
     */
    private void takeOver(Playlist newList)
    {
        if (autoStart && newList.id != null && newList.id.equals(pendingPlaylistId))
        {
            autoStart = false;
            setPlaylist(newList);
            play(startIndex, pendingTitle);
        }
        else if (playlist != null && playlist != newList && playlist.isSameAs(newList))
        {
            AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            int index = newList.indexOf(item);
            if (index != -1)
            {
                newList.setCurrentIndex(index);
            }
            setPlaylist(newList);
        }
    }

    /**
     * PLAY: the track at TRACK_INDEX (-1: the current one). An intent whose PLAYLIST_ID names a
     * playlist that the service does not hold sends its PLAYLIST_LOAD_INTENT and plays once the
     * manager has loaded that playlist. TITLE finds the track if the list has changed since.
     */
    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                try
                {
                    loadIntent.send();
                    pendingPlaylistId = playlistId;
                    pendingTitle = title;
                    startIndex = index;
                    autoStart = true;
                }
                catch (PendingIntent.CanceledException e)
                {
                    autoStart = false;
                }
            }
            return;
        }
        play(index, title);
    }

    private void play(int index, String title)
    {
        if (playlist == null)
        {
            return;
        }
        AudioItem atIndex = playlist.getItem(index);
        if (title != null && (atIndex == null || !title.equals(atIndex.title)))
        {
            for (int i = 0; i < playlist.size(); i++)
            {
                if (title.equals(playlist.getItem(i).title))
                {
                    index = i;
                    break;
                }
            }
        }
        if (index == -1)
        {
            index = playlist.getCurrentIndex();
        }
        if (index == -1)
        {
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && hasTrack() && item.isSameTrack(currentItem))
        {
            // Already in the player: a paused track resumes, a playing one goes on.
            playlist.setCurrentIndex(index);
            playlist.playerState = state;
            if (state == PlayerState.Paused)
            {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void pause()
    {
        if (state == PlayerState.Playing)
        {
            player.pause();
            saveProgress();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        if (state != PlayerState.Stopped)
        {
            saveProgress();
            player.reset();
            setState(PlayerState.Stopped);
            stopSelf();
        }
    }

    /**
     * Puts the playlist's track at index in the player and prepares it; it plays when prepared.
     */
    private void startTrack(int index)
    {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        saveProgress();
        if (player == null)
        {
            player = createPlayer();
        }
        else
        {
            player.reset();
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try
        {
            setDataSource(item);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail();
        }
    }

    private MediaPlayer createPlayer()
    {
        MediaPlayer mp = new MediaPlayer();
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    if (state == PlayerState.Preparing)
                    {
                        int resumeAt = storedProgress(currentItem);
                        if (resumeAt > 0 && resumeAt < mp.getDuration())
                        {
                            mp.seekTo(resumeAt);
                        }
                        mp.start();
                        setState(PlayerState.Playing);
                    }
                }
            });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    if (state != PlayerState.Playing)
                    {
                        return;
                    }
                    setProgress(currentItem, 0);
                    int index = playlist == null ? -1 : playlist.indexOf(currentItem);
                    if (index != -1)
                    {
                        playlist.setCurrentIndex(index);
                    }
                    if (index != -1 && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                    {
                        startTrack(playlist.getCurrentIndex());
                    }
                    else
                    {
                        mp.reset();
                        setState(PlayerState.Stopped);
                        stopSelf();
                    }
                }
            });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    fail();
                    return true;
                }
            });
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
            {
                @Override
                public void onSeekComplete(MediaPlayer mp)
                {
                    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                }
            });
        return mp;
    }

    /**
     * The offline copy when AudioCacheService has saved one, else the asset (relative to the
     * playlist's folder) or the remote address.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        String cached = cachedFile(item);
        playingFromCache = cached != null;
        if (cached != null)
        {
            player.setDataSource(cached);
        }
        else if (item.isAsset())
        {
            String folder = playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    player.setDataSource(afd);
                }
                else
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            finally
            {
                closeQuietly(afd);
            }
        }
        else
        {
            player.setDataSource(item.uri);
        }
    }

    /**
     * The player holds its own copy of the descriptor, so a failed close does not touch playback
     * (under Robolectric on Java 17 close throws unless java.base/java.io is opened).
     */
    private static void closeQuietly(AssetFileDescriptor afd)
    {
        try
        {
            afd.close();
        }
        catch (IOException | RuntimeException e)
        {
            // nothing to undo: the player plays from its own descriptor
        }
    }

    private static AudioCacheMap cacheMap(AudioItem item)
    {
        return item != null && item.isCacheable() ? AudioCacheService.getCacheMap(CACHE_FILE) : null;
    }

    /**
     * The file of the track's offline copy when it is saved and on disk; null otherwise.
     */
    private static String cachedFile(AudioItem item)
    {
        AudioCacheMap map = cacheMap(item);
        String path = map != null && map.exists(item.uri) ? map.getPath(item.uri) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    /**
     * Where a track with a cache entry was left; a screen's rewind sets it back to 0.
     */
    private static int storedProgress(AudioItem item)
    {
        AudioCacheMap map = cacheMap(item);
        return map != null && map.hasEntry(item.uri) ? map.getItem(item.uri).progress : 0;
    }

    private static void setProgress(AudioItem item, int position)
    {
        AudioCacheMap map = cacheMap(item);
        if (map != null && position >= 0 && map.hasEntry(item.uri))
        {
            map.setProgress(item.uri, position);
        }
    }

    private void saveProgress()
    {
        if (isPrepared())
        {
            setProgress(currentItem, player.getCurrentPosition());
        }
    }

    private boolean isPrepared()
    {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /**
     * A track that cannot be prepared or played: ERROR with a message, then Stopped.
     */
    private void fail()
    {
        String title = currentItem == null ? "" : getNowPlayingText();
        player.reset();
        // Stopped first: the screens clear the title on a stop, and then show the error in it.
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
        stopSelf();
    }

    /**
     * Records the state on the playlist, tells the screens, and keeps the service in the
     * foreground while it plays.
     */
    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        switch (newState)
        {
            case Playing:
                startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNowPlayingText())
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
                break;
            case Paused:
                stopForeground(false);
                break;
            case Stopped:
                stopForeground(true);
                break;
            default:
                break;
        }
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
