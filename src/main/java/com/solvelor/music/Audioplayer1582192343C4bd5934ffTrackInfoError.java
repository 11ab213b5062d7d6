/*
 * Runnable that ends a failed track-info lookup for its activity: it removes dialog 3 and shows a
 * long toast with the unable_to_get_track_info string, using the activity as the Context.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer1582192343C4bd5934ffTrackInfoError implements Runnable
{
  final Audioplayer_1582192343_c4bd5934ff activity;
  
  Audioplayer1582192343C4bd5934ffTrackInfoError(Audioplayer_1582192343_c4bd5934ff activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog( 3 );
    Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
  
}
