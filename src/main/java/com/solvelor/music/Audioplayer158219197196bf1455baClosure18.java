package com.solvelor.music;

final class Audioplayer158219197196bf1455baClosure18 implements Runnable {
	final Audioplayer_1582191971_96bf1455ba player;
	final AudioItem item;

	Audioplayer158219197196bf1455baClosure18(Audioplayer_1582191971_96bf1455ba player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1582191971_96bf1455ba.access$5300(this.player);
		Audioplayer_1582191971_96bf1455ba.access$5500(this.player);
		this.player.trackInfoTitle = this.item.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		Audioplayer_1582191971_96bf1455ba.access$5100(this.player);
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
