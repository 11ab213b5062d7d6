/*
 * Stand-in for the Android support library's LinearLayoutManager (the support library is not served here):
 * the vertical layout of the RecyclerView stand-in, with only the members this app calls.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list != null) {
            int top = list.getScrollY();
            int bottom = top + list.getHeight();
            for (int i = 0; i < list.getRowCount(); i++) {
                View row = list.getRow(i);
                if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
