/*
 * Link previews load on a background executor, never twice at once for the same message key: a
 * request first checks the memory cache and the pending set, then runs the disk cache or a network
 * fetch. Only successful fetches are written to disk, but every result, failed ones too, goes into
 * memory and to the listener on the foreground executor. parse is a pure function in the companion
 * and can be called without an instance.
 */
package com.lanvino.common.controller.im.articles

import android.text.Html
import android.util.LruCache
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties

/**
 * Builds link previews: fetches the linked page, reads its title, description and image from the
 * Open Graph or plain HTML meta tags, and reports the result to the listener on the main thread.
 * Results are kept per message key in memory (up to cacheSize) and per URL in cacheDir.
 */
class ArticleExtractor(cacheSize: Int, cacheDir: String) {
    /**
     * LruCache's default sizeOf counts each entry as 1, so cacheSize is a number of message keys.
     */
    private val mCache = LruCache<String, ArticleResult>(cacheSize)
    private val mDiskDir = File(cacheDir, "articles")
    /**
     * Keys whose load is running, always guarded by synchronized(mPending), so a repeat request
     * made before the first one finishes schedules nothing.
     */
    private val mPending = HashSet<String>()
    /**
     * Read only when a result is delivered, so whichever listener is set at that moment receives
     * it; null drops the result.
     */
    @Volatile private var mListener: OnArticleExtractedListener? = null

    fun setListener(listener: OnArticleExtractedListener?) {
        mListener = listener
    }

    fun getArticleInfo(messageKey: String): ArticleResult? = mCache.get(messageKey)

    fun loadArticleData(url: String, messageKey: String) {
        synchronized(mPending) {
            // A key already in memory or already pending returns at once; add returns false for a
            // duplicate key.
            if (mCache.get(messageKey) != null || !mPending.add(messageKey)) return
        }
        ThreadExecutors.scheduleHeavyWork {
            // A disk hit is used as is and gets the current messageKey; only a fresh fetch is
            // written back.
            val result = readCached(url, messageKey) ?: fetch(url, messageKey).also { writeCached(it) }
            // Failed results are cached in memory as well, so the same key is not fetched again
            // until it is evicted.
            mCache.put(messageKey, result)
            synchronized(mPending) { mPending.remove(messageKey) }
            ThreadExecutors.scheduleForegroundWork { mListener?.onArticleExtracted(result) }
        }
    }

    private fun fetch(url: String, messageKey: String): ArticleResult {
        var connection: CpcHttpConnection? = null
        try {
            connection = CpcHttpConnection(URL(url).openConnection() as HttpURLConnection)
            connection.setConnectTimeout(TIMEOUT_MS)
            connection.setReadTimeout(TIMEOUT_MS)
            connection.setInstanceFollowRedirects(true)
            val type = connection.getHeaderField("Content-Type")
            // A missing Content-Type header is accepted; a non-200 code or a declared non-HTML
            // type gives an unsuccessful result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || (type != null && !type.contains("html"))) {
                return ArticleResult(messageKey, url, false)
            }
            val html = HttpBasicUtility.readFromInputStream(connection.getInputStream())
                    ?: return ArticleResult(messageKey, url, false)
            return parse(html, url, messageKey)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed: " + e.message)
            return ArticleResult(messageKey, url, false)
        } finally {
            // Runs on every exit path, early returns and exceptions included.
            connection?.disconnect()
        }
    }

    /**
     * A stored file always counts as success, because writeCached stores only successful results;
     * a property that was absent comes back null.
     */
    private fun readCached(url: String, messageKey: String): ArticleResult? {
        val file = cacheFile(url)
        if (!file.isFile) return null
        return try {
            val p = Properties()
            file.inputStream().use { p.load(it) }
            ArticleResult(messageKey, url, true, p.getProperty("title"), p.getProperty("details"), p.getProperty("photo"))
        } catch (e: Exception) {
            null
        }
    }

    private fun writeCached(result: ArticleResult) {
        if (!result.isSuccess) return
        try {
            mDiskDir.mkdirs()
            val p = Properties()
            result.title?.let { p.setProperty("title", it) }
            result.details?.let { p.setProperty("details", it) }
            result.photoUrl?.let { p.setProperty("photo", it) }
            cacheFile(result.url).outputStream().use { p.store(it, null) }
        } catch (e: Exception) {
            Log.w(TAG, "cache write failed: " + e.message)
        }
    }

    /**
     * The file name is the URL's hash in hex plus its length, e.g. "a" gives hash 97, which
     * becomes "61_1".
     */
    private fun cacheFile(url: String) = File(mDiskDir, Integer.toHexString(url.hashCode()) + "_" + url.length)

    companion object {
        private const val TAG = "ArticleExtractor"
        private const val TIMEOUT_MS = 10000

        /** Reads the preview out of a page; a page with no title gives an unsuccessful result. */
        fun parse(html: String, url: String, messageKey: String): ArticleResult {
            // og:title wins; otherwise the first title element is used.
            val title = meta(html, "og:title") ?: tag(html, "title")
            val details = meta(html, "og:description") ?: meta(html, "description")
            // A relative image path is resolved against the page URL; one that cannot be parsed
            // becomes null.
            val photo = meta(html, "og:image")?.let { resolve(url, it) }
            return ArticleResult(messageKey, url, !title.isNullOrEmpty(), title, details, photo)
        }

        private fun meta(html: String, name: String): String? {
            val tags = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE).findAll(html)
            val nameRegex = Regex("(property|name)\\s*=\\s*[\"']" + Regex.escape(name) + "[\"']", RegexOption.IGNORE_CASE)
            val contentRegex = Regex("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE)
            for (t in tags) {
                if (nameRegex.containsMatchIn(t.value)) {
                    // A matching tag without content is skipped, and the search goes on with later
                    // tags.
                    val m = contentRegex.find(t.value) ?: continue
                    // Group 2 holds a double-quoted value and group 3 a single-quoted one; an
                    // empty value ends as null through clean.
                    return clean(m.groupValues[2].ifEmpty { m.groupValues[3] })
                }
            }
            return null
        }

        // The match is non-greedy and spans lines, so the first element's text is taken even
        // across newlines.
        private fun tag(html: String, tag: String): String? =
                Regex("<$tag[^>]*>(.*?)</$tag>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                        .find(html)?.groupValues?.get(1)?.let { clean(it) }

        // Decodes entities and drops inner tags; text that is blank after trimming becomes null.
        private fun clean(text: String): String? =
                Html.fromHtml(text).toString().trim().ifEmpty { null }

        private fun resolve(base: String, link: String): String? =
                try { URL(URL(base), link).toString() } catch (e: Exception) { null }
    }
}
