/*
 * Drives each error path through the real components: a screen opened by Host, services fetched
 * from it, and tasks and intents started directly. host.run() is called after each step before the
 * results are checked. Broadcast outcomes are collected by listen() into received, which JUnit's
 * fresh instance per test starts empty; the metadata task's callbacks go into a local list
 * instead. The last test uses the host only for its files folder and checks AudioCacheMap's write
 * and read on their own.
 */
package com.lorrerel.klash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The error paths that the jobs rest on, each once: media that fails to prepare, a stream server
 * that does not answer, a ringtone whose asset is missing, a download that fails or is
 * cancelled, and the cache file's round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest
{
    private Host host;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void start() throws Exception
    {
        host = new Host();
    }

    /**
     * Registers one receiver for all the given actions that appends each matching local broadcast
     * to received. It is never unregistered, so it counts every later broadcast in the test.
     */
    private void listen(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void aTrackThatFailsToPrepareStopsAndShowsWhy()
    {
        Audio612569 screen = host.open(Audio612569.class).get();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        AudioItem remote = ((PlaylistAdapter)list.getAdapter()).getItem(JobsTest.REMOTE);
        // Robolectric's ShadowMediaPlayer throws this IOException when a player is given the
        // remote track's uri, so preparing that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("no such media"));
        list.findViewHolderForAdapterPosition(JobsTest.REMOTE).itemView.performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isStopped());
        // The title view shows the error string formatted with the failed track's title.
        assertEquals(screen.getString(R.string.error_playing_track, remote.title),
                     ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aStreamServerThatDoesNotAnswerGivesAnErrorThenEmptyInfo()
    {
        final List<Object> results = new ArrayList<Object>();
        new MetadataTask2(new MetadataTask2.LoadListener()
        {
            @Override
            public void onLoaded(TrackInfo2 info)
            {
                results.add(info);
            }

            @Override
            public void onError(String url, int errorCode)
            {
                results.add(errorCode);
            }
        }).execute(new String[] { "http://localhost:1/live" });
        host.run();
        assertEquals(2, results.size());
        // Order matters here: the error code arrives first, then the shared empty status, which is
        // compared by reference because screens test for it that way.
        assertEquals(MetadataTask2.ERROR_CONNECTION, results.get(0));
        assertSame(TrackInfo2.empty(), results.get(1));
    }

    @Test
    public void aMissingAssetIsNotSetAsRingtone()
    {
        // Both outcomes are listened for, so a success would also land in received and fail the
        // count below.
        listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        Intent set = new Intent(host.app, SetRingtoneService.class);
        // SetRingtoneService opens this asset as audio/missing.mp3. That open fails, and
        // onHandleIntent turns the exception into a single ERROR broadcast.
        set.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET));
        set.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio");
        set.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        host.app.startService(set);
        host.run();
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, received.get(0).getAction());
        // The failure happens before setActualDefaultRingtoneUri is reached, so no default
        // ringtone is set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFailedDownloadIsAnErrorAndACancelledOneLeavesNoFile()
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        // Registered after the cache file is set, so only broadcasts from the downloads below land
        // in received.
        listen(AudioCacheService.BROADCAST_ERROR);
        String missing = "http://localhost:8765/audio/missing.mp3";
        cache.downloadFile(missing);
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        // The 404 that the server at localhost:8765 returns for this path shows up as the start of
        // the error message.
        assertTrue(received.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));

        String remote = "http://localhost:8765/audio/remote2.mp3";
        cache.downloadFile(remote);
        // Cancelled straight after it is requested, before host.run(). The download then ends
        // CANCELLED and leaves no file at its cache path.
        cache.cancelDownload(remote);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(remote).state);
        assertFalse(new File(cache.getItemPath(remote)).exists());
    }

    @Test
    public void theCacheFileReadsBackWhatWasWritten() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // a.mp3 gets a path and is marked saved, and b.mp3 gets only a state and a progress of
        // 1500. c.mp3 is never added, which checks the false case of hasEntry.
        map.setPath("http://h/a.mp3", "/data/a.mp3");
        map.setSaved("http://h/a.mp3", true);
        map.setState("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        map.setProgress("http://h/b.mp3", 1500);
        File file = new File(host.app.getFilesDir(), "audio_cache.dat");
        map.write(file);
        AudioCacheMap back = AudioCacheMap.read(file);
        assertEquals("/data/a.mp3", back.getPath("http://h/a.mp3"));
        assertTrue(back.exists("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, back.getState("http://h/b.mp3"));
        assertEquals(1500, back.getItem("http://h/b.mp3").progress);
        assertFalse(back.hasEntry("http://h/c.mp3"));
    }
}
