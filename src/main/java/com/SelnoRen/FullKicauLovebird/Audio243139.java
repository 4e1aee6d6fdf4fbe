/*
 * Runs a screen that lists the tracks of one playlist and controls their playback through a bound
 * AudioService. The playlist is either built directly from resource arrays or loaded and expanded
 * by Audio243139_PlaylistManager, which passes its result back through a static shared playlist
 * and a local broadcast. onStart binds the service and registers three local broadcast receivers,
 * and onStop undoes both and saves the playlist, so the activity reacts to service and manager
 * events only while it is started. Row context menus set sounds as ringtones through
 * SetRingtoneService, share track text, show track info dialogs and act on cached downloads.
 * Shuffle and repeat modes are kept in a named preferences file and copied to both the local and
 * the service playlists.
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
 * The activity is its own click listener for the control bar and its own row click and
 * context-menu listener for AudioListAdapter, so all user input comes back to onClick, onRowClick
 * and onCreateRowContextMenu.
 */
public class Audio243139
		extends AndromoActivity
		implements View.OnClickListener,
		           AudioListAdapter.OnRowClickListener,
		           AudioListAdapter.OnRowContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; here it only answers
	 * isParentReachable for the "material" style.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isParentReachable() { return activityHelper.isParentReachable(this, "material"); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio243139_activity_title); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * The parent activity class names come from a string array resource rather than being
	 * hard-coded here.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 means the catalog index has not been looked up yet; onCreate resolves it through
	 * BirdCatalog, and the share actions use it for the fallback "listening to" text.
	 */
	int birdIndex = -1;
	private int toolbarSwatch;
	/**
	 * Holds the last title text even when the title view is missing, so it can be saved across
	 * recreation and compared with the "no track" placeholder by the broadcast handlers.
	 */
	private String statusText;
	/**
	 * Looks up the title view lazily and caches it; because onStop and playTrackAt null titleView,
	 * the next call finds the view again.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	
	/**
	 * Set from the service binder in audioConnection; it is not cleared on disconnect, so code
	 * that uses it checks for null but not for a live binding.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection, together with audioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Cancelled and dropped in onStop so a background cache pass cannot outlive the started state.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The trackInfo fields hold the text of the track info dialog (id 2); onSaveInstanceState
	 * stores them so the dialog can be refilled after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
	 * into the saved state so the fetch can restart after recreation.
	 */
	AudioItem gettingTrackInfo;
	LoadTrackTask trackInfoTask;
	/**
	 * Compared with a live stream's URI before fetching metadata; when equal, the fetch is skipped
	 * and the dialog opens without metadata. volatile makes a write on one thread visible to reads
	 * on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track types make the list expandable; such lists are loaded or
	 * expanded by the playlist manager, get a refresh menu item, are saved in onStop and are
	 * reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst; // after loading an expandable playlist, this can be set to true to auto-play the whole playlist
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when the refresh item has been removed
	 * from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh-indicator request made before the menu existed, so onCreateOptionsMenu can
	 * start the spinner once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
	 * state so the menu matches after rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be showing; onPrepareDialog fills the dialog only
	 * when it is set, and its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistHelper playlistHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static String getEventName ()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingPosition (list row)
	 * remember a ringtone request across permission prompts; -1 in either means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	
	/**
	 * A single reused Toast, so a new message replaces the text of one still showing instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * The default 0xDFFFFFFF is white with alpha 0xDF (223 of 255); applyColors replaces both
	 * values with theme or toolbar colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Switches for the ringtone, notification, alarm and share entries of the row context menu;
	 * all start enabled.
	 */
	private boolean contextRingtone = true;
	private boolean contextNotification = true;
	private boolean contextAlarm = true;
	private boolean contextShare = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs the
	 * activity; the track info callbacks use it to run their dialog work there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once, either
	 * when the service connects or when the track list is refreshed with a service present.
	 */
	private int autoPlayTrack = -1;

	// Listener that interacts with AudioService
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Receives the binder from bindService; the service reference it yields may be null, so
		// each later use is guarded.
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// get service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// refresh display
			refreshPlaybackUi();
			
			// A reconnect to a service that is paused on this playlist restarts the blink, so the
			// paused state is visible again after onStop stopped it.
			if (audioService != null && isServicePlayingPlaylist())
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					if (blinkController != null)
						blinkController.start();
			
			// Reconciles the two playlists: when the service's non-empty list matches this one,
			// the activity adopts the service's instance so current index and state agree; when
			// the service has no tracks, it is given this list; when it holds a different
			// non-empty list, that list is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					if (playlist.matches(p))
					{
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						// set the playlist for the adapter
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{ // the service does not have a playlist; give it this one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// A specific auto-play track takes precedence over autoPlayFirst; both flags are
				// cleared so playback starts only once per request.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			
			// show modes that were read from preferences (not from the service)
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only clears the bound flag; audioService keeps its last reference.
		@Override public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Keeps the cache service reference and points it at its cache data files when the
		// connection arrives.
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// get the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheIfMissing("Audio243139_cache.dat");
		}

		// Also drops playlistHelper together with the cache binding.
		@Override public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistHelper = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * Builds the controls, restores saved dialog and refresh state, then sets up the playlist
	 * either by starting a load through the playlist manager or by building it from resources.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// instantiate broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// set toolbar title
		setToolbarTitle(R.string.Audio243139_activity_title);
		
		// setup controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is inflated from a ViewStub before the buttons are looked up, because
		// the buttons live in the inflated layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id it has in its own layout, which
			// onToolbarSwatchReady uses to find the control bar.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		// The list has fixed-size rows, and its scroll position is restored later from preferences
		// in refreshTrackList.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// get the bird name
		if (birdIndex == -1)
			birdIndex = BirdCatalog.getIndex(this);
		
		// restore saved information
		boolean hasTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// check the intent for an AutoPlayTrack extra
		Intent intent = getIntent();
		// Read only on a fresh launch, so a recreation after rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;
		
		// When the manager is already loading or expanding, a second request is not sent; the
		// running job reports through PlaylistManagerReceiver once onStart has registered it.
		if (!Audio243139_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio243139_track_types,
					R.array.Audio243139_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// don't load a playlist file that is more than a day old unless track info is being shown
				loadPlaylistFromFile(!showingTrackInfo && !hasTrackInfo ? 24*60*60*1000L : 0L);
			}
			else
			{
				// A non-expandable list is built directly from the four resource arrays with the
				// saved shuffle and repeat modes, then installed in the adapter at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio243139/playlist_587042_591227_243139";
				Playlist.PlaylistExpander resources = pe.fromResources(this, R.array.Audio243139_track_files,
						R.array.Audio243139_track_titles,
						R.array.Audio243139_track_descriptions,
						R.array.Audio243139_track_types);
				resources.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshTrackList();
			}
		}
		else
		{ // playlistManager is busy; fix the refresh indicator
			// On recreation playlistExpandable and needRefreshAction come from the saved bundle,
			// so they are recomputed from resources only on a fresh start.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243139_track_types,
						R.array.Audio243139_track_files);
			if (Audio243139_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}
		
		// control the music volume from this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// display the banner advertisement
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The current display rotation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		
		// toolbar
		applyColors(-1);
	}
	
	/**
	 * Computes activeColor (theme primary text color, or the given toolbar color) and
	 * inactiveColor (theme secondary text color derived from activeColor), then tints the
	 * controls; shuffle and repeat start inactive and updateShuffleIndicator and
	 * updateRepeatIndicator recolor them per mode. Because -1 is also the int value of opaque
	 * white 0xFFFFFFFF, passing that color takes the theme path.
	 */
	private void applyColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, theme));
		}
		else
		{
			activeColor = toolbarColor;
		}
		// inactiveColor falls back to activeColor when the toolbar theme attribute does not
		// resolve.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, theme), activeColor);
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}
	
	/**
	 * A swatch of -1 leaves the control bar background unchanged, while the toolbar color is
	 * always passed to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarColor)
	{
		if (toolbarSwatch != -1)
		{
			this.toolbarSwatch = toolbarSwatch;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null)
				controlBar.setBackgroundColor(this.toolbarSwatch);
		}
		applyColors(toolbarColor);
	}
	
	/////////////////////////////////////////
	//                                     //
	//  EXTERNAL LIFECYCLE EVENT PASSTHRU  //
	//                                     //
	/////////////////////////////////////////

	@Override protected void onStart()
	{
		super.onStart();
		
		// get player mode
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// start and bind the music service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// create intent filter for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create the audio service broadcast receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}
		
		// create intent filter for ringtone broadcasts
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter =
				new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create the receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}
		
		// create intent filter for playlist broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// create the receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
		}
		
		// The connection usually arrives later, so this first call may show the stopped, "no
		// track" state until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}
	
	/**
	 * For expandable lists, an EXPANDED status triggers a new expansion and a SAVED status reloads
	 * the file with a one-day limit (86,400,000 ms); other statuses leave the list as it is.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio243139_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// don't load the playlist if it's more than a day old
				loadPlaylistFromFile(24*60*60*1000);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Stores scroll position and playlist state each time the activity leaves the foreground.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// load the banner delayed ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart in reverse: saves the playlist, cancels the cache sync, unbinds, unregisters
	 * receivers and drops view references so they are looked up again after the next start.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		
		// write the playlist if this is a playlist-expander and the playlist manager is not busy
		if (playlistExpandable && !Audio243139_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();
		
		// cancel the cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// stop listening to the audio service
		if (serviceBound)
		{
			// Both binding flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// stop listening to audio service broadcasts
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// stop listening to ringtone broadcasts
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// stop listening to playlist manager broadcasts
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking restarts from the service connection when the next onStart binds again.
		stopBlinking();
		// Nulling seekBar also ends the progress ticker, because progressRunnable stops
		// rescheduling when seekBar is null.
		titleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}
	
	/**
	 * Cancels any running track info fetch and drops the fetch item and service reference before
	 * the activity is torn down.
	 */
	@Override protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}
	
	/////////////////////////////////
	//                             //
	//  STATE MANAGEMENT METHODS   //
	//                             //
	/////////////////////////////////

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the dialog, title and refresh state that onCreate reads back under the same keys.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view and also written to
		// trackInfoScrollY, so the field and the bundle agree.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				savedInstanceState.putInt("TrackInfoScrollY",
				                          trackInfoScrollY = scrollView.getScrollY());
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
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/////////////////////
	//                 //
	//  DATA METHODS   //
	//                 //
	/////////////////////

	// expand and save the playlist
	private void expandPlaylist()
	{
		// start the expansion
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio243139_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio243139/playlist_587042_591227_243139";
		pe.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		// The shared playlist is set before the intent is sent, so it is in place when the manager
		// handles the request.
		Audio243139_PlaylistManager.setSharedPlaylist(pe.build());
		
		// set intent resource extras
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243139_track_files);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243139_track_titles);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243139_track_descriptions);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243139_track_types);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243139_playlist.json");
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// start service
		startService(intent);
		
		// Shows the refresh spinner now, or defers it through startProgressWhenReady when the menu
		// is not built yet.
		startRefreshIndicator();
	}

	// refresh the views and adapter with the new data
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio243139);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// get the saved index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the index written by saveListState under "listIndex", or 0 when none is
			// stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Without a connected service the pending auto-play request stays set for
		// onServiceConnected to handle.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a paused track of this list is not replaced; autoPlayTrack is
				// cleared either way.
				boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylist))
					playTrackAt(0);
			}
			else return;
			autoPlayFirst = false;
		}
	}

	/**
	 * Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
	 */
	@Override public final void onRowClick(int index)
	{
		if (index < 0)
			return;

		playTrackAt(index);

		
		getEventName();
		getActivityTitleForAnalytics();
	}
	


	/**
	 * plays the audio track at the given index
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// The start position is reset and auto-resume disabled so the chosen track plays
				// from the beginning instead of a remembered position.
				audioService.startPosition = 0;
				
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Dropping the cached title view makes the next setTitleText look it up again.
				titleView = null;
				
				// audioService can still be set while unbound, because onServiceDisconnected keeps
				// the reference; in that case the play intent is also used to bind again.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * A named preferences file holds the shuffle and repeat modes, separate from the
	 * getPreferences file that saveListState uses for the list position.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and persists
	 * the mode name under "REPEAT_MODE"; a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode sees the new value at once.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Sets the mode on both the local and the service playlists and reshuffles when SHUFFLE is
	 * chosen, then updates the indicator and persists the name under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !p.hasSameOrder(playlist) : true)
					p.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * prefs.getString falls back to the name of OFF, and Enum.valueOf throws
	 * IllegalArgumentException for an unknown name rather than returning null, so the playlist,
	 * service and default fallbacks are reached only when getActivityPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// read repeat mode directly from preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.
					getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			// read repeat mode from playlist
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			// read repeat mode from service
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			// default value
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the stored default, so its fallbacks also
	 * apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// read playlist mode directly from preferences
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.
					getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			// read playlist mode from playlist
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			// read playlist mode from service
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			// default value
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			
		}
		
		return shuffleMode;
	}
	
	/**
	 * Writes the top row index plus the playlist's player state name and current index to the
	 * activity's private preferences; refreshTrackList reads "listIndex" back.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// save the first completely visible index (if there are any completely visible items)
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// if there are no completely visible items, just save the 0 index
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit makes the write finish before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/////////////////////
	//                 //
	//  OTHER METHODS  //
	//                 //
	/////////////////////
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a spinner request that arrived before the menu existed.
			if (startProgressWhenReady)
				startRefreshIndicator();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	
	/**
	 * Checks the submenu entries that match the stored modes on each preparation; any shuffle mode
	 * other than SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				default: break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * Returns true for items handled here; other items go to the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		break;
		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the list.
			saveListState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
		break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat entries act only when a playlist exists; otherwise the item falls through
			// to the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			handled = true;
		break;
		// Share text is chosen in order: the service's now-playing text (excluding the "no track"
		// placeholder) plus a remote URI when the service is active, then the local current item,
		// then the bird name.
		case R.id.share:
		{
			Intent intent;
			
			String nowPlayingText = "";
			if (audioService != null && audioService.isActive())
			{
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(
						getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, trackName);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, BirdCatalog.getName(this, birdIndex));
			
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			
			handled = true;
		}
		break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when both the service and the local playlist exist and the service's list matches
	 * this one; playback UI and broadcasts are tied to this check.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null ?
				playlist.matches(audioService.getPlaylist()) : false;
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position)
	{
		boolean enable;

		// For an invalid position no items are added.
		enable = playlist != null && playlist.isValidIndex(position);
		if (enable)
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, because setRingtoneFromItem refuses
			// ringtones without one.
			if (contextRingtone && hasPhoneRadio())
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			if (contextNotification)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (contextAlarm)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (contextShare)
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id with the item id as the playlist position; handled groups return
	 * true even when their guards skip all work.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
		case 1:
			if (contextRingtone)
			{
				// Ringtone-type actions need the system write-settings permission first and the
				// storage permission second; requestWriteSettingsPermission returns here through
				// onActivityResult.
				if (canWriteSettings())
					requestRingtonePermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;
		case 2:
			if (contextNotification)
			{
				if (canWriteSettings())
					requestRingtonePermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;
		case 3:
			if (contextAlarm)
			{
				if (canWriteSettings())
					requestRingtonePermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;
		case 4:
			if (contextShare)
			{
				Intent intent = null;
				
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						String text = buildNowPlayingText(track);
						if (text.length() == 0)
							text = getString(R.string.listening_to, BirdCatalog.getName(this,
									birdIndex));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					track.type.isLiveStream();
					gettingTrackInfo = track;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					// A fresh request code gives each PendingIntent its own identity, so one
					// download's autoplay intent does not replace another's.
					int requestCode = IdGenerator.nextId();
					
					// intent for starting the audio service to play the track
					Playlist p = playlist;
					String name = track.title;
					Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY", null,
							Audio243139.this, AudioService.class);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
					if (p != null)
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID", p.id);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX",
							Audio243139_PlaylistManager.getActionPrefix());
					if (name != null && !name.isEmpty())
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", name);
					// pending intent to reload the list
					Intent loadIntent = Audio243139_PlaylistManager.createLoadIntent(this, "Audio243139_playlist.json");
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.nextId(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, intent, 0);
					if (pendingIntent != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(track.uri, false, true, pendingIntent);
						}
						else
						{ // use intent instead
							Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Group 12 downloads a downloadable, non-live track without autoplay, through the
			// service or by intent.
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(track.uri);
					}
					else
					{ // use intent instead
						Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", track.uri);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Group 13 cancels a download only when the cache service is connected.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
					audioCacheService.cancelDownload(track.uri);
			}
			break;
		case 14:
			// play track immediately
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			// play track immediately
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// act on the audio service if the track is playing now
			if (audioService != null && playlist != null ? (playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) : false)
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;
		case 17:
			// act on the audio service if the track is playing now
			if (audioService != null && playlist != null ? (playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) : false)
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		case 18:
		{
			boolean success = false;
			// act on the audio service if the track is playing now
			if (audioService != null && playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					// clear progress info for the current track
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(position), 0);
					success = true;
				}
				else if (audioCacheService != null)
				{ // remove progress info for the given item
					audioCacheService.setProgress(playlist.getUri(position), 0);
					success = true;
				}
				// The adapter is redrawn so rows reflect the cleared progress.
				if (success)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 19:
			// Group 19 deletes the cached file of the track, directly or through a DELETE intent.
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(track.uri);
					}
					else
					{ // use intent instead
						Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", track.uri);
						startService(intent);
					}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the pending type and position first, because the permission result arrives later in
	 * onRequestPermissionsResult; the ringtone type (1 to 3) doubles as the permission request
	 * code matched there.
	 */
	private void requestRingtonePermission(int ringtoneType, int position)
	{
		pendingRequestCode = ringtoneType;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// After the user sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio243139.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by which; the cancel
	 * listener covers the back key and outside touches.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog
			.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();

	}
	
	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm; the pending request is
	 * cleared afterwards whatever the outcome.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Sends the user to the system write-settings page for this package with request code 50;
	 * onActivityResult then checks the permission again and continues with the stored pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingRequestCode = ringtoneType;
		pendingPosition = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}
	
	/**
	 * On API 23 and above the answer comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		// anything lower than api 23 will return true
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}
	
	/**
	 * Called from the fetch tasks' callback; it clears the task state at once and posts the dialog
	 * work to the handler, which removes the progress dialog, fills the track info fields and
	 * shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem track, final FetchResult result)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		handler.post(new Runnable()
		{
			@Override public final void run()
			{
				removeDialog(3);
				// result is compared with FetchResult.empty() by reference, so only that exact
				// object or null takes the no-metadata branch.
				if (result != null && result != FetchResult.empty())
				{
					String lineSeparator = System.getProperty("line.separator");
					// A non-empty song title is appended after two line separators, giving the
					// track title, a blank line, then the song title.
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = track.title
							+ lineSeparator + lineSeparator + result.getSongTitle();
					else
						trackInfoTitle = track.title;
					// The metadata text is five lines: online or offline (status != 0 means
					// online), current and unique listeners, peak listeners, maximum listeners and
					// bitrate.
					trackInfoShoutcast = getString(result.status != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ lineSeparator
						+ getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)
						+ lineSeparator
						+ getString(R.string.metadata_peak_listeners,
							result.peakListeners) + lineSeparator + getString(
							R.string.metadata_max_listeners,
								result.maxListeners)
						+ lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				}
				
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				// Scroll resets to the top for fresh info; onSaveInstanceState captures the real
				// offset later.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				
				isDifferentFromLastHtml(track.uri);
			}
		});
	}
	
	/**
	 * Returns false for a null URI or one equal to lastBadHtml.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}
		return false;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a fetch;
	 * both are filled or started in onPrepareDialog.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				// Both closing paths clear showingTrackInfo so a recreation does not reopen the
				// dialog.
				@Override public final void onClick(DialogInterface arg0, int arg1)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog(3) creates it again and onPrepareDialog starts a new
					// fetch.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
				
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2 it fills the title and the artist, album, year, metadata and description
	 * sections, hiding the heading, line and text of each empty one; for dialog 3 it starts the
	 * fetch that matches the track's kind.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView trackName = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackName != null)
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					trackName.setText(trackInfoTitle);
				else
					trackName.setText(getString(R.string.track_has_no_title));
				// These sections are outside the trackName null check and are filled whether or
				// not the title view exists.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after layout; scrollTo on an unmeasured
						// ScrollView clamps to 0. The offset is restored only when there is a
						// description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
					scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
			}
		else if (id == 3)
		{
			// Each preparation of dialog 3 starts a new fetch for gettingTrackInfo; with no item
			// it posts removal of the dialog and a toast instead.
			final AudioItem track = gettingTrackInfo;
			if (track != null)
			{
				// Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
				// case the dialog opens with an empty result.
				if (track.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(track.uri))
					{
						gettingTrackInfo = track;
						TrackInfoCallback loadListener =
								new TrackInfoCallback()
						{
							@Override public final void onTrackInfo(final FetchResult result)
							{
								showTrackInfo(track, result);
							}
						};
						MetadataFetcher metadataFetcher = new MetadataFetcher(loadListener);
						trackInfoTask = metadataFetcher;
						metadataFetcher.execute(track.uri);
					}
					else
					{ // the url has already been tried; show the track info without metadata
						showTrackInfo(track, FetchResult.empty());
					}
					return;
				}
				
				gettingTrackInfo = track;
				TrackInfoCallback loadListener =
						new TrackInfoCallback()
				{
					@Override public final void onTrackInfo(final FetchResult result)
					{
						showTrackInfo(track, result);
					}
				};
				// Assets are read through an asset file descriptor; a non-empty playlist folder is
				// prefixed, so folder "x" and URI "a.mp3" open "x/a.mp3".
				if (track.isAsset())
				{
					LocalInfoTask localInfoTask = new LocalInfoTask(loadListener);
					trackInfoTask = localInfoTask;
					try
					{
						// load the file
						String file = track.uri;
						String folderName = playlist.folder;
						if (folderName != null && !"".equals(folderName))
							file = folderName + "/" + file;
						localInfoTask.execute(getAssets().openFd(file));
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null)
						handler.post(new Runnable()
						{
							@Override public final void run()
							{
								removeDialog(3);
								String expl1 = getString(R.string.no_track_info_local).replace("$1", "<b><tt>assets/podcasts</tt></b>");
								String expl2 = getString(R.string.no_track_info_local_instructions);
								String msg = expl1 + "<br><br>" + expl2 + "<br><br>" + track.uri + "<br>";
								trackInfoTitle = track.title;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = msg;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
								
								isDifferentFromLastHtml(track.uri);
							}
						});
					}
				}
				else
				{
					// Other tracks are fetched by URI with HtmlFetchTask.
					HtmlFetchTask htmlFetchTask = new HtmlFetchTask(loadListener);
					trackInfoTask = htmlFetchTask;
					htmlFetchTask.execute(track.uri);
				}
			}
			else
			{
				if (handler != null)
				handler.post(new Runnable()
				{
					@Override public final void run()
					{
						removeDialog(3);
						Toast.makeText(Audio243139.this, R.string.getting_track_info_no_track,
							Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	/**
	 * Request code 50 comes back from the write-settings page; if the permission was granted and a
	 * request is still pending, the storage-permission step runs next, otherwise the pending
	 * request is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
					requestRingtonePermission(pendingRequestCode, pendingPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager manager = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a valid non-live item and, for ringtones, a phone radio,
	 * then hands the item, folder and type to SetRingtoneService; each failure shows a toast
	 * instead.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					
					// start the set ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types used by this screen and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Appends non-empty album, artist and year in parentheses, in that order, so title "Song",
	 * album "A" and artist "B" give "Song (A, B)"; remote items add their URI. Without a title the
	 * URI is used, and the result is always wrapped in the "listening to" string, even for a null
	 * item.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
			if (trackTitle != null && trackTitle.length() > 0)
			{
				if (hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle += album;
						if (hasArtist)
							trackTitle += ", " + artist;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasArtist)
					{
						trackTitle += artist;
						if (hasYear)
							trackTitle += ", " + year;
					}
					else if (hasYear)
						trackTitle += year;
					trackTitle += ")";
				}
				nowPlayingText = trackTitle;
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				nowPlayingText = item.uri;
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = "";
			}
		}
		
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		
		return nowPlayingText;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
			switch (v.getId())
			{
			// Play hands the playlist to the service and plays its current index, or 0 without a
			// playlist; unlike playTrackAt it does not bind.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				break;
			// Prev and next go to the service when it is playing this list; otherwise they only
			// move the local current index and redraw the rows.
			case R.id.prev:
				if (isServicePlayingPlaylist())
			{
				if (audioService != null)
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
			}
				else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isServicePlayingPlaylist())
			{
				if (audioService != null)
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
			}
				else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
			break;
			}
	}
	
	/**
	 * Swaps the refresh item's action view for the progress layout, or records the request until
	 * the menu is built.
	 */
	private void startRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{ // the options menu has not been built yet; start the indicator when it is ready
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Restores the refresh item's icon and cancels any deferred spinner request.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks up the seek bar again and, when the service is playing this list, copies its duration,
	 * position, title and play state into the controls; otherwise it resets everything to the
	 * stopped "no track" state and redraws the list.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isActive())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached or
					// the title is unset or the placeholder, so an error message set by a
					// broadcast stays.
					if (titleView == null || statusText == null || statusText.equals(getString(
							R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second progress ticker while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onStartTrackingTouch(SeekBar arg0) {}
					@Override public void onStopTrackingTouch(SeekBar arg0) {}
					@Override public void onProgressChanged(SeekBar arg0, int progress, boolean arg2)
					{
						// Only user drags (the fromUser flag) seek, and only when the service is
						// playing this list; programmatic setProgress calls do not.
						if (arg2 && audioService != null)
						{
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver start an expansion.
	 */
	private void loadPlaylistFromFile(long maxAgeMilliSecs)
	{
		// start the load
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.action.LOAD", null, this, Audio243139_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243139_playlist.json");
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		
		// start service
		startService(intent);
	}
	
	/**
	 * The current playlist is shared with the manager before the SAVE intent is sent.
	 */
	private void savePlaylistFile()
	{
		// start the save
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.action.SAVE", null, this,
				Audio243139_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243139_playlist.json");
		Audio243139_PlaylistManager.setSharedPlaylist(playlist);
		
		// start service
		startService(intent);
	}

	// hands the new playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.beginSync();
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.matches(newPlaylist))
						return;
					int trackIndex = serviceList.getCurrentIndex();
					// if the service's index does not match its current item, look the item up in the new list
					if (trackIndex == -1 || !AudioItem.areSame(serviceList
							.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							// indexOf finds the item itself; the URI lookup covers an equal track
							// held as a different object.
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when the cache service is missing or the path is null or empty; otherwise checks the
	 * file at the service's path.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Shows exactly one of play and pause, and shows pause only when the service is playing this
	 * list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Updates the seek bar and current time, then reschedules itself every 1000 ms while the
	 * service is playing; it stops when playback stops, the service reference is gone or onStop
	 * has nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Ignores every broadcast unless the service is playing this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isServicePlayingPlaylist())
			{
				if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra(
							"com.SelnoRen.FullKicauLovebird.extra.STATE");
					intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is cleared, unless it already shows the "no track"
						// placeholder.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track)))
							setTitleText("");
						break;
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.start();
						break;
					default:
						break;
					}
					
					// update the List
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int currentPosition = intent.getIntExtra(
								"com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
				}
				else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra(
						"com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the placeholder; a text arriving while the service is
					// stopped is blanked unless the title already shows the placeholder.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(
							getString(R.string.no_track)))
					{
						text = "";
					}
					setTitleText(text);
				}
				else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra(
						"com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTitleText(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the local one, keeps
	 * the saved modes and is synced to the service; a failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old local list before it is replaced: true when the service
				// has no list or its list matched the old one, and false without a service, so the
				// later audioService dereference has a service.
				boolean arePlaylistsEqual;
				Playlist currentPlaylist = Audio243139.this.playlist;
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					arePlaylistsEqual = p == null || p.matches(currentPlaylist);
				}
				else
				{
					arePlaylistsEqual = false;
				}
				Playlist.RepeatMode repeatMode = Audio243139.this.getRepeatMode();
				Playlist.ShuffleMode playlistMode = Audio243139.this.getShuffleMode();
				Playlist p = Audio243139_PlaylistManager.getSharedPlaylist();
				
				if (p != null)
				{
					// replace the activity's list with the playlist manager's list
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					// update service's playlist if necessary
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once; the expanded branch below does not
					// save, because expandPlaylist asked the manager to save after expanding.
					savePlaylistFile();
					
					if (arePlaylistsEqual)
					{
						// update the service's playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// refresh display
					refreshPlaybackUi();
					if (audioService != null && isServicePlayingPlaylist())
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							if (blinkController != null)
								blinkController.start();
				}
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// update ui
				boolean arePlaylistsEqual;
				Playlist currentPlaylist = Audio243139.this.playlist;
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					arePlaylistsEqual = p == null || p.matches(currentPlaylist);
				}
				else
				{
					arePlaylistsEqual = false;
				}
					Playlist.RepeatMode repeatMode = Audio243139.this.getRepeatMode();
					Playlist.ShuffleMode playlistMode = Audio243139.this.getShuffleMode();
				Playlist p = Audio243139_PlaylistManager.getSharedPlaylist();
				
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
	
					// update service's playlist if necessary
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (arePlaylistsEqual)
					{
						// update the service's playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshIndicator();
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// done saving
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING acts, by
					// stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The time views are looked up lazily once; unlike titleView they are not cleared in onStop.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the repeat icon ending in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
						activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
			{
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
						inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolors the current drawable to the active color and keeps the
				// icon.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}
	
	/**
	 * Stops the blink and makes the time visible again, but only once the current-time view has
	 * been found.
	 */
	private void stopBlinking()
	{
		if (blinkController != null)
			if (currentTimeView != null)
			{
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
	}

	// brings the cache states of the playlist's items in line with the files and the service
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio243139 activity;

		@Override protected final Boolean doInBackground(Object[] params)
		{
			boolean anyChanges = false;

			Playlist p = activity.playlist;
			if (p != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{ // the service is active
					boolean serviceCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem itemPlayingNow = serviceCurrent
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					
					// isCancelled is checked on each pass, so the cancel in onStop ends the loop
					// early.
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						
						String trackUri = item.uri;
						boolean isItemCurrent = item.isSameAs(itemPlayingNow);
						
						if (activity.audioCacheService.isTracked(trackUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
							// A saved entry whose file is gone, or whose cache is disabled, is
							// marked unsaved; a DOWNLOADED entry not yet saved is marked saved if
							// its file exists, otherwise reset to NONE.
							if (cacheItem.saved)
							{
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{ // the file has been deleted or removed from the cache
									activity.audioCacheService.markSaved(trackUri, false);
									anyChanges = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{ // a fully-downloaded item is in the cache db
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.markSaved(trackUri, true);
								else
									activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								anyChanges = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download enabled, queued downloadable non-live items are
							// downloaded; PLAYING or STREAMING entries that are not the service's
							// current item are reset to STOPPED.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!serviceCurrent || !isItemCurrent))
							{ // the item is no longer playing; reset its stale state
								activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
								anyChanges = true;
							}
						}

						// The current item gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped current item is left unchanged.
						if (serviceCurrent && isItemCurrent)
						{
							if (activity.audioService.isPlaying())
							{ // the current item is playing
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								// the current item is paused
								activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
							}
							anyChanges = true;
						}
					}
				}
				else
				{ // the service is not active
					// Without a service only the saved and downloaded checks run, and playback
					// states are left alone.
					int count = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;

						String key = item.uri;
						if (activity.audioCacheService.isTracked(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.saved)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.markSaved(key, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.markSaved(key, true);
								else
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
							}
							anyChanges = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return anyChanges;
		}
		
		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override protected final void onPostExecute(Boolean anyChanges)
		{
			if (!isCancelled())
			{
				if (anyChanges && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override protected final void onCancelled()
		{
		}
	}
}
