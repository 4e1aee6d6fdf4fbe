/*
 * IntentService that looks up the map registered under the FILENAME extra in AudioCacheService,
 * writes it with save and broadcasts SAVED or ERROR together with the filename. It enters the
 * foreground in onCreate through a static helper that AudioCacheUpdater also uses.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a name to the file of that name, in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.SelnoRen.FullKicauLovebird.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache service in the foreground on the download cache's channel. */
    static void startForeground(Service service) {
        // The builder uses the channel id "audio_cache"; this method does not create that channel.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .build();
        // The notification id is a resource id, so both cache services that call this helper share
        // one notification.
        service.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A name with no registered map is reported as ERROR and the file is left untouched.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A write failure is only printed, and result stays ERROR.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.SelnoRen.FullKicauLovebird.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
