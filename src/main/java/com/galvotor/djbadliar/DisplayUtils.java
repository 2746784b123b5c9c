/*
 * Static helpers that read the current resource configuration and display metrics on every call,
 * so the answers follow rotation.
 */
package com.galvotor.djbadliar;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public final class DisplayUtils {
    /**
     * Private, so the helpers are only used statically.
     */
    private DisplayUtils() {
    }

    /**
     * @return true when the screen is in portrait orientation.
     */
    public static boolean isPortrait(Context context) {
        // A square or undefined orientation is not portrait, so it returns false.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return the screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
