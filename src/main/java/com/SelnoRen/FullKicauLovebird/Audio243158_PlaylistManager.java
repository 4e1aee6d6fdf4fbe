/*
 * Runs as an IntentService worker that loads, expands and saves playlists on its background
 * thread, one intent at a time, and reports each outcome through local broadcasts. LOAD reads a
 * file through Playlist.PlaylistFile and checks how old it is. EXPAND builds a fuller playlist
 * from four string-array resources with Playlist.PlaylistExpander, and SAVE writes out the current
 * playlist. The static currentPlaylist carries a loaded playlist into a later EXPAND or SAVE, so a
 * successful LOAD or a call to setCurrentPlaylist must come first. Every status change goes both
 * to a field and to private shared preferences, where other components read it through the static
 * query methods.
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

/**
 * Load, expand and save playlists
 */
public class Audio243158_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * setCurrentPlaylist; the worker replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy() reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, before expansion
     * starts and after a load returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so a cancel reaches only the most recent file object.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Held here only so the main thread can cancel an expansion that is running on the worker
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Broadcast actions are built from this prefix; for example, errors go out as the prefix
     * followed by "broadcast.ERROR".
     */
    public static String getPrefix()
    {
        return "com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.";
    }
    
    /**
     * Lets other code choose the playlist that EXPAND and SAVE act on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    public Audio243158_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio243158_PlaylistManager");
    }

    // Called when created. This method is called before onStartCommand().
    @Override 
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path needs this manager, and intents are handled only after onCreate()
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called when destroyed.
    @Override
    public void onDestroy()
    {
        // Unless we are saving, cancel a playlist file that is still being
        // read or written, and stop any expansion still in progress.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        
        // Unlike the file, an expansion is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    // Called each time the service is started by an intent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent can be null when the system restarts the service.
        if (intent != null)
        {
            final String action = intent.getAction();

            // Handle these actions here so they can be processed immediately.
            if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.CANCEL".equals(action))
            {
                // If we are loading, then cancel that:
                cancelled = true;
                
                // The worker checks isCancelled() on this object after load() returns, so setting
                // the state here turns a finished load into a cancelled one.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // Stopping the service runs onDestroy(), where IntentService quits its looper, so
                // intents still queued behind the current one are dropped.
                this.stopSelf();
            }
        }
        
        // Passing the intent to super queues it for onHandleIntent(), which also receives CANCEL
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Runs on the single worker thread and handles intents strictly in the order they arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            Playlist playlist = null;
            
            if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the limit defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms. createLoadIntent passes 0 instead, which turns off the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                
                // A null or empty filename is reported as ERROR_LOADING without touching any file.
                if (filename != null && ! "".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                    
                // A cancel from any of three sources wins over a successful load. The playlist is
                // then dropped even though loadPlaylist() may already have passed it to
                // AudioService.onPlaylistLoaded().
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist changes only on this success path, so a failed or
                        // stale load leaves the earlier one in place.
                        currentPlaylist = playlist;

                        broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist and broadcast a confirmation.

                Playlist unexpandedPlaylist = currentPlaylist;

                // This is null when no load has succeeded and setCurrentPlaylist was never called;
                // the result is then ERROR_EXPANDING with neither a filename nor an id.
                if (unexpandedPlaylist != null)
                {
                    final String errorPlaylistId = unexpandedPlaylist.id;

                    // Expand the playlist and broadcast an expanded
                    // confirmation. Also save the expanded playlist if
                    // the SAVE_AFTER_EXPANDING extra is true:
                    int filesResId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // A missing filename is null, and "".equals(null) is false, so the save flag
                    // is still read; savePlaylist() then rejects the null name and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived earlier stops the work before the expander is even
                    // created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        playlist = null;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        final Resources resources = this.getResources();

                        if (resources != null)
                        {
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;

                            // The expander is kept in a field so that CANCEL and onDestroy() can
                            // stop it while expand() runs.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);

                            if (expander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The modes and owner are copied across so that the expanded
                                // playlist keeps the settings of the one it replaces.
                                expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                expander.repeatMode = unexpandedPlaylist.repeatMode;
                                expander.autoLoadMode = unexpandedPlaylist.autoLoadMode;
                                expander.ownerClassName = unexpandedPlaylist.ownerClassName;

                                // expand() returns a builder, and build() produces the new
                                // playlist that takes the place of the unexpanded one.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked only after expand() returns, so a cancelled
                    // expansion is never published even if it produced a result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is told about the new playlist before any listener receives
                        // the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist =
                                    playlist;
                            
                            broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME");
                // This local copy shadows the static field and is read once, when this SAVE is
                // handled.
                Playlist currentPlaylist = Audio243158_PlaylistManager.currentPlaylist;
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.CANCEL".equals(action))
            {
                // The cancel action is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, is not cancelled and is fresh. Otherwise it
     * returns null and leaves the reason in status: ERROR_LOADING, STALE or NOT_FOUND, or the
     * status unchanged when the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        
        playlistFile = new Playlist.PlaylistFile();
        
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                final long timeNowMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled file leaves the status unchanged and returns null; a failed one sets
                // ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // cancelled or could not open the file.
                    if (!playlistFile.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long fileTimeMillisecs = playlistFile.timestamp;
                    long fileAgeMillisecs = timeNowMillisecs - fileTimeMillisecs;

                    // With the one-day limit, a file saved 25 hours ago has an age of 90,000,000
                    // ms, which exceeds 86,400,000 and gives STALE. A timestamp in the future
                    // makes the age negative and is also stale. A limit of 0 or less skips the
                    // check entirely.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String filename)
    {
        if (currentPlaylist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(currentPlaylist);
            
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from reaching the error tail below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    /**
     * The status is written both to the field, for this instance, and to preferences, for other
     * components. commit() writes synchronously, so a getStatus() call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored name back
     * to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Callers can use this to see whether the playlist file may be changing while a save or
     * expansion is still in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sets the maximum age to 0, so a load started from this intent accepts the file however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent("com.SelnoRen.FullKicauLovebird.Audio243158.PlaylistManager.action.LOAD", null, context, Audio243158_PlaylistManager.class);
        loadIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return loadIntent;
    }
    
    /**
     * The status name comes from the field rather than a parameter, so every caller sets the
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }
    
}
