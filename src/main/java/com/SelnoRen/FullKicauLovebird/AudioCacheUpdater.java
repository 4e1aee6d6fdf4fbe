/*
 * IntentService that records a finished download (PATH, saved, DOWNLOADED) for KEY in the map
 * named by AUDIO_CACHE_FILENAME and writes that map back to its file. It broadcasts SAVED or ERROR
 * with every extra of the request copied.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than the service's current one, and saves
 * that map, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.SelnoRen.FullKicauLovebird.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // The registered map is used when there is one, so the change lands in the object
            // other code reads. Otherwise the file is loaded, and a missing file starts an empty
            // map; neither of those is registered.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setFilePath keeps only the file name. Each of the three setters notifies the map's
            // status listener, if it has one.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setSaved(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            // Also runs for a newly created map, which creates the file.
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.SelnoRen.FullKicauLovebird.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers see the same KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
