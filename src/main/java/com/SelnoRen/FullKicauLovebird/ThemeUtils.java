/*
 * Resolves theme attributes to resource ids and colours, falling back to fixed defaults when the
 * theme leaves them unset. wrap lays a theme over a context so that the colour readers see that
 * theme's values.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, for the music controls that sit below the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references through to the final value before
        // resourceId is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over it. */
    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryTextColor(Context themed) {
        // White is used when the theme sets no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary text colour of a themed context, or the primary one when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int primaryColor) {
        return getColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour a theme attribute holds, black when the theme does not set it. */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, Color.BLACK);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-attribute array puts that attribute at index 0. recycle in finally returns the
        // array even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
