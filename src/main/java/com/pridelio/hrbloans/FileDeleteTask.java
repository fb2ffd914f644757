package com.pridelio.hrbloans;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths on a background thread and reports, on the main thread,
 * whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
