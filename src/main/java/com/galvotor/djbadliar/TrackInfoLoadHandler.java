package com.galvotor.djbadliar;

/**
 * Receives the result of a {@link MetadataLoadTask}.
 */
public interface TrackInfoLoadHandler {
    /**
     * @param result the stream's status, or null when its status page could not be read
     */
    void onResult(LookupResult result);
}
