package med.chebawarda.mix2018;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
public class PodcastPreferences {

    /**
     * The PLAYER_TYPE preference, a PlayerType name; STREAM when it is not set. valueOf throws on
     * a stored name that is not a PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }

}
