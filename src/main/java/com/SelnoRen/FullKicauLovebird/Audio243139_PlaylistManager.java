/*
 * Runs playlist jobs in the background: each LOAD, EXPAND or SAVE intent is handled in turn on the
 * IntentService worker thread, and outcomes are announced by local broadcasts (loaded, not loaded,
 * expanded, saved or error). The static sharedPlaylist ties the jobs together: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so one of those or setSharedPlaylist must
 * come first. Each step records its status both in the volatile field and in SharedPreferences,
 * where readStatus and the is* helpers read it from other components. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker is still busy; the worker checks those flags after loading and around expanding.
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

public class Audio243139_PlaylistManager extends IntentService {
    /**
     * The playlist that EXPAND and SAVE work on; it is static so it outlives a single service
     * instance and can be handed over through the package-level getter and setter.
     */
    private static Playlist sharedPlaylist;

    /**
     * Also copied into every error and not-loaded broadcast, so receivers learn why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // volatile to ensure that the latest status is used
    /**
     * Replaced by each load and each save; kept in a field so the main thread (onStartCommand,
     * onDestroy) can mark the current one cancelled while the worker is inside it.
     */
    private volatile Playlist.PlaylistFile loader; // volatile to ensure current loader used
    private volatile Playlist.PlaylistExpander expander; // volatile to ensure current expander used
    /**
     * Set only by a CANCEL intent on the main thread; the worker reads it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager; // for broadcasting playlist and error, if any

    /**
     * Lets other code supply the playlist before sending EXPAND or SAVE, since neither takes the
     * playlist itself from the intent.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audio243139_PlaylistManager() {
        super("Audio243139_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained in onCreate, before any intent is handled, because every result and error path
        // sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, either after its queue drains or after CANCEL calls stopSelf;
     * an active load is marked cancelled unless a save is in progress, and a running or pending
     * expansion is cancelled so the worker can finish early.
     */
    @Override
    public void onDestroy() {
        // Avoid cancelling SAVE before it finishes
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isLoading() || loader.isSaving())) {
                // Cancellation is just a state change on the loader; the worker sees it through
                // isCancelled when load returns.
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Called on the main thread for each startService before the intent is queued, so CANCEL takes
     * effect at once instead of waiting behind a running LOAD or EXPAND.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // Every intent, CANCEL included, is still passed on and queued; CANCEL then reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time, and chooses the job by the intent's action;
     * unknown actions and null intents are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio243139_PlaylistManager.EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent
                // sends 0, which turns the age check off.
                long maxAge = intent.getLongExtra(Audio243139_PlaylistManager.EXTRA_MAX_AGE, 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for stale, missing, unreadable or cancelled files; the reason is
                // left in status.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancelled while loading
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio243139_PlaylistManager.PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver can fetch the
                        // playlist with getSharedPlaylist; the broadcast itself carries only the
                        // filename and id.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast that no usable playlist has been loaded
                    Intent broadcastIntent = new Intent();
                    // The status here is whatever loadPlaylist left, e.g. STALE or NOT_FOUND,
                    // which lets receivers tell a stale file from a missing one.
                    broadcastIntent.setAction(Audio243139_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion uses the same source even if the
                // shared field is replaced meanwhile.
                Playlist playlist = sharedPlaylist;

                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // All four array ids are required: a missing extra gives 0, which
                // Resources.getStringArray rejects with Resources.NotFoundException.
                int hrefsResId = intent.getIntExtra(Audio243139_PlaylistManager.EXTRA_HREFS_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio243139_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int listenpageUrlsResId = intent.getIntExtra(Audio243139_PlaylistManager.EXTRA_LISTENPAGE_URLS_RES_ID, 0);
                int tracktypesResId = intent.getIntExtra(Audio243139_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio243139_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns saving off here; savePlaylist itself also rejects null
                // or empty names with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Audio243139_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist expandedPlaylist = null;

                // A CANCEL that arrived before this point skips the expansion entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Kept in the field so CANCEL or onDestroy can cancel it while expand
                        // runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] hrefs = res.getStringArray(hrefsResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] listenpageUrls = res.getStringArray(listenpageUrlsResId);
                            String[] tracktypes = res.getStringArray(tracktypesResId);

                            // Playback modes and owner are copied from the source so the built
                            // playlist keeps them.
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.autoLoadMode = playlist.autoLoadMode;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander.expand(hrefs, titles, listenpageUrls, tracktypes).build();
                        }
                    }
                }

                // A cancellation during expand wins over any result, so a partly built playlist is
                // never published.
                if ((expander != null) && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; then the expanded playlist replaces
                    // sharedPlaylist, so a later SAVE without a new LOAD saves the expanded
                    // version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio243139_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs synchronously on this worker thread after the EXPANDED
                        // broadcast and sends its own SAVED or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio243139_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only if loading was neither cancelled nor failed and the file is fresh.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
     * unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before load so age counts from the start of the load; e.g. with
                // maxAgeMillis 86400000 and a file timestamp 3600000 ms earlier, age 3600000 is
                // within range and the file is FRESH.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation no status is set here, leaving LOADING; the caller detects the
                // cancel through isCancelled.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // A timestamp later than now gives a negative age, which counts as STALE
                        // unless the check is off.
                        if ((maxAgeMillis <= 0) /* Do not check if maxAgeMillis <= 0 */ || ((age >= 0) && (age <= maxAgeMillis))) {
                            playlist = loader.toPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here, before the caller checks for
                            // cancellation or broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        } else
                            updateStatus(PlaylistStatus.STALE);
                    } else
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is its subclass; in
                // the other order this clause could not compile.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure path (null playlist, null or empty filename, IOException from save) falls
     * through to ERROR_SAVING and an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            updateStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while saving; onDestroy leaves it alone because status is
            // SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            try {
                if (loader == null)
                    return;

                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio243139_PlaylistManager.PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Needed to skip the error status and broadcast below after a successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the in-memory status and persists it with commit, which writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; the stored value survives the service
     * instance, so it reflects the last status written by any run.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager", MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            newStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return newStatus;
    }

    /**
     * These helpers compare the persisted status only, so they report the last recorded step, not
     * whether a worker is alive.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * MAX_AGE 0 disables the freshness check, so any successfully read file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio243139_PlaylistManager.class);
        intent.putExtra(Audio243139_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio243139_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The current status is always included so receivers can tell errors from cancellations;
     * filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio243139_PlaylistManager.PLAYLIST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(Audio243139_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the action names and broadcast actions; the extra keys use a separate literal
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.SelnoRen.FullKicauLovebird.Audio243139.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_HREFS_RES_ID =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_LISTENPAGE_URLS_RES_ID =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Package-visible so receivers can read the id from LOADED, EXPANDED and ERROR broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.SelnoRen.FullKicauLovebird.PlaylistManager.extra.STATUS";
    /**
     * Broadcast that no valid local Playlist could be loaded
     */
    static final String PLAYLIST_NOT_LOADED_ACTION =
            Audio243139_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast that a valid local Playlist has been loaded
     */
    static final String PLAYLIST_LOADED_ACTION =
            Audio243139_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast that a Playlist has been saved locally
     */
    private static final String PLAYLIST_SAVED_ACTION =
            Audio243139_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast that a Playlist has been expanded
     */
    static final String PLAYLIST_EXPANDED_ACTION =
            Audio243139_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast an error during PlaylistManager's operation
     */
    static final String PLAYLIST_ERROR_ACTION =
            Audio243139_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
}
