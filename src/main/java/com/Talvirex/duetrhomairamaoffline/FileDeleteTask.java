/*
 * doInBackground runs on a worker thread and onPostExecute on the main thread, so the callback can
 * update the screen.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread
 * whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleteResult(boolean successful);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted; one failed delete makes the result
            // false, but the remaining paths are still tried.
            if (file.exists() && !file.delete()) successful = false;
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) callback.onDeleteResult(successful);
    }
}
