/*
 * Fixed cache switches that always return true, plus a storage check that reads the external
 * storage state on every call, so it reflects unmounting.
 */
package id.pritafen.koreansongoffline;

import android.os.Environment;

/** The audio cache's settings: cached playback and automatic downloads are on. */
public final class CacheSettings {
    private CacheSettings() {}

    public static boolean isCacheEnabled() { return true; }

    public static boolean isAutoDownloadEnabled() { return true; }

    /** The cache lives on external storage, which must be mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
