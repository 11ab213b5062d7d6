/*
 * Runnable for a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer1582192108633a808539TrackInfoError implements Runnable {
	final Audioplayer_1582192108_633a808539 player;

	Audioplayer1582192108633a808539TrackInfoError(Audioplayer_1582192108_633a808539 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
