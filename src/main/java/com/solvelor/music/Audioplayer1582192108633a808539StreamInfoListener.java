/*
 * Callback for a stream metadata download: a result is passed with the item to the player's
 * showTrackInfo, and two error statuses keep their text in lastFailedHtml.
 */
package com.solvelor.music;

final class Audioplayer1582192108633a808539StreamInfoListener implements StreamMetadataTask.DownloadListener {
	final Audioplayer_1582192108_633a808539 player;
	final AudioItem item;

	Audioplayer1582192108633a808539StreamInfoListener(Audioplayer_1582192108_633a808539 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		player.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Other statuses are ignored.
		if (status == StreamMetadataTask.ERROR_NOT_STATISTICS || status == StreamMetadataTask.ERROR_UNREADABLE)
			player.lastFailedHtml = html;
	}
}
