/*
 * Reads the player type setting from the app's default shared preferences and turns the stored
 * enum name back into a PlayerType value.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none or an unknown one is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                // Names are compared exactly, so a renamed or misspelled constant falls through to
                // STREAM instead of throwing as valueOf would.
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
