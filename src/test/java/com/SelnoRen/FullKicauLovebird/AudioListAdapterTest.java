/*
 * The test builds the three-track resource playlist, marks track 1 as current and playing, and
 * shows it through AudioListAdapter in a RecyclerView laid out at 480x800. It then checks the row
 * titles, the state marker on each row, the click and context-menu callbacks, an out-of-range item
 * and an empty playlist.
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void bindsTitlesMarksTheCurrentTrackAndReportsTapsAndMenus() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        expander.path = "Audio128074/playlist_587042_591227_128074";
        Playlist playlist = expander.fromResources(activity, R.array.Audio128074_track_files, R.array.Audio128074_track_titles,
                R.array.Audio128074_track_descriptions, R.array.Audio128074_track_types).build();
        playlist.setCurrentIndex(1);
        // The adapter reads playerState to choose the marker for the current row.
        playlist.playerState = AudioService.PlaybackState.Playing;
        final List<String> calls = new ArrayList<String>();
        // Both listeners append to calls in order, so a single string comparison checks which
        // callbacks ran, their order and their positions.
        AudioListAdapter adapter = new AudioListAdapter(activity, new AudioListAdapter.OnRowClickListener() {
            @Override public void onRowClick(int position) { calls.add("click " + position); }
        }, new AudioListAdapter.OnRowContextMenuListener() {
            @Override public void onCreateRowContextMenu(ContextMenu menu, int position) { calls.add("menu " + position); }
        }, playlist, R.layout.audio_list_row_audio128074);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Measure and layout are run by hand so that rows exist to inspect; 800 pixels leaves room
        // for all three.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Three child views, one for each track in the playlist.
        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("Kicau Pagi", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // Only the current row (index 1) shows the playing marker; the check on the next line
        // confirms row 0 shows an empty string.
        assertEquals("\u25B6", ((TextView) row.findViewById(R.id.row_state)).getText().toString());
        assertEquals("", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_state)).getText().toString());

        row.performClick();
        row.performLongClick();
        // A long click reaches the context-menu listener with the same position as the tap.
        assertEquals("[click 1, menu 1]", calls.toString());
        // Position 3 is one past the last track and returns null.
        assertNull(adapter.getItem(3));

        adapter.setPlaylist(null);
        // A null playlist counts as zero rows.
        assertEquals(0, adapter.getItemCount());
    }
}
