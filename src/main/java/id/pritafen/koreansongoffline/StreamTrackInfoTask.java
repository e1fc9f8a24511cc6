package id.pritafen.koreansongoffline;

/** SKELETON (to be completed). */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackDetails> {
    public StreamTrackInfoTask(TrackDetailsListener listener) {}

    @Override
    protected TrackDetails doInBackground(String... uris) { return null; }
}
