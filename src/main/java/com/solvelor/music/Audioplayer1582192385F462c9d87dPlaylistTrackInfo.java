/*
 * Runnable that opens dialog 2 for one AudioItem without any looked-up metadata. It removes dialog
 * 3 and clears pendingItem and pendingTask. It then fills trackTitle and trackDescription from the
 * item, blanks artist, album, year and shoutcast text, and resets trackInfoScrollY to 0 before
 * showing the dialog.
 */
package com.solvelor.music;

final class Audioplayer1582192385F462c9d87dPlaylistTrackInfo
    implements Runnable
{
    final Audioplayer_1582192385_f462c9d87d activity;
    final AudioItem item;

    Audioplayer1582192385F462c9d87dPlaylistTrackInfo(Audioplayer_1582192385_f462c9d87d activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
