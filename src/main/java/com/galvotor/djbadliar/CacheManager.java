/*
 * Declares only the callback through which status changes of entries are reported, keyed by cache
 * file name.
 */
package com.galvotor.djbadliar;

/**
 * What AudioCacheService is to its clients: the keeper of the audio cache.
 */
public interface CacheManager {

    /**
     * Hears every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String cacheFileName, CacheItem.Status status);
    }
}
