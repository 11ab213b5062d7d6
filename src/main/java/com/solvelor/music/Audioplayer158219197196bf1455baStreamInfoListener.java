/*
 * Callback for a stream metadata download: a result is passed with the item to the player's
 * showTrackInfoDialog, and two error codes keep their message on the player.
 */
package com.solvelor.music;

final class Audioplayer158219197196bf1455baStreamInfoListener implements StreamMetadataTask.DownloadListener {
	final Audioplayer_1582191971_96bf1455ba player;
	final AudioItem item;

	Audioplayer158219197196bf1455baStreamInfoListener(Audioplayer_1582191971_96bf1455ba player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(final ShoutcastInfo info) {
		this.player.showTrackInfoDialog(this.item, info);
	}

	@Override
	public final void onError(final String message, final int error) {
		// Any other error code is ignored.
		if (error == StreamMetadataTask.ERROR_NOT_STATISTICS || error == StreamMetadataTask.ERROR_UNREADABLE) {
			this.player.lastBadHtml = message;
		}
	}
}
