/*
 * Converts the app's manifest label to a string resource id and back, so shared text can name the
 * app as its source.
 */
package com.galvotor.djbadliar;

import android.content.Context;

/**
 * Facts about the app itself, used as the source named in shared text.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * @return the string resource id of the name shares are sent from: the app's label.
     */
    public static int getShareSourceId(Context context) {
        // The id of the application label set in the manifest; getShareSourceName turns it into
        // text.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @return the name behind an id from {@link #getShareSourceId}.
     */
    public static String getShareSourceName(Context context, int shareSourceId) {
        // Resolved against the current resources, so the name follows the device language.
        return context.getString(shareSourceId);
    }
}
