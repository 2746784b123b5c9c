/*
 * Deletes a single path given to execute() on a worker thread and hands the result to the callback
 * on the main thread.
 */
package com.galvotor.djbadliar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells the callback on the main thread whether it is
 * gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filePaths) {
        // Only the first path is used. File.delete() is false both when the file is missing and
        // when it cannot be removed.
        return new File(filePaths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, after the background delete has finished.
        callback.onDeleted(deleted);
    }
}
