/*
 * Runnable that fills the player's track-info fields from the item's own title and description,
 * then removes dialog 3 and shows dialog 2.
 */
package com.solvelor.music;

final class Audioplayer158219197196bf1455baPlaylistTrackInfo implements Runnable {
	final Audioplayer_1582191971_96bf1455ba player;
	final AudioItem item;

	Audioplayer158219197196bf1455baPlaylistTrackInfo(Audioplayer_1582191971_96bf1455ba player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.pendingItem = null;
		this.player.pendingTask = null;
		this.player.trackInfoTitle = this.item.title;
		// Blanked rather than kept, so values from an earlier lookup do not carry over.
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.trackInfoScrollY = 0;
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
