package id.pritafen.koreansongoffline;

/**
 * Handles the result of a remote track info request for one item of Audio450290.
 */
final class TrackInfoCallback implements RemoteTrackInfoTask.Callback {
    final Audio450290 activity;
    final AudioItem item;

    TrackInfoCallback(Audio450290 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }


    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 both keep the failed stream uri in lastBadHtml; any other code is ignored.
        if (-3 == code) {
            this.activity.lastBadHtml = html;
        } else if (-1 == code) {
            this.activity.lastBadHtml = html;
        }
    }
}
