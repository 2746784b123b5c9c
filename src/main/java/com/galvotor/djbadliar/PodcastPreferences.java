/*
 * Static lookup of playback settings that cannot be instantiated; the player type query returns
 * streaming on every call.
 */
package com.galvotor.djbadliar;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * @return how audio is played; streaming is the only player type.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
