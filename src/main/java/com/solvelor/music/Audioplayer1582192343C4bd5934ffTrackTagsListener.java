/*
 * Receives the tag lookup result for one AudioItem and copies it into the activity's track-info
 * fields, then replaces dialog 3 with dialog 2. Title and description come from the item; artist,
 * album and year come from the details. Every field, including the cleared pendingItem and
 * pendingTask, is written before showDialog(2), so the dialog opens on one complete set.
 */
package com.solvelor.music;

final class Audioplayer1582192343C4bd5934ffTrackTagsListener
  implements TrackInfoListener
{
  final Audioplayer_1582192343_c4bd5934ff activity;
  final AudioItem item;
  
  Audioplayer1582192343C4bd5934ffTrackTagsListener(Audioplayer_1582192343_c4bd5934ff activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo( TrackDetails details )
  {
    activity.removeDialog( 3 );
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    if ( details != null )
    {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    } 
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } 
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTask = null;
    activity.showDialog( 2 );
  }
  
}
