/*
 * Callback for a stream metadata download: a result is passed with the item stored by the
 * constructor to the player's showTrackInfo, and two error codes keep their text in lastBadHtml.
 */
package com.solvelor.music;

final class Audioplayer1582192234712fd709a7StreamInfoListener implements StreamMetadataTask.DownloadListener {

    final Audioplayer_1582192234_712fd709a7 audioplayer;
    final AudioItem audioItem;

    Audioplayer1582192234712fd709a7StreamInfoListener(Audioplayer_1582192234_712fd709a7 receiver, AudioItem item) {
        audioplayer = receiver;
        audioItem = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        audioplayer.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int downloadError) {
        // Remember the stream whose statistics page failed
        if (downloadError == StreamMetadataTask.ERROR_NOT_STATISTICS || downloadError == StreamMetadataTask.ERROR_UNREADABLE) {
            // Other error codes leave lastBadHtml as it was.
            audioplayer.lastBadHtml = html;
        }
    }
}
