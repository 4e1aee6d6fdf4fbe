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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread. That is why the fields both sides touch are volatile.
 */
public class Audio128078_PlaylistManager extends IntentService {
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance. An IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * @return The currently active playlist. Will be null until a playlist has
     *      been loaded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    public static String getActionPrefix() {
      return "com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.";
    }

    /**
     * Creates an intent for a service action to load the given file into a
     * {@link com.SelnoRen.FullKicauLovebird.Playlist}.
     *
     * @param context The calling context
     * @param filename The file with which to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio128078_PlaylistManager.class);
        intent.setAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.LOAD");
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
        // A 'max age' of 0 millisec disables the staleness check, so the stored
        //  playlist is accepted whatever its age.
        intent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public Audio128078_PlaylistManager() {
        super("Audio128078_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're in the middle of loading (not saving at the time), cancel
        if(status != PlaylistStatus.SAVING) {
            if(loadTask != null)
                if((loadTask.isLoading()) || (loadTask.isSaving()))
                    loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // Cancel any expansion that is still going on
        if(expandTask != null)
            if((expandTask.isPending())
                || (expandTask.isRunning()))
                expandTask.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because an intent queued for onHandleIntent
        // would only run after the current job has finished.
        if((intent != null) && ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Nothing resets this flag, so it stays true for every later intent that this instance
            // handles.
            cancelled = true;
            if(loadTask != null)
                loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if(expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
                // The default is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
                long maxAge = intent.getLongExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the error broadcast's extras.
                    broadcastError(filename, null);
                    return;
                }
                // Load the playlist from the given file, but only if it is
                // fresh (no older than the 'max age' EXTRA value, one day by
                // default).
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked only after loading, so a load that finishes during a
                // cancel is thrown away and currentPlaylist keeps its old value.
                if((cancelled)
                    || ((loadTask != null) && (loadTask.isCancelled()))
                    || ((expandTask != null) && (expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if(playlist != null) {
                    if((playlist != null)) {
                        // Broadcast a message to notify listeners that the
                        //  playlist has been loaded
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getCurrentPlaylist() see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four ids must be supplied. The default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int playlistFilesId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTypesId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a null filename passes here; savePlaylist then ends
                // in ERROR_SAVING.
                boolean saveOnExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(playlist != null) {
                    // Expand the playlist from the string array resources
                    Resources res = this.getResources();
                    if (res != null) {
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expandTask != null) {
                            String[] files = res.getStringArray(playlistFilesId);
                            String[] titles = res.getStringArray(playlistTitlesId);
                            String[] descriptions = res.getStringArray(playlistDescId);
                            String[] types = res.getStringArray(playlistTypesId);
                            expandTask.shuffleMode = playlist.shuffleMode;
                            expandTask.repeatMode = playlist.repeatMode;
                            expandTask.autoLoadMode = playlist.autoLoadMode;
                            expandTask.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expandTask.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                if((expandTask != null) && (expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast a message to notify listeners that the
                    //  playlist has been expanded
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting so receivers see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Optionally, save the expanded playlist to the file named
                    //  in the request.
                    if(saveOnExpanding) {
                        // Returning here leaves the final status as SAVED or ERROR_SAVING, not
                        // EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.action.CANCEL".equals(action)) {
                // Note that this isn't handled in this method, but in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file. Returns null if it couldn't be
     * loaded or is older than the given max age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnValue = null;

        loadTask = new Playlist.PlaylistFile();
        if(loadTask == null)
            return null;

        try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            if ((loadTask.isCancelled()) || (loadTask.hasFailed())) {
                if (!loadTask.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long age = now - loadTask.timestamp;
            // Provide the playlist only if it ain't too old.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                setStatus(PlaylistStatus.STALE);
            else{
                returnValue = loadTask.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // This runs before onHandleIntent checks for cancellation, so the service is told
                // about a playlist that may then be dropped.
                AudioService.onPlaylistLoaded(returnValue);
            }
        } catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch, because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return returnValue;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null)
            || (filename == null)
            || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the EXPAND path calls this with the status at EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // Reuses loadTask so that onDestroy and CANCEL reach the running save through the same
        // field.
        loadTask = new Playlist.PlaylistFile(playlist);
        if(loadTask == null) {
            return;
        }

        try {
            loadTask.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast a message to notify listeners that the playlist
            //  has been saved
            Intent broadcastIntent;
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            return;
        } catch(IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that it can be read back with getStatus().
        SharedPreferences prefs = getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called right after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * @param ctx The calling context
     * @return The value of the 'status' flag as last stored by the playlist
     *         manager, or UNKNOWN if none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
            "com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager",
             Context.MODE_PRIVATE);
        // If the process dies mid-job, the stored LOADING, EXPANDING or SAVING stays until the
        // next setStatus, and the is...() helpers keep reporting it.
        if(prefs != null)
            if(prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * @param ctx The calling context
     * @return True if the playlist manager is currently expanding a playlist, false
     *         otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param ctx The calling context
     * @return True if the playlist manager is currently loading or expanding a playlist,
     *         false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param ctx The calling context
     * @return True if the playlist manager is currently saving or expanding a playlist,
     *         false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The STATUS extra is the last status set, so callers must call setStatus before this. Null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a message to notify listeners of the error
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.SelnoRen.FullKicauLovebird.Audio128078.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcastIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
