/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle and repeat. The
 * playlist is either built at once from four parallel resource arrays or, when those arrays are
 * expandable, requested from Audio128075_PlaylistManager; its local broadcasts hand back a
 * playlist that replaces the `playlist` field, is synced into the service and is redrawn. onStart
 * binds the service and registers three local receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so service and manager updates reach the views only between those two
 * calls. Row context menus start a track-info fetch shown through managed dialogs 3 and 2, share a
 * track, or set it as ringtone, notification or alarm sound after WRITE_SETTINGS and storage
 * permission checks. Shuffle and repeat choices are kept in a shared preferences file, and
 * getShuffleMode and getRepeatMode read them from there first.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.view.MenuItemCompat;

import android.support.v4.content.ContextCompat;

import android.support.v7.app.AlertDialog;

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
import android.graphics.drawable.Drawable;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for every control-bar button and is passed to
 * AudioListAdapter as both row-click and row-context-menu listener, so onClick, onRowClick and
 * onCreateRowContextMenu all run on the main thread against the same fields.
 */
public class Audio128075 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {
    //   L I S T   U I
    protected RecyclerView recyclerView;
    /**
     * Used by refreshAdapter to scroll back to the row saved under "listIndex", and by
     * savePosition to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh action item, set only in onCreateOptionsMenu. It is null before the menu exists
     * or when refresh is removed, and while it is null showRefreshMenu can only remember the
     * request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; set from playlistExpandable and
     * kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    //   B I R D
    int birdId = -1;
    //   S E T   A S   D E F A U L T   R I N G T O N E
    private int pendingRequestCode = -1;
    /**
     * While a permission step is outstanding, pendingRequestCode holds the sound type (1 ringtone,
     * 2 notification, 3 alarm) and this field holds the playlist row. Both return to -1 when the
     * step finishes, is refused or is cancelled, and onActivityResult only continues when neither
     * is -1.
     */
    private int pendingRequestValue = -1;
    //   P L A Y E R
    private PlayerMode playerMode = PlayerMode.STREAM;
    //   P L A Y L I S T
    private Playlist playlist;
    /**
     * When true and no autoPlayTrack is set, refreshAdapter and onServiceConnected play track 0
     * once and then clear it; onCreate starts it at false.
     */
    private boolean needsAutoPlay;
    private static boolean defaultFlag = true;
    /**
     * True when Playlist.isExpandable says the track arrays need the playlist manager. It gates
     * loading in onCreate, reloading in onRestart and saving in onStop, and it is restored from
     * saved state.
     */
    private boolean playlistExpandable;
    private PlaylistHelper controller;
    //   U I
    private SeekBar seekBar;
    /**
     * These labels are looked up lazily by setCurrentTime, setTotalTime and setTrackTitle and then
     * cached. onStop and playTrack set titleView back to null, so the next lookup happens afresh
     * and refreshPlayerUi rewrites the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, saved across recreation. Comparing it with the
     * no_track string decides whether the service's now-playing text may overwrite the title and
     * whether a stop blanks it.
     */
    private String statusText;
    /**
     * Only one of the pair is visible at a time; updatePlayButtons picks which, and both fall back
     * to a fresh findViewById while still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so rapid shuffle or repeat taps replace the message text
     * instead of queuing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and labels. applyToolbarColors overwrites it from the toolbar
     * theme or the palette swatch, and updateShuffleIcon and updateRepeatIcon use it for an active
     * mode.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyToolbarColors derives it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Swatch color painted behind the player controls by onToolbarSwatchReady; it is stored only
     * when the swatch is not -1.
     */
    private int toolbarColor;
    //   S E R V I C E
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. bindPending is set just before bindService so
     * that onStart does not issue a second bind while the first is still connecting, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this LocalBroadcastManager, so they hear only
     * broadcasts sent through it inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    //   P R E F S
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags decide which entries onCreateRowContextMenu adds
     * and which groups onContextItemSelected acts on. shareAction decides whether the toolbar
     * Share item is pinned or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAction = true;
    //   B L I N K   C O N T R O L L E R
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. Track-info results and the asset-failure and
     * reset runnables are posted through it, so their dialog work runs there.
     */
    private final Handler handler = new Handler();
    //   A C T I V I T Y   L I F E C Y C L E
    private int rotation = -1;
    //   P L A Y   B U T T O N
    private int autoPlayTrack = -1;
    //   C A C H E   U P D A T E
    private CacheUpdateTask cacheUpdateTask;
    //   C A C H E   S E R V I C E
    private boolean cacheBound;
    /**
     * Bound through cacheConnection. While it is null, download and delete requests from the
     * context menu go as startService intents to AudioCacheService. Cancelling a download, and
     * rewinding a row other than the playing one, then do nothing, and CacheUpdateTask finds no
     * work.
     */
    private AudioCacheService audioCacheService;
    //   T R A C K   I N F O
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it while the dialog is
     * shown, onPrepareDialog scrolls back to it, and each fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. onPrepareDialog hides the heading, rule and text
     * of any section whose string is null or empty, and all of these are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo" so a recreated
     * activity knows a fetch was unfinished. It is cleared when a result arrives, when the fetch
     * is cancelled, or when the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task. It is cancelled from the progress dialog's cancel handler or in
     * onDestroy, and set to null whenever a result or failure is handled.
     */
    LoadTrackTask loadTask;
    /**
     * Compared by isNewTrack with a live stream's URI; when they are equal, onPrepareDialog skips
     * the fetch and reports an empty result. Saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True while the track-info dialog is meant to be up. It is set when a result is shown,
     * cleared by the dialog's OK and cancel handlers, saved across recreation, and required by
     * onPrepareDialog before it fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Set false in onPause and true in onRetainCustomNonConfigurationInstance, which the framework
     * calls only while the activity is being recreated for a configuration change.
     */
    private boolean pageVisibleFlag;
    //   P A R E N T   C H E C K
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates to one ActivityHelper that every instance shares through the static field,
        // passing the fixed key "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the parent activity class names listed in the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Audio128075_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout. onCreate expects it to hold the recycler, the
        // music_controls stub and contentAdLayout, and the recycler must exist because onCreate
        // uses it directly.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        // Obtained here, before onStart, so the three receivers can be registered with it there.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio128075_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has no stub, the button lookups below still run; they simply find
        // whatever control views exist and skip null ones.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) as the inflated id leaves the root its own id. onToolbarSwatchReady
            // later looks up R.id.music_controls, which finds this root only if the music_controls
            // layout gives it that id.
            stub.setInflatedId((int) (-1));
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        // Both buttons are cached in fields because updatePlayButtons toggles them often; the same
        // lazy lookup is repeated there.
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
        // Prev, next, shuffle and repeat are not cached; onClick tells every control apart by its
        // view id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list view itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance; it names the bird in the fallback share text for both the
        // toolbar Share and the row Share.
        if (birdId == -1) {
            birdId = BirdCatalog.getIndex(this);
        }

        // True when a track-info fetch was pending when state was saved. Together with a shown
        // info dialog, it makes onCreate ask the manager for the playlist with a maximum age of 0
        // instead of a day.
        boolean unfinishedTaskFlag = false;

        boolean showingTrackInfo_saved = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // Restore the saved state.
        if (savedInstanceState != null) {
            // Keys here mirror those written in onSaveInstanceState; a key that was never written
            // reads back as false, null, or the given default 0.
            showingTrackInfo_saved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo_saved;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                unfinishedTaskFlag = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle writes statusText back and, if the title label exists, shows the
                // saved text again.
                setTrackTitle(statusText);
            }
            // A refresh spinner that was up before recreation is restored through this flag,
            // because onCreateOptionsMenu shows it once the Refresh item exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // Extras are read only on a first start. After recreation autoPlayTrack stays -1, so
        // rotating the screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            // Kalau diperoleh extra AutoPlayTrack, simpan sementara urutan lagu yang akan auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // needsAutoPlay starts cleared on every create, whether or not state is restored.
        needsAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent. The activity
        // waits for that work's broadcast and only sets up the Refresh item and spinner.
        if (!Audio128075_PlaylistManager.isLoadingOrExpanding(this)) {
            // 1. Periksa apakah playlist dapat di-expand (di-load dari online feed) atau tidak.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio128075_track_types,
                    R.array.Audio128075_track_files);

            if (playlistExpandable == true) {
                // 1. Diaktifkan supaya playlist dapat di-refresh di Action Bar.
                needRefreshAction = true;

                // 2. Di-load dari online feed.
                if (!showingTrackInfo_saved && !unfinishedTaskFlag) {
                    // Expire tiap 24 jam (atau 86400000 mili detik).
                    loadPlaylist(86400000);
                } else {
                    // Example: with no saved state, the request allows a saved playlist file up to
                    // 86400000 ms (24 hours) old; a recreation with the info dialog shown or a
                    // fetch pending passes 0 here instead.
                    loadPlaylist(0);
                }
            } else {
                // Di-load dari JSON asset.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio128075/playlist_587042_591227_128075";
                // Builds the whole playlist synchronously from the four parallel resource arrays,
                // so the list is filled at once without any manager broadcast.
                expander = expander.fromResources(this, R.array.Audio128075_track_files,
                        R.array.Audio128075_track_titles,
                        R.array.Audio128075_track_descriptions,
                        R.array.Audio128075_track_types);
                expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;

                // Modes come from the preferences file, so a shuffle or repeat choice made earlier
                // carries into the new playlist.
                shuffleMode = getShuffleMode();
                repeatMode = getRepeatMode();

                expander.shuffleMode = shuffleMode;
                expander.repeatMode = repeatMode;

                expander.ownerClassName = getClass().getName();

                // refreshAdapter hands the built playlist to a new adapter; if the service is not
                // yet bound, it receives the playlist later in onServiceConnected.
                playlist = expander.build();
                // Panggil adapter untuk tampilkan daftar lagu.
                refreshAdapter();
            }
        } else {
            // On first start, set the Refresh action.
            if (savedInstanceState == null) {
                // Only on a first start does this branch decide the Refresh item; after recreation
                // the restored needRefreshAction stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio128075_track_types,
                        R.array.Audio128075_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshMenu only sets startProgressWhenReady,
            // and onCreateOptionsMenu shows the spinner later.
            if (Audio128075_PlaylistManager.isExpanding(this)) {
                // Tampilkan progress pada tombol Refresh di Action Bar.
                showRefreshMenu();
            }
        }

        // Ijinkan user mengatur volume Music.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadBanner(Audio128075.this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Stays -1 when the window manager reports no default display.
        rotation = -1;
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the text colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from defaultColor, or from the toolbar theme's primary text color when
     * defaultColor is -1, then derives secondaryColor and tints the controls. If the theme
     * attribute resolves to 0 while -1 is passed, primaryColor keeps its earlier value. Opaque
     * white also equals -1 as an int, so passing it is treated as a theme request rather than a
     * color.
     */
    private void applyToolbarColors(int defaultColor) {
        int themeResource;

        if (defaultColor == -1) {
            themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, themeResource));
            }
        } else {
            primaryColor = defaultColor;
        }

        // secondaryColor falls back to primaryColor when the toolbar theme cannot be resolved.
        secondaryColor = primaryColor;
        themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, themeResource), primaryColor);
        }

        // PLAY icon
        ImageView vView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next and the three text labels take primaryColor. Shuffle and repeat
        // take secondaryColor here, and their update methods retint them once a mode is applied.
        if (vView != null) {
            vView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // PAUSE icon
        vView = (ImageView) findViewById(R.id.pause);
        if (vView != null) {
            vView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Title
        TextView vTextView = (TextView) findViewById(R.id.track_title);
        if (vTextView != null) {
            vTextView.setTextColor(primaryColor);
        }
        // Time Current
        vTextView = (TextView) findViewById(R.id.time_current);
        if (vTextView != null) {
            vTextView.setTextColor(primaryColor);
        }
        // PREV icon
        vView = (ImageView) findViewById(R.id.prev);
        if (vView != null) {
            vView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // NEXT icon
        vView = (ImageView) findViewById(R.id.next);
        if (vView != null) {
            vView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle icon
        vView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (vView != null) {
            vView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Repeat icon
        vView = (ImageView) findViewById(R.id.indicator_repeat);
        if (vView != null) {
            vView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Time Total
        vTextView = (TextView) findViewById(R.id.time_total);
        if (vTextView != null) {
            vTextView.setTextColor(primaryColor);
        }
    }

    /**
     * A vibrantColor of -1 means there is no swatch, so the controls' background is left alone.
     * textTitleColor is forwarded and, when -1, also falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textTitleColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Set color for player controls' background.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textTitleColor);
    }

    /**
     * Example: "Audio" lower-cased gives "audio", so this returns "audio_event".
     */
    private static String eventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere while this screen was stopped applies
        // when it returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service.
        if (!serviceBound && !bindPending) {
            // bindPending is raised before bindService so that a second onStart during the connect
            // does not bind again; onServiceConnected later sets serviceBound.
            bindPending = true;
            Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this,
                    AudioService.class);
            // onClick's play intent and the download-autoplay intent send the same PLAYER_TYPE
            // value 0.
            intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. playerConnection then stores the
            // service, syncs the UI, and shares or adopts playlists.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Start service receiver.
        if (audioServiceReceiver == null) {
            // Only the actions added here reach AudioServiceReceiver, so a new service broadcast
            // needs both an entry here and a branch in its onReceive.
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start SetRingtoneReceiver, untuk menerima pemberitahuan dari SetRingtoneService
        // setelah perintah set as Default Ringtone dijalankan.
        if (setRingtoneReceiver == null) {
            // Filters SetRingtoneService's success and error broadcasts for requests made through
            // setAsSound.
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start PlaylistManagerReceiver untuk menerima pemberitahuan dari Audio128075_PlaylistManager.
        if (playlistManagerReceiver == null) {
            // Five manager actions; PlaylistManagerReceiver branches on each, and PLAYLIST_SAVED
            // changes nothing there.
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh player UI to make sure playing/paused status is properly displayed.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only after the activity was stopped and comes back. For an expandable playlist, an
        // EXPANDED manager status sends a new expand request, SAVED reloads the file with a
        // one-day maximum age, and any other status does nothing.
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio128075_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Expire tiap 24 jam (atau 86400000 mili detik).
                loadPlaylist(86400000);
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
        // Saves the list position and player state on every pause, so refreshAdapter can scroll
        // back after the next start or recreation.
        savePosition();
        pageVisibleFlag = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Same banner load as in onCreate, run again when the base class reports a delayed ad
        // load.
        AdManager.loadBanner(Audio128075.this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager before the receivers are removed below. A save or
        // expansion that is already running skips this step, so a save is not queued on top of it.
        if (playlistExpandable == true) {
            // Simpan playlist, asalkan Playlist Manager is Not Saving or expanding.
            if (Audio128075_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // Hentikan CacheUpdateTask.
        if (cacheUpdateTask != null) {
            // cancel(true) makes isCancelled true, which ends the task's row loops early; the
            // framework then calls onCancelled instead of onPostExecute.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding UI
        if (serviceBound) {
            // The audioService field is kept until onDestroy, so code that runs while stopped
            // still reaches the service object after unbinding.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Service Receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Set Ringtone Receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // PlaylistManagerReceiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the next onStart binds again.
        stopBlink();

        // Nulling seekBar stops progressRunnable from rescheduling, since it needs a non-null
        // seekBar. Nulling both views makes the next refreshPlayerUi look them up again and
        // rewrite the title.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a later menu rebuild does not bring the spinner
        // back.
        hideRefreshMenu();
    }

    @Override
    protected void onDestroy() {
        // Stops a running track-info fetch and drops the pending item and the service reference;
        // the binding itself was already released in onStop.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only reached during a configuration-change recreation; the base value is returned
        // unchanged.
        pageVisibleFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is pending; onCreate treats its presence as an unfinished
        // fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written even when null; getString then reads back null.
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the info dialog shows. Otherwise no offset is
        // written, and onCreate restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View vView = trackInfoView.findViewById(R.id.scrollview);
            if (vView != null) {
                trackInfoScrollY = vView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to build the playlist from the feed. An empty expander, with the same path
     * and modes as in onCreate, goes into the manager's static slot before startService, and the
     * resource ids and file name travel as extras. The Refresh spinner shows until the receiver's
     * PLAYLIST_EXPANDED or ERROR branch hides it.
     */
    private void expandPlaylist() {
        //
        // Panggil Playlist Manager untuk expand playlist feed.
        //
        Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio128075_PlaylistManager.class);

        // 1. Siapkan playlist data di Playlist Expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Unlike the resource branch in onCreate, fromResources is not called; the arrays are
        // named by resource id in the intent instead.
        expander.path = "Audio128075/playlist_587042_591227_128075";
        expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;

        expander.ownerClassName = getClass().getName();

        // 2. Kirim playlist data ke Audio128075_PlaylistManager.
        Audio128075_PlaylistManager.setCurrentPlaylist(expander.build());

        // 3. Kirim data array.
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio128075_track_files);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio128075_track_titles);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio128075_track_descriptions);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio128075_track_types);

        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128075_playlist.json");
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startService delivers the request asynchronously, so the spinner is shown right after
        // sending it.
        startService(intent);

        // Tampilkan progress pada tombol Refresh di Action Bar.
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, scrolls to the row saved
     * under "listIndex", then runs at most one autoplay. Example: autoPlayTrack 2 with the service
     * paused on another playlist plays track 2; paused on this same playlist, nothing plays.
     * Either way autoPlayTrack goes back to -1.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio128075));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The default 0 scrolls to the top when no position has been saved yet.
        int firstVisiblePosition = 0;

        SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // Without a playlist or a bound service, the autoplay waits; onServiceConnected performs
        // the same autoPlayTrack or needsAutoPlay check later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Kalau audio dengan urutan autoPlayTrack perlu di-play, jalankan sekarang.
        // Atau kalau autoPlayTrack tidak diberikan dan needsAutoPlay == true, play lagu pertama.
        // Play only if the service is stopped, or paused on another playlist.
        if (autoPlayTrack >= 0) {
            // Periksa apakah playlist yang sedang diputar (di audio service) sama dengan playlist sekarang.
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // a playing service is never interrupted here.
            if (audioService.isStopped() == true
                    || (audioService.isPaused() && isSamePlaylist == false)) {
                playTrack(autoPlayTrack);
            }
            // Setelah di-auto-play lagu sekali, jangan ulangi lagi!
            autoPlayTrack = -1;
        } else {
            if (needsAutoPlay == false) {
                return;
            }
            // Periksa apakah playlist yang sedang diputar (di audio service) sama dengan playlist sekarang.
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() == true
                    || (audioService.isPaused() && isSamePlaylist == false)) {
                playTrack(0);
            }
        }
        // Reached only after an autoplay attempt, so needsAutoPlay is cleared once per attempt.
        needsAutoPlay = false;
    }

    @Override
    public final void onRowClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current on the screen playlist, hands the whole playlist to the service, and
     * sends its play action with the row index. It stops silently if the adapter gives no item for
     * that index or no service reference exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter, not the playlist, supplies the item; a null answer stops here before the
        // service is touched.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem current = null;
        if (adapter != null) {
            current = (AudioItem) adapter.getItem(trackIndex);
        }
        if (current == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The playlist goes to the service before the play intent is sent, with startPosition 0
        // and auto-resume off set on the service first as well.
        audioService.setPlaylist(playlist);

        audioService.startPosition = 0;

        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // A null titleView makes refreshPlayerUi replace the title with the service's now-playing
        // text.
        titleView = null;

        // With a service reference but no binding, as after onStop, the play intent is also used
        // to bind again.
        if (!serviceBound) {
            // Let service play when service is initialized.
            bindPending = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * A named preferences file shared by every instance. It holds the REPEAT_MODE and
     * PLAYLIST_MODE names, separate from the per-activity getPreferences file used for the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.SelnoRen.FullKicauLovebird.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the screen playlist and the icon, then stores its name
     * with commit, which writes before returning. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgInit) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msgInit != null && msgInit.length() > 0) {
            showToast(msgInit);
        }
    }

    /**
     * Sets the mode on both playlists and, for SHUFFLE, shuffles the screen playlist, then
     * shuffles the service's playlist only when its order differs. Example: when the service holds
     * the same object as the screen, the first shuffle already reorders it, hasSameOrder is true,
     * and it is not shuffled twice. SEQUENTIAL only changes the mode flag here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgInit) {
        Playlist screenPlaylist, servicePlaylist;

        screenPlaylist = playlist;
        if (screenPlaylist != null) {
            screenPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                screenPlaylist.shuffle();
            }
        } else {
            screenPlaylist = null;
        }

        // A null service or service playlist leaves only the screen side changed.
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (screenPlaylist == null || !servicePlaylist.hasSameOrder(screenPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msgInit != null && msgInit.length() > 0) {
            showToast(msgInit);
        }
    }

    /**
     * Reads the stored repeat mode. Because getString falls back to OFF's name, a non-null
     * preferences object always returns here; the playlist, service and OFF fallbacks apply only
     * when no preferences object is available. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // 1. Get from Preferences. This setting will be applied til the next change.
        //    Otherwise, get the mode from Playlist/AudioService.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode != null) {
            return repeatMode;
        }

        // 2. Get from Playlist.
        if (playlist != null) {
            return playlist.repeatMode;
        }

        // 3. Get from AudioService
        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        // 4. Berikan nilai default.
        return RepeatMode.OFF;
    }

    /**
     * Same lookup order as getRepeatMode, but for shuffle, with SEQUENTIAL as the stored default;
     * a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // 1. Get from Preferences. This setting will be applied til the next change.
        //    Otherwise, get the mode from Playlist/AudioService.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }

        // 2. Get from Playlist.
        if (playlist != null) {
            return playlist.shuffleMode;
        }

        // 3. Get from AudioService
        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        // 4. Berikan nilai default.
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Records the first fully visible row, storing RecyclerView.NO_POSITION (nothing fully
     * visible) as 0. When a playlist exists, it also records the playlist's player state name and
     * current index.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    // playerState is written by name, so renaming that enum's constants changes
                    // what is stored.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Pins Share as an always-shown action with its icon or removes it, keeps or removes Refresh,
     * and shows the refresh spinner if one was requested before the menu existed. The base
     * three-argument overload receives the inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAction == true) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            // refreshItem is stored here because showRefreshMenu and hideRefreshMenu work on it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshMenu();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem, item;
        SubMenu submenu;

        // Siapkan pilihan Shuffle.
        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Siapkan pilihan Repeat.
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                // Example: ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks
                // repeat_mode_all; OFF or any other mode leaves repeat_mode_off checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle entries, and for repeat entries when no playlist
        // exists, so those selections also reach the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Text priority: while the service is active, its now-playing text plus a remote
            // item's URI; otherwise a description of the screen playlist's current item; otherwise
            // the bird name. Example: now-playing "Song A" on a remote item with URI u gives the
            // listening_to text for "Song A", then " u".
            case R.id.share: {
                boolean playing = false;
                String itemText = "";
                if (audioService != null) {
                    if (audioService.isActive()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                            if (!nowPlayingText.equals(getString(R.string.no_track)))
                                itemText = getString(R.string.listening_to, nowPlayingText);
                        }
                        // Only remote items have their URI appended; a space separates it from any
                        // now-playing text.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (itemText.length() > 0) {
                                itemText = itemText + " ";
                            }
                            itemText = itemText + current.uri;
                        }
                        playing = true;
                    }
                }

                // describeItem always wraps its text in the listening_to string, so this branch
                // fills itemText whenever the playlist has a current index.
                if (!playing) {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem nextItem = playlist.getCurrentItem();
                        itemText = describeItem(nextItem);
                    }
                }

                // Reached when the service was active but produced no text, or when no current
                // item exists.
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, BirdCatalog.getName(this, birdId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                startActivity(intent);

                handled = true;
                break;
            }

            // Shuffle changes go through setShuffleMode with no toast message.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries act only when a playlist exists; otherwise nothing changes and the
            // base class gets the selection.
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

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            // Sends the service's stop action as a start command; the item counts as handled even
            // when no service reference exists.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The list position is saved first, so refreshAdapter can scroll back once the
            // expanded playlist replaces the current one.
            case R.id.refresh: {
                savePosition();

                expandPlaylist();

                eventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }
        return handled == true || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference and a screen playlist exist and the playlist matches the
     * service's. The controls, seek bar and broadcasts act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position, which
     * onContextItemSelected reads back. The track-info entry appears only for a non-null item, and
     * the ringtone entry is left out when the device reports no phone type.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || this.playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled == true && isPhoneCapable() == true) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled == true) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled == true) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled == true) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id, so -1 marks an entry that did not come from
        // onCreateRowContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            // Not a context menu option.  Pass false to indicate we're not handling it so
            // another thing can.
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Group 6 stores the item and opens the progress dialog; onPrepareDialog for id 3 then
            // starts the actual fetch.
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 are handled by row position in the same way as the groups added in
            // onCreateRowContextMenu.
            case 11: // download and autoplay
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() == true) {
                            if (audioItem.type.isLiveStream() == false) {
                                // Minta lagu di-download. Lagu akan di-autoplay kalau berhasil di-download.
                                int requestCode = IdGenerator.nextId();
                                // The PLAY intent for this row and the playlist-load intent each
                                // get a fresh request code from IdGenerator, because
                                // PendingIntents whose intents differ only in extras would
                                // otherwise resolve to the same PendingIntent.
                                Playlist audioPlaylist = this.playlist;
                                String explicitTitle = audioItem.title;

                                Intent auto_playIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY",
                                        null, this, AudioService.class);
                                auto_playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
                                auto_playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
                                if (audioPlaylist != null) {
                                    auto_playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID",
                                            audioPlaylist.id);
                                }
                                auto_playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio128075_PlaylistManager.getActionPrefix());
                                if (explicitTitle != null && explicitTitle.isEmpty() == false) {
                                    auto_playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", explicitTitle);
                                }
                                Intent load_intent = Audio128075_PlaylistManager.createLoadIntent(this, "Audio128075_playlist.json");

                                auto_playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(),
                                                load_intent, 0));

                                // With flags 0, an existing matching PendingIntent would be
                                // returned with its old extras; the fresh request code keeps this
                                // one from matching.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, auto_playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound, the download starts by a
                                    // direct call; otherwise a DOWNLOAD intent carries the URI,
                                    // AUTOPLAY true and the PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Mulai download dengan autoplay.
                                        Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    eventAction();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                           }
                        }
                    }
                }
                break;

            // Plain download without autoplay; live streams and items that are not downloadable
            // are skipped silently.
            case 12: // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() == true) {
                            if (audioItem.type.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    // Mulai download.
                                    Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13: // cancel download
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: // play
                playTrack(position);

                eventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; for any other row, nothing is sent.
            case 16: // pause
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // stop
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the row that is playing, the player seeks to 0 and the stored progress is reset.
            // For another row, only the stored progress is reset, and only when the cache service
            // is bound. The list is redrawn when something changed.
            case 18: // rewind to start
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file by direct call, or through a DELETE intent when the cache
            // service is not bound.
            case 19: // delete cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // intent stays null when the item or playlist is missing, so only the error toast
            // shows and startActivity is skipped.
            case 4: // share
                if (shareEnabled == true) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = describeItem(audioItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, BirdCatalog.getName(this, birdId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemText);
                        } else {
                            // Error!
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Error! No playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // WRITE_SETTINGS is checked first. When it is missing, the user is sent to the system
            // screen and onActivityResult resumes the request. Groups 2 and 3 follow the same path
            // for notification and alarm sounds.
            case 1: // ringtone
                if (ringtoneEnabled == true) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled == true) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled == true) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then makes sure external storage write permission is held before
     * setting the sound. The sound type doubles as the permission request code, so
     * onRequestPermissionsResult can tell ringtone (1), notification (2) and alarm (3) apart. When
     * the permission is already granted, the sound is set now and the pending pair cleared.
     */
    private void requestSetAsSound(int type, int position) {
        pendingRequestCode = type;
        pendingRequestValue = position;

        // shouldShowRequestPermissionRationale returns true after an earlier refusal, so a
        // first-time request skips the explanation dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously -- SEE onRequestPermissionsResult.
                String s = getString(R.string.file_save_permission_request);
                showPermissionRationale(s,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // After the user sees the explanation, request the permission.
                                        ActivityCompat.requestPermissions(Audio128075.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Negative button, cancel this permission request.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                    default:
                                        // Any other button, cancel this permission request.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel this permission request.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // type is used as the request code. The callback method gets the
            // result of the request.
            return;
        }

        // pendingRequestValue equals position here, set at the top of this method.
        switch (type) {
            case 1:
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog by back press or an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String s,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from requestSetAsSound, and an empty grantResults array means the
     * request was interrupted. The pending pair is cleared afterwards in every case, including the
     * default branch that passes other codes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Handle other requests here.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Always shows the explanation first. A positive answer opens the system WRITE_SETTINGS screen
     * for this package with request code 50, which onActivityResult checks; a negative answer or a
     * cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestValue = position;

        // Always show rationale to request user permission for WRITE_SETTINGS.
        String s = getString(R.string.write_settings_permission_request);
        showPermissionRationale(s,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen where the user can grant WRITE_SETTINGS.
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI scopes the settings screen to this app's own
                                // entry.
                                manageIntent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
                                startActivityForResult(manageIntent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative button, cancel this permission request.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            default:
                                // Any other button, cancel this permission request.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel this permission request.
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0, WRITE_SETTINGS is granted at install, so no runtime check exists and the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task fields at once, then posts the dialog work to handler. A non-empty result
     * fills the title and listener statistics; an empty or null result shows only the item's title
     * and description. Either way, the progress dialog is removed and the info dialog is shown
     * scrolled to the top.
     */
    void onTrackInfoReady(final AudioItem item, final FetchResult result) {
        loadTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Audio128075.this.removeDialog(3);
                // FetchResult.empty() is compared by reference, so only that exact object counts
                // as an empty result.
                if (result != null && result != FetchResult.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    // Example: item title "Radio" with song title "Song" gives "Radio", two line
                    // separators, then "Song".
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title +
                                lineSep + lineSep + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 picks the offline string and every other value picks online;
                    // the listener counts and the bitrate each go on their own line.
                    trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // Artist, album and year are left empty for these results, so onPrepareDialog
                // hides those sections.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo is set first because onPrepareDialog fills dialog 2 only while
                // it is true.
                showDialog(2);
                isNewTrack(item.uri);
            }
        });
    }

    /**
     * Clears the running fetch and the pending item, as a delivered result does.
     */
    void clearTrackInfo() {
        loadTask = null;
        pendingItem = null;
    }

    /**
     * The info strings are set: a fresh result opens scrolled to the top.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog left from an earlier track, so the next one is built anew.
     */
    void resetTrackInfoDisplay() {
        removeDialog(2);
    }

    /**
     * Whether the given URI differs from the last fetched one.
     */
    private boolean isNewTrack(String html) {
        // A null URI never counts as new; while lastHtml is null, any non-null URI does.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Show a dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the framework keeps each created dialog by id until removeDialog and
        // calls onPrepareDialog on each show. Id 2 is the track-info view, and id 3 is the
        // indeterminate progress dialog shown while fetching.
        Dialog dialog;
        switch (id) {
            case 2:  // track info
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its views later.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:  // getting metadata
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch runs; removeDialog(3) then drops the progress
                        // dialog, so a later fetch builds a new one.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo == true && trackInfoView != null) {
                // Show dialog for track info
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description follow the same pattern: show
                // heading, rule and text when the string is non-empty, otherwise hide all three.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the layout pass for the newly set
                        // text, when the content has its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Fetching track info; the dialog will be removed when processing is done.
            if (pendingItem != null) {
                // A live stream whose URI matches lastHtml skips the network fetch and reports
                // FetchResult.empty() at once.
                if (pendingItem.type.isLiveStream()) {
                    // Live stream. Start task to get online stream info.
                    if (isNewTrack(pendingItem.uri)) {
                        AudioItem item = pendingItem;
                        pendingItem = item;

                        OnlineInfoCallback callback = new OnlineInfoCallback(Audio128075.this, item);
                        MetadataFetcher fetcher = new MetadataFetcher(callback);
                        loadTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(pendingItem, FetchResult.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    pendingItem = item;

                    InfoCallback callback = new InfoCallback(Audio128075.this, item);
                    // Example: with playlist.folder "f" and uri "a.mp3", the asset opened is
                    // "f/a.mp3"; a null or empty folder uses the uri as given. openFd throws
                    // IOException when the asset is missing or stored compressed in the package.
                    if (item.isAsset()) {
                        // Scan asset file for info.
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        loadTask = localTask;
                        try {
                            String fileName = item.uri;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            localTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure, the task fields are cleared and the failure is reported
                            // through a posted AssetFailureRunnable, so the dialog change happens
                            // after onPrepareDialog returns.
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(Audio128075.this, item));
                            }
                        }
                    } else {
                        // Remote file. Start task to get track info.
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        loadTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, a ResetRunnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new ResetRunnable(Audio128075.this));
                }
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. resultCode is not consulted;
     * canWriteSettings is checked directly. When permission is granted, the stored request
     * continues through requestSetAsSound, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Is it WRITE_SETTINGS?
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestSetAsSound(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as capable; only a reported phone type of NONE makes
     * the device count as unable to ring.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs these checks, each ending with a toast on failure: external storage mounted, playlist
     * present, valid index with an item, not a live stream, and a phone radio for ringtones. Then
     * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio128075.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio128075.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(Audio128075.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio128075.this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (isPhoneCapable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio128075.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio128075.this, SetRingtoneService.class);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String text = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                // Error
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return text;
    }


    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for remote
     * items, and wraps the result in the listening_to string. Example: title "T", artist "A", no
     * album, year "Y" gives "T (A, Y)", and for a remote item with URI u, "T (A, Y) u". Without a
     * title, the URI alone is used.
     */
    private String describeItem(final AudioItem audioItem) {
        String itemText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (useArtist == true || useAlbum == true || useYear == true) {
                    String text = title + " (";
                    if (useArtist) {
                        text += artist;
                        if (useAlbum) {
                            text += ", " + album;
                            if (useYear) {
                                text += ", " + year;
                            }
                        } else if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useAlbum) {
                        text += album;
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // Append the address for remote items.
                itemText = audioItem.isRemote()
                        ? ((title.length() > 0) ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Dispatches control-bar taps by view id. Play sends the screen playlist's current index. Prev
     * and next go to the service only when it is playing this playlist; otherwise they move the
     * screen playlist's current row. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play the current track of this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // With no playlist, the index sent is 0.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
                intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause but don't reset the track.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop and reset the track.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without a service on this playlist, prev and next only change which row the
                // screen playlist marks current and redraw the list; nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles on the stored mode, not on the playlist's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the spinner in the Refresh item or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu shows it; showing the spinner clears the flag.
     */
    private void showRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists, and always clears the pending flag.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Show the refresh progress as soon as the refresh menu item exists.
     */
    private boolean startProgressWhenReady;

    /**
     * Syncs the seek bar, times, title and buttons with the service. When no service plays this
     * playlist, everything is reset and disabled and blinking stops. Otherwise an active service
     * supplies max, position and duration and, if playing, starts the one-second progress polling;
     * the seek listener is set on every such call.
     */
    private void refreshPlayerUi() {

        // Refresh player UI.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update the UI with the current audio service data.
            // Grey it out if not loaded.
            if (audioService == null || isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Example: a position or duration of -1 from the service shows "0:00" instead of a
                // formatted time.
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the label had to be looked up again, when
                    // nothing was shown yet, or when the no_track text is showing, so an error or
                    // other text already on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        // progressRunnable reschedules itself every second while the service
                        // reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from polling and broadcasts
                        // arrive with fromUser false and are ignored. The time label follows the
                        // drag, but the seek itself is sent only while the service plays this
                        // playlist.
                        if (fromUser == true && audioService != null) {
                            // Seek the player and update the time indicator.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }
                });
                // Re-evaluates the buttons after the seek bar is set up; updatePlayButtons repeats
                // the this-playlist check.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Ask the playlist manager to load the playlist file.
     * maxAge is passed as the maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAge) {

        //
        // Panggil Playlist Manager untuk load data dari JSON file.
        //
        Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.LOAD",
                null, this, Audio128075_PlaylistManager.class);

        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128075_playlist.json");
        // onCreate and onRestart pass 86400000 ms (one day), or 0 when an info fetch was pending,
        // as the maximum age of the saved file.
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.SAVE",
                null, this, Audio128075_PlaylistManager.class);

        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128075_playlist.json");
        // The playlist goes into the manager's static slot, not the intent, and is set before the
        // SAVE request is sent; it may still be null if none was built or loaded.
        Audio128075_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Example: when the service plays another playlist, true is passed but isPlayingThisPlaylist
     * fails, so the play button shows and pause hides.
     */
    private void updatePlayButtons(boolean showPauseButton) {
        // Don't show the pause button if this isn't the current playlist.
        boolean showPause = showPauseButton && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The runnable toggles the current-time label each time BlinkController runs it. Blinking is
     * started on pause by the service receiver and by onServiceConnected, and stopped by
     * stopBlink; ticks before the label is found change nothing.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Sets the shuffle button's look: SEQUENTIAL and any other mode reset the icon and use
     * secondaryColor, while SHUFFLE keeps the current drawable and only switches to primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending tinted
     * in primaryColor; OFF and any other mode use the plain icon in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView;
        Drawable btn;

        repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImageView.setImageDrawable(btn);
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(btn);
                    repeatImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and then reused; a null or empty message
            // shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Update the total time label.
     */
    private void setTotalTime(String time) {
        // The label is looked up once and cached; setText is skipped if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Update the current position label.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Update the track title label.
     */
    private void setTrackTitle(String title) {
        // statusText is set even when the label cannot be found, so saved state and the no_track
        // checks still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Turn off the blinking.
     */
    private void stopBlink() {
        // Nothing happens until setCurrentTime has found the label. After that, the timer stops
        // and the label is made visible even if a blink had hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Make sure it's visible!
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runnable to update current progress.
     */
    private Runnable progressRunnable = new Runnable() {
        // Polls the service position each second while it plays; the chain ends when playback
        // stops or when onStop nulls seekBar. A -1 position shows "0:00".
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() == true) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * This and the next two overrides give fixed answers: no custom window color, not a detail
     * screen, toolbar enabled.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body means the base class's onUserLeaveHint is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache records of each playlist row in the background. Saved and downloaded
     * records are checked against files on disk, queued ones may start downloading, and playback
     * states follow the service. The activity field must be set before execute; doInBackground
     * returns Boolean true when any record changed, which makes onPostExecute redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio128075 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean result = false;

            // With no playlist or no bound cache service, there is nothing to check and the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CachePolicy.isCacheEnabled();
                boolean useAutoDownload = CachePolicy.isAutoDownloadEnabled();

                // With a service, the loop also updates playback states; without one, only the
                // file checks run.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, nowPlaying is AudioItem.empty(), so no row
                    // counts as the current item.
                    AudioItem nowPlaying = (isPlayingThisPlaylist)
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    // Each loop checks isCancelled per row, so cancel(true) in onStop ends it
                    // between rows.
                    for (int position = 0; position < numTracks && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(nowPlaying);

                        // Untracked URIs skip all record checks but can still receive a playback
                        // state below.
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.saved) {
                                boolean fileExists = false;
                                // Example: a saved record whose file is gone, or any saved record
                                // while caching is off, is marked not saved. A DOWNLOADED record
                                // becomes saved when its file exists and goes back to NONE when it
                                // does not.
                                if (useCache && activity.audioCacheService != null) {
                                    String existingFileName = cacheItem.fileName;
                                    if (existingFileName != null && existingFileName.length() > 0) {
                                        File existingFile = new File(activity.audioCacheService.getFilePath(existingFileName));
                                        fileExists = existingFile.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.markSaved(fromUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (useCache && activity.audioCacheService != null) {
                                    String existingFileName = cacheItem.fileName;
                                    if (existingFileName != null && existingFileName.length() > 0) {
                                        File existingFile = new File(activity.audioCacheService.getFilePath(existingFileName));
                                        fileExists = existingFile.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.markSaved(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // QUEUED rows start downloading only when auto-download is on and the
                            // item is downloadable and not live. PLAYING or STREAMING records of
                            // rows that are not now playing become STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Kalau masih di antrian, mulai download!
                            if (useAutoDownload
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if
                                ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                &&
                                (!isPlayingThisPlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }

                        }

                        // The current row takes STREAMING or PLAYING while the service plays, or
                        // PAUSED while paused; other service states leave its record as it is.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            // Periksa status playback. Update cacheItem.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming() == true) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused() == true) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded file checks run, with the
                    // same outcomes as above.
                    int numTracks = activity.playlist.size();
                    for (int position = 0; position < numTracks && !isCancelled(); ++position) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;

                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.saved) {
                                boolean fileExists = false;
                                if (useCache && activity.audioCacheService != null) {
                                    String existingFileName = cacheItem.fileName;
                                    if (existingFileName != null && existingFileName.length() > 0) {
                                        File existingFile = new File(activity.audioCacheService.getFilePath(existingFileName));
                                        fileExists = existingFile.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.markSaved(fromUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (useCache && activity.audioCacheService != null) {
                                    String existingFileName = cacheItem.fileName;
                                    if (existingFileName != null && existingFileName.length() > 0) {
                                        File existingFile = new File(activity.audioCacheService.getFilePath(existingFileName));
                                        fileExists = existingFile.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.markSaved(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; a cancelled task or an unchanged
            // result leaves the list as it is.
            boolean itemChanged = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (itemChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it reads
     * the action and changes no state.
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
     * Hands the newly loaded or expanded playlist to the AudioService, keeping the
     * current track when the service is playing the matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginSync();
            // Both callers set playlist to newPlaylist first, so this compares the service's
            // playlist with the new one. When they are equal, the index step is skipped; when the
            // service plays an unrelated playlist, nothing changes at all.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // When the service list's current index already points at the playing item, that
                // index is reused unchanged in the new list. Otherwise the item is searched for:
                // e.g. with the service stopped at index -1 and current item X at index 5 of the
                // new list, the new list's current index becomes 5. If neither search finds X, -1
                // is invalid and the new list keeps its own index.
                int newTrackIndex = servicePlaylist.getCurrentIndex();
                if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                    // Track index is stopped, OR is playing a different track.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newTrackIndex = newPlaylist.indexOf(currentItem);
                        if (newTrackIndex == -1) {
                            // Failed to find the track item. Find with its address.
                            newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        newTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newTrackIndex)) {
                    newPlaylist.setCurrentIndex(newTrackIndex);
                }
            }
            // The service's playback state is copied whenever the service already had a playlist.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached when the service had no playlist or a matching one; startPosition is reset each
        // time.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Receives the playlist manager's broadcasts:
     * - PLAYLIST_LOADED: use the loaded playlist, update the list, icons and player UI, and save it.
     * - PLAYLIST_NOT_LOADED: expand the playlist.
     * - PLAYLIST_EXPANDED: use the expanded playlist and hide the refresh progress.
     * - ERROR: hide the refresh progress when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the AudioService playing this playlist, or none?
                boolean afPlaying = false;
                // afPlaying is computed before playlist is replaced, so it compares the service's
                // playlist with the old screen playlist; a service without a playlist also counts.
                if (audioService != null) {
                    afPlaying = (audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static slot; a null slot leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio128075_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // 1. Update this activity's playlist with Loaded Playlist object.
                    playlist = loadedPlaylist;

                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // 2. Update AudioService playlist.
                    syncServicePlaylist(playlist);

                    // 3. Re-display the modified playlist.
                    refreshAdapter();

                    // 4. Update UI.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // 5. Send request to PlaylistManager service to save the playlist.
                    savePlaylist();

                    // 6. Update the AudioService's playlist if the AudioService's playlist is same as this one.
                    if (afPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh player UI to make sure playing/paused status is properly displayed.
                    refreshPlayerUi();

                    // Restart blinking if playback is paused.
                    if (!(audioService == null
                            || !isPlayingThisPlaylist()
                            || audioService.getState() != AudioService.PlaybackState.Paused)) {
                        // Reached only when a service exists, plays this playlist and is Paused:
                        // the three tests negated above.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Request the Playlist Manager to expand the Playlist.
                expandPlaylist();
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the AudioService playing this playlist, or none?
                boolean afPlaying = false;
                if (audioService != null) {
                    afPlaying = (audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved again, the
                // player UI is not refreshed here, and the spinner is hidden even when no playlist
                // came back.
                Playlist loadedPlaylist = Audio128075_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // 1. Update this activity's playlist with Loaded Playlist object.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // 2. Update AudioService playlist.
                    syncServicePlaylist(playlist);

                    // 3. Re-display the modified playlist.
                    refreshAdapter();

                    // 4. Update UI.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // 5. Update the AudioService's playlist if the AudioService's playlist is same as this one.
                    if (afPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide Refresh progress when playlist is expanded.
                hideRefreshMenu();
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Audio128075_PlaylistManager melaporkan playlist sudah tersimpan.
            } else if ("com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR
                String statusString = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receive information from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // events from another playlist never touch these views.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other value and for a missing one.
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE"));
                intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);

                switch (playerState) {
                    // Preparing already shows the pause button and resets the time and seek bar
                    // before sound starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Change the play/pause buttons.
                        updatePlayButtons(true);

                        // Stop blinking.
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // The seek bar is looked up again if onStop had nulled it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Change the play/pause buttons.
                        updatePlayButtons(false);

                        // Stop update currentTime blinking.
                        stopBlink();

                        // A real title is blanked on stop, while null or the no_track text is left
                        // as it is.
                        if (!((statusText == null)
                                || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Paused keeps the position and starts blinking the current time.
                    case Paused: {
                        // Change the play/pause buttons.
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    // refreshPlayerUi restarts the progress polling and sets max and times before
                    // the buttons are updated.
                    case Playing: {
                        refreshPlayerUi();

                        // Change the play/pause buttons.
                        updatePlayButtons(true);

                        // Stop update currentTime blinking.
                        stopBlink();
                    }
                    break;

                    default:
                        break;
                }
                // Every state change also redraws the list, so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action)) {
                // Broadcast from AudioService when the playback position changes.
                if (seekBar != null) {
                    // Dijalankan kalau seekBar masih berisi.
                    // Bisa saja setelah stop() seekbar jadi null.
                    int progress = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
                    // Position broadcasts update the view only while a seek bar is held; after
                    // onStop it is null and they are skipped.
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. A non-empty text while the service is
                // Stopped and a real title is showing is replaced by "", so a stopped player shows
                // a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!((statusText == null)
                                || statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * On connect, the binder's service is stored, the UI synced, and blinking restarted when the
     * service is paused on this playlist. Then the playlists are reconciled: an empty service gets
     * this playlist, a matching one replaces this screen's, and any other is left alone. Pending
     * autoplay runs last, then the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the checks below also allow for a null service
            // from serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Sync UI
            refreshPlayerUi();

            // Restart blinking if audio is paused.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this one. startPosition 0 and
                // auto-resume off apply in both of the branches that share a playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // audio service tidak memiliki servicePlaylist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist) == true) {
                    // Gunakan playlist dari audio service.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Refresh list ASAP.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over needsAutoPlay, and both are cleared after one attempt.
                // Unlike refreshAdapter, this path plays regardless of the service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay == true) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The icons follow the stored modes even when no playlist exists yet.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only serviceBound is cleared; audioService still holds the old reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, points it at "audio_cache.dat", and loads "Audio128075_cache.dat"
     * through loadCacheIfMissing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadCacheIfMissing("Audio128075_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect, audioCacheService itself is left set; only cacheBound and controller
            // are cleared.
            cacheBound = false;
            controller = null;
        }

    };
}
