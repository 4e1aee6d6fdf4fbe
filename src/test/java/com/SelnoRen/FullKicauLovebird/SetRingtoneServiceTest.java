package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.SelnoRen.FullKicauLovebird.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the suffix after PREFIX is kept, so the list prints as "[RINGTONE_SET]" or "[ERROR]".
     */
    private final List<String> received = new ArrayList<String>();

    private void set(String uri) {
        Broadcasts.reset();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // The URI is a file name inside the AUDIO_FOLDER asset directory. The first test expects
        // kicau_1.ogg to be there.
        AudioItem item = new AudioItem(uri, "Kicau", "", AudioItem.TrackType.LOCAL);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio128074/playlist_587042_591227_128074")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // create() runs onCreate, then onHandleIntent is called directly so the work finishes
        // before the check.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the broadcasts queued on the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAssetBecomesTheDefaultAlarm() {
        set("kicau_1.ogg");
        assertEquals("[RINGTONE_SET]", received.toString());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        assertTrue(alarm.toString().startsWith("content://media/"));
    }

    @Test
    public void aMissingAssetIsAnError() {
        set("missing.ogg");
        assertEquals("[ERROR]", received.toString());
    }
}
