/*
 * Started and bound service that drives one MediaPlayer at a time. onStartCommand dispatches the
 * action strings; play and prepareCurrent build a fresh player for the playlist's current item,
 * and the MediaPlayer callbacks advance, stop or report errors. Every state change goes through
 * setState, which copies the state into the held Playlist and sends a local broadcast; other
 * broadcasts report the track, the now-playing text, seeks and errors. When PLAY names a playlist
 * the service does not hold, a PendingIntent asks a manager to load it, and the static
 * onPlaylistLoaded finishes the play through the static instance on the main thread.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of the playlist it is given, and tells the screens what it does by
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isActive excludes it, so position and
     * duration read -1 meanwhile.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.SelnoRen.FullKicauLovebird.audio.action.";
    private static final String BROADCAST = "com.SelnoRen.FullKicauLovebird.broadcast.";
    private static final String EXTRA = "com.SelnoRen.FullKicauLovebird.extra.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "audio_player";

    /** The running service, which the playlist managers' hooks reach. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;

    /**
     * The static playlist hooks post to this main-looper handler, so their field changes run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private boolean autoResume;
    /**
     * A new player is created for each track, and the old one is released first; the field is null
     * when nothing is prepared.
     */
    private MediaPlayer player;
    /** The playlist and track a PLAY waits for, until the playlist manager has loaded it. */
    private String pendingPlaylistId;
    /**
     * -1 means no index was given; play then keeps the current index, or 0.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The new current track is prepared only when next reports a move; otherwise the
            // playback in progress is left alone.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                prepareCurrent();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The load path runs only when the intent carries both an id and a load intent and the
        // held playlist is missing or has another id; otherwise the held playlist is played.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // the playlist is not here: the manager loads it from its file, then onPlaylistLoaded plays it
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                // The title is shown at once, while the playlist is still loading.
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The pending id and index stay set, so a later onPlaylistLoaded for that id still
                // starts playback.
                sendError(e.getMessage());
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resumes without preparing again when no index, or the current one, is asked for. With
        // current index 2 and paused, play(-1) and play(2) resume, while play(3) prepares track 3
        // from the start.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index falls back to the current index, raised to 0 when it is negative, so
        // play(-1) on a playlist whose current index is below 0 starts track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        prepareCurrent();
    }

    private void prepareCurrent() {
        // The old player is released first, so there is only one player at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        // Sent before preparing, so screens learn of the new track even when opening it fails.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("TRACK_CHANGED"));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "birds" and uri "a.mp3" the asset path is "birds/a.mp3"; an empty or
                // null folder uses the uri alone. openFd needs the asset to be stored uncompressed
                // in the package.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player holds its own reference, so the descriptor can be closed right after
                // setDataSource.
                afd.close();
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // Every non-asset item (REMOTE, STREAM or FEED) is opened by its address and
                // counts as streaming.
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // The exception message may be null, in which case the item's address is reported
            // instead.
            sendError(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            // Seeks before start so that a resumed track begins at its saved position; the reset
            // makes the next track start at 0.
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The service enters the foreground only once playback runs, with a notification that
        // shows the current now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        startPosition = 0;
        // When next reports no move, for example at the end of the list, the service stops and
        // leaves the foreground.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        sendError("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Ignored unless Playing, so a pause during Preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (autoResume && isActive()) {
            // The position is read before the player is released, and only while Playing or
            // Paused.
            startPosition = getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The playlist's copy of the state is what AudioListAdapter reads for its row marks.
            list.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text == null ? "" : text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private android.app.Notification buildNotification() {
        // On API 26 and later the channel is created each time; creating an existing channel again
        // with the same values changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        Playlist list = playlist;
        if (list != null && list.ownerClassName != null) {
            // Tapping the notification opens the playlist's owner screen with the fromNotification
            // extra set.
            Intent open = new Intent().setClassName(this, list.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** A playlist manager loaded a fresh playlist: a waiting PLAY starts it, the held copy is replaced. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posted to the main thread, so the service's playlist and pending fields are read and
        // changed there.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A pending request wins: the loaded playlist is taken over and played at the
                // stored index.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                } else if (loaded.matches(service.playlist) && service.state == PlaybackState.Stopped) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /** A playlist manager expanded the playlist: the held one takes the expanded playlist's modes. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist held = service.playlist;
                if (held != null && held.matches(expanded)) {
                    // Only the modes are copied; the held playlist's tracks and current index stay
                    // as they are.
                    held.repeatMode = expanded.repeatMode;
                    held.shuffleMode = expanded.shuffleMode;
                }
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist itself, not a copy; playback is not started. */
    public void setPlaylist(Playlist playlist) {
        // Caller and service share the object, so changes to its index or modes on either side are
        // seen by both.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded, playing or paused. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while the current track comes from the network. */
    public boolean isStreaming() {
        // streaming keeps its value from the last track after a stop; the state check hides that.
        return streaming && state != PlaybackState.Stopped;
    }

    /** The position in milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() {
        // The player is read only while Playing or Paused; Preparing and Stopped return -1.
        return isActive() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when no track is loaded. */
    public int getDuration() {
        return isActive() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int millis) {
        if (isActive()) {
            // The seek and its POSITION_CHANGED broadcast happen only while a track is playing or
            // paused.
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a stopped track keeps its position to start from next time. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Intents sent to the service must use these exact strings, for example the ACTION prefix
     * followed by "PLAY", to match onStartCommand.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
