/*
 * File-private constants: a log tag and a call-type icon limit.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

private val TAG = "CallLogListPresenter"

private val MAX_CALL_TYPE_ICONS = 4
