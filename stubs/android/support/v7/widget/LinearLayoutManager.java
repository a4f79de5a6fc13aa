package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: the list it is set on is a framework
 * ListView, which already lays its rows out in a column; this reads and sets that list's position.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    @Override
    void attach(RecyclerView list) {
        super.attach(list);
        if (pendingPosition != RecyclerView.NO_POSITION) scrollToPosition(pendingPosition);
    }

    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (list != null) list.setSelection(position);
    }

    /** The first row whose whole height is inside the list, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) return RecyclerView.NO_POSITION;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ((row.getTop() >= top) && (row.getBottom() <= bottom)) return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
