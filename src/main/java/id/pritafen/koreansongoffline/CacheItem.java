/*
 * Plain mutable record for one cache entry; new items start with an empty file name, state NONE,
 * progress 0 and not pinned, which is also what empty() returns.
 */
package id.pritafen.koreansongoffline;

/** One entry of the audio cache: its state, play progress, whether its file is downloaded, and the file name. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String fileName = "";
    /** The file is downloaded and kept. */
    public boolean pinned;
    public int progress;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() { return new CacheItem(); }
}
