/*
 * Kotlin extension setters for a View's three visibility values.
 */
package com.lanvino.common.util.kotlin

import android.view.View

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}
