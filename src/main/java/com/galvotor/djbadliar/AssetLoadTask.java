/*
 * Background task that reads one asset's tags and hands them to a StreamLoadHandler.
 * doInBackground points a MediaMetadataRetriever at the asset's stretch of the package, copies
 * four tags into an AudioMetaData, then releases the retriever and closes the descriptor whether
 * reading worked or not. onPostExecute passes the result, possibly null, to the handler.
 */
package com.galvotor.djbadliar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets. Execute with the file's descriptor (from
 * AssetManager.openFd), which the task closes; the handler gets null when the file cannot be
 * read.
 */
public class AssetLoadTask extends TrackInfoLoader<AssetFileDescriptor, AudioMetaData> {
    private final StreamLoadHandler handler;

    public AssetLoadTask(StreamLoadHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioMetaData doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a stretch of the app's package file, hence the offset and length.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The tags are copied out here, before the finally block releases the retriever.
            return new AudioMetaData(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so neither the retriever's native resources nor the
            // descriptor outlive the call.
            AudioMetaData.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetaData metaData) {
        // Called with null as well as with tags, so the handler must accept both.
        handler.onStreamLoaded(metaData);
    }
}
