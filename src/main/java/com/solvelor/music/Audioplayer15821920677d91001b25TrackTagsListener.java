/*
 * Copies a track's tag details (artist, album, genre) into the player's info fields, with the
 * item's title and its URI as the path, then sets infoReady and swaps dialog 3 for dialog 2.
 */
package com.solvelor.music;

final class Audioplayer15821920677d91001b25TrackTagsListener implements TrackInfoListener {
    final Audioplayer_1582192067_7d91001b25 player;
    final AudioItem item;

    Audioplayer15821920677d91001b25TrackTagsListener(Audioplayer_1582192067_7d91001b25 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        player.removeDialog(3);
        player.pendingItem = null;
        player.infoTitle = item.title;
        // A null result leaves the three tag fields empty; the comment is emptied in both cases.
        if (details != null) {
            player.infoArtist = details.artist;
            player.infoAlbum = details.album;
            player.infoGenre = details.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = item.uri;
        player.trackInfoScrollY = 0;
        player.infoReady = true;
        player.currentTask = null;
        player.showDialog(2);
    }
}
