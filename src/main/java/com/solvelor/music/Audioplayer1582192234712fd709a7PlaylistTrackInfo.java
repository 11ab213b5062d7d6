/*
 * Runnable that fills the player's track-info fields from a playlist item's own title and
 * description, clearing the pending item and task first, then removes dialog 3 and shows dialog 2.
 */
package com.solvelor.music;

final class Audioplayer1582192234712fd709a7PlaylistTrackInfo implements Runnable {

    final Audioplayer_1582192234_712fd709a7 audioplayer; 
    final AudioItem audioItem;

    Audioplayer1582192234712fd709a7PlaylistTrackInfo(Audioplayer_1582192234_712fd709a7 receiver, AudioItem item) {
        audioplayer = receiver;
        audioItem = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);

        audioplayer.pendingItem = null;

        audioplayer.currentTask = null;

        audioplayer.trackInfoTitle = audioItem.title;
        // Blanked rather than kept, so values from an earlier lookup do not carry over.
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = audioItem.description;
        audioplayer.trackInfoScrollY = 0;

        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
