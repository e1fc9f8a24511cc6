package id.pritafen.koreansongoffline;

/** SKELETON (to be completed). */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String fileName, boolean success);
    }

    public static AudioCacheMap globalCache;
    public DeleteListener deleteListener;
    public AudioCacheManager.StatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    public boolean contains(String key) { return false; }
    public String createFileName(String key) { return null; }
    public String getCacheDirectory() { return null; }
    public String getFileName(String key) { return null; }
    public String getFilePath(String key) { return null; }
    public CacheItem getItem(String key) { return null; }
    public CacheItem.CacheState getStatus(String key) { return null; }
    public boolean isDownloaded(String key) { return false; }
    public void merge(AudioCacheMap other) {}
    public void setDownloaded(String key, boolean downloaded) {}
    public void setFileName(String key, String fileName) {}
    public void setProgress(String key, int progress) {}
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {}
    public void setStatus(String key, CacheItem.CacheState status) {}
}
