/*
 * Routes the outcome of a StreamMetadataTask for one AudioItem back to its activity. Downloaded
 * info goes to showTrackInfo together with that item. For errors, only the codes
 * ERROR_NOT_STATISTICS and ERROR_UNREADABLE store the html text in lastBadHtml; any other code is
 * dropped without changing the activity.
 */
package com.solvelor.music;

final class Audioplayer1582192343C4bd5934ffStreamInfoListener implements StreamMetadataTask.DownloadListener
{
  final Audioplayer_1582192343_c4bd5934ff activity;
  final AudioItem item;
  
  Audioplayer1582192343C4bd5934ffStreamInfoListener(Audioplayer_1582192343_c4bd5934ff activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoDownloaded( ShoutcastInfo info )
  {
    activity.showTrackInfo( item, info );
  }
  
  @Override
  public final void onError( String html, int code )
  {
    if ( ( code == StreamMetadataTask.ERROR_NOT_STATISTICS ) || ( code == StreamMetadataTask.ERROR_UNREADABLE ) )
    {
      activity.lastBadHtml = html;
    }
    
  }
  
}
