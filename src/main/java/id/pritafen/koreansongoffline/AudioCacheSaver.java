/*
 * Runs one save per request on the IntentService worker thread, in the foreground for its whole
 * length. It looks up the map registered with AudioCacheService, writes it as JSON through writeTo
 * and broadcasts the result word with the file name. It then leaves the foreground, removing its
 * notification.
 */
package id.pritafen.koreansongoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app file and answers SAVED, ERROR, or
 * CANCELLED when no map is registered under the name any more.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "id.pritafen.koreansongoffline.";

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * The small notification the cache file services show while in the foreground. Each uses an id
     * of its own (2 here, 3 in AudioCacheUpdater), so stopping never removes the download notification.
     */
    static Notification notification(Context context) {
        // The notification posts on the "audio_cache" channel, with the download-done icon and the
        // channel's name as its title.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The foreground is entered before the lookup and left only after the broadcast, so it
        // covers the whole save.
        startForeground(2, notification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map writes nothing and leaves the file on disk as it was.
            if (map != null)
                map.writeTo(this, fileName);
            else
                result = "CANCELLED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName));
        // Passing true removes the notification as well.
        stopForeground(true);
    }
}
