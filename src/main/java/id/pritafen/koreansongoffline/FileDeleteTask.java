/*
 * Deletes only the first path passed to execute on a background thread, then passes File.delete's
 * result to the listener on the main thread; the result is false for a missing or undeletable
 * file.
 */
package id.pritafen.koreansongoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its listener whether that worked. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFileDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) { return new File(paths[0]).delete(); }

    @Override
    protected void onPostExecute(Boolean success) { listener.onFileDeleted(success); }
}
