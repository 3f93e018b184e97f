package com.lanvino.common.controller.im.articles

/** The preview of a linked page for the message with the given key: its title, description and image. */
data class ArticleResult(
        val messageId: String,
        val url: String,
        val isSuccess: Boolean,
        val title: String? = null,
        val details: String? = null,
        val photoUrl: String? = null)
