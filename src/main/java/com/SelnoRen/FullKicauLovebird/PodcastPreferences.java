/*
 * Reads the player mode from the default shared preferences, where it is stored by enum name.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        // STREAM is used when nothing is stored; a stored name that PlayerMode lacks makes valueOf
        // throw.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
