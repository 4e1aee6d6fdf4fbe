/*
 * IntentService that reads the FILENAME extra, loads that cache map on its worker thread and
 * registers it with AudioCacheService. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR, echoing the filename and the MERGE_AND_DELETE flag (false when
 * absent) for the receiver.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its file in the app's files and registers it with
 * {@link AudioCacheService#putCacheMap} under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.SelnoRen.FullKicauLovebird.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // When load throws, putCacheMap is skipped, so nothing is registered under the name.
            // FileNotFoundException is caught first because it is a subclass of IOException.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, since an intent matches a filter
        // only when the filter contains every category the intent carries.
        Intent broadcast = new Intent("com.SelnoRen.FullKicauLovebird.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
