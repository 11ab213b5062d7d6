/*
 * Routes the outcome of a StreamMetadataTask for one AudioItem back to its activity. Downloaded
 * info goes to showTrackInfo together with that item. For errors, only the codes
 * ERROR_NOT_STATISTICS and ERROR_UNREADABLE store the message in lastBadHtml; any other code is
 * dropped without changing the activity.
 */
package com.solvelor.music;

final class Audioplayer15821922776c686ab821StreamInfoListener implements StreamMetadataTask.DownloadListener {
    final Audioplayer_1582192277_6c686ab821 player;
    final AudioItem item;

    Audioplayer15821922776c686ab821StreamInfoListener(Audioplayer_1582192277_6c686ab821 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        this.player.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == StreamMetadataTask.ERROR_NOT_STATISTICS || code == StreamMetadataTask.ERROR_UNREADABLE) {
            this.player.lastBadHtml = message;
        }
    }
}
