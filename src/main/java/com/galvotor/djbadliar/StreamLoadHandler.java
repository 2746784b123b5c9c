package com.galvotor.djbadliar;

/**
 * Receives the result of a {@link StreamLoadTask} or an {@link AssetLoadTask}.
 */
public interface StreamLoadHandler {
    /**
     * @param metaData the file's tags, or null when the file could not be read
     */
    void onStreamLoaded(AudioMetaData metaData);
}
