package com.lanvino.common.controller.im.refactoring.db.entities

import com.lanvino.common.R
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/*
 * File transfer statuses: a kind in bits 8-10 and a state in the low byte.
 * Kinds: 0x100 transfer not yet classified, 0x300 a file that is no image, 0x400 an image.
 * Outgoing states: 0x01 sending, 0x02 sent, 0x06 failed, 0x07 refused by the peer.
 * Incoming states: 0x0A offered (unread), 0x0B offered (seen), 0x0C receiving, 0x0D failed,
 * 0x0E rejected, 0x11 received (unread), 0x12 received (read).
 * So 785 (0x311) is a received unread file and 1041 (0x411) a received unread image.
 */
/** What the status rules read: a stored message, or a conversation row built from one. */
interface ITransferStatus {
    val status: Int
    /** The transfer's progress in percent. */
    val fileTransferState: Int
}

const val FT_KIND_TRANSFER = 0x100
const val FT_KIND_FILE = 0x300
const val FT_KIND_IMAGE = 0x400
const val FT_KIND_MASK = 0x700
const val FT_STATE_MASK = 0xFF

const val FT_OUT_SENDING = 0x01
const val FT_OUT_SENT = 0x02
const val FT_OUT_FAILED = 0x06
const val FT_OUT_REFUSED = 0x07
const val FT_IN_OFFERED = 0x0A
const val FT_IN_OFFERED_SEEN = 0x0B
const val FT_IN_RECEIVING = 0x0C
const val FT_IN_FAILED = 0x0D
const val FT_IN_REJECTED = 0x0E
const val FT_IN_RECEIVED = 0x11
const val FT_IN_RECEIVED_READ = 0x12

private val FT_KINDS = listOf(FT_KIND_TRANSFER, FT_KIND_FILE, FT_KIND_IMAGE)

@JvmField
val UNREAD_STATUSES: List<Int> = listOf(10, 12) +
        FT_KINDS.flatMap { listOf(it or FT_IN_OFFERED, it or FT_IN_RECEIVED) }

@JvmField
val UNFINISHED_STATUSES: List<Int> =
        FT_KINDS.flatMap { listOf(it or FT_OUT_SENDING, it or FT_IN_OFFERED, it or FT_IN_OFFERED_SEEN, it or FT_IN_RECEIVING) }

/** The status a transfer of the given kind has in the given state. */
fun transferStatus(kind: Int, state: Int) = kind or state

private fun state(status: Int) = status and FT_STATE_MASK

fun isTransfer(status: Int) = status and FT_KIND_MASK != 0

fun isTransfer(im: ITransferStatus) = isTransfer(im.status)

fun isImageTransfer(im: ITransferStatus) = im.status and FT_KIND_MASK == FT_KIND_IMAGE

fun isOutgoingFT(im: ITransferStatus) = isTransfer(im) && state(im.status) < FT_IN_OFFERED

fun isInProgress(im: ITransferStatus) = isTransfer(im) &&
        state(im.status).let { it == FT_OUT_SENDING || it == FT_IN_RECEIVING }

fun isWaitingForUserPrompt(im: ITransferStatus) = isTransfer(im) &&
        state(im.status).let { it == FT_IN_OFFERED || it == FT_IN_OFFERED_SEEN }

fun isIncomingReceived(im: ITransferStatus) = isTransfer(im) &&
        state(im.status).let { it == FT_IN_RECEIVED || it == FT_IN_RECEIVED_READ }

fun isOutgoingFailToSend(im: ITransferStatus) = isTransfer(im) && state(im.status) == FT_OUT_FAILED

fun isRejected(im: ITransferStatus) = isTransfer(im) &&
        state(im.status).let { it == FT_IN_REJECTED || it == FT_OUT_REFUSED }

fun isFileTransferUnread(im: ITransferStatus) = isTransfer(im) && UNREAD_STATUSES.contains(im.status)

/** Marks an unread transfer read in place: a received one becomes read, an offer becomes seen. */
fun markRead(im: InstantMessageData) {
    if (!isTransfer(im)) {
        if (im.status == 10 || im.status == 12) im.setStatus(11)
        return
    }
    val kind = im.status and FT_KIND_MASK
    when (state(im.status)) {
        FT_IN_RECEIVED -> im.setStatus(kind or FT_IN_RECEIVED_READ)
        FT_IN_OFFERED -> im.setStatus(kind or FT_IN_OFFERED_SEEN)
    }
}

/** A short text naming the message's status, for logs. */
fun getStatusDescription(im: ITransferStatus): String {
    if (!isTransfer(im)) return "message status ${im.status}"
    val kind = when (im.status and FT_KIND_MASK) {
        FT_KIND_IMAGE -> "image"
        FT_KIND_FILE -> "file"
        else -> "transfer"
    }
    val state = when (state(im.status)) {
        FT_OUT_SENDING -> "sending ${im.fileTransferState}%"
        FT_OUT_SENT -> "sent"
        FT_OUT_FAILED -> "failed to send"
        FT_OUT_REFUSED -> "refused by peer"
        FT_IN_OFFERED, FT_IN_OFFERED_SEEN -> "offered"
        FT_IN_RECEIVING -> "receiving ${im.fileTransferState}%"
        FT_IN_FAILED -> "failed to receive"
        FT_IN_REJECTED -> "rejected"
        FT_IN_RECEIVED, FT_IN_RECEIVED_READ -> "received"
        else -> "state ${state(im.status)}"
    }
    return "$kind $state"
}

/** A transfer that may be forwarded: sent or fully received, with its file still on the device. */
val InstantMessageData.isTransferValidForForwarding: Boolean
    get() = (isIncomingReceived(this) || (isOutgoingFT(this) && state(status) == FT_OUT_SENT))
            && filePath != null && java.io.File(filePath).isFile

// How a transfer row is drawn: which parts show, and their texts and icons.

/** The icon of a file that is no image, by its extension. */
fun getIconByFileType(item: MessageListItemData): Int =
        when (item.fileName?.substringAfterLast('.', "")?.toLowerCase()) {
            "jpg", "jpeg", "png", "gif", "bmp", "webp" -> R.drawable.im_send_image
            "pdf", "doc", "docx", "txt", "rtf", "odt", "xls", "xlsx", "ppt", "pptx" -> R.drawable.im_send_doc
            else -> R.drawable.ic_notif_file
        }

/** The state icon shows once a transfer has come to an end. */
fun isStatusIconVisible(item: MessageListItemData) =
        isTransfer(item) && !isInProgress(item) && !isWaitingForUserPrompt(item)

fun getStatusIcon(item: MessageListItemData): Int = when {
    isOutgoingFailToSend(item) -> R.drawable.ic_sync
    isRejected(item) || state(item.status) == FT_IN_FAILED -> R.drawable.ic_notif_transfer_declined
    else -> R.drawable.ic_checkmark
}

fun isStatusTextVisible(item: MessageListItemData) = isTransfer(item)

fun getStatusText(item: MessageListItemData): String = item.context.getString(when (state(item.status)) {
    FT_OUT_SENDING -> R.string.tFtSending
    FT_OUT_SENT -> R.string.tFtSent
    FT_OUT_FAILED, FT_IN_FAILED -> R.string.tFtFailed
    FT_OUT_REFUSED, FT_IN_REJECTED -> R.string.tFtRejected
    FT_IN_OFFERED, FT_IN_OFFERED_SEEN -> R.string.tFtOffered
    FT_IN_RECEIVING -> R.string.tFtReceiving
    else -> R.string.tFtReceived
})

fun isProgressBarVisible(item: MessageListItemData) = isInProgress(item)

/** Below the bubble: the progress while a transfer runs, the retry hint once sending failed. */
fun isBottomStatusVisible(item: MessageListItemData) = isInProgress(item) || isOutgoingFailToSend(item)

fun getStatusBottomText(item: MessageListItemData): String =
        if (isOutgoingFailToSend(item)) item.context.getString(R.string.tFtTapToRetry)
        else item.context.getString(R.string.tFtProgress, item.fileTransferProgress)

/** Accept and decline show while an incoming file is offered or being received. */
fun isAcceptDeclineVisible(item: MessageListItemData) =
        isWaitingForUserPrompt(item) || (isInProgress(item) && !isOutgoingFT(item))

fun isTransferActionInfoVisible(item: MessageListItemData) = isWaitingForUserPrompt(item)

fun isTimeVisible(item: MessageListItemData) = !isInProgress(item)
