/*
 * Callback for a stream metadata download: a result goes with the item to the player's
 * showTrackInfo, and two error codes keep their message in streamError.
 */
package com.solvelor.music;

final class Audioplayer15821920677d91001b25StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audioplayer_1582192067_7d91001b25 player;
    final AudioItem item;

    Audioplayer15821920677d91001b25StreamInfoListener(Audioplayer_1582192067_7d91001b25 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info) {
        player.showTrackInfo(item, info);

    }

    @Override
    public final void onError(String message, int code) {
        // Every other code is dropped silently.
        if ((code == StreamMetadataTask.ERROR_NOT_STATISTICS) || (code == StreamMetadataTask.ERROR_UNREADABLE))
            player.streamError = message;
    }
}
