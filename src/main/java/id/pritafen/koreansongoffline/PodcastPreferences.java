/*
 * Reads the player type from private shared preferences, defaulting to STREAM; a stored name that
 * is no PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package id.pritafen.koreansongoffline;

import android.content.Context;

public final class PodcastPreferences {
    static final String PREFS = "id.pritafen.koreansongoffline.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
