/*
 * Each request runs on the IntentService worker thread. It loads the named map from disk, puts it
 * into AudioCacheService's registry and reports the outcome as a local broadcast whose action ends
 * in the result word. The merge flag is not acted on here; it is copied from the request into the
 * reply for the receiver to use.
 */
package id.pritafen.koreansongoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file FILENAME, registers it with AudioCacheService under
 * that name and answers LOADED, FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "id.pritafen.koreansongoffline.";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            // A missing file is reported apart from a read or parse error. In both cases nothing
            // is registered under the name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FILENAME", fileName)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
