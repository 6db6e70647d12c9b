/*
 * Runs File.delete on a background thread and reports its boolean result to the listener on the
 * main thread.
 */
package net.calsazo.idreesabkar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted, which includes a file that
        // did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
