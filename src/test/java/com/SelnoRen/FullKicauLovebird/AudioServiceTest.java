/*
 * These tests drive AudioService through onStartCommand intents against the three-track resource
 * playlist; AppHost.provideMediaInfo() runs before the service is created. The receiver turns each
 * broadcast into "NAME" or "NAME:value", taking the first extra found among STATE,
 * NOW_PLAYING_TEXT and ERROR_MESSAGE. send() then advances the main looper by 100 ms so preparing
 * and state callbacks run before the assertions. The tests cover the transport controls,
 * auto-resume after a stop, what happens at the end of a track under each repeat mode, playing
 * from a playlist that still has to be loaded, and playback errors.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String EXTRA = "com.SelnoRen.FullKicauLovebird.extra.";
    static final String BROADCAST = "com.SelnoRen.FullKicauLovebird.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Broadcasts.reset();
        AppHost.provideMediaInfo();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the broadcast prefix, so an action ending in "broadcast.STATE_CHANGED"
                // with STATE "Playing" is recorded as "STATE_CHANGED:Playing".
                String name = intent.getAction().substring(BROADCAST.length());
                String value = intent.getStringExtra(EXTRA + "STATE");
                if (value == null) value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (value == null) value = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                events.add(value == null ? name : name + ":" + value);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio128074/playlist_587042_591227_128074";
        playlist = expander.fromResources(context, R.array.Audio128074_track_files, R.array.Audio128074_track_titles,
                R.array.Audio128074_track_descriptions, R.array.Audio128074_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * An index of -2 leaves out the TRACK_INDEX extra; every other value, including -1, is sent as
     * is.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index != -2) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Moves the main looper clock forward by 100 ms, running whatever falls due in that time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Kicau Pagi", service.getNowPlayingText());
        assertTrue(events.contains("TRACK_CHANGED"));
        // Preparing must be broadcast before Playing for the same play request.
        assertTrue(events.indexOf("STATE_CHANGED:Preparing") < events.indexOf("STATE_CHANGED:Playing"));
        // This track reports a duration of 2000 ms, which the end-of-track test builds on.
        assertEquals(2000, service.getDuration());

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // A play request with index -1 resumes the paused track instead of choosing a new one, so
        // the index stays 1.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        assertTrue(events.contains("POSITION_CHANGED"));

        send(service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // After a stop, both position and duration read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aStopWithAutoResumeResumesThatTrackAlone() {
        send(service.getPlayAction(), 1);
        // Seeks to 1000 ms so the stop has a position to remember.
        service.seekTo(1000);
        ShadowLooper.idleMainLooper();
        service.setAutoResume(true);
        send(service.getStopAction(), -2);
        send(service.getPlayAction(), -1);
        // With auto-resume on, playing again starts at or after the stored 1000 ms.
        assertTrue(service.getCurrentPosition() >= 1000);

        send(service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        // The stored position belongs to the track that was stopped; moving to the next track
        // starts near zero.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void theEndOfATrackAdvancesAsTheRepeatModeSays() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        // 2100 ms runs past the 2000 ms track; ONE_TRACK plays track 2 again and keeps playing.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, the end of the last track (index 2) wraps round to index 0.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        // With repeat OFF, the end of the last track stops playback and leaves the index at 2.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayFromADownloadLoadsItsPlaylistThenPlays() throws Exception {
        playlist.id = "Audio128074/playlist_587042_591227_128074";
        // Saves the playlist under its id so the manager can read it back by file name.
        new Playlist.PlaylistFile(playlist).save(context, "Audio128074_playlist.json");
        // The service has no playlist now, so the play request has to fire PLAYLIST_LOAD_INTENT
        // first.
        service.setPlaylist(null);
        Intent load = Audio128074_PlaylistManager.createLoadIntent(context, "Audio128074_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio128074_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Cerecet Isian")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 7, load,
                        android.app.PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The load intent the service fired shows up as the next started service, which is then
        // run by hand.
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildService(Audio128074_PlaylistManager.class).create().get().onHandleIntent(started);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        // Once loading finishes, playback starts at the requested index 2 of the loaded playlist.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayerErrorIsBroadcast() {
        // A one-track "remote" playlist whose only file is AppHost.FAILING.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "");
        service.setPlaylist(expander.expand(new String[] { AppHost.FAILING }, new String[] { "A" },
                new String[] { "" }, new String[] { "remote" }).build());
        send(service.getPlayAction(), 0);
        // Allows 200 ms for the failure to surface before checking for the stop and the error
        // broadcast.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertTrue(events.get(events.size() - 1).startsWith("ERROR:Playback error"));
    }
}
