/*
 * Holds one track's uri, display text, tags and type; the constructor never leaves the strings
 * null. isDownloadable combines the web-url check with the type. isSameAs and areSame compare only
 * uri and type, ignoring titles and tags. The Parcel constructor and writeToParcel must keep the
 * same field order.
 */
package id.pritafen.koreansongoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is its path inside the playlist's assets folder;
 * a remote file or a live stream has a web uri.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in the *_track_types arrays, by the strings those arrays hold. */
    public enum TrackType {
        ASSET("asset"), URL("url"), STREAM("stream"), FOLDER("folder");

        final String tag;

        TrackType(String tag) { this.tag = tag; }

        public boolean isLiveStream() { return this == STREAM; }

        static TrackType fromTag(String tag) {
            for (TrackType type : values()) {
                if (type.tag.equalsIgnoreCase(tag)) return type;
            }
            // Unknown or null tags fall back to ASSET. For example, "Stream" gives STREAM while
            // "mp3" gives ASSET.
            return ASSET;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type = TrackType.ASSET;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    public static AudioItem empty() { return new AudioItem("", "", "", TrackType.ASSET); }

    public boolean isAsset() { return type == TrackType.ASSET; }

    public boolean hasWebUrl() { return uri.startsWith("http://") || uri.startsWith("https://"); }

    /** A remote file can be downloaded; a live stream has no end and cannot. */
    public boolean isDownloadable() { return hasWebUrl() && !type.isLiveStream(); }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    /**
     * Two nulls are the same. A null and an item are not, whichever side the null is on.
     */
    public static boolean areSame(AudioItem a, AudioItem b) { return a == b || (a != null && a.isSameAs(b)); }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels by enum name and is read back with valueOf, after the six strings in
        // the order writeToParcel wrote them.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
