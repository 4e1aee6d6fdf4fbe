/*
 * Shows one audio playlist as a list with transport, seek, shuffle and repeat controls, driving
 * playback through a bound AudioService and cache records through AudioCacheService. The playlist
 * is built at once from resource arrays or, when expandable, loaded, expanded and saved by the
 * Audio128078_PlaylistManager service, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Playback state reaches the screen from the bound service object and
 * from AudioServiceReceiver broadcasts, which onStart registers along with the bind and onStop
 * removes after saving. Row context menus set sounds after permission checks, share a track or
 * open an info dialog filled by background fetches, while shuffle and repeat persist in
 * preferences.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.view.MenuItemCompat;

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

public class Audio128078 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {

	private static boolean sFeatureEnabled = true;
	/**
	 * A single helper shared by all instances; isParentReachable delegates to it with the
	 * "material" argument.
	 */
	private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Minus one means not looked up yet; onCreate fills it from BirdCatalog, and share actions use
	 * it for fallback text when no track text can be built.
	 */
	int birdIndex = -1;
	/**
	 * Pending sound request: 1 is ringtone, 2 notification, 3 alarm, the same numbers used as
	 * context menu groups and permission request codes. Minus one means nothing is pending.
	 */
	private int permissionRequest = -1;
	/**
	 * Playlist row index of the pending sound request; it is set and reset together with
	 * permissionRequest so both describe the same request.
	 */
	private int permissionTrack = -1;
	private Playlist playlist;
	private PlaylistHelper playlistHelper;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Created on first use by showToast and then reused, so a new message updates the same toast
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Colour for the play, pause, skip and time controls; applyThemeColors overwrites it from the
	 * toolbar theme or the swatch tint.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Colour for shuffle and repeat when they are off; it starts equal to tintColor and is
	 * replaced by the theme's secondary text colour when a theme resolves.
	 */
	private int secondaryTintColor = 0xDFFFFFFF;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or the unbind in
	 * onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate which row context menu entries are added and acted on, and whether the
	 * share action stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Last text passed to setTitleText. Any value other than the no_track string is treated as a
	 * status or error message that the Stopped and now-playing handlers must not overwrite with
	 * track text; it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Receives the playlist manager's results and swaps the activity's playlist, the list adapter
	 * and, when allowed, the service's playlist to the newly loaded one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays false unless the service is bound and either holds no playlist or already
			// holds one matching the current list; only then is the new list pushed in as the
			// service's playing list.
			boolean playPlaylist = false;
			String action = intent.getAction();

			if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded from file
				if (audioService != null) {
					Playlist lastPlaylist = audioService.getPlaylist();
					// The comparison uses the old playlist field, before it is replaced by the
					// loaded one below.
					playPlaylist = (lastPlaylist == null
							|| lastPlaylist.matches(playlist)) ? true : false;
				}
				// The modes are read from preferences before the swap and forced onto the loaded
				// list, so the user's last shuffle and repeat choice wins over whatever the loaded
				// list carried.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loaded = Audio128078_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// playlist has been loaded
					playlist = loaded;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// syncServicePlaylist first maps the service's current track into the loaded
					// list, then hands the list to the service.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded list is written back right away so the saved file carries the
					// restored modes.
					savePlaylist();
					// playPlaylist can only be true if audioService was non-null at the check
					// above, which this dereference relies on.
					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// A paused track shows a blinking time; the blink must be restarted here
					// because the UI was just rebuilt for the new list.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						// Paused, need to blink time
						startBlink();
					}
				}
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Playlist not loaded from file, expand it from the resource arrays
				expandPlaylist();
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Playlist expanded and loaded from original files
				if (audioService != null) {
					// Same matching rule as the loaded case: push the new list only when the
					// service has none or plays a matching one.
					Playlist lastPlaylist = audioService.getPlaylist();
					playPlaylist = (lastPlaylist == null
							|| lastPlaylist.matches(playlist)) ? true : false;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loaded = Audio128078_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// playlist has been loaded
					playlist = loaded;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Unlike the loaded case, no savePlaylist call follows, because expandPlaylist
					// already asks the manager to save after expanding.
					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is cleared whether or not a playlist came back, so a failed expand
				// does not leave it running.
				hideRefreshProgress();
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Playlist saved
			} else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Error saving, loading or expanding playlist
				String statusStr = intent
						.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					// Only an expanding failure hides the spinner, since the spinner is only
					// started around expanding, in expandPlaylist and in onCreate while the
					// manager is expanding.
					case ERROR_EXPANDING:
						// Expanding playlist failed
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions; neither action changes
	 * state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Mirrors playback broadcasts from AudioService into the controls, title and list rows, but
	 * only while the service plays a list matching this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a different playlist are dropped so they cannot change this
			// screen's seek bar or title.
			if (!isPlayingThisPlaylist()) {
				// Service is not playing a track from this playlist
				return;
			}
			if ("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED".equals(action)) {
				// Playback state changed
				String stateStr = intent
						.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.STATE");
				intent.getIntExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant; valueOf
				// throws on null or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// While preparing, the pause button is shown already and the seek bar and time are
				// reset to zero, so the old track's position does not linger.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The title is cleared only when it holds a message other than the no_track text,
				// for example an error put there by the ERROR branch; a no_track title is left
				// alone.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				// updatePlayerUi reloads duration and position and restarts the once-a-second
				// progressUpdater.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// Pausing hides the pause button and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				// Every state change redraws all rows so each row can reflect the new playback
				// state of its track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed
				if (seekBar != null) {
					// The position extra is used for both the bar and the time label; a missing
					// extra reads as zero.
					int position = intent.getIntExtra(
							"com.SelnoRen.FullKicauLovebird.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Now playing text changed
				String text = intent
						.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.NOW_PLAYING_TEXT");
				String desc;
				// An empty or missing text becomes the no_track string, which later branches treat
				// as "no status message shown".
				if ((text == null) || (text.length() == 0)) {
					desc = getString(R.string.no_track);
				} else {
					// When playback is stopped and the title holds some other message, the
					// incoming track text is blanked, so the title ends up empty instead of
					// showing the now-playing text.
					boolean showingStatus = false;
					if (audioService != null) {
						showingStatus = (audioService.getState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null)
								&& !statusText
										.equals(getString(R.string.no_track));
					}
					if (showingStatus) {
						text = "";
					}
					desc = text;
				}
				setTitleText(desc);
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed
			} else if ("com.SelnoRen.FullKicauLovebird.broadcast.ERROR".equals(action)) {
				// Error occurred
				String error = intent
						.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
				// The error text becomes statusText, so later Stopped and now-playing broadcasts
				// treat it as a status message.
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with the current playback state. The activity field must be set before
	 * execute, since it is read without a null check; the result is true if any record changed,
	 * and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio128078 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Nothing is checked, and false is returned, without a playlist or a bound cache
			// service.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean autoCache = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, current is AudioItem.empty(), so each
					// item's isCurrent is decided against that value.
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = playingThis ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each item so the cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(url);
								// A saved item keeps its saved mark only while auto cache is on
								// and its file exists; with auto cache off, every tracked saved
								// item is unmarked.
								if (ci.saved) {
									// Item is saved
									if (!(autoCache && activity.cacheFileExists(ci.fileName))) {
										// Saved cache file not found
										// Reset cache to item to not saved
										activity.audioCacheService.markSaved(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// Item is cached but not saved yet
									if (autoCache && activity.cacheFileExists(ci.fileName)) {
										// Cache file found
										activity.audioCacheService.markSaved(url, true);
									} else {
										// Cache file not found
										// Reset cache to item to none
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// Queued downloads are restarted only with auto download on, and
								// only for downloadable items that are not live streams.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										// Item was queued but not yet downloaded
										activity.audioCacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!playingThis || !isCurrent)) {
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This check sits outside isTracked, so the current track's state is
							// written even if the cache service had no record of it.
							if (playingThis && isCurrent) {
								// Example: service playing and streaming gives STREAMING, playing
								// from a file gives PLAYING, paused gives PAUSED; a stopped
								// service writes nothing.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player service bound, only the saved and downloaded reconciliation
					// runs; no playback state is written.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(url);
								if (ci.saved) {
									// Item is saved
									if (!(autoCache && activity.cacheFileExists(ci.fileName))) {
										// Saved cache file not found
										// Reset cache to item to not saved
										activity.audioCacheService.markSaved(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// Item is cached but not saved yet
									if (autoCache && activity.cacheFileExists(ci.fileName)) {
										// Cache file found
										activity.audioCacheService.markSaved(url, true);
									} else {
										// Cache file not found
										// Reset cache to item to none
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground always returns a boxed boolean, so unboxing here cannot meet null.
			boolean changed = result.booleanValue();
			// A cancelled task skips the redraw even if it had already changed records.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Inflated content of the track info dialog (id 2), replaced each time onCreateDialog builds
	 * that dialog.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied when the
	 * dialog is prepared; new info resets it to zero.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the info dialog; a null or empty string hides its heading, line and text view
	 * in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Listener statistics block built by setTrackInfo for live stream results; empty otherwise.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) runs; onPrepareDialog(3)
	 * reads it to decide which task to start, and it survives recreation through the saved state.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared when a result is shown.
	 */
	LoadTrackTask loadTask;
	/**
	 * Compared with a live stream's uri by isNewUrl; a matching uri skips the metadata fetch.
	 * Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; onPrepareDialog fills that dialog only when it is set, and
	 * it is saved so the dialog can be restored.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;

	/**
	 * Connection to AudioService. On connect it adopts the service's playlist or pushes its own,
	 * runs any pending auto play and refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; the service object is taken from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				// Paused, need to blink time
				startBlink();
			}
			// With a non-empty matching list in the service, the activity adopts the service's
			// instance so both share the same current index and order; with a null or empty one,
			// ours is handed over; a non-empty list that does not match is left playing.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Playlist in service is empty, set it to ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A pending auto play from the launch intent wins over playFirstPending; both are
				// consumed here so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept after a disconnect; only onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. The service reference is stored for the cache sync task,
	 * cacheFileExists and the cache context menu actions.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			audioCacheBound = true;
			// The current file is set before loadCacheIfMissing, so the load uses the activity's
			// own cache file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCacheIfMissing("Audio128078_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Losing the cache service also drops playlistHelper.
			playlistHelper = null;
		}
	};

	/**
	 * Looked up once in onCreate; many methods dereference it without a null check, so the layout
	 * must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, present only while needRefreshAction keeps it in the menu;
	 * showRefreshProgress puts a progress view in it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner is requested before the menu exists; onCreateOptionsMenu then shows it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is loaded and expanded through the playlist manager service instead
	 * of being built directly from resources; decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both service and playlist are ready; refreshList and
	 * onServiceConnected consume it.
	 */
	private boolean playFirstPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Re-found by every updatePlayerUi and nulled in onStop, which also ends the progressUpdater
	 * chain.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Cached title view; playTrack and onStop null it, and a null value makes updatePlayerUi
	 * rewrite the title from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen check is delegated to the shared helper with the "material" argument.
		return sActivityHelper.isParentReachable(
				this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio128078_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Current phase of the time blink; each run of the blink runnable flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Track index to play once the service and playlist are ready; set from the launch intent only
	 * on a fresh launch, minus one when none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle state) {
		// Sets up controls and list, restores the info dialog and title state, and starts or
		// builds the playlist; binding and receivers wait for onStart.
		super.onCreate(state);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio128078_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated content keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			// The stub is replaced by the music controls layout, and View.NO_ID keeps the ids that
			// layout gives its views, which the findViewById calls below rely on.
			View stubContent = stub.inflate();
			if (stubContent == null) {
				// Cannot show music controls, hide view
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only if not yet cached; each found control sends its clicks to
		// onClick.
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
		ImageButton prevTrack = (ImageButton) findViewById(R.id.prev);
		if (prevTrack != null) {
			prevTrack.setOnClickListener(this);
		}
		ImageButton nextTrack = (ImageButton) findViewById(R.id.next);
		if (nextTrack != null) {
			nextTrack.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// setHasFixedSize tells the list that item changes do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (birdIndex == -1) {
			birdIndex = BirdCatalog.getIndex(this);
		}
		boolean trackInfoPending;
		// Restoring from a saved state: the keys read here must match those written in
		// onSaveInstanceState.
		if (state != null) {
			trackInfoPending = state
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = state.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) state
					.getParcelable("GettingTrackInfo");
			// A fetch that was running before recreation also counts as pending info, which makes
			// the playlist load below use a zero max age.
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state
					.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			// setTitleText stores statusText again as it shows the restored text.
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = state
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// The auto play extra is read only on a fresh launch, so recreation after rotation does
		// not restart playback.
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// If the manager is already loading or expanding, no new request is started; its result
		// reaches PlaylistManagerReceiver once onStart registers it.
		boolean loading = Audio128078_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio128078_track_types,
					R.array.Audio128078_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restore playlist asynchronously
				long delay = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(delay);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = "Audio128078/playlist_587042_591227_128078";
				// fromResources zips the files, titles, descriptions and types arrays into one
				// list; the arrays are expected to line up index by index.
				Playlist.PlaylistExpander builder2 = builder.fromResources(
						this,
						R.array.Audio128078_track_files,
						R.array.Audio128078_track_titles,
						R.array.Audio128078_track_descriptions,
						R.array.Audio128078_track_types);
				builder2.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
				// Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
				// last choice.
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.ownerClassName = getClass().getName();
				playlist = builder2.build();
				// With no service bound yet, refreshList only sets the adapter and scroll; auto
				// play waits for onServiceConnected.
				refreshList();
			}
		} else {
			// On a fresh launch during a load, expandability is computed here; on recreation the
			// restored value is kept.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio128078_track_types,
						R.array.Audio128078_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio128078_PlaylistManager.isExpanding(this)) {
				// Show refresh indeterminate progress if expanding playlist
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Minus one asks applyThemeColors to resolve the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Colours the controls: primary tint for play, pause, skip, title and times, secondary tint
	 * for shuffle and repeat. A tint of minus one means resolve from the toolbar theme; since
	 * minus one is also the int value of opaque white, passing that colour takes the theme path
	 * too.
	 */
	private void applyThemeColors(int tint) {
		if (tint == -1) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				// The primary colour changes only if the toolbar theme attribute resolves;
				// otherwise the field keeps its previous value.
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, themeId));
			}
		} else {
			tintColor = tint;
		}
		// The secondary colour defaults to the primary, and the theme's secondary text colour
		// replaces it, with tintColor passed as the base.
		secondaryTintColor = tintColor;
		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, themeId), tintColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(tintColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are painted with the secondary colour whatever their mode;
		// updateShuffleIcon and updateRepeatIcon recolour them by mode when called.
		ImageView indicatorShuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleIcon != null) {
			indicatorShuffleIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeatIcon != null) {
			indicatorRepeatIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
	}

	private int swatchColor;

	/**
	 * Called with the toolbar swatch; a colour of minus one leaves the controls' background as it
	 * is while the tint is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tint) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(tint);
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		// Binds the player, registers the three local receivers if not yet registered and
		// refreshes the controls; onStop undoes each step.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		// Binding is requested once; serviceBindRequested blocks a second request while the
		// connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Local broadcasts only reach receivers in this process through LocalBroadcastManager;
			// all five playback actions share one receiver.
			IntentFilter stateChanged = new IntentFilter("com.SelnoRen.FullKicauLovebird.broadcast.STATE_CHANGED");
			stateChanged.addAction("com.SelnoRen.FullKicauLovebird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChanged.addAction("com.SelnoRen.FullKicauLovebird.broadcast.POSITION_CHANGED");
			stateChanged.addAction("com.SelnoRen.FullKicauLovebird.broadcast.TRACK_CHANGED");
			stateChanged.addAction("com.SelnoRen.FullKicauLovebird.broadcast.ERROR");
			stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateChanged);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtone = new IntentFilter("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_SET");
			setRingtone.addAction("com.SelnoRen.FullKicauLovebird.SetRingtoneService.ERROR");
			setRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtone);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManager = new IntentFilter("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManager.addAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManager.addAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManager.addAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManager.addAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.ERROR");
			playlistManager.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManager);
			}
		}
		// The service is usually not connected yet, so this first pass shows the no-track state;
		// onServiceConnected refreshes again.
		updatePlayerUi();
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	@Override
	protected void onRestart() {
		// For an expandable playlist, returning to the activity re-expands it if it was last
		// expanded, or reloads it with the larger max age if it was saved; any other status does
		// nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio128078_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Reexpand playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload playlist
				loadPlaylist(86400000L);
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
		// The list position and current track are saved on every pause, so refreshList can scroll
		// back later.
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only if the manager is not already saving or expanding, so two
		// writes of the same file are not started.
		if (playlistExpandable && !Audio128078_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancels the cache sync pass; its loop stops at the next isCancelled check and no redraw
		// follows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The bind flags are reset so the next onStart binds again; audioService itself stays set
		// until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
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
		stopBlink();
		// Cached views are dropped so the next updatePlayerUi looks them up again; a null seekBar
		// also stops the progress updater.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so it does not deliver to a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so code can tell a rotation from a real exit until onPause
		// clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The item being fetched, the info texts and the dialog scroll are saved, so onCreate can
		// restore the info dialog or restart the fetch.
		if (gettingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown and its scroll view
		// exists; otherwise the last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription",
				trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the resource arrays and save it; the
		// manager answers with PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio128078_PlaylistManager.class);
		// The manager's current list is set to one built without fromResources, carrying only the
		// path, auto load mode, modes and owner class name.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.path = "Audio128078/playlist_587042_591227_128078";
		builder.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio128078_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio128078_track_files);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio128078_track_titles);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio128078_track_descriptions);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio128078_track_types);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128078_playlist.json");
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Started, not bound, so the expansion carries on independently of this activity.
		startService(intent);
		// Show refresh progress
		showRefreshProgress();
	}

	/**
	 * Puts the playlist into the list, restores the saved scroll position and runs a pending auto
	 * play when the service is ready.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
		if (recyclerAdapter == null) {
			// The first call creates the adapter; later calls only swap the playlist inside it.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio128078));
		} else {
			AudioListAdapter recyclerAdapter2 = (AudioListAdapter) recyclerAdapter;
			if (recyclerAdapter2 != null) {
				recyclerAdapter2.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The index saved by savePosition, defaulting to the first row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a bound service nothing is consumed, so the pending values remain for
		// onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped or paused on another list, so a
				// track already active from this list is not restarted. Example: autoPlayTrack 3
				// with the service paused on this list plays nothing, yet autoPlayTrack is still
				// reset to minus one.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request, return early with playFirstPending already false.
				if (!playFirstPending) {
					return;
				}
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	@Override
	public final void onRowClick(int rowIndex) {
		// Negative row indices are ignored.
		if (rowIndex < 0) {
			return;
		}
		playTrack(rowIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		// The playlist's current index is moved first even if no track is started below.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The track is looked up through the adapter at the same index; with a null track or no
		// service, no start intent is sent.
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((track != null) && (audioService != null)) {
			// The service gets this playlist from the start of the track, with auto resume off,
			// before the play intent carrying the index is started.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			service.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
			startService(service);
			// Clearing the cached title view makes updatePlayerUi write the new track's title
			// regardless of any status message.
			trackTitleView = null;
			// If not bound yet, binding with the play intent lets onServiceConnected refresh the
			// UI; otherwise the refresh happens now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file for shuffle and repeat, separate from getPreferences, which holds
		// the list position and current track.
		return getSharedPreferences("com.SelnoRen.FullKicauLovebird.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the activity's playlist, the icon and preferences, in that
		// order; commit writes synchronously.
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// An empty or null message shows no toast, which menu selections use.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Switching to SHUFFLE reshuffles the activity's list each time it is chosen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerList = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (playerList != null) {
			playerList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = false;
				if (playlist != null) {
					// If the service list already has the same order, for example because it is
					// the same instance adopted in onServiceConnected, it is not shuffled a second
					// time.
					shuffled = playerList.hasSameOrder(playlist);
				}
				if (!shuffled) {
					playerList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", which getShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing value reads as OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(name);
		}

		// The fallbacks run only when getPrefs returned null, since otherwise valueOf either
		// returned a constant or threw.
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing value reads as SEQUENTIAL; the later fallbacks follow the same rule as
			// getRepeatMode.
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(name);
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private void savePosition() {
		// Saves the first fully visible row, or 0 when none is fully visible, plus the player
		// state and current track; nothing is saved before the layout manager exists.
		int firstVisibleItem = -1;
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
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
		if (shareMenuEnabled) {
			// The share action is forced into the toolbar with its own icon.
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
		// The refresh item reference is kept only when the action is needed; a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries to match the stored modes each time the
		// menu opens.
		int checkedItem = 0;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				checkedItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(checkedItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
				switch (repeatMode) {
				case ALL_TRACKS:
					checkedItem = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					checkedItem = R.id.repeat_mode_single;
					break;
				default:
					checkedItem = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(checkedItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This action only shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// For the shuffle items handled stays false, so the base class also receives the
		// selection.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat entries act only while a playlist exists; without one the selection goes to the
		// base class.
		case R.id.repeat_mode_off:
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
		case R.id.refresh: {
			// The scroll position is saved before the list is rebuilt.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share: {
			String listen = "";
			// The share text comes from the service whenever it is active, whichever list it
			// plays, with a remote track's uri appended.
			boolean isPlayingCurrentPlaylist = (audioService != null)
					&& audioService.isActive();
			if (isPlayingCurrentPlaylist) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null) {
					if ((trackTitle.length() > 0)
							&& !trackTitle
									.equals(getString(R.string.no_track))) {
						listen = getString(R.string.listening_to, trackTitle);
					}
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.isRemote()) {
						if (listen.length() > 0) {
							listen += " ";
						}
						listen += item2.uri;
					}
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				listen = getShareText(playlist.getCurrentItem());
			}
			// With nothing to describe, the share text names the bird from birdIndex.
			if (listen.length() == 0) {
				listen = getString(R.string.listening_to,
						BirdCatalog.getName(this, birdIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listen);
			startActivity(shareIntent);
			handled = true;
		}
			break;
		default:
			break;
		}
		// Unhandled ids fall through to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service and a playlist that matches the service's playlist.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only when isNotGsmPhone returns true.
			if (ringtoneMenuEnabled && isNotGsmPhone()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index and the group id picks the action; an id of minus one goes
		// to the base class.
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			AudioItem payload;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Writing system settings must be allowed first; canWriteSettings is always
					// true below Android M, so older devices go straight to the storage permission
					// step.
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (shareTrackEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						payload = playlist.getItem(index);
						if (payload != null) {
							String listen = getShareText(payload);
							if (listen.length() == 0) {
								listen = getString(R.string.listening_to,
										BirdCatalog.getName(this, birdIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listen);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					payload = playlist.getItem(index);
					if (payload != null) {
						payload.type.isLiveStream();
						gettingTrackInfo = payload;
						// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
						// gettingTrackInfo.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					payload = playlist.getItem(index);
					if (payload != null) {
						if (payload.isDownloadable()
								&& !payload.type.isLiveStream()) {
							// Two separate request codes from IdGenerator keep the load and play
							// PendingIntents from being treated as the same one.
							int appCallerId = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = payload.title;
							Intent playTrack = new Intent("com.SelnoRen.FullKicauLovebird.audio.action.PLAY", null,
									this, AudioService.class);
							playTrack.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
							playTrack.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playTrack.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playTrack.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_MANAGER_PREFIX",
									Audio128078_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playTrack.putExtra("com.SelnoRen.FullKicauLovebird.extra.TITLE", title);
							}
							// The play intent carries a PendingIntent that reloads the saved
							// playlist file, plus the playlist id and manager prefix.
							Intent containerIntent = Audio128078_PlaylistManager.createLoadIntent(this,
									"Audio128078_playlist.json");
							playTrack.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), containerIntent, 0));
							PendingIntent nextIntent = PendingIntent.getService(this,
									appCallerId, playTrack, 0);
							// The download is handed the play PendingIntent to fire afterwards,
							// either through the bound cache service or by starting the service
							// with a download intent.
							if (nextIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(payload.uri,
											false, true, nextIntent);
								} else {
									// Service is not running, start
									// AudioCacheService to
									// download file and then start
									// AudioService
									Intent intent = new Intent(
											"com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI",
											payload.uri);
									intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", true);
									intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT",
											nextIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					payload = playlist.getItem(index);
					if (payload != null) {
						if (payload.isDownloadable()
								&& !payload.type.isLiveStream()) {
							// Downloadable non-stream items are sent to the cache service, through
							// the bound object or a started download intent with auto play off.
							if (audioCacheService != null) {
								// AudioCacheService is running, send cache/save
								// message to service
								audioCacheService.download(payload.uri);
							} else {
								// Service is not running, start
								// AudioCacheService to download file
								Intent intent = new Intent(
										"com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI",
										payload.uri);
								intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it the request is dropped.
					if (audioCacheService != null) {
						payload = playlist.getItem(index);
						if (payload != null) {
							audioCacheService.cancelDownload(payload.uri);
						}
					}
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
			case 16:
				// Pause is sent only when the row is the current track of the list the service is
				// playing.
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;
			// Rewind seeks to zero and clears the cached progress for the current track; for any
			// other row only the cached progress is reset, and only then is the list redrawn.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean stop = false;
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.setProgress(playlist.getUri(index), 0);
						}
						stop = true;
					} else {
						if ((audioCacheService != null)) {
							audioCacheService
									.setProgress(playlist.getUri(index), 0);
							stop = true;
						}
					}
					if (stop) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					payload = playlist.getItem(index);
					if (payload != null) {
						if (audioCacheService != null) {
							// Deleting goes through the bound cache service or, when it is not
							// bound, a started delete intent.
							audioCacheService.deleteCache(payload.uri);
						} else {
							Intent intent = new Intent(
									"com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI",
									payload.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
			return handled;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void setSoundWithPermission(int type, int index) {
		// The pending type and row are stored first so the rationale dialog and
		// onRequestPermissionsResult can finish the request.
		permissionRequest = type;
		permissionTrack = index;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write files to
				// external storage
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// The request code is permissionRequest, equal to the sound type, so
							// onRequestPermissionsResult maps 1, 2 and 3 back to sound types.
							ActivityCompat.requestPermissions(Audio128078.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling clears the pending request.
							permissionRequest = -1;
							permissionTrack = -1;
							break;
						}
					}
				};
				showPermissionRationale(prompt, listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequest = -1;
								permissionTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// We have permission
			switch (type) {
			// With permission granted, the group number maps to a RingtoneManager type and the
			// pending request is cleared.
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequest = -1;
			permissionTrack = -1;
		}
	}

	private void showPermissionRationale(String prompt,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and cancel share one listener that tells the buttons apart by which.
		new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int code,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission and reuse the stored row index; a denied
		// result does nothing.
		switch (code) {
		case 1: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted
				setSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted
				setSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted
				setSound(permissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(code, permissions, grantResults);
			break;
		}
		// The pending request is cleared for any code, including ones handed to the base class.
		permissionRequest = -1;
		permissionTrack = -1;
	}

	private void requestWriteSettings(int type, int index) {
		// Stores the pending request, then on OK opens the system screen that grants this package
		// permission to write settings, with request code 50 handled in onActivityResult.
		permissionRequest = type;
		permissionTrack = index;
		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SelnoRen.FullKicauLovebird"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					permissionRequest = -1;
					permissionTrack = -1;
					break;
				}
			}
		};
		showPermissionRationale(prompt, listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequest = -1;
						permissionTrack = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Below Android M no special permission is needed, so this returns true.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Clears the running fetch and the pending item, as a delivered result does.
	 */
	void clearTrackInfo() {
		loadTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * The info strings are set: new info opens scrolled to the top.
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

	// Shows the fetched info of an item in the track info dialog
	static void deliverTrackInfo(Audio128078 activity, AudioItem payload, FetchResult result) {
		activity.showTrackInfo(payload, result);
	}

	private void showTrackInfo(final AudioItem payload,
			final FetchResult result) {
		// Fetch state is cleared at once; the dialog swap is posted to the handler, which was
		// created on the activity's main thread.
		loadTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed so it is built anew next time, and
					// showingTrackInfo is set before showDialog(2) because onPrepareDialog(2)
					// fills the views only when it is true.
					removeDialog(3);
					setTrackInfo(payload, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(payload.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem payload, FetchResult result) {
		// FetchResult.empty() is compared by reference. Either a null result or that shared
		// instance shows only the item's own title.
		if ((result != null) && (result != FetchResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = payload.title
						+ lineSeparator + lineSeparator
						+ result.getSongTitle();
			} else {
				trackInfoTitle = payload.title;
			}
			// A non-zero status selects the online text; the block then lists current and unique
			// listeners, peak, maximum and bitrate, one per line.
			int messageId = (result.status != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			trackInfoShoutcast = new StringBuilder()
					.append(getString(messageId)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = payload.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so their sections stay hidden in the info
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = payload.description;
	}

	private boolean isNewUrl(String url) {
		// False for a null url or one equal to lastBadHtml.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 is the track info dialog; each creation inflates a new trackInfoView, and OK or
		// cancel clears showingTrackInfo.
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
					}).create();
		}
			break;
		// Dialog 3 is the indeterminate progress shown while info is fetched.
		case 3:
			ProgressDialog dlg3 = new ProgressDialog(this);
			dialog = dlg3;
			dlg3.setMessage(getString(R.string.getting_track_info));
			dlg3.setIndeterminate(true);
			dlg3.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog so it is created again
					// next time; with no task running, cancel only dismisses it.
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		// Each of the five sections shows its heading, line and text only when its string is
		// non-empty; the title falls back to the no-title text.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView2 = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView2 != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						textView2.setText(trackInfoTitle);
					} else {
						textView2.setText(getString(R.string.track_has_no_title));
					}
				}
				View separator2 = trackInfoView
						.findViewById(R.id.artist_heading);
				View separator3 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (separator2 != null) {
						separator2.setVisibility(View.VISIBLE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator2 != null) {
						separator2.setVisibility(View.GONE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				separator2 = trackInfoView.findViewById(R.id.album_heading);
				separator3 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (separator2 != null) {
						separator2.setVisibility(View.VISIBLE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator2 != null) {
						separator2.setVisibility(View.GONE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				separator2 = trackInfoView.findViewById(R.id.year_heading);
				separator3 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (separator2 != null) {
						separator2.setVisibility(View.VISIBLE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator2 != null) {
						separator2.setVisibility(View.GONE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				separator2 = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				separator3 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (separator2 != null) {
						separator2.setVisibility(View.VISIBLE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separator2 != null) {
						separator2.setVisibility(View.GONE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				separator2 = trackInfoView
						.findViewById(R.id.description_heading);
				separator3 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (separator2 != null) {
						separator2.setVisibility(View.VISIBLE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is reapplied after layout by posting to the
						// scroll view, and only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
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
					if (separator2 != null) {
						separator2.setVisibility(View.GONE);
					}
					if (separator3 != null) {
						separator3.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks the fetch by item type: live streams use MetadataFetcher unless isNewUrl
			// rejects the uri, assets read a file descriptor with LocalInfoTask, and anything else
			// uses HtmlFetchTask.
			AudioItem payload = gettingTrackInfo;
			if (payload != null) {
				if (payload.type.isLiveStream()) {
					if (isNewUrl(payload.uri)) {
						gettingTrackInfo = payload;
						Audio128078StreamInfoHandler streamHandler = new Audio128078StreamInfoHandler(
								this, payload);
						MetadataFetcher streamTask = new MetadataFetcher(streamHandler);
						loadTask = streamTask;
						streamTask.execute(new String[] { payload.uri });
					} else {
						// A rejected stream uri skips the network and shows the info dialog with
						// the empty result.
						showTrackInfo(payload, FetchResult.empty());
					}
				} else {
					gettingTrackInfo = payload;
					Audio128078TrackInfoHandler infoHandler = new Audio128078TrackInfoHandler(this,
							payload);
					if (payload.isAsset()) {
						LocalInfoTask localTask = new LocalInfoTask(infoHandler);
						loadTask = localTask;
						try {
							// The asset path is prefixed with the playlist folder when one is set;
							// example: folder "f" and uri "a.mp3" open "f/a.mp3". This step reads
							// playlist without a null check.
							String path = payload.uri;
							String folder = playlist.folder;
							if ((folder != null) && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							ex.printStackTrace();
							loadTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio128078AssetErrorRunnable(this,
										payload));
							}
						}
					} else {
						HtmlFetchTask fetcher = new HtmlFetchTask(infoHandler);
						loadTask = fetcher;
						fetcher.execute(new String[] { payload.uri });
					}
				}
			} else {
				if (handler != null) {
					// With no item to fetch, a runnable for the missing track is posted instead.
					handler.post(new Audio128078MissingTrackRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 50 returns from the write-settings screen; if writing is now allowed, the stored
		// request continues to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequest != -1) && (permissionTrack != -1)) {
					setSoundWithPermission(permissionRequest, permissionTrack);
				}
			} else {
				permissionRequest = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isNotGsmPhone() {
		TelephonyManager telephony = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when there is no telephony service or the phone type is anything but
		// PHONE_TYPE_NONE.
		return (telephony == null)
				|| (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setSound(int index, int type) {
		// Requires mounted external storage; live streams are refused for every sound type, and
		// ringtones when isNotGsmPhone returns false. Otherwise SetRingtoneService receives the
		// item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// We can read and write the media
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundType = getSoundTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundType),
								Toast.LENGTH_LONG).show();
					} else if (!isNotGsmPhone()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						// Ringtone on a device without a phone radio
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.SelnoRen.FullKicauLovebird.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundType), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			// Any type other than the three RingtoneManager types throws; the callers here only
			// pass those three.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private String getShareText(AudioItem payload) {
		// Builds "title (album, artist, year)" with only the non-empty parts in that order, adds
		// the uri for remote items and wraps it in the listening_to text. Example: title "Song"
		// with only artist "Bird" gives "Song (Bird)"; an item with no title uses its uri alone.
		String suffix = "";
		if (payload != null) {
			String title = payload.title;
			if ((title != null) && (title.length() > 0)) {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String album = payload.album;
				String artist = payload.artist;
				String year = payload.year;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}
				if (hasAlbum || hasArtist || hasYear) {
					String prefix;
					prefix = title + " (";
					if (hasAlbum) {
						prefix += album;
						if (hasArtist) {
							prefix += ", ";
							prefix += artist;
						}
						if (hasYear) {
							prefix += ", ";
							prefix += year;
						}
					} else if (hasArtist) {
						prefix += artist;
						if (hasYear) {
							prefix += ", ";
							prefix += year;
						}
					} else if (hasYear) {
						prefix += year;
					}
					prefix += ")";
					title = prefix;
				}
				if (payload.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += payload.uri;
				}
				suffix = title;
			} else {
				String filename = payload.uri;
				if ((filename != null) && (filename.length() > 0)) {
					suffix = payload.uri;
				}
			}
		}
		String listen = getString(R.string.listening_to, suffix);
		return listen;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist from the start and starts the play action at
			// the playlist's current index, or index 0 without a playlist.
			if (id == R.id.play) { // Play
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TRACK_INDEX", index);
					intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) { // Pause
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) { // Previous track
				// While this list plays, previous and next go to the service; otherwise only the
				// playlist's selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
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
			} else if (id == R.id.next) { // Next track
				if (isPlayingThisPlaylist()) {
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
			} else if (id == R.id.indicator_shuffle) { // Shuffle
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					String shuffleOnStr = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnStr);
				} else {
					String shuffleOffStr = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffStr);
				}
			} else if (id == R.id.indicator_repeat) { // Repeat
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
				// each step.
				switch (repeatMode) {
				case OFF:
					String repeatingSingleStr = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatingSingleStr);
					break;
				case ONE_TRACK:
					String repeatingAllStr = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatingAllStr);
					break;
				case ALL_TRACKS:
					String repeatOffStr = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, repeatOffStr);
					break;
				default:
					break;
				}
			}
		}
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu to apply.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// The flag is cleared as well so a deferred request does not show the spinner later.
		startProgressWhenReady = false;
	}

	private void updatePlayerUi() {
		// Rebuilds the controls from the service: enabled with duration, position and title while
		// this list plays, otherwise reset to zeros with the no_track title.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the view cache
					// was dropped or no status message is shown, so an error message stays
					// visible.
					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTitleText(trackTitle);
					}
					int track = audioService.getCurrentPosition();
					// A position or duration of minus one shows as 0:00.
					if (track != -1) {
						seekBar.setProgress(track);
						setCurrentTimeText(TimeFormat.format(track));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, the once-a-second progress updater is scheduled.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only while this list plays; the time label
						// follows the drag either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager loads the saved list file if it is not older than maxAge and answers with
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.LOAD", null, this,
				Audio128078_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128078_playlist.json");
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// Update is started in the receiver when the load completes
		startService(intent); // Async (broadcast receiver will be notified)
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.SAVE", null, this,
				Audio128078_PlaylistManager.class);
		intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", "Audio128078_playlist.json");
		// The playlist is handed to the manager through its static setter before the save intent
		// starts, since the intent carries only the file name.
		Audio128078_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent); // Async (broadcast receiver will be notified)
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The play button and pause button are shown one at a time, and pause is shown only if
		// this list is the one playing; example: true while another list plays still shows play.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon;
		shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// SHUFFLE keeps the current drawable and uses the primary tint; any other mode sets
			// the shuffle drawable with the secondary tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call replaces the first, so ALL_TRACKS shows with
				// tintColor.
				repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this,
						R.attr.colorPrimary));
				repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored.
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		// The time views are looked up once and then cached.
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)

	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy.
	 */
	private AudioService audioService;

	private void setTitleText(String statusText) {
		// statusText is recorded even when the title view cannot be found.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void stopBlink()

	{
		// Blinking stops only while the time view is cached; the view is then forced visible so it
		// does not stay hidden mid-blink.
		if (blinkController != null) {
			if (timeCurrentView != null) {
				blinkController.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void resetSeekBar() {
		// Resets the bar and time to zero without touching duration or title.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		// Reads both modes from preferences and redraws the two icons.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private boolean cacheFileExists(String fileName) {
		// False without a cache service or with a null or empty name; otherwise checks the path
		// the service gives for that name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the current track when the service plays the same list
	private void syncServicePlaylist(Playlist loaded) {
		if ((audioService != null) && (loaded != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// beginSync runs before the comparison of the service's list with the activity's.
				Playlist.beginSync();
				// When the service's list is not equal to the current one it must match the loaded
				// list, otherwise nothing is handed over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}
					// The service's index is used if it points at the service's current item;
					// otherwise the current item is searched in the loaded list, first as an item,
					// then by uri.
					int current = servicePlaylist.getCurrentIndex();
					if ((current == -1) || !AudioItem.areSame(servicePlaylist.getItem(current),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = loaded.indexOf(item);
							if (current == -1) {
								current = loaded.indexOfUri(item.uri);
							}
						} else {
							current = -1;
						}
					}
					// The index is applied only when isValidIndex accepts it, so a lookup of minus
					// one leaves the loaded list's own index.
					if (loaded.isValidIndex(current)) {
						loaded.setCurrentIndex(current);
					}
				}
				// The loaded list takes the service's playback state before it replaces the
				// service's list.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible; stopBlink ends the blink
	 * visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created with the activity, so posted runnables run on its main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and time every 1000 ms while playing and reschedules itself; the chain
	 * ends when the service or seek bar is null or playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				// A position of minus one is passed to the bar as is, while the label shows 0:00.
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
