/*
 * Runnable for a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer15821921900aeea4a1b7TrackInfoError implements Runnable {
final Audioplayer_1582192190_0aeea4a1b7 player;

Audioplayer15821921900aeea4a1b7TrackInfoError(Audioplayer_1582192190_0aeea4a1b7 player) {
this.player = player;
}

@Override
public final void run() {
this.player.removeDialog(3);
Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
