/*
 * Runs as an Android service that owns the in-memory audio cache map for the current cache file,
 * starts downloads of audio URLs into that cache, and hands the loading and saving of cache maps
 * to separate loader and saver services. Requests arrive as onStartCommand actions or as direct
 * calls through the binder. Results come back as local broadcasts to four inner receivers, which
 * update item states, the pending-URL set and the active-download counter, then re-broadcast
 * AudioCache events to the rest of the app. Cache maps pass between services through a static,
 * filename-keyed map, while lastChangeTime against lastSaveTime decides whether a save is needed.
 * savingFile and loadingFile act as single-slot guards that keep the same file from being saved or
 * loaded twice at once.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//
// Purpose:
//  AudioCacheService - Host service for application audio caching operations.
//
// Description:
//  AudioCacheService is a Service that downloads audio files into the
//  cache and has the cache maps loaded and saved by separate services.
//
// see also:
//  AudioCacheLoader
//  AudioCacheSaver
//  AudioCacheMap
//
public class AudioCacheService
    extends Service
    implements PlaylistHelper
{
    /**
     * Filename of the cache the service is working on; empty means none chosen yet, which
     * setCurrentFile treats as the first switch. It is stamped on download and cancel intents so
     * the receivers can tell whether a result still belongs to the current cache.
     */
    private String currentFile = "";
    /**
     * Filename the saver service is writing; startSaver skips a second save of the same name while
     * it is set, and the saver receiver resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Filename the loader service is reading; startLoader skips a repeat request for it, and the
     * loader receiver resets it to "" when that load finishes, is cancelled or fails.
     */
    private String loadingFile;
    /**
     * File to load once the running save finishes; each saver result starts the loader for it and
     * clears it, and startLoader clears it when that file is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Stamped on every item status change and after each load; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime, not from the time SAVED arrives, so changes made while a save was
     * running still count as unsaved. Example: save starts at 1000, a status change at 1500, SAVED
     * at 2000; lastSaveTime becomes 1000, which is below 1500, so isChanged stays true.
     */
    private long lastSaveTime;
    /**
     * This holds the time the running save was started.
     */
    private long saveStartTime;
    /**
     * Keys of downloads started here or reported as DOWNLOADING that have not yet finished.
     * Created lazily by addPending and set back to null once the last key is removed.
     * startDownload uses it to reject a second request for the same URL.
     */
    private Set<String> pendingUrls;
    /**
     * Count of downloads started by startDownload; each finishing broadcast for a pending key
     * decrements it, and when it reaches zero the receivers clamp it to 0, flush the cache and
     * leave the foreground.
     */
    private int activeDownloads;
    /**
     * Static, so every instance in the process and the loader and saver services can look up an
     * AudioCacheMap by filename without packing it into an intent. Created lazily by putCacheMap;
     * ConcurrentHashMap allows gets and puts from different threads without extra locking.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Turns an AudioCacheMap delete result into a DELETED broadcast or an ERROR broadcast carrying
     * a message. It is attached to each map this service adopts.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener ()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean succeeded)
        {
            // On success the broadcast carries both the key and the file path that was removed.
            if (succeeded)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFile; switchCache and the loader receiver replace it, and onDestroy sets
     * it to null, which is why the public accessors check for null. Java runs field initializers
     * top to bottom, so deleteCallback above is already set here; cacheStatusListener below is not
     * yet, and onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Optional extra listener; when non-null it hears each status change after the broadcast has
     * gone out.
     */
    private StatusListener statusListener;
    /**
     * Installed on every map this service adopts. Each status change stamps lastChangeTime, so
     * that isChanged reports unsaved work, then goes out as a STATUS_CHANGE broadcast carrying the
     * state name and the key.
     */
    private PlaylistHelper.StatusListener cacheStatusListener = new PlaylistHelper.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent stateIntent =  new Intent();
            stateIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.STATUS_CHANGE");
            stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name, so receivers rebuild it with
            // CacheState.valueOf.
            stateIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.STATUS", state.name());
            stateIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILE", key);
            localBroadcastManager.sendBroadcast(stateIntent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Used to repost the download notification with progress under the same id that
     * startForeground used.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the one ongoing notification rather than
     * creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every incoming and outgoing broadcast of this service goes through it, so
     * none leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * These receiver fields are non-null only while registered; onCreate registers each one only
     * if it is null, and onDestroy unregisters it and nulls it again.
     */
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService()
    {
    }

    /**
     * Starts a save of currentFile only when something changed after the last completed save had
     * started. Called when the last active download finishes and from onDestroy.
     */
    private void flushIfChanged()
    {
        if (isChanged())
        {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves the current cacheMap under the given name, which may differ from currentFile, as in
     * the SAVE_CACHE action.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * The saver receives only the filename, so the map is first published in the static cacheMaps
     * under that name for the saver to look up. saveStartTime is recorded here so that a later
     * SAVED sets lastSaveTime to the moment the save began. ContextCompat uses
     * startForegroundService on API 26+ and startService below that.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            // A save already running for this name makes the call a no-op, not a queued save. A
            // different name replaces savingFile, so the older save's results no longer match and
            // the saver receiver ignores them.
            if (!filename.equals(savingFile))
            {
                Intent saveCache = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cache);
                saveCache.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveCache);
            }
        }
    }

    /**
     * Asks the loader service to read a cache file; the outcome returns through
     * AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR for the same
     * filename.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // A repeated request for the file already being loaded is dropped until the loader
            // receiver resets loadingFile.
            if (!filename.equals(loadingFile))
            {
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadCache);
                // A file that was waiting for a save to finish no longer needs to wait once it is
                // loaded directly.
                if (filename.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

    /**
     * A null cache removes the entry for that name; a null or empty filename does nothing.
     * Existing entries are overwritten.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(filename, cache);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set, so the loader receiver
     * merges the in-memory items into it and removes the device file. The filename must not be
     * null. Nothing is requested for the current file or for one already flagged in preferences.
     */
    public final void loadCacheIfMissing(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            // The notfound_ flag is written by markNotFound, both when a merge-load finds no file
            // and after a merge succeeds, so after either outcome this method does not request
            // that filename again.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // Example: currentFile is "a"; loadCacheIfMissing("b") with no flag set starts a
            // merge-load of "b", while loadCacheIfMissing("a") does nothing.
            if (!notFound && !filename.equals(currentFile))
            {
                // load the cache items and delete the
                // associated cache file on the device.
                Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME", filename);
                loadCache.putExtra("com.SelnoRen.FullKicauLovebird.extra.MERGE_AND_DELETE", true);
                startService(loadCache);
            }
        }
    }

    /**
     * Makes filename the current cache. If no map is registered under it: with load false a fresh
     * empty map replaces cacheMap; with load true the existing cacheMap and its items are kept.
     * Either way the map is registered under filename and the loader is started to fill it. If a
     * map is registered, it is adopted and rewired, and with load true the old cacheMap's items
     * are merged into it first. currentFile is updated last in both paths.
     */
    private void switchCache(String filename, boolean load)
    {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null)
        {
            // A fresh map is made when load is false, so the old file's items do not leak into the
            // new one, or when there is no map at all.
            if (!load || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            // Registering before loading lets a later switchCache or loader result for this name
            // find this map instead of creating another.
            AudioCacheService.putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            // A map taken from the static store may still carry callbacks from an earlier
            // instance; rewiring points its deletes and status changes at this service.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;

            // Merging is skipped when both references are the same map, so a map is never merged
            // into itself.
            if (load && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);

            cacheMap = newCache;
        }
        currentFile = filename;
    }

    /**
     * Switches to another cache file; filename must not be null and an empty one is ignored.
     * Example: with currentFile "" the first call keeps the in-memory items and loads "b" into
     * them. With currentFile "a", calling with "b" registers the map under "a", starts saving "a",
     * then switches to "b" with a fresh or stored map. Calling with "a" again does nothing.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (!filename.equals(currentFile))
                {
                    if (currentFile == null || currentFile.length() <= 0)
                    {
                        switchCache(filename, true);
                        return;
                    }
                    // This must come before switchCache, which reassigns cacheMap; the saver then
                    // finds the old file's map under the old name.
                    AudioCacheService.putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                }
                else
                {
                    return;
                }
            }
            // Reached when switching from one non-empty file to another, or when there is no map
            // yet; load is false, so the old items stay with the old file.
            switchCache(filename, false);
        }
    }

    private boolean isChanged()
    {
        // Both fields start at 0, so nothing counts as changed until a status change or load
        // stamps lastChangeTime.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Creates the set on first use; receivers set it back to null when it empties.
     */
    private void addPending(String key)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }

    final boolean isPending(String key)
    {
        // False for a null key or when nothing is pending.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Plain download with no overwrite and no autoplay; returns the same result as startDownload.
     */
    public final boolean download(String key)
    {
        return startDownload(key, false, false, null);
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. Ongoing with
     * only-alert-once, so repeated progress posts do not sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when it is already cached and its file exists,
     * or when a download was started. Returns false when there is no map, the key is null or
     * empty, or caching is disabled. Only the started-download path enters the foreground and
     * bumps activeDownloads.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A second request for a URL still in flight reports success without starting anything.
        if (!isPending(key))
        {
            if (cacheMap != null && key != null && key.length() > 0)
            {
                // If the map marks the key cached but the file is gone, the code falls through and
                // downloads it again to a newly generated path.
                if (!overwrite && cacheMap.isCached(key))
                {
                    String path = cacheMap.getFilePath(key);
                    File cacheFile = new File(path);
                    if (cacheFile.exists())
                    {
                        // The state is reset to READY so listeners see a settled item;
                        // ALREADY_IN_CACHE tells callers the path they can use directly.
                        cacheMap.setItemState(key, CacheItem.CacheState.READY);
                        Intent alreadyIntent =  new Intent();
                        alreadyIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", key);
                        alreadyIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(alreadyIntent);
                        return true;
                    }
                }

                // With caching disabled, a key that is not already cached gets no download and
                // false is returned.
                if (CachePolicy.isCacheEnabled())
                {
                    // Setting QUEUED fires the status listener, which also stamps lastChangeTime,
                    // so the new entry is saved by a later flush.
                    cacheMap.setItemState(key, CacheItem.CacheState.QUEUED);
                    File dir = new File(cacheMap.getCacheDirectory());
                    // The cache directory is created before the downloader writes into it; mkdirs
                    // does nothing if it already exists.
                    dir.mkdirs();
                    String cacheFilePath = cacheMap.generateFilePath(key);
                    // The path is recorded in the map before the downloader starts, so getFilePath
                    // returns the destination while the download runs.
                    cacheMap.setFilePath(key, cacheFilePath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH", cacheMap.getFilePath(key));
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file it was started for; if the user
                    // switches files meanwhile, FileDownloaderReceiver routes the result to the
                    // updater instead.
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.OVERWRITE", overwrite);

                    ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
                    unacceptableMimetypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.SelnoRen.FullKicauLovebird.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
                    // Content text starts empty; PROGRESS broadcasts later fill in the file's base
                    // name and a progress bar.
                    Notification notif = getNotificationBuilder().setContentText("").build();
                    // Each increment here is matched by one decrement in a receiver when this
                    // key's download finishes, is cancelled or fails.
                    ++activeDownloads;
                    // Foreground is started for every download started here. It ends only through
                    // stopForeground in the receivers, once activeDownloads reaches zero.
                    startForeground(R.id.audio_download_notification, notif);
                    startService(downloadIntent);
                    // Marked pending only after the downloader has been started; isPending then
                    // blocks duplicates until a receiver removes the key.
                    addPending(key);
                    return true;
                }
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Only sends a cancel when the item is QUEUED or DOWNLOADING; pendingUrls, activeDownloads and
     * foreground are cleaned up later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null)
        {
            if (key != null && key.length() > 0)
            {
                CacheItem.CacheState state = cacheMap.getItemState(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent cancelDownload = new Intent("com.SelnoRen.FullKicauLovebird.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelDownload.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", key);
                    cancelDownload.putExtra("com.SelnoRen.FullKicauLovebird.extra.TIMESTAMP", System.currentTimeMillis());
                    // Carries currentFile so the CANCELLED result can be matched to this cache.
                    cancelDownload.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(cancelDownload);
                }
            }
        }
    }

    /**
     * Returns true once the key is cached and caching is enabled, whether the file exists, the
     * path is empty or the deletion is still running; the real outcome is reported through
     * FileDeleteTask's callback as a DELETED or ERROR broadcast. Returns false for a missing map,
     * empty key, disabled cache or uncached key.
     */
    public final boolean deleteCache(final String key)
    {
        boolean result = false;

        if (cacheMap != null)
        {
            if (key != null && key.length() > 0 && CachePolicy.isCacheEnabled())
            {
                if (cacheMap.isCached(key))
                {
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0)
                    {
                        if (new File(path).exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                            {
                                @Override
                                public final void onResult(boolean result)
                                {
                                    if (result)
                                    {
                                        // The item stays tracked but is marked not saved and
                                        // READY, so a later startDownload fetches it again.
                                        cacheMap.setSaved(key, false);
                                        cacheMap.setItemState(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else
                        {
                            // missing
                            cacheMap.setSaved(key, false);
                            // The file is already gone, so the entry is reset the same way but no
                            // broadcast is sent.
                            cacheMap.setItemState(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Each accessor below delegates to cacheMap and, when it is null, as after onDestroy, returns
     * a neutral value: an empty item, false or "".
     */
    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Setters below do nothing when there is no map; setStatus and markSaved can fire the status
     * listener and so mark the cache changed.
     */
    public final void markSaved(String key, boolean value)
    {
        if (cacheMap != null)
        {
            cacheMap.setSaved(key, value);
        }
    }

    public final void setProgress(String key, int currentProgress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, currentProgress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemState(key, state);
        }
    }

    public final String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Runs once per service instance before any start or bind request. It sets up the broadcast
     * manager and notification channel, makes sure a real map with the status listener is in
     * place, and registers the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26; the builder's "audio_cache" channel id is
        // ignored below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download notifications stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.DEFAULT is treated as a placeholder and replaced, so the service never
        // writes into that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // The field initializer runs before cacheStatusListener is assigned, so the listener must
        // be attached here.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // Receives every downloader event; the CATEGORY_DEFAULT added below matches the
            // category each broadcast here sets.
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the guard at registration means no save is treated as running for a
                // newly created service.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is treated as running at start.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Results of AudioCacheUpdater, which records downloads into cache files other than
            // the current one.
            IntentFilter filter = new IntentFilter("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action, which must be present because action.equals is called
     * directly. START and SET_ITEM only make sure the service is started. START_NOT_STICKY means
     * the system does not recreate the service after killing it unless new intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.SelnoRen.FullKicauLovebird.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.SelnoRen.FullKicauLovebird.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if that is empty too,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 700 skips the
            // save; without the flag it always saves.
            if (!onlyIfChanged || isChanged())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.SelnoRen.FullKicauLovebird.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
            // Same fallback as for saving; startLoader drops empty names and repeats of the file
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals("com.SelnoRen.FullKicauLovebird.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.SelnoRen.FullKicauLovebird.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false);
            // Optional; it is only attached to the download when present and is sent after the
            // download completes if AUTOPLAY is set.
            PendingIntent autoplayIntent  = intent.getParcelableExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.SelnoRen.FullKicauLovebird.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
            // The result of deleteCache is not used here; callers learn the outcome from the
            // DELETED or ERROR broadcast.
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Clients get a ServiceBinder built around this instance and call the public methods on it
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a half-torn-down service. The
     * flush runs while cacheMap is still set, since it hands that map to the saver. Only after
     * that are the map's callbacks cut and the reference dropped.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before cacheMap is cleared; the saver finds the map through cacheMaps, where
        // startSaver stores it.
        flushIfChanged();

        if (cacheMap != null)
        {
            // The map may live on in the static cacheMaps; clearing its callbacks keeps it from
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Each broadcast helper below adds CATEGORY_DEFAULT and uses the same extra keys as the rest
     * of the service, so listeners can use one filter per action.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", fromUri);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", uri);
        deleteIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when the failure has no
     * key or message.
     */
    final void broadcastError()
    {
        Intent errorIntent =  new Intent();
        errorIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Error tied to one key, carrying a message for display.
     */
    final void broadcastErrorFor(String key, String message)
    {
        Intent errorIntent =  new Intent();
        errorIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Writes the notfound_ flag to the same preferences file that loadCacheIfMissing reads. apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: merge requests
     * from loadCacheIfMissing, and normal loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.MERGE_AND_DELETE", false);

                    // Merge mode adopts the loaded map, merges the current in-memory items into
                    // it, registers it under currentFile, deletes the loaded file from the device,
                    // flags it in preferences and drops its static entry.
                    if (mergeAndDelete)
                    {
                        boolean success = false;
                        // Merge the in-memory cache into the loaded one
                        // and delete the cache file on the device.
                        if (filename != null && filename.length() > 0)
                        {
                            // A merge result for the current file is dropped without a broadcast.
                            if (!filename.equals(currentFile))
                            {
                                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                                if (map != null)
                                {
                                    // The loaded map still points at the loader's setup; rewiring
                                    // makes its deletes and status changes report here.
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = cacheStatusListener;

                                    if (map != cacheMap && cacheMap != null)
                                    {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    // Registered under currentFile, so the next save of
                                    // currentFile writes the merged contents.
                                    AudioCacheService.putCacheMap(currentFile, cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the loaded cache file is stored.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        // The deletion outcome is not acted on; the file's
                                        // contents already live on in the merged map.
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onResult(boolean result) {

                                            }
                                        });
                                        task.execute(path);
                                    }

                                    // Flagged so that loadCacheIfMissing does not merge this file
                                    // again.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    {
                                        // The entry under the old filename is no longer needed
                                        // once its items moved under currentFile.
                                        cacheMaps.remove(filename);
                                    }

                                    success = true;
                                }
                            }
                            else
                            {
                                return;
                            }
                        }

                        if (success)
                        {
                            // Stamping a change makes isChanged true, so the next flush saves the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A normal load applies only if its file is still current; a result for a
                        // file switched away from is dropped.
                        if (filename.equals(currentFile))
                        {
                            // Adopts the map registered under this name and, with load true,
                            // merges the previous cacheMap into it if they differ.
                            switchCache(filename, true);

                            if (filename.equals(pendingFile))
                                pendingFile = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                // Cancellation matters only for the load being tracked; stale ones are ignored.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge request is not an error, only flagged; for a normal
                // load of the tracked file it is reported as a generic error.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.MERGE_AND_DELETE", false);
                // Errors during merge requests are ignored; only the tracked normal load reports
                // one.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts each of SAVED, CANCELLED and ERROR only when its filename matches savingFile, so
     * results of a replaced save are dropped. In all three cases it clears savingFile and then
     * loads pendingFile if one was waiting.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Uses the start time, not now; see lastSaveTime for the worked example.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // The waiting load starts only after savingFile has been cleared.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader events to the cache. An event is accepted when its download was tagged
     * with currentFile or when the current map already tracks the URI. For accepted events tied to
     * a pending key, it handles the activeDownloads and foreground bookkeeping.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started for another cache file or carries no filename.
            boolean isCurrentCache = filename != null && filename.equals(currentFile);

            if ("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Also marks the key pending, which covers downloads this instance did not
                    // start, but activeDownloads is not increased for them.
                    if (isCurrentCache || cacheMap.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH");
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.isTracked(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH");
                        // Marked saved before the state change, so the status listener fires with
                        // the item already recorded as saved.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent is fired only after the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false))
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore)
                                {

                                }
                            }
                        }

                        // Captured before the key is removed below, since isPending would report
                        // false afterwards.
                        boolean wasActive = isCurrentCache || isPending(fromUri);

                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started makes activeDownloads 2; the first
                        // DOWNLOADED brings it to 1 and the notification stays; the second brings
                        // it to 0, flushes the cache and stopForeground(true) removes the
                        // notification.
                        if (wasActive)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belonged to a cache file that is not loaded, so its record is
                    // handed to AudioCacheUpdater, which writes it into that file. This requires a
                    // non-empty filename, URI and path.
                    if (!isCurrentCache)
                    {
                        // update the other saved audio cache
                        String toPath = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent =  new Intent("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies the downloader's extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the updater's own filename, key and path
                            // extras.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only updates the notification; item states are not touched here.
                String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.isTracked(fromUri))
                    {
                        // update the notification
                        long progress = intent.getLongExtra("com.SelnoRen.FullKicauLovebird.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.SelnoRen.FullKicauLovebird.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.TO_PATH");
                        // Example: "/files/cache/abc.mp3" gives "abc.mp3"; a path using only
                        // backslashes, "dir\\b.mp3", gives "b.mp3"; a path with no separator is
                        // used whole.
                        String basename = "";
                        if (path != null)
                        {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                                basename = path.substring(pos + 1);
                            else
                                basename = path;
                        }
                        Notification notif = getNotificationBuilder()
                            .setContentText(basename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Reposts under the same id that startForeground used, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.isTracked(fromUri))
                    {
                        // The item's state records the cancellation even when this instance did
                        // not start the download.
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.CANCELLED);

                        // The counter only moves for downloads it counted or for the current
                        // cache, mirroring the DOWNLOADED path.
                        if (isCurrentCache || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.isTracked(fromUri))
                    {
                        // A message from the downloader is forwarded with the key; without one a
                        // generic error goes out.
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent =  new Intent();
                            errorIntent.setAction("com.SelnoRen.FullKicauLovebird.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.SelnoRen.FullKicauLovebird.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Same bookkeeping as for cancellation: drop the key, decrement, and at
                        // zero flush and leave the foreground.
                        if (isCurrentCache || isPending(fromUri))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of writing a download into a cache file other than the current one. When the
     * key was pending here, it also finishes the activeDownloads and foreground bookkeeping.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.PATH");

                    // Fires the autoplay PendingIntent once the other cache file has been updated;
                    // a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY", false))
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.SelnoRen.FullKicauLovebird.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore)
                            {

                            }
                        }
                    }

                    // The key is pending only if this instance started or saw the download, so
                    // only then is the counter decremented.
                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Even without pending state the download is announced, so listeners still
                        // learn the file's path.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update sends no broadcast; only the counters and foreground
                    // state are settled.
                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.SelnoRen.FullKicauLovebird.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A failed update is likewise not reported; pending bookkeeping is settled as
                    // for cancellation.
                    boolean wasPending = isPending(key);
                    if (wasPending)
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
