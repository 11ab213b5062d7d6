/*
 * Runnable that ends a failed track-info lookup for its activity: it removes dialog 3 and shows a
 * long toast with the unable_to_get_track_info string, using the activity as the Context.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer1582192234712fd709a7TrackInfoError implements Runnable {

    final Audioplayer_1582192234_712fd709a7 audioplayer;

    Audioplayer1582192234712fd709a7TrackInfoError(Audioplayer_1582192234_712fd709a7 receiver) {
        audioplayer = receiver;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
