/*
 * An immutable snapshot of a stream server's status line. Six counters are public final fields and
 * the title is read through a getter. One shared empty instance stands for "no data".
 */
package com.galvotor.djbadliar;

/**
 * The status of a live stream's server, as its SHOUTcast v1 status page reports it: one line of
 * seven values, "current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate, song title".
 */
public class LookupResult {
    /**
     * All counters are 0 and the title is empty, so it also reads as an offline status.
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Private and read through getSongTitle(), unlike the counters.
     */
    private final String songTitle;

    /**
     * Package-private, so only code in this package, such as MetadataLoadTask.parse, builds
     * results. The values are stored exactly as parsed, without range checks.
     */
    LookupResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no stream data" result. The activities compare it by identity, so it must
     * always be this one instance.
     */
    public static LookupResult empty() {
        // Always returns the same instance, so a reference comparison with empty() is a valid test
        // for "no data".
        return EMPTY;
    }

    /** The song playing now; empty, never null, when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
