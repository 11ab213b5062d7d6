/*
 * Receives a track's tag details and copies them, with the item's title and description, into the
 * owner's track-info fields before removing dialog 3 and showing dialog 2.
 */
package com.solvelor.music;

//-----------------------------------------------------------------
final class Audioplayer1582192149139f0e04bcTrackTagsListener implements TrackInfoListener
//-----------------------------------------------------------------
{
   final Audioplayer_1582192149_139f0e04bc owner;
   final AudioItem item;

   //--------------------------------------------------------------
   Audioplayer1582192149139f0e04bcTrackTagsListener(final Audioplayer_1582192149_139f0e04bc owner, final AudioItem item)
   //--------------------------------------------------------------
   {
      this.owner = owner;
      this.item = item;
   }

   //--------------------------------------------------------------
   @Override
   public final void onTrackInfo(final TrackDetails details)
   //--------------------------------------------------------------
   {
      owner.removeDialog(3);
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      if(details != null)
      {
         owner.trackInfoArtist = details.artist;
         owner.trackInfoAlbum = details.album;
         owner.trackInfoYear = details.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      // pendingTask is cleared only after the fields are filled, while pendingItem is cleared
      // first; both are null by the time dialog 2 is shown.
      owner.pendingTask = null;
      owner.showDialog(2);
   }
}
