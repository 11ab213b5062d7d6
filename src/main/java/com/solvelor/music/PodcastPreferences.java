package com.solvelor.music;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type chosen in the preferences, streaming by default. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.solvelor.music.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
