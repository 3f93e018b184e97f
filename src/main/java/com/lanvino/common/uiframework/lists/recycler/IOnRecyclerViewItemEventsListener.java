package com.lanvino.common.uiframework.lists.recycler;

import android.support.annotation.Nullable;
import android.view.View;

/** Tap and long press on a list row, by adapter position. */
public interface IOnRecyclerViewItemEventsListener {
    void onItemClick(@Nullable View item, int index);

    void onItemLongClick(@Nullable View item, int index);
}
