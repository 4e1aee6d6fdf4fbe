/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and picks the work from the incoming intent's action. Cancel intents are caught in
 * onStartCommand before they are queued, so they can flag the loader and expander while a job is
 * still running. onHandleIntent sends the other actions to loadPlaylist, to the resource-driven
 * expander, or to savePlaylist. Each step records its status through setStatus, both in a volatile
 * field and in shared preferences, so other components can poll it with the static getStatus
 * helpers, and outcomes go out as local broadcasts. The static currentPlaylist is shared state:
 * expand and save read it, and successful load and expand broadcasts replace it.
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

public class Audio243146_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, but extras use the shorter EXTRA_PREFIX, so keys
     * must come from these constants and not be rebuilt by hand.
     */
    private static final String ACTION_PREFIX = "com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.SelnoRen.FullKicauLovebird.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcasts sent back to listeners; the not-loaded and error broadcasts also carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used when a load intent has no max-age extra;
     * createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcaster;

    private static final String CLASS_NAME = Audio243146_PlaylistManager.class.getSimpleName();

    private static final String PREFS_NAME = "com.SelnoRen.FullKicauLovebird.Audio243146.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status; other components read the persisted copy through
     * getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current job's loader and expander are kept in fields so onStartCommand and onDestroy,
     * which run on the main thread, can cancel work that onHandleIntent is doing on the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not reset anywhere here, so any later load or expand on this
     * instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; it is the input to expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public Audio243146_PlaylistManager() {
        super(CLASS_NAME);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; otherwise a load or save
        // that is still running is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is handled here because onHandleIntent handles intents in order and would only
        // see this one after the current job ends; setting the flag and cancelling the loader and
        // expander lets the running job stop early.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null)
            return;

        final String action = intent.getAction();

        // A missing or empty filename fails at once; otherwise the result is judged after loading,
        // and cancellation wins over success, so a playlist loaded just before a cancel is thrown
        // away.
        if(ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if(filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation can be signalled by the flag, the loader, or an expander left over from
            // an earlier expand on this instance.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if(playlist != null) {
                broadcastLoaded(playlist, filename);
            }
            else {
                // Reached for stale, not-found and read-error cases; loadPlaylist has already set
                // which one, and the broadcast carries it.
                broadcastNotLoaded(filename);
            }
        }
        else if(ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from four string-array resources whose IDs arrive as extras,
            // and copies the current playlist's id, folder and modes onto it.
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String playlistID = null;
            final Playlist expandedPlaylist;
            int filesResID;
            int titlesResID;
            int descriptionsResID;
            int trackTypesResID;
            String filename;
            boolean saveAfterExpanding;
            if(playlist != null) {
                playlistID = playlist.id;
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "". A null filename still passes
                // this test, so the playlist is expanded and reported, then savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            } else {
                // Without a current playlist there is nothing to expand.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }
            if(cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist.id);
                expandedPlaylist = null;
            } else if(playlist != null) {
                final Resources res = getResources();
                if(res != null) {
                    // The expander is stored in the field before expand runs, so a cancel that
                    // arrives during expansion can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if(expander != null) {
                        final String[] files = res.getStringArray(filesResID);
                        final String[] titles = res.getStringArray(titlesResID);
                        final String[] descriptions = res.getStringArray(descriptionsResID);
                        final String[] trackTypes = res.getStringArray(trackTypesResID);
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.autoLoadMode = playlist.autoLoadMode;
                        expander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
            // A cancelled expander wins over any result it built.
            if(expander != null && expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistID);
            }
            else if(expandedPlaylist != null) {
                // EXPANDED is set and broadcast before the optional save, so listeners get the
                // expanded playlist even if saving fails; the save then moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist, playlist.id);
                if(saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistID);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment, which may be null and is then
            // reported as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
            ;
        }
    }

    /**
     * Returns the playlist only when the file is fresh; every other outcome returns null and
     * leaves the reason in the status: ERROR_LOADING, NOT_FOUND or STALE. A cancelled load returns
     * null without changing the status, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(this.loader != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                final boolean isFresh;
                long ageMillisecs;
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(!loader.isCancelled())
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with the one-day default, a file stamped 25 hours earlier has an age of
                // 90,000,000 ms and is stale. A negative age, from a future timestamp, is also
                // stale, unless maxAge is 0 or less, which accepts any age.
                ageMillisecs = currentTimeMillis - loader.timestamp;
                if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    isFresh = true;
                else
                    isFresh = false;
                if(!isFresh) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    // Only fresh files are turned into a Playlist and passed to AudioService.
                    playlist = loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e1) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses a new PlaylistFile and stores it in the loader field, so a cancel intent reaches this
     * save. A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if(this.loader == null)
                return;
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The enum name is written with a synchronous commit, so other components see the new status
     * through getStatus as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has ever been stored; otherwise returns the last persisted
     * value, which stays in place after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load intent; the max age of 0 makes loadPlaylist accept the file no
     * matter how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio243146_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* Broadcast methods */

    private void broadcastLoaded(Playlist playlist, String filename) {
        if(playlist != null) {

            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing replaces currentPlaylist, so a later expand or save works on this
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist, String playlistID) {
        if(playlist != null) {

            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes currentPlaylist, so a following save writes the
            // expanded version.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist ID are added only when they are known, so receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other components build or match action names without copying the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
