/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps one static current playlist and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through getStatus and the is... helpers without binding to the service.
 * LOAD reads a file through Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist
 * from four string-array resources and may then save it, and SAVE writes the current playlist. A
 * CANCEL intent is handled in onStartCommand on the main thread before it is queued, so it can
 * flag and cancel the file store or expander that the worker thread is using, and the worker
 * checks those flags after each long step.
 */
package com.SelnoRen.FullKicauLovebird;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio239289_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError also copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it to drop their
     * result.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file store of the load or save in progress so the main thread can mark it
     * cancelled; each load and save replaces it.
     */
    private volatile Playlist.PlaylistFile fileStore;
    /**
     * Holds the expander of the expansion in progress so onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so no intent may be handled before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is being killed, cancel any operations on the file store if we are not in the middle of
        // saving.  If we are in the middle of saving, the file store is left as is.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

        // Cancel any playlist expander operations.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job that is already running; by the time the worker dequeues it, its branch in
        // onHandleIntent does nothing.
        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel any file load/save operations.
            if (fileStore != null)
                fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

            // Cancel any playlist expansion operations.
            if (expander != null)
                expander.cancel();

            // Stop the service.
            stopSelf();
        }

        // The base class still queues every intent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return "com.SelnoRen.FullKicauLovebird.Audio239289.PlaylistManager.";
    }

    /**
     * Request actions matched in onHandleIntent.
     */
    public static class Actions {
        public static final String LOAD = getActionPrefix() + "action.LOAD";
        public static final String EXPAND = getActionPrefix() + "action.EXPAND";
        public static final String SAVE = getActionPrefix() + "action.SAVE";
        public static final String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    /**
     * ERROR carries STATUS plus FILENAME or PLAYLIST_ID when those are known.
     */
    public static class BroadcastActions {
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    /**
     * FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID are array resource
     * IDs read with getStringArray; STATUS carries a PlaylistStatus name.
     */
    public static class Extras {
        public static final String FILENAME = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String FILES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String STATUS = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS";
        public static final String PLAYLIST_ID = "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID";
    }

    public Audio239289_PlaylistManager() {
        super("Audio239289_PlaylistManager");
    }

    /**
     * Runs on the single worker thread, so a second request waits until this one returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the action passed it by the intent.
        if (intent != null) {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the name of the file containing the serialized playlist and determine the maximum allowable
                // age of the file.
                String fileName = intent.getStringExtra(Extras.FILENAME);
                // When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null name leaves FILENAME out of the ERROR broadcast, because broadcastError
                // only adds non-null values.
                if (fileName == null || "".equals(fileName)) {
                    // Return because we cannot load a playlist without a file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // A cancel can arrive on the main thread while loadPlaylist runs; any of these
                // three flags discards the result even when the load succeeded.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                if (playlist != null) {
                    // The playlist was loaded.  Broadcast a message indicating success.
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BroadcastActions.PLAYLIST_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        messageIntent.putExtra(Extras.FILENAME, fileName);
                        messageIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    // The playlist could not be loaded; the status tells why.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS holds what loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    messageIntent.putExtra(Extras.STATUS, status.name());
                    messageIntent.putExtra(Extras.FILENAME, fileName);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The local copy shadows the static field, so the whole expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Audio239289_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;

                if (currentPlaylist == null) {
                    // If there is no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                currentPlaylistId = currentPlaylist.id;

                Resources resources;
                // Each resource ID falls back to 0 when its extra is missing.
                int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(Extras.FILENAME);
                // A null name passes this test, because "".equals(null) is false; savePlaylist
                // later rejects it with ERROR_SAVING.
                boolean save = !"".equals(fileName) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before the expander existed is caught here and produces no
                // playlist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    // Get the resources for this application.  If we can't get them then we abort.
                    resources = getResources();
                    if (resources != null) {
                        // Instantiate a playlist expander object.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                        if (expander != null) {
                            // Create arrays of file names, track titles, track descriptions and track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Set any values that need to be transferred.
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.autoLoadMode = currentPlaylist.autoLoadMode;
                            expander.ownerClassName = currentPlaylist.ownerClassName;

                            playlist = expander.expand(files, trackTitles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand or build discards whatever was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is stored before AudioService is notified and before the broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service that the playlist was expanded.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BroadcastActions.PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the static current playlist, so a later
                        // SAVE writes it.
                        Audio239289_PlaylistManager.currentPlaylist = playlist;
                        messageIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }

                    // If we need to serialize the playlist to disk when expansion completes, do so.
                    if (save)
                        savePlaylist(playlist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (Actions.SAVE.equals(action)) {
                // SAVE writes whatever the static current playlist holds; a null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Actions.CANCEL.equals(action)) {
                // Cancel has been called.  Too late now, we've already started executing!
            }
        }
    }

    /**
     * Returns a playlist only when the status ends FRESH; otherwise returns null with STALE,
     * NOT_FOUND or ERROR_LOADING, and after a cancel the status is left at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Create an instance of the file store class.
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // Load the playlist file.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // We've been asked to cancel the operation or we ran into an error.  Return null in both cases.
                    if (!fileStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // If the playlist file is older than what we consider allowable, assume it is stale and do not bother
                // loading it.
                long age = now - fileStore.timestamp;
                // A negative age means a timestamp in the future, which also counts as outside.
                // With maxAge 86,400,000 and a file two days old, age is 172,800,000, so the
                // status is STALE; with maxAge 0, as createLoadIntent sends, the check is skipped
                // and a file of any age loads.
                boolean outsideMaxAge = age < 0L || age > maxAge;
                if (maxAge > 0 && outsideMaxAge) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service that the playlist was loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty name sets ERROR_SAVING and sends ERROR without touching
     * the file store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create and load a new playlist file store.
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null)
                return;

            try {
                fileStore.save(this, filename);
                // SAVED is stored only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction(BroadcastActions.PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(Extras.FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * The field is updated first so a following broadcastError reports this status; commit writes
     * synchronously, so getStatus called elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio239289.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
     * a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio239289.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the stored status rather than the field, so any component can call them
     * with its own context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Actions.LOAD, null, context, Audio239289_PlaylistManager.class);
        loadIntent.putExtra(Extras.FILENAME, filename);
        // A max age of 0 disables the staleness check, because loadPlaylist tests age only when
        // maxAge > 0.
        loadIntent.putExtra(Extras.MAX_AGE_MILLISECS, 0 * 60 * 60 * 1000L);

        return loadIntent;
    }

    /**
     * STATUS comes from the current field, so callers set the status before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BroadcastActions.ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

        messageIntent.putExtra(Extras.STATUS, status.name());
        if (fileName != null)
            messageIntent.putExtra(Extras.FILENAME, fileName);

        if (playlistId != null)
            messageIntent.putExtra(Extras.PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(messageIntent);
    }
}
