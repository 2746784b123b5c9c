/*
 * Fetches a remote audio file's tags on the background thread and hands them to the handler on the
 * main thread. The retriever is created, used and released entirely inside doInBackground, so no
 * native resource outlives the call. Any runtime failure during fetch or parsing becomes a null
 * result.
 */
package com.galvotor.djbadliar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on a server. Execute with the file's URL; the handler gets null when
 * the file cannot be fetched or read.
 */
public class StreamLoadTask extends TrackInfoLoader<String, AudioMetaData> {
    private final StreamLoadHandler handler;

    public StreamLoadTask(StreamLoadHandler handler) {
        this.handler = handler;
    }

    @Override
    protected AudioMetaData doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that takes a URL; the plain one takes a path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // The tags are copied out into AudioMetaData here, before the finally releases the
            // retriever.
            return new AudioMetaData(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            AudioMetaData.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioMetaData metaData) {
        // This runs on the main thread, so the handler may update views directly.
        handler.onStreamLoaded(metaData);
    }
}
