/*
 * Plain holder whose fields start as empty strings, so they are null only if assigned null.
 */
package id.pritafen.koreansongoffline;

/** The tags of a track: title, artist, album and year (empty when the file has none). */
public class TrackDetails {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
