/*
 * Callback for a stream metadata download: a result is passed with the item to the owner's
 * showTrackInfoDialog, and two error codes keep their text in lastBadHtml.
 */
package com.solvelor.music;

//-----------------------------------------------------------------
final class Audioplayer1582192149139f0e04bcStreamInfoListener implements StreamMetadataTask.DownloadListener
//-----------------------------------------------------------------
{
   final Audioplayer_1582192149_139f0e04bc owner;
   final AudioItem item;

   //--------------------------------------------------------------
   Audioplayer1582192149139f0e04bcStreamInfoListener(final Audioplayer_1582192149_139f0e04bc owner, final AudioItem item)
   //--------------------------------------------------------------
   {
      this.owner = owner;
      this.item = item;
   }

   //--------------------------------------------------------------
   @Override
   public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo)
   //--------------------------------------------------------------
   {
      // The item captured at construction is passed along, so the result stays tied to the track
      // the lookup was started for.
      owner.showTrackInfoDialog(item, shoutcastInfo);
   }

   //--------------------------------------------------------------
   @Override
   public final void onError(final String html, final int errorCode)
   //--------------------------------------------------------------
   {
      // Only these two codes record the text; every other error is ignored.
      if(errorCode == StreamMetadataTask.ERROR_NOT_STATISTICS || errorCode == StreamMetadataTask.ERROR_UNREADABLE)
      {
         owner.lastBadHtml = html;
      }
   }
}
