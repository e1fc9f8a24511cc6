/*
 * Holds the six figures and the song title that one status page reports. parse builds a new
 * instance per page, while empty() always returns the same instance, with every figure 0 and an
 * empty title.
 */
package id.pritafen.koreansongoffline;

/**
 * The figures a SHOUTcast v1 host reports for its stream at /7.html. empty() is the one shared
 * value for "no figures"; the screens compare with it by identity.
 */
public class ShoutcastMetadata {
    /**
     * Its fields stay 0 and its title stays empty only while nothing writes to this shared object.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private String title = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses "&lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,songtitle&lt;/body&gt;&lt;/html&gt;"
     * (the song title may hold commas); null when the page is not in that form.
     */
    static ShoutcastMetadata parse(String html) {
        // The regex strips everything up to and including the opening body tag and everything from
        // the closing one on, ignoring case and line breaks. The limit of 7 keeps commas inside
        // the title, e.g. "3,1,5,100,4,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("(?is).*<body>|</body>.*", "").split(",", 7);
        // A page with fewer than six commas is not in this form.
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed.
        metadata.title = fields[6];
        return metadata;
    }

    public String getTitle() {
        return title;
    }
}
