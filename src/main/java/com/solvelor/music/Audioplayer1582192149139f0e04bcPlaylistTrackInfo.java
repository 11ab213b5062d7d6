/*
 * Runnable that fills the owning player's track-info fields from a playlist item's own title and
 * description, then replaces dialog 3 with dialog 2; no tags or stream data are read.
 */
package com.solvelor.music;

//-----------------------------------------------------------------
final class Audioplayer1582192149139f0e04bcPlaylistTrackInfo implements Runnable
//-----------------------------------------------------------------
{
   final Audioplayer_1582192149_139f0e04bc owner;
   final AudioItem item;

   //--------------------------------------------------------------
   Audioplayer1582192149139f0e04bcPlaylistTrackInfo(final Audioplayer_1582192149_139f0e04bc owner, final AudioItem item)
   //--------------------------------------------------------------
   {
      this.owner = owner;
      this.item = item;
   }

   //--------------------------------------------------------------
   @Override
   public final void run()
   //--------------------------------------------------------------
   {
      owner.removeDialog(3);
      owner.pendingItem = null;
      owner.pendingTask = null;
      owner.trackInfoTitle = item.title;
      // Artist, album, year and stream text are blanked so that values left from an earlier lookup
      // are not shown.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Reset to 0 so the new info does not open at the previous scroll offset.
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
