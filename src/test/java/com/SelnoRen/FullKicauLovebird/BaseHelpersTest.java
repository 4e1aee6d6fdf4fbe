/*
 * These tests cover small shared helpers: TimeFormat output, ActivityHelper.isParentReachable as
 * reached through the Screen activity, BlinkController repeating a task on the main looper, and
 * IdGenerator returning a new value on each call. Screen reads its parents from a static array, so
 * each check sets Screen.parents first and then asks the same activity instance again.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest {

    /** A screen whose parents are given by the test. */
    public static class Screen extends AndromoActivity {
        /**
         * Static so that each check can change the parent list without creating a new activity.
         */
        static String[] parents;
        @Override protected boolean isParentReachable() { return new ActivityHelper().isParentReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    }

    @Test
    public void timeFormatWritesMinutesSecondsAndHours() {
        // Minutes are not padded and seconds always have two digits; 61000 ms is 1 min 1 s, giving
        // "1:01".
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:01", TimeFormat.format(61000));
        // 3599999 ms is cut down to 59:59 rather than rounded up to an hour.
        assertEquals("59:59", TimeFormat.format(3599999));
        // Hours appear only from one hour upwards: 3605000 ms is 1 h 0 min 5 s, giving "1:00:05";
        // a negative value prints as "0:00".
        assertEquals("1:00:05", TimeFormat.format(3605000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void parentIsReachableOnlyWhenItIsAnotherActivityOfTheApp() {
        // Another activity of the app counts as reachable, while an unknown class name, the screen
        // itself and an empty list do not.
        Screen.parents = new String[] { Activity000.class.getName() };
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(screen.isParentReachable());
        Screen.parents = new String[] { "com.SelnoRen.FullKicauLovebird.Missing" };
        assertFalse(screen.isParentReachable());
        Screen.parents = new String[] { Screen.class.getName() };
        assertFalse(screen.isParentReachable());
        Screen.parents = new String[0];
        assertFalse(screen.isParentReachable());
    }

    @Test
    public void blinkControllerTicksOnceAnIntervalHoweverOftenStarted() {
        final int[] ticks = { 0 };
        BlinkController blink = new BlinkController(new Runnable() {
            @Override public void run() { ticks[0]++; }
        });
        blink.start();
        // The second start must not add a second chain of ticks, so one second of looper time
        // still gives exactly two.
        blink.start();
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        looper.idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        blink.stop();
        // After stop, a further second of looper time adds no ticks.
        looper.idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void requestCodesDifferOnEveryCall() {
        assertTrue(IdGenerator.nextId() != IdGenerator.nextId());
    }
}
