/*
 * Receives a track's tag details and copies them, with the item's title and description, into the
 * player's track-info fields before removing dialog 3 and showing dialog 2.
 */
package com.solvelor.music;

final class Audioplayer15821920228147a5fc38TrackTagsListener
  implements TrackInfoListener
{
  final Audioplayer_1582192022_8147a5fc38 player;
  final AudioItem item;

  Audioplayer15821920228147a5fc38TrackTagsListener(Audioplayer_1582192022_8147a5fc38 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  public final void onTrackInfo(TrackDetails trackInfo)
  {
    player.removeDialog(3);
    player.trackInfoItem = null;
    player.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty instead of failing, so dialog 2 still
    // opens with the title and description.
    if (trackInfo != null) {
      player.trackInfoArtist = trackInfo.artist;
      player.trackInfoAlbum = trackInfo.album;
      player.trackInfoYear = trackInfo.year;
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.trackInfoTask = null;
    player.showDialog(2);
  }
}
