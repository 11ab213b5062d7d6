package com.solvelor.music;

final class Audioplayer158219197196bf1455baClosure17 implements TrackInfoListener {
	final Audioplayer_1582191971_96bf1455ba player;
	final AudioItem item;

	Audioplayer158219197196bf1455baClosure17(Audioplayer_1582191971_96bf1455ba player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails details) {
		this.player.removeDialog(3);
		Audioplayer_1582191971_96bf1455ba.access$5300(this.player);
		this.player.trackInfoTitle = this.item.title;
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
		Audioplayer_1582191971_96bf1455ba.access$5100(this.player);
		this.player.showingTrackInfo = true;
		Audioplayer_1582191971_96bf1455ba.access$5500(this.player);
		this.player.showDialog(2);
	}
}
