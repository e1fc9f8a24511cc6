/*
 * StreamTrackInfoTask calls this on the main thread, passing null when the file could not be read.
 */
package id.pritafen.koreansongoffline;

/** Receives the tags an info task read from a track. */
public interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
