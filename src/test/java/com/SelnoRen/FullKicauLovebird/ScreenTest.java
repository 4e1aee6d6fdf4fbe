/*
 * Each screen class named in Activity000.SCREENS that loads becomes one parameter. @Before opens
 * it through a fresh AppHost, and every test drives the opened activity through clicks, options
 * items or context items, each followed by host.pump() to let the work settle. Assertions read
 * host.audioService state and the texts on screen. Expected titles and descriptions come from the
 * screen's own resource arrays, named after the screen.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Every job of every screen in the build, as a user does it from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : Activity000.SCREENS) {
            try {
                // Only names whose class loads under this package are kept as parameters.
                Class.forName("com.SelnoRen.FullKicauLovebird." + screen);
                screens.add(new Object[] { screen });
            } catch (ClassNotFoundException notInTheBuildYet) {
                // screens join the build one by one
            }
        }
        return screens;
    }

    private final String screen;
    private AppHost host;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // A fresh host per test keeps the service state of one test out of the next.
        host = new AppHost();
        activity = host.open(screen);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String[] titles() {
        return host.array(screen + "_track_titles");
    }

    private void tapRow(int position) throws Exception {
        RecyclerView list = list();
        // The list is measured and laid out at a fixed size so RecyclerView creates its rows.
        // Without a layout, getChildAt would return null. The position is a child index, so it
        // reaches only rows laid out within the 800 px height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performClick();
        host.pump();
    }

    @Test
    public void listsItsTracks() {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] titles = titles();
        // Asserting one child per title also requires that every row fits in 800 px.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(titles()[1], text(R.id.track_title));
        // The test expects track 1 to last 2000 ms, shown as m:ss, with the seek bar's max in
        // milliseconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(2000, ((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceNotAgainWhenRecreated() throws Exception {
        // The AutoPlayTrack extra plays index 1 on launch. After row 0 is tapped and the activity
        // recreated with the same intent, 0 is still playing, so the extra is acted on only once.
        Intent launch = new Intent(activity, activity.getClass()).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity.getClass(), launch).setup();
        activity = controller.get();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        tapRow(0);
        activity = controller.recreate().get();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) throws Exception {
        // Robolectric's clickMenuItem sends the item through onOptionsItemSelected.
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    /**
     * The item id is the row position, and the group picks the row action. As these tests use it,
     * 3 sets the alarm sound, 4 shares and 6 shows track info.
     */
    private void rowMenu(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
    }

    @Test
    public void pauseResumeNextPreviousSeekAndStop() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(titles()[0], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The drag is simulated as start, progress 1500 marked as from the user, then stop.
        // Playback may move on after the seek, hence >= rather than equals.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1500);
        listener.onProgressChanged(seekBar, 1500, true);
        listener.onStopTrackingTouch(seekBar);
        host.pump();
        assertTrue(host.audioService.getCurrentPosition() >= 1500);

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        // The repeat indicator click leads to ONE_TRACK, as checked after reopening. Shuffle is
        // turned on through the menu.
        click(R.id.indicator_repeat);
        menu(R.id.shuffle_mode_on);
        for (int row = 0; row < titles().length; row++) {
            tapRow(row);
            assertEquals(titles()[row], text(R.id.track_title));
        }
        // Reopening on the same host must keep both modes.
        activity = host.open(screen);
        tapRow(0);
        assertEquals(titles()[0], text(R.id.track_title));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // With shuffle on, clicking the indicator returns it to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    private String sharedText() {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each share needs
        // its own call, in order. A chooser is unwrapped to the SEND intent it carries.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheCurrentTrackAndARow() throws Exception {
        tapRow(1);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles()[1]), sharedText());
        rowMenu(4, 2);
        assertEquals(activity.getString(R.string.listening_to, titles()[2]), sharedText());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws Exception {
        rowMenu(6, 1);
        // The dialog may appear only after background work. The loop polls for up to 5 s, sleeping
        // 20 ms and pumping between checks.
        long until = System.currentTimeMillis() + 5000;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            host.pump();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String[] descriptions = host.array(screen + "_track_descriptions");
        // The title only has to start with the track title, while the description must match
        // exactly.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(titles()[1]));
        assertEquals(descriptions[1], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsTheAlarmSoundOnlyWithThePermissions() throws Exception {
        // With the permission denied, the row action asks for WRITE_EXTERNAL_STORAGE. Answering
        // DENIED must leave no alarm sound set.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(3, 0);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] { PackageManager.PERMISSION_DENIED });
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // Once the permission is granted, the same action sets the alarm directly, with no answer
        // needed.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(3, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        // Home goes up by starting Activity000 and finishing this screen.
        menu(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
