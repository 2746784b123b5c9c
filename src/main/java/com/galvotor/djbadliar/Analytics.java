/*
 * Stand-in for the analytics service, which is not part of this app: events are written to the
 * log only.
 */
package com.galvotor.djbadliar;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    /**
     * Joins the three parts with slashes under the tag Analytics; a null part prints as null, so
     * ("Player", "play", null) logs Player/play/null.
     */
    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
