/*
 * Deletes files off the main thread and hands one combined result to the callback on the main
 * thread.
 */
package com.renriria.rilexingmusicofflinee;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleteComplete(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // True only if at least one path was given and every path was non-null and deleted; an
        // empty call gives false, and one failure makes all false while the others are still
        // tried.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            if (path == null || !new File(path).delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleteComplete(deleted);
        }
    }
}
