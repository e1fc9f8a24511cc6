/*
 * Keeps each track's entry (file name, pinned flag, progress, state) in an insertion-ordered
 * LinkedHashMap whose removeEldestEntry caps its size. Setters create the entry on first use and
 * notify statusListener for progress and state changes. Readers return an empty item, or "", for
 * unknown keys and never add one. readFrom and writeTo store the whole map as a JSON array in a
 * private app file, and the loader, saver and updater services go through them. Most public
 * methods lock on the map instance.
 */
package id.pritafen.koreansongoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track's url), in the order they were added. Past maxSize the
 * oldest item is dropped and its downloaded file deleted, with the outcome told to deleteListener.
 * The files live in the app's external files directory, under "audio_cache".
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** A map shared by whoever has none of its own. */
    public static final AudioCacheMap globalCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    public DeleteListener deleteListener;
    public AudioCacheManager.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order means the eldest entry is the earliest key still present; setting an
        // existing key again does not move it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With maxSize 3, a fourth new key evicts the first one,
                // while updates to keys already present add nothing and evict nothing.
                if (size() <= maxSize)
                    return false;
                // Only a pinned entry has its file removed; an unpinned one is just dropped from
                // the map.
                if (eldest.getValue().pinned)
                    delete(eldest.getKey(), getCacheDirectory() + "/" + eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void delete(final String key, final String path) {
        // The key and path are captured so the listener learns which entry's file the
        // FileDeleteTask handled, along with its success flag.
        new FileDeleteTask(success -> {
            if (deleteListener != null)
                deleteListener.onDeleted(key, path, success);
        }).execute(path);
    }

    /** The item under key, added if missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key) {
        // Every caller creates the entry through item() just before this, so the lookup finds it.
        if (statusListener != null)
            statusListener.onStatusChanged(key, items.get(key).state);
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }

    /** A name unique to the key that keeps the url's own file name, e.g. "1a2b3c4d_song.mp3". */
    public String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // The hex hash tells apart urls that share a last segment, such as two ".../song.mp3" on
        // different hosts. A negative hash prints as eight hex digits.
        return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio");
    }

    public String getCacheDirectory() {
        // The path is built from the external storage root with the package written out, so no
        // Context is needed.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/id.pritafen.koreansongoffline/files/audio_cache").getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields "" rather than null, which getFilePath relies on.
        return item != null ? item.fileName : "";
    }

    /** "" while the key has no file name. */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getCacheDirectory() + "/" + fileName : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() without being added, so a read never evicts anything.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) { return getItem(key).state; }

    /**
     * Being downloaded is stored as the pinned flag.
     */
    public synchronized boolean isDownloaded(String key) { return getItem(key).pinned; }

    /** Takes in every item of other; where both have a key, other's item wins. */
    public synchronized void merge(AudioCacheMap other) { items.putAll(other.items); }

    public synchronized void setDownloaded(String key, boolean downloaded) { item(key).pinned = downloaded; }

    public synchronized void setFileName(String key, String fileName) { item(key).fileName = fileName; }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
        notifyStatus(key);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        item(key).progress = progress;
        // The status goes through setStatus, so the listener is told once, after both fields are
        // set.
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        notifyStatus(key);
    }

    /** Reads the map AudioCacheSaver wrote to the app file fileName. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The file is read whole. Its length sizes the buffer, and readFully throws if fewer bytes
        // arrive.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // A loaded map gets the default size and no listeners. Entries beyond that size are
        // evicted as they are read, oldest first.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Entries are added in file order, which restores the order writeTo saved. A missing
            // field or an unknown state name aborts the whole read.
            CacheItem item = map.item(json.getString("key"));
            item.fileName = json.getString("fileName");
            item.pinned = json.getBoolean("pinned");
            item.progress = json.getInt("progress");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
        }
        return map;
    }

    /** Writes the map to the app file fileName, one JSON object per item. */
    synchronized void writeTo(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by enum name and turned back with valueOf, so renaming a
            // CacheState stops old files from loading.
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("pinned", item.pinned).put("progress", item.progress).put("state", item.state.name()));
        }
        // MODE_PRIVATE replaces the file's previous contents on each write.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
