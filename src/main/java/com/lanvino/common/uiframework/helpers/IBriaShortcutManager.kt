package com.lanvino.common.uiframework.helpers

/** The launcher shortcuts (compose IM, the latest calls) kept up to date from the call log. */
interface IBriaShortcutManager {
    /** Rebuilds the dynamic shortcuts. */
    fun update()

    /** Stops the updates. */
    fun destroy()

    /** BriaGraph's shutdown hook: stops the updates as [destroy] does. */
    fun shutdown() = destroy()
}
