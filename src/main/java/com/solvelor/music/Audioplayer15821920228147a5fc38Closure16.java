package com.solvelor.music;

final class Audioplayer15821920228147a5fc38Closure16
  implements StreamMetadataTask.DownloadListener
{
  final Audioplayer_1582192022_8147a5fc38 player;
  final AudioItem item;

  Audioplayer15821920228147a5fc38Closure16(Audioplayer_1582192022_8147a5fc38 paramAudioplayer_1582192022_8147a5fc38, AudioItem paramAudioItem)
  {
    player = paramAudioplayer_1582192022_8147a5fc38;
    item = paramAudioItem;
  }

  public final void onInfoDownloaded(ShoutcastInfo result) {
    player.showTrackInfo(item, result);
  }
  public final void onError(String paramString, int paramInt) {
    if ((paramInt == -3) || (paramInt == -1))
      player.lastBadHtml = paramString;
  }
}
