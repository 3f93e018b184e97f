package com.lanvino.common.controller.phone

/**
 * Network quality of the current call as shown by the call screen.
 */
enum class CallQuality {
    Unknown,
    Good,
    Fair,
    Poor
}
