/*
 * Shows one audio playlist in a RecyclerView with a control bar for play, pause, previous, next,
 * shuffle, repeat, a seek bar, time labels and a track title. The activity drives a bound
 * AudioService by sending it intents, and it mirrors the service's state from local broadcasts.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio243146_PlaylistManager, whose broadcasts replace `playlist` and resync the adapter and the
 * service. onCreate builds the views and the playlist, onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters. A row's context menu can set a track as
 * ringtone, notification or alarm sound through SetRingtoneService after a write-settings step and
 * a storage-permission step, share it, or open a track-info dialog filled by background tasks.
 * Shuffle and repeat choices persist in a named preferences file.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.view.MenuItemCompat;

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
import android.os.Parcelable;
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
 * Serves as the listener for the control-bar buttons (onClick dispatches by view id), for row taps
 * (which play that row) and for row long-press menus (which fill the context menu for that row
 * index).
 */
public class Audio243146 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {
	/**
	 * Preference key under which savePlaylistState stores the name of playlist.playerState, next
	 * to "listIndex" and "currentTrack".
	 */
	private static final String PLAYLIST_STATUS = "playerState";

	/**
	 * Id of the dialog that displays fetched track info; it is shown from fetchTrackInfo once a
	 * fetch has finished.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Id of the indeterminate progress dialog; showing it makes onPrepareDialog start the
	 * background fetch for pendingTrackInfoItem.
	 */
	private static final int DIALOG_TRACK_INFO = 3;
	
	private static boolean enabledByDefault = true;

	/**
	 * One helper shared by all instances; isParentReachable passes this activity and the
	 * "material" key to it.
	 */
	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();


	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio243146_activity_title);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Created in onCreate; many methods call recyclerView.getAdapter() to redraw rows, so the
	 * views must be set up before any service or playlist callback arrives.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while the options menu includes the refresh item; showRefreshAction and
	 * hideRefreshAction swap its action view for a progress spinner.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu starts
	 * the spinner later; it is saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True when the track resources say the playlist must be expanded by the manager; it gates the
	 * reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next point that has both a playlist and a service (updatePlaylistAdapter or
	 * onServiceConnected) plays index 0; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The list the adapter shows. It can be replaced by the service's instance on connect or by
	 * the manager's on load or expand, so playlists are compared with matches() rather than by
	 * reference.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;


	private	PlaylistHelper pendingServiceTask;

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it, and onStop unregisters it and nulls it, so one start never registers the same
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheServiceBound;

	/**
	 * Views below are looked up lazily and cached; onStop nulls seekBar and trackTitleView, so the
	 * next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means not yet resolved; onCreate fills it from BirdCatalog.getIndex, and the share
	 * actions use it for fallback text.
	 */
	int nowPlayingId = -1;

	/**
	 * Content of the track-info dialog; onSaveInstanceState stores these fields and onCreate
	 * restores them, so the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch task; it is cancelled in onDestroy or when the user cancels the progress
	 * dialog, and fetchTrackInfo clears it on completion.
	 */
	LoadTrackTask trackInfoTask;
	/**
	 * Compared against an item's uri by isNewTrackInfo; it is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastPageHtml;
	/**
	 * The item whose info is being fetched. When it is non-null it is saved as "GettingTrackInfo",
	 * and onCreate treats its presence as a fetch in progress.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Pending sound-setting step: pendingPermissionRequest holds request code 1, 2 or 3 (ringtone,
	 * notification, alarm), and pendingPermissionType holds the target row index; -1 in either
	 * means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	private PlayerMode playerType = PlayerMode.STREAM;
	
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The last text passed to setTrackTitle. It survives recreation and is compared with the
	 * no_track string to decide whether a title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * Both colors are overwritten by applyToolbarColors when a preferred color is passed or the
	 * toolbar theme resolves.
	 */
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarSwatchColor;


	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect; bindingInProgress
	 * stops onStart from issuing a second bind while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Feature switches that decide which row context-menu entries and which options-menu share
	 * item appear; all are enabled here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick to alternate the visibility of the current-time label.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts onto that thread's looper; track-info
	 * completion and dialog dismissal are posted through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed and reset
	 * by whichever of updatePlaylistAdapter or onServiceConnected first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrackIndex = -1;
	
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained here because onStart registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio243146_activity_title);

		// Inflates the control bar into its stub. With the inflated id set to NO_ID, the inflated
		// root keeps the id from its own layout, and that is what the later findViewById calls for
		// the controls rely on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached by updatePlayPauseButtons; each one that exists gets
		// this activity as its click listener.
		if (playButton == null)
		{	
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{	
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance, so a value already set is kept.
		if (nowPlayingId == -1)
		{
			nowPlayingId = BirdCatalog.getIndex(this);
		}

		// True when the saved state shows a track-info fetch in progress. Together with
		// showingTrackInfo, it forces a maximum age of 0 for the playlist load below.
		boolean isGettingTrackInfo = false;
		showingTrackInfo = false;
		// Restores the track-info dialog, the title, the spinner and menu flags, and the
		// expandable flag after recreation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastPageHtml = savedInstanceState.getString("LastBad7Html");
			Parcelable temp = savedInstanceState.getParcelable("GettingTrackInfo");
			if (temp != null)
			{
				pendingTrackInfoItem = (AudioItem) temp;
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen at once, before the service connects and
			// refreshes it.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Reads the auto-play index only on a fresh launch; after a recreation the bundle exists,
		// so the index stays -1 and rotating the screen does not restart playback.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Picks the playlist source only when the manager is not already busy; otherwise the
		// result arrives later as a manager broadcast.
		if (!Audio243146_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The track types and files decide whether the manager has to expand the playlist or
			// whether the resources can be used directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243146_track_types, R.array.Audio243146_track_files); 
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// With the track-info dialog showing or being fetched, 0 is passed; otherwise
				// 86400000 ms (24 hours) goes out as the MAX_AGE_MILLISECS extra of the LOAD
				// request.
				long maxAge = (showingTrackInfo || isGettingTrackInfo) ? 0 : 86400000L;
				expandPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built at once from the title, file, description and
				// type arrays, with the persisted shuffle and repeat modes, and is then bound to
				// the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.path = "Audio243146/playlist_587042_591227_243146";
				expander = expander.fromResources(this, R.array.Audio243146_track_files, R.array.Audio243146_track_titles,
						R.array.Audio243146_track_descriptions, R.array.Audio243146_track_types);
				expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				updatePlaylistAdapter();
			}
		}
		else
		{
			// While the manager is busy, `playlist` stays null until a PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED broadcast supplies one. On a fresh start the flags are computed
			// here; after a recreation the restored values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio243146_track_types, R.array.Audio243146_track_files); 
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion already under way gets the spinner now, or deferred until the menu
			// exists.
			if (Audio243146_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}

		}


		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		
		// set toolbar buttons and title to the theme's color
		applyToolbarColors(-1);
	}

	/**
	 * -1 means take the colors from the toolbar theme. toolbarColor becomes the theme's primary
	 * text color and accentColor its secondary text color, falling back to toolbarColor. Play,
	 * pause, previous, next, title and both times use toolbarColor; shuffle and repeat use
	 * accentColor.
	 */
	private void applyToolbarColors(int preferredToolbarColor)
	{
		if (preferredToolbarColor == -1)
		{
			// use the theme provided default
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, themeId));
			}
		}
		else
		{
			toolbarColor = preferredToolbarColor;
		}
		// Sets the fallback accent before the theme lookup, so that without a resolvable theme
		// both colors are equal.
		accentColor = toolbarColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, themeId), toolbarColor);
		}

		// indicator icons
		ImageView controlView = (ImageView) findViewById(R.id.play);
		if (controlView != null)
		{
			controlView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.pause);
		if (controlView != null)
		{
			controlView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(toolbarColor);
		}
		trackTitle = (TextView) findViewById(R.id.time_current);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(toolbarColor);
		}
		controlView = (ImageView) findViewById(R.id.prev);
		if (controlView != null)
		{
			controlView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.next);
		if (controlView != null)
		{
			controlView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlView != null)
		{
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlView = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlView != null)
		{
			controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		trackTitle = (TextView) findViewById(R.id.time_total);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(toolbarColor);
		}
	}

	/**
	 * A swatch of -1 means none was found, and the control bar keeps its background; the icons and
	 * labels are recolored in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int preferredToolbarColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColors(preferredToolbarColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
	 */
	private static String getEventKey()
	{		
		String eventKey = "Audio".toLowerCase() + "_event";
		return eventKey;
	}



	@Override
	protected void onStart()
	{
		super.onStart();

		// the player service
		playerType = PodcastPreferences.getPlayerMode(this);

		// Binds with BIND_AUTO_CREATE, which creates the service if needed. audioService becomes
		// usable only in playerServiceConnection.onServiceConnected, not when this call returns.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;

			Intent serviceIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this, 
					AudioService.class);
			serviceIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// a listener to respond to status updates from the player service
		if (audioServiceReceiver == null)
		{
			// The actions here are exactly the ones AudioServiceReceiver.onReceive branches on; an
			// action added to the service must be added to this filter too.
			IntentFilter stateIntentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
			stateIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
			stateIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
			stateIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
			stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateIntentFilter);
			}
		}

		// a listener to respond to status updates from the ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// a listener to respond to status updates from the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// onStop does not clear audioService, so after a restart this can draw from the previous
		// service reference before the new connection callback runs; on a first start it shows the
		// idle state.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On returning from the stopped state, an expandable playlist is refreshed: EXPANDED
		// status triggers a new expansion, and SAVED status triggers a load from the saved file
		// with a maximum age of 86400000 ms.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio243146_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				expandPlaylist(86400000L);
			}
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

		// Saves the scroll position and playback state on every pause, so updatePlaylistAdapter
		// can scroll back after a rebuild.
		savePlaylistState();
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

		if (playlistExpandable)
		{
			// Skips the save while the manager is already saving or expanding, so two writes of
			// the playlist file are not queued.
			if (!Audio243146_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again; audioService itself is kept
		// until onDestroy.
		if (serviceBound)
		{
			unbindService(playerServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Blinking restarts from the service connection when the next onStart binds again.
		stopBlinking();
		// Clearing the cached views makes refreshPlaybackUi see a null trackTitleView and rewrite
		// the title from the service on the next refresh.
		trackTitleView = null;
		seekBar = null;
		// Removes the spinner and clears startProgressWhenReady, so a stopped activity does not
		// keep a pending spinner.
		hideRefreshAction();
	}


	@Override
	protected void onDestroy()
	{
		// Cancels an unfinished fetch so its callback does not post dialog updates to a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Runs when the instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastPageHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is captured only while the info dialog is up; otherwise
		// the previously stored offset is left out of the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}



	// ============================================== PLAYLIST HELPERS

	private void expandPlaylist()
	{
		// Registers an empty expander playlist (path, autoload and the persisted modes) as the
		// manager's current playlist, then sends EXPAND with the resource array ids so the service
		// fills it. SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The result
		// comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one hides
		// the spinner shown below.
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio243146_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio243146/playlist_587042_591227_243146";
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio243146_PlaylistManager.setCurrentPlaylist(expander.build());		
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243146_track_files);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243146_track_titles);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243146_track_descriptions);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243146_track_types);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243146_playlist.json");
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}



	/**
	 * Creates the adapter on the first call, passing this activity as context, click listener and
	 * context-menu listener; later calls only swap the playlist. It then scrolls to the
	 * "listIndex" saved by savePlaylistState and runs any pending auto-play.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this, 
					this, 
					this, 
					playlist, 
					R.layout.audio_list_row_audio243146));
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);                                           
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final int recyclerIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(recyclerIndex);
			}
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// An explicit index wins over autoPlayPending. Playback starts only if the service
				// is stopped, or paused on a different playlist. Example: service paused on this
				// same playlist → matches is true → nothing restarts. Both flags are cleared
				// either way, so the auto-play is tried at most once.
				if (autoPlayTrackIndex >= 0)
				{
					boolean matches = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matches))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean matches = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matches))
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public final void onRowClick(int index) 
	{
		// Negative indexes, which the adapter may report for rows with no position, are ignored.
		if (index < 0) return;

		playTrackAt(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, hands the playlist to the service with start position 0 and
	 * auto-resume off, and sends PLAY with TRACK_INDEX. It needs an adapter item at that index and
	 * a connected service; without them only the local cursor moves.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);

			startService(intent);

			// Forces refreshPlaybackUi to rewrite the title for the new track instead of keeping
			// the old one.
			trackTitleView = null;

			// When not yet bound, the same PLAY intent is used to bind, and onServiceConnected
			// refreshes the UI; when bound, the UI is refreshed at once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}


	private SharedPreferences getPreferences3()
	{
		// A named file, unlike the per-activity getPreferences file that holds the scroll
		// position. Shuffle and repeat modes live here under "PLAYLIST_MODE" and "REPEAT_MODE".
		return getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, updates the icon, and
	 * persists the mode with commit(), which writes synchronously so getRepeatMode reads the new
	 * value at once. A toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences preferences = getPreferences3();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Shuffles the local playlist, then sets the mode on the service's playlist. That one is
	 * shuffled only when its order differs from the local one. Example: after onServiceConnected
	 * both fields hold one shared instance, so it is already shuffled and hasSameOrder keeps it
	 * from being shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode; 

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean randomize = true;
				if (playlist != null)
				{
					if (servicePlaylist.hasSameOrder(playlist))
					{
						// reuse the existing shuffled sequence
						randomize = false;
					}
				}
				if (randomize)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences preferences = getPreferences3();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The stored preference is the source of truth, with OFF as its default. valueOf throws
	 * IllegalArgumentException on a name that is not a RepeatMode constant. The playlist and
	 * service fallbacks run only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// saved preference is the current setting
		SharedPreferences preferences = getPreferences3();
		if (preferences != null)
		{
			String prefString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(prefString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode(); 
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as default; an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		// saved preference is the current setting
		SharedPreferences preferences = getPreferences3();
		if (preferences != null)
		{
			String prefString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); 
			mode = Playlist.ShuffleMode.valueOf(prefString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState()
	{
		// save the current scroll location and playback state
		if (layoutManager != null)
		{

			// Uses the first fully visible row. NO_POSITION, as with an empty list or no row fully
			// on screen, is stored as 0.
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) firstVisibleItemPosition = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);
					// Playback state and current track are written only when a playlist exists;
					// the scroll index is written regardless.
					if (playlist != null)
					{
						editor.putString(PLAYLIST_STATUS, playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is either removed or pinned to the toolbar with its icon.
		if (!shareMenuEnabled)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// refreshMenuItem is kept only while the refresh item stays in the menu, so the spinner
		// helpers see null otherwise. A spinner requested before the menu existed is started here.
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the persisted shuffle mode: SEQUENTIAL checks
		// "off", and any other mode checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getPlaylistMode();
				int selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = subMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// OFF and any unlisted mode check the "off" entry.
				Playlist.RepeatMode mode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = subMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean success = false;
		switch (menuItem.getItemId())
		{
		case R.id.refresh:
			// Saves the scroll position first, because the expanded playlist rebuilds the list and
			// updatePlaylistAdapter scrolls back to the saved index.
			savePlaylistState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			success = true;
			break;

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		}
		// These two cases leave success false, so the item is also passed to
		// super.onOptionsItemSelected.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The repeat entries act only when a playlist exists; otherwise the item falls through to
		// super.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;

		// Text comes first from the active service: its now-playing text (unless it is the
		// no_track string) plus the item's uri when the item is remote. Without an active service
		// it comes from the local current item. If both give nothing, it falls back to the catalog
		// name for nowPlayingId.
		case R.id.share:
		{
			// share currently playing audio, if there is one
			String playingText = "";
			if (audioService != null && audioService.isActive())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null 
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track)))
				{
					playingText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isRemote())
				{
					if (playingText.length() > 0)
					{
						playingText += " ";
					}
					playingText += item.uri;
				}
			}			
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem item = playlist.getCurrentItem();
				playingText = getNowPlayingText(item);
			}
			
			if (playingText.length() == 0)
			{
				playingText = getString(R.string.listening_to, BirdCatalog.getName(this, nowPlayingId));
			}

			Intent itemIntent = new Intent(Intent.ACTION_SEND);
			itemIntent.setType("text/plain");
			itemIntent.putExtra(Intent.EXTRA_TEXT, playingText);
			startActivity(itemIntent);

			success = true;
			break;
		}
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			success = true;
			break;
		}		
		if (!success)
		{
			// let super do its work
			success = super.onOptionsItemSelected(menuItem);
		}
		return success;
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound and its playlist matches the one shown here.
		// Receivers and controls use it to ignore playback of other playlists.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share), and its item id carries the row index that onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index) 
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only on devices that report a phone type.
			if (ringtoneEnabled
					&& hasTelephony())
			{
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The menu item id is the row index set in onCreateRowContextMenu; -1 is handed to super.
		int targetIndex = menuItem.getItemId();
		if (targetIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
		case 1:
			// Sound-setting needs two grants in order: system write-settings first, requested
			// through the settings screen, then external storage. A missing write-settings grant
			// goes to the settings screen, and onActivityResult re-enters the storage step.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestSaveSoundPermission(1, targetIndex);
				}
				else
				{
					requestWriteSettingsPermission(1, targetIndex);
				}

			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestSaveSoundPermission(2, targetIndex);
				}
				else
				{
					requestWriteSettingsPermission(2, targetIndex);
				}
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestSaveSoundPermission(3, targetIndex);
				}
				else
				{
					requestWriteSettingsPermission(3, targetIndex);
				}
			}
			break;

		case 4:
			if (shareEnabled)
			{
				Intent itemIntent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(targetIndex);
					if (item != null)
					{
						// getNowPlayingText wraps its result in the listening_to string; that
						// result becomes the shared text.
						String title = getNowPlayingText(item);
						if (title.length() == 0)
						{
							title = getString(R.string.listening_to, BirdCatalog.getName(this, nowPlayingId));
						}
						itemIntent = new Intent(Intent.ACTION_SEND);
						itemIntent.setType("text/plain");
						itemIntent.putExtra(Intent.EXTRA_TEXT, title);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (itemIntent != null)
				{
					startActivity(itemIntent);
				}
			}
			break;

		// Download-then-play. A PLAY intent for the row is built with the playlist id, the manager
		// prefix, the title and a pending load intent. It is wrapped in a PendingIntent and given
		// to the cache service, which can fire it once the file is ready.
		case 11:
			// play now and save to cache
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(targetIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					// Intent equality ignores extras, so with flags 0 a PendingIntent using an
					// equal intent and the same request code would come back with the old extras.
					// A fresh id per request keeps each track's PLAY intent distinct.
					int serviceRequestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;

					Intent originalIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY", null, this, AudioService.class);
					originalIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", targetIndex);
					originalIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						originalIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					originalIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX",
							Audio243146_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						originalIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", title);
					}

					// lets the service reload the playlist if needed
					Intent loadPlaylistIntent = Audio243146_PlaylistManager.createLoadIntent(this, "Audio243146_playlist.json");
					originalIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

					PendingIntent originalPlayIntent = PendingIntent.getService(this, serviceRequestCode, originalIntent, 0);
					if (originalPlayIntent != null)
					{
						// Calls the bound cache service directly when present; otherwise it sends
						// a DOWNLOAD intent carrying the same autoplay PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(selectedItem.uri, false, true, originalPlayIntent);
						}
						else
						{
							Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", originalPlayIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Download only, with AUTOPLAY false. Like case 11, it is limited to downloadable items
		// that are not live streams.
		case 12:
			// save to cache
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(targetIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(selectedItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(targetIndex);
				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrackAt(targetIndex);
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop (group 17) act only when the row is the current track of the playlist
			// the service is playing.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// pause now
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// stop now
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Resets the saved progress of a row to 0. If the row is currently playing it also seeks
		// the player to 0, and then the rows are redrawn so progress indicators update.
		case 18:
		{
			if (audioService != null && playlist != null)
			{
				boolean progressChanged = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex))
				{
					// selected item is in the currently playing list
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(targetIndex), 0);
					}
					progressChanged = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(targetIndex), 0);
					progressChanged = true;
				}
				if (progressChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(targetIndex);
				if (selectedItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(selectedItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			break;

		// Records the item and shows the progress dialog; onPrepareDialog for DIALOG_TRACK_INFO
		// starts the matching fetch task.
		case 6:
			// track info
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(targetIndex);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_TRACK_INFO);
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * Records the pending request code and row first, because both the rationale dialog and the
	 * system callback read them back later. With storage already granted it maps code 1, 2 or 3 to
	 * the RingtoneManager type and clears the pending state.
	 */
	private void requestSaveSoundPermission(int requestCode, int targetIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = targetIndex;
		// need to write to external storage 
		if (ContextCompat.checkSelfPermission(
				this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				String dialogMessage = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						dialogMessage,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio243146.this,
											new String[] 
													{
													Manifest.permission.WRITE_EXTERNAL_STORAGE
													},
													pendingPermissionRequest);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						}
						);
				// wait for callback onRequestPermissionsResult
			}
			else
			{
				// requestCode doubles as the permission request code, so
				// onRequestPermissionsResult can switch on 1, 2 or 3.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				requestCode);
				// wait for callback onRequestPermissionsResult
			}
		}
		else
		{
			// permission exists
			switch (requestCode)
			{
			case 1: setAsSound(targetIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsSound(targetIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsSound(targetIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * One listener serves both buttons, and its `which` argument tells positive from negative. The
	 * cancel listener handles back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener  neutralOnClickListener, 
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)          .setMessage(message)                
		.setPositiveButton(android.R.string.ok, neutralOnClickListener)
		.setNegativeButton(android.R.string.cancel, neutralOnClickListener)
		.setOnCancelListener(cancelListener)
		.create().show();

	}

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses pendingPermissionType as the row index. An empty grantResults array, as when the
        // request is interrupted, sets nothing. The pending state is cleared in every case.
        switch (requestCode)
        {
        case 1:
        	// ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
        	break;
        case 2:
        	// notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
	        break;
        case 3:
            // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
	        break;
        default:
        	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	 break;
        	 
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which
     * onActivityResult matches. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int targetIndex)
    {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = targetIndex;
		
		String dialogMessage = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
				dialogMessage,
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.SelnoRen.FullKicauLovebird"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				}
				);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
    	boolean canWrite = false;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	    	canWrite = Settings.System.canWrite(this);
	    }
	    else
	    {
	    	canWrite = true;
	    }
    	return canWrite;
    }
    
	/**
	 * Clears the task and pending item right away, then posts to the main thread: it removes the
	 * progress dialog, builds the dialog fields from the result and shows the info dialog.
	 * FetchResult.empty() is compared by reference, so only that instance counts as "no result".
	 */
	private void fetchTrackInfo(final AudioItem item, final FetchResult result)
	{
		// no longer getting track info
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO);
							if (result != null && result != FetchResult.empty())
							{
								String lineSeparator = System.getProperty("line.separator");
								// Example: item title "Stream" and song title "Live set" give
								// "Stream", two line separators, then "Live set". With an empty
								// song title, only the item title is used.
								if (result.getSongTitle().length() > 0)
								{
									trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.title;
								}
								// One line each for online or offline status, current and unique
								// listeners, peak, max and bitrate, joined by the platform line
								// separator.
								trackInfoShoutcast =
										getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, result.bitrate);
							}
							else
							{
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are always cleared here, so onPrepareDialog
							// hides those sections after a fresh fetch.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
							isNewTrackInfo(item.uri);
						}
					});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastPageHtml; a null uri is never new.
	 */
	private boolean isNewTrackInfo(String lastBad7Html)
	{
		return lastBad7Html != null && !lastBad7Html.equals(lastPageHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			// The content view is inflated anew for each dialog creation and kept in trackInfoView
			// for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int whichButton)
				{
					// Clearing the flag on OK or cancel stops onSaveInstanceState from recording
					// the dialog as open.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the spinner cancels the running fetch, so its callback never
					// shows the info dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						// no longer getting track info
						pendingTrackInfoItem = null;

						removeDialog(DIALOG_TRACK_INFO);
					}
				}

			});
			break;
		}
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

		switch (id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			// Each section (artist, album, year, stream info, description) with its heading and
			// divider is shown only when its text is non-empty, and hidden with GONE otherwise.
			if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{

						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
				}
			}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// restore the saved scroll position once laid out
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO:
			{
				// Chooses the fetch by item kind. A live stream whose uri isNewTrackInfo gets a
				// MetadataFetcher, any other live stream an empty result, an asset a
				// LocalInfoTask, and everything else an HtmlFetchTask. Every branch that starts
				// work returns before the break.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewTrackInfo(item.uri))
						{
							pendingTrackInfoItem = item;

							// fetch the stream's metadata
							TrackInfoCallback loadHandler = new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(FetchResult result)
								{
									fetchTrackInfo(item, result);
								}
							};

							MetadataFetcher task = new MetadataFetcher(loadHandler);
							trackInfoTask = task;
							task.execute(item.uri);
							return;
						}
						fetchTrackInfo(item, FetchResult.empty());
						return;
					}

					pendingTrackInfoItem = item;

					TrackInfoCallback loadHandler = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(FetchResult result)
						{
							fetchTrackInfo(item, result);
						}
					};

					if (item.isAsset())
					{
						// read the track metadata from the bundled asset
						LocalInfoTask localTask = new LocalInfoTask(loadHandler);
						trackInfoTask = localTask;
						try 
						{
							String itemUri = item.uri;
							String folderPath = playlist.folder;
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty. Example: folder "sounds" and uri "a.mp3" give
							// "sounds/a.mp3".
							String uri = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + itemUri : itemUri;
							localTask.execute(getAssets().openFd(uri));
							return;
						} 
						catch (IOException e) 
						{
							// An asset that cannot be opened still completes the flow, with an
							// empty result that shows the title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												fetchTrackInfo(item, FetchResult.empty());
											}
										});
							}
							return;
						}
					}

					HtmlFetchTask freshTask = new HtmlFetchTask(loadHandler);
					trackInfoTask = freshTask;
					freshTask.execute(item.uri);
					return;
				}
				// With no pending item, the dismissal is posted rather than done at once, because
				// this runs while the dialog is being shown.
				if (mainHandler != null)
				{
					mainHandler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_TRACK_INFO);
								}
							});
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
		// Back from the write-settings screen, the grant is checked again. If granted and a
		// request is still pending, it moves on to the storage-permission step; otherwise the
		// pending state is dropped.
		case 50:
		{
			// returned from the write settings screen
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1
						&& pendingPermissionType != -1)
				{
					requestSaveSoundPermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
			break;
		}
		}		 
		super.onActivityResult(requestCode, resultCode, data);

	}


	/**
	 * Assumes telephony when the manager is unavailable; otherwise PHONE_TYPE_NONE, as on devices
	 * without a phone radio, means none.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		// emulator, tablet, no telephony, etc.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}



	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
	 * for ringtones a phone present. Each failure shows its own toast. On success the item, folder
	 * and type go to SetRingtoneService.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			if (this.playlist != null)
			{
				AudioItem selectedItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (selectedItem != null)
				{
					if (!selectedItem.type.isLiveStream())
					{
						if (hasTelephony()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		String nameString = "";
		switch (ringtoneType)
		{
		// The numbers match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
		// other value throws, including on the toast paths of setAsSound.
		case 1:	// RingtoneManager.TYPE_RINGTONE:
			nameString = getString(R.string.ringtone);
			break;

		case 2:	// RingtoneManager.TYPE_NOTIFICATION:
			nameString = getString(R.string.notification_sound);
			break;

		case 4:	// RingtoneManager.TYPE_ALARM:
			nameString = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return nameString;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, appends the uri for
	 * remote items, and falls back to the bare uri when there is no title. Example: title "T",
	 * artist "A", album "B" give "T (A, B)". The result is always wrapped in the listening_to
	 * string, even for a null item.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String playingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				playingText = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					playingText += " (";

					if (haveArtist)
					{
						playingText += artist;
						if (haveAlbum)
						{
							playingText += ", " + album;
						}
						if (haveYear)
						{
							playingText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						playingText += album;
						if (haveYear)
						{
							playingText += ", " + year;
						}
					}
					else if (haveYear)
					{
						playingText += year;
					}
					playingText += ")";
				}

				if (item.isRemote())
				{
					if (playingText.length() > 0)
					{
						playingText += " ";
					}
					playingText += item.uri;
				}

			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				playingText = item.uri;
			}
			
		}
		playingText = getString(R.string.listening_to, playingText);
		return playingText;
	}
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only when it plays this playlist; otherwise only
			// the local cursor moves and the rows redraw, and nothing starts playing.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (this.playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
			// counts as on.
			Playlist.ShuffleMode currentMode = getPlaylistMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (view.getId() == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
			// mode.
			Playlist.RepeatMode currentValue = getRepeatMode();
			switch (currentValue)
			{
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			default:
				break;
			}        
		}

	}


	// Broadcast Receiver that will process messages from the Audio service
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		public AudioServiceReceiver() 
		{
		}

		/**
		 * Drops every broadcast unless the bound service plays this activity's playlist; a null
		 * service fails that check too.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) 
			{
				String state = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
				intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
				
				// valueOf throws on a missing or unknown state string, so the service must send a
				// PlaybackState constant name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState)
				{
				// Preparing shows the pause button, resets the position to 0:00 and stops
				// blinking.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
    				break;

				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

    				// The title is cleared on stop unless it already shows the no_track string.
    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// Playing re-reads duration and position and restarts the per-second seek
					// updater through refreshPlaybackUi.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
    				break;

				case Paused:
					updatePlayPauseButtons(false);

					// A paused player makes the current-time label blink until the next Preparing,
					// Stopped or Playing state.
					if (blinker != null)
					{
						blinker.start();
					}
        			break;

				default:
					break;
				}
				
				// Rows are redrawn after every state change, so their play markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (seekBar != null) 
				{
					// The extra is a position in the same units as the seek bar's max, which
					// refreshPlaybackUi sets from getDuration.
					int seekPosition = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}

			else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String nowPlayingText = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// ignore trailing metadata sent after Stop has been sent
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action)) 
			{
			}

			else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) 
			{
				String message = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Broadcast Receiver for messages from the ringtone set service
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		public SetRingtoneReceiver() 
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!"com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				"com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	// Broadcast Receiver for messages from the PlaylistManager service
	// Broadcast: PLAYLIST_LOADED|PLAYLIST_SAVED|PLAYLIST_NOT_LOADED|PLAYLIST_EXPANDED|ERROR
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		public PlaylistManagerReceiver() 
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// reload the service if its playlist matches the one being loaded
				boolean reloadService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist servicePlaylist = Audio243146_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null)
				{
					// Adopts the manager's playlist and overlays the persisted modes, carries over
					// the service's current track, rebinds the list and icons, and saves. The
					// service is then given the playlist only if it was on the old one.
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					
					updatePlaylistAdapter();

					updateIconsFromModes();

					savePlaylist();
					
					if (reloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// restore playback ui
					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}

				}
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded from the saved file is rebuilt by expanding
				// from resources.
				expandPlaylist();
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// reload the service if its playlist matches the one being expanded
				boolean reloadService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Same adoption as PLAYLIST_LOADED but without a save, since the expand request
				// already asked the manager to save. The spinner is removed afterwards.
				Playlist servicePlaylist = Audio243146_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null)
				{
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					
					updatePlaylistAdapter();

					updateIconsFromModes();

					if (reloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				String statusString = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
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

	// Broadcast Receiver for messages from the AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		public AudioCacheServiceReceiver() 
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {  
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {  
			// Takes the service object from the binder's serviceRef and points it at its cache
			// data files.
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheIfMissing("Audio243146_cache.dat");
		} 
		@Override
		public void onServiceDisconnected(ComponentName name) { 
			cacheServiceBound = false; 
			// The disconnect clears the bound flag and pendingServiceTask, but keeps
			// audioCacheService.
			pendingServiceTask = null;
		} 
	};

	private ServiceConnection playerServiceConnection = new ServiceConnection() {  
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {  
			// Order matters: the UI is refreshed and blinking restored before the playlists are
			// reconciled and any auto-play runs.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// make sure the play button is updated for the service correctly
			refreshPlaybackUi();

			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}						
			}			

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has a non-empty playlist that matches, the activity takes
				// the service's instance so both share one object. If the service has none, it
				// receives the local one with auto-resume off.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// take over the service's copy of the playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// the service has no playlist yet, so give it this one without playing
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Same auto-play rules as updatePlaylistAdapter, except that playback starts
				// without checking whether the service is stopped or paused.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);

					autoPlayPending = false;
				}
			}

			updateIconsFromModes();
			
		} 
		@Override
		public void onServiceDisconnected(ComponentName name) { 
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		} 
	};


	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
	 * controller and leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// update current position display
	private Runnable seekBarUpdater = new Runnable() {

		// Reposts itself every 1000 ms while the service is playing and stops on its own once
		// playback stops. A position of -1 is passed to setProgress, which clamps it to the bar's
		// minimum, and the label shows 0:00.
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null) 
				{
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// call again in a second
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Despite its name, this overload sends LOAD for the saved playlist file with a maximum age. A
	 * successful load answers PLAYLIST_LOADED; a failed one answers PLAYLIST_NOT_LOADED, which
	 * triggers a full expand.
	 */
	private void expandPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.action.LOAD", null, this, 
				Audio243146_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243146_playlist.json");
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.action.SAVE", null, this, 
				Audio243146_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio243146_playlist.json");

		// The playlist is published to the manager's static slot before SAVE is sent, so the
		// service writes this instance.
		Audio243146_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Without a menu item yet, it only records the request; onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call. When the service plays this playlist it sets max and
	 * position from the service and rewrites the title only if the title view was reset or the
	 * title is empty or no_track. It starts the per-second updater while playing and installs a
	 * listener that seeks on user drags. Otherwise it resets everything to the idle state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null
					&& isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isActive())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// otherwise just the time label follows the thumb.
						if (fromUser && audioService != null) 
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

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
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for this playlist, so exactly one of play and pause is visible, and
		// pause shows only while this list plays.
		boolean isPlaying = playing && isPlayingCurrentPlaylist(); 
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			int visibility = isPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			int visibility = isPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE keeps whatever drawable is set and only switches to the stronger toolbar
			// color; the other modes reset the drawable and use the accent color.
			case SHUFFLE:
				shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
			// OFF uses the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon,
			// and ALL_TRACKS the plain icon; ONE_TRACK and ALL_TRACKS end in toolbarColor.
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Redraws both mode icons from the persisted preferences, not from any playlist's fields.
	 */
	private void updateIconsFromModes()
	{
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	// carries the service's current track and state over to a freshly loaded playlist
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Both callers assign `playlist = loadedPlaylist` before calling, so the isEqualTo
				// check compares the service's playlist with the newly loaded one. A different
				// playlist that does not match it returns early and leaves the service on its own
				// playlist.
				Playlist.beginSync();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(loadedPlaylist))
					{
						return;
					}
					// Keeps the service playlist's index if it still points at the service's
					// current item. Otherwise it searches the loaded playlist for that item, first
					// by item and then by uri. Example: not found by either → index -1 → the
					// loaded playlist keeps its own cursor.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the playlists are equal, and the service
				// then receives the loaded playlist.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cacheFileExists(String path)
	{
		// False without a cache service or for an empty path; otherwise it checks the file at the
		// path the service resolves.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void showToast(String message)
	{
		// Empty and null messages are ignored; otherwise the shared toast's text is replaced and
		// shown again.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String nowPlayingText)
	{
		// statusText is recorded even when the view cannot be found, so the title still survives
		// in the saved state.
		statusText = nowPlayingText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(nowPlayingText);
		}
	}
	private void stopBlinking()
	{
		// Forces the label visible, because stopping mid-cycle could otherwise leave the time
		// hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback, in the
	 * background. The activity field must be set before execute(). onPostExecute redraws the rows
	 * when anything changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> 
	{
		Audio243146 activity;

		@Override
		protected final Object doInBackground(Object[] none)
		{
			boolean didModifications = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheModeSetting = CachePolicy.isCacheEnabled();
				boolean queueModeSetting = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() stands as the
					// current item, so every row here counts as not current.
					boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackCacheName = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(trackCacheName))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackCacheName);
								// A saved entry whose file is gone, or with caching disabled, is
								// marked unsaved. An unsaved DOWNLOADED entry becomes saved if its
								// file exists, and is reset to NONE if not.
								if (cacheItem.saved)
								{
									boolean inCache = cacheModeSetting && activity.cacheFileExists(cacheItem.fileName);
									if (!inCache)
									{
										// file was deleted from disk
										activity.audioCacheService.markSaved(trackCacheName, false);
										didModifications = true;
									}
								}
								else 
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean inCache = cacheModeSetting && activity.cacheFileExists(cacheItem.fileName);
										if (inCache)
										{
											activity.audioCacheService.markSaved(trackCacheName, true);
										}
										else
										{
											activity.audioCacheService.setStatus(trackCacheName, CacheItem.CacheState.NONE);
										}
										didModifications = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries start downloading only with auto-download
								// enabled. A PLAYING or STREAMING mark on any row that is not the
								// current track of this playlist is reset to STOPPED.
								if (queueModeSetting && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!playlistMatches || !isCurrent)
									{
										activity.audioCacheService.setStatus(trackCacheName, CacheItem.CacheState.STOPPED);
										didModifications = true;
									}
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is neither playing nor paused, `continue`
							// skips the status write.
							if (playlistMatches && isCurrent)
							{
								CacheItem.CacheState playState = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying())
								{
									playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;					
								}
								else if (activity.audioService.isPaused())
								{
									playState = CacheItem.CacheState.PAUSED;							
								}
								else continue;

								activity.audioCacheService.setStatus(trackCacheName, playState);
								didModifications = true;
							}
						}
					}
				}
				else
				// no player service, only check the saved cache state
				{
					// Without a player service, only the on-disk checks run, and no playback
					// states change.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackCacheName = item.uri;
							if (activity.audioCacheService.isTracked(trackCacheName))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackCacheName);
								if (cacheItem.saved)
								{
									boolean inCache = cacheModeSetting && activity.cacheFileExists(cacheItem.fileName);
									if (!inCache)
									{
										// file was deleted from disk
										activity.audioCacheService.markSaved(trackCacheName, false);
										didModifications = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean inCache = cacheModeSetting && activity.cacheFileExists(cacheItem.fileName);
										if (inCache)
										{
											activity.audioCacheService.markSaved(trackCacheName, true);
										}
										else
										{
											activity.audioCacheService.setStatus(trackCacheName, CacheItem.CacheState.NONE);
										}
										didModifications = true;
									}
								}
							}
						}
					}

				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed because the AsyncTask's result type is Object; onPostExecute casts it back and
			// unboxes it.
			return new Boolean(didModifications);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object modifications)
		{
			Boolean didModifications = (Boolean) modifications;

			if (!isCancelled())
			{
				if (didModifications)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
