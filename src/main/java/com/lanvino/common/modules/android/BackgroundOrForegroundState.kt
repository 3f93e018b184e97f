package com.lanvino.common.modules.android

/** Whether the app's UI is visible. */
enum class BackgroundOrForegroundState {
    Background,
    Foreground
}
