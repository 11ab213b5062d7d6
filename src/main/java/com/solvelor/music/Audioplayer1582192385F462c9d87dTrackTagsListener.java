/*
 * Receives the tag lookup result for one AudioItem and copies it into the activity's track fields,
 * then replaces dialog 3 with dialog 2. Title and description always come from the item; artist,
 * album and year come from the TrackDetails. Every field, including the cleared pendingItem and
 * pendingTask, is written before showDialog(2), so anything reading them while the dialog opens
 * sees one complete set.
 */
package com.solvelor.music;

final class Audioplayer1582192385F462c9d87dTrackTagsListener
    implements TrackInfoListener
{
    final Audioplayer_1582192385_f462c9d87d activity;
    final AudioItem item;

    Audioplayer1582192385F462c9d87dTrackTagsListener(Audioplayer_1582192385_f462c9d87d activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        if(trackDetails != null)
        {
            activity.trackArtist = trackDetails.artist;
            activity.trackAlbum = trackDetails.album;
            activity.trackYear = trackDetails.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        activity.showDialog(2);
    }
}
