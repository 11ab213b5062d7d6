/*
 * Receives the tag lookup result for one AudioItem and copies it into the activity's track-info
 * fields, then replaces dialog 3 with dialog 2. Title and description always come from the item;
 * artist, album and year come from the TrackDetails. Every field, including the cleared pending
 * item, task and scroll offset, is written before showDialog(2), so anything that reads them while
 * that dialog opens sees one complete set.
 */
package com.solvelor.music;

final class Audioplayer1582192234712fd709a7TrackTagsListener implements TrackInfoListener {

    final Audioplayer_1582192234_712fd709a7 audioplayer; 
    final AudioItem audioItem;

    Audioplayer1582192234712fd709a7TrackTagsListener(Audioplayer_1582192234_712fd709a7 receiver, AudioItem item) {
        audioplayer = receiver;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        audioplayer.removeDialog(3);

        audioplayer.pendingItem = null;

        audioplayer.trackInfoTitle = audioItem.title;

        if (trackDetails != null) {
            audioplayer.trackInfoArtist = trackDetails.artist;
            audioplayer.trackInfoAlbum = trackDetails.album;
            audioplayer.trackInfoYear = trackDetails.year;
        }
        else {
            // A null result still opens dialog 2, with these three fields blanked so values from
            // an earlier track cannot remain.
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }

        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = audioItem.description;

        audioplayer.trackInfoScrollY = 0;

        audioplayer.showingTrackInfo = true;
        audioplayer.currentTask = null;
        audioplayer.showDialog(2);
    }
}
