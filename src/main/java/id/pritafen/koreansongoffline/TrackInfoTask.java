/*
 * Gives subclasses two shared steps. readTags fills a TrackDetails from a retriever whose data
 * source is already set, and release frees that retriever afterwards. The type parameters only
 * pass through to AsyncTask, which has no progress type here.
 */
package id.pritafen.koreansongoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track info dialog shows. The screens hold the running
 * task and stop it with cancel(true) when the progress dialog is cancelled or the screen goes.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The title, artist, album and year the retriever reads from its data source. */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        // Each tag is read on its own, so a missing one does not stop the others.
        TrackDetails details = new TrackDetails();
        details.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    /** Frees the retriever's native resources (release() declares IOException from API 29). */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to free.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes the empty string, so every field of the result is non-null.
        return value != null ? value : "";
    }
}
