/*
 * Turns a bird index into a display name through the bird_names string array, falling back to the
 * app's name. getIndex always answers 0, so the first array entry is the default.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;

/**
 * The birds whose names stand in a share text when no track is playing.
 */
public final class BirdCatalog {

    private BirdCatalog() {
    }

    /** The index of the catalog's default bird. */
    public static int getIndex(Context context) {
        return 0;
    }

    /** The name of the bird at an index, or the app's name when the index is out of range. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.bird_names);
        return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
    }
}
