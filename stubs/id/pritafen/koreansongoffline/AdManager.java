package id.pritafen.koreansongoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad layer: no ad network is reachable here, so no ad is loaded and the
 * ad slot stays empty and hidden.
 */
public final class AdManager {
    private AdManager() {}

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void onActivityRestart() {}
}
