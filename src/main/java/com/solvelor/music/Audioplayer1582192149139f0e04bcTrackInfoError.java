/*
 * Runnable for a failed track-info lookup: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast on the owner.
 */
package com.solvelor.music;

import android.widget.Toast;

//-----------------------------------------------------------------
final class Audioplayer1582192149139f0e04bcTrackInfoError implements Runnable
//-----------------------------------------------------------------
{
   final Audioplayer_1582192149_139f0e04bc owner;

   //--------------------------------------------------------------
   Audioplayer1582192149139f0e04bcTrackInfoError(final Audioplayer_1582192149_139f0e04bc owner)
   //--------------------------------------------------------------
   {
      this.owner = owner;
   }

   //--------------------------------------------------------------
   @Override
   public final void run()
   //--------------------------------------------------------------
   {
      // Dialog 3 is removed on failure just as on success, so the lookup ends with it gone either
      // way.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
