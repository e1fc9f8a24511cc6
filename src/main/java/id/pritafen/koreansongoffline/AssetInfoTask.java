/*
 * Runs as a TrackInfoTask. doInBackground points a retriever at the descriptor's byte range and
 * uses the inherited readTags and release. onPostExecute passes the result, null on any read
 * error, to the listener given at construction.
 */
package id.pritafen.koreansongoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track through its AssetFileDescriptor and hands them to the
 * listener on the main thread; null when the file cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    public AssetInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read. try-with-resources closes it whether reading succeeds
        // or fails, while finally releases the retriever.
        try (AssetFileDescriptor afd = afds[0]) {
            // Offset and length pick the track out of the packed asset file; the bare file
            // descriptor alone would start reading at the wrong place.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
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
