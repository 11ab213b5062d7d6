/*
 * Callback for a stream metadata download: a result is passed with the item to the player's
 * showTrackInfo, and two error codes keep their text in lastBadHtml.
 */
package com.solvelor.music;

final class Audioplayer15821921900aeea4a1b7StreamInfoListener implements StreamMetadataTask.DownloadListener {
final Audioplayer_1582192190_0aeea4a1b7 player;
final AudioItem item;

Audioplayer15821921900aeea4a1b7StreamInfoListener(Audioplayer_1582192190_0aeea4a1b7 player, AudioItem audioItem) {
this.player = player;
this.item = audioItem;
}

@Override
public final void onInfoDownloaded(ShoutcastInfo meta) {
this.player.showTrackInfo(this.item, meta);
}

@Override
public final void onError(String html, int result) {
// Other codes are ignored.
if (result == StreamMetadataTask.ERROR_NOT_STATISTICS || result == StreamMetadataTask.ERROR_UNREADABLE) {
this.player.lastBadHtml = html;
}
}
}
