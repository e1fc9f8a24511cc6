/*
 * Runs HTTP downloads as a started service: each start request adds its url to running and gets a
 * worker thread, the worker copies the body into the target file while polling cancelled, and the
 * last worker to finish stops the service. Both sets are changed only under the running lock,
 * which the main thread and the workers share.
 */
package id.pritafen.koreansongoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, each request on a thread of its own, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast carries all the
 * extras of its request, so AUDIO_CACHE_FILENAME tags it with the cache file it was asked for. A
 * CANCEL request stops the running download of its url.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "id.pritafen.koreansongoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    /** Urls being downloaded, and those of them asked to stop; both guarded by running. */
    private final Set<String> running = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (running) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a url that is not downloading is dropped, so it never stops a later
                // request for that url.
                if (running.contains(url))
                    cancelled.add(url);
                return START_NOT_STICKY;
            }
            // A url is held once, so concurrent requests for the same url are all stopped by one
            // cancel.
            running.add(url);
        }
        new Thread(() -> {
            download(intent, url);
            synchronized (running) {
                running.remove(url);
                cancelled.remove(url);
                if (running.isEmpty())
                    stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String url) {
        synchronized (running) {
            return cancelled.contains(url);
        }
    }

    private void download(Intent request, String url) {
        File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        try {
            // getInputStream sends the request; connection failures and HTTP error statuses throw
            // IOException and end in ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            try (InputStream in = connection.getInputStream()) {
                // Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg", and a
                // missing content type gives the string "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // A refused type ends before the output file is opened, so a file already at
                // TO_PATH stays untouched.
                if (refused != null && refused.contains(type)) {
                    send(reply("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unacceptable content type " + type));
                    return;
                }
                send(reply("DOWNLOADING", request));

                // getContentLength is -1 when the server sends no length, and TOTAL_BYTES then
                // carries -1.
                long total = connection.getContentLength();
                long done = 0;
                long lastProgress = 0;
                boolean stopped;
                byte[] buffer = new byte[8192];
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // Cancellation is checked before each read, so the copy stops within one
                    // buffer; stopped records whether that, not end of stream, ended the loop.
                    while (!(stopped = isCancelled(url)) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most two progress reports a second, so the notification stays cheap.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            sendProgress(request, done, total);
                        }
                    }
                }
                // Deletes the partial file before reporting CANCELLED, so no half-written file
                // stays at TO_PATH.
                if (stopped) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    send(reply("CANCELLED", request));
                    return;
                }
                // A last report with the final byte count, since the throttle may have skipped the
                // latest chunks.
                sendProgress(request, done, total);
                send(reply("DOWNLOADED", request));
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            // Any IOException, even one raised before writing began, has deleted whatever was at
            // TO_PATH before ERROR is sent.
            send(reply("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        send(reply("PROGRESS", request)
                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
    }

    /**
     * Builds for example PREFIX + "FileDownloader.broadcast.DOWNLOADED"; putExtras copies every
     * request extra, so receivers also see FROM_URI and TO_PATH.
     */
    private static Intent reply(String event, Intent request) {
        return new Intent(PREFIX + "FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
