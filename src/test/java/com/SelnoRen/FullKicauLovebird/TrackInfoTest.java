/*
 * Tests MetadataFetcher, a LoadTrackTask<String>, against a local HTTP server whose only context
 * is /7.html. The fetcher is given a stream address ending in /;stream.mp3 and must derive that
 * status page from it. It parses the page into a FetchResult or reports an error code, followed by
 * the empty result. LocalInfoTask reads tags from an asset through ShadowMediaMetadataRetriever.
 * Results reach the listeners only after the main looper is idled.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Set by each test before the request; the handler reads it when the request arrives.
     */
    private String page;
    /**
     * Results and error strings, in the order the callbacks delivered them.
     */
    private final List<Object> delivered = new ArrayList<Object>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private final MetadataFetcher.FetchListener listener = new MetadataFetcher.FetchListener() {
        @Override public void onFetched(FetchResult result) { delivered.add(result); }
        @Override public void onFetchError(String address, int code) { delivered.add(address + " " + code); }
    };

    private void run(LoadTrackTask<String> task, String address) throws Exception {
        // get() waits for the background work, but AsyncTask posts the result to the main looper,
        // so idling it is what runs the callback.
        task.execute(address).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusPageIsParsedIntoTheFields() throws Exception {
        // The tags are stripped and the fields are split on the first six commas: 12 current, 1
        // status, 40 peak, 100 max, 9 unique listeners and 128 bitrate. The rest, comma included,
        // is the song title.
        page = "<html><body>12,1,40,100,9,128,Lovebird, live</body></html>";
        run(new MetadataFetcher(listener), stream());
        assertEquals(1, delivered.size());
        FetchResult result = (FetchResult) delivered.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Lovebird, live", result.getSongTitle());
    }

    @Test
    public void malformedOrUnreachablePagesReportTheirErrorBeforeAnEmptyResult() throws Exception {
        page = "<html><body>not a status line</body></html>";
        run(new MetadataFetcher(listener), stream());
        // A page without a status line reports -3 first and then the shared empty result, checked
        // with assertSame.
        assertEquals(stream() + " -3", delivered.get(0));
        assertSame(FetchResult.empty(), delivered.get(1));

        delivered.clear();
        // Nothing listens on port 1, so the connection fails and the code is -1.
        String unreachable = "http://127.0.0.1:1/stream";
        run(new MetadataFetcher(listener), unreachable);
        assertEquals(unreachable + " -1", delivered.get(0));
        assertSame(FetchResult.empty(), delivered.get(1));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        page = "1,1,1,1,1,64,x";
        MetadataFetcher task = new MetadataFetcher(new TrackInfoCallback() {
            @Override public void onTrackInfo(FetchResult result) { delivered.add(result); }
        });
        task.execute(stream()).get();
        // The cancel comes after the background work but before the looper runs the result.
        // AsyncTask then calls onCancelled instead of onPostExecute, so nothing is delivered.
        task.cancel(true);
        ShadowLooper.idleMainLooper();
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void assetTagsReachTheMetadataCallbackAndNoTagsGiveNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow matches metadata by data source, here built from the descriptor, start offset
        // and length. Only the artist is registered for kicau_1.ogg.
        AssetFileDescriptor afd = context.getAssets().openFd("Audio128074/playlist_587042_591227_128074/kicau_1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lovebird");
        MetadataCallback callback = new MetadataCallback() {
            @Override public void onMetadataResult(MetadataResult result) { delivered.add(result); }
        };
        new LocalInfoTask(callback).execute(afd).get();
        ShadowLooper.idleMainLooper();
        assertEquals("Lovebird", ((MetadataResult) delivered.get(0)).artist);

        // No metadata was registered for kicau_2.ogg, so the callback receives null.
        new LocalInfoTask(callback).execute(context.getAssets().openFd("Audio128074/playlist_587042_591227_128074/kicau_2.ogg")).get();
        ShadowLooper.idleMainLooper();
        assertNull(delivered.get(1));
    }
}
