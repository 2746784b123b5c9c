/*
 * Answers the cache's network questions with a constant true. canDownload delegates to
 * isDownloadAllowed, so changing that one method changes both answers.
 */
package com.galvotor.djbadliar;

/**
 * Network policy of the audio cache. Its callers pass no Context and the app has no setting for
 * it, so every network is allowed; when the device has none, the download itself fails and
 * FileDownloader reports the error.
 */
final class NetworkState {

    /** Whether downloaded tracks may be kept in the cache. */
    static boolean isCachingAllowed() {
        return true;
    }

    /** Whether tracks may be downloaded now. */
    static boolean isDownloadAllowed() {
        return true;
    }

    /** Whether the cache service may start downloads and delete cached files. */
    static boolean canDownload() {
        return isDownloadAllowed();
    }
}
