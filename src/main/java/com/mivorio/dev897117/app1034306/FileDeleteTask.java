/*
 * Runs the deletes on the AsyncTask worker thread and passes the combined result to the callback
 * in onPostExecute.
 */
package com.mivorio.dev897117.app1034306;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still calls delete() after a failure, so for "a", "b" with
            // "a" missing, "b" is still deleted and the result is false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
