/*
 * Stand-in for the ad network, which is not part of this app: it loads no ads, and the ad
 * container stays empty.
 */
package com.galvotor.djbadliar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Final, with only static members: screens call loadAd and refresh directly and never hold an
 * instance.
 */
public final class AdLoader {
    /**
     * Private, so no instance is ever made.
     */
    private AdLoader() {
    }

    /** Would show an ad in the container; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads shown; the stand-in has none. */
    public static void refresh() {
    }
}
