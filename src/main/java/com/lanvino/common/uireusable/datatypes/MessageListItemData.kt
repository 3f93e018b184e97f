/*
 * Turns a message from either of two stores, an IM message or a chat-room message, into one row,
 * and the companion builds the date dividers. Both public constructors copy the stored fields, set
 * the file fields, work out msgType and then run fillNames, which depends on msgType already being
 * set. The IM constructor also reads the conversation to mark SIP rows and, for one-to-one chats,
 * to fill in the address and display name. Article fields stay empty until addArticleResult gets a
 * successful result, and compareTo orders rows by time.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Formatter
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.db.entities.ITransferStatus
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.db.entities.isImageTransfer
import com.lanvino.common.controller.im.refactoring.db.entities.isOutgoingFT
import com.lanvino.common.controller.im.refactoring.db.entities.isTransfer
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import java.io.File
import java.util.Date

/**
 * One row of a conversation: a message of a conversation or chat room, or a date divider.
 * msgType: 0 incoming, 1 outgoing, 3 local event, 5 date, 6/7 incoming/outgoing file, 8/9 incoming/outgoing image.
 * Rows are ordered by time, a date divider before the messages of its day.
 */
class MessageListItemData private constructor(context: Context) : ITransferStatus, Comparable<MessageListItemData> {
    /**
     * Keeps the application context when there is one, so a row held in a list does not keep the
     * caller's context; timeString and file-size formatting use it after construction.
     */
    val context: Context = context.applicationContext ?: context
    var id: Long = 0
    var conversationId: Long = 0
    var time: Long = 0
    override var status: Int = 0
    override var fileTransferState: Int = 0
    var msgType: Int = 0
    var message: String = ""
    var deleted = false
    var error = false
    var isRead = true
    var jid: String? = null
    var isSip = false
    var displayName: String? = null
    var participantName: String? = null
    var avatar: Bitmap? = null
    var filePath: String? = null
    var fileName: String? = null
    var fileSize: String? = null
    var isVccsInviteLink = false
    var selected = false
    var oldMessage: MessageListItemData? = null
    var checkedForArticle = false
    var articleTitle: String? = null
    var articleDetails: String? = null
    var articlePhotoUrl: String? = null

    val fileTransferProgress: Int get() = fileTransferState
    val timeString: String get() = DateFormat.getTimeFormat(context).format(Date(time))

    constructor(im: InstantMessageData, context: Context) : this(context) {
        id = im.id ?: 0
        conversationId = im.conversationId
        time = im.time
        status = im.status
        fileTransferState = im.fileTransferState
        message = im.message ?: ""
        deleted = im.deleted
        // A non-zero error code or status 6 both mark the row as failed.
        error = im.error != 0 || im.status == 6
        isRead = im.isRead
        jid = im.remoteAddress
        // The conversation is read only for incoming messages or when the message has no remote
        // address.
        if (jid == null || !im.isOutgoing) {
            Controllers.get().im.imData.getConversationById(im.conversationId)?.let { conv ->
                isSip = conv.type == 2 || conv.type == 12
                // Only a one-to-one conversation supplies a missing address, taken from its
                // participants key, together with its display name.
                if (jid == null && !conv.isGroupChat) {
                    jid = BuddyKeyUtils.getImAdressFromNewBuddyKey(conv.participants)
                    displayName = conv.displayName
                }
            }
        }
        setFile(im.filePath, im.fileSize)
        msgType = typeOf(im.isLocal, im.isOutgoing)
        fillNames()
    }

    constructor(msg: Message, context: Context) : this(context) {
        id = msg.id
        conversationId = msg.chatId
        time = msg.creationTime
        status = msg.status
        fileTransferState = msg.fileProgress
        message = msg.text
        deleted = msg.deleted
        error = msg.error != 0 || msg.status == 6
        // The message counts as read when it is flagged read or its status is anything but 10;
        // only an unread message with status 10 shows as unread.
        isRead = msg.read || msg.status != 10
        // Empty strings become null, so setFile and the name lookup treat them as absent.
        jid = msg.remoteAddress.ifEmpty { null }
        setFile(msg.filePath.ifEmpty { null }, msg.fileSize)
        msgType = typeOf(msg.isLocal(), msg.isOutgoing() || (isTransfer(this) && isOutgoingFT(this)))
        fillNames()
        // Here the display name is the username taken from the remote address, not a conversation
        // name.
        displayName = participantName
    }

    private fun setFile(path: String?, size: Long) {
        filePath = path
        // Without a path, the file name and size stay null even when a size was given.
        if (path != null) {
            fileName = File(path).name
            fileSize = Formatter.formatShortFileSize(context, size)
        }
    }

    private fun typeOf(local: Boolean, outgoing: Boolean): Int = when {
        // Transfers take precedence over the local and outgoing flags: an outgoing image gives 8 +
        // 1 = 9, and an incoming file gives 6 + 0 = 6.
        isTransfer(this) -> (if (isImageTransfer(this)) 8 else 6) + (if (isOutgoingFT(this)) 1 else 0)
        local -> 3
        outgoing -> 1
        else -> 0
    }

    private fun fillNames() {
        participantName = ImpsUtils.getUsernameFromAddress(jid)
        // Only plain text rows (0 or 1) can be invite links; the cheap "://" check runs before the
        // collaboration controller parses the trimmed text.
        isVccsInviteLink = (msgType == 0 || msgType == 1) && message.contains("://")
                && Controllers.get().collaboration.parseLink(message.trim()) != null
    }

    fun addArticleResult(result: ArticleResult) {
        // A failed result leaves any earlier article fields unchanged.
        if (!result.isSuccess) return
        articleTitle = result.title
        articleDetails = result.details
        articlePhotoUrl = result.photoUrl
    }

    fun containsArticle() = !articleTitle.isNullOrEmpty()

    /** Same row content as [other]: what a rebind would show. */
    fun sameContent(other: MessageListItemData) =
            status == other.status && fileTransferState == other.fileTransferState && message == other.message &&
                    error == other.error && isRead == other.isRead && selected == other.selected &&
                    articleTitle == other.articleTitle && filePath == other.filePath && msgType == other.msgType

    override fun compareTo(other: MessageListItemData): Int {
        val byTime = time.compareTo(other.time)
        if (byTime != 0) return byTime
        // At equal times a date divider sorts first: divider minus message is 0 - 1 = -1, and two
        // dividers or two messages at the same time compare equal.
        return (if (msgType == 5) 0 else 1) - (if (other.msgType == 5) 0 else 1)
    }

    override fun toString() = "MessageListItemData{id=$id, type=$msgType, status=$status, time=$time}"

    companion object {
        /** The divider opening the day that starts at the given local midnight; its id is that time. */
        @JvmStatic
        fun buildDateDivider(midnight: Long, context: Context): MessageListItemData {
            val item = MessageListItemData(context)
            // Using the midnight as the id gives every divider of one day the same id.
            item.id = midnight
            item.time = midnight
            item.msgType = 5
            item.message = DateUtils.formatDateTime(context, midnight,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR)
            return item
        }
    }
}
