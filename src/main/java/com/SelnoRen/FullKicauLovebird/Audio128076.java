/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService and
 * mirrors that service's state in a row of play, pause, seek, shuffle and repeat controls. The
 * playlist is either built from resource arrays or, when expandable, loaded and expanded by
 * Audio128076_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver; each new playlist is synced into the service and handed to the list
 * adapter. onStart binds the service and registers three local receivers, and onStop unbinds,
 * unregisters and saves an expandable playlist, so most UI paths check audioService and playlist
 * for null. Row context menus set ringtones through a chain of permission steps, open a track-info
 * dialog filled by background fetch tasks, and drive cache and playback actions.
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

import com.SelnoRen.FullKicauLovebird.Playlist.RepeatMode;
import com.SelnoRen.FullKicauLovebird.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and row
 * context-menu listener, so taps on rows and buttons come back into playTrack, onClick and
 * onContextItemSelected.
 */
public class Audio128076 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {

    private static boolean debugFlag = true;
    /**
     * One helper instance shared by every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar swatch colour accepted by onToolbarSwatchReady, used as the background of the
     * music controls.
     */
    private int toolbarSwatch;

    /**
     * Group ids for row context-menu entries; onContextItemSelected switches on the group id while
     * the item id carries the track position. onCreateRowContextMenu adds groups 1 to 4 and 6, and
     * the remaining groups are handled if an entry with that group id is selected.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_ADD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_REMOVE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_DATA = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;
    private static final int CONTEXT_MENU_GROUP_TAG = 6;

    /**
     * -1 means not yet resolved; onCreate fills it from BirdCatalog.getIndex and the share actions
     * use it to build fallback text from BirdCatalog.getName.
     */
    int birdId = -1;

    /**
     * pendingAction and pendingTrack carry a ringtone request across the permission dialogs and
     * the system settings screen; action 1 is ringtone, 2 notification sound and 3 alarm sound,
     * and -1 in either means nothing is pending.
     */
    private int pendingAction = -1;
    private int pendingTrack = -1;

    /**
     * These views are looked up lazily by setCurrentTime, setTotalTime and setPlayPauseVisible, so
     * they stay null until first needed and code that touches them checks for null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when the two match, so both sides then share one object.
     */
    private Playlist playlist;
    private PlaylistHelper playlistHelper;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the service binder in onServiceConnected and cleared only in onDestroy, so after
     * onStop it can still hold the previous reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService are set by cacheConnection; the cache actions fall back to
     * starting AudioCacheService with an intent whenever cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate before onStart registers any receiver, since every receiver in this
     * class is registered through it.
     */
    private LocalBroadcastManager localBroadcast;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The refresh menu item, set in onCreateOptionsMenu only when refreshNeeded is true; while it
     * is null, showRefreshAction records the request in refreshPending instead.
     */
    private MenuItem refreshItem;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls; applyToolbarTheme overwrites both in onCreate and whenever a
     * toolbar swatch arrives, and the shuffle and repeat icons switch between them to show on and
     * off.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * The item whose track info is being fetched; it is saved in the instance state so a pending
     * request survives recreation, and onPrepareDialog for dialog 3 starts the fetch from it.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task for track info; the spinner's cancel listener and onDestroy cancel
     * it.
     */
    LoadTrackTask loadTask;
    /**
     * URI compared in isNewHtml; a live stream whose URI equals this value skips the metadata
     * fetch and shows only its title. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo* strings hold the text of the track-info dialog; fetchTrackInfo or the
     * non-live callback fill them before showDialog(2), and onPrepareDialog copies them into the
     * views.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    boolean showingTrackInfo;    // TRUE if track info dialog is visible

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist is loaded and expanded by the playlist manager rather than built
     * directly from the resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are present, in
     * onServiceConnected or updateAdapter, and the flag is then cleared.
     */
    private boolean playFirstPending;

	/**
	 * refreshPending records a refresh spinner requested before the menu item existed, and
	 * refreshNeeded decides whether the refresh item stays in the menu; both are saved across
	 * recreation.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;

    /**
     * Last text passed to setTrackTitle; several paths compare it with the no_track string to
     * decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives, so onStart does not bind a second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu and the share action bar item.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAction = true;

    /**
     * Toggled by the blink runnable; its value decides whether the next run shows or hides the
     * current time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it runs posted work on the thread that created the activity;
     * fetchTrackInfo and the error paths use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once, by
     * whichever of onServiceConnected or updateAdapter first finds both service and playlist.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding started in onStart or playTrack and brings the UI,
     * playlist and auto-play request in line with the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Reads the service from the binder's reference; later steps check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync so the controls show the service's current state as
            // soon as the connection arrives.
            updatePlaybackUi();

            // onStop stopped the blinking; a paused service still playing this playlist starts it
            // again here.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Auto-play and play-first need both a playlist and a service, so they wait here until
            // both exist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service already has a playlist. If it matches ours, use the service's instance.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance means index moves and shuffles made on
                        // either side affect the same object.
                        playlist = servicePlaylist;
                        // Playback started from this screen begins at position 0 without resuming
                        // an earlier position.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Make sure adapter is using the service's instance
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must use the same instance, or the rows would show the
                            // current track of the discarded copy.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist yet, so set it
                    audioService.setPlaylist(playlist);
                    // The service had no playlist or an empty one, so it is given this activity's
                    // playlist with the same start settings.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The requested track is played only when the service is stopped, or paused on a
                // different playlist, so opening the screen does not interrupt this playlist while
                // it plays or is paused.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlaylistActive())) {
                        playTrack(autoPlayIndex);
                    }
                    // Cleared even when nothing was played, so a later rebind does not act on the
                    // same request again.
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected it points the cache service at its working
     * file and loads this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCacheIfMissing("Audio128076_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistHelper is dropped together with the cache binding.
            playlistHelper = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips blinkOn, so consecutive runs alternate between visible and invisible;
            // nothing happens before the current-time view has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it copies the position to the seek bar and
     * time label, then reposts itself with a 1000 ms delay, so the loop ends on its own once
     * isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Delegates to the shared helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title and type strings identify this screen to analytics.
        return getString(R.string.Audio128076_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which must contain the recycler, the music_controls stub and
        // the ad layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from a saved bundle, then
     * either builds the playlist from resources or asks the playlist manager to load it; binding
     * to the service waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio128076_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated into the music_controls layout; if the stub is absent, the null
        // checks on each button below cover the missing controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it declares instead of having it
            // overridden.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Inflation didn't work, so don't try to use it
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are null-checked because the controls may not have inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }


        // The layout must contain the recycler; it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value already set and resolves it only once per instance.
        if (birdId == -1) {
            birdId = BirdCatalog.getIndex(this);
        }

        // Becomes true when a track-info request was pending at save time; the playlist load below
        // then gets an age limit of 0.
        boolean haveTrackInfoItem = false;

        // Restore from saved instance
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Each bundle key here must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the description, when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle sets statusText again and updates the view
            // if present.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The bundle keys "StartProgressWhenActionReady" and "NeedRefreshAction" map to
            // refreshPending and refreshNeeded.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for extras from intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not auto-play
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so a play-first request does not carry over from an earlier
        // instance.
        playFirstPending = false;

        // While the manager is already loading or expanding, no second request is started; its
        // broadcast reaches PlaylistManagerReceiver once onStart registers it.
        final boolean isLoadingOrExpanding =
                Audio128076_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingOrExpanding) {
            // Playlist is not being loaded or expanded.

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio128076_track_types,
                    R.array.Audio128076_track_files);

            // An expandable playlist comes from the manager, and its result arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; otherwise the playlist is built at
            // once from the resource arrays.
            if (playlistExpandable) {
                refreshNeeded = true;

                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; when a track-info
                // dialog is showing or pending, 0 is passed instead.
                loadPlaylist(((!showingTrackInfo) && (!haveTrackInfoItem)) ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Playlist is built from the resource arrays
                setupUserDefinedPlaylist();
            }

        } else {
            // The playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the values restored
                // from the bundle stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio128076_track_types,
                        R.array.Audio128076_track_files);
            }
            // During an expansion the refresh spinner is requested; if the menu does not exist
            // yet, refreshPending holds the request until onCreateOptionsMenu.
            if (Audio128076_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control to control media music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Reads the rotation only when a default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set default theme color
        applyToolbarTheme(-1);
    }

    /**
     * Derives themeColor and accentColor and tints the controls with them: a now-playing colour
     * wins, otherwise the primary text colour of the toolbar theme, otherwise the previous
     * themeColor stays. Since -1 is the "none" sentinel, an opaque white now-playing colour
     * (0xFFFFFFFF, which is -1) also falls back to the theme.
     */
    private void applyToolbarTheme(int nowPlayingColor) {
        if (nowPlayingColor != -1) {
            themeColor = nowPlayingColor;
        } else {
            int appToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (appToolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, appToolbarTheme));
            }
        }
        // accentColor starts equal to themeColor and is replaced by the theme's secondary text
        // colour when the toolbar theme attribute resolves, with themeColor passed as its second
        // argument.
        accentColor = themeColor;
        int appToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (appToolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, appToolbarTheme), themeColor);
        }

        // Transport buttons, title and times take themeColor, while the shuffle and repeat
        // indicators take accentColor until updateShuffleIcon or updateRepeatIcon tint them for
        // their mode.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged, but the colours are still
     * reapplied with the given now-playing colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int nowPlayingColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(nowPlayingColor);
    }

    /**
     * Returns "audio_event", the lowercased type name followed by "_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three local receivers; each receiver field is null
     * exactly when it is unregistered, which lets onStart and onStop pair up without double
     * registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get user's player type preference
        playerMode = PodcastPreferences.getPlayerMode(this);

        // serviceBinding blocks a second bind while the first has not yet connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The service is bound with the START action and player type 0, the same player type
            // the play button sends.
            audioServiceIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receives playback broadcasts from the service; AudioServiceReceiver ignores all of
            // them unless this playlist is the one in the service.
            IntentFilter intentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
            // Add a category to the intent filter
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's RINGTONE_SET and ERROR results.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");

            // Add a category to the intent filter
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's results; PlaylistManagerReceiver installs loaded or
        // expanded playlists and hides the refresh spinner.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.ERROR");

            // Add a category to the intent filter
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the new binding connects, so it works from whatever audioService still
        // holds; onServiceConnected refreshes the controls again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: status EXPANDED starts a new
        // expansion, and SAVED reloads the saved file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio128076_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch task keeps its callback from opening dialogs on a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding one.
        if (playlistExpandable && (! Audio128076_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            // Unregister receiver
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking restarts from the service connection when the next onStart binds again.
        stopBlink();
        // Nulling titleView and seekBar makes setTrackTitle and updatePlaybackUi look the views up
        // again after restart.
        titleView = null;
        seekBar = null;

        // Hide any Refresh action item
        hideRefreshAction();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED, which installs the new playlist and
     * hides the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio128076_PlaylistManager.class);

        // A playlist carrying the current shuffle and repeat modes and this class's name is
        // registered with the manager before the request starts.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio128076/playlist_587042_591227_128076";
        playlistExpander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio128076_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Specify the custom playlist parameters
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio128076_track_files);
        // The resource ids for files, titles, descriptions and types tell the manager which arrays
        // to expand.
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio128076_track_titles);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio128076_track_descriptions);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio128076_track_types);

        // Specify file name for saving and loading
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128076_playlist.json");
        // The file name must match the one used by loadPlaylist and savePlaylist, and the manager
        // saves there once expansion finishes.
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh action item on action bar
        showRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The empty body replaces the base class behaviour without calling super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are stored each time the activity leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending track-info request is saved so the recreated activity can start it again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // value from the last restore or fetch is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh and expandable flags are saved so onCreate can rebuild the menu state without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is restored into the title by onCreate.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Attaches a new adapter or swaps the playlist into the existing one, scrolls to the stored
     * list position, then applies a pending auto-play or play-first request once the service is
     * present.
     */
    private void updateAdapter() {
        // Nothing can be shown before onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as both row-click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            // Connect the adapter with the recycler
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio128076
            ));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences aPrefs = getPreferences(Context.MODE_PRIVATE);
        if (aPrefs != null) {
            // "listIndex" is written by saveListState in the same activity-private preferences; 0,
            // the top, is the default.
            int listIndex = aPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlaylistInService = playlist.matches(audioService.getPlaylist());
                // The same rule as in onServiceConnected: play only when the service is stopped,
                // or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistInService)) {
                    playTrack(autoPlayIndex);
                }
                // The auto-play request is consumed whether or not it played.
                autoPlayIndex = -1;
            } else if (playFirstPending) {
                boolean isPlaylistInService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistInService)) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so the flag reset below is skipped.
                return;
            }
            // Reached after either request, so play-first does not fire a second time.
            playFirstPending = false;
        }
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the current index locally, hands the whole playlist to the service and sends its play
     * action with the track index; if the service is not bound yet, it binds with the same intent
     * so onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves before the service call, so the list shows the new track
            // even when no service is present.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so a position outside its data gives no item and
            // nothing is played.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Playback starts through an intent to the service rather than a direct call on the
            // bound object.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi replace the title with the service's
            // now-playing text, since that method checks titleView for null.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file separate from the activity-private preferences used for list
     * position; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the icon, stores the mode as
     * the value getRepeatMode reads first, and shows the message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                // commit writes synchronously, so an immediate getRepeatMode reads the new value.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode and shows the message when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the local playlist now; switching to SEQUENTIAL only
            // changes the mode field.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or its
                // order differs from the local one.
                if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                // The shuffle mode is stored under the key "PLAYLIST_MODE".
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Reads the mode from the app preferences, defaulting to OFF; valueOf does not return null, so
     * the playlist, service and OFF fallbacks apply only when no preferences object is returned. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            repeatMode = RepeatMode.valueOf(appPreferences.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored name first with SEQUENTIAL as default, then
     * the playlist, the service and finally SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(appPreferences.getString(SHUFFLE_MODE_PREF, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds the playlist directly from the four resource arrays with the stored modes, then shows
     * it through updateAdapter.
     */
    private void setupUserDefinedPlaylist() {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same path string and settings are used by expandPlaylist.
        playlistExpander.path = "Audio128076/playlist_587042_591227_128076";

        // Expand playlist from resource arrays
        Playlist.PlaylistExpander expander = playlistExpander
                .fromResources(this,
                        R.array.Audio128076_track_files,
                        R.array.Audio128076_track_titles,
                        R.array.Audio128076_track_descriptions,
                        R.array.Audio128076_track_types);
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // playlist is replaced before updateAdapter so the adapter receives the new list.
        playlist = expander.build();

        updateAdapter();
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index in the activity-private preferences.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example with an empty list, stores 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences aPrefs = getPreferences(Context.MODE_PRIVATE);
            if (aPrefs != null) {
                SharedPreferences.Editor aPrefsEditor = aPrefs.edit();
                if (aPrefsEditor != null) {
                    aPrefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        aPrefsEditor.putString("playerState", playlist.playerState.name());
                        aPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before the activity moves on.
                    aPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share item to the action bar, and keeps or removes the
     * refresh item depending on refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// A refresh spinner requested before this menu existed is applied now.
		if (refreshNeeded) {
			// Show Refresh menu item
			refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
		} else {
			// Never set up refresh mechanism, so menu shouldn't be visible.
			refreshItem = null;
			// Without the refresh item, refreshItem is null and showRefreshAction only records
			// pending requests.
			menu.removeItem(R.id.refresh);
		}

        // The base class overload receives the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so the
     * check marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int shuffleMenuItemId;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleModeSubmenu.findItem(shuffleMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                // OFF and any mode not listed in the switch leave the "off" entry selected.
                int repeatMenuItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = repeatModeSubmenu.findItem(repeatMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu selections; items left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the return value comes from
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items apply only when a playlist exists; otherwise the selection falls
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored before expanding so updateAdapter can scroll back to
                // it when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop goes through the service's stop action; nothing is sent without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Builds share text from the service's now-playing text when it is active, from the
            // local current item otherwise, and from the bird name as a last resort.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();
                    // The service text is used unless it is empty or equals the no_track string.
                    if (serviceText != null && serviceText.length() > 0 &&
                            (!serviceText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    // A remote current item adds its URI after a space, giving text like
                    // "<listening_to text> <uri>".
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service the local current track is described by
                    // getNowPlayingText.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            BirdCatalog.getName(this, birdId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        // Returns true for handled items; others are passed on to the base class.
        return (handled) || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service and playlist exist and the service's playlist matches this one; most UI
     * paths use it to decide whether the service's state belongs to this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches((audioService.getPlaylist())));
    }

    /**
     * Builds the context menu for one row: each entry's item id is the row position, which
     * onContextItemSelected reads back as the track.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, final int position) {
        // Invalid positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TAG, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the device reports a phone type, see
            // hasPhoneService.
            if (ringtoneMenu && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenu) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenu) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenu) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by its group id; the item id is the track position set in
     * onCreateRowContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem context_menu_item) {

        // Handle context menu item selection
        int track = context_menu_item.getItemId();
        // An item id of -1 carries no track and goes straight to the base class.
        if (track != -1) {
            int tag = context_menu_item.getGroupId();
            switch (tag) {
                case CONTEXT_MENU_GROUP_TAG: {
                    // Show track info of selected track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            // Dialog 3 is the spinner; onPrepareDialog for it starts fetching info
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneMenu) {
                        // Setting a sound first needs permission to write system settings; without
                        // it the settings screen is opened, and onActivityResult resumes the chain
                        // with the storage check.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    if (alarmMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                }
                // Shares the chosen row's description, using the bird name when the description
                // text is empty.
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                String nowPlayingText = getNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, BirdCatalog.getName(this, birdId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Downloads the track through the cache service and passes a PendingIntent that
                // starts the service's PLAY action for this track, so playback begins after the
                // download.
                case CONTEXT_MENU_GROUP_CACHE_PLAY: {
                    // Download the track and play it when the download finishes
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, because PendingIntents
                            // with equal intents and request codes would otherwise reuse the same
                            // instance.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            // The play intent carries the playlist id, the manager prefix and a
                            // load intent, so the service can reload this saved playlist when it
                            // plays.
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio128076_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio128076_PlaylistManager.createLoadIntent(this,
                                    "Audio128076_playlist.json");
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise an intent to AudioCacheService carries the URI and the
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_CACHE_ADD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Queues the download without autoplay, by direct call when bound and
                            // by intent otherwise.
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_CACHE_REMOVE: {
                    // Cancelling needs a bound cache service; without one the selection is still
                    // reported as handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_STREAM: {
                    playTrack(track);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_DATA: {
                    playTrack(track);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE: {
                    // Pause and stop act only when the selected row is the current track of the
                    // service's playlist.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(track))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(track))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the current track of the service's playlist, playback seeks to 0 and the
                // stored cache progress is reset; for any other track only the cache progress is
                // reset, which needs a bound cache service.
                case CONTEXT_MENU_GROUP_RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(track), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                            refresh = true;
                        }
                        // The rows are redrawn so progress indicators show the reset.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (cacheService != null) {
                                // Deletes the cached file directly when bound, otherwise through a
                                // DELETE intent to AudioCacheService.
                                cacheService.deleteCache(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are left to the base class; handled groups return true below.
                default:
                    return super.onContextItemSelected(context_menu_item);
            }
            return true;
        }
        return super.onContextItemSelected(context_menu_item);
    }

    /**
     * Second step of setting a sound: with storage permission granted it calls setRingtone at
     * once, otherwise it requests the permission using the action (1, 2 or 3) as request code so
     * onRequestPermissionsResult can resume the same action.
     */
    private void checkStoragePermission(int action, int track) {

        // The request is stored first because the rationale dialog and the permission result
        // arrive later.
        pendingAction = action;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again if the user agrees.

                String message = getString(R.string.file_save_permission_request);
                // When the system asks for a rationale, the permission is requested only if the
                // user presses OK; any other choice clears the pending request.
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingAction still holds the action, so it serves as
                                        // the request code.
                                        ActivityCompat.requestPermissions(Audio128076.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                        break;
                                    }
                                    default: {
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the dialog, for example with the back key, also
                                // clears the pending request.
                                pendingAction = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission has already been granted
            switch (action) {
                // Action 1 sets the ringtone, 2 the notification sound and 3 the alarm sound.
                case 1: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request has been carried out, so nothing stays pending.
            pendingAction = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the choice value it
     * receives.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resumes the stored ringtone request when the storage permission was granted; the request
     * code is the action 1, 2 or 3 from checkStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int action, String[] permissions, int[] grantResults) {
        switch (action) {
            case 1: {
                // An empty result array, as returned when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(action, permissions, grantResults);
            }
        }
        // Cleared after any result, granted or not.
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private final static int CHANGE_WRITE_SETTINGS_RESULT = 50;

    /**
     * First step of setting a sound when system settings cannot be written: it stores the request
     * and asks the user, and OK opens the system screen for this app's package.
     */
    private void requestWriteSettingsPermission(int action, int track) {

        pendingAction = action;
        pendingTrack = track;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
                        // The result returns through onActivityResult with this request code.
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_RESULT);

                        break;
                    }
                    default: {
                        // Declining clears the request so onActivityResult does not act on it
                        // later.
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingAction = -1;
                pendingTrack = -1;
            }
        };

        showPermissionRationale(rationale, listener, cancelListener);
    }

    /**
     * From API level 23 the permission to write settings is checked at run time; below that this
     * returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with the metadata fetch result for a live stream, or with FetchResult.empty() when
     * the fetch is skipped; it fills the trackInfo* fields on the handler's thread and opens
     * dialog 2.
     */
    private void fetchTrackInfo(final AudioItem item, final FetchResult result) {
        // The fetch has finished, so the task and the pending item are released.
        loadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // All trackInfo* members must be set before starting dialog
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The spinner is removed before the info dialog opens.
                    removeDialog(3);

                    // FetchResult.empty() is a sentinel compared by identity. Null or none shows
                    // only the item's own title and no server block.
                    if (result != null && result != FetchResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is added below the item's title after a blank line, giving
                        // "Item title", an empty line and then the song title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The server block lists the online or offline status (online when status
                        // is non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams carry no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 is the indeterminate spinner
     * shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // restore an open dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // called when OK button is tapped
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // called on back button tap
                                showingTrackInfo = false;
                            }

                        });

                dialog = builder.create();

                break;
            }
            case 3: {
                // Progress spinner for getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch so its callback does not open
                // the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });

                dialog = (Dialog)progressDialog;

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields each time it is shown, and for dialog 3 starts the
     * fetch matching the item's kind: metadata for live streams, asset info for local files, page
     * info for remote files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty title shows the track_has_no_title string.
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each of the following sections is shown with its heading and separator line
                    // when its text is non-empty and hidden entirely otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after the dialog
                            // has been laid out, since scrolling an unmeasured view has no effect.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3: {
                // A null item shows an error toast and removes the spinner.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        // A live stream with a new URI gets a metadata fetch; one matching
                        // lastBadHtml goes straight to fetchTrackInfo with the empty result, so
                        // only its title is shown.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback() {

                                @Override
                                public void onTrackInfo(final FetchResult result) {
                                    fetchTrackInfo(item, result);
                                }

                            };
                            // The task is kept in loadTask so cancelling the spinner or destroying
                            // the activity can cancel it.
                            MetadataFetcher metadataFetcher = new MetadataFetcher(callback);
                            loadTask = metadataFetcher;
                            metadataFetcher.execute(new String[]{item.uri});
                        } else {
                            fetchTrackInfo(item, FetchResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(final FetchResult result) {
                                // The spinner is removed first; the info dialog opens only for a
                                // result other than FetchResult.empty().
                                removeDialog(3);
                                // When the result is FetchResult.empty() the spinner is removed and
                                // no info dialog opens.
                                if (result != FetchResult.empty()) {
                                    String lineSeparator = System.getProperty("line.separator");
                                    if (result.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.title + lineSeparator +
                                                lineSeparator +
                                                result.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    // Missing artist, album or year become empty strings, which
                                    // hide their sections.
                                    if (result.getArtist() != null) {
                                        trackInfoArtist = result.getArtist();
                                    } else {
                                        trackInfoArtist = "";
                                    }
                                    if (result.getAlbum().length() > 0) {
                                        trackInfoAlbum = result.getAlbum();
                                    } else {
                                        trackInfoAlbum = "";
                                    }
                                    if (result.getYear().length() > 0) {
                                        trackInfoYear = result.getYear();
                                    } else {
                                        trackInfoYear = "";
                                    }
                                    // Non-live tracks have no server block.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }

                        };
                        // Asset items are read through an AssetFileDescriptor from the app's
                        // assets; the playlist folder, when set, is prefixed, so folder "birds"
                        // and file "a.mp3" open "birds/a.mp3".
                        if (item.isAsset()) {
                            // Item is a local file
                            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                            loadTask = localInfoTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                localInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a failed open the request is dropped, and a posted toast
                                // names the track before the spinner is removed.
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            Toast.makeText(Audio128076.this,
                                                    getString(R.string.error_load_track_title, item.title),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            removeDialog(3);
                                        }

                                    });
                                }
                            }
                        } else {
                            // Item is a remote file
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                            // Remote non-live items are described by a task that fetches their
                            // URI.
                            loadTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            Toast.makeText(Audio128076.this,
                                    getString(R.string.error_no_track),
                                    Toast.LENGTH_LONG)
                                    .show();

                            removeDialog(3);
                        }

                    });
                }
                break;
            }
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues the stored request
     * with the storage check; a refusal clears it.
     */
    @Override
    protected void onActivityResult(int action, int result, Intent data) {
        switch (action) {
            case CHANGE_WRITE_SETTINGS_RESULT: {
                if (canWriteSettings()) {
                    if (pendingAction != -1 && pendingTrack != -1) {
                        checkStoragePermission(pendingAction, pendingTrack);
                    }
                } else {
                    pendingAction = -1;
                    pendingTrack = -1;
                }
            }
        }
        // Every result is also passed on to the base class.
        super.onActivityResult(action, result, data);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of setting a sound: it checks that external storage is mounted, the index is
     * valid and the track is not a live stream, then starts SetRingtoneService with the item, the
     * playlist folder and the ringtone type.
     */
    private void setRingtone(int track, int type) {
        AudioItem audioItem = null;

        // Set ringtone for a playlist item.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone on a device without phone service gets a toast instead;
                        // notification and alarm sounds still proceed.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", type);
                            // The service reports back through the RINGTONE_SET and ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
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
            // No external storage is available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Builds "listening to" text from an item: its title followed by whichever of artist, album
     * and year exist, in parentheses and comma separated, then the URI when the item is remote.
     * For title "T", no artist, album "B" and year "Y", the description becomes "T (B, Y)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present.
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                nowPlayingText = description;
                // Remote items add their URI after a space, so a listener can open the stream.
                boolean haveLink = item.isRemote();
                if (haveLink) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the URI alone is used; with neither, the format gets an empty
                // string.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }

        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service, previous and next go to
     * the service only when it holds this playlist, and the two indicators cycle the shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        RecyclerView.Adapter adapter;

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts from the local current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the service
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                // Stop the service
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Figure out which is currently active, service or local
                if (isPlaylistActive()) {
                    // Go to the previous track in the playlist in the service
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    // When the service holds this playlist, it moves to the previous track itself
                    // and reports back through broadcasts.
                    startService(serviceIntent);
                } else {
                    // Otherwise only the local current index moves and the rows are redrawn;
                    // nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Figure out which is currently active, service or local
                if (isPlaylistActive()) {
                    // Advance to the next track in the playlist in the service
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // The advance is marked MANUAL, as a user action rather than the end of a
                        // track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a message for the new
                // state.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message for
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void showRefreshAction() {
		// Shows the spinner at once when the menu item exists; otherwise refreshPending keeps the
		// request for onCreateOptionsMenu.
		if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

	/**
	 * Removes the spinner and drops any request still waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
		}
        refreshPending = false;
    }

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The shown callers assign playlist = newPlaylist before calling, so the isEqualTo test
        // below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.beginSync is called before the service's playlist is compared and
                // reindexed.
                Playlist.beginSync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that differs and does not match the new one is left
                    // untouched, so another screen's playback is not taken over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing; otherwise the item is searched for in the new playlist,
                    // first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a missing item, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The service then uses the new playlist and starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service's playlist
     * matches this one; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
                    intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws on a null
                    // or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Playing refreshes all controls, shows the pause button and stops
                        // blinking.
                        case Playing: {
                            updatePlaybackUi();
                            setPlayPauseVisible(true);
                            stopBlink();
                            break;
                        }
                        // Preparing shows the service's now-playing text and resets the seek bar
                        // and time to zero before the track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Paused shows the play button and makes the current time blink.
                        case Paused: {
                            setPlayPauseVisible(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            setPlayPauseVisible(false);

                            stopBlink();

                            // A stopped service blanks the title unless it already shows the
                            // no_track text.
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Rows are redrawn after every state change so their per-track indicators
                    // follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra is in the same units the service uses for getCurrentPosition,
                        // which TimeFormat formats.
                        int currentPosition = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(currentPosition);

                        // Update time field
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                } else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        // While stopped, new text is replaced by an empty title unless the title
                        // already shows no_track.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title.
                    String text = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Rebuilds the controls from the service: when its playlist matches this one it sets the seek
     * range, title, times and listener and starts the progress poller; otherwise it resets
     * everything to the "no track" state.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when the view was reset, no status is recorded, or the
                    // status shows no_track; a title set by a broadcast stays otherwise.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        // Update display of current position
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows "0:00".
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The poller is started only while playing; it stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is active; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            // Update time field
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                setPlayPauseVisible(playing);

            // There is no matching playlist in the audio service
            } else {
                // No matching playlist in the service: the seek bar is disabled and the title
                // shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {

        // Start a service to load the playlist from a file saved to internal storage.
        Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.action.LOAD",
                null,
                this,
                Audio128076_PlaylistManager.class);

        String filename = "Audio128076_playlist.json";
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
        // 0 is passed while a track-info request is pending, and 86,400,000 ms, one day,
        // otherwise.
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

        startService(intent);
    }

    /**
     * Hands the current playlist to the manager, then starts a SAVE request for the same file name
     * used by loading and expanding.
     */
    private void savePlaylist() {

        // Start a service to save the playlist
        Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.action.SAVE",
                null,
                this,
                Audio128076_PlaylistManager.class);

        String filename = "Audio128076_playlist.json";
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);

        // The playlist is passed through the manager's static setter, not through the intent, so
        // it must be set before the service starts.
        Audio128076_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Shows the pause button only when playing and this playlist is active; in every other case
     * the play button is shown.
     */
    private void setPlayPauseVisible(boolean playing) {

        boolean playModeActive = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playModeActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playModeActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the shuffle indicator with themeColor when on and accentColor when off.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps the current drawable and changes only the tint.
                case SHUFFLE: {
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Picks the repeat drawable and tint: ONE_TRACK uses the repeat-one icon, OFF uses
     * accentColor, and ONE_TRACK and ALL_TRACKS use themeColor to show repeat is on.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, reading the playlist, cache
     * service and audio service through its activity field; it returns whether anything changed so
     * the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio128076 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Both a playlist and a cache service are needed; otherwise nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {

                // With caching turned off, every file check below is false, so saved items lose
                // their saved mark and downloaded ones return to NONE.
                final boolean SAVE_MODE = CachePolicy.isCacheEnabled();
                final boolean UPDATE_MODE = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem serviceItem = (playlistMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; i++) {
                        // Cancellation is checked once per item, so onStop stops the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String URI = item.uri;
                        final boolean IS_CURRENT = item.isSameAs(serviceItem);
                        boolean itemProgressChanged = false;
                        // Only tracks known to the cache service are reconciled.
                        final boolean CACHED = activity.cacheService.isTracked(URI);

                        if (CACHED) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(URI);

                            // A saved item whose file no longer exists loses its saved mark.
                            if (cacheItem.saved) {
                                boolean fileExists = (SAVE_MODE &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.cacheService.markSaved(URI, false);
                                    itemProgressChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item becomes saved when its file exists and falls
                                // back to NONE when it does not.
                                boolean fileExists = (SAVE_MODE &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.cacheService.markSaved(URI, true);
                                } else {
                                    activity.cacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                }
                                itemProgressChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start when auto-download is enabled and the item is
                            // downloadable and not live.
                            if (UPDATE_MODE && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistMatch || !IS_CURRENT)) {

                                // A track still marked playing or streaming that is no longer
                                // current is marked STOPPED.
                                activity.cacheService.setStatus(URI, CacheItem.CacheState.STOPPED);
                                itemProgressChanged = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (playlistMatch && IS_CURRENT) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(URI, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(URI, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(URI, CacheItem.CacheState.PAUSED);
                            } else {
                                // When the service is neither playing nor paused, this item's
                                // status is left as it is.
                                continue;
                            }
                            itemProgressChanged = true;
                        }

                        if (itemProgressChanged) {
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without an audio service only file reconciliation runs; playback states are
                    // left as they are.
                    final int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String URI = item.uri;
                        final boolean CACHED = activity.cacheService.isTracked(URI);

                        if (CACHED) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(URI);

                            if (cacheItem.saved) {
                                boolean fileExists = (SAVE_MODE &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.cacheService.markSaved(URI, false);
                                } else {
                                    // A saved item whose file exists needs no change.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (SAVE_MODE &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    activity.cacheService.markSaved(URI, true);
                                } else {
                                    activity.cacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            // Reached only after a saved mark was cleared or a downloaded item was
                            // updated.
                            cacheChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the untyped AsyncTask passes an Object to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Shows a short toast, reusing one Toast so rapid messages replace each other; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * setTotalTime and setCurrentTime look their label up once and skip the text when it is absent
     * from the layout.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Nulled in onStop and playTrack so the next call looks it up again, and so updatePlaybackUi
     * takes the service's title.
     */
    private TextView titleView;
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so saving and the no_track
        // comparisons still see the latest text.
        statusText = text;		// do this before title setup
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the current time visible; without the time view nothing is
     * stopped.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager has loaded or expanded, starts an expansion when loading
     * fails, and hides the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: a service with no playlist,
                // or with one matching the old playlist, counts as showing this screen.
                boolean isPlaylistInService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The stored modes are applied to the loaded playlist, since the saved file may
                // hold other modes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio128076_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This synchronizes this playlist instance with the service playlist and player.
                    syncServicePlaylist(playlist);

					// After syncing, the adapter, icons and saved file are updated with the new
					// instance.
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The service is handed the new instance only when it was showing this
                    // screen's playlist before the swap.
                    if (isPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed and, for a paused matching playlist, blinking
                    // restarts.
                    updatePlaybackUi();

                    // Restart blinker if a matching playlist is paused
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no save is started here, since the
                // expansion request asked the manager to save afterwards.
                boolean isPlaylistInService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio128076_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This synchronizes this playlist instance with the service playlist and player.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

				// The spinner is hidden after an expansion even when no playlist was returned.
				hideRefreshAction();
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128076.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
							hideRefreshAction();
                        }
                    }
                }
            }
        }

    }

}
