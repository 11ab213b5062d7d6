/*
 * Runnable that ends a failed track-info lookup for its activity: it removes dialog 3 and shows a
 * long toast with the unable_to_get_track_info string, using the activity itself as the Context.
 */
package com.solvelor.music;

import android.widget.Toast;

final class Audioplayer1582192385F462c9d87dTrackInfoError
    implements Runnable
{
    final Audioplayer_1582192385_f462c9d87d activity;

    Audioplayer1582192385F462c9d87dTrackInfoError(Audioplayer_1582192385_f462c9d87d activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
