/*
 * Routes the outcome of a StreamMetadataTask for one AudioItem back to its activity. Downloaded
 * info goes to showTrackInfo together with that item. On error, only the codes
 * ERROR_NOT_STATISTICS and ERROR_UNREADABLE store the body in lastBadHtml. Any other response code
 * is dropped and leaves the activity unchanged.
 */
package com.solvelor.music;

final class Audioplayer1582192385F462c9d87dStreamInfoListener
    implements StreamMetadataTask.DownloadListener
{
    final Audioplayer_1582192385_f462c9d87d activity;
    final AudioItem item;

    Audioplayer1582192385F462c9d87dStreamInfoListener(Audioplayer_1582192385_f462c9d87d activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String body, int responseCode)
    {
        // keep the body of a failed request
        if(responseCode == StreamMetadataTask.ERROR_NOT_STATISTICS || responseCode == StreamMetadataTask.ERROR_UNREADABLE)
        {
            activity.lastBadHtml = body;
        }
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }
}
