/*
 * Runnable that fills the player's track-info fields from the item's own title and description,
 * then removes dialog 3 and shows dialog 2.
 */
package com.solvelor.music;

final class Audioplayer1582192108633a808539PlaylistTrackInfo implements Runnable {
	final Audioplayer_1582192108_633a808539 player;
	final AudioItem item;

	Audioplayer1582192108633a808539PlaylistTrackInfo(Audioplayer_1582192108_633a808539 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.pendingTrack = null;
		player.pendingMetadataTask = null;

		player.trackInfoTitle = item.title;
		// Blanked rather than kept, so values from an earlier lookup do not carry over.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
