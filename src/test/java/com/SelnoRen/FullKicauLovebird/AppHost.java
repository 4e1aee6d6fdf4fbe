/*
 * A test fixture that sets up Robolectric for the app and drives the app through it. The
 * constructor mounts storage, installs fake media durations and title tags, and creates the audio
 * service. It also makes every bind to that service return its binder, so it must come before any
 * screen is opened. open starts a screen through the launcher list. pump then runs the main looper
 * and hands each started service its intent, so that queued work finishes before a test checks
 * results.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device the app runs on under Robolectric: mounted storage, tracks that play for two
 * seconds, the audio service bound to whoever binds it, and every service that the app starts
 * run on the intents it is sent.
 */
final class AppHost {

    /**
     * A track address whose playback is made to fail, letting tests reach the player's error path.
     */
    static final String FAILING = "http://127.0.0.1:9/a.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Services made by pump, one per class name, reused so that each keeps its state across
     * intents.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    AppHost() {
        Broadcasts.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        provideMediaInfo();
        readTitleTags();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // A bind to the audio service by component name now returns this instance's binder, so
        // activities talk to the same object the tests hold.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Every track plays for two seconds; the FAILING address fails as it starts. */
    static void provideMediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A two-second duration and a 10 ms preparation delay for every source.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
                if (source.equals(DataSource.toDataSource(FAILING))) {
                    // The error fires 50 ms into playback, and its two codes are passed on as
                    // given.
                    info.scheduleErrorAtOffset(50, 1, -1004);
                }
                return info;
            }
        });
    }

    /**
     * Lets the tag reader find the title tag each bundled track carries. Assets lie in one
     * package file, so an asset is known by its offset there.
     */
    private void readTitleTags() {
        // Names a descriptor by its offset, so assets in the one package file get distinct data
        // sources and the metadata keyed below can be told apart.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String screen : Activity000.SCREENS) {
            // Builds the asset folder of this screen's tracks from the screen name and its suffix
            // from the sixth character on.
            String folder = screen + "/playlist_587042_591227_" + screen.substring(5);
            String[] files = array(screen + "_track_files");
            String[] titles = array(screen + "_track_titles");
            for (int i = 0; i < files.length; i++) {
                try {
                    AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + files[i]);
                    // Keys the title by descriptor, start offset and length, so a reader that
                    // opens the same asset gets this title.
                    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
                    afd.close();
                } catch (IOException e) {
                    // A missing asset fails the setup at once.
                    throw new AssertionError(e);
                }
            }
        }
    }

    String[] array(String name) {
        // Looks an array up by resource name; an unknown name gives id 0, and getStringArray then
        // throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    /** Opens a screen as the launcher does when its entry is tapped. */
    Activity open(String screen) throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = launcher.getListView();
        // Clicks the screen's row at its position in SCREENS, then builds the activity class named
        // by the intent the launcher started, using that intent.
        shadowOf(list).performItemClick(java.util.Arrays.asList(Activity000.SCREENS).indexOf(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the lifecycle through to resumed, and pump then lets started services and
        // posted work finish.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        pump();
        return activity;
    }

    /** Runs the main looper, and each service on the intents sent to it, until all is quiet. */
    void pump() throws Exception {
        // At most 50 rounds, each advancing the main looper by 50 ms and handling one started
        // service. It returns as soon as no service intent is waiting, and the round limit ends
        // the loop if services keep starting.
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The audio service gets its intents through onStartCommand directly, since it is
                // the instance bound in the constructor.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())) {
                Service service = services.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type).create().get();
                    services.put(name, service);
                }
                // A cancel action goes through onStartCommand. Any other intent calls the
                // protected onHandleIntent by reflection, so the work runs at once on the test
                // thread instead of on an IntentService worker.
                if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            }
        }
    }
}
