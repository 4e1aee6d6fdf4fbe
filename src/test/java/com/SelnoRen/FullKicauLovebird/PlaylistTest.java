/*
 * Exercises Playlist and its nested PlaylistExpander and PlaylistFile without the service. It
 * covers moving past either end under each repeat mode, shuffled play order, identity and order
 * comparisons, a JSON file round trip and its failures, and expansion of a feed entry served by a
 * local HTTP server. threeTracks builds each playlist from the Audio128074 track resource arrays,
 * which the tests expect to hold three tracks.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist threeTracks(Playlist.RepeatMode mode) {
        return threeTracks(mode, Playlist.ShuffleMode.SEQUENTIAL);
    }

    private Playlist threeTracks(Playlist.RepeatMode mode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio128074/playlist_587042_591227_128074";
        expander.repeatMode = mode;
        expander.shuffleMode = shuffleMode;
        // The four arrays are parallel and indexed alike: file, title, description and track type
        // of each entry.
        return expander.fromResources(context, R.array.Audio128074_track_files, R.array.Audio128074_track_titles,
                R.array.Audio128074_track_descriptions, R.array.Audio128074_track_types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // A fresh playlist has no current track (-1), and the first next selects 0. Under OFF,
        // previous at index 0 stays at 0 yet still returns true.
        assertEquals(-1, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(0, off.getCurrentIndex());
        // At the last index under OFF, an automatic advance returns false and leaves the index
        // where it was.
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 1 when the track ends, but a MANUAL next still moves on to 2.
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrderAndKeepsTheList() {
        String[] files = context.getResources().getStringArray(R.array.Audio128074_track_files);
        boolean reordered = false;
        // Any single shuffle may keep the original order, so the reorder check is pooled over 20
        // playlists and passes if any of them differs.
        for (int n = 0; n < 20; n++) {
            Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
            Set<Integer> played = new HashSet<Integer>();
            for (int i = 0; i < files.length; i++) {
                assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
                // add returns false on a repeat, so each index is played exactly once. getUri(i)
                // still matching files[i] shows that shuffling changes the play order, not item
                // positions.
                assertTrue(played.add(playlist.getCurrentIndex()));
                reordered |= playlist.getCurrentIndex() != i;
                assertEquals(files[i], playlist.getUri(i));
            }
            assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        }
        assertTrue(reordered);

        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Shuffling keeps the current item as the same object. After switching back to SEQUENTIAL,
        // next goes from position 1 to 2.
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.getCurrentItem() == current);
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void sameObjectSamePlaylistAndSameOrderAreTold() throws Exception {
        Playlist a = threeTracks(Playlist.RepeatMode.OFF);
        Playlist b = threeTracks(Playlist.RepeatMode.OFF);
        // matches compares content, isEqualTo holds only for the same object, and hasSameOrder
        // compares track order. Two separately built copies therefore match but are not equal.
        assertTrue(a.matches(b));
        assertFalse(a.matches(null));
        assertFalse(a.isEqualTo(b));
        assertTrue(a.isEqualTo(a));
        assertTrue(a.hasSameOrder(b));
        b.setCurrentIndex(0);
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // b is reshuffled until its order differs from a.
        while (a.hasSameOrder(b)) {
            b.shuffle();
        }
        // indexOf with an item taken from a gives the same position in b as indexOfUri with that
        // item's URI.
        assertEquals(b.indexOfUri(a.getUri(2)), b.indexOf(a.getItem(2)));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(a.getItem(0), AudioItem.empty()));
        // isExpandable takes the types array first. The test expects these tracks to need no
        // expansion.
        assertFalse(Playlist.isExpandable(context, R.array.Audio128074_track_types, R.array.Audio128074_track_files));
    }

    @Test
    public void fileRoundTripKeepsTracksModesAndTime() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // before is taken ahead of save, so timestamp >= before shows that saving stamps the
        // current time.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "t.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "t.json");
        assertFalse(file.hasFailed());
        assertTrue(file.timestamp >= before);
        // toPlaylist restores folder, repeat mode and current index 2. The player state comes back
        // as Stopped.
        Playlist loaded = file.toPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
    }

    @Test
    public void missingFileThrowsAndUnreadableFileFails() throws Exception {
        // A missing file makes load throw FileNotFoundException, whereas malformed JSON loads
        // without throwing and sets hasFailed.
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "bad.json");
        assertTrue(file.hasFailed());
    }

    @Test
    public void feedEntryIsExpandedIntoItsItems() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back to build the feed address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // One item carries an enclosure URL and the other only a link. The assertions
                // expect both to become tracks.
                byte[] body = ("<rss><channel><title>Birds</title>"
                        + "<item><title>Dawn</title><description>early</description>"
                        + "<enclosure url=\"http://127.0.0.1/dawn.mp3\" type=\"audio/mpeg\"/></item>"
                        + "<item><title>Dusk</title><link>http://127.0.0.1/dusk.mp3</link></item>"
                        + "</channel></rss>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // This constructor takes an id and a folder instead of a Context.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
            // The local entry stays at 0, and the feed entry is replaced by its two items, giving
            // 3 in all.
            Playlist playlist = expander.expand(new String[] { "a.ogg", feed }, new String[] { "A", "F" },
                    new String[] { "", "" }, new String[] { "local", "feed" }).build();
            assertEquals(3, playlist.size());
            assertEquals("Dawn", playlist.getItem(1).title);
            assertEquals("http://127.0.0.1/dawn.mp3", playlist.getUri(1));
            assertTrue(playlist.getItem(1).isDownloadable());
            assertEquals("http://127.0.0.1/dusk.mp3", playlist.getUri(2));
            // expand returns only when done, so the expander is no longer running.
            assertFalse(expander.isRunning());
            assertNotEquals(AudioItem.TrackType.FEED, playlist.getItem(2).type);
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }
}
