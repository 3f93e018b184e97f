/*
 * Callback for a long press on a recycler list row, given the row's view and position.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

public interface OnRecyclerItemLongClickListener {
    void onItemLongClick(View view, int position);
}
