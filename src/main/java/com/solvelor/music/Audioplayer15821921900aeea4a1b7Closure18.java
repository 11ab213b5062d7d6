package com.solvelor.music;

final class Audioplayer15821921900aeea4a1b7Closure18 implements Runnable {
final Audioplayer_1582192190_0aeea4a1b7 player;
final AudioItem item;

Audioplayer15821921900aeea4a1b7Closure18(Audioplayer_1582192190_0aeea4a1b7 player, AudioItem audioItem) {
this.player = player;
this.item = audioItem;
}

@Override
public final void run() {
this.player.removeDialog(3);
Audioplayer_1582192190_0aeea4a1b7.access$5300(this.player);
Audioplayer_1582192190_0aeea4a1b7.access$5500(this.player);
this.player.trackInfoTitle = this.item.title;
this.player.trackInfoArtist = "";
this.player.trackInfoAlbum = "";
this.player.trackInfoYear = "";
this.player.trackInfoShoutcast = "";
this.player.trackInfoDescription = this.item.description;
Audioplayer_1582192190_0aeea4a1b7.access$5100(this.player);
this.player.showingTrackInfo = true;
this.player.showDialog(2);
}
}
