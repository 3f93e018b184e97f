package com.lanvino.common.ui.util

import android.view.View

/**
 * An area that the user opens and closes by tapping its arrow: the arrow turns half round when
 * open, and [onExpandChanged] hears each change the user makes.
 */
class ExpandableAreaController(
    private val arrow: View,
    private val area: View,
    private val onExpandChanged: (Boolean) -> Unit
) {
    private var open = false

    init {
        arrow.setOnClickListener {
            setExpanded(!open)
            onExpandChanged(open)
        }
        setExpanded(false)
    }

    /** Shows or hides the area without telling the listener (state restored from a model). */
    fun setExpanded(expanded: Boolean) {
        open = expanded
        area.visibility = if (expanded) View.VISIBLE else View.GONE
        arrow.rotation = if (expanded) 180f else 0f
    }
}
