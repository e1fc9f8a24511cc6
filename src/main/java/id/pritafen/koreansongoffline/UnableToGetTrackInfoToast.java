package id.pritafen.koreansongoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class UnableToGetTrackInfoToast implements Runnable {
    final /* synthetic */ Audio450290 this$0;

    UnableToGetTrackInfoToast(Audio450290 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
