/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's own title and
 * description, blanking artist, album, year and shoutcast text and clearing the activity's lookup
 * state.
 */
package id.pritafen.koreansongoffline;

final class ShowFallbackTrackInfo implements Runnable {
    final Audio450290 activity;
    final AudioItem item;

    ShowFallbackTrackInfo(Audio450290 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position resets so the dialog opens at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
