/*
 * Holds one track's cache state: whether its file is complete, the file's name, its download or
 * play status and a stored progress. The fixed serialVersionUID keeps serialized copies readable
 * while the fields keep their names and types.
 */
package com.galvotor.djbadliar;

import java.io.Serializable;

/**
 * One entry of the audio cache's usage map, kept by track URL. AudioCacheMap hands out copies, so
 * reading one never races with the map's own updates.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Download and play state of a track. Saved by name, so the order carries no meaning.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean isCached;                  //the file below holds the whole track
    /**
     * Name of the file inside the cache directory, "" while there is none. Only the name is kept:
     * AudioCacheMap.getFilePath turns it into a path.
     */
    public String fileName = "";
    /**
     * A new entry starts at NONE, before any download or playback has touched it.
     */
    public Status status = Status.NONE;
    public int progress;                      //stored playback progress, in percent

    /** A fresh entry for a URL the map does not hold. */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change it freely without affecting another
        // caller's entry.
        return new CacheItem();
    }
}
