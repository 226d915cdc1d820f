/*
 * Deletes files on an AsyncTask worker thread and hands the combined result to the listener on the
 * main thread in onPostExecute.
 */
package com.mivorio.dev893577.app1071762;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread and tells its listener whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // Using &= keeps going after a failure, so every path is tried; one failed delete makes
        // the result false, and no paths at all gives true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
