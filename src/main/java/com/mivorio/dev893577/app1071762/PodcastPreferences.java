/*
 * Reads the player type from the app's default shared preferences.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio player settings. */
public final class PodcastPreferences {
    /**
     * The preference key; its value is the name of a PlayerType constant.
     */
    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM where none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
