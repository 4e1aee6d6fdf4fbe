/*
 * Drives Audio128074_PlaylistManager by calling onHandleIntent on the test thread and checks the
 * local broadcast and status that each load, expand, save or cancel request ends with. manager()
 * registers one receiver that collects every matching broadcast into received, and last() flushes
 * the main looper so queued deliveries arrive before the newest one is read. The current playlist
 * is static and read through static getters, so it carries over from one request to the next
 * within a test. The status, by contrast, is read per manager instance. Each test's steps
 * therefore depend on the ones before them.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are PREFIX plus "action." or "broadcast." and a name. Extra keys use
     * EXTRA, which lacks the Audio128074 segment, so the two prefixes cannot be swapped.
     */
    private static final String PREFIX = "com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.";
    private static final String EXTRA = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order. JUnit makes a new test instance per
     * test, so the list starts empty for each test.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private Audio128074_PlaylistManager manager() {
        // Reset before the receiver is registered so each test starts from the reset state of
        // Broadcasts.
        Broadcasts.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if all its categories are in the filter, so adding
        // DEFAULT lets broadcasts that carry that category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs only onCreate. Requests are then handed straight to onHandleIntent, so
        // each finishes before the call returns.
        return Robolectric.buildService(Audio128074_PlaylistManager.class).create().get();
    }

    private Intent last() {
        // LocalBroadcastManager delivers through the main looper, so the looper is idled first.
        // With no broadcast received yet, the get throws.
        ShadowLooper.idleMainLooper();
        return received.get(received.size() - 1);
    }

    @Test
    public void expandSaveAndLoadAnswerWithTheirBroadcastsAndStatuses() {
        Audio128074_PlaylistManager manager = manager();

        // The file has not been saved yet in this test, so loading it answers NOT_LOADED with
        // status NOT_FOUND.
        manager.onHandleIntent(Audio128074_PlaylistManager.createLoadIntent(context, "Audio128074_playlist.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        // The template sets only the asset path and repeat mode. It becomes the current playlist
        // that EXPAND fills from the four resource arrays in the intent.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.path = "Audio128074/playlist_587042_591227_128074";
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio128074_PlaylistManager.setCurrentPlaylist(template.build());
        // SAVE_AFTER_EXPANDING makes this single request send two broadcasts, EXPANDED and then
        // SAVED, under the given filename.
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio128074_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio128074_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio128074_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio128074_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio128074_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
        // The looper is idled here because the second-to-last entry is read directly, without
        // going through last().
        ShadowLooper.idleMainLooper();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio128074_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio128074_PlaylistManager.getCurrentPlaylist();
        // The test expects the track arrays to yield three items and the template's repeat mode to
        // survive expansion.
        assertEquals(3, expanded.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Loading the file that was just saved succeeds with status FRESH and gives the same track
        // order as the expanded playlist.
        manager.onHandleIntent(Audio128074_PlaylistManager.createLoadIntent(context, "Audio128074_playlist.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio128074_PlaylistManager.getStatus(manager));
        assertTrue(Audio128074_PlaylistManager.getCurrentPlaylist().hasSameOrder(expanded));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleAndAnUnreadableOneAnError() throws Exception {
        Audio128074_PlaylistManager manager = manager();
        // The hand-written file carries a timestamp of 1000 ms since the epoch, far older than any
        // max age. A bare LOAD intent with only a filename therefore answers STALE.
        java.io.OutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":1000,\"items\":[],\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\"}".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // The same stale file loads when requested through createLoadIntent, so that intent is not
        // turned away on age the way the bare LOAD intent is.
        manager.onHandleIntent(Audio128074_PlaylistManager.createLoadIntent(context, "old.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());

        out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Content that is not a playlist ends in ERROR_LOADING. The busy flag must be cleared
        // again afterwards, as the last assertion checks.
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(Audio128074_PlaylistManager.createLoadIntent(context, "bad.json"));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio128074_PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void cancelAndMissingTemplateEndInErrors() {
        Audio128074_PlaylistManager manager = manager();
        // With no current playlist and no extras, EXPAND has no template to work from and answers
        // ERROR_EXPANDING.
        Audio128074_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

        // CANCEL goes through onStartCommand, not onHandleIntent. The next load then answers on
        // the ERROR broadcast with CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio128074_PlaylistManager.createLoadIntent(context, "x.json"));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // An empty filename makes the save answer ERROR_SAVING.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
    }
}
