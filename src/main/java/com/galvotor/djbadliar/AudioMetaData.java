/*
 * Holds four text tags copied from a MediaMetadataRetriever when the object is built, so the
 * values remain usable after release frees the retriever. Callers set a data source, build the
 * object, then release the retriever, as AssetLoadTask does in its finally block.
 */
package com.galvotor.djbadliar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A field is null when the file has no such tag.
 */
public class AudioMetaData {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    AudioMetaData(MediaMetadataRetriever retriever) {
        // Each tag is read from the data source already set, so the constructor must not run
        // before setDataSource.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Frees the retriever's native resources; newer platforms declare an IOException for it. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Callers run this in a finally block so the retriever is freed when reading fails
            // too.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
