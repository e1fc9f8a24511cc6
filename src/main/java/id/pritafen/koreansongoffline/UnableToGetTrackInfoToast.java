/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package id.pritafen.koreansongoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Audio450290 activity;

    UnableToGetTrackInfoToast(Audio450290 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
