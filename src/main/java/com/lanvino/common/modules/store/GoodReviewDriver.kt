package com.lanvino.common.modules.store

import android.content.Context

/** Drives the store-review prompt. */
class GoodReviewDriver(private val context: Context)
