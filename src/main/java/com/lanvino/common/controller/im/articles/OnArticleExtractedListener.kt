/*
 * Receives each preview that ArticleExtractor delivers on the foreground executor.
 */
package com.lanvino.common.controller.im.articles

interface OnArticleExtractedListener {
    fun onArticleExtracted(result: ArticleResult)
}
