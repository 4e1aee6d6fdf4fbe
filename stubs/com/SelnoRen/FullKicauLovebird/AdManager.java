package com.SelnoRen.FullKicauLovebird;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens call it where they would
 * show a banner, and it shows no ad.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads after a restart; does nothing. */
    public static void refresh() {
    }
}
