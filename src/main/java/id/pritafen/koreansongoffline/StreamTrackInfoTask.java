/*
 * On the AsyncTask background thread, points a retriever at the first uri, reads its tags through
 * the base class and always releases it. onPostExecute then hands the result, or null, to the
 * listener.
 */
package id.pritafen.koreansongoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its uri and hands them to the listener on the main
 * thread; null when the file cannot be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    public StreamTrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the network overload; only uris[0] is read.
            retriever.setDataSource(uris[0], new HashMap<>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
