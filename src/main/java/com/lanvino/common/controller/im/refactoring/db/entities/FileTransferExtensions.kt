package com.lanvino.common.controller.im.refactoring.db.entities

/*
 * File transfer statuses: a kind in bits 8-10 and a state in the low byte.
 * Kinds: 0x100 transfer not yet classified, 0x300 a file that is no image, 0x400 an image.
 * Outgoing states: 0x01 sending, 0x02 sent, 0x06 failed, 0x07 refused by the peer.
 * Incoming states: 0x0A offered (unread), 0x0B offered (seen), 0x0C receiving, 0x0D failed,
 * 0x0E rejected, 0x11 received (unread), 0x12 received (read).
 * So 785 (0x311) is a received unread file and 1041 (0x411) a received unread image.
 */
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

fun isTransfer(im: InstantMessageData) = isTransfer(im.status)

fun isImageTransfer(im: InstantMessageData) = im.status and FT_KIND_MASK == FT_KIND_IMAGE

fun isOutgoingFT(im: InstantMessageData) = isTransfer(im) && state(im.status) < FT_IN_OFFERED

fun isInProgress(im: InstantMessageData) = isTransfer(im) &&
        state(im.status).let { it == FT_OUT_SENDING || it == FT_IN_RECEIVING }

fun isWaitingForUserPrompt(im: InstantMessageData) = isTransfer(im) &&
        state(im.status).let { it == FT_IN_OFFERED || it == FT_IN_OFFERED_SEEN }

fun isIncomingReceived(im: InstantMessageData) = isTransfer(im) &&
        state(im.status).let { it == FT_IN_RECEIVED || it == FT_IN_RECEIVED_READ }

fun isOutgoingFailToSend(im: InstantMessageData) = isTransfer(im) && state(im.status) == FT_OUT_FAILED

fun isRejected(im: InstantMessageData) = isTransfer(im) &&
        state(im.status).let { it == FT_IN_REJECTED || it == FT_OUT_REFUSED }

fun isFileTransferUnread(im: InstantMessageData) = isTransfer(im) && UNREAD_STATUSES.contains(im.status)

/** Marks an unread transfer read in place: a received one becomes read, an offer becomes seen. */
fun markRead(im: InstantMessageData) {
    if (!isTransfer(im)) {
        if (im.status == 10 || im.status == 12) im.status = 11
        return
    }
    val kind = im.status and FT_KIND_MASK
    when (state(im.status)) {
        FT_IN_RECEIVED -> im.status = kind or FT_IN_RECEIVED_READ
        FT_IN_OFFERED -> im.status = kind or FT_IN_OFFERED_SEEN
    }
}

/** A short text naming the message's status, for logs. */
fun getStatusDescription(im: InstantMessageData): String {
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
