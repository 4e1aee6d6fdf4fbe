/*
 * Deletes the file at the first path given to execute on a background thread. It then passes
 * File.delete's answer to the callback on the main thread, and a missing file gives false.
 */
package com.SelnoRen.FullKicauLovebird;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
