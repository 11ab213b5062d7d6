package com.solvelor.music;

final class Audioplayer1582192108633a808539Closure17 implements TrackInfoListener {
	final Audioplayer_1582192108_633a808539 player;
	final AudioItem item;

	Audioplayer1582192108633a808539Closure17(Audioplayer_1582192108_633a808539 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails result) {
		player.removeDialog(3);
		Audioplayer_1582192108_633a808539.access$5300(player);

		player.trackInfoTitle = item.title;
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
		Audioplayer_1582192108_633a808539.access$5100(player);
		player.showingTrackInfo = true;
		Audioplayer_1582192108_633a808539.access$5500(player);
		player.showDialog(2);
	}
}
