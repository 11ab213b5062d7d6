/*
 * Receives a track's tag details and copies them, with the item's title and description, into the
 * player's track-info fields before removing dialog 3 and showing dialog 2.
 */
package com.solvelor.music;

final class Audioplayer158219197196bf1455baTrackTagsListener implements TrackInfoListener {
	final Audioplayer_1582191971_96bf1455ba player;
	final AudioItem item;

	Audioplayer158219197196bf1455baTrackTagsListener(Audioplayer_1582191971_96bf1455ba player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails details) {
		this.player.removeDialog(3);
		this.player.pendingItem = null;
		this.player.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty instead of failing, so dialog 2 still
		// opens with the title and description.
		if (details != null) {
			this.player.trackInfoArtist = details.artist;
			this.player.trackInfoAlbum = details.album;
			this.player.trackInfoYear = details.year;
		} else {
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		this.player.trackInfoScrollY = 0;
		this.player.showingTrackInfo = true;
		this.player.pendingTask = null;
		this.player.showDialog(2);
	}
}
