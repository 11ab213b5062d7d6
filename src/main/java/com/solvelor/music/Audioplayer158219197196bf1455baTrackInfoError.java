/*
 * Runnable for a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer158219197196bf1455baTrackInfoError implements Runnable {
	final Audioplayer_1582191971_96bf1455ba player;

	Audioplayer158219197196bf1455baTrackInfoError(Audioplayer_1582191971_96bf1455ba player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
