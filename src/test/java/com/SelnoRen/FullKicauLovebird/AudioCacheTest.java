/*
 * These tests exercise AudioCacheService against a local HTTP server on a free loopback port that
 * answers every request with 3000 bytes labelled as ogg audio. A receiver on LocalBroadcastManager
 * records the last part of each cache or downloader action name in events, and keeps the whole
 * intent in lastEvent. Robolectric never runs a started service on its own, so command() takes the
 * intent the cache service started and runs FileDownloader on it directly. Paths starting with
 * /slow hold their response until the release latch opens, which lets the cancel test act while a
 * download is still in progress.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix shared by every action, extra and broadcast name that the tests build.
     */
    private static final String P = "com.SelnoRen.FullKicauLovebird.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds only the part after the last dot, so an action ending in
     * "AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED".
     */
    private final List<String> events = new ArrayList<String>();
    private Intent lastEvent;
    /**
     * Counted down once, by the cancel test, to let the blocked /slow response go out.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Runs before the receiver is registered, so receivers left on the shared manager by
        // earlier tests cannot add to this test's events.
        Broadcasts.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and url() reads it back; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A /slow request waits at most 10 seconds for the latch, so a failed test cannot
                // hang the server thread for longer.
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and then still sends the body.
                        Thread.currentThread().interrupt();
                    }
                }
                // All zero bytes; the size checks in the tests expect exactly this length.
                byte[] body = new byte[3000];
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                // Passing the real length makes the server send a Content-Length header instead of
                // a chunked body.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Five cache broadcasts plus the downloader's CANCELLED make up everything the assertions
        // look for.
        for (String name : new String[] { "DOWNLOADED", "DOWNLOADING", "DELETED", "ERROR", "ALREADY_IN_CACHE" }) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent that carries the default category only matches a filter that also lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                lastEvent = intent;
            }
        }, filter);
        // Only create() is run; each test calls onStartCommand on this instance by hand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends the service an intent, then runs the downloader on what the service started. */
    private FileDownloader command(String action, String uri) {
        // The start id is fixed at 1, and the target URI travels in the FROM_URI extra.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        // Runs anything the service posted to the main looper before its started intents are
        // inspected.
        ShadowLooper.idleMainLooper();
        // Null means the command started no downloader, for example when it was answered without
        // one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null) {
            return null;
        }
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, started).create().get();
        // Runs on the test thread, so the download has finished when this returns.
        downloader.onHandleIntent(started);
        // Delivers the broadcasts the downloader posted while it ran.
        ShadowLooper.idleMainLooper();
        return downloader;
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() throws Exception {
        String uri = url("/birds/kicau.ogg");
        command("DOWNLOAD", uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        assertEquals(3000, file.length());
        assertEquals("[DOWNLOADING, DOWNLOADED]", events.toString());
        // Checks that a finished download takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The second request for the same URI is answered from the cache with ALREADY_IN_CACHE.
        command("DOWNLOAD", uri);
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // a forced download fetches the file again over the kept one
        OutputStream out = new java.io.FileOutputStream(file);
        // The file shrinks to 1 byte, so finding 3000 bytes again afterwards proves the file was
        // fetched again.
        out.write(1);
        out.close();
        // The started intent is run by hand because this call bypasses command().
        service.startDownload(uri, true, false, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, started).create().get().onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, file.length());

        command("DELETE", uri);
        // The pause and idle give the delete time to remove the file and post its broadcast before
        // the checks.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals("DELETED", events.get(events.size() - 1));
    }

    @Test
    public void cancelStopsTheDownloadAndReportsOnce() throws Exception {
        final String uri = url("/slow/kicau.ogg");
        // There is no looper idle here, so the downloader intent is taken straight after the
        // command.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, started).create().get();
        // The download has to run on its own thread because the /slow response blocks until
        // release is counted down.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.onHandleIntent(started);
            }
        });
        worker.start();
        long until = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds, idling the main looper so the state change can
        // arrive; on timeout the test goes on and its assertions decide.
        while (service.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        service.cancelDownload(uri);
        // Hands the cancel intent to the same downloader instance, with start id 2, while its
        // worker is still inside onHandleIntent.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Only now does the server send the body, after the cancel has been delivered.
        release.countDown();
        worker.join(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        // Exactly one CANCELLED event must arrive, with no DOWNLOADED event and no file left
        // behind.
        assertEquals(1, java.util.Collections.frequency(events, "CANCELLED"));
        assertFalse(events.contains("DOWNLOADED"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void anUnreachableAddressEndsInError() {
        // The test depends on nothing listening on loopback port 1, so the connection fails.
        String uri = "http://127.0.0.1:1/kicau.ogg";
        command("DOWNLOAD", uri);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertEquals("ERROR", events.get(events.size() - 1));
        // The error broadcast names the failed URI in the FILE extra and carries a non-empty
        // message.
        assertEquals(uri, lastEvent.getStringExtra(P + "extra.FILE"));
        assertTrue(lastEvent.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSavedCacheMapLoadsWithTheSameItems() {
        // a track kept before any cache file is named joins the first one
        String early = url("/birds/early.ogg");
        command("DOWNLOAD", early);
        // Naming the file starts an AudioCacheLoader intent, which the next statement takes and
        // runs.
        service.setCurrentFile("audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get()
                .onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        String uri = url("/birds/kicau.ogg");
        command("DOWNLOAD", uri);
        // the finished download flushes the changed map to its file
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Writes the map to audio_cache.dat.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();

        // Removing the in-memory map under this name means the map checked below can only come
        // from the file on disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(
                new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItemState(uri));
        assertEquals(service.getFilePath(uri), loaded.getFilePath(uri));
        // The track cached before the file was named must also come back from disk.
        assertTrue(loaded.isCached(early));
    }
}
