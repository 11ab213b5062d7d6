/*
 * Receives a track's tag details and copies them, with the item's title and description, into the
 * player's track-info fields before removing dialog 3 and showing dialog 2.
 */
package com.solvelor.music;

final class Audioplayer1582192108633a808539TrackTagsListener implements TrackInfoListener {
	final Audioplayer_1582192108_633a808539 player;
	final AudioItem item;

	Audioplayer1582192108633a808539TrackTagsListener(Audioplayer_1582192108_633a808539 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails result) {
		player.removeDialog(3);
		player.pendingTrack = null;

		player.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year rather than an error.
		if (result != null) {
			player.trackInfoArtist = result.artist;
			player.trackInfoAlbum = result.album;
			player.trackInfoYear = result.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingMetadataTask = null;
		player.showDialog(2);
	}
}
