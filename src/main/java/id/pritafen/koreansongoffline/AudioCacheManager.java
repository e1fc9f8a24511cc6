/*
 * Declares the calls a client of a bound audio cache makes, all keyed by the track key. It also
 * declares the StatusListener that AudioCacheMap notifies whenever an item's progress or state is
 * set.
 */
package id.pritafen.koreansongoffline;

import android.app.PendingIntent;

/** What a bound audio cache offers its clients. */
public interface AudioCacheManager {
    interface StatusListener {
        /**
         * Receives the state the item holds after the change; a progress-only update reports the
         * state unchanged.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void cancelDownload(String key);
    boolean deleteItem(String key);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    String getCacheDirectory();
    String getFileName(String key);
    String getFilePath(String key);
    CacheItem getItem(String key);
    boolean isDownloaded(String key);
    boolean isInCache(String key);
    void mergeAndDelete(String fileName);
    boolean requestDownload(String key);
    void setCurrentFile(String fileName);
    void setItemPinned(String key, boolean pinned);
    void setItemProgress(String key, int progress);
    void setItemProgressWithStatus(String key, int progress, CacheItem.CacheState status);
    void setItemStatus(String key, CacheItem.CacheState status);
}
