/*
 * Looks up the player type in the default shared preferences by matching the stored name against
 * each PlayerType constant.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, from the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type stored by name under "player_type"; STREAM when none (or an unknown one) is stored. */
    static PlayerType getPlayerType(Context context) {
        // A missing key gives null, which matches no constant's name, so the loop falls through to
        // STREAM.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
