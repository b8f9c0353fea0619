/*
 * Reads the chosen player type from the app's default preferences file.
 */
package com.GarvaZa;

import android.content.Context;

/**
 * The app-wide player settings, kept in the default shared preferences file.
 */
public class PodcastPreferences {
    /** Holds a PlayerType name. */
    public static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            // valueOf throws for a null name or one that matches no constant. Either case falls
            // back to STREAM, like a missing key.
            return PlayerType.STREAM;
        }
    }
}
