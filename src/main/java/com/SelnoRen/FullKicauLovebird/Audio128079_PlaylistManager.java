/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a stored
 * playlist file, builds an expanded playlist from string-array resources, or saves a playlist to a
 * file. Results go out as local broadcasts whose actions start with BROADCAST_PREFIX. Each step's
 * status is kept in a field and also written to SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper. The static currentPlaylist is set by LOAD and EXPAND and read
 * by EXPAND and SAVE, so a playlist must be loaded before it can be expanded or saved. CANCEL is
 * handled on the main thread in onStartCommand, ahead of the queue.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.SelnoRen.FullKicauLovebird.Playlist.PlaylistExpander;
import com.SelnoRen.FullKicauLovebird.Playlist.PlaylistFile;
import com.SelnoRen.FullKicauLovebird.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio128079_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.";

	/**
	 * Gives other classes the prefix of this service's request actions. Extras use a different
	 * prefix, without the Audio128079 segment.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME";
	// extras with resource IDs must be of type int
	private static final String EXTRA_FILES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// extras with time values must be of type long to work with e.g. System.currentTimeMillis()
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager localBroadcastManager;
	private static final String BROADCAST_PREFIX = "com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager.broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.SelnoRen.FullKicauLovebird.Audio128079.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;

	// the playlist most recently loaded or expanded by this service
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio128079_PlaylistManager() {
		super("Audio128079_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store in the middle of a save is left alone while status is SAVING. Otherwise a
		// loading or saving store is marked cancelled, as is a pending or running expander.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = PlaylistFileState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs before the CANCEL intent is queued, so the worker thread sees the flag
				// while an earlier request is still running.
				cancelled = true;
				if (playlistStore != null) { playlistStore.state = PlaylistFileState.CANCELLED; }
				if (playlistBuilder != null) { playlistBuilder.cancel(); }
				stopSelf();
			}
		}
		// The intent is still queued for onHandleIntent, including CANCEL, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				// The status is written before any work starts, so isLoadingOrExpanding reports
				// true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				// createLoadIntent always passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A null or empty name stops with ERROR_LOADING before any PlaylistFile is
				// created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);

				// Cancellation is checked after loading, whatever the load returned, so a
				// cancelled request sends only an error broadcast with CANCELLED_LOADING.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Here status holds STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist, and
				// receivers tell these cases apart through EXTRA_STATUS.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcast);
				} else {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so a receiver that
						// calls getCurrentPlaylist sees the playlist that was just loaded.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// a playlist must already have been loaded by this service
				final Playlist basePlaylist = getCurrentPlaylist();
				String playlistId = null;

				// With no loaded playlist this stops with ERROR_EXPANDING, and the broadcast
				// carries neither a file name nor an id.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
				}

				// Any missing resource-ID extra defaults to 0, and that value is passed straight
				// to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int TitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a name that is not empty. A null name passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// An earlier CANCEL skips the build, so playlist stays null from here on.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new expander is kept in a field so that onStartCommand and onDestroy
						// can cancel it while expand runs.
						playlistBuilder = new PlaylistExpander(basePlaylist.id, basePlaylist.folder);
						playlist = null;
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] types = resources.getStringArray(typesResId);
							final String[] titles = resources.getStringArray(TitlesResId);
							final String[] descriptions = resources.getStringArray(DescriptionsResId);
							// the expanded list inherits the source etc of the basePlaylist
							playlistBuilder.shuffleMode = basePlaylist.shuffleMode;
							playlistBuilder.repeatMode = basePlaylist.repeatMode;
							playlistBuilder.autoLoadMode = basePlaylist.autoLoadMode;
							playlistBuilder.ownerClassName = basePlaylist.ownerClassName;
							// expand takes titles and descriptions before types, which is not the
							// order in which the arrays are read above.
							playlist = playlistBuilder.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// This catches a cancel that arrived while expand was running; it reports the base
				// playlist's id.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As with LOAD, the static playlist is updated before
						// ACTION_PLAYLIST_EXPANDED is sent.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					// The save reuses the EXPAND request's file name. The status then moves from
					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and a second broadcast
					// follows.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// a playlist must already have been loaded or expanded by this service
				final Playlist playlist = getCurrentPlaylist();
				// A missing name or no current playlist makes savePlaylist report ERROR_SAVING.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/*
	 * Returns the stored playlist if it is not older than maxAgeMillis (no age limit if maxAgeMillis <= 0),
	 * otherwise null; the outcome is recorded in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		// A fresh store is made for every load and kept in a field so that the cancel paths can
		// mark it.
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so the age counts from the start of the load.
				final long loadTime = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long playlistAge = (loadTime - playlistStore.timestamp);
					// The playlist is stale if its age is negative or above the limit. Example:
					// with the limit at 86,400,000 and a save 90,000,000 ms before loadTime, it is
					// STALE. A timestamp later than loadTime also counts as stale.
					if (!(maxAgeMillis <= 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
						// saved in the future or too long ago
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is converted and passed to AudioService; a stale
						// one is never returned.
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistFile. Success ends with SAVED and
	 * ACTION_PLAYLIST_SAVED; bad input or an IOException ends with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The store is replaced before writing, so a later cancel targets this save and not an
		// earlier load.
		playlistStore = new PlaylistFile(playlist);
		if (playlistStore == null) return;
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the in-memory status and writes its enum name under PREF_STATUS. commit writes
	 * synchronously, so a later getStatus reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final String prefsName = PREFS_NAME;
		SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String prefsName = PREFS_NAME;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other helpers, this reads only the last persisted status, so a request that ended
	 * with an error or cancel status reports false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// creates an intent that starts this service to load the given playlist file
	static Intent createLoadIntent(Context context, String fileName) {
		// The intent names this class explicitly, so it starts this service with ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio128079_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		long maxAgeMillis = 0;
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	/**
	 * Sends ACTION_ERROR with the current status name. The file name and playlist id are added
	 * only when they are not null, so receivers must allow for either one being missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

}
