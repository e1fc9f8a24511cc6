/*
 * Runs one status-page fetch per execution: doInBackground downloads and parses the page,
 * recording the stream uri and an error code in fields. onPostExecute then reports either the
 * parsed figures or the error followed by empty figures.
 */
package id.pritafen.koreansongoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the listener figures of a live stream from its host's SHOUTcast status page
 * (scheme, host and port of the stream uri + "/7.html"). The callback gets the figures, or
 * onError with the stream uri and FETCH_FAILED or UNPARSEABLE followed by the empty figures, on
 * the main thread.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    static final int FETCH_FAILED = -1;
    static final int UNPARSEABLE = -3;

    public interface Callback {
        void onMetadata(ShoutcastMetadata metadata);

        /** The status page of streamUri's host failed; code is FETCH_FAILED or UNPARSEABLE. */
        void onError(String streamUri, int code);
    }

    private final Callback callback;
    private String streamUri;
    /**
     * Read only when the result is null; it then holds the code of the step that failed.
     */
    private int error;

    public RemoteTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        streamUri = uris[0];
        String html;
        // Malformed-uri, connect and read failures all throw IOException here and end as
        // FETCH_FAILED.
        try (InputStream in = new URL(new URL(streamUri), "/7.html").openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            html = body.toString("UTF-8");
        } catch (IOException e) {
            error = FETCH_FAILED;
            return null;
        }
        // A null parse result is the only case reported as UNPARSEABLE.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(html);
        if (metadata == null) {
            error = UNPARSEABLE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null) {
            callback.onMetadata(metadata);
        } else {
            // onError comes first and empty figures follow, so the callback always receives
            // onMetadata once per run.
            callback.onError(streamUri, error);
            callback.onMetadata(ShoutcastMetadata.empty());
        }
    }
}
