/*
 * Runnable for a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast on the player.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer15821920677d91001b25TrackInfoError implements Runnable {
    final Audioplayer_1582192067_7d91001b25 player;

    Audioplayer15821920677d91001b25TrackInfoError(Audioplayer_1582192067_7d91001b25 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
