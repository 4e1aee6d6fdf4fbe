/*
 * Abstract base activity whose onCreate calls the subclass's setContentView hook first and only
 * then looks up R.id.toolbar, so the toolbar branch runs only when the layout defines that id.
 * After creation it reports the toolbar colours and posts the ad hook so that it runs after the
 * current main-thread work, unless the screen is already finishing. Up navigation restarts the
 * first parent class name with CLEAR_TOP and finishes this screen. The nested helper decides
 * whether such a parent exists.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * the toolbar with its title and the Up action to the parent screen, and tells the screen the
 * toolbar's colours and when to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Controls both whether the Up arrow is shown and whether Home is handled in
     * onOptionsItemSelected.
     */
    protected abstract boolean isParentReachable();

    /**
     * Navigation and ActivityHelper read only index 0, which must be a fully qualified class name
     * because it is passed to Intent.setClassName.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById; otherwise the toolbar lookup finds nothing and no support
        // action bar is set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar, or a subclass that disables it, keeps the theme's default
        // action bar.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the toolbar has no image, so its swatch is the primary colour and the text follows its theme
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers the ad load past the current main-thread work, and the
        // isFinishing check skips it for a screen that was closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar's colours are known.
     *
     * @param swatchColor the toolbar's background colour, -1 for none
     * @param textColor the colour for text and icons on it, -1 for the toolbar theme's
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called after the screen is shown, to load its ad. */
    public void onDelayedAdLoad() {
    }

    /**
     * Returns true without adding items, so subclasses add their own entries.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAppMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings an existing parent instance to the top and drops the screens above
            // it instead of stacking a new copy; finish then removes this screen.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Other items, and Home when no parent is reachable, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen can go Up to its parent. */
    public static class ActivityHelper {

        /**
         * True when the first of the screen's parent class names is an activity of this app other
         * than the screen itself.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // A screen that names itself as its first parent counts as unreachable, which keeps Up
            // from restarting the same screen.
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parents[0]);
            // resolveActivity returns null when no activity by that name is declared, so Up is
            // offered only for a class that can actually be started.
            return activity.getPackageManager().resolveActivity(intent, 0) != null;
        }
    }
}
