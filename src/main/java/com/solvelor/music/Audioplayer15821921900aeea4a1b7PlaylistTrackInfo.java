/*
 * Runnable that fills the player's track-info fields from the item's own title and description,
 * then removes dialog 3 and shows dialog 2.
 */
package com.solvelor.music;

final class Audioplayer15821921900aeea4a1b7PlaylistTrackInfo implements Runnable {
final Audioplayer_1582192190_0aeea4a1b7 player;
final AudioItem item;

Audioplayer15821921900aeea4a1b7PlaylistTrackInfo(Audioplayer_1582192190_0aeea4a1b7 player, AudioItem audioItem) {
this.player = player;
this.item = audioItem;
}

@Override
public final void run() {
this.player.removeDialog(3);
this.player.trackInfoItem = null;
this.player.trackInfoTask = null;
this.player.trackInfoTitle = this.item.title;
// Blanked rather than kept, so values from an earlier lookup do not carry over.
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
