/*
 * Resolves a chat participant's display name and photo on a background executor and caches each
 * result by key. A caller checks getMatchedInfo first; on a miss it calls loadParticipantInfo.
 * That marks the key as pending, runs find on the light-work executor, stores the match in the LRU
 * cache and clears the pending mark. It then posts the match to the listener through the
 * foreground executor.
 */
package com.lanvino.common.controller.collaboration.utils.matcher

import android.content.Context
import android.util.LruCache
import com.lanvino.common.controller.Controllers
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors

/**
 * Finds the name and photo of a message's sender: the buddy with that address, else the contact
 * with that SIP number, else the bare address. Results are cached (up to cacheSize) and reported
 * to the listener on the main thread.
 */
class ParticipantMatcher(cacheSize: Int, context: Context) {
    private val mContext = context.applicationContext
    private val mCache = LruCache<MatcherKey, ParticipantMatch>(cacheSize)
    private val mPending = HashSet<MatcherKey>()
    private var mListener: OnParticipantMatchedListener? = null

    fun setListener(listener: OnParticipantMatchedListener?) {
        mListener = listener
    }

    fun getMatchedInfo(key: MatcherKey): ParticipantMatch? = mCache.get(key)

    fun loadParticipantInfo(key: MatcherKey, jid: String?) {
        synchronized(mPending) {
            // The key is copied because MatcherKey has mutable var fields, and a hash set holding
            // the caller's instance would lose it if the caller changed it later. A key that is
            // already pending returns here, so only the first request's lookup runs and reports.
            if (!mPending.add(key.copy())) return
        }
        ThreadExecutors.scheduleLightWork {
            val match = find(key.copy(), jid)
            mCache.put(match.key, match)
            synchronized(mPending) { mPending.remove(match.key) }
            ThreadExecutors.scheduleForegroundWork { mListener?.onParticipantMatched(match) }
        }
    }

    private fun find(key: MatcherKey, jid: String?): ParticipantMatch {
        // The key's own XMPP address wins; the jid argument is used only when the key has none.
        val address = key.xmppJid ?: jid
        val buddy = Controllers.get().buddy.allBuddies.firstOrNull { it.imAddress.equals(address, ignoreCase = true) }
        if (buddy != null) {
            return ParticipantMatch(key, buddy.displayName, buddy.image ?: buddy.avatarIcon)
        }
        key.sipNumber?.let { number ->
            try {
                val contact = Controllers.get().contacts.contactsApi.getContact().byNumber(number).asMaybe().blockingGet()
                if (contact != null) {
                    return ParticipantMatch(key, contact.displayName, contact.getPhotoAsMaybe(mContext).blockingGet())
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "contact lookup failed", e)
            }
        }
        // With no buddy and no contact, the address itself becomes the name and the photo is null;
        // a contact lookup that threw also ends here.
        return ParticipantMatch(key, address, null)
    }

    companion object {
        private const val TAG = "ParticipantMatcher"
    }
}
