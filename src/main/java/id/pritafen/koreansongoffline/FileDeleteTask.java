package id.pritafen.koreansongoffline;

import android.os.AsyncTask;

/** SKELETON (to be completed). */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFileDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) { this.listener = listener; }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
