/*
 * Runs on the IntentService worker thread, one intent at a time. Extras give the track, its asset
 * folder and the sound type; the track is opened from assets or over the network. From API 29 the
 * media store creates the file in the type's folder; before that the file is written to public
 * external storage and then inserted. The resulting content URI becomes the type's default sound,
 * and a local broadcast reports success or carries the error message.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the external storage
 * folder for that type through the media store and makes it the default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra name and broadcast action starts with this prefix, so senders and receivers must
     * use the same strings.
     */
    private static final String PREFIX = "com.SelnoRen.FullKicauLovebird.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone. Any value other than alarm or notification also
        // gets the ringtones folder, but the type itself is passed on unchanged.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The name is the part after the last slash. A uri with no slash is used whole, since
        // lastIndexOf gives -1 and substring starts at 0; for example music/a.mp3 gives a.mp3.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        Intent result;
        try {
            // An asset path is joined to the folder unless the folder is null or empty.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Exactly one of these three flags is true for the three known types, and none is
                // true for any other value.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri uri;
                if (Build.VERSION.SDK_INT >= 29) {
                    // scoped storage: the media store makes the file in the type's folder
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri skips the copy and is rejected below.
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    File file = new File(dir, name);
                    // mkdirs runs only when the folder is missing; if it fails, the method stops
                    // before any copy.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Unable to create " + dir);
                    }
                    // Before API 29 the file is written first, and its path then goes in DATA so
                    // the store indexes the file already on disk.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = new Intent(PREFIX + "RINGTONE_SET");
            } finally {
                // Closing in finally releases the source even when the copy or the insert fails.
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // set.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both outcomes go out as local broadcasts with the default category, so only receivers in
        // this app get them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Closes the output in every case but leaves the input to the caller; read returns -1 at the
     * end, which ends the loop.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
