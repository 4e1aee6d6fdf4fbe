/*
 * Shows a plain list of screen titles read from string resources and, on a tap, starts the
 * activity whose simple class name has the same index, resolved inside the app's package. SCREENS
 * and TITLES are parallel arrays, so they must keep the same length and order.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the nine audio screens by title and opens the tapped one.
 */
public class Activity000 extends ListActivity {

    /**
     * Each entry is a simple class name that onListItemClick appends to the package name, so it
     * must match an activity class in this package.
     */
    static final String[] SCREENS = { "Audio128074", "Audio128075", "Audio128076", "Audio128078",
            "Audio128079", "Audio239289", "Audio243139", "Audio243146", "Audio243158" };

    /**
     * Must keep the length and order of SCREENS, because onCreate reads both arrays with one
     * index.
     */
    static final int[] TITLES = { R.string.Audio128074_activity_title, R.string.Audio128075_activity_title,
            R.string.Audio128076_activity_title, R.string.Audio128078_activity_title,
            R.string.Audio128079_activity_title, R.string.Audio239289_activity_title,
            R.string.Audio243139_activity_title, R.string.Audio243146_activity_title,
            R.string.Audio243158_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes SCREENS directly because the adapter holds the titles in that
        // same order; tapping the third row, for example, starts getPackageName() +
        // ".Audio128076".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
