package id.pritafen.koreansongoffline;

/**
 * Shows the track info dialog with only the item's title and description, leaving artist, album,
 * year and Shoutcast blank.
 */
final class ShowFallbackTrackInfo implements Runnable {
    final /* synthetic */ Audio450290 this$0;
    final AudioItem val$item;

    ShowFallbackTrackInfo(Audio450290 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
