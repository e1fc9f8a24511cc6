package id.pritafen.koreansongoffline;

/**
 * Handles the result of a remote track info request for one item of Audio450290.
 */
final class TrackInfoCallback implements RemoteTrackInfoTask.Callback {
    final /* synthetic */ Audio450290 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio450290 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }


    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 both keep the failed stream uri in lastBadHtml; any other code is ignored.
        if (-3 == code) {
            this.this$0.lastBadHtml = html;
        } else if (-1 == code) {
            this.this$0.lastBadHtml = html;
        }
    }
}
