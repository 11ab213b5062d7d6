/*
 * Runnable that ends a failed track-info lookup for its activity: it removes dialog 3 and shows a
 * long toast with the unable_to_get_track_info string, using the activity as the Context.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer15821922776c686ab821TrackInfoError implements Runnable {
    final Audioplayer_1582192277_6c686ab821 player;

    Audioplayer15821922776c686ab821TrackInfoError(Audioplayer_1582192277_6c686ab821 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
