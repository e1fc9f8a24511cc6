package id.pritafen.koreansongoffline;

/** SKELETON (to be completed): one entry of the audio cache. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String fileName;
    public boolean pinned;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() { return new CacheItem(); }
}
