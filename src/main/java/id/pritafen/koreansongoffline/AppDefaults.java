/*
 * Hands out the theme resource and the app name string, ignoring every argument except the context
 * used to read the name.
 */
package id.pritafen.koreansongoffline;

import android.content.Context;

/** The app's defaults: its theme and its name. */
public final class AppDefaults {
    private AppDefaults() {}

    public static int getThemeId(Context context) { return R.style.AppTheme; }

    /** The app's name as shown to the user; the theme does not change it. */
    public static String getAppName(Context context, int themeId) { return context.getString(R.string.app_name); }
}
