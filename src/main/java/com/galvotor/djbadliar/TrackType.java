package com.galvotor.djbadliar;

/**
 * Kind of a playlist track, as written in the activities' track_types arrays (lower case).
 */
public enum TrackType {
    /** A file bundled in the app's assets. */
    ASSET,
    /** A file on a server. */
    REMOTE,
    /** A live stream. */
    LIVE,
    /** An M3U playlist on a server, expanded into its tracks by the playlist manager. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    /** Parses a track_types entry, such as "asset" or "live". */
    public static TrackType parse(String name) {
        // Surrounding spaces are trimmed and the name is upper-cased with Locale.US, so " live "
        // parses as LIVE even under a Turkish default locale, where "playlist" would otherwise
        // upper-case with a dotted İ. An unknown name makes valueOf throw
        // IllegalArgumentException.
        return valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }
}
