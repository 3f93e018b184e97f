/*
 * Replaces the default smooth scroll with a LinearSmoothScroller whose vertical snap preference is
 * SNAP_TO_START. The scroll therefore ends with the target item aligned at the start edge, not
 * stopping as soon as the item is merely visible. Instant scrolls and layout keep
 * LinearLayoutManager's own behaviour.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/** A LinearLayoutManager whose smooth scroll brings the target row to the top of the list. */
public class ScrollLinearLayoutManager extends LinearLayoutManager {

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call from the RecyclerView's context, so no scroll
        // state carries over between calls.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // Only the vertical preference is overridden, so horizontal lists keep the default
                // snap.
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
