/*
 * Groups the stream status lookup callback inside a class that cannot be instantiated. The
 * callback receives a LookupResult on success, or an HTML body and numeric code on failure.
 */
package com.galvotor.djbadliar;

/**
 * Holds the callback interface of a stream status lookup. Only the small helper classes
 * TrackLookupListener and Audioplayer_1586416912_4d5acdd6ab_LookupListener implement it; nothing
 * creates those.
 */
public final class TrackLookup {
    private TrackLookup() {
    }

    public interface Listener {
        void onResult(LookupResult result);

        /**
         * A failed lookup. The implementations keep html only for codes -3 and -1.
         */
        void onError(String html, int code);
    }
}
