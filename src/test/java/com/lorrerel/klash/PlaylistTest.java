/*
 * Exercises Playlist and AudioItem directly, without services or screens. build turns plain paths
 * into the four parallel arrays a screen supplies: each path serves as its own title and
 * description, and its type is remote when it starts with http and asset otherwise. three gives a
 * sequential three-track list in a chosen repeat mode. The tests move the current index with
 * advance, previous and setCurrentIndex and check the returned booleans and the resulting index.
 */
package com.lorrerel.klash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The playlist's rules: building from a screen's arrays, the play order in each mode, the ends of
 * the list, comparing two playlists, and an item's parcel round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist build(String id, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, String... files)
    {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "name");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        // files is passed as the files, titles and descriptions at once.
        return builder.addTracks(files, files, files, types).build();
    }

    private static Playlist three(Playlist.RepeatMode repeat)
    {
        return build("p", Playlist.ShuffleMode.SEQUENTIAL, repeat, "a/1.mp3", "a/2.mp3", "a/3.mp3");
    }

    @Test
    public void buildsAScreensArraysWithTheAssetFolderAndTheTrackKinds()
    {
        Playlist local = build("p", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "audio/tone1.mp3", "http://h/r.mp3");
        // "audio/tone1.mp3" is split into folder "audio" and URI "tone1.mp3".
        assertEquals("audio", local.folder);
        assertEquals("tone1.mp3", local.getUri(0));
        assertTrue(local.getItem(0).isAsset());
        // The remote item can be cached, while the asset cannot.
        assertTrue(local.getItem(1).isCacheable());
        assertFalse(local.getItem(0).isCacheable());
    }

    @Test
    public void sequentialOrderStopsAtTheEndsUnlessRepeatingAll()
    {
        Playlist p = three(Playlist.RepeatMode.OFF);
        // A new list starts before its first track, so the first manual advance returns true and
        // lands on index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index with repeat off, advance returns false and the index stays at 2;
        // previous at index 0 does the same.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // With ALL_TRACKS, advance wraps from 2 to 0 and previous wraps from 0 to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackReplaysItAtItsEndButMovesOnManually()
    {
        Playlist p = three(Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when the track ends, but a manual advance moves on to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOwnOrder()
    {
        String[] files = new String[20];
        for (int i = 0; i < files.length; i++)
        {
            files[i] = "a/" + i + ".mp3";
        }
        Playlist p = build("p", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, files);
        Set<Integer> seen = new HashSet<Integer>();
        StringBuilder order = new StringBuilder();
        // With repeat off, advance returns false after the last track of the shuffled order, which
        // ends the loop.
        while (p.advance(Playlist.AdvanceReason.TRACK_ENDED))
        {
            // add returns false for an index already seen, which would fail the test on a repeat
            // visit.
            assertTrue(seen.add(p.getCurrentIndex()));
            order.append(p.getCurrentIndex()).append(' ');
        }
        assertEquals(files.length, seen.size());
        // A shuffle of 20 matches the sequential order 0 to 19 with a chance of 1 in 20!, so this
        // check fails almost never by chance.
        assertFalse(order.toString().equals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 "));
    }

    @Test
    public void comparesPlaylistsByIdTracksAndOrder()
    {
        Playlist a = three(Playlist.RepeatMode.OFF);
        Playlist b = three(Playlist.RepeatMode.OFF);
        Playlist other = build("q", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "a/1.mp3", "a/2.mp3", "a/3.mp3");
        Playlist fewer = build("p", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "a/1.mp3");
        assertTrue(a.isSameAs(b) && a.isSameContent(b) && a.hasSameOrder(b));
        assertFalse(a.isSameAs(other));
        // isSameAs goes by id only: fewer shares id "p" but has one track.
        assertTrue(a.isSameAs(fewer));
        assertFalse(a.isSameContent(fewer));
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // isSameContent ignores the shuffle mode, while hasSameOrder changes with it.
        assertTrue(a.isSameContent(b));
        assertFalse(a.hasSameOrder(b));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void anItemSurvivesAParcel()
    {
        AudioItem item = new AudioItem("http://h/live", "Title", "Text", AudioItem.TrackType.LIVE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameTrack(item));
        assertEquals("Text", back.description);
        assertEquals("Artist", back.artist);
        assertTrue(back.type.isLive());
        // Two empty items are never the same track.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
    }
}
