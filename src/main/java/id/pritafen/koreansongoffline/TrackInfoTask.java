package id.pritafen.koreansongoffline;

import android.os.AsyncTask;

/** SKELETON (to be completed). */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
