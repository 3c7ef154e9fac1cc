/*
 * Runs each user job once per screen: the parameterized runner builds one JobsTest per name in
 * ScreenList.SCREENS, and before every test a new Host clears the shared statics, binds the real
 * services and opens that screen. The helpers act the way a user does (row taps, button clicks,
 * options-menu and context-menu picks), and each one ends with host.run(). That call delivers
 * every service intent the action started, so the work is done before the asserts run. The asserts
 * then read the result back from the Host's AudioService and AudioCacheService, the list's
 * PlaylistAdapter, dialogs, toasts, RingtoneManager and files.
 */
package com.lorrerel.klash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * One test a job of GUIDE.md, run on each screen in the build as a user runs it: the screen opened
 * with the real services, the stand-in server for remote content, taps, menus and context menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JobsTest
{
    // The rows of every screen's arrays: two assets, a remote file, a live stream, then a feed's
    // or M3U list's two tracks.
    static final int ASSET = 0;
    /**
     * Row indexes follow the array layout described above: ASSET and ASSET + 1 are the two assets
     * that next and previous move between.
     */
    static final int REMOTE = 2;
    static final int LIVE = 3;
    /**
     * Group ids of a row's context-menu entries; trackMenu picks an entry only by this id, so each
     * value must match the group the screen gives that entry.
     */
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_DELETE = 19;

    /**
     * name = "{0}" puts the screen name into each test's reported name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each screen name becomes a one-element argument row, which the runner passes to the
        // constructor.
        return Arrays.asList(Arrays.stream(ScreenList.SCREENS).map(s -> new Object[] { s }).toArray(Object[][]::new));
    }

    private final String screen;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public JobsTest(String screen)
    {
        this.screen = screen;
    }

    /**
     * Runs before each test, so every test gets a new Host and a newly opened screen; Host.open
     * has already run the services started during setup.
     */
    @Before
    public void open() throws Exception
    {
        host = new Host();
        controller = host.open(Class.forName("com.lorrerel.klash." + screen).asSubclass(Activity.class));
        activity = controller.get();
    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists, and the getString or
     * getStringArray call that receives it then throws.
     */
    private int res(String type, String name)
    {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private RecyclerView list()
    {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    /** The row's view, laid out as the list shows it now. */
    private View rowView(int index)
    {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Reads the model item behind a row rather than its view, so no layout is needed.
     */
    private AudioItem row(int index)
    {
        return ((PlaylistAdapter)list().getAdapter()).getItem(index);
    }

    private String text(View root, int id)
    {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks an activity view by id, then lets the Host deliver the service intents that the click
     * started.
     */
    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * clickMenuItem sends the id through the activity's options-menu handling; android.R.id.home,
     * used for up, goes the same way.
     */
    private void menu(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context-menu entry of the group. */
    private void trackMenu(int index, int group)
    {
        // A long-press fills a context menu from the row's view; here the test builds the menu and
        // asks the view to fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            // Only the group id is compared, and the first match wins.
            if (item.getGroupId() == group)
            {
                activity.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        // Reached when the row's menu has no entry in that group.
        throw new AssertionError("no entry of group " + group + " for row " + index);
    }

    /**
     * The same AudioService instance that Host bound to the screens; it is created on first use
     * and kept for the whole test.
     */
    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    /**
     * Tapping the row's view starts it, and host.run delivers the resulting service intents.
     */
    private void play(int index)
    {
        rowView(index).performClick();
        host.run();
    }

    @Test
    public void listsTheScreensPlaylistUnderItsTitle()
    {
        String[] titles = activity.getResources().getStringArray(res("array", screen + "_track_titles"));
        assertEquals(activity.getString(res("string", screen + "_activity_title")), activity.getTitle().toString());
        // the arrays' tracks and, in place of the feed or list, its two tracks from the server
        assertEquals(titles.length + 1, list().getAdapter().getItemCount());
        assertEquals(titles[ASSET], text(rowView(ASSET), R.id.row_title));
        // row(titles.length) is the last row: for 5 array entries the feed's two tracks sit at
        // rows 4 and 5, and that last one is a remote track.
        assertEquals(AudioItem.TrackType.REMOTE, row(titles.length).type);
        // up leads home
        menu(android.R.id.home);
        // getNextStartedActivity takes the intent off the shadow's queue of started activities.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsPausesResumesMovesSeeksAndStops()
    {
        play(ASSET);
        assertTrue(player().isPlaying());
        assertTrue(row(ASSET).isSameTrack(player().getCurrentItem()));
        // Searched from the decor view so the title is found anywhere in the window; contains
        // allows the view to show more than the title.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.track_title).contains(row(ASSET).title));

        click(R.id.pause);
        assertTrue(player().isPaused());
        // the time blinks while paused
        View time = activity.findViewById(R.id.time_current);
        // The visibility is recorded now so that, after 600 ms of main-looper time, the check can
        // see that a blink changed it.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(time.getVisibility() != shown);
        click(R.id.play);
        assertTrue(player().isPlaying());

        click(R.id.next);
        // In sequential order, next from row 0 moves to row 1 and prev moves back.
        assertTrue(row(ASSET + 1).isSameTrack(player().getCurrentItem()));
        click(R.id.prev);
        assertTrue(row(ASSET).isSameTrack(player().getCurrentItem()));

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it;
        // Host.DURATION / 2 is 1000 of the 2000 ms each media reports, and >= allows for any time
        // played since the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Host.DURATION / 2, true);
        host.run();
        assertTrue(player().getPosition() >= Host.DURATION / 2);

        menu(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenu()
    {
        // Shuffle is picked before any row plays; the mode is read back from the player after the
        // tap.
        menu(R.id.shuffle_mode_on);
        play(ASSET);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // the end of the track plays it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION + 100));
        host.run();
        assertTrue(player().isPlaying());
        assertTrue(row(ASSET).isSameTrack(player().getCurrentItem()));
    }

    private View trackInfo(int index)
    {
        // Opens the track-info dialog from the row's context menu; the latest dialog is the one
        // that entry just showed.
        trackMenu(index, GROUP_TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The root of the view holding title_text, so later lookups search the whole dialog.
        return dialog.findViewById(R.id.title_text).getRootView();
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception
    {
        // Maps any descriptor to "asset@" plus its offset, so DataSources built from descriptors
        // at the same offset compare equal; this lets the metadata registered below be found when
        // the asset's descriptor is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is closed at the end of the block; only the keyed DataSource is needed
        // after it.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("audio/tone1.mp3"))
        {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        View info = trackInfo(ASSET);
        assertEquals("Tone Artist", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoShowsARemoteFilesTags()
    {
        // The metadata is keyed by the remote row's URI string, which matches a retriever given
        // that address.
        ShadowMediaMetadataRetriever.addMetadata(row(REMOTE).uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        assertEquals("Remote Album", text(trackInfo(REMOTE), R.id.album_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer()
    {
        // No metadata is registered here, so the title and listener count shown come from what the
        // local server on port 8765 answers for the live row.
        View info = trackInfo(LIVE);
        assertTrue(text(info, R.id.title_text).contains("Feed Episode One (live)"));
        assertTrue(text(info, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void aFailedLookupStillShowsTitleAndDescription()
    {
        // Makes the retriever throw for the remote URI's source, so every tag lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(row(REMOTE).uri), new IllegalArgumentException("unreadable"));
        View info = trackInfo(REMOTE);
        // The title and description come from the row itself, not from the lookup, and the artist
        // line is hidden (GONE).
        assertEquals(row(REMOTE).title, text(info, R.id.title_text));
        assertEquals(row(REMOTE).description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsAnAssetAsRingtone()
    {
        // Each ringtone test grants WRITE_EXTERNAL_STORAGE before the menu pick; the result is
        // then read back as the default sound from RingtoneManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trackMenu(ASSET, GROUP_RINGTONE);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setsARemoteFileAsNotificationSound()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trackMenu(REMOTE, GROUP_NOTIFICATION);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsRingtone()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trackMenu(LIVE, GROUP_RINGTONE);
        // No default ringtone is set for a live row; instead a toast reports it, with
        // unable_to_set_live_stream formatted with the ringtone string.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                     ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlaying()
    {
        play(ASSET);
        menu(R.id.share);
        // The share pick starts an ACTION_SEND activity whose text names the track that is
        // playing.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(row(ASSET).title));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist()
    {
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        // The file is deleted first so that exists() proves the refresh wrote it.
        saved.delete();
        menu(R.id.refresh);
        assertTrue(saved.exists());
        // Still the array count plus one after refresh, because the feed or list is expanded into
        // its two tracks again.
        assertEquals(activity.getResources().getStringArray(res("array", screen + "_track_titles")).length + 1,
                     list().getAdapter().getItemCount());
    }

    @Test
    public void downloadsARemoteTrackAndDeletesItsCopy()
    {
        trackMenu(REMOTE, GROUP_DOWNLOAD);
        // The copy is looked up in the same AudioCacheService instance that Host bound; the
        // host.run inside trackMenu has already processed the started intents.
        CacheItem copy = host.service(AudioCacheService.class).getItem(row(REMOTE).uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, copy.state);
        assertTrue(new File(copy.path).length() > 0);
        assertEquals(activity.getString(R.string.cache_state_saved),
                     text(rowView(REMOTE), R.id.row_state));

        trackMenu(REMOTE, GROUP_DELETE);
        // Deleting removes the file at the path recorded for the copy.
        assertFalse(new File(copy.path).exists());
    }

    @Test
    public void theNextScreenListsItsSavedPlaylistWhileThisOnePlays() throws Exception
    {
        // Wraps around: with N screens the last one picks index 0, and with a single screen the
        // same screen is opened again.
        int next = (Arrays.asList(ScreenList.SCREENS).indexOf(screen) + 1) % ScreenList.SCREENS.length;
        Class<? extends Activity> type = Class.forName("com.lorrerel.klash." + ScreenList.SCREENS[next]).asSubclass(Activity.class);
        // The other screen is opened and torn down first, so it has a saved playlist before this
        // screen starts playing.
        host.open(type).pause().stop().destroy();
        play(ASSET);
        Activity other = host.open(type).get();
        // 6 rows is 5 array entries with the feed or list replaced by its two tracks, read from
        // the saved list while the player keeps playing.
        assertEquals(6, ((RecyclerView)other.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(player().isPlaying());
    }

    @Test
    public void keepsItsStateAcrossRotation()
    {
        play(ASSET);
        // recreate destroys this activity and builds a new instance, so the field is refreshed;
        // otherwise the helpers would query the destroyed one.
        controller.recreate();
        host.run();
        activity = controller.get();
        assertTrue(player().isPlaying());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.track_title).contains(row(ASSET).title));
        assertEquals(activity.getResources().getStringArray(res("array", screen + "_track_titles")).length + 1,
                     list().getAdapter().getItemCount());
    }
}
