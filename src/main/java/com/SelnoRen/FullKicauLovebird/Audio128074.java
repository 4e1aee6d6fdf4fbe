/*
 * Shows a list of audio tracks above a player bar and drives a separately running AudioService.
 * Commands go to the service as intents, while a binding gives direct calls, and the service's
 * state, position and title changes come back as in-process broadcasts. The track list is either
 * built at once from resource arrays or, when it can be expanded, obtained through
 * Audio128074_PlaylistManager. That manager loads, expands and saves a JSON copy and reports each
 * result by broadcast, and the result is then handed to the adapter and the service. onStart binds
 * and registers the receivers and onStop undoes all of it, while the Bundle carries dialog,
 * spinner and title state across configuration changes. A long press on a row offers ringtone,
 * notification and alarm sounds behind a two-step permission flow, plus sharing and a track-info
 * dialog filled by an asynchronous fetch.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.view.MenuItemCompat;

import android.support.v4.content.ContextCompat;

import android.support.v7.app.AlertDialog;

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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player bar buttons and as row-click and row-context-menu listener
 * for AudioListAdapter, so one instance receives every user action on the screen.
 */
public class Audio128074 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper shared by every instance, passing the "material" style
		// key.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio128074_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Obtained in onCreate because onStart registers all three receivers with it and onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager localBroadcast;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The list view is looked up once in onCreate and used without null checks afterwards, so the
	 * layout must contain R.id.recycler.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;


	/**
	 * Lazily found on first use and dropped in onStop, so every setter must look it up again when
	 * the field is null.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cleared in onStop and in playTrack so that refreshPlayback treats the title as not yet shown
	 * and fills it from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, even when no view existed; saved in the Bundle and
	 * compared against the no_track string to decide whether the service's title may overwrite it.
	 */
	private String statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers receivers with this manager.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio128074_activity_title);

		// The player bar lives in a ViewStub; if the stub is absent the block is skipped, and
		// every control lookup below then returns null and is guarded.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout file.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayPauseVisible toggles them; the other
		// buttons only need a listener.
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Row size changes do not change the list's size, letting RecyclerView skip relayout of
		// the whole list on item updates.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Resolved only once per instance; it supplies the fallback name used in share texts.
		if (birdIndex == -1) {
			birdIndex = BirdCatalog.getIndex(this);
		}

		// Becomes true when the track-info dialog was open or a fetch was in flight, which changes
		// the max age passed to startPlaylistLoad below.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a track-info fetch was running when the activity was
			// torn down.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the previous title back at once instead of waiting for a service broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Extras are read only on a fresh start; after a rotation the saved state applies, so an
		// autoplay request is not replayed.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only autoPlayTrack can trigger automatic playback from this path.
		pendingAutoPlay = false;

		// When the manager is idle, choose between an asynchronous load and a direct build; when
		// it is busy, wait for its broadcast.
		if (!Audio128074_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio128074_track_types, R.array.Audio128074_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when track info was involved, otherwise one day: 24 * 60 * 60 *
				// 1000 = 86,400,000 ms.
				startPlaylistLoad(showTrackInfo ? 0 : (24 * 60 * 60 * 1000));
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// shuffle and repeat taken from the saved preferences.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio128074/playlist_587042_591227_128074";
				Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Audio128074_track_files, R.array.Audio128074_track_titles, R.array.Audio128074_track_descriptions, R.array.Audio128074_track_types);
				expander.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				currentPlaylist = expander.build();
				updateAdapter();
			}
		} else {
			// On a restore the Bundle already holds these flags; on a fresh start they are
			// recomputed from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio128074_track_types, R.array.Audio128074_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio128074_PlaylistManager.isExpanding(this)) {
				// showRefresh only records the request here if the menu item does not exist yet;
				// onCreateOptionsMenu then shows the spinner.
				showRefresh();
			}
		}


		// Hardware volume keys adjust music volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		{
			Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				lastRotation = display.getRotation();
			}
		}

		// Color.WHITE acts as a marker telling applyColors to derive the colors from the toolbar
		// theme.
		applyColors(Color.WHITE);
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * serviceBound is true once onServiceConnected ran; serviceBinding is true from bindService
	 * until onStop. Together they stop onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Defaults until applyColors replaces them from the theme or the toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Main controls and time labels get primaryColor; the shuffle and repeat indicators get
	 * secondaryColor, which updateRepeatIcon and updateShuffleIcon swap to primaryColor when a
	 * mode is active.
	 */
	private void applyColors(int color) {
		// WHITE means no usable swatch color, so the toolbar theme's primary text color is used if
		// the theme attribute resolves.
		if (color == Color.WHITE) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, theme));
			}
		} else {
			primaryColor = color;
		}

		// Falls back to primaryColor when R.attr.toolbar_theme does not resolve.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, theme), primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Last non-white background from the toolbar swatch, also painted onto the player bar.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A white swatch background keeps the player bar's current background, but the text color
		// below is applied either way.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start so a preference change made elsewhere takes effect when the user
		// returns.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// BIND_AUTO_CREATE creates the service if needed; audioService stays null until
		// playlistConnection.onServiceConnected runs.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and
		// resets the field, so the pair stays balanced.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the binding has not completed, audioService is null and this shows the idle state;
		// onServiceConnected calls refreshPlayback again once the service is available.
		refreshPlayback();
	}

	@Override
	protected void onRestart() {
		// Only expandable lists are re-synced after returning from the stopped state: an EXPANDED
		// status expands again and a SAVED status reloads with a one-day max age; any other status
		// is left alone.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio128074_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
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
		// Scroll position and player state are stored on each pause so updateAdapter can scroll
		// back later.
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes of the same JSON
		// file are not queued.
		if (playlistExpandable && !Audio128074_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Both flags are reset together so the next onStart binds again.
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Blinking restarts from the service connection when the next onStart binds again.
		resetBlink();
		// Forces the next setter or refreshPlayback to find these views again.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();

	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled so its callback does not reach a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set when the framework asks for a non-configuration instance and cleared in the next
	 * onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The dialog's scroll offset can only be read while its view exists; otherwise the
		// previous trackInfoScrollY is kept.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	 * Sends an EXPAND request: the manager gets a playlist built without resource arrays plus the
	 * resource ids as extras, and is told to save the result to Audio128074_playlist.json. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the
	 * spinner shown here.
	 */
	private void expandPlaylist() {
		// The application context is used because the service outlives this activity.
		Intent expandIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio128074_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio128074/playlist_587042_591227_128074";
		pe.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = this.getClass().getName();
		// The manager reads this static value, so it must be set before startService below.
		Audio128074_PlaylistManager.setCurrentPlaylist(pe.build());
		expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio128074_track_files);
		expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio128074_track_titles);
		expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio128074_track_descriptions);
		expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio128074_track_types);
		expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128074_playlist.json");
		expandIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefresh();
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved first visible row, then handles
	 * pending autoplay. An explicit autoPlayTrack wins over pendingAutoPlay, and either plays only
	 * when the service is stopped, or paused on a different list, so a paused session of this list
	 * is not restarted. Example: autoPlayTrack = 2 with the service paused on this list plays
	 * nothing, yet autoPlayTrack is still reset to -1.
	 */
	private void updateAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio128074));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Activity-private preferences, written by savePosition.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a bound service nothing plays here; onServiceConnected performs the same
		// autoplay check later.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisList = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playingThisList = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
			} else {
				// Nothing to do.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onRowClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list's current index, hands the whole list to the service with start position 0
	 * and auto-resume off, then sends the play action with the row index. If the service is not
	 * bound yet, the same intent is also used to bind, and onServiceConnected refreshes the UI;
	 * otherwise the UI is refreshed now.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		// The item is taken from the adapter, so a position outside its range yields no item and
		// nothing is sent.
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so refreshPlayback replaces the title with the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayback();
			}
		}
	}

	/**
	 * Shared file for shuffle and repeat modes, separate from getPreferences, which holds the
	 * scroll position.
	 */
	private SharedPreferences getAudioPrefs() {
		return Audio128074.this.getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity's list, updates the icon, and stores the
	 * enum name under REPEAT_MODE with a synchronous commit. Menu choices pass null text and so
	 * show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffles the activity's list, then shuffles the service's list only when its order differs
	 * from the activity's, so a service holding the same order (for example the same object after
	 * onServiceConnected) is not shuffled twice. When currentPlaylist is null the service list is
	 * always shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((currentPlaylist != null) ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * With preferences available, a missing key gives OFF and the playlist or service mode is not
	 * consulted; a stored name that matches no RepeatMode constant makes valueOf throw
	 * IllegalArgumentException. The fallback chain below applies only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences PREFS = getAudioPrefs();
		Playlist.RepeatMode mode = (PREFS != null) ? Playlist.RepeatMode.valueOf(PREFS.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences PREFS = getAudioPrefs();
		Playlist.ShuffleMode mode = (PREFS != null) ? Playlist.ShuffleMode.valueOf(PREFS.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION (-1, as for an empty list) stored as 0,
	 * along with the list's player state and current index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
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

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Honours a spinner request made before this menu existed.
			if (startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
					default:
					case SEQUENTIAL:
						item = submenu.findItem(R.id.shuffle_mode_off);
						break;
					case SHUFFLE:
						item = submenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
					case OFF:
						item = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = submenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by the expand request.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				// Text precedence: the service's title (unless empty or equal to no_track) plus
				// the URI of a remote item; else the activity list's current item; else the bird
				// name from BirdCatalog.
				String listeningText = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += trackItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					listeningText = getListeningText(currentPlaylist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, BirdCatalog.getName(this, birdIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the list is missing; most UI updates and the service
		// receiver depend on this check.
		return (audioService != null && currentPlaylist != null) ? currentPlaylist.matches(audioService.getPlaylist()) : false;
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, final int position) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem item = currentPlaylist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with telephony.
		if (showRingtoneMenu && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {
			case 1: {
				if (showRingtoneMenu) {
					// Writing system settings is checked first; without it the user is sent to the
					// settings screen, and onActivityResult resumes with the storage permission
					// step.
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: {
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: {
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4: {
				if (showShareMenu) {
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, BirdCatalog.getName(this, birdIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
			}

			case 6: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Showing dialog 3 is what starts the fetch, inside onPrepareDialog, which
						// reads pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 11: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent playIntent = null;
						// A fresh request code per PendingIntent keeps the system from matching it
						// to an earlier one and replacing its extras.
						int id = IdGenerator.nextId();
						final Playlist playlist = currentPlaylist;
						final String title = audioItem.title;
						playIntent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX", Audio128074_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", title);
						}
						Intent loadIntent = Audio128074_PlaylistManager.createLoadIntent(this, "Audio128074_playlist.json");
						// A PendingIntent for reloading the saved playlist travels inside the play
						// intent as PLAYLIST_LOAD_INTENT.
						playIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, id, playIntent, 0);
						if (pending != null) {

							// With the cache service bound, it is called directly; otherwise a
							// DOWNLOAD intent with the autoplay extras starts it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pending);
							} else {
								Intent dlIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", pending);
								startService(dlIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent dlIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}
				break;
			}

			case 13: {
				if (currentPlaylist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			case 14: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				if (audioService != null && currentPlaylist != null) {
					// Pause and stop apply only when the service is on this list and the clicked
					// row is its current index.
					boolean playingCurrent = currentPlaylist.matches(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position);
					if (playingCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: {
				if (audioService != null && currentPlaylist != null) {
					boolean playingCurrent = currentPlaylist.matches(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position);
					if (playingCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18: {
				if (audioService != null && currentPlaylist != null) {
					boolean playingCurrent = currentPlaylist.matches(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position);
					// The rows are redrawn only if a seek happened or stored progress was reset;
					// with no cache service and another row, nothing changes.
					boolean refresh = false;
					if (playingCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
						}
						refresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent dlIntent = new Intent("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", audioItem.uri);
							startService(dlIntent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Carry a pending ringtone request across the rationale dialog, the settings screen and the
	 * permission callback; -1 means none. The codes 1 to 3 match the context menu groups and
	 * double as permission request codes.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request, then either asks for storage permission (through a rationale dialog
	 * when the platform suggests one) and returns, or sets the sound at once and clears the
	 * pending values. A granted permission continues in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is passed as the request code so
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Audio128074.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener canceledListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showPermissionRationale(getString(R.string.file_save_permission_request), dialogClickListener, canceledListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		switch (type) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionRationale(String rationale,
																			 DialogInterface.OnClickListener positiveButtonClickListener,
																			 DialogInterface.OnCancelListener dialogCancelListener) {
		new AlertDialog.Builder(this).setMessage(rationale)
				.setPositiveButton(android.R.string.ok, positiveButtonClickListener)
				.setNegativeButton(android.R.string.cancel, positiveButtonClickListener)
				.setOnCancelListener(dialogCancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows a rationale; OK opens the system page for this package's write-settings permission
	 * with request code 50, and cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent myIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						myIntent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
						startActivityForResult(myIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener canceledListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface p1) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showPermissionRationale(getString(R.string.write_settings_permission_request), dialogClickListener, canceledListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no separate grant, so this always returns true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

	/**
	 * If the refresh item is not created yet, only startProgressWhenReady is set;
	 * onCreateOptionsMenu applies it, and the flag is saved in the Bundle so it survives rotation.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * May be called from a fetch callback; the UI work is posted to handler, which belongs to the
	 * thread that created the activity. It swaps progress dialog 3 for info dialog 2, starting at
	 * the top of the text.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final FetchResult info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					setTrackInfoText(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * URI of a live stream whose metadata fetch failed; onPrepareDialog skips fetching for it.
	 * Written from a callback and read on the UI thread, hence volatile; kept in the Bundle as
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * A null URI never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	private boolean pendingAutoPlay;

	/**
	 * Content of the track-info dialog, kept in fields and in the Bundle so onPrepareDialog can
	 * refill the dialog after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * True from showDialog(2) until the dialog's OK button or cancel.
	 */
	boolean trackInfoShowing;
	/**
	 * Item whose info is being fetched; set before dialog 3 is shown and cleared when the fetch
	 * ends or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The inflated info layout, needed by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	int trackInfoScrollY;

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				d = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Nothing is cleared when no task is running, so a cancel after completion
						// has no effect.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Posted so the saved offset is applied after the new text has been laid
						// out.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			// Without an item there is nothing to fetch, so only an error toast is posted.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(Audio128074.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
			// A live stream whose URI failed last time is shown with an empty result instead of
			// being fetched again.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					InfoCallback callback = new OnlineInfoCallback(this, item);
					pendingTask = new MetadataFetcher(callback);
					pendingTask.execute(item.uri);
				} else {
					onTrackInfoLoaded(item, FetchResult.empty());
				}
			} else {
				pendingItem = item;
				InfoCallback callback = new InfoCallback(this, item);
				// Asset tracks are opened from the APK with the list's folder in front: folder
				// "audio" and uri "a.mp3" open "audio/a.mp3".
				if (item.isAsset()) {
					pendingTask = new LocalInfoTask(callback);
					try {
						String trackFileUrl = item.uri;
						String audioFolder = currentPlaylist.folder;
						if (audioFolder != null && !"".equals(audioFolder)) {
							trackFileUrl = audioFolder + "/" + trackFileUrl;
						}

						AssetFileDescriptor afd = getAssets().openFd(trackFileUrl);

						pendingTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new InfoErrorRunnable(this, item));
						}
					}
				} else {
					pendingTask = new HtmlFetchTask(callback);
					pendingTask.execute(item.uri);
				}
			}
		}
	}

	/**
	 * With a real result the title gets the song title after two line separators, such as "Lark" +
	 * NEW_LINE + NEW_LINE + "Song", and a status block is built from the listener and bitrate
	 * fields; a non-zero status reads as online. Otherwise only the item title remains and the
	 * status block is empty.
	 */
	private void setTrackInfoText(AudioItem item, FetchResult trackInfo) {
		String artist = "";
		String album = "";
		String year = "";

		// The check compares against the FetchResult.empty() instance by reference, so only that
		// instance counts as "no info".
		if (trackInfo != null && trackInfo != FetchResult.empty()) {
			final String NEW_LINE = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + NEW_LINE + NEW_LINE + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

			trackInfoShoutcast = status + NEW_LINE
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + NEW_LINE
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + NEW_LINE
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + NEW_LINE
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = item.description;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings page. resultCode is ignored and the
		// permission is checked again; if granted, the flow continues with the storage permission
		// step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A missing TelephonyManager counts as phone-capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage, rejects live streams, and rejects the ringtone type on
	 * devices without telephony, then hands item, folder and type to SetRingtoneService, whose
	 * outcome arrives as RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int position, int type) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist != null) {
			AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				setRingtoneIntent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers here pass only the three RingtoneManager types; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Builds "title (album, artist, year)" leaving out empty parts, for example title "Lark",
	 * album "A" and year "Y" give "Lark (A, Y)". Remote items get the URI appended after a space;
	 * an item without a title uses its URI. The result is wrapped in the listening_to format
	 * string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Null unless cacheConnection is connected; the callers then fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioService audioService;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask refreshTask;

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
	 * LOADED and EXPANDED both adopt the manager's list, reapply the saved modes, sync it with the
	 * service and redraw; only LOADED saves again, since an expand was requested with saving
	 * included. NOT_LOADED falls back to an expand, and only ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old list before it is replaced: the service adopts the new
				// list only if it has none or is playing the same list.
				boolean restartPlaying = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if (current == null || current.matches(currentPlaylist)) {
						restartPlaying = true;
					}
				}

				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode m = getShuffleMode();
				// The loaded list is passed through the manager's static field, not through the
				// broadcast.
				Playlist temp = Audio128074_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					currentPlaylist = temp;
					currentPlaylist.repeatMode = r;
					currentPlaylist.shuffleMode = m;
					applyPlaylist(currentPlaylist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (restartPlaying) {
						// restartPlaying can only be true when audioService is non-null.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					refreshPlayback();
					// A paused session of this list resumes the blinking time display after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartPlaying = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if (current == null || current.matches(currentPlaylist)) {
						restartPlaying = true;
					}
				}

				Playlist.RepeatMode r = getRepeatMode();
				Playlist.ShuffleMode m = getShuffleMode();
				Playlist temp = Audio128074_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					currentPlaylist = temp;
					currentPlaylist.repeatMode = r;
					currentPlaylist.shuffleMode = m;
					applyPlaylist(currentPlaylist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (restartPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				hideRefresh();
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the STATUS string matches no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefresh();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores everything unless the service is playing this activity's list. State changes update
	 * the buttons, seek bar, time and blink state and redraw the rows; position changes move the
	 * seek bar; title changes and errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore broadcasts that are not about this playlist.
				return;
			}
			if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
				intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					case Preparing:
						// Preparing resets progress to the start and shows the new title.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						refreshPlayback();
						setPlayPauseVisible(true);
						resetBlink();
						break;
					// Paused blinks the current time instead of hiding the controls.
					case Paused:
						setPlayPauseVisible(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						setPlayPauseVisible(false);
						resetBlink();
						// Clears the title on stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Update RecyclerView.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum set in
					// refreshPlayback from getDuration.
					int position = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text while stopped is blanked unless
				// the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Receives the service from the binder and reconciles playlists: a non-empty service list that
	 * matches this one replaces currentPlaylist, so both share one object; otherwise this list is
	 * pushed to the service. Pending autoplay runs last, because playTrack needs audioService.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() may yield null, which the checks below guard against.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayback();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist serviceCurrent = audioService.getPlaylist();
				if (serviceCurrent != null && serviceCurrent.size() != 0) {
					boolean replacePlaylist = currentPlaylist.matches(serviceCurrent);
					if (replacePlaylist) {
						// Use the service's copy of the playlist.
						currentPlaylist = serviceCurrent;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceCurrent);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The same autoplay precedence as in updateAdapter, but without the stopped or
				// paused check.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	/**
	 * Stores the bound AudioCacheService and points it at its working file, loading
	 * Audio128074_cache.dat when no cache is present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheIfMissing("Audio128074_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistHelper = null;
		}

	};

	/**
	 * Reconciles cache records with files on disk and with playback in the background. Saved
	 * entries whose file is gone are unmarked, DOWNLOADED entries become saved or NONE, QUEUED
	 * entries are downloaded when auto-download is on, and stale PLAYING or STREAMING marks become
	 * STOPPED. Returns whether anything changed so onPostExecute redraws the rows.
	 */
	final class CacheRefreshTask extends AsyncTask {

		/**
		 * Every field read happens through this reference, so it must be set before execute.
		 */
		Audio128074 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changedResult = (Boolean) result;
			if (!isCancelled()) {
				if (changedResult && activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			boolean changed = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				boolean canUseExternalStorage = CachePolicy.isCacheEnabled();
				boolean autoDownloadQueue = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean matchCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the comparison uses AudioItem.empty();
					// isActiveItem only matters together with matchCurrentPlaylist below.
					AudioItem currentItem = matchCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int len = activity.currentPlaylist.size();
					for (int index = 0; index < len && !isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isActiveItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.saved) {
									// A file counts as present only while the cache policy allows
									// external storage.
									boolean foundFile = canUseExternalStorage && activity.cachedFileExists(cacheItem.fileName);
									if (!foundFile) {
										activity.audioCacheService.markSaved(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean foundFile = canUseExternalStorage && activity.cachedFileExists(cacheItem.fileName);
									if (foundFile) {
										activity.audioCacheService.markSaved(itemUrl, true);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
									if (!matchCurrentPlaylist || !isActiveItem) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the player; a stopped player leaves its status as is.
							if (matchCurrentPlaylist && isActiveItem) {
								final boolean playing = activity.audioService.isPlaying();
								if (playing) {
									boolean wasStreaming = activity.audioService.isStreaming();
									if (wasStreaming) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									final boolean paused = activity.audioService.isPaused();
									if (paused) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; play states are left
					// untouched.
					final int len = activity.currentPlaylist.size();
					for (int index = 0; index < len && !isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.isTracked(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								if (cacheItem.saved) {
									boolean foundFile = canUseExternalStorage && activity.cachedFileExists(cacheItem.fileName);
									if (!foundFile) {
										activity.audioCacheService.markSaved(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean foundFile = canUseExternalStorage && activity.cachedFileExists(cacheItem.fileName);
									if (foundFile) {
										activity.audioCacheService.markSaved(itemUrl, true);
									} else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService db = activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

	}

	/**
	 * Each tick flips the current-time label between visible and invisible; started on pause and
	 * stopped by resetBlink.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity, so posted work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Also makes the label visible again, since stopping could leave it hidden mid-blink.
	 */
	private void resetBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar and time once a second while the service plays, posting itself again
	 * through the seek bar; it stops when playback stops or the seek bar is gone. A position of -1
	 * is passed to setProgress, which ProgressBar clamps to 0.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private int autoPlayTrack = -1;

	/**
	 * Central sync of the player bar with the service. When the service is on this list, it sets
	 * max and progress from duration and position, fills missing titles, starts the ticker while
	 * playing and installs a seek listener. Otherwise it resets the bar to the idle state and
	 * redraws the rows.
	 */
	private void refreshPlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is used only when no title view is cached or the title is
					// missing or no_track, so another title already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormat.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this list;
						// programmatic setProgress calls also arrive here with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				// Update RecyclerView.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Playlist currentPlaylist;

	private boolean playlistExpandable;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		Intent intent = null;
		// Play hands the activity's list to the service and plays its current index, or 0 when
		// there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
				intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this list, previous and next go to the service; otherwise
			// only the list's index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes and shows a toast naming the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				final String SHUFFLE_MODE_ON = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, SHUFFLE_MODE_ON);
			} else {
				final String SHUFFLE_MODE_OFF = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, SHUFFLE_MODE_OFF);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (mode) {
				case OFF:
					final String REPEAT_MODE_SINGLE = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, REPEAT_MODE_SINGLE);
					break;
				case ONE_TRACK:
					final String REPEAT_MODE_ALL = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, REPEAT_MODE_ALL);
					break;
				case ALL_TRACKS:
					final String REPEAT_MODE_OFF = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, REPEAT_MODE_OFF);
					break;
				default:
					break;
			}
		}
	}

	private boolean timeVisible = false;
	/**
	 * These flags decide which entries the row context menu offers and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Set by onCreateOptionsMenu only when the refresh action is kept; null otherwise.
	 */
	private MenuItem refreshItem;
	private PlaylistHelper playlistHelper;
	/**
	 * The running metadata fetch, cancelled from the progress dialog's cancel and in onDestroy.
	 */
	LoadTrackTask pendingTask;
	/**
	 * One Toast is reused so rapid clicks replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean initialized = true;

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTimeTotal(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private void setTimeCurrent(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and later comparisons
	 * still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * OFF uses the secondary color; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain
	 * repeat icon, both in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				default:
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches it to the primary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pause is shown only when asked for and the service is on this list; otherwise play is shown,
	 * so exactly one of the two is visible when both views exist.
	 */
	private void setPlayPauseVisible(boolean visible) {
		boolean showPause = (visible && isPlayingThisPlaylist());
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
	 * The manager reads the list from its static field, which must be set before startService so
	 * the SAVE request writes this list.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.action.SAVE", null, this, Audio128074_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128074_playlist.json");

		Audio128074_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(savePlaylistIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED when a saved copy within the max age exists, or
	 * PLAYLIST_NOT_LOADED, which leads to an expand.
	 */
	private void startPlaylistLoad(long maxCacheTimeMilliseconds) {
		Intent loadIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128074.PlaylistManager.action.LOAD", null, this, Audio128074_PlaylistManager.class);
		loadIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128074_playlist.json");
		loadIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTimeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * False for a null or empty name and whenever the cache service is not bound.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the current track if the service already plays it.
	private void applyPlaylist(Playlist playlist) {
		// If the service's list differs from currentPlaylist but describes the same list, the
		// playing item is looked up in the new list by item and then by URI; for example, a
		// current item at index 4 in the old list found at index 2 makes 2 the new current index.
		// A service list of another list returns early and keeps the service unchanged.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				if (!servicePlaylist.isEqualTo(currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows the track-info error toast once, then drops its references so it keeps no activity
	 * alive.
	 */
	private static class InfoErrorRunnable implements Runnable {
		private Audio128074 activity;

		private AudioItem item;

		InfoErrorRunnable(Audio128074 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void run() {
			if (this.activity != null && this.item != null) {
				Toast errorToast = Toast.makeText(this.activity, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG);
				if (errorToast != null) {
					errorToast.show();
				}
			}
			this.activity = null;
			this.item = null;
		}
	}

	/**
	 * -1 until onCreate fills it from BirdCatalog.
	 */
	int birdIndex = -1;

	/**
	 * For live streams a failed fetch records the URI in lastBadHtml and still opens the info
	 * dialog with an empty result instead of showing an error toast.
	 */
	private static class OnlineInfoCallback extends InfoCallback {

		OnlineInfoCallback(Audio128074 activity, AudioItem item) {
			super(activity, item);
		}

		@Override
		protected void onError() {
			if (activity != null && item != null) {
				// Remember the failing address so it is not requested again.
				activity.lastBadHtml = item.uri;
				activity.onTrackInfoLoaded(item, FetchResult.empty());
			}
			activity = null;
			item = null;
		}

	}

	/**
	 * Single use: after reporting success or error it drops its references, so a second callback
	 * does nothing. A null result counts as an error, which posts a toast through the activity's
	 * handler.
	 */
	private static class InfoCallback implements TrackInfoCallback {
		protected Audio128074 activity;

		protected AudioItem item;

		InfoCallback(Audio128074 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(FetchResult result) {
			if (result != null) {
				onSuccess(result);
			} else {
				onError();
			}
		}

		protected void onSuccess(FetchResult result) {
			if (activity != null) {
				activity.onTrackInfoLoaded(item, result);
			}
			activity = null;
			item = null;
		}

		protected void onError() {
			if (activity != null) {
				if (activity.handler != null) {
					activity.handler.post(new InfoErrorRunnable(activity, item));
				}
			}
			activity = null;
			item = null;
		}

	}

	/**
	 * Non-null only between registration in onStart and unregistration in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Replaced in every onStart by the stored player mode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

}
