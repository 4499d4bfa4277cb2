/*
 * An AsyncTask: doInBackground deletes the files off the main thread, and its result is passed to
 * onPostExecute, which forwards it to the listener when one was given.
 */
package com.bradator.garrysandhunewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the listener on the main thread whether
 * all of them were deleted (a file that is already gone counts as not deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean status);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps false once any delete fails, yet every path is still tried; a null path
            // counts as a failure, and with no paths at all the result stays true.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
