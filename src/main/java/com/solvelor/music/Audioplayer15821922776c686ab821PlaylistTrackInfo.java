/*
 * Runnable that opens dialog 2 for one AudioItem without any looked-up metadata. It removes dialog
 * 3 and clears the pending item and running task. It then takes only title and description from
 * the item, blanks artist, album, year and shoutcast text, and resets the scroll offset to 0
 * before the dialog is shown.
 */
package com.solvelor.music;

final class Audioplayer15821922776c686ab821PlaylistTrackInfo implements Runnable {
    final Audioplayer_1582192277_6c686ab821 player;
    final AudioItem item;

    Audioplayer15821922776c686ab821PlaylistTrackInfo(Audioplayer_1582192277_6c686ab821 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Both references are cleared first, so the activity no longer treats a lookup as pending
        // once dialog 2 is up.
        this.player.pendingItem = null;
        this.player.currentTask = null;
        this.player.trackInfoTitle = this.item.title;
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
