/*
 * Holds a list of tracks, the index of the current one and a play order of item indexes that is
 * followed only in shuffle mode; next and previous walk it through step according to the repeat
 * mode. Builder fills the track list from string arrays, expanding folder entries into the sorted
 * files of an assets folder, and build makes an identity order with the first track current.
 * PlaylistLoader writes a playlist as JSON with its save time to an app-private file and reads it
 * back through toJson and fromJson. The static appContext is set by isExpandable, Builder(Context)
 * and addTracks, and read by scanFolder.
 */
package id.pritafen.koreansongoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle mode. Asset tracks
 * live in the assets folder named by the playlist's folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One generator for all playlists, created lazily by checkState before any shuffle.
     */
    private static Random random;
    /** The application context, for reading the assets folders that a playlist expands. */
    private static Context appContext;

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String imageName;
    public String category;
    /**
     * The arrays the builder was given, stored as passed; navigation and lookups use items
     * instead, and neither toJson nor fromJson keeps them.
     */
    public String[] fileNames;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * items and order must stay the same length: build sizes order to items, fromJson rejects a
     * mismatch, and shuffle and step index order by item count.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order used while shuffling: item indexes. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; build sets 0 for a non-empty list, and setCurrentIndex never
     * stores an out-of-range value.
     */
    private int currentIndex = -1;

    /** Makes sure the shared state that shuffling uses exists. */
    public static synchronized void checkState() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track-types array names a folder, whose files become tracks when expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Also records the application context, for later folder scans.
        appContext = context.getApplicationContext();
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter array; one folder entry is enough, so with two files whose second
        // type is a folder tag the loop returns true at i = 1.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromTag(types[i]) == AudioItem.TrackType.FOLDER) {
                return true;
            }
        }
        return false;
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * An out-of-range index is ignored and the current index stays as it was.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) { return index == currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** The item's file: its path in the assets folder, or its web uri. */
    public String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfFile(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) { return other != null && id != null && id.equals(other.id); }

    /** The same playlist with the same tracks in the same places. */
    public boolean matches(Playlist other) {
        // The identity check lets a null-id playlist still match itself, which isSameAs alone
        // would refuse.
        if (other == this) return true;
        if (!isSameAs(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) { return other != null && Arrays.equals(order, other.order); }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // checkState runs first, so random is never null here.
        checkState();
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Example: 4 items with current 2 collect [0, 1, 3], which shuffle to, say, [3, 0, 1];
            // putting 2 in front gives [2, 3, 0, 1]. With no current track all items are shuffled.
            if (i != currentIndex) list.add(i);
        }
        Collections.shuffle(list, random);
        if (isValidIndex(currentIndex)) list.add(0, currentIndex);
        // Overwrites order in place, which relies on order already holding one slot per item.
        for (int i = 0; i < list.size(); i++) order[i] = list.get(i);
    }

    /** The index that follows (step 1) or precedes (step -1) the current one in the play order. */
    private int step(int step, boolean wrap) {
        // An empty list has no neighbour in either direction, whatever the wrap.
        if (items.isEmpty()) return -1;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int position = currentIndex;
        if (shuffled) {
            // In shuffle mode position is a slot in order; if the current index is not found it
            // stays -1, so stepping forward lands on order[0].
            position = -1;
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) position = i;
            }
        }
        position += step;
        // Example, sequential with 3 items: from 2, step 1 gives 3, which wraps to 0 or returns
        // -1; from 0, step -1 gives -1, which wraps to 2.
        if (position < 0 || position >= items.size()) {
            if (!wrap) return -1;
            position = position < 0 ? items.size() - 1 : 0;
        }
        return shuffled ? order[position] : position;
    }

    /**
     * Moves to the next track. At the end of a track, repeat one stays on it; past the last track
     * only repeat all wraps around. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // Repeat one holds only when the track ended; a manual next moves on as usual, and with no
        // valid current index it also falls through.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index = step(1, repeatMode == RepeatMode.ALL_TRACKS);
        if (index < 0) return false;
        currentIndex = index;
        return true;
    }

    /** Moves to the previous track; before the first, only repeat all wraps around. */
    public boolean previous() {
        // Unlike next, repeat one has no effect here.
        int index = step(-1, repeatMode == RepeatMode.ALL_TRACKS);
        if (index < 0) return false;
        currentIndex = index;
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put drops a key whose value is null, and fromJson reads such keys back as
        // null through optString's fallback.
        json.put("id", id).put("title", title).put("folder", folder).put("description", description)
                .put("author", author).put("imageName", imageName).put("category", category)
                .put("source", source.name()).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        JSONArray playOrder = new JSONArray();
        // The order is saved so that a shuffled order survives a reload.
        for (int index : order) playOrder.put(index);
        return json.put("tracks", tracks).put("order", playOrder);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.imageName = json.optString("imageName", null);
        playlist.category = json.optString("category", null);
        // getString throws JSONException for a missing key, and valueOf throws
        // IllegalArgumentException for a name that is no constant.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // optString without a fallback gives "" for a missing title, description, artist,
            // album or year.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            playlist.items.add(item);
        }
        JSONArray playOrder = json.getJSONArray("order");
        playlist.order = new int[playOrder.length()];
        for (int i = 0; i < playlist.order.length; i++) playlist.order[i] = playOrder.getInt(i);
        if (playlist.order.length != playlist.items.size()) {
            throw new JSONException("play order does not match the tracks");
        }
        // A missing or out-of-range index leaves currentIndex at -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /** Builds a playlist, from resource arrays or by expanding the folders they name. */
    public static class Builder {
        /**
         * Goes IDLE, then EXPANDING, switching to SCANNING for each folder and back, then DONE;
         * once CANCELLED it stays so.
         */
        private enum State { IDLE, EXPANDING, SCANNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String author;
        public String imageName;
        public String category;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel() from another thread is seen by the running loops.
         */
        private volatile State state = State.IDLE;

        /**
         * Sets only the shared app context; id and name stay null until assigned.
         */
        public Builder(Context context) { appContext = context.getApplicationContext(); }

        /**
         * Sets no context, so folder scans rely on one recorded earlier; without any, a folder
         * adds no tracks.
         */
        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            appContext = context.getApplicationContext();
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; a folder entry adds every file of that folder inside the
         * playlist's assets folder, sorted by name.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call replaces the stored arrays but appends to items, so a second call adds its
            // tracks after those of the first.
            fileNames = files;
            this.titles = titles;
            this.descriptions = descriptions;
            trackTypes = types;
            state = State.EXPANDING;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                // Shorter title, description and type arrays leave later entries with "" and a
                // null type tag.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromTag(i < types.length ? types[i] : null);
                if (type == AudioItem.TrackType.FOLDER) {
                    // A folder entry's own title is not used: each file's name becomes its title,
                    // and the entry's description is shared.
                    scanFolder(files[i], description);
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            if (state != State.CANCELLED) state = State.DONE;
            return this;
        }

        private void scanFolder(String subFolder, String description) {
            state = State.SCANNING;
            // Example: name "mix" and folder "slow" list "mix/slow"; a null or empty name lists
            // "slow" at the assets root.
            String path = name != null && !name.isEmpty() ? name + "/" + subFolder : subFolder;
            try {
                String[] names = appContext != null ? appContext.getAssets().list(path) : null;
                if (names != null) {
                    // Sorted as plain strings, so "10.mp3" comes before "2.mp3".
                    Arrays.sort(names);
                    for (String file : names) {
                        if (state == State.CANCELLED) return;
                        int dot = file.lastIndexOf('.');
                        // Drops only the last extension: "a.b.mp3" gives "a.b", and ".x" keeps its
                        // full name because dot must be above 0.
                        String title = dot > 0 ? file.substring(0, dot) : file;
                        // The uri starts at the sub-folder, without the playlist's name.
                        items.add(new AudioItem(subFolder + "/" + file, title, description, AudioItem.TrackType.ASSET));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (state != State.CANCELLED) state = State.EXPANDING;
        }

        public boolean isExpanding() { return state == State.EXPANDING; }

        public boolean isScanning() { return state == State.SCANNING; }

        public void cancel() { state = State.CANCELLED; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            playlist.folder = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageName = imageName;
            playlist.category = category;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Items are copied into the playlist's own list, so later builder changes do not reach
            // it; the arrays are shared references.
            playlist.items.addAll(items);
            // An identity order, so sequential and shuffled walks agree until shuffle runs.
            playlist.order = new int[items.size()];
            for (int i = 0; i < playlist.order.length; i++) playlist.order[i] = i;
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // Shuffling after currentIndex is set keeps track 0 first in the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /** Saves a playlist to an app file with the time of saving, and loads it back. */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SCANNING, LOADED, FAILED, SAVED, CANCELLED }

        /**
         * Public and volatile so another thread can set it; the read loop and the parse step both
         * check for CANCELLED.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {}

        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a read error IOException,
         * and content that is no saved playlist leaves the loader failed.
         */
        public void loadFromFile(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of file; the loop also stops once state becomes
                // CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) out.write(buffer, 0, n);
                text = out.toString(StandardCharsets.UTF_8.name());
            }
            if (state == LoadState.CANCELLED) return;
            state = LoadState.SCANNING;
            try {
                JSONObject json = new JSONObject(text);
                // Expects the shape saveToFile writes: savedTimeMillis beside a playlist object.
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                // A cancel during parsing discards the result, though savedTimeMillis has already
                // been overwritten.
                if (state == LoadState.CANCELLED) return;
                playlist = loaded;
                state = LoadState.LOADED;
            } catch (JSONException e) {
                // JSON errors end in FAILED instead of an exception, keeping the previous
                // playlist.
                state = LoadState.FAILED;
            }
        }

        /**
         * The playlist given to the constructor or loaded last; null for a new loader that has
         * loaded nothing.
         */
        public Playlist getPlaylist(Context context) { return playlist; }

        public void saveToFile(Context context, String fileName) throws IOException {
            try {
                // The time is taken before writing, so it changes even when the write then fails.
                savedTimeMillis = System.currentTimeMillis();
                String text = new JSONObject().put("savedTimeMillis", savedTimeMillis)
                        .put("playlist", playlist.toJson()).toString();
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                // JSON errors surface as IOException, so callers handle one exception type.
                throw new IOException(e);
            }
        }

        public boolean isLoading() { return state == LoadState.LOADING; }

        public boolean isScanning() { return state == LoadState.SCANNING; }

        public boolean hasFailed() { return state == LoadState.FAILED; }

        public boolean isCancelled() { return state == LoadState.CANCELLED; }
    }
}
