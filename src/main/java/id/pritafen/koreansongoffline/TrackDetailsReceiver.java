package id.pritafen.koreansongoffline;

final class TrackDetailsReceiver implements TrackDetailsListener {
    final /* synthetic */ Audio450290 this$0;
    final AudioItem val$item;

    TrackDetailsReceiver(Audio450290 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * A null details result still opens the track info dialog, with artist, album and year left
     * blank.
     */
    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        // Title and description always come from the item, and the Shoutcast field is always
        // cleared.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (details != null) {
            this.this$0.trackInfoArtist = details.artist;
            this.this$0.trackInfoAlbum = details.album;
            this.this$0.trackInfoYear = details.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
