package id.pritafen.koreansongoffline;

/** SKELETON (to be completed). */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    public interface Callback {
        void onMetadata(ShoutcastMetadata metadata);
        void onError(String html, int code);
    }

    public RemoteTrackInfoTask(Callback callback) {}

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) { return null; }
}
