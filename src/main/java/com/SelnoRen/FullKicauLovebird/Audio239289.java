/*
 * Shows one playlist of sound tracks in a RecyclerView with a music control bar, and drives a
 * bound AudioService by sending it start-service intents. The playlist is built straight from
 * resource arrays, or, when the arrays are expandable, it is loaded, expanded and saved by
 * Audio239289_PlaylistManager, which hands the list over through its static current playlist and
 * reports back with local broadcasts. AudioServiceReceiver and PlaylistManagerReceiver update the
 * controls and the list from those broadcasts, and progressRunnable polls the playback position
 * once a second while playing. A per-row context menu leads through write-settings and storage
 * permission steps to SetRingtoneService, and also offers sharing and a track-info dialog filled
 * by background fetch tasks. onStart binds the service and registers the receivers; onStop saves
 * the playlist, unbinds and unregisters them, so broadcasts sent while stopped are not seen.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.view.MenuItemCompat;

import android.app.Activity;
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
 * Acts as the click listener for the control-bar buttons and as both row listeners of
 * AudioListAdapter; refreshPlaylistView passes this activity for both when it creates the adapter.
 */
public class Audio239289 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.OnRowClickListener,
        AudioListAdapter.OnRowContextMenuListener
{

    /**
     * Returned as the analytics activity type, and lowercased by getEventName into "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * The load, save and expand actions and the broadcast names below are all built from this
     * prefix; the filter registered in onStart only matches broadcasts that use these exact
     * strings.
     */
    private static final String MANAGER_PREFIX = "com.SelnoRen.FullKicauLovebird.Audio239289.PlaylistManager";
    private static final String ACTION_LOAD_PLAYLIST = MANAGER_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = MANAGER_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = MANAGER_PREFIX + ".action.EXPAND";
    private static final String PLAYLIST_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = MANAGER_PREFIX + ".broadcast.ERROR";

    /**
     * Passed as the FILENAME extra by loadPlaylist, savePlaylist and requestPlaylistExpand, and to
     * createLoadIntent, so every manager request here names the same playlist file.
     */
    private static final String PLAYLIST_FILE = "Audio239289_playlist.json";
    /**
     * Both names go to the cache service in cacheConnection: CACHE_FILENAME becomes its current
     * file, and CACHE_FILE is handed to loadCacheIfMissing.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILE = "Audio239289_cache.dat";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; used as the maximum playlist age by onCreate
     * and onRestart.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Sentinel meaning "no explicit colour". applyToolbarColors then reads the colour from the
     * toolbar theme, and onToolbarSwatchReady leaves the bar background alone. A real colour of -1
     * (opaque white, 0xFFFFFFFF) cannot be told apart from it.
     */
    private static final int NO_COLOR = -1;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Actions that ringtoneReceiver is registered for in onStart.
     */
    private static final String RINGTONE_SET = "com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR";

    /**
     * Extra that requestPlaylistExpand sets to true on the expand intent.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastHtml, the value isNewHtml compares against.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle key for pendingItem. It is written only while a track-info fetch is in progress, so
     * when onCreate finds it, it knows a fetch was interrupted.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    // SAVED_STATE keys
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    /**
     * Bundle keys for the strings that onPrepareDialog shows in the track-info dialog;
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Keys for the refresh-animation flag, the refresh menu flag, the expandable flag and the
     * title text, all restored in onCreate.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys in the getPrefs() file. They store enum names, which getRepeatMode and getShuffleMode
     * turn back into values with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity-private preferences written by savePlayerState; refreshPlaylistView
     * reads LIST_INDEX back to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Set only when onToolbarSwatchReady receives a colour other than NO_COLOR.
     */
    private int swatchColor;
    /**
     * Mirrors the last text passed to setTrackTitle. updateControls and AudioServiceReceiver
     * compare it with the no_track string to decide whether the title may be replaced, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * Null until playerConnection connects and again after onDestroy; most control paths return
     * early, or fall back to local playlist changes, while it is null.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection. Where it is null, the download and delete paths start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // metadata stuff
    private View trackInfoView;
    /**
     * -1 until onCreate asks BirdCatalog for an index; the share paths use it to build a fallback
     * "listening to" text.
     */
    int birdIndex = -1;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate, reapplied in onPrepareDialog and reset to 0 each time showTrackInfo shows new
     * info.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. A null or empty string hides its heading, divider
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null, preparing progress dialog 3 starts a
     * fetch for it; showTrackInfo and cancelling the progress dialog clear it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; onDestroy and cancelling the progress dialog cancel it.
     */
    LoadTrackTask metadataTask;
    /**
     * Volatile because it is read through isNewHtml from fetch callbacks, which may run on another
     * thread.
     */
    volatile String lastHtml;
    /**
     * True while track-info dialog 2 is meant to be visible; its OK button and cancel listener set
     * it back to false.
     */
    boolean showingTrackInfo;

    // context menu stuff
    private int pendingRequest = -1;
    /**
     * pendingRequest (above) and pendingTrack hold the request type (1 ringtone, 2 notification, 3
     * alarm) and the row index. They survive the rationale dialog, the system write-settings
     * screen (request 50) and the permission callback. -1 means nothing is pending, and each path
     * that finishes or abandons a request resets both.
     */
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created once and reused, so a quick second toggle replaces the toast text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting values for toolbarColor and accentColor; applyToolbarColors replaces them when the
     * toolbar theme resolves or an explicit colour is passed.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    private boolean cacheBound;
    /**
     * binding is set before bindService is called, so a later onStart does not bind again while
     * the connection is pending. bound is set once the connection arrives. onStop clears both when
     * it unbinds.
     */
    private boolean bound = false;
    private boolean binding = false;
    /**
     * The list this activity shows. onServiceConnected may swap in the service's own matching
     * instance, and PlaylistManagerReceiver swaps in the manager's loaded or expanded instance.
     */
    private Playlist playlist;
    /**
     * Comes from Playlist.isExpandable on a fresh start, or from the saved state; when true, the
     * playlist goes through the manager for load, save and expand.
     */
    private boolean expandable;
    /**
     * Request to play track 0 once both a playlist and the service exist; refreshPlaylistView and
     * onServiceConnected each consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Gates for the context-menu entries and for the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Remembers that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshItem;
    private PlaylistHelper playlistHelper;
    /**
     * Assumed present in the layout; several methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * Views are looked up lazily and cached. titleView and seekBar are set back to null in onStop,
     * and titleView also in playTrack, so the next lookup finds them again.
     */
    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled by the blinker runnable to alternate the current-time label between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables that fetch callbacks post through
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track requested by the "AutoPlayTrack" launch extra, or -1. It is cleared as soon as
     * refreshPlaylistView or onServiceConnected acts on it, so the track is started at most once.
     */
    private int autoPlayIndex = -1;


    // ================================================================================
    // AndromoActivity methods
    // ================================================================================


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio239289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the recycler, the music_controls stub and the control ids that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio239289_activity_title);

        boolean gettingInfo = false;
        // The stub is inflated with music_controls. Setting the inflated id to NO_ID lets the
        // inflated root keep the id from its layout, which onToolbarSwatchReady later looks up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Each button is optional in the layout; those present send their clicks to onClick. play
        // and pause are kept in fields because updatePlayButtons switches their visibility.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layoutManager field is declared further down; savePlayerState and
        // refreshPlaylistView both use it to read and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup happens only once per instance, while the field still holds -1.
        if (birdIndex == -1)
            birdIndex = BirdCatalog.getIndex(this);

        if (savedInstanceState != null)
        {
            // restored here and shown again in onPrepareDialog()
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Restoring lastHtml keeps isNewHtml from fetching live-stream metadata again after
            // recreation.
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A restored pendingItem means a fetch was interrupted; gettingInfo then forces a
            // maximum age of 0 further down.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                gettingInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            // The restored title is pushed to the view at once, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            expandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch; after recreation the extra is
        // ignored, so the track is not restarted.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // get the playlist
        if (!Audio239289_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are loaded by the manager service. The answer arrives later as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles once
            // onStart has registered it.
            expandable = Playlist.isExpandable(this, R.array.Audio239289_track_types, R.array.Audio239289_track_files);
            if (expandable)
            {
                needRefresh = true;

                // Normally 86,400,000 ms is passed as MAX_AGE_MILLISECS. While the track-info
                // dialog is open or its fetch was interrupted, 0 is passed instead.
                long maxAge = ONE_DAY;
                if (showingTrackInfo || gettingInfo)
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the shuffle and repeat modes stored in preferences, and is shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio239289/playlist_587042_591227_239289";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio239289_track_files, R.array.Audio239289_track_titles, R.array.Audio239289_track_descriptions, R.array.Audio239289_track_types);
                playlistBuilder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // playlist manager is currently loading or expanding
            if (savedInstanceState == null)
            {
                // The manager is already busy, so no new request is sent and the running one
                // reports through the receiver. Only a fresh launch recomputes expandable; after
                // recreation the restored values are kept.
                expandable = Playlist.isExpandable(this, R.array.Audio239289_track_types, R.array.Audio239289_track_files);
                needRefresh = expandable;
            }

            if (Audio239289_PlaylistManager.isExpanding(this))
                startRefreshAnimation();    // animates the refresh icon now, or flags onCreateOptionsMenu() to do so
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the current rotation; getRotation returns one of the Surface.ROTATION_* values.
        if (display != null)
            displayRotation = display.getRotation();

        // NO_COLOR makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(NO_COLOR);
    }

    /**
     * Applies the toolbar colors to the music controls. When the color is
     * NO_COLOR, the color is looked up in the toolbar theme.
     *
     * @param color The specified color, else NO_COLOR.
     */
    private void applyToolbarColors(int color)
    {
        // With NO_COLOR, the primary text colour of the toolbar theme is used. If the theme
        // attribute does not resolve (resId 0), toolbarColor keeps its previous value. Example:
        // NO_COLOR and no toolbar_theme leave toolbarColor at its starting value, and accentColor
        // then equals it.
        if (color == NO_COLOR)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, resId));
                toolbarColor = color;
            }
        }
        else
            toolbarColor = color;

        // The accent starts as toolbarColor and is replaced by the theme's secondary text colour,
        // with toolbarColor passed as the second argument, only when the theme resolves.
        accentColor = toolbarColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, resId), toolbarColor);
        }

        // Play, pause, previous, next and the title and time texts use toolbarColor. Shuffle and
        // repeat use accentColor, which updateShuffleIndicator and updateRepeatIndicator later
        // change per mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarColor);
    }

    /**
     * Overrides AndromoActivity.onToolbarSwatchReady()
     *
     * @param color The swatch color, else NO_COLOR
     * @param accent The accent color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        // The control bar background changes only for a real swatch colour. The accent is then
        // used as the controls' main colour, and an accent of NO_COLOR falls back to the theme
        // lookup.
        if (color != NO_COLOR)
        {
            swatchColor = color;

            LinearLayout audioBar = (LinearLayout)findViewById(R.id.music_controls);
            if (audioBar != null)
                audioBar.setBackgroundColor(swatchColor);
        }

        applyToolbarColors(accent);
    }

    private static String getEventName()
    {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player mode is reread on each start, so a change made in preferences elsewhere is
        // picked up.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binds only when neither bound nor a bind is in flight. The START action with PLAYER_TYPE
        // 0 is the intent the connection is made with.
        if (!bound && !binding)
        {
            binding = true;
            Intent playerIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so a start/stop pair never registers twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the bind completes as well; with no service this shows the disabled,
        // no-track state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists go through the manager. If it last finished an expansion, that
        // expansion is requested again (with saving) and nothing else runs. If it last saved, the
        // file is reloaded with a one-day maximum age. Other statuses do nothing.
        if (expandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio239289_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position, player state and current track are written to preferences on every
        // pause.
        savePlayerState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding.
        // Receivers are removed below, so the manager's reply is not seen until onRestart checks
        // its status again.
        if (expandable && !Audio239289_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (bound)
        {
            unbindService(playerConnection);
            bound = false;
            binding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking restarts from the service connection when the next onStart binds again.
        stopBlink();
        // Clearing the cached views makes updateControls and setTrackTitle look them up again, and
        // a null titleView also lets updateControls refresh the title from the service.
        titleView = null;
        seekBar = null;

        // Removes the spinning refresh view and clears the deferred-start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running would call back into this activity through showTrackInfo, so it is
        // cancelled here.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Written only while a fetch is running, so onCreate can tell an interrupted fetch from no
        // fetch.
        if (pendingItem != null)
            savedState.putParcelable(GETTING_TRACK_INFO, pendingItem);

        savedState.putString(LAST_BAD7_HTML, lastHtml);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only when the dialog is showing and its view exists;
        // otherwise the key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedState.putBoolean(NEED_REFRESH, needRefresh);
        savedState.putBoolean(EXPANDABLE, expandable);

        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // state is restored in onCreate()
    }

    private void requestPlaylistExpand()
    {
        // Builds a bare playlist carrying the path, modes and owner class and installs it as the
        // manager's current playlist before the EXPAND intent is sent. Resource ids go as int
        // extras rather than array contents. The result arrives as PLAYLIST_EXPANDED, or as ERROR
        // with ERROR_EXPANDING, and both stop the refresh animation.
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, this.getApplicationContext(), Audio239289_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio239289/playlist_587042_591227_239289";
        builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio239289_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239289_track_files);
        expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239289_track_titles);
        expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239289_track_descriptions);
        expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239289_track_types);
        expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra(SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        // Spins the refresh item now, or sets a flag so onCreateOptionsMenu spins it once the menu
        // exists.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Returns when onCreate has not yet found the RecyclerView.
        if (recyclerView == null)
            return;

        // The adapter is created only once; later calls just give it the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239289));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the first fully visible row that savePlayerState stored, or to row 0
        // when none was stored.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            int indexToScrollTo = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(indexToScrollTo);
        }

        // Auto-play waits for both a playlist and a bound service; if the service is missing,
        // onServiceConnected handles it. A track starts only when the service is stopped, or
        // paused on a different playlist, and the request is cleared either way. Example:
        // autoPlayIndex 3 with the service paused on this same list plays nothing and resets the
        // index to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                Playlist newList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(newList);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                Playlist newList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(newList);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onRowClick(int index)
    {
        // Negative indices, such as -1 for a row no longer bound to a position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // The playlist's current index changes first, even when the method returns early below
        // because the adapter has no item or the service is missing.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item == null)
            return;

        if (audioService == null)
            return;

        // The service is given this list, told to start at position 0 without auto-resume, and
        // then sent the PLAY action with the track index.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
        startService(play);

        // Forces the next updateControls to refresh the title from the service's now-playing text.
        titleView = null;

        // If not yet bound, the play intent is also used to bind. onServiceConnected then calls
        // updateControls, so it is skipped here.
        if (!bound)
        {
            binding = true;
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateControls();
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the repeat and shuffle modes. The list index and player
        // state go to the separate activity-private preferences instead.
        SharedPreferences prefs = getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then commits it
     * synchronously. Menu choices pass a null description, so only the repeat button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled too unless
     * hasSameOrder reports it already matches the local order, which covers the case where both
     * fields hold the same object shuffled just above. Choosing SEQUENTIAL only sets the mode and
     * does not reorder anything here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description)
    {
        Playlist oldList = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            oldList = audioService.getPlaylist();

        if (oldList != null)
        {
            oldList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isSame = (playlist != null && oldList.hasSameOrder(playlist));
                if (!isSame)
                    oldList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * The stored name defaults to OFF. valueOf throws IllegalArgumentException for a stored name
     * that no constant has, and the null fallback runs only when the preferences object itself is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // get the repeat mode from shared prefs:
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // or, if something got messed up, from the playlist or current playlist
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // get the shuffle mode from shared prefs:
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // or, if something got messed up, from the playlist or current playlist
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Shared by onCreate, refreshPlaylistView and savePlayerState.
     */
    protected LinearLayoutManager layoutManager;

    private void savePlayerState()
    {
        if (layoutManager == null)
            return;

        // Returns -1 when no row is fully visible, for example with an empty list; that case is
        // stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX, index);

                if (playlist != null)
                {
                    // Player state and current index are stored only when a playlist exists; the
                    // list position is stored regardless.
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is forced onto the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. A refresh animation that was
        // requested before the menu existed is started here.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked submenu entries follow the modes stored in
        // preferences rather than the last tap.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int item_id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(item_id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF, and any value not listed, maps to the repeat_mode_off entry.
                int item_id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(item_id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text comes from the first source available: the active service's
                // now-playing text (unless it is the no_track string), followed by the item's URI
                // when that item is remote; otherwise the local current item through
                // buildNowPlayingText; otherwise the bird name. Example: title "Song" on a remote
                // item gives the listening_to text for "Song", a space, and the URI.
                String text = "";

                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }


                if (text.length() == 0)
                    text = getString(R.string.listening_to, BirdCatalog.getName(this, birdIndex));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is stored first, so refreshPlaylistView scrolls back to it
                // once the expanded list arrives.
                savePlayerState();

                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The repeat entries count as handled only when a playlist exists; without one they go
            // on to the superclass. The shuffle entries below always apply the mode but leave
            // handled false, so the superclass also receives them.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
        }


        if (handled)
            return handled;

        return super.onOptionsItemSelected(item);
    }

    /**
     * @return whether the audio service is playing this activity's playlist
     */
    private boolean isServicePlaylist()
    {
        // True only when both exist and the service's playlist matches this activity's list. Many
        // controls use it to decide between sending commands to the service and changing only the
        // local list.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index)
    {
        // An invalid row gets an empty menu.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // The group id encodes the action (1 ringtone, 2 notification sound, 3 alarm, 4 share, 6
        // track info) and the item id carries the row index; onContextItemSelected decodes both.
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);



        // The ringtone entry also requires a device with telephony.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row index, so -1 means the item did not come from
        // onCreateRowContextMenu and is passed on.
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        AudioItem item;

        switch (menuItem.getGroupId())
        {
            // Groups 1 to 3 first need write-settings access (Android 6 and later) and then
            // storage permission; the group number is reused as the permission request code.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    // Shares one row's text; a missing playlist or item shows an error toast
                    // instead of opening the share sheet.
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            String text = buildNowPlayingText(item2);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, BirdCatalog.getName(this, birdIndex));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Stores the item and opens progress dialog 3; the fetch itself starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem = item;

                        // the track info is fetched in onPrepareDialog()
                        showDialog(3);
                    }
                }
                break;

            // Download and play. A PLAY intent carrying the index, player type, playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist file is wrapped
            // in its own PendingIntent, then handed to the cache service directly or through a
            // DOWNLOAD intent with AUTOPLAY set. Live streams and items that are not downloadable
            // are skipped.
            case 11:
                // download and play:
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // A fresh request code makes each download's PendingIntent distinct,
                            // so one download's play intent does not replace another's.
                            int downloadId = IdGenerator.nextId();

                            Playlist selectedList = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                            if (selectedList != null)
                                playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID", selectedList.id);
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX", Audio239289_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", title);

                            Intent loadIntent = Audio239289_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                            PendingIntent play = PendingIntent.getService(this, downloadId, playIntent, 0);
                            if (play != null)
                            {
                                if (cacheService != null)
                                    cacheService.startDownload(item.uri, false, true, play);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", play);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with the same live-stream and downloadable checks but no play intent.
            case 12:
                // download without autoplay:
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(item.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            case 14:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service is playing this list and the row is its current track;
            // for any other row nothing is sent.
            case 16:
                // pause playback:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            // Stops under the same conditions as the pause entry.
            case 17:
                // stop playback:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            // For the current track of the service's list, playback seeks to 0 and the cached
            // progress is set to 0. For any other row, only the cached progress is reset, and only
            // when the cache service is bound. The list is redrawn only when something was reset.
            case 18:
                // reset track (seek to beginning of track):
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        // and cache:
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);

                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        // update cache:
                        cacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // delete from cache:
                if (playlist != null)
                {
                    item = playlist.getItem(index);

                    if (item != null)
                    {
                        // Deletes the item's cached file through the bound service, or through a
                        // DELETE intent when it is not bound.
                        if (cacheService != null)
                            cacheService.deleteCache(item.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group reports the item as handled, even when its checks let nothing happen.
        return true;
    }

    /**
     * Check whether we have permission to write to storage before initiating the request
     * to set ringtone/alarm.
     *
     * @param request The request type
     * @param index Track index
     */
    private void requestStoragePermission(final int request, final int index)
    {
        // called from onContextItemSelected() and onActivityResult(), for actions that
        // require the write storage permission

        pendingRequest = request;
        // Stored before any dialog or request, because the permission result arrives
        // asynchronously and needs the track index.
        pendingTrack = index;

        // check for permission:
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If we should give explanation of requested permission:
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog explaining why we need permission:
                String message = getString(R.string.file_save_permission_request);

                // The positive button requests the permission using pendingRequest as the request
                // code; the negative button or any other choice drops the pending request.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // request the permission:
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio239289.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };

                showPermissionDialog(message, onClick, onCancel);
            }
            else
            {
                // no explanation needed, so request the permission directly
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }

            // The ringtone is set later, from onRequestPermissionsResult.
            return;
        }

        // With storage permission granted, the request type maps straight to a RingtoneManager
        // type: 1 ringtone, 2 notification, 3 alarm.
        switch (request)
        {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequest = -1;
        pendingTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio239289.this)
                                                .setMessage(message)
                                                .setPositiveButton(android.R.string.ok, onClick)
                                                .setNegativeButton(android.R.string.cancel, onClick)
                                                .setOnCancelListener(onCancel);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context-menu group 1 to 3, and the track comes from
        // pendingTrack. An empty grantResults array, as happens when the request is interrupted,
        // sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes handed to the superclass.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    private void requestSettingsPermission(final int request, final int number)
    {
        // Stored so onActivityResult can continue with the same request after the settings screen.
        pendingRequest = request;
        pendingTrack = number;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult checks for.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        };

        showPermissionDialog(message, onClick, onCancel);
    }

    /**
     * Determine whether the user can set settings such as ringtone and alarm sound.
     *
     * @return boolean
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions grant write-settings at
        // install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // If we are running Android 23 or later, check if we have the permission:
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showTrackInfo(final AudioItem item, final FetchResult result)
    {
        // May be called from a fetch callback. The task and item fields are cleared at once, and
        // all dialog work is posted to the main-thread handler.
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a new one and runs onPrepareDialog again.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml. Example: lastHtml null and uri
     * "a" gives true; a null uri always gives false.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
                // The view is inflated each time the dialog is created and kept in trackInfoView,
                // where onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling stops a running fetch and removes the dialog; when no task is running,
            // the dialog is only cancelled.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 only while it is meant to be shown. The title falls back to the
        // track_has_no_title string, and each other section hides its heading, divider and text
        // when its string is null or empty.
        if (id == 2 && showingTrackInfo && trackInfoView != null)
        {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the pending layout pass, once the
                        // description's height is known.
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // Chooses the fetch by item kind. A live stream with a new URI uses MetadataFetcher,
            // while an unchanged URI gets empty info at once. An asset is read through
            // LocalInfoTask from its asset file descriptor. Anything else uses HtmlFetchTask.
            // Every callback turns a null result into FetchResult.empty().
            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream())
                {
                    if (isNewHtml(pendingItem.uri))
                    {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            public void onTrackInfo(FetchResult result)
                            {
                                if (result == null)
                                    result = FetchResult.empty();

                                Audio239289.this.showTrackInfo(item, result);
                            }
                        };

                        MetadataFetcher fetcher = new MetadataFetcher(listener);
                        metadataTask = fetcher;
                        fetcher.execute(item.uri);
                    }
                    else
                        showTrackInfo(pendingItem, FetchResult.empty());
                }

                else
                {
                    final AudioItem item = pendingItem;
                    pendingItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        public void onTrackInfo(FetchResult result)
                        {
                            if (result == null)
                                result = FetchResult.empty();

                            Audio239289.this.showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset())
                    {
                        LocalInfoTask infoTask = new LocalInfoTask(listener);
                        metadataTask = infoTask;

                        try
                        {
                            String source = item.uri;
                            // The playlist folder is prefixed when set. Example: folder "sounds"
                            // and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder leaves
                            // the uri unchanged.
                            String folder = playlist.folder;
                            if (!(folder == null || "".equals(folder)))
                                source = folder + "/" + source;

                            infoTask.execute(getAssets().openFd(source));
                        }
                        catch(IOException ex)
                        {
                            // If the asset cannot be opened, the dialog still appears, showing the
                            // item's own title and description with empty fetched info.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, FetchResult.empty());
                                    }
                                });
                            }
                        }

                    }
                    else
                    {
                        HtmlFetchTask html7Task = new HtmlFetchTask(listener);
                        metadataTask = html7Task;
                        html7Task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example when dialog 3 is restored after the fetch
                // finished, the progress dialog is removed again.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data)
    {
        // Request 50 returns from the write-settings screen. If access is now granted, the pending
        // request continues to the storage-permission step; otherwise it is dropped. The result is
        // passed to the superclass in every case.
        if (request == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingTrack != -1)
                    requestStoragePermission(pendingRequest, pendingTrack);
            }
            else
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(request, response, data);
    }

    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as not
        // capable.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneCapable;
        if (telephonyManager == null)
            phoneCapable = true;
        else
            phoneCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return phoneCapable;
    }

    private void setRingtone(final int index, final int type)
    {
        // External storage must be mounted. The checks run in order: playlist present, valid
        // index, not a live stream, and for a ringtone a telephony-capable device. Each failure
        // shows a toast and returns. SetRingtoneService then gets the item, the playlist folder
        // and the type.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            boolean validIndex = playlist.isValidIndex(index);
            if (validIndex)
                item = playlist.getItem(index);
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream())
            {
                int message = R.string.unable_to_set_live_stream;
                String typeName = getTypeName(type);
                String errorString = getString(message, typeName);
                Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();

                return;
            }

            boolean phoneCapable = isPhoneCapable();
            if (!phoneCapable)
            {
                if (type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // set ringtone in service:
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            // external storage is not mounted:
            String errorString = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * the callers here pass only those.
     */
    private String getTypeName(int type)
    {
        String message;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return message;
    }

    /**
     * Builds "Title (Album, Artist, Year)" with missing parts and separators left out; a remote
     * item gets a space and its URI appended. Example: title "Song", artist "A", year "2001" and
     * no album give "Song (A, 2001)". Without a title, the URI alone is used; a null item gives
     * "". The result is always formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", ";
                            title += artist;
                        }

                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }

                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }

                    else if (haveYear)
                        title += year;

                    title += ")";
                }

                text = title;
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public void onClick(View view)
    {
        // Play restarts the current index (0 without a playlist) from position 0. Pause and stop
        // just send their actions. Each needs the bound service.
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
            intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        }

        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        else if (id == R.id.prev)
        {
            // When the service is playing this list, previous and next go to the service;
            // otherwise only the local current index moves and the list is redrawn.
            if (isServicePlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next)
        {
            if (isServicePlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle)
        {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, with a
            // toast either way.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode)
            {
                case SEQUENTIAL:
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Before the menu exists, refreshItem is null, so only the flag is set and
        // onCreateOptionsMenu starts the animation later.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        // Clearing the flag as well keeps a later menu creation from restarting an animation that
        // has already ended.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // The seek bar is looked up on every call; without one, nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The controls are live only when the bound service is playing this activity's playlist;
        // otherwise everything resets to the disabled, no-track state below.
        if (audioService != null && isServicePlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isActive())
            {
                int max = audioService.getDuration();
                seekBar.setMax(max);

                // The title is taken from the service only when none is cached, no status text
                // exists, or it reads no_track, so an error text set by AudioServiceReceiver
                // stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }

                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 with the bar at 0; any other value is formatted by
                // TimeFormat.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setCurrentTime(time);
                }
                else
                {
                    seekBar.setProgress(0);
                    String time = "0:00";
                    setCurrentTime(time);
                }

                max = audioService.getDuration();
                if (max != -1)
                {
                    String time = TimeFormat.format(max);
                    setTotalTime(time);
                }
                else
                {
                    String time = "0:00";
                    setTotalTime(time);
                }

                // Starts the once-per-second progress polling only while the service is actually
                // playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
                // Only user drags seek, and only when the service still plays this list; the time
                // label follows the thumb in either case.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isServicePlaylist())
                            audioService.seekTo(progress);
                        String time = TimeFormat.format(progress);
                        setCurrentTime(time);
                    }
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }

        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            String time = "0:00";
            setCurrentTime(time);
            setTotalTime(time);

            String title = getString(R.string.no_track);
            setTrackTitle(title);

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxage)
    {
        // Asks the manager to load PLAYLIST_FILE, passing the maximum age in milliseconds; the
        // answer arrives as a broadcast.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio239289_PlaylistManager.class);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE intent is sent.
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio239289_PlaylistManager.class);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio239289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only when the service is playing this activity's list; exactly
        // one of the two buttons is visible whenever both exist.
        isPlaying = isPlaying && isServicePlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null)
            return;

        // SHUFFLE is tinted with toolbarColor to stand out, and the other modes use the dimmer
        // accentColor.
        switch (mode)
        {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null)
            return;

        // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with
        // toolbarColor, and OFF with accentColor.
        switch (mode)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String text)
    {
        // A null or empty text shows nothing.
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String time)
    {
        // Like setCurrentTime, looks the view up only while the cached field is null.
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no view is found, so the text is still saved and
        // compared later.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void stopBlink()
    {
        // Stops the blinker only once the time view has been looked up, and leaves the label
        // visible so it is not stuck hidden mid-blink.
        if (blinker == null)
            return;

        if (timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCacheFile(String filename)
    {
        // False without a bound cache service or with a null or empty name; otherwise checks that
        // the file exists at the path the cache service reports.
        if (cacheService == null || filename == null || (filename.length() <= 0))
            return false;

        boolean hasFile = new File(cacheService.getFilePath(filename)).exists();
        return hasFile;
    }

    /**
     * Background reconciliation of the cache records of every playlist item against files on disk
     * and the player's state. It returns a Boolean saying whether any record changed, and
     * onPostExecute redraws the list if so. It reads owner's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio239289 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dirty = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // With caching disabled, hasFile is false everywhere, so saved flags are cleared
                // and DOWNLOADED records reset to NONE.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();

                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Outside the service's playlist, an empty item is used so that no row matches
                    // as current.
                    AudioItem currentItem = (samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int count = owner.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String id = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);

                        if (owner.cacheService.isTracked(id))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(id);
                            // A record marked saved whose file is gone is unmarked.
                            if (cacheItem.saved)
                            {
                                boolean hasFile = (cacheEnabled && owner.hasCacheFile(cacheItem.fileName));
                                if (!hasFile)
                                {
                                    // this cache item has been flagged as permanently cached (saved) but the file is missing!
                                    // so let's un-flag the item as saved:
                                    owner.cacheService.markSaved(id, false);
                                    dirty = true;
                                }
                            }
                            else
                            {
                                switch (cacheItem.state)
                                {
                                    // A finished download that was not marked saved becomes saved
                                    // if its file exists, or is reset to NONE if it does not.
                                    case DOWNLOADED:
                                    {
                                        // the download was completed but was not flagged as saved:
                                        boolean hasFile = (cacheEnabled && owner.hasCacheFile(cacheItem.fileName));
                                        if (hasFile)
                                            owner.cacheService.markSaved(id, true);
                                        else
                                            owner.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        dirty = true;
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are downloaded only when auto-download is on. An item
                            // shown as PLAYING or STREAMING that is not the service's current
                            // track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // the item is queued for download:
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.cacheService.download(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(samePlaylist && sameItem))
                            {
                                // the item is showing as playing but it's not:
                                owner.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped player changes nothing here.
                        if (samePlaylist && sameItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                dirty = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }

                else
                {
                    // the service is not bound yet:
                    int count = owner.playlist.size();
                    // Without the service, only the saved and downloaded checks run, since the
                    // playback state is unknown.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String id = item.uri;
                        if (owner.cacheService.isTracked(id))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(id);
                            if (cacheItem.saved)
                            {
                                boolean hasFile = (cacheEnabled && owner.hasCacheFile(cacheItem.fileName));
                                if (!hasFile)
                                {
                                    // this cache item has been flagged as permanently cached (saved) but the file is missing!
                                    // so let's un-flag the item as saved:
                                    owner.cacheService.markSaved(id, false);
                                    dirty = true;
                                }
                            }
                            else
                            {
                                switch (cacheItem.state)
                                {
                                    case DOWNLOADED:
                                    {
                                        // download was completed but wasn't flagged as saved:
                                        boolean hasFile = (cacheEnabled && owner.hasCacheFile(cacheItem.fileName));
                                        if (hasFile)
                                            owner.cacheService.markSaved(id, true);
                                        else
                                            owner.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        dirty = true;
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object data)
        {
            // A cancelled task does not touch the adapter.
            boolean dirty = ((Boolean)data).booleanValue();

            if (!isCancelled())
            {
                if (dirty && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackInfo(AudioItem item, FetchResult result)
    {
        // Example with a non-empty result: the title becomes the item title, two line separators
        // and the song title. The shoutcast text has five lines: online or offline (online when
        // status is non-zero), current and unique listeners, peak, maximum and bitrate. The result
        // is compared by reference with FetchResult.empty().
        if (result != null && result != FetchResult.empty())
        {
            String newLine = System.getProperty("line.separator");

            String description = result.getSongTitle();
            if (description.length() > 0)
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            else
                trackInfoTitle = item.title;

            String status = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast =
                    status + newLine +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void mergePlaylist(Playlist expandedPlaylist)
    {
        // Hands a newly loaded or expanded list to the service while keeping its current track. If
        // the service's list differs from the local one and does not match the new one, it returns
        // before calling setPlaylist.
        if (audioService == null || expandedPlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.beginSync();

            if (!currentPlaylist.isEqualTo(playlist))
            {
                boolean samePlaylist = currentPlaylist.matches(expandedPlaylist);
                if (!samePlaylist)
                    return;

                // The service list's current index is reused as is when it still points at the
                // service's current item. Otherwise the item is searched for in the new list,
                // first as an item and then by URI. Example: service index 2 still holding the
                // playing item selects index 2 in the expanded list, if valid.
                int index = currentPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = expandedPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = expandedPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;

                }

                if (expandedPlaylist.isValidIndex(index))
                    expandedPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state before replacing the service's list,
            // and playback will start at 0.
            expandedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(expandedPlaylist);
        audioService.startPosition = 0;
    }

    // ================================================================================
    // AudioService Stuff
    // ================================================================================

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on bind. It records the service, refreshes the controls and resumes blinking if
        // this list is paused. It then either gives the service this list, when the service holds
        // none, or adopts the service's matching list. After that it handles pending auto-play and
        // refreshes both indicators.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            bound = true;

            updateControls();

            if (audioService != null && isServicePlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist oldList = audioService.getPlaylist();
                if (oldList == null || oldList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                else
                {
                    if (playlist.matches(oldList))
                    {
                        // After this, the activity, adapter and service share one Playlist object,
                        // so index changes made by the service show up in the list.
                        playlist = oldList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldList);
                    }
                }

                // Auto-play here is unconditional, unlike refreshPlaylistView, which skips it when
                // the service is already busy with this list.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            bound = false;
        }
    };

    /**
     * Registered for RINGTONE_SET and RINGTONE_ERROR from SetRingtoneService; neither action
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action))
                RINGTONE_ERROR.equals(action);
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED take the manager's current
     * playlist, apply the stored modes, merge it into the service and refresh the list. LOADED
     * also saves the list; NOT_LOADED falls back to an expansion; EXPANDED and an expansion error
     * stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action))
            {
                // Computed before playlist is replaced, against the old local list. It is true
                // when the bound service has no list or is playing the list being replaced.
                boolean replaceList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The modes stored in preferences override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager straight away.
                    savePlaylist();

                    if (replaceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isServicePlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }

            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // When no saved list could be loaded, an expansion is requested, and it saves its
                // result.
                requestPlaylistExpand();
            }

            else if (PLAYLIST_EXPANDED.equals(action))
            {
                boolean replaceList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239289_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if (PLAYLIST_SAVED.equals(action))
            {

            }

            else if (ERROR.equals(action))
            {
                // The status extra is turned into a PlaylistStatus with valueOf; only
                // ERROR_EXPANDING changes anything, by stopping the animation.
                String errorMessage = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
                if (errorMessage != null)
                {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorMessage);
                    switch (errorStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the control bar from player broadcasts, but only while the service is playing this
     * activity's list; with no service bound, every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String text;

            String action = intent.getAction();

            if (!Audio239289.this.isServicePlaylist())
                return;

            if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
                intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                // valueOf() throws if the state extra is missing or names no AudioService.PlaybackState.
                AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
                switch (audioServiceState)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (Audio239289.this.audioService != null)
                        {
                            text = Audio239289.this.audioService.getNowPlayingText();
                            Audio239289.this.setTrackTitle(text);
                        }
                        Audio239289.this.updatePlayButtons(true);
                        Audio239289.this.stopBlink();
                        if (Audio239289.this.seekBar != null)
                            Audio239289.this.seekBar.setProgress(0);
                        Audio239289.this.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop sets it back to null.
                        if (Audio239289.this.seekBar == null)
                            Audio239289.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Audio239289.this.seekBar != null)
                            Audio239289.this.seekBar.setProgress(0);
                        Audio239289.this.setCurrentTime("0:00");
                        Audio239289.this.updatePlayButtons(false);
                        Audio239289.this.stopBlink();
                        // After a stop, the title is blanked unless it already reads no_track.
                        if (Audio239289.this.statusText != null && !Audio239289.this.statusText.equals(Audio239289.this.getString(R.string.no_track)))
                            Audio239289.this.setTrackTitle("");

                        break;

                    // Playing runs a full updateControls, which also restarts the progress
                    // polling.
                    case Playing:
                        Audio239289.this.updateControls();
                        Audio239289.this.updatePlayButtons(true);
                        Audio239289.this.stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        Audio239289.this.updatePlayButtons(false);
                        if (Audio239289.this.blinker != null)
                            Audio239289.this.blinker.start();
                        break;
                }

                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = Audio239289.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio239289.this.seekBar != null)
                {
                    // The position extra defaults to 0 when it is absent.
                    int seekPos = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
                    Audio239289.this.seekBar.setProgress(seekPos);
                    text = TimeFormat.format(seekPos);
                    Audio239289.this.setCurrentTime(text);
                }
            }

            else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A late text arriving while the service is stopped
                // blanks the title instead, unless the title already reads no_track.
                if (title == null || title.length() == 0)
                    title = Audio239289.this.getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (Audio239289.this.statusText != null && !Audio239289.this.statusText.equals(Audio239289.this.getString(R.string.no_track))))
                    {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }

            else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action))
            {

            }

            else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and becomes statusText, so updateControls
                // keeps it while a title view is cached.
                String errorMessage = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    // ================================================================================
    // AudioCacheService Stuff
    // ================================================================================

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Records the cache service, makes CACHE_FILENAME its current file and has it load
        // CACHE_FILE if it is not loaded yet.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.loadCacheIfMissing(Audio239289.CACHE_FILE);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears the bound flag and playlistHelper; cacheService keeps its last reference.
            cacheBound = false;
            playlistHelper = null;
        }
    };


    // ================================================================================
    // BlinkController Stuff
    // ================================================================================

    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    // ================================================================================
    // Progress Animation Stuff
    // ================================================================================

    private Runnable progressRunnable = new Runnable()
    {
        // Polls the position and reschedules itself every 1000 ms only while the service is
        // playing. It stops when the service or the seek bar is gone, for example after onStop. A
        // position of -1 shows 0:00.
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                String time = TimeFormat.format(position);
                setCurrentTime(time);
            }
            else
            {
                seekBar.setProgress(position);
                String time = "0:00";
                setCurrentTime(time);
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };
}
