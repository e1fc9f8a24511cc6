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
    public final void onError(String streamUri, int code) {
        // UNPARSEABLE and FETCH_FAILED both keep the failed stream uri in lastBadHtml; any other
        // code is ignored.
        if (RemoteTrackInfoTask.UNPARSEABLE == code) {
            this.activity.lastBadHtml = streamUri;
        } else if (RemoteTrackInfoTask.FETCH_FAILED == code) {
            this.activity.lastBadHtml = streamUri;
        }
    }
}
