package com.lanvino.common.controller.im.refactoring.adapter

/** Told by a message data provider when a conversation's messages start and finish loading. */
interface IDataProviderEvents {
    fun onListLoading()
    fun onListLoaded(length: Int)
}
