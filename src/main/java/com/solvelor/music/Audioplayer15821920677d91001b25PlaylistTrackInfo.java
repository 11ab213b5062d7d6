/*
 * Runnable that fills the player's info fields from a playlist item alone: its title, and its URI
 * as the path, with artist, album, genre and comment blank; then dialog 3 is removed and dialog 2
 * shown.
 */
package com.solvelor.music;

final class Audioplayer15821920677d91001b25PlaylistTrackInfo implements Runnable {
    final Audioplayer_1582192067_7d91001b25 player;
    final AudioItem item;

    Audioplayer15821920677d91001b25PlaylistTrackInfo(Audioplayer_1582192067_7d91001b25 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.pendingItem = null;
        player.currentTask = null;
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.uri;
        player.trackInfoScrollY = 0;
        player.infoReady = true;
        player.showDialog(2);
    }
}
