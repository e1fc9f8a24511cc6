package id.pritafen.koreansongoffline;

/** SKELETON (to be completed). */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    String title = "";

    public static ShoutcastMetadata empty() { return EMPTY; }
    public String getTitle() { return title; }
}
