/*
 * Receives looked-up track details, fills the activity's track info fields from them and the item,
 * then removes dialog 3 and shows dialog 2.
 */
package id.pritafen.koreansongoffline;

final class TrackDetailsReceiver implements TrackDetailsListener {
    final Audio450290 activity;
    final AudioItem item;

    TrackDetailsReceiver(Audio450290 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null details object gives blank artist, album and year, so the dialog still opens with
        // the item's title and description.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Clearing pendingItem here, along with infoTask above, ends the lookup for this item
        // before dialog 2 is shown.
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
