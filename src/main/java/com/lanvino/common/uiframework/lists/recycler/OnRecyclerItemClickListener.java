/*
 * Callback for a tap on a recycler list row, given the row's view and position.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

public interface OnRecyclerItemClickListener {
    void onItemClick(View view, int position);
}
