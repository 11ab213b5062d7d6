/*
 * Runnable for a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer15821920228147a5fc38TrackInfoError
  implements Runnable
{
  final Audioplayer_1582192022_8147a5fc38 player;

  Audioplayer15821920228147a5fc38TrackInfoError(Audioplayer_1582192022_8147a5fc38 player)
  {
    this.player = player;
  }

  public final void run()
  {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
