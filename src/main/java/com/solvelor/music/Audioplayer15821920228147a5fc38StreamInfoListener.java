/*
 * Callback for a stream metadata download: a result is passed with the item to the player's
 * showTrackInfo, and two error codes keep their message in lastBadHtml.
 */
package com.solvelor.music;

final class Audioplayer15821920228147a5fc38StreamInfoListener
  implements StreamMetadataTask.DownloadListener
{
  final Audioplayer_1582192022_8147a5fc38 player;
  final AudioItem item;

  Audioplayer15821920228147a5fc38StreamInfoListener(Audioplayer_1582192022_8147a5fc38 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  public final void onInfoDownloaded(ShoutcastInfo result) {
    player.showTrackInfo(item, result);
  }
  public final void onError(String message, int error) {
    // Other codes are ignored.
    if ((error == StreamMetadataTask.ERROR_NOT_STATISTICS) || (error == StreamMetadataTask.ERROR_UNREADABLE))
      player.lastBadHtml = message;
  }
}
