/*
 * Keeps per-URL download state (file name, cached flag, status, progress) in an access-ordered
 * LinkedHashMap capped at capacity. Every write goes through entry, which creates a missing entry
 * and may evict the least recently used one together with its file; readers return copies or
 * defaults and never create entries. Status changes go to statusListener outside the lock, while
 * file deletions go to deleteListener inside it. save serializes the whole object except the
 * transient listeners, and load reads it back, so a loaded map has no listeners until they are set
 * again.
 */
package com.galvotor.djbadliar;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's usage map: one CacheItem per track URL, at most capacity of them. Adding one
 * past capacity evicts the least recently used entry and deletes its file. The service, the
 * workers and the activities' sync task reach it from different threads, so every access holds
 * the map's lock. AudioCacheSaver and AudioCacheUpdater write it to a cache file with save, and
 * AudioCacheLoader reads it back with load.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Stand-in for "no map"; never used as a working map, so never changed. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told, while the map's lock is held, about each evicted file, with whether the delete
     * succeeded.
     */
    interface DeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    // The listeners belong to the running service and are not saved.
    transient CacheManager.StatusListener statusListener;
    /**
     * Both listeners are null after load, because transient fields are not deserialized.
     */
    transient DeleteListener deleteListener;

    /**
     * Final and serialized, so a loaded map keeps the capacity it was saved with.
     */
    private final int capacity;
    /**
     * Because get counts as an access, readers such as isCached and getStatus also move an entry
     * to the young end and change which entry is evicted next.
     */
    private final LinkedHashMap<String, CacheItem> entries =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);   //access order: eldest is least recently used

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory. The platform points java.io.tmpdir at the app's cache directory when
     * the process starts, so no Context is needed, even while the service's field initializers
     * build the first map.
     */
    String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path for a new download of the URL: a name not used before, so an overwrite never
     * replaces a file that may still be playing. It ends in the URL's own file name, which the
     * download notification shows.
     */
    String newFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis())
                + "_" + (name == null ? "audio" : name);
        return new File(getCachePath(), name).getPath();
    }

    /**
     * Stores only the name; getFilePath rebuilds the full path under getCachePath, so the file
     * must sit directly in that directory. Creates the entry when missing.
     */
    synchronized void setFilePath(String key, String filePath) {
        entry(key).fileName = new File(filePath).getName();
    }

    /**
     * The file path of a URL's entry, "" when it has no file. A string that is not a URL of the
     * map is taken as a file name, the way the activities pass CacheItem.fileName.
     */
    synchronized String getFilePath(String key) {
        // When there is no entry, the argument itself becomes the name, so passing x.mp3 gives
        // audio_cache/x.mp3 under the temp directory.
        CacheItem item = entries.get(key);
        String name = (item != null) ? item.fileName : key;
        // Entries created by a status or progress setter have no file name yet and end up here.
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(getCachePath(), name).getPath();
    }

    /** Where a download of the URL is written before it is complete; FileDownloader uses the same suffix. */
    String getTempPath(String key) {
        String path = getFilePath(key);
        // With the path audio_cache/f.mp3 the download goes to audio_cache/f.mp3.part; with no
        // file name there is no temp path either.
        return (path.length() > 0) ? path + ".part" : "";
    }

    /** Whether the map holds an entry for the URL. */
    synchronized boolean isLoaded(String key) {
        // containsKey does not count as an access, so unlike the other readers this one leaves the
        // eviction order alone.
        return entries.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        // Entries also exist for downloads still in progress, so only the flag marks a finished
        // file.
        return (item != null) && item.isCached;
    }

    synchronized void setCached(String key, boolean cached) {
        // Creating a missing entry here can evict the least recently used one.
        entry(key).isCached = cached;
    }

    synchronized void setProgress(String key, int percentComplete) {
        // Stored as given; no range is enforced.
        entry(key).progress = percentComplete;
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = entries.get(key);
        // NONE for a URL the map has never held or has already evicted.
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /** Sets the status and tells the status listener, which marks the data as changed. */
    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // Told outside the lock: the listener broadcasts, and may read the map.
        CacheManager.StatusListener listener = statusListener;
        // The field is read once into a local, so if another thread clears it between the check
        // and the call, the listener is still not null.
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Two separate lock holds: a reader in between sees the new progress with the old status.
     */
    void setProgressAndStatus(String key, int percentComplete, CacheItem.Status status) {
        setProgress(key, percentComplete);
        setStatus(key, status);
    }

    /** A copy of the URL's entry, or an empty one when the map has none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // Returning a copy lets callers read its fields without the lock and keeps them from
        // changing the map through it.
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    /**
     * Copies the other map's entries into this one; they are the newer data, so they replace
     * entries for the same URL.
     */
    void merge(AudioCacheMap other) {
        // Copying into a local map first means this map's lock is never taken while the other
        // map's lock is held.
        LinkedHashMap<String, CacheItem> newer = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {                  //one lock at a time, so two merges cannot deadlock
            for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
                newer.put(e.getKey(), copyOf(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
                entries.put(e.getKey(), e.getValue());
                // Incoming entries become the youngest: with capacity 2, an existing entry X and
                // incoming A and B, X is evicted and its file deleted.
                evictPastCapacity();
            }
        }
    }

    /** Reads a cache file from the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String cacheFileName) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException when no such file exists among the app's
        // files, which AudioCacheLoader reports as its own outcome.
        InputStream in = context.openFileInput(cacheFileName);
        try {
            // The cast throws ClassCastException when the file holds some other object; callers
            // catch it.
            return (AudioCacheMap) new ObjectInputStream(new BufferedInputStream(in)).readObject();
        } finally {
            in.close();
        }
    }

    /** Writes the map to a cache file in the app's files, holding the lock so no change is half written. */
    synchronized void save(Context context, String cacheFileName) throws IOException {
        // Replaces any earlier file of the same name; MODE_PRIVATE keeps the file readable only by
        // this app.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /** The URL's entry, created when missing. Call with the lock held. */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            // The new item is the youngest, so it is evicted itself only when capacity is 0.
            evictPastCapacity();
        }
        return item;
    }

    /** Drops least recently used entries past capacity, deleting their files. Call with the lock held. */
    private void evictPastCapacity() {
        // One iterator walks from the eldest end; removing through it keeps the walk valid while
        // the map shrinks.
        Iterator<Map.Entry<String, CacheItem>> eldest = entries.entrySet().iterator();
        while (entries.size() > capacity) {
            Map.Entry<String, CacheItem> e = eldest.next();
            String name = e.getValue().fileName;
            eldest.remove();
            // Entries without a file name are simply dropped.
            if ((name != null) && (name.length() > 0)) {
                File file = new File(getCachePath(), name);
                if (file.exists()) {
                    // A failed delete is reported, not retried; the entry is removed either way.
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(e.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    /**
     * Copies field by field, so a field added to CacheItem must be added here too, or getItem and
     * merge will drop it.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.isCached = item.isCached;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }
}
