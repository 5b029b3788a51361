/*
 * Static helpers that read the screen configuration and display metrics from a context's
 * resources; the private constructor keeps the class from being built.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Context;

/**
 * Facts about the screen the app is shown on.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet is a device whose smallest screen width is 600dp or more.
     */
    static boolean isTablet(Context context) {
        // Smallest width ignores rotation, so a device gives the same answer in portrait and
        // landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
