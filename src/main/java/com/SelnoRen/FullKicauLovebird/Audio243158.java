/*
 * Shows one audio playlist in a list with play, pause, seek, shuffle and repeat controls, and
 * drives an AudioService that is bound in onStart and unbound in onStop. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio243158_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver copies playback state into the seek bar, time
 * labels and title, but only while the service is playing this activity's list, as
 * isCurrentPlaylist decides. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the activity's playlist and the service's. A row's context menu can set a track as
 * ringtone, notification or alarm sound after permission steps, share it, or show a track info
 * dialog that background fetch tasks fill.
 */
package com.SelnoRen.FullKicauLovebird;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it to AudioListAdapter three times, as context, row-click listener and row-context-menu
 * listener.
 */
public class Audio243158 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {
    /**
     * The first three keys go into the activity's private preferences in saveListPosition, and
     * refreshPlaylistView reads KEY_LIST_INDEX back. The remaining keys are Bundle keys written by
     * onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Stores the parcelable trackInfoItem, so a track info fetch that was pending when the
     * activity was saved makes onCreate force a fresh playlist load.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Returned as the analytics type, and lowercased by analyticsEventName into "audio_event".
     */
    private static final String ACTIVITY_NAME = "Audio";

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable only
     * delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a real colour, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243158_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both are created in onCreate. Several methods (playTrackAt, refreshPlayerState, the
     * receivers) dereference recyclerView without a null check, so they depend on onCreate having
     * run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * list, a missing saved list triggers expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // listIsCurrent is computed before the playlist field is replaced, because afterwards
            // matches would compare against the new instance. A service with no list also counts
            // as current, so it receives the new list. When audioService is null the flag stays
            // false, which keeps the later audioService.setPlaylist call from running on null.
            if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean listIsCurrent = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    listIsCurrent = (svcPlaylist == null || svcPlaylist.matches(playlist));
                }
                // The modes are read first because preferences are the source of truth: whatever
                // modes the loaded list stored are overwritten with the user's saved choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through this static accessor, not through
                // the intent, so a null here means nothing usable arrived and the broadcast
                // changes nothing.
                Playlist loadedPlaylist = Audio243158_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeLoadedPlaylist may already have handed the list to the service and
                    // moved its current index to the track that is playing. The listIsCurrent step
                    // below then sets the same instance again.
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager right after loading, so the merged
                    // current index and modes are what gets stored.
                    savePlaylistRequest();
                    // If we are playing this list, hand the new instance to the service
                    if (listIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null) {
                        // A service paused on this list gets the blinking time label back, because
                        // a new list instance arriving does not produce a state broadcast.
                        if (isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED means no usable saved copy exists, so the list is rebuilt
                // from resources. The spinner started there is stopped by PLAYLIST_EXPANDED or by
                // an ERROR_EXPANDING status.
                startPlaylistExpansion();
            } else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without a save request (the expand intent
                // already asks the manager to save after expanding) and without
                // refreshPlayerState. It ends by stopping the refresh spinner.
                boolean listIsCurrent = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    listIsCurrent = (svcPlaylist == null || svcPlaylist.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio243158_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // If we are playing this list, hand the new instance to the service
                    if (listIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefresh();
            } else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect:
                // it clears the spinner that startPlaylistExpansion started.
                String statStr = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
                if (statStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * activity's playlist matches the service's, so playback of another list never moves this
     * screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            final boolean isCurrentList = isCurrentPlaylist();
            if (!isCurrentList) {
                return;
            }

            if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
                intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                // The state extra has to be a PlaybackState name. Enum.valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // The seek bar field may have been cleared by onStop, so it is looked up again
                    // before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null) {
                            // A title showing the no_track text is left alone; any other text is
                            // blanked, because a stopped player has no current track to name.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the pause button at once, so the user can interrupt a slow
                    // start, and rewinds the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // refreshPlayerState reads duration and position again and posts
                    // progressUpdater, which then advances the seek bar each second while playing.
                    case Playing:
                        refreshPlayerState();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label. Stopped,
                    // Preparing and Playing each call stopBlinking.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the current
                // track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions arrive in the same unit as the seek bar's max, which
                    // refreshPlayerState sets from getDuration, and TimeFormat turns them into the
                    // label text.
                    int pos = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            } else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message. A non-empty text is
                // blanked while the service is stopped, unless the title already shows no_track,
                // matching the Stopped branch above.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackText = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot, and setTrackTitle stores them in statusText, so
                // refreshPlayerState does not overwrite them with the now-playing text.
                String errorMsg = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * ACTION_DOWNLOAD starts AudioCacheService directly when it is not bound. ACTION_PLAY is the
     * action of the intent that a finished download replays through a PendingIntent.
     */
    private static final String ACTION_DOWNLOAD = "com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD";
    private static final String ACTION_PLAY = "com.SelnoRen.FullKicauLovebird.audio.action.PLAY";

    /**
     * -1 means not yet read. onCreate fills it from BirdCatalog, and the share actions use it to
     * name the bird when no other share text is available.
     */
    int birdIndex = -1;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and row index of a set-as-media
     * request, kept while permission dialogs and the system settings screen are up; -1 in both
     * means nothing is pending. Every outcome path resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns "audio_event", built from ACTIVITY_NAME.
     */
    private static String analyticsEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * A single toast is reused, so quick repeated mode changes replace the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null for good when
     * needRefreshAction is false. startRefresh and stopRefresh test it before touching the action
     * view.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a list the manager must expand. It decides whether
     * onRestart and onStop talk to the manager, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * These view fields are looked up lazily. onStop clears trackTitleView and seekBar, so the
     * next use finds them again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Set when audioConnection connects and cleared in onDestroy. Disconnecting only clears
     * serviceBound, so code must not take a non-null value as proof of a live binding.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Takes the service from the binder's serviceRef, then lines up the player controls, the
     * playlists of service and activity, and any auto-play request from the launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may return null, which is why every use below checks audioService
            // again.
            audioService = (AudioService) (((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;

            refreshPlayerState();
            if (audioService != null) {
                if (isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // There are three cases. The service has no list, so it gets ours; it holds a matching
            // list, so we adopt its instance; or it is playing a different list, which it keeps
            // untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no list (or an empty one), so give it ours
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // The service already holds this list; adopt its instance
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track index from the AutoPlayTrack extra wins over autoPlayFirst, and both
                    // are consumed here, so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Icons are refreshed from the preferences after any list swap, since the adopted
            // service list may carry different modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. onStart binds again only when serviceBound and
            // bindingPending are both false.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Binding the cache service also points it at the cache data file; the second file
            // name is loaded only if the service has no cache yet.
            cacheService = (AudioCacheService) (((ServiceBinder) binder).serviceRef.get());
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheIfMissing("Audio243158_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the playlist helper together with the binding flag.
            playlistHelper = null;
        }
    };

    /**
     * serviceBound and bindingPending together keep onStart from binding twice. playTrackAt sets
     * bindingPending when it binds on its own, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean cacheBound;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether refreshPlayerState may replace the title.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    private PlaylistHelper playlistHelper;

    /**
     * onCreate always resets autoPlayFirst to false, so in the code shown only autoPlayTrack (the
     * AutoPlayTrack extra) can start playback by itself.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * These flags decide both which context-menu entries are added and whether the matching
     * handler in onContextItemSelected acts. All start true.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;
    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady records a spinner that
     * was asked for before the menu existed. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Flipped on every blink tick, so successive ticks alternate between showing and hiding the
     * time label.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler built with no arguments uses the looper of the creating thread, here the main
     * thread, so the dialog work posted from fetch callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current-time view to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Does nothing until timeCurrentView has been looked up by setTimeCurrent; stopBlinking
        // forces the label visible again afterwards.
        @Override public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it, and posts itself again every 1000 ms only while the
     * service reports playing. The chain ends on pause or stop, or when audioService or seekBar is
     * null; refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 is the service's way of saying it has no position. The label then shows
                    // "0:00" instead of a formatted negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * The texts shown in the track info dialog (id 2). They are saved in the Bundle, so
     * onPrepareDialog can fill the dialog again after recreation without a new fetch.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending behind the progress dialog (id 3).
     * onTrackInfoResult and the cancel listener clear it.
     */
    AudioItem trackInfoItem;
    LoadTrackTask loadTask;
    /**
     * A live stream whose uri equals this text is not fetched again: isNewTrackInfo returns false
     * for it and an empty result is shown at once. Restored from the Bundle in onCreate.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The display rotation when onCreate ran, or -1 if no display was returned.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio243158_activity_title);
        // The playback controls are inflated into the music_controls stub. NO_ID keeps the stub
        // from overriding the inflated view's own id, and the stub is hidden if nothing was
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisibility toggles them. The other
        // buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used with no null check. The adapter
        // is created later by refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (birdIndex == -1) {
            birdIndex = BirdCatalog.getIndex(this);
        }

        // Becomes true when the dialog was showing or a fetch was pending at save time, and then
        // forces a load with max age zero below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            final Bundle b = savedInstanceState;
            showingTrackInfo = b.getBoolean(KEY_SHOWING_TRACK_INFO);
            showTrackInfo = showingTrackInfo;
            lastBadHtml = b.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem)b.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = b.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = b.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = b.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = b.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = b.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = b.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, before the service connects and refreshPlayerState
            // may replace it.
            statusText = b.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = b.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = b.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Intent extras are read only on a fresh start. After recreation the AutoPlayTrack request
        // is not repeated, because a saved state exists.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle this instance decides how to obtain the list. When it is
        // already loading or expanding, the result arrives by broadcast and nothing new is
        // requested.
        if (!Audio243158_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio243158_track_types,
                R.array.Audio243158_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a reload (max age zero) when restoring the track info dialog, else accept one day old
                long maxAgeMillis;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A cached copy
                // older than maxAgeMillis is not accepted, and the NOT_LOADED path then expands
                // from resources.
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A list that needs no expansion is built in place from the files, titles,
                // descriptions and types arrays, with modes taken from preferences. It is shown at
                // once and needs no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio243158/playlist_587042_591227_243158";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audio243158_track_files,
                        R.array.Audio243158_track_titles,
                        R.array.Audio243158_track_descriptions,
                        R.array.Audio243158_track_types);
                filled.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the flags come from the Bundle, so they are recomputed only on a fresh
            // start. The playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio243158_track_types,
                    R.array.Audio243158_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager is still expanding from an earlier instance, so the spinner comes back.
            // If the menu does not exist yet, startRefresh defers it.
            if (Audio243158_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 asks applyColors to take the accent from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch accent later.
        applyColors(-1);
    }

    /**
     * -1 selects the primary text colour of the toolbar theme; any other value is used as the
     * accent directly. The inactive colour is the theme's secondary text colour derived from that
     * accent, or the accent itself when the theme attribute is missing.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int stackBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (stackBarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, stackBarTheme));
            }
        } else {
            accentColor = swatchColor;
        }

        inactiveColor = accentColor;
        int stackBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (stackBarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, stackBarTheme), accentColor);
        }

        // Transport buttons, title and times use the accent. Shuffle and repeat start in the
        // inactive colour, and updateShuffleIcon and updateRepeatIcon switch an enabled mode to
        // the accent.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int c, int toolbarSwatchAccentColor) {
        // c is -1 when the swatch has no toolbar colour; the background is then left alone, but
        // the accent is still applied.
        if (c != -1) {
            this.toolbarColor = c;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbarSwatchAccentColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);

        // The START intent with BIND_AUTO_CREATE creates the service if needed. audioConnection
        // finishes the setup asynchronously, so the code below cannot rely on audioService being
        // set yet.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent i = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every onStart/onStop pair registers once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the connection completes this shows the disabled no-track state;
        // onServiceConnected calls it again once the service is known.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable list is brought up to date: a list the manager reports as
        // EXPANDED is expanded again, and one reported SAVED is reloaded if its copy is under a
        // day old. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio243158_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and player state each time the screen leaves the foreground,
        // so refreshPlaylistView can scroll back after a restart.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only if the manager is not already saving or expanding, so two writes
        // of the same file do not overlap.
        if (playlistExpandable) {
            if (!Audio243158_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistRequest();
            }
        }
        // cancel(true) makes the sync loop's isCancelled checks stop it at the next item and skips
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbinding clears both flags, so the next onStart binds again. audioService keeps its
            // value until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Receivers are unregistered in the same order they were registered, and each field is
        // cleared so onStart registers a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking restarts from the service connection when the next onStart binds again.
        stopBlinking();
        // Cleared so the next uses look the views up again. stopRefresh drops the spinner, and the
        // expansion is resumed in onRestart if still needed.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending track info fetch so its result does not post dialog work to a
        // destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        // Cleared last so receivers or callbacks that are still pending find no service.
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here when the activity is kept for a configuration change, and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // A pending fetch is saved so onCreate knows to force a fresh playlist load.
        if (trackInfoItem != null) {
            b.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        b.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        b.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is up. Otherwise onCreate restores
        // the default 0.
        if (showingTrackInfo) {
            // If dialog is showing, get scroll position for restore later
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    b.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        b.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        b.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        b.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        b.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    private void startPlaylistExpansion() {
        // Uses the application context, so the expansion service does not hold a reference to this
        // activity.
        Intent i = new Intent("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio243158_PlaylistManager.class);

        // An expander with only path, modes and owner set is stored as the manager's current
        // playlist before the service starts. The manager then fills it from the four resource
        // arrays passed as ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio243158/playlist_587042_591227_243158";
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio243158_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio243158_track_files);
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio243158_track_titles);
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio243158_track_descriptions);
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio243158_track_types);
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243158_playlist.json");
        // Asks the manager to save once it has expanded, which is why the PLAYLIST_EXPANDED branch
        // does not send its own save request.
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startService(i);
        startRefresh();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved position. It also consumes a pending auto-play request once the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio243158);

            recyclerView.setAdapter(listAdapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, or the top when none is stored.
        SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
        if (savedPrefs != null) {
            int savedIndex = savedPrefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null) {
            // With no service yet, autoPlayTrack is kept, and onServiceConnected plays it after
            // binding.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean listIsCurrent = playlist.matches(audioService.getPlaylist());
                    // Start unless the service is already paused on this same list
                    if (audioService.isStopped() || audioService.isPaused() && !listIsCurrent) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With neither request pending the method returns early; autoPlayFirst is
                    // already false here.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean listIsCurrent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !listIsCurrent) {
                        playTrackAt(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, then looks the item up through the adapter, so an index the
     * adapter cannot resolve starts nothing. The service gets this list and plays the index passed
     * in the TRACK_INDEX extra.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ?
            ((AudioItem) adapter.getItem(index)) :
            null;
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view makes refreshPlayerState's trackTitleView == null test true,
                // so the title is replaced with the service's now-playing text even if it held
                // another message.
                trackTitleView = null;
                if (!serviceBound) {
                    // The connection picks up the player state once the service is bound
                    bindingPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file, so repeat and shuffle settings survive recreation. The list
        // position goes to the separate per-activity file from getPreferences.
        return this.getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", MODE_PRIVATE);
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Pushes a repeat mode to the service, to this list and to the icon, then commits it to
     * preferences, which getRepeatMode treats as the source of truth. The toast appears only for a
     * non-empty message, so menu selections pass null and stay silent.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write repeat setting into the shared preferences
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Shuffles this list immediately when shuffle is turned on. The service's list is shuffled
     * only when its order differs from this one's, or when this activity has no list. Turning
     * shuffle off only changes the mode field.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newShuffle = (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true);
                if (newShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write playlist setting into the shared preferences
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws if the stored text is not a
     * RepeatMode name. The playlist, service and OFF fallbacks apply only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode loadedMode = null;
        if (prefs != null) {
            loadedMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedMode = audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and ShuffleMode names stored
     * under KEY_PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode loadedMode = null;
        if (prefs != null) {
            loadedMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedMode = audioService.getShuffleMode();
            } else {
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, so the restore in refreshPlaylistView does
            // not start on a half-hidden row.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // No completely visible item; fall back to the top
                index = 0;
            }
            SharedPreferences saveState = getPreferences(MODE_PRIVATE);
            if (saveState != null) {
                SharedPreferences.Editor editor = saveState.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    // Player state name and current index are stored next to the scroll position
                    // only when a list exists.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon. When sharing is off it is
        // removed entirely.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed (startProgressWhenReady) starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        SubMenu subMenu;
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry for the stored mode: SEQUENTIAL checks "off", any other
                // mode checks "on".
                mi = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                // Defaults to the "off" entry, so an unexpected mode still checks one radio item.
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = subMenu.findItem(modeId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle items leave result false, so after the mode changes the selection is
            // also passed to super.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a list exists; otherwise result stays false and super
                // receives the selection.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can return to it when the expanded list arrives.
                saveListPosition();
                startPlaylistExpansion();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                String shareMessage = "";
                // While the service is active, the text is built from its now-playing text (unless
                // that is no_track), with the current item's uri appended after a space for a
                // remote item. Otherwise buildShareText describes this list's current item.
                if (audioService != null && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null) {
                        if (name.length() > 0) {
                            String noTrack = getString(R.string.no_track);
                            if (!name.equals(noTrack)) {
                                shareMessage = getString(R.string.listening_to, name);
                            }
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }
                // With nothing else to say, the share names the bird from BirdCatalog through the
                // listening_to format.
                if (shareMessage.length() == 0) {
                    String birdName = BirdCatalog.getName(this, birdIndex);
                    shareMessage = getString(R.string.listening_to, birdName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * False when either side is null. Otherwise Playlist.matches decides whether the service is
     * playing this activity's list.
     */
    private boolean isCurrentPlaylist() {
        boolean isCurrentList = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist svcList = audioService.getPlaylist();
                isCurrentList = playlist.matches(svcList);
            }
        }
        return isCurrentList;
    }

    /**
     * The row position is passed as the item id of every entry, so onContextItemSelected reads the
     * index back from getItemId and the action from getGroupId. Groups: 6 track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item; a null item gets the
                    // generic header.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneAction) {
                    // Ringtone is offered only on devices where hasPhone is true.
                    if (hasPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationAction) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmAction) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareAction) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        // An item id of -1 carries no row index, so the item goes to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneAction) {
                    // Groups 1 to 3 need two permissions in turn: the system write-settings grant
                    // first (API 23 and up), then external storage inside requestSetMedia. The
                    // pending type and index carry the request through both.
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, index);
                    } else {
                        requestSetMedia(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, index);
                    } else {
                        requestSetMedia(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmAction) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, index);
                    } else {
                        requestSetMedia(3, index);
                    }
                }
                break;
            case 4:
                if (showShareAction) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String message = buildShareText(item2);
                            // buildShareText normally returns formatted text; the bird-name
                            // fallback is for an empty result.
                            if (message.length() == 0) {
                                String birdName = BirdCatalog.getName(this, birdIndex);
                                message = getString(R.string.listening_to, birdName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        item3.type.isLiveStream();
                        // Storing the item before showing the progress dialog matters:
                        // onPrepareDialog for id 3 reads trackInfoItem and starts the fetch from
                        // it.
                        trackInfoItem = item3;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live track and plays it when the download ends. The play
            // intent carries the track index, playlist id, manager prefix, title and a pending
            // intent to reload the saved list, and is wrapped in a PendingIntent given to the
            // cache service.
            case 11:
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(index);
                    if (item4 != null) {
                        if (item4.isDownloadable()) {
                            if (!item4.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so pending intents for different tracks are kept as separate
                                // entries rather than matched to one another.
                                int pendingRequestCode = IdGenerator.nextId();
                                final Playlist qPlaylist = playlist;
                                final String title = item4.title;
                                Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
                                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                                if (qPlaylist != null) {
                                    intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID", qPlaylist.id);
                                }
                                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX", Audio243158_PlaylistManager.getPrefix());
                                if (title != null) {
                                    if (!title.isEmpty()) {
                                        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", title);
                                    }
                                }
                                Intent loadIntent = Audio243158_PlaylistManager.createLoadIntent(this, "Audio243158_playlist.json");
                                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent intentToRun = PendingIntent.getService(this, pendingRequestCode, intent, 0);
                                if (intentToRun != null) {
                                    // With the cache service bound the download is started
                                    // directly. Otherwise an intent starts the service with the
                                    // same pending intent, marked for auto play.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item4.uri, false, true, intentToRun);
                                    } else {
                                        // Start the download directly; the pending intent starts playback when it is done
                                        intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item4.uri);
                                        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
                                        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", intentToRun);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Download only: the same download path as group 11 without auto play, again skipping
            // live streams and items that are not downloadable.
            case 12:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(index);
                    if (item5 != null) {
                        if (item5.isDownloadable()) {
                            if (!item5.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item5.uri);
                                } else {
                                    Intent i2 = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    i2.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item5.uri);
                                    i2.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
                                    startService(i2);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item6 = playlist.getItem(index);
                        if (item6 != null) {
                            cacheService.cancelDownload(item6.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    // Pause and stop (group 17) act only on the row that is the current track of
                    // the list the service is playing; other rows are left alone.
                    if (isSameList && playlist.isCurrentIndex(index)) {
                        // Pause only when this is the current track of the playing list
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(index)) {
                        // Stop only when this is the current track of the playing list
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewinds a track. For the current track of the playing list the service seeks to
                // 0 and the cached progress is reset. For any other row only the cached progress
                // is reset, which requires the cache service. Rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSameList = playlist.matches(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(index)) {
                        // Rewind the current track to the start
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem item7 = playlist.getItem(index);
                    if (item7 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item7.uri);
                        } else {
                            Intent i3 = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i3.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item7.uri);
                            startService(i3);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guards let nothing happen.
        return true;
    }

    /**
     * Checks the storage permission before setting media. When the system advises a rationale, a
     * dialog explains it first. The permission request uses the media type (1 to 3) as its request
     * code, so onRequestPermissionsResult knows which kind to set.
     */
    private void requestSetMedia(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio243158.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        // With the permission held, the menu group maps to a RingtoneManager type (1 ringtone, 2
        // notification, 3 alarm), and the pending values are cleared since the request is done.
        switch (type) {
            case 1:
                setAsMedia(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsMedia(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsMedia(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by `which`. Dismissing the dialog any
     * other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the media type from requestSetMedia. An empty grantResults array, as
        // after an interrupted request, counts as a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes passed to super, so a
        // later permission flow starts clean.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult continues with the stored type and index. Declining or
     * cancelling clears them.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the pending fetch state at once, so a save in between no longer records one. The
     * dialog work is posted to the main-thread handler because the result may come from a fetch
     * task's callback.
     */
    private void onTrackInfoResult(final AudioItem item, final FetchResult result) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() { public void run() {
                removeDialog(3);
                // A null or empty result leaves only the item title and no stream statistics.
                // Otherwise the song title is appended after a blank line: "Station" and "Song"
                // give "Station", two line separators, then "Song".
                if (result != null && result != FetchResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    StringBuilder sb = new StringBuilder();
                    // A non-zero status is reported as online. The listener, peak, max and bitrate
                    // lines follow, one per line separator.
                    sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(newLine);
                    sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                    sb.append(newLine);
                    sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                    sb.append(newLine);
                    sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                    sb.append(newLine);
                    sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                    trackInfoShoutcast = sb.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared here, so their dialog sections are hidden.
                // Only title, stream statistics and description are shown.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2); // show, prepare will populate dialog
                isNewTrackInfo(item.uri);
            }});
        }
    }

    /**
     * True for any non-null text that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewTrackInfo(String responseText) {
        return (responseText != null && !responseText.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both closing paths clear showingTrackInfo, so the dialog is not restored
                        // after the next recreation.
                        public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                    })
                    .create();
                break;
            }
            case 3: {
                final ProgressDialog gettingData = new ProgressDialog(this);
                dialog = gettingData;
                gettingData.setMessage(getString(R.string.getting_track_info));
                gettingData.setIndeterminate(true);
                gettingData.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new fetch.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            Audio243158.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream statistics, description) shows its
            // heading, rule and text only when its value is non-empty, and hides all three
            // otherwise.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // showing a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading, lineView;
                    TextView textView;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the content
                                // height is known. It is restored only when a description section
                                // is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // The fetch starts each time the progress dialog is prepared. Live streams use
            // MetadataFetcher, bundled assets use LocalInfoTask on an asset descriptor, and other
            // items use HtmlFetchTask. Every path ends in onTrackInfoResult or in the fallback
            // dialog below.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams: fetch the stream metadata unless it failed before
                        if (isNewTrackInfo(item.uri)) {
                            this.trackInfoItem = item;

                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(final FetchResult result) {
                                    onTrackInfoResult(item, result);
                                }
                            };

                            MetadataFetcher metadataFetcher = new MetadataFetcher(listener);
                            loadTask = metadataFetcher;
                            metadataFetcher.execute(item.uri);
                        } else {
                            onTrackInfoResult(item, FetchResult.empty());
                        }
                        break;
                    }
                    this.trackInfoItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final FetchResult result) {
                            onTrackInfoResult(item, result);
                        }
                    };

                    // Bundled asset file
                    if (item.isAsset()) {
                        LocalInfoTask localInfoTask = new LocalInfoTask(listener);
                        loadTask = localInfoTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Asset names are relative to the playlist folder: folder "sounds" and
                            // uri "a.mp3" open "sounds/a.mp3". An empty or null folder leaves the
                            // name unchanged.
                            fileName = (folder == null || "".equals(folder)) ? fileName : folder + "/" + fileName;
                            afd = getAssets().openFd(fileName);
                            localInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2); // show, prepare will populate dialog
                                    }});
                            }
                        }
                    } else {
                        // Remote file
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        loadTask = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                } else {
                    // With no item to describe, the progress dialog is removed through a posted
                    // runnable, outside this prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() { public void run() {
                            removeDialog(3);
                            }});
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 comes from requestWriteSettings. If the setting is now allowed, the
            // pending request resumes at the storage-permission step; otherwise it is dropped.
            case (50) :
                if (canWriteSettings()) {
                    if (pendingType != -1) {
                        if (pendingIndex != -1) {
                            requestSetMedia(pendingType, pendingIndex);
                        }
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        // A device with no TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and ringtones
     * are refused without a phone. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type. Each refusal shows a toast naming the media kind.
     */
    private void setAsMedia(int index, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem localItem = null;
                if (playlist.isValidIndex(index)) {
                    localItem = playlist.getItem(index);
                }
                if (localItem != null) {
                    boolean isStream = localItem.type.isLiveStream();
                    if (isStream) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", localItem);
                            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its label. Any other type throws, and the callers here
     * pass only the three constants.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, in that order. For
     * example title "Dawn", album "Calls" and a year give "Dawn (Calls, year)". Remote items get
     * their uri appended after a space. An item with no title is described by its uri alone. The
     * result always goes through the listening_to format, even when empty.
     */
    private String buildShareText(AudioItem item) {
        String songTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumTitle != null) ? (albumTitle.length() > 0) : false;
                boolean hasArtist = (artist != null) ? (artist.length() > 0) : false;
                boolean hasYear = (year != null) ? (year.length() > 0) : false;
                String metadata = null;
                if (hasAlbum || hasArtist || hasYear) {
                    metadata = title + " (";
                    if (hasAlbum) {
                        metadata += albumTitle;
                        if (hasArtist) {
                            metadata += ", " + artist;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                if (item.isRemote()) {
                    if (metadata != null) {
                        songTitle = metadata;
                    } else {
                        songTitle = title;
                    }
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                } else {
                    if (metadata != null) {
                        songTitle = metadata;
                    } else {
                        songTitle = title;
                    }
                }
            } else {
                String localFilePath = item.uri;
                if (localFilePath != null) {
                    if (localFilePath.length() > 0) {
                        songTitle = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, songTitle);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case (R.id.play):
                // Hands this list to the service and plays its current index, passed unchanged
                // even when it is -1. Without a list, setPlaylist gets null and index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case (R.id.pause):
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case (R.id.stop):
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case(R.id.prev):
                // When the service is playing this list the service moves to the previous track
                // (next track below); isCurrentPlaylist being true also means audioService is
                // non-null. Otherwise only this list's cursor moves and the rows are redrawn.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case(R.id.next):
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case (R.id.indicator_shuffle):
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else  {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case (R.id.indicator_repeat):
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress view in place of the refresh icon. Without a menu the request is
     * remembered, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // No menu yet; start once the refresh item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any request deferred until the menu existed.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Always finds the seek bar again, since onStop clears the field. When the service is playing
     * this list the controls show its duration, position and play state; otherwise they are reset
     * to a disabled no-track state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not yet found, no status is
                    // stored, or it shows no_track. An error or other message set through
                    // setTrackTitle therefore stays.
                    if (trackTitleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // The service returns -1 for an unknown position or duration, which is shown
                    // as "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTimeTotal(TimeFormat.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-a-second progressUpdater chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. User drags seek only while
                // this list is still the service's, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAgeMillis 0 forces a rebuild; 86400000 (24 × 60 × 60 × 1000) accepts a saved copy up to
     * one day old. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.LOAD", null, this, Audio243158_PlaylistManager.class);
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243158_playlist.json");
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylistRequest() {
        Intent i = new Intent("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.SAVE", null, this, Audio243158_PlaylistManager.class);
        i.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243158_playlist.json");
        // The list goes through the manager's static slot before the service starts, so the SAVE
        // action finds what to write.
        Audio243158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Moves the service's current track into a freshly loaded copy of the same list and hands it to the service
    private void mergeLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the index
                    // is searched for in the loaded list, by item and then by uri. Example: the
                    // service index 4 names another track, the playing item is found at 7, so
                    // loaded gets index 7. Not found leaves loaded's own index.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = loaded.indexOf(currentItem);
                            if (current == -1) {
                                current = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (loaded.isValidIndex(current)) {
                        loaded.setCurrentIndex(current);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's list.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False for a null or empty name or an unbound cache service; otherwise checks that the
        // file exists at the path the cache service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
        // Pause shows only while this activity's list is the one playing; in every other case the
        // play button shows.
        boolean showPause = (isPlaying && isCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Shuffle on only switches the tint to the accent and keeps the current drawable. Off
            // and unknown modes restore the shuffle drawable in the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat
            // drawable in the accent colour, and OFF the same drawable in the inactive colour.
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Brings the cache states of the list items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio243158 activity;

        @Override
        protected final Boolean doInBackground(Object[] args) {
            Playlist currentList = activity.playlist;
            boolean needReload = false;

            if (currentList != null && activity.cacheService != null) {
                boolean enableOfflineMode = CachePolicy.isCacheEnabled();
                boolean automaticDownloads = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With the service bound, each tracked item is checked in turn: saved and
                    // downloaded flags are matched to the disk, queued items are downloaded when
                    // automatic downloads are on, and rows marked playing that are not the current
                    // track become STOPPED.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another list the current-track comparison runs against an empty item, so
                    // the current-track branches below do not apply.
                    AudioItem serviceItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    needReload = false;
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceItem);
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.saved) {
                                    // A saved item is unmarked when offline mode is off or its
                                    // file is gone. A downloaded but unsaved item is marked saved
                                    // if its file exists with offline mode on, and reset to NONE
                                    // otherwise.
                                    if (!(enableOfflineMode && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.markSaved(key, false);
                                        needReload = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableOfflineMode && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markSaved(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needReload = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (automaticDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    needReload = true;
                                }
                            }
                            // The current track of the playing list gets PLAYING or STREAMING
                            // while playing, and PAUSED while paused. A stopped current track is
                            // left as it is, and needReload is not set for it.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Reflect the player state on the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                needReload = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded states are checked; rows
                    // that need no change are skipped with continue.
                    int itemCount = activity.playlist.size();
                    needReload = false;
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.saved) {
                                    if (enableOfflineMode && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markSaved(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableOfflineMode && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markSaved(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                needReload = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needReload);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws rows only for an uncancelled run that changed something, and only while the
            // recycler exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    private void showToast(String toastMessage) {
        // Null or empty messages show nothing. The single toast is built on first use and then
        // only has its text replaced.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setTimeTotal(String timeString) {
        // The view is found on first use and kept; onStop does not clear this one.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void setTimeCurrent(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state and the
        // no_track comparisons still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the time view has been looked up. It stops the controller and forces the
     * label visible, so a blink that ended hidden does not leave the time invisible.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
