/*
 * Marks one key as downloaded and saves the file. It uses the map registered under the file name
 * if there is one; otherwise it reads the map from disk. It then sets pinned and DOWNLOADED and
 * writes the whole map back. The reply copies every extra of the request, so the receiver gets the
 * autoplay data together with the result.
 */
package id.pritafen.koreansongoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was requested for (AUDIO_CACHE_FILENAME), when
 * that file is no longer the current one, and answers SAVED or ERROR with every extra it was
 * given: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "id.pritafen.koreansongoffline.";

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(3, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A map read from disk here is never registered, so the change lives on only in the
            // file.
            if (map == null)
                map = AudioCacheMap.readFrom(this, fileName);
            // Pinned must be set as well, since isDownloaded reads pinned and not the state.
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(this, fileName);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
        stopForeground(true);
    }
}
