/*
 * Runnable that opens dialog 2 for one AudioItem without any looked-up metadata. It removes dialog
 * 3 and clears pendingItem and pendingTask. It then takes only title and description from the
 * item, blanks artist, album, year and shoutcast text, and resets the scroll offset to 0 before
 * the dialog is shown.
 */
package com.solvelor.music;

final class Audioplayer1582192343C4bd5934ffPlaylistTrackInfo implements Runnable
{
  final Audioplayer_1582192343_c4bd5934ff activity;
  final AudioItem item;
  
  Audioplayer1582192343C4bd5934ffPlaylistTrackInfo(Audioplayer_1582192343_c4bd5934ff activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog( 3 );
    activity.pendingItem = null;
    activity.pendingTask = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog( 2 );
  }
  
}
