/*
 * Selects an item in a RecyclerView by calling the click listener with the item's view and marking
 * it selected in the multi-select adapter. If the item's view holder doesn't exist yet, it retries
 * on the main looper. updateSelection chooses the adapter's current selection, or position 0, and
 * hands it to select, which posts the work and reposts itself for up to five attempts in all.
 * checkForFlags should run with the saved state before updateSelection so that a restored details
 * screen suppresses selection. destroy drops any pending attempt.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.util.Log;

public class TabletListSelectionHelper {

    @SuppressLint("LongLogTag")
    public static final String TAG = "TabletListSelectionHelper";
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by checkForFlags. Once true it stays true, and updateSelection does nothing for the
     * life of this helper.
     */
    private boolean mDoNotSelect;

    public void checkForFlags(@Nullable Bundle savedState) {
        if (savedState != null) {
            mDoNotSelect = savedState.getBoolean("DETAILS_SCREEN_RESTORED", false);
        }
    }

    public void updateSelection(@NonNull RecyclerView listView,
                                @Nullable AbstractMultiSelectRecyclerAdapter adapter,
                                @Nullable OnRecyclerItemClickListener listener) {

        if (mDoNotSelect) return;

        boolean hasAdapterAndListener = adapter != null && listener != null;
        boolean isSelectable = hasAdapterAndListener && adapter.isSelectable();
        // Selection needs an adapter, a listener, a selectable adapter and at least one item. If
        // any of these is missing, nothing is posted.
        boolean listHasChildren = hasAdapterAndListener && (adapter.getDataProvider() != null) &&
                (adapter.getDataProvider().getItemsCount() > 0);

        if (hasAdapterAndListener && isSelectable && listHasChildren) {

            // Keeps an existing selection: if the adapter reports position 3 as selected, position
            // 3 is clicked again; with no selection (INVALID_POSITION), the first item is used.
            int toSelectPosition = adapter.getSelected() == ListView.INVALID_POSITION ?
                    0 : adapter.getSelected();

            select(listView, adapter, listener, toSelectPosition, 0);
        }
    }

    @SuppressLint("LongLogTag")
    public void select(@NonNull RecyclerView recyclerView,
                       @NonNull AbstractMultiSelectRecyclerAdapter adapter,
                       @NonNull OnRecyclerItemClickListener listener,
                       int position,
                       int attemptCount) {

        // Attempt counts 0 through 4 run, so there are at most five posts. The next miss only logs
        // a failure.
        if (attemptCount >= 5) {
            Log.fail(TAG, "ViewHolder wasn't found, item isn't selected");
            return;
        }

        // Clearing the queue first means a new request replaces any pending retry, including a
        // retry for another position.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> {
            int adapterSize = adapter.getItemCount();

            // The size is read when the post runs, not when it was scheduled. A position that is
            // out of range by then ends silently, without a retry.
            if (position >= 0 && position < adapterSize) {

                RecyclerView.ViewHolder viewHolder = recyclerView
                        .findViewHolderForAdapterPosition(position);

                // findViewHolderForAdapterPosition gives null while the item isn't laid out.
                // Reposting lets a layout pass run before the next attempt.
                if (viewHolder != null) {

                    // The click listener is called before selectByIndex, so the adapter's
                    // selection changes only after the listener has run.
                    listener.onItemClick(viewHolder.itemView, position);
                    adapter.selectByIndex(position);

                } else {

                    select(recyclerView, adapter, listener, position, attemptCount + 1);

                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

}
