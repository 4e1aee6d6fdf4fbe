/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reporting each
 * outcome as a local broadcast and storing progress in shared preferences. Callers send LOAD,
 * EXPAND, SAVE or CANCEL intents, and createLoadIntent builds a load request. Loading reads a
 * saved playlist file and rejects it when it is older than the allowed age. Expanding builds a
 * full playlist from the static current playlist plus four string-array resources, and can then
 * save it. A successful load or expand replaces the current playlist, and expand and save read it,
 * so they need a prior load or setCurrentPlaylist.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled by onHandleIntent on one worker thread, in order, while onCreate,
 * onStartCommand and onDestroy run on the main thread; the fields both threads touch are volatile.
 */
public class Audio128075_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller through the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last status passed to setStatus; broadcasts copy its name, and onDestroy reads it to decide
     * whether to cancel the file task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileTask = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never reset, so for the rest of this service instance later
     * load and expand requests in the queue report cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    private static final String ACTION_LOAD = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_EXPANDED = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADED = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.broadcast.ERROR";
    /**
     * The EXTRA_ keys use a shorter prefix without the Audio128075 segment, so unlike the ACTION_
     * and BROADCAST_ strings they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS";
    private static final String STATUS_PREF = "STATUS";

    /** Name of the shared preferences that hold the manager's status. */
    private static final String playerPrefs = "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager";

    public Audio128075_PlaylistManager() {
        super("Audio128075_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this manager, so results reach only receivers
        // registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the file task is not marked CANCELLED, so a save in progress can
        // finish; otherwise a loading or saving task is flagged for the worker to notice.
        if (status != PlaylistStatus.SAVING
                && fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
            fileTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here on the main thread, because onHandleIntent would reach it
            // only after all earlier queued work.
            if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (fileTask != null) fileTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                    if (expander != null) expander.cancel();
                    stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86,400,000 ms, which is 24 hours; createLoadIntent passes
                // 0, which turns the age check off in loadPlaylist.
                final long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is dropped and currentPlaylist is not replaced.
                    if (cancelled
                            || (fileTask != null && fileTask.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The playlist could not be loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadPlaylist has set status, for example to STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist as template, expansion fails with ERROR_EXPANDING and
                // an error broadcast that carries no filename or id.
                final Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    Playlist playlist = null;
                    // Captured before expanding, so error broadcasts still carry the template's id
                    // when expansion yields no playlist.
                    final String playlistId = playlistTemplate.id;
                    // All four resource ids come from the intent and default to 0; each names a
                    // string array, and the four arrays go to expand together.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set to true and a filename other than
                    // the empty string; savePlaylist still applies its own null and empty checks.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                    } else if (playlistTemplate != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistTemplate.id,
                                    playlistTemplate.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The template's shuffle, repeat, auto-load and owner settings are
                                // copied, so the expanded playlist keeps them.
                                expander.shuffleMode = playlistTemplate.shuffleMode;
                                expander.repeatMode = playlistTemplate.repeatMode;
                                expander.autoLoadMode = playlistTemplate.autoLoadMode;
                                expander.ownerClassName = playlistTemplate.ownerClassName;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancel flag is checked first, so an expansion cancelled by
                    // CANCEL or onDestroy reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING, and a failed save arrives as a separate
                        // error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current when this intent is handled, including
                // the result of any load or expand queued before it.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // Returns a playlist only when the file loaded and is fresh. Every other outcome returns
        // null with the reason in status, except a cancelled load, which keeps LOADING for
        // onHandleIntent to replace.
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // Check the age of the saved file.
                    final long ageInMillis
                            = (now - fileTask.timestamp);
                    // A max age of 0 or less disables the check. Otherwise a future timestamp
                    // (negative age) or one older than the limit is stale: with the 24-hour
                    // default, a file saved 90,000,000 ms ago is over 86,400,000 and is rejected.
                    if (maxAgeInMillis > 0
                            && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                        // The file is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!fileTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again for the EXPAND path, and while it holds, onDestroy does not mark
            // this file task CANCELLED.
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);

                // Success returns here; an IOException falls through to the ERROR_SAVING status
                // and the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        // The field serves broadcasts within this instance, while the preference lets getStatus
        // read the status from any context even after the service stops; commit writes before
        // setStatus returns.
        status = s;
        SharedPreferences preferences = getSharedPreferences(
                playerPrefs, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name must match a PlaylistStatus
     * constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                playerPrefs, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These helpers read the stored status rather than the running service, so they report the
     * last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio128075_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read when the broadcast is built, so callers set the status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return "com.SelnoRen.FullKicauLovebird.Audio128075.PlaylistManager.";
    }
}
