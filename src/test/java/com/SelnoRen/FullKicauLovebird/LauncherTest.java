/*
 * The launcher Activity000 lists nine screens, and tapping entry 5 starts the Audio239289 activity
 * by its class name.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsNineScreensAndOpensTheTappedOne() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = launcher.getListView();
        assertEquals(9, list.getAdapter().getCount());
        // Each entry shows the screen's title string; entry 5 is Audio239289's title.
        assertEquals(launcher.getString(R.string.Audio239289_activity_title), list.getAdapter().getItem(5));

        // Simulates a tap on entry 5; the activity it starts is read back on the next line.
        shadowOf(list).performItemClick(5);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(launcher.getPackageName() + ".Audio239289", started.getComponent().getClassName());
    }
}
