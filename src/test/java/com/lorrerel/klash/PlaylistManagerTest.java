/*
 * Drives the per-screen PlaylistManager services by intent, as a screen would, and records what
 * they broadcast. Each test gets a new Host, which clears the managers' static playlists. A local
 * receiver then catches the five broadcast kinds of two screens and stores the action's last
 * dotted part and the STATUS extra side by side, so broadcasts.get(i) and statuses.get(i) describe
 * the same broadcast. send starts the service and runs the Host until no intents remain, so both
 * lists are complete when it returns.
 */
package com.lorrerel.klash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A PlaylistManager's LOAD, EXPAND and SAVE as a screen sends them: a missing file, an expansion
 * of a feed (Audio612569) and of an M3U list (Audio612570) against the stand-in server that is
 * saved and loaded back, a cancelled expansion and a failing fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of each extra key; a full key is this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.lorrerel.klash.PlaylistManager.extra.";

    private Host host;
    private final List<String> statuses = new ArrayList<String>();
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void start() throws Exception
    {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] { "Audio612569", "Audio612570" })
        {
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            {
                // Actions follow com.lorrerel.klash.<screen>.PlaylistManager.broadcast.<name>.
                filter.addAction("com.lorrerel.klash." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // An IntentFilter matches only when it holds each category the intent carries, so adding
        // CATEGORY_DEFAULT lets broadcasts with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For example, ...PlaylistManager.broadcast.PLAYLIST_SAVED is stored as
                // PLAYLIST_SAVED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Stores null when a broadcast carries no STATUS, keeping the two lists aligned.
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private void send(String screen, String action, Intent intent)
    {
        // The action uses "<screen>.PlaylistManager", while the explicit class is
        // "<screen>_PlaylistManager".
        intent.setAction("com.lorrerel.klash." + screen + ".PlaylistManager.action." + action);
        intent.setClassName(host.app, "com.lorrerel.klash." + screen + "_PlaylistManager");
        host.app.startService(intent);
        host.run();
    }

    /**
     * The title, description and type arrays are looked up by the screen's name, while the files
     * array is chosen by the caller so a test can pass a wrong one; the manager is asked to save
     * to <screen>_playlist.json after expanding.
     */
    private void expand(String screen, int filesResId)
    {
        Intent expand = new Intent()
            .putExtra(EXTRA + "FILES_RES_ID", filesResId)
            .putExtra(EXTRA + "TITLES_RES_ID", host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", host.app.getResources().getIdentifier(screen + "_track_descriptions", "array", host.app.getPackageName()))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", host.app.getResources().getIdentifier(screen + "_track_types", "array", host.app.getPackageName()))
            .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(screen, "EXPAND", expand);
    }

    private void seed()
    {
        // Gives both managers an empty current playlist with id "seed" before they expand.
        Audio612569_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("seed", "Seed").build());
        Audio612570_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("seed", "Seed").build());
    }

    private void load(String screen)
    {
        send(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
    }

    @Test
    public void aMissingFileIsNotFound()
    {
        load("Audio612569");
        // The first broadcast reports the missing file as PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(0));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), statuses.get(0));
    }

    @Test
    public void anExpandedFeedIsSavedAndLoadsBackFresh()
    {
        seed();
        AudioService player = host.service(AudioService.class);
        // The player is handed the very object the manager holds, which the later assertSame
        // depends on.
        player.setPlaylist(Audio612569_PlaylistManager.getCurrentPlaylist());
        expand("Audio612569", R.array.Audio612569_track_files);
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
        // Expanding, then saving, because SAVE_AFTER_EXPANDING is true.
        assertEquals("PLAYLIST_SAVED", broadcasts.get(1));
        Playlist expanded = Audio612569_PlaylistManager.getCurrentPlaylist();
        // the player holding the list takes the expanded one
        assertSame(expanded, player.getPlaylist());
        assertEquals("Feed Episode Two", expanded.getItem(expanded.size() - 1).title);
        assertTrue(new File(host.app.getFilesDir(), "Audio612569_playlist.json").exists());

        // The current playlist is cleared so the load has to read the saved file back.
        Audio612569_PlaylistManager.setCurrentPlaylist(null);
        load("Audio612569");
        // Index 2, because the expansion already produced PLAYLIST_EXPANDED and PLAYLIST_SAVED at
        // indexes 0 and 1.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        assertEquals(PlaylistStatus.FRESH, Audio612569_PlaylistManager.readStatus(host.app));
        assertEquals(expanded.size(), Audio612569_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void thePlayerOfAnotherScreenTakesItsExpandedList()
    {
        // This screen's manager is set and read through setLoadedPlaylist and getLoadedPlaylist
        // rather than the current playlist.
        Audio612577_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("seed", "Seed").build());
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(Audio612577_PlaylistManager.getLoadedPlaylist());
        expand("Audio612577", R.array.Audio612577_track_files);
        assertSame(Audio612577_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        assertEquals("Feed Episode Two", player.getPlaylist().getItem(player.getPlaylist().size() - 1).title);
    }

    @Test
    public void anExpandedM3uListGivesItsTracks()
    {
        seed();
        expand("Audio612570", R.array.Audio612570_track_files);
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
        Playlist expanded = Audio612570_PlaylistManager.getCurrentPlaylist();
        // The last track's URI is an address on the local server that the M3U list named.
        assertEquals("http://localhost:8765/audio/list2.mp3", expanded.getUri(expanded.size() - 1));
    }

    @Test
    public void aCancelledExpansionSaysSo()
    {
        seed();
        Intent cancel = new Intent();
        cancel.setAction("com.lorrerel.klash.Audio612569.PlaylistManager.action.CANCEL");
        cancel.setClassName(host.app, "com.lorrerel.klash.Audio612569_PlaylistManager");
        // CANCEL is only queued here; send then queues EXPAND and runs both in order, so the
        // cancel is delivered first.
        host.app.startService(cancel);
        expand("Audio612569", R.array.Audio612569_track_files);
        assertEquals("ERROR", broadcasts.get(0));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), statuses.get(0));
        // Exactly one broadcast: ERROR, with no EXPANDED or SAVED after it.
        assertEquals(1, broadcasts.size());
        // The cancelled state is also kept where readStatus finds it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio612569_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFetchThatFailsIsAnExpandingError()
    {
        seed();
        // the titles in place of the files: the feed's address is no address
        expand("Audio612569", R.array.Audio612569_track_titles);
        assertEquals("ERROR", broadcasts.get(0));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), statuses.get(0));
    }
}
