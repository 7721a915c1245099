/*
 * Deletes the given paths on AsyncTask's background thread and passes the outcome to the callback
 * on the main thread.
 */
package com.valtavio.RickWarrenTeachings;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every existing one went.
 */
public class FileRemoveTask extends AsyncTask<String, Void, Boolean> {

    public interface FileRemoveCallback {
        void onFileRemoved(boolean success);
    }

    private final FileRemoveCallback callback;

    public FileRemoveTask(FileRemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing path counts as success; only an existing file that fails to delete makes
            // the result false, and later paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is optional, and a null callback skips the report.
        if (callback != null) {
            callback.onFileRemoved(success);
        }
    }
}
