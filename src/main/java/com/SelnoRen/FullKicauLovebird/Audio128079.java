/*
 * Shows a playlist of audio tracks in a RecyclerView under a control bar, and drives a bound
 * AudioService by sending it start intents while reflecting its state from local broadcasts. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio128079_PlaylistManager; that manager reports back by broadcast, and the result is
 * reconciled with the service through syncServicePlaylist. onStart binds the service and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so service and manager updates
 * reach the UI only between those two calls. Each row's context menu offers track info, sharing,
 * and setting the track as a ringtone, notification or alarm sound behind a write-settings check
 * followed by a storage-permission check. Shuffle and repeat modes are persisted in a named
 * preferences file and mirrored into both the activity's playlist and the service's playlist.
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
 * Acts as the click listener for the control bar, and as the row-click and row-context-menu
 * listener passed to AudioListAdapter in refreshPlaylistAdapter.
 */
public class Audio128079 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {
	private static boolean sharedFlag = true;
	/**
	 * Shared by every instance of this activity; used only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Context menu groups
	private static final int RINGTONE_ITEM_GROUP = 1;
	private static final int NOTIFICATION_ITEM_GROUP = 2;
	private static final int ALARM_ITEM_GROUP = 3;
	private static final int SHARE_ITEM_GROUP = 4;
	/**
	 * Each menu entry added to a row's context menu uses one of these as its group id and the row
	 * position as its item id, so onContextItemSelected can recover both the action and the row.
	 * The values must therefore stay distinct from each other.
	 */
	private static final int TRACK_INFO_ITEM_GROUP = 6;
	/**
	 * The groups from here down are dispatched by onContextItemSelected, alongside the five groups
	 * that onCreateRowContextMenu adds.
	 */
	private static final int OPEN_MP3_ITEM_GROUP = 11;
	private static final int QUEUE_MP3_ITEM_GROUP = 12;
	private static final int RESTORE_MP3_ITEM_GROUP = 13;
	private static final int PLAY_ITEM_GROUP = 14;
	private static final int REPLAY_ITEM_GROUP = 15;
	private static final int PAUSE_ITEM_GROUP = 16;
	private static final int STOP_ITEM_GROUP = 17;
	private static final int RESET_PLAYBACK_ITEM_GROUP = 18;
	private static final int REMOVE_MP3_ITEM_GROUP = 19;

	// Permission request codes
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Each code is stored in pendingRequestCode and passed as the permission request code, and
	 * onRequestPermissionsResult maps it back to the matching RingtoneManager sound type.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	@Override
	protected boolean isParentReachable() {
		// Delegates the up-navigation decision to the shared helper, passing the "material" style
		// name.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means the catalog index has not been looked up yet; onCreate fills it once, and the share
	 * actions use it to name the app when no track can be described.
	 */
	int appCode = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio128079_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Lower-cases the type name and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Both fields carry a ringtone request across the permission dialog, the system settings
	 * screen and the permission callback, with -1 meaning nothing is pending. Despite its name,
	 * pendingRingtoneType holds the row position; the sound type is derived from
	 * pendingRequestCode.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new message replaces the one already on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both starting values are overwritten by applyToolbarColors whenever a color is passed in or
	 * the toolbar theme attribute resolves. Accent tints active controls; normal tints inactive
	 * shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int normalColor = -536870913;
	private int swatchColor;

	/**
	 * Holds the last text passed to setTrackTitle, even when the title view was not found. It is
	 * saved across recreation and compared with the no_track string to decide whether the title
	 * needs refreshing.
	 */
	private String statusText;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected sets serviceBound; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by cacheConnection. While it is null, the download and delete context actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * All menu features start enabled; each flag is checked both when the context menu is built
	 * and again when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled by the blinker runnable on every run, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created along with the activity on the main thread, so runnables posted to it from
	 * background callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Views are found lazily and cached. onStop clears titleView and seekBar, and playTrack clears
	 * titleView, so the next update looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio128079_activity_title);

		// The control bar is inflated from a stub. Setting the inflated id to View.NO_ID lets the
		// inflated root keep the id from its own layout instead of taking the stub's id.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsInflated = musicControlsStub.inflate();
			if (musicControlsInflated == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// playButton and pauseButton may already have been cached, and every button is optional in
		// the layout, hence the null checks.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that adapter content changes do not change the list's
		// own size, so it can skip a full relayout on each change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; onCreate running again on a fresh instance looks it up
		// again.
		if (appCode == -1)
			appCode = BirdCatalog.getIndex(this);

		// These locals mirror the restored flags so the load below can choose its maximum age.
		// gettingTrackInfo is true when a track-info request was in flight when the state was
		// saved.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		// Only a recreated activity has saved state. A restored statusText is pushed back into the
		// title view straight away so the control bar does not flash the default title.
		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The AutoPlayTrack extra is read only on a fresh launch, so a rotation or other
		// recreation does not restart the requested track. autoPlayIndex is consumed later by
		// onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a
		// service first.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay handled by service connection
		autoPlayFirst = false;

		// If no manager operation is running, the playlist is prepared here. Otherwise the running
		// load or expansion will deliver it through PlaylistManagerReceiver once onStart registers
		// that receiver.
		if (!Audio128079_PlaylistManager.isLoadingOrExpanding(this)) {
			// No one is loading or expanding a playlist

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio128079_track_types,
				R.array.Audio128079_track_files);

			// An expandable playlist is loaded from its saved file by the manager. refreshNeeded
			// keeps the refresh menu item so the user can expand it again later.
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age is 0 ms while the track-info dialog is showing or being fetched, and
				// otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the persisted shuffle and repeat modes, and bound to the adapter right
				// away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio128079/playlist_587042_591227_128079";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
					R.array.Audio128079_track_files,
					R.array.Audio128079_track_titles,
					R.array.Audio128079_track_descriptions,
					R.array.Audio128079_track_types);
				// The owner class name is set on the playlist along with the persisted modes
				// before it is built.
				tracks.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				// The service is not bound yet at this point; onServiceConnected later offers this
				// playlist to it.
				playlist = tracks.build();

				refreshPlaylistAdapter();
			}
		} else {
			// Someone is loading or expanding a playlist

			if (savedInstanceState == null) {
				// The activity is being created anew
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio128079_track_types,
					R.array.Audio128079_track_files);
			}

			// The options menu does not exist yet during onCreate, so startRefreshAnimation only
			// sets refreshPending, and onCreateOptionsMenu starts the animation once the refresh
			// item exists.
			if (Audio128079_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize Ads, if necessary
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Register this orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may return null, so the rotation is recorded only when a display is
		// available.
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarColors to derive the accent from the toolbar theme rather than use a
		// given color.
		applyToolbarColors(-1);
	}

	/**
	 * A color of -1 means "derive from the theme": the accent becomes the theme's primary text
	 * color, or keeps its previous value if the theme attribute does not resolve. Any other value
	 * is used directly as the accent.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, toolbarTheme));
			}
		} else {
			accentColor = color;
		}

		// normalColor defaults to the accent and is replaced by a secondary text color derived
		// from the accent when the toolbar theme resolves. The shuffle and repeat indicators
		// switch between the two colors to show on and off.
		normalColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), accentColor);
		}

		// Transport buttons and time texts take the accent, while the two mode indicators below
		// take the normal color; updateShuffleIndicator and updateRepeatIndicator recolor the
		// indicators later when a mode is active.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);

		TextView trackTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (trackTimeCurrent != null)
			trackTimeCurrent.setTextColor(accentColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

		TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
		if (trackTimeTotal != null)
			trackTimeTotal.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch of -1 leaves the control bar background unchanged; any other value is kept and
		// painted behind the controls.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(this.swatchColor);
		}

		// The title color is reused as the accent. If it is -1, applyToolbarColors falls back to
		// the theme.
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player mode is re-read on every start, so changes made elsewhere while stopped take
		// effect.
		streamMode = PodcastPreferences.getPlayerMode(this);

		// The bind uses the START action with player type 0. BIND_AUTO_CREATE creates the service
		// if needed, and the service reference arrives in playerConnection.onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START",
				null, this, AudioService.class);
			playerIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// all three, so a stop/start cycle registers each exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			// Register the broadcast receiver
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// The ringtone receiver listens for the two result actions that carry the
		// SetRingtoneService prefix.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			// Register the broadcast receiver
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// The manager's results for load, failed load, save, expand and error arrive here as local
		// broadcasts and are handled by PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Register the broadcast receiver
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the bind completes. If there is no service reference yet, the bar shows its
		// idle state until onServiceConnected calls this again.
		updatePlaybackUi();
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * autoPlayIndex of -1 means no specific track was requested. autoPlayFirst requests track 0
	 * when no index was given.
	 */
	private boolean autoPlayFirst;
	private int autoPlayIndex = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected void onRestart() {
		super.onRestart();

		// The manager receiver is unregistered while stopped, so a manager result reported during
		// that time was not received. This checks the stored status instead: EXPANDED starts a
		// fresh expansion, and SAVED reloads the saved file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio128079_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records the scroll position and player state in the activity's own preferences;
		// refreshPlaylistAdapter reads the scroll index back.
		savePlaylistState();
		retainingInstance = false;
	}

	private int lastRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding, so two writes of the same file are not started at once.
		if (playlistExpandable && !Audio128079_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancel slow background tasks if necessary
		if (pendingTask != null) {
			// Cancels the cache sync task with interruption; its onPostExecute skips the adapter
			// refresh once cancelled.
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Disconnect from the audio service
		if (serviceBound) {
			// Both binding flags are reset so the next onStart binds again. onServiceDisconnected
			// is not called for a deliberate unbind, so the flags are cleared here.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from the audio service receiver
		if (audioServiceReceiver != null) {
			// Unregistering stops service broadcasts from touching views while the activity is not
			// visible; onStart registers a new receiver.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Disconnect from the set ringtone service receiver
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Disconnect from the playlist manager receiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking restarts from the service connection when the next onStart binds again.
		resetBlink();
		// Clearing seekBar also ends any running seekUpdater chain at its next tick, because it
		// reposts itself only while seekBar is non-null.
		titleView = null;
		seekBar = null;

		// Drops any action view on the refresh item and clears refreshPending.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels an outstanding track-info fetch so its callback does not post dialogs for a
		// destroyed activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The in-flight track item is saved only while a fetch is pending; onCreate treats its
		// presence as "was getting track info".
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Try to store the scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Every key written here is read back under the same name in onCreate, so a key renamed in
		// one place must be renamed in the other.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// ************************ Service connections **************************
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Reconciles the activity's playlist with the service's playlist, then handles any pending
		// autoplay request.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Unwraps the service instance from the binder's serviceRef; the null checks below
			// cover the case where no instance comes back.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Now that the service may be available, the bar is redrawn from its real state.
			updatePlaybackUi();

			// A track of this playlist that is paused when the activity reconnects makes the
			// current-time text blink.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			// If the service already holds a non-empty playlist that matches, the activity adopts
			// the service's instance so both share one object. If the service has nothing, it
			// receives the activity's playlist. If it holds a different, non-empty playlist, each
			// side keeps its own.
			if (playlist != null && audioService != null) {
				// Offer the existing playlist to the service if it has not yet been
				// assigned its own playlist
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					// The service playlist already has items in it; does it match
					// the one that was loaded by this activity?
					if (playlist.matches(serviceList)) {
						// Use the service's playlist if they are the same
						playlist = serviceList;

						// Playback started from here begins at position 0 and does not resume
						// automatically.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update adapter with new playlist
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				} else {
					// The service does not have a playlist or contains one with no items;
					// give it the loaded playlist
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A specific track requested by the launch intent takes priority over
				// autoPlayFirst; both are cleared so autoplay happens at most once.
				if (autoPlayIndex >= 0) {
					// Play the requested track
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;

					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// Play the first track
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the last audioService reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the cache service is pointed at its working file and told to load the
			// per-activity cache file if it is missing.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadCacheIfMissing("Audio128079_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Forgets any pending cache helper that belonged to the lost connection.
			pendingCacheTask = null;
		}

	};

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the player's current state, in the background. activity must be set before execute,
	 * because doInBackground dereferences it. The Boolean result says whether any record changed,
	 * and onPostExecute uses it to decide whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio128079 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;

			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the result stays false.
			if (playlist != null && activity.cacheService != null) {
				final boolean cachingEnabled = CachePolicy.isCacheEnabled();
				final boolean queueingEnabled = CachePolicy.isAutoDownloadEnabled();

				int numItems;

				// When a player exists, nowPlaying is the service's current item only if the
				// service is playing this same playlist; otherwise AudioItem.empty() makes
				// isCurrent false for every row.
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					numItems = activity.playlist.size();
					// The loop checks isCancelled on every item so onStop's cancel stops it early.
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							boolean isCurrent = item.isSameAs(nowPlaying);

							if (activity.cacheService.isTracked(uriString)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

								// A record marked saved is unmarked when caching is off or its
								// file is gone. A DOWNLOADED record that is not yet saved is
								// marked saved if its file exists, and otherwise reset to NONE.
								// For example, a DOWNLOADED record whose file was deleted becomes
								// NONE.
								if (cacheItem.saved) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.markSaved(uriString, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.markSaved(uriString, true);
									else
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Retry queued downloads if desired
								if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (playingPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);

									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Audio player not in use
					numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (activity.cacheService.isTracked(uriString)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uriString);

								if (cacheItem.saved) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.markSaved(uriString, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.markSaved(uriString, true);
									else
										activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object obj) {
			boolean updated = (Boolean) obj;

			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Each time BlinkController runs this, the current-time text flips between visible and
	 * invisible. It is started when playback pauses, and resetBlink stops it and forces the text
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable seekUpdater;

	{
		// Polls the service once per second while it plays, updating the seek bar and the
		// elapsed-time text.
		seekUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						// A position of -1 means the service has none, so the text shows "0:00".
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						// Reposts itself only while the service is playing, so the chain ends on
						// pause or stop, or when seekBar or audioService becomes null.
						if (audioService.isPlaying())
							seekBar.postDelayed(this, 1000L);
					}
				}
			}
		};
	}

	private PlaylistHelper pendingCacheTask;
	/**
	 * The cache sync task cancelled in onStop; null when none is outstanding.
	 */
	private CacheSyncTask pendingTask;

	/**
	 * Expands the playlist using Audio128079_PlaylistManager.
	 */
	private void expandPlaylist() {
		// Before starting, the manager's static current-playlist slot is given a playlist built
		// with the path, autoload mode, persisted modes and owner name, but without fromResources.
		// The manager receives the resource array ids as extras.
		Intent paIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio128079_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio128079/playlist_587042_591227_128079";
		expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio128079_PlaylistManager.setCurrentPlaylist(expander.build());
		paIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio128079_track_files);
		paIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio128079_track_titles);
		paIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio128079_track_descriptions);
		paIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio128079_track_types);
		paIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128079_playlist.json");
		// With SAVE_AFTER_EXPANDING the result is written to the same JSON file that loadPlaylist
		// and savePlaylist use. Completion arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast
		// with status ERROR_EXPANDING, and both stop the refresh animation.
		paIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(paIntent);

		// Enable the refresh animation
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and only given the new playlist on later calls, so
	 * the RecyclerView keeps its adapter instance.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio128079);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Attempt to restore last scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Restores the row saved by savePlaylistState under "listIndex"; the default 0 scrolls to
		// the top.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// If the current request is to automatically play a file,
		// activate that track
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so a paused track of this same playlist is not overridden. autoPlayIndex is cleared
			// either way.
			if (autoPlayIndex >= 0) {
				int trackIndex = autoPlayIndex;
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(trackIndex);
				autoPlayIndex = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			} else {
				// With no autoplay request, the method returns before clearing autoPlayFirst.
				return;
			}

			autoPlayFirst = false;
		}
	}

	@Override
	public final void onRowClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(final int position) {
		// The playlist's current index changes even when the service is unavailable, so the list
		// can still highlight the chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem trackItem = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(position) : null;

		// The service is started only when the adapter returns an item for this position and a
		// service reference exists. The service is first handed this playlist, set to start at
		// position 0 without auto-resume, and then sent the play action with the track index.
		if (trackItem != null && audioService != null) {

			audioService.setPlaylist(playlist);

			audioService.startPosition = 0;

			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Mark the title view so it will be redrawn
			titleView = null;

			// If the service was not bound before, complete the binding process
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// Since the service is already bound, manually update the player UI
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPreferences2() {
		// A named file shared under one fixed name, unlike getPreferences, which is keyed by
		// activity class. It holds REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, to the local playlist and to the indicator, and persists
	 * it. commit writes synchronously, so the next getRepeatMode already reads the new value. The
	 * toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPreferences2();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			//noinspection ConstantConditions
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Choosing SHUFFLE reshuffles the local playlist every time, even if it was already in
		// shuffle mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Force shuffle
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = (audioService != null) ?
				audioService.getPlaylist() : null;

		if (serviceList!= null) {
			serviceList.shuffleMode = mode;

			// Force shuffle
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no local playlist or its
				// order differs from the local one.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPreferences2();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			//noinspection ConstantConditions
			if (edit != null) {
				// The shuffle mode is stored under the key "PLAYLIST_MODE", which getShuffleMode
				// reads back.
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// Attempt to retrieve the last-used repeat mode
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			// valueOf either returns a constant or throws IllegalArgumentException for an unknown
			// stored name, so mode stays null only when getPreferences2 returns null. With no
			// stored value, the result is OFF.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		// Fallback order: the local playlist's mode, then the service's mode, then OFF.
		if (mode == null) {
			// Use the playlist mode if possible
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				// Get mode from service's playlist
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Attempt to retrieve the last-used shuffle mode
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			// The same lookup as getRepeatMode, with SEQUENTIAL as the default when nothing is
			// stored.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Fallback order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
		if (mode == null) {
			// Use the playlist mode if possible
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Get mode from service's playlist
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Saves the first completely visible row; when no row is fully visible,
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1), which is stored as
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				//noinspection ConstantConditions
				if (edit != null) {
					edit.putInt("listIndex", index);
					// The player state name and current index are written only when a playlist
					// exists; the scroll index is written regardless.
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown as an action with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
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

		// The refresh item exists only while refreshNeeded. If an animation was requested before
		// the menu existed, refreshPending starts it now that the item is available.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle submenu entry matching the persisted mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem shuffleSubItem = shuffleMenu.findItem(id);

				if (shuffleSubItem != null)
					shuffleSubItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				// OFF and any unlisted mode check the "off" entry.
				switch(repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					id = R.id.repeat_mode_off;
				}

				MenuItem repeatSubItem = repeatMenu.findItem(id);

				if (repeatSubItem != null)
					repeatSubItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// Refreshing saves the scroll position first so refreshPlaylistAdapter can restore
				// it once the expanded playlist arrives.
				savePlaylistState();

				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				// This entry always answers with the no_current_track message.
				Toast.makeText(Audio128079.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				String trackDescription = "";

				// While the service is active, the text is the listening_to string around the
				// now-playing text, skipped when that text equals no_track, followed by the item's
				// URI for remote items. For example, now-playing "Song A" on a remote item gives
				// the listening_to text for "Song A", a space, then the URI.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						trackDescription = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}

				// If nothing could be described, the share text names the app via its catalog
				// index.
				if (trackDescription.length() == 0)
					trackDescription = getString(R.string.listening_to,
							BirdCatalog.getName(Audio128079.this, appCode));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// The two shuffle entries leave handled false, so the final result comes from
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries act, and count as handled, only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Stop is sent through the service's stop action; the item counts as handled even when
			// no service is present.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is present and its playlist matches this activity's playlist.
		// UI updates and service broadcasts are gated on this check.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist produce an empty menu. The track-info entry is added only
		// when an item exists at the position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_ITEM_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneMenuEnabled && hasCellularPhone())
				menu.add(RINGTONE_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(NOTIFICATION_ITEM_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(ALARM_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(SHARE_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set by onCreateRowContextMenu; -1 is passed straight to
		// super.
		int position = item.getItemId();
		AudioItem trackItem;

		if (position != -1) {
			switch (item.getGroupId()) {
			case RINGTONE_ITEM_GROUP:
				if (ringtoneMenuEnabled) {
					// Setting a sound first needs WRITE_SETTINGS (from API 23) and then storage
					// permission. Either path ends in setAsSound, reached directly here or through
					// onActivityResult and onRequestPermissionsResult.
					if (canWriteSettings())
						requestStoragePermission(RINGTONE_REQUEST_CODE, position);
					else
						requestWriteSettings(RINGTONE_REQUEST_CODE, position);
				}
				break;
			case NOTIFICATION_ITEM_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
					else
						requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
				}
				break;
			case ALARM_ITEM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermission(ALARM_REQUEST_CODE, position);
					else
						requestWriteSettings(ALARM_REQUEST_CODE, position);
				}
				break;
			case TRACK_INFO_ITEM_GROUP:
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackInfoItem = trackItem;
						// Showing the loading dialog triggers onPrepareDialog, which starts the
						// actual fetch for trackInfoItem.
						showDialog(TRACK_INFO_LOADING_DIALOG_ID);
					}
				}
				break;
			case SHARE_ITEM_GROUP:
				Intent sendIntent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem theItem = playlist.getItem(position);
						if (theItem != null) {
							// describeTrack always wraps its text in the listening_to string, so
							// the fallback below applies only if that whole string comes back
							// empty.
							String trackDescription = describeTrack(theItem);
							if (trackDescription.length() == 0)
								trackDescription = getString(R.string.listening_to,
										BirdCatalog.getName(Audio128079.this, appCode));

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else
							Toast.makeText(Audio128079.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(Audio128079.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			case OPEN_MP3_ITEM_GROUP:
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					// Only downloadable items that are not live streams can be opened, which
					// downloads them and then plays them.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Get a unique ID for the intent that will play this file
						int uniqueRequest = IdGenerator.nextId();

						// Create an ordinary "play track" intent
						Playlist activeList = playlist;
						String trackTitle = trackItem.title;

						Intent playIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);

						if (activeList != null) {
							// The playlist id and the manager's action prefix let the service
							// locate or reload the playlist when the pending intent fires.
							playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID", activeList.id);
						}

						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX",
								Audio128079_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", trackTitle);
						}

						// Insert a pending intent to load the playlist
						Intent loadPlaylistIntent = Audio128079_PlaylistManager.createLoadIntent(this,
								"Audio128079_playlist.json");
						// An embedded pending intent lets the service ask the manager to load the
						// saved playlist file. It gets its own request id so it is not merged with
						// other service pending intents.
						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.nextId(),
										loadPlaylistIntent, 0));

						// The unique request code keeps this PendingIntent distinct from other
						// service PendingIntents, since PendingIntents that differ only in extras
						// would otherwise be treated as the same one.
						PendingIntent playPendingIntent =
								PendingIntent.getService(this,
										uniqueRequest,
										playIntent,
										0);

						// We must have an actual pending intent to start the service
						if (playPendingIntent != null) {
							// If the cache service already exists, queue the download;
							// otherwise, start it, passing in the relevant parameters.
							if (cacheService != null) {
								// With a bound cache service the download starts directly with the
								// play intent attached; otherwise AudioCacheService is started
								// with AUTOPLAY set to true and the same pending intent.
								cacheService.startDownload(
										trackItem.uri,
										false,
										true,
										playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI",
										trackItem.uri);
								downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT",
										playPendingIntent);

								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}	else {
							Toast.makeText(Audio128079.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case QUEUE_MP3_ITEM_GROUP:
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Queuing is a download without autoplay, either through the bound service
						// or through a DOWNLOAD intent with AUTOPLAY set to false.
						if (cacheService != null) {
							// If the Audio Cache Service is already bound, then queue the
							// MP3 download directly
							cacheService.download(trackItem.uri);
						} else {
							// Otherwise, let the audio cache service queue up the download

							Intent downloadIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI",
									trackItem.uri);
							downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY",
									false);

							startService(downloadIntent);
						}
					}
				}
				break;
			case RESTORE_MP3_ITEM_GROUP:
				// Cancelling a download needs a bound cache service; without one, the item is
				// still consumed but nothing happens.
				if (playlist != null && cacheService != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null)
						cacheService.cancelDownload(trackItem.uri);
				}
				break;
			case REMOVE_MP3_ITEM_GROUP:
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// Deletion runs directly on a bound cache service, or otherwise through a
						// DELETE intent to AudioCacheService.
						if (cacheService != null) {
							// If the Audio Cache Service is already bound, delete
							// the file directly
							cacheService.deleteCache(trackItem.uri);
						}
						else {
							// Otherwise, let the audio cache service
							// take care of the deletion in the background

							Intent deleteIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI",
									trackItem.uri);

							startService(deleteIntent);
						}
					}
				}
				break;
			case RESET_PLAYBACK_ITEM_GROUP:
				if (audioService != null && playlist != null) {
					boolean retry = false;

					// For the service's current track of this playlist, playback seeks to 0 and
					// any stored progress is reset. For any other row, only the stored progress is
					// reset, and only if the cache service is bound. The list is redrawn only when
					// something was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
						retry = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						retry = true;
					}

					if (retry) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case PLAY_ITEM_GROUP:
			// Play and replay both restart the row from position 0 through playTrack.
			case REPLAY_ITEM_GROUP:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_ITEM_GROUP:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is current in the playlist the
					// service is playing; other rows are ignored.
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							// Pause
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			case STOP_ITEM_GROUP:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							// Stop
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	private void requestStoragePermission(int requestCode, int position) {
		// The request is remembered before anything else, because the dialog buttons and the
		// permission callback run later and read these fields.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// If storage permission is missing, a rationale dialog is shown when the system asks for
		// one, and otherwise the request goes out immediately. The grant then arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(Audio128079.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio128079.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses pendingRequestCode rather than the parameter, because
									// this click runs after the method has returned.
									ActivityCompat.requestPermissions(Audio128079.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// Request the permission right away
				ActivityCompat.requestPermissions(Audio128079.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already granted, the sound is set at once and the pending request is
			// cleared.
			switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showPermissionDialog (String message,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnCancelListener cancel) {
		// One listener serves both buttons; it tells them apart by the id, BUTTON_POSITIVE or
		// BUTTON_NEGATIVE. Dismissing the dialog goes to the cancel listener.
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, positive)
						.setNegativeButton(android.R.string.cancel, positive)
						.setOnCancelListener(cancel);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request delivers empty result arrays, so only a non-empty first result of
		// PERMISSION_GRANTED sets the sound. pendingRingtoneType supplies the row position.
		switch(requestCode) {
			case RINGTONE_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case NOTIFICATION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case ALARM_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, so a later grant cannot act on a
		// stale row.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings page for this package; the user's
							// return comes to onActivityResult with request code 50.
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
							startActivityForResult(settingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean result;
		// From API 23, writing system settings is a runtime-granted permission; on earlier
		// versions it is treated as already allowed.
		if (Build.VERSION.SDK_INT >= 23) // (android.os.Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		else
			result = true;

		return result;
	}

	/**
	 * These fields hold the text shown in the track-info dialog and survive recreation through
	 * onSaveInstanceState; empty or null fields hide their section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
	 * dialog and save its scroll position.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * The item whose info is being fetched, and the task doing the fetch; both are cleared when
	 * the result is shown, on cancel, or when an asset fails to open.
	 */
	AudioItem trackInfoItem;
	LoadTrackTask pendingInfoTask;
	volatile String lastHtml;

	private void showTrackInfo(final AudioItem item, final FetchResult metadata) {
		// The pending state is cleared first, so a later recreation does not think a fetch is
		// still running.
		pendingInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the main-thread handler, so it runs on the UI thread
			// whichever thread invokes the callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the get track info dialog
					removeDialog(TRACK_INFO_LOADING_DIALOG_ID);

					String newline = System.getProperty("line.separator");
					// Metadata is compared by identity with FetchResult.empty(). When present and
					// holding a song title, the dialog title becomes the item title, two line
					// separators, then that song title.
					if (metadata != null && metadata != FetchResult.empty()) {
						if (metadata.getSongTitle().length() > 0)
							trackTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackTitle = item.title;

						// The stream section is one line per value: online when status is non-zero
						// and offline otherwise, then current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackShoutcast = getString(metadata.status != 0 ?
						 R.string.metadata_status_online :
						 R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ newline + getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections; only the description comes from the item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// Scroll resets to the top for each newly shown track.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null string that differs from lastHtml; lastHtml is assigned only when
		// restoring saved state.
		return (html != null && !html.equals(lastHtml));
	}

	// Dialog ids
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_LOADING_DIALOG_ID = 3;

	@Override
	protected Dialog onCreateDialog(final int dialog) {
		Dialog result;
		switch(dialog) {
			case TRACK_INFO_LOADING_DIALOG_ID: {
				// The indeterminate spinner is shown while the fetch started in onPrepareDialog
				// runs.
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Force cancellation of the task if the user presses the back button
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with back stops the fetch and uses removeDialog, so the next
						// track-info request builds a fresh dialog.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							trackInfoItem = null;

							removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
						}
					}
				});

				result = progressDialog;
				break;
			}
			case TRACK_INFO_DIALOG_ID: {
				// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
					new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing showingTrackInfo on OK or cancel keeps the dialog from
							// being restored after recreation and stops its scroll position being
							// saved.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				result = builder.create();
				break;
			}
			default: {
				result = super.onCreateDialog(dialog);
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int dialog, Dialog result) {
		// onPrepareDialog runs on every showDialog call, so for the loading dialog this is where
		// each fetch is started.
		super.onPrepareDialog(dialog, result);
		switch (dialog) {
			case TRACK_INFO_LOADING_DIALOG_ID: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams use MetadataFetcher when the URI is new by isNewHtml. The
					// callback checks again before showing, and a URI that is not new shows the
					// dialog immediately with an empty result.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;

							TrackInfoCallback callback = new TrackInfoCallback() {
								@Override
								public void onTrackInfo(final FetchResult metadata) {
									if (isNewHtml(item.uri)) {
										showTrackInfo(item, metadata);
									}
								}
							};

							MetadataFetcher metadataFetcher = new MetadataFetcher(callback);
							pendingInfoTask = metadataFetcher;
							metadataFetcher.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, FetchResult.empty());
						}
						break;
					}

					trackInfoItem = item;

					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(FetchResult metadata) {
							showTrackInfo(item, metadata);
						}
					};

					// Asset items are read from the APK's assets. The playlist folder, when
					// non-empty, is prefixed: folder "audio" with URI "a.mp3" opens "audio/a.mp3".
					if (item.isAsset()) {
						// It might be a valid local MP3 file
						LocalInfoTask localInfoTask = new LocalInfoTask(callback);
						pendingInfoTask = localInfoTask;

						try {
							String filePath = item.uri;
							String fromDirectory = playlist.folder;
							if (fromDirectory != null && !"".equals(fromDirectory))
								filePath = fromDirectory + "/" + filePath;

							localInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and a
							// toast names the URI; the loading dialog is not removed here.
							e.printStackTrace();

							pendingInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showToast(getString(R.string.could_not_open_file, item.uri));
									}
								});
							}
						}
					} else {
						// This is not a local file, so it might be an HTML web page
						// or a remote audio URI.
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
						pendingInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{item.uri});
					}
				} else {
					// A loading dialog shown with no item only shows a toast.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showToast(getString(R.string.no_file_selected));
							}
						});
					}
				}
				break;
			}
			case TRACK_INFO_DIALOG_ID: {
				// The dialog is filled only while showingTrackInfo is true. The title falls back
				// to track_has_no_title, and each other section's heading, rule and text are shown
				// only when its value is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackTitle != null && trackTitle.length() > 0)
							textView.setText(trackTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final  View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final  View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final  View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final  View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final  View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the text has been laid out. The offset is restored only when a
							// description is shown.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		// 50 is the request code used by requestWriteSettings. If the permission was granted in
		// settings, the pending request continues to the storage-permission step; otherwise it is
		// dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasCellularPhone() {
		// Assumes a phone is present when TelephonyManager is unavailable; otherwise
		// PHONE_TYPE_NONE means no cellular phone.
		boolean result = true;

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			result =
					(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	private void setAsSound(int position, int type) {
		Intent ringtoneIntent;
		String audioFolder;
		AudioItem audioItem;

		// Setting a sound requires mounted external storage, a playlist, a valid row, and a track
		// that is not a live stream; a ringtone also needs a phone. Each failed check shows its
		// own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				audioItem = playlist.isValidIndex(position) ?
						playlist.getItem(position) :
						null;

				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the AudioItem, the playlist folder and
							// the RingtoneManager type, and does the work outside this activity.
							ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", audioItem);
							audioFolder = playlist.folder;
							ringtoneIntent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							ringtoneIntent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(Audio128079.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio128079.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio128079.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio128079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Warn the user that the sound cannot be installed
			// because no external storage is currently available
			Toast.makeText(Audio128079.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String result;
		// Only the three RingtoneManager types used by setAsSound are accepted; any other value
		// throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;
			// Without a title, the description is just the URI, or empty if there is none.
			if (title == null || title.length() == 0) {
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0)
					trackDescription = item.uri;
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Present parts are joined inside parentheses with commas. Title "Dawn" with
				// artist "A" and album "B" gives "Dawn (A, B)"; title "Dawn" with no parts gives
				// just "Dawn".
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = title + " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
							if (hasYear) {
								trackDescription += ", " + year;
							}
						} else if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}

					trackDescription += ")";
				} else {
					trackDescription = title;
				}

				// For remote items the URI follows the description, separated by a space.
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += item.uri;
				}
			}
		}

		// The result is always wrapped in listening_to, so even a null item yields that string
		// with an empty argument.
		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	public void onClick(View v) {
		// A view id of 0 is ignored, as is a null view.
		if (v == null)
			return;

		int id = v.getId();

		if (id != 0) {
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play restarts at the playlist's current index, or 0 with no playlist, after
					// handing the playlist to the service and setting its start position to 0.
					int playPosition = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", playPosition);
					playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else	if (id == R.id.prev) {
				// Previous and next are routed to the service when it is playing this playlist;
				// otherwise only the local current index moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(Audio128079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(Audio128079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with
				// a toast for each step.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
				}

			}
		}
	}

	private void startRefreshAnimation() {
		// Without a refresh menu item the request is deferred through refreshPending, which
		// onCreateOptionsMenu honours once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshPending = false;
	}

	/**
	 * playlistExpandable marks a playlist that the manager can expand. refreshNeeded keeps the
	 * refresh menu item. refreshPending records an animation requested before the menu existed.
	 * refreshMenuItem is null whenever the item is absent.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds.
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		Intent loadIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.action.LOAD",
			null, this, Audio128079_PlaylistManager.class);
		loadIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128079_playlist.json");
		loadIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.action.SAVE",
			null, this, Audio128079_PlaylistManager.class);
		saveIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128079_playlist.json");
		// The manager reads the playlist to save from its static slot, so the slot is set before
		// the service starts.
		Audio128079_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only for a non-empty file name whose path under the bound cache service exists on
		// disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Synchronizes the given playlist with the one held by the audio service,
	 * matching up the current track if possible, and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// If the service has no playlist, the new one is simply handed over with start
			// position 0.
			if (servicePlaylist != null) {
				Playlist.beginSync();

				// Reconciliation runs only when the service's playlist differs from the activity's
				// playlist field. If the service's playlist does not match the new one either, the
				// method returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Determine the current track
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it points at the item the service is
					// actually playing; otherwise the current item is searched for in the new
					// playlist, first by item and then by URI.
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Try to find the index of the current track
						AudioItem trackItem = audioService.getCurrentItem();

						if (trackItem != null) {
							currentIndex = newPlaylist.indexOf(trackItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// If possible, make the playlist track match the
					// track currently being played by the service
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new playlist takes over the service's playback state before it is handed to
				// the service.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		// Both time setters find their view on first use and do nothing if the layout lacks it.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}

	private void showToast(String toastText) {
		// Null or empty text is ignored; otherwise the shared toast's text is replaced and shown
		// again.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view is missing, so it is still saved and
		// compared later.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void resetBlink() {
		// Stops blinking and forces the time text visible, but only when both the controller and
		// the view exist.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Only show the pause button while this playlist is playing
		playing &= isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// SEQUENTIAL shows the plain icon in the normal color, and SHUFFLE keeps the icon but
			// tints it with the accent.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			// OFF uses the plain icon in the normal color, ONE_TRACK the single-track icon in the
			// accent, and ALL_TRACKS the plain icon in the accent.
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updatePlaybackUi() {
		// seekBar is looked up again on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Idle state, used when there is no service or it plays another playlist: a disabled
			// bar at 0, both times "0:00", the no_track title, no blinking, and a list redraw.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);

				// For an active service the bar's maximum is the track duration. The title is
				// replaced only if it is unknown or still no_track, so a title set by broadcasts
				// is not overwritten.
				if (audioService.isActive()) {
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows "0:00" as the total time.
					int time = audioService.getDuration();
					if (time != -1)
						setTotalTimeText(TimeFormat.format(time));
					else
						setTotalTimeText("0:00");

					// Starts the one-second seekUpdater loop only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh. Only drags by the user seek, and only
				// while the service plays this playlist; the elapsed text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
					                              boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

				});

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// playingPlaylist is computed before the field is replaced, so it describes the
			// previous playlist: true when the service has no playlist or holds one matching the
			// previous one.
			if ("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether the audio service has no playlist or the one we have loaded
				boolean playingPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				// The persisted modes are applied to the freshly loaded playlist, so the saved
				// file does not override the user's shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio128079_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Once loaded, the playlist is saved back through the manager.
					savePlaylist();

					// If the service was on the old playlist or had none, it is switched to the
					// loaded one and restarts from position 0.
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// Resumes blinking if this playlist's track is paused after the reload.
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except there is no save and no bar refresh, and the
				// refresh animation stops even when the manager returned no playlist.
				boolean playingPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio128079_PlaylistManager.getCurrentPlaylist();

				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; only ERROR_EXPANDING changes the UI, by
				// stopping the refresh animation.
				String errorStatusText = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
				if (errorStatusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatusText);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						default:
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast from the service is ignored unless it concerns this activity's
			// playlist.
			if (!isPlayingPlaylist())
				return;

			if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
				int typeId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
				// The state arrives as the PlaybackState name. Preparing shows the new title with
				// the pause button and resets the time. Stopped clears the title and position.
				// Playing refreshes the whole bar. Paused starts blinking.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state) {
				case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						resetBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
					break;
				case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayButtons(false);

						resetBlink();

						// Clear the title text if it isn't already the default
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					{
						updatePlaybackUi();

						updatePlayButtons(true);

						resetBlink();
					}
					break;
				case Paused:
					{
						updatePlayButtons(false);

						if (blinker != null)
							blinker.start();
					}
					break;
				default:
				}

				// Every state change redraws the list so row icons follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals((action))) {
				if (seekBar != null) {
					// A missing position extra is read as 0.
					int currentPosition = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Text arriving while stopped clears a
				// title that is not the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Clear the title text of a stopped track
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a broadcast without a message
				// changes nothing.
				String officialError = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
				if (officialError != null) {
					setTrackTitle(officialError);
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
	 * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
	 * actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
