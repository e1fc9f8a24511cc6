package id.pritafen.koreansongoffline;

import android.content.res.AssetFileDescriptor;

/** SKELETON (to be completed). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    public AssetInfoTask(TrackDetailsListener listener) {}

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... afds) { return null; }
}
