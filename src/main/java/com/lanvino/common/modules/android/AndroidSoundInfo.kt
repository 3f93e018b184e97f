package com.lanvino.common.modules.android

import android.content.Context

/** The device's sound state (ringer, streams), read through the given context. */
class AndroidSoundInfo(private val context: Context)
