package com.lanvino.voip.ui.main.dialer

import android.support.v7.widget.RecyclerView
import android.view.View
import com.kennyc.view.MultiStateView
import com.lanvino.voip.R

/** Finds, in a screen layout, the multi-state frame (content / error) and the list it holds as content. */
class MultiStateViewHelper(layout: View) {
    val multiStateView: MultiStateView = layout.findViewById<MultiStateView>(R.id.multi_state_view)!!
    val recyclerView: RecyclerView = layout.findViewById<RecyclerView>(R.id.multi_state_view_recycler)!!
}
