/*
 * Shows a chat's messages in a RecyclerView and keeps the rows in step with a reactive data
 * provider. Each list the provider emits is debounced, diffed against a snapshot of the current
 * list on a computation thread, and then applied on the main thread. There the list is swapped,
 * the diff is sent out through updateCallBack, and the screen callback is told where to scroll and
 * whether to show the more-messages hint. Binding chooses a layout by msgType and fills in text,
 * file-transfer state, participant info and article previews. The participant matcher and the
 * article extractor call back later to refresh rows. The list is guarded by mLock, and cleanup
 * ends the subscription.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.support.annotation.IntDef
import android.support.v4.content.ContextCompat
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.articles.OnArticleExtractedListener
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.dataprovider.InstantMessageDiffUtils
import com.lanvino.common.controller.im.refactoring.dataprovider.RxInstantMessageDataProvider
import com.lanvino.common.controller.im.refactoring.db.entities.getIconByFileType
import com.lanvino.common.controller.im.refactoring.db.entities.getStatusBottomText
import com.lanvino.common.controller.im.refactoring.db.entities.getStatusDescription
import com.lanvino.common.controller.im.refactoring.db.entities.getStatusIcon
import com.lanvino.common.controller.im.refactoring.db.entities.getStatusText
import com.lanvino.common.controller.im.refactoring.db.entities.isAcceptDeclineVisible
import com.lanvino.common.controller.im.refactoring.db.entities.isBottomStatusVisible
import com.lanvino.common.controller.im.refactoring.db.entities.isFileTransferUnread
import com.lanvino.common.controller.im.refactoring.db.entities.isImageTransfer
import com.lanvino.common.controller.im.refactoring.db.entities.isInProgress
import com.lanvino.common.controller.im.refactoring.db.entities.isIncomingReceived
import com.lanvino.common.controller.im.refactoring.db.entities.isOutgoingFT
import com.lanvino.common.controller.im.refactoring.db.entities.isOutgoingFailToSend
import com.lanvino.common.controller.im.refactoring.db.entities.isProgressBarVisible
import com.lanvino.common.controller.im.refactoring.db.entities.isRejected
import com.lanvino.common.controller.im.refactoring.db.entities.isStatusIconVisible
import com.lanvino.common.controller.im.refactoring.db.entities.isStatusTextVisible
import com.lanvino.common.controller.im.refactoring.db.entities.isTimeVisible
import com.lanvino.common.controller.im.refactoring.db.entities.isTransfer
import com.lanvino.common.controller.im.refactoring.db.entities.isTransferActionInfoVisible
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.LinkifyUtils
import com.lanvino.common.util.Log

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.annotation.AnnotationRetention

// Message types: 0 incoming, 1 outgoing, 3 local event, 4 composing, 5 date,
// 6/7 incoming/outgoing file transfer, 8/9 incoming/outgoing image transfer
class RxInstantMessageListAdapter(val context: Context,
                                  var mImageLoader: AbstractImageLoader,
                                  private var mMatcher: ParticipantMatcher,
                                  val eventsListener: IOnRecyclerViewItemEventsListener?,
                                  internal var rxInstantMessageDataProvider: RxInstantMessageDataProvider,
                                  val screenCallback: IInstantMessageListAdapterCallback) : RecyclerView.Adapter<RxInstantMessageListAdapter.InstantMessageViewHolder>(), OnParticipantMatchedListener, OnArticleExtractedListener {

    /**
     * Circular default avatar. It is built on the first call to getCircleDefaultAvatar and reused
     * after that.
     */
    private var mDefaultAvatar: Bitmap? = null

    /**
     * Rows currently bound to the RecyclerView. onNext replaces the contents in place and
     * onArticleExtracted changes single items, both under mLock; getItemCount and getItemAt also
     * read it under the lock.
     */
    internal var list: ArrayList<MessageListItemData> = arrayListOf()

    /**
     * Set again on every list update in onNext and read only when a row is bound, so rows already
     * on screen keep their old bubble until they are rebound.
     */
    @OutgoingBubbleColor private var outgoingBubbleColor: Int = BUBBLE_COLOR_BLUE
    /**
     * When false, onNext skips URL scanning and updateArticle hides previews, even for items that
     * already carry an article.
     */
    private var parseHyperlinks = true
    /**
     * Last first and last visible positions from setCurrentVisibleMessages. It is null until the
     * first report, and the scroll helpers treat a second value of -1 as nothing visible.
     */
    private var visibleRange: Pair<Int, Int>? = null
    /**
     * Holds the provider subscription so that cleanup can dispose it.
     */
    private val mDisposable = CompositeDisposable()
    /**
     * Lock shared by the background diff, which copies the list, and the main thread, which reads
     * and replaces it.
     */
    private val mLock = Any()

    /**
     * Registers this adapter with the matcher and the article extractor so their results reach
     * onParticipantMatched and onArticleExtracted. The subscription starts at construction, so
     * updates can arrive as soon as the adapter exists.
     */
    init {
        mMatcher.setListener(this)
        rxInstantMessageDataProvider.articleExtractor.setListener(this)
        subscribeOnProvide()
    }

    /**
     * Connects the provider stream to the adapter. Diffing runs off the main thread, while list
     * mutation and notifications run on it.
     */
    private fun subscribeOnProvide() {
        // A burst of emissions less than 50 ms apart collapses to the last one, so only one diff
        // is computed per burst.
        rxInstantMessageDataProvider.source
                .debounce(50, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .map {
                    // The old list is copied under the lock so the diff works on a stable
                    // snapshot. The lock is held only for the copy, not for the diff itself.
                    val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(InstantMessageDiffUtils(synchronized(mLock) { ArrayList(list) }, it))
                    return@map Pair(it, result)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        object : Observer<Pair<ArrayList<MessageListItemData>, DiffUtil.DiffResult>> {
                            // Under the RxJava contract, no further onNext follows an error, so
                            // the adapter stops receiving updates after this.
                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                Log.d(TAG, "onError: " + Unit)
                            }

                            // Runs on the main thread. The steps are ordered: decide scrolling
                            // against the old list, swap the contents, then notify.
                            override fun onNext(input: Pair<ArrayList<MessageListItemData>, DiffUtil.DiffResult>) {
                                synchronized(mLock) {
                                    // Must be computed before the list is replaced, because it
                                    // compares the old last item with the new one.
                                    val shouldScrollToBottom: Boolean = shouldScrollToTheBottom(list, input.first)
                                    // The unread hint is checked only when the view is not about
                                    // to jump to the bottom.
                                    val hasMoreMessagesBelow: Boolean = !shouldScrollToBottom && hasMoreMessagesBellow(input.first)
                                    // The same list object is refilled before the diff is
                                    // dispatched, so every notification and rebind it triggers
                                    // reads the new contents.
                                    list.clear()
                                    list.addAll(input.first)
                                    outgoingBubbleColor = if (!rxInstantMessageDataProvider.hardwiredSession) BUBBLE_COLOR_GRAY else BUBBLE_COLOR_BLUE
                                    // parseArticle sets checkedForArticle, so an item object that
                                    // has already been scanned is skipped on later updates.
                                    if (parseHyperlinks) {
                                        for (item in list.filter { !it.checkedForArticle }) {
                                            parseArticle(item)
                                        }
                                    }
                                    input.second.dispatchUpdatesTo(updateCallBack)
                                    // Null keeps the current scroll position. An empty new list
                                    // reaches this with shouldScrollToBottom true, which gives -1.
                                    val desiredPosition = if (shouldScrollToBottom) (list.size - 1) else null
                                    screenCallback.setMoreMessagesVisibility(hasMoreMessagesBelow)
                                    Log.d(TAG, "List updated")
                                    screenCallback.listUpdated(desiredPosition)
                                }
                            }

                            override fun onSubscribe(d: Disposable) {
                                mDisposable.add(d)
                            }

                            override fun onComplete() {
                                Log.d(TAG, "onComplete:")
                            }
                        }
                )
    }

    /**
     * Returns true when the conversation changed, or when a newer last message arrived and the
     * user is near the bottom. The conversation counts as changed whenever either list is empty or
     * the first items' conversationIds differ. For example, if the old list has 30 items, the last
     * time goes from 100 to 120, and the last visible position is 10, then 10 < 25 keeps the place
     * and the result is false. With position 27 the result is true.
     */
    fun shouldScrollToTheBottom(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean {
        val scrollToBottomIfNewItemAdded = (oldList.isEmpty() && newList.isNotEmpty()) ||
                (oldList.isNotEmpty()
                        && newList.isNotEmpty()
                        && (oldList.get(oldList.size - 1).time < newList.get(newList.size - 1).time))

        val isDifferentInstantMessage = !(oldList.isNotEmpty()
                && newList.isNotEmpty()
                && (oldList.get(0).conversationId == newList.get(0).conversationId))
        // Stays false when no range has been reported yet or the last visible position is -1.
        val shouldKeepPlaceInTheList = visibleRange?.let { it.second != -1 && it.second < oldList.size - 5 } ?: false
        return isDifferentInstantMessage || (scrollToBottomIfNewItemAdded && !shouldKeepPlaceInTheList)
    }

    /**
     * Returns the unread state of the item at the last visible position, but only when that
     * position exists and is not the final item. For example, with 20 items and position 15 it
     * checks item 15, while position 19 or -1 gives false. Transfers use isFileTransferUnread and
     * other items use !isRead. The inner returns leave the function directly.
     */
    fun hasMoreMessagesBellow(newList: List<MessageListItemData>): Boolean {
        return visibleRange?.let {
            return if (it.second != -1 && it.second < newList.size - 1) {
                val messageData = newList.get(it.second)
                return if (isTransfer(messageData)) (isFileTransferUnread(messageData)) else !messageData.isRead
            } else {
                false
            }

        }
                ?: false
    }

    /**
     * viewType is the item's msgType, taken from getItemViewType. Any type without its own layout,
     * 2 included, gets the incoming layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstantMessageViewHolder {
        val layoutId = when (viewType) {
            0 -> R.layout.im_message_item_left_group
            1 -> R.layout.im_message_item_right_group
            3 -> R.layout.im_message_item_local
            4 -> R.layout.im_message_item_composing
            5 -> R.layout.im_message_item_date
            6 -> R.layout.im_message_item_transfer_file_left
            7 -> R.layout.im_message_item_transfer_file_right
            8 -> R.layout.im_message_item_transfer_image_left
            9 -> R.layout.im_message_item_transfer_image_right
            else -> R.layout.im_message_item_left_group
        }

        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        val vh = InstantMessageViewHolder(view)
        view.setOnClickListener {
            // The position is read at click time rather than bind time because diff updates move
            // rows. It is NO_POSITION while the row is being removed.
            val position = vh.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                eventsListener?.onItemClick(view, position)
            }
        }
        view.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val position = vh.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    eventsListener?.onItemLongClick(view, position)
                }
                // Always returns true, so the long press is consumed even when eventsListener is
                // null.
                return true
            }
        })

        return vh
    }

    /**
     * Composing rows (type 4) and unknown types get nothing beyond the selection overlay and
     * linkify. Every layout must contain the message text view, because it is dereferenced with !!
     * below.
     */
    override fun onBindViewHolder(holder: InstantMessageViewHolder, position: Int) {
        val item = getItemAt(position)

        holder.messageType = item.msgType
        when (item.msgType) {
            0 -> updateIncomingTextMessage(holder, item, position)
            1 -> updateOutgoingTextMessage(holder, item, position)
            5 -> holder.message!!.text = item.message
            3 -> holder.message!!.text = formatLocalMessage(item.message)
            6, 7, 8, 9 -> updateFileTransferMessage(item, holder)
            else -> {
            }
        }

        // Set on every bind because holders are recycled and would otherwise keep another item's
        // selection state.
        holder.overlay?.let {
            it.visibility = if (item.selected) View.VISIBLE else View.GONE
        }

        // Runs after the text is set so the links are added to the final text. LinkifyUtils
        // decides per message type whether links apply.
        linkify(item.msgType, holder.message!!)
    }

    /**
     * Every optional view is set only when the layout has it. Each branch sets both VISIBLE and
     * GONE, because a recycled holder would otherwise show the previous item's status.
     */
    private fun updateFileTransferMessage(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        Log.d(TAG, "updateFileTransfer status: " + getStatusDescription(item))
        // Tags the bubble with the message id.
        viewHolder.bubble?.let { it.tag = item.id }
        viewHolder.fileName?.let { it.text = item.fileName }
        viewHolder.fileSize?.let { it.text = context.getString(R.string.tFileSize, item.fileSize) }
        if (isImageTransfer(item)) {
            // Requires context to be an Activity, and image layouts to contain the image view.
            GlideApp.with(context as Activity)
                    .load(item.filePath)
                    .centerCrop()
                    .placeholder(R.color.gray_light)
                    .into(viewHolder.image!!)
        } else {
            // Files that are not images show a type icon tinted white instead of a preview.
            viewHolder.image?.let {
                it.setImageResource(getIconByFileType(item))
                it.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            }
        }

        viewHolder.statusIcon?.let {
            if (isStatusIconVisible(item)) {
                it.setImageResource(getStatusIcon(item))
                // The icon is tinted red for rejected transfers and white otherwise.
                it.setColorFilter(it.context.resources.getColor(if (isRejected(item)) R.color.red else R.color.white), PorterDuff.Mode.SRC_ATOP)
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.statusText?.let {
            if (isStatusTextVisible(item)) {
                it.text = getStatusText(item)
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.progressBar?.let {
            if (isProgressBarVisible(item)) {
                it.progress = item.fileTransferProgress
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.bottomStatus?.let {
            if (isBottomStatusVisible(item)) {
                it.text = getStatusBottomText(item)
                // The text is red when an outgoing transfer failed to send.
                it.setTextColor(it.context.resources.getColor(if (isOutgoingFailToSend(item)) R.color.red else R.color.white))
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.acceptDeclineContainer?.let {
            if (isAcceptDeclineVisible(item)) {
                it.visibility = View.VISIBLE
                // A storage permission check is requested each time the accept/decline buttons
                // become visible.
                screenCallback.checkWriteStoragePermission()
                viewHolder.acceptButton?.setColorFilter(it.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                viewHolder.declineButton?.setColorFilter(it.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.transferActionInfo?.let {
            if (isTransferActionInfoVisible(item)) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.time?.let {
            if (isTimeVisible(item)) {
                it.text = item.timeString
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Outgoing layouts must contain both the message and time views. Invite links are wrapped in
     * the tJoinMyConference text.
     */
    private fun updateOutgoingTextMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var message = item.message
        if (item.isVccsInviteLink) {
            message = context.getString(R.string.tJoinMyConference, item.message)
            message = message ?: item.message
        }
        viewHolder.message!!.text = message
        viewHolder.time!!.text = item.timeString

        // Consecutive outgoing messages are pulled closer together. For example, if rows 4 and 5
        // are both type 1, row 5 gets the small margin and row 4 keeps the normal one.
        val prevItem = if (position > 0) getItemAt(position - 1) else null
        viewHolder.setSmallerTopMargin(prevItem != null && prevItem.msgType == 1)

        // Failed messages get red text and red links. All others get white.
        val textColor = if (item.error) R.color.red else R.color.white
        val resources = context.resources
        viewHolder.message!!.setTextColor(resources.getColor(textColor))
        viewHolder.message!!.setLinkTextColor(resources.getColor(textColor))

        setOutgoingBackgroundColor(viewHolder)

        updateArticle(item, viewHolder)
    }

    /**
     * The bubble drawable follows the outgoingBubbleColor chosen during the last list update.
     */
    private fun setOutgoingBackgroundColor(viewHolder: InstantMessageViewHolder) {
        viewHolder.bubble?.let {
            viewHolder.bubble!!.background = ContextCompat.getDrawable(context, if (outgoingBubbleColor == BUBBLE_COLOR_GRAY) R.drawable.im_panel_right_briax_bkg else R.drawable.im_panel_right_bkg)
        }
    }

    /**
     * When the previous row is an incoming message from the same jid, this row is grouped with it.
     * The name is hidden and the avatar is made INVISIBLE with height 1, so it keeps its width and
     * the text stays aligned. Otherwise the name is shown and the avatar is restored to a square,
     * with height equal to width.
     */
    private fun updateIncomingTextMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var message = item.message
        if (item.isVccsInviteLink) {
            message = context.getString(R.string.tJoinMyConference, item.message)
        }
        viewHolder.message?.let { it.text = message }
        viewHolder.time?.let { it.text = item.timeString }

        var sameContactAsPreviousElement = false
        val previousItem = if (position > 0) getItemAt(position - 1) else null
        if (previousItem != null
                && previousItem.msgType == 0
                && TextUtils.equals(item.jid, previousItem.jid)) {
            viewHolder.participantName?.let { it.visibility = View.GONE }
            viewHolder.avatar?.let {
                it.visibility = View.INVISIBLE
                it.layoutParams?.height = 1
            }
            viewHolder.setSmallerTopMargin(true)
            sameContactAsPreviousElement = true
        } else {
            viewHolder.participantName?.let { it.visibility = View.VISIBLE }
            viewHolder.avatar?.let {
                it.visibility = View.VISIBLE
                it.layoutParams?.height = it.layoutParams.width
            }
            viewHolder.setSmallerTopMargin(false)
        }

        // Name and avatar are resolved only for the first row of a group. Matched info is used
        // when the matcher has it. Otherwise the item's own data is shown and a lookup starts, and
        // onParticipantMatched later rebinds every row.
        if (!sameContactAsPreviousElement) {
            val key = MatcherKey()
            key.xmppJid = item.jid

            if (item.isSip) {
                // For SIP participants the match key also carries the jid with its domain removed.
                key.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
            }

            var participantName: String? = null
            val participantInfo = mMatcher.getMatchedInfo(key)

            if (participantInfo != null) {
                participantName = participantInfo.displayName

                // A matched name that is just the raw jid gives way to the item's displayName when
                // one exists.
                if (participantName == item.jid && !TextUtils.isEmpty(item.displayName)) {
                    participantName = item.displayName
                }

                viewHolder.setAvatar(participantInfo.photo)
            } else {
                viewHolder.setAvatar(item.avatar)
                mMatcher.loadParticipantInfo(key, item.jid)

                participantName = item.participantName
            }

            // The domain part is stripped from whichever name was chosen.
            participantName = ImpsUtils.removeDomainFromAddress(participantName)
            viewHolder.participantName?.let { it.text = participantName }
        }
        updateArticle(item, viewHolder)
    }

    /**
     * Article photos are suppressed when AndroidUtils reports device type 3.
     */
    private fun isToSmallToShowPhoto(): Boolean {
        val type = AndroidUtils.getDeviceType(context)
        val isQvga = type == 3
        return isQvga
    }

    // Local messages have the form "<event>|<buddy key>"
    private fun formatLocalMessage(rawMessage: String): String {
        // Splits only at the first '|'. For example, "JOINED|key" becomes tParticipantJoined with
        // the buddy's display name. Without a buddy it uses the username from the IM address
        // derived from the key, and failing that the raw key. Text with no '|', an empty action or
        // an unknown action is returned unchanged. LOCAL_JOINED ignores the name. The buddy lookup
        // runs before the action is checked.
        val i = rawMessage.indexOf("|")

        if (i == -1)
            return rawMessage

        val action = rawMessage.substring(0, i)
        var name: String? = rawMessage.substring(i + 1)
        val buddy = Controllers.get().buddy.getBuddyByNewKey(name)

        if (buddy != null) {
            name = buddy.displayName
        } else {
            val imppAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(name)

            if (imppAddress != null) {
                name = ImpsUtils.getUsernameFromAddress(imppAddress)
            }
        }

        var result = rawMessage

        if (TextUtils.isEmpty(action)) {
            return result
        }

        when (action) {
            "JOINED" -> {
                result = context.getString(R.string.tParticipantJoined, name)
                result = result ?: "${name}has joined the Group Chat"
            }
            "LEFT" -> {
                result = context.getString(R.string.tParticipantLeft, name)
                result = result ?: "${name}has left the Group Chat"
            }
            "LOCAL_JOINED" -> result = context.getString(R.string.tYouWereInvitedToChatRoom)
            "ADDED" -> {
                result = context.getString(R.string.tAddedParticipant, name)
                result = result ?: "Added $name"
            }
        }
        return result
    }

    /**
     * Shows the preview only when the item has an article and hyperlink parsing is on. The article
     * layout views and the bubble are dereferenced with !!.
     */
    private fun updateArticle(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        if (item.containsArticle() && parseHyperlinks) {
            viewHolder.articleContainer!!.visibility = View.VISIBLE
            viewHolder.articleTitle!!.text = item.articleTitle
            viewHolder.articleDetails!!.text = item.articleDetails

            viewHolder.articleDetails!!.visibility = if (TextUtils.isEmpty(item.articleDetails)) View.GONE else View.VISIBLE

            // Details of 80 or more characters give the bubble a fixed maximum width, and shorter
            // ones let it wrap. For example, 120 characters of details call adaptViewSize(bubble,
            // false), which sets message_max_width.
            val useShortMargin = !TextUtils.isEmpty(item.articleDetails) && (item.articleDetails?.length
                    ?: 0) >= 80
            adaptViewSize(viewHolder.bubble!!, !useShortMargin)

            if (item.articlePhotoUrl != null && !isToSmallToShowPhoto()) {
                viewHolder.articlePhoto!!.visibility = View.VISIBLE

                val url = item.articlePhotoUrl
                // The URL's hashCode serves as the image key for the loader.
                mImageLoader.loadImage(url, url?.hashCode(), viewHolder.articlePhoto)
            } else {
                viewHolder.articlePhoto!!.visibility = View.GONE
            }
        } else if (viewHolder.articleContainer != null) {
            // Resets the bubble to wrap content, since a recycled holder may still have the fixed
            // width from an article row.
            viewHolder.articleContainer!!.visibility = View.GONE
            adaptViewSize(viewHolder.bubble!!, true)
        }
    }

    /**
     * The bubble's parent must be a LinearLayout, because its layout params are cast to
     * LinearLayout.LayoutParams. Only the width changes.
     */
    private fun adaptViewSize(view: View, wrapContent: Boolean) {
        val params = view.layoutParams as LinearLayout.LayoutParams
        if (!wrapContent) {
            params.width = context.resources.getDimensionPixelSize(R.dimen.message_max_width)
        } else {
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT
        }
    }

    private fun linkify(messageType: Int, target: TextView) {
        if (LinkifyUtils.isLinksSupportedFor(context, messageType)) {
            LinkifyUtils.addLinks(target)
        }
    }

    /**
     * Views are looked up once per holder. Any of them can be null when a layout lacks it, which
     * is why they are read with ?. or guarded. Click listeners are attached once here and resolve
     * the item through adapterPosition each time they fire.
     */
    inner class InstantMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter get() = this@RxInstantMessageListAdapter
        /**
         * Updated on each bind to the bound item's msgType.
         */
        var messageType: Int = 0
        var bubble = itemView.findViewById<ViewGroup>(R.id.im_message_item_bubble)
        var message = itemView.findViewById<TextView>(R.id.im_message_item_message_text)
        var avatar = itemView.findViewById<ImageView>(R.id.im_message_item_avatar)
        var participantName = itemView.findViewById<TextView>(R.id.im_message_item_participant_name)
        var time = itemView.findViewById<TextView>(R.id.im_message_item_message_time)

        var articleContainer = itemView.findViewById<ViewGroup>(R.id.message_article_container)
        var articleTitle = itemView.findViewById<TextView>(R.id.message_article_title)
        var articleDetails = itemView.findViewById<TextView>(R.id.message_article_details)
        var articlePhoto = itemView.findViewById<ImageView>(R.id.message_article_photo)
        var overlay = itemView.findViewById<View>(R.id.im_message_item_overlay)

        var acceptDeclineContainer = itemView.findViewById<ViewGroup>(R.id.im_message_item_accept_decline)
        var acceptButton = itemView.findViewById<ImageView>(R.id.im_message_item_accept_image)
        private var acceptText = itemView.findViewById<TextView>(R.id.im_message_item_accept_text)
        var declineButton = itemView.findViewById<ImageView>(R.id.im_message_item_decline_image)
        private var declineText = itemView.findViewById<TextView>(R.id.im_message_item_decline_text)

        var image = itemView.findViewById<ImageView>(R.id.im_message_item_image)
        var fileName = itemView.findViewById<TextView>(R.id.im_message_item_file_name)
        var fileSize = itemView.findViewById<TextView>(R.id.im_message_item_file_size)
        var statusIcon = itemView.findViewById<ImageView>(R.id.im_message_item_image_status_icon)
        var statusText = itemView.findViewById<TextView>(R.id.im_message_item_image_status_text)
        var progressBar = itemView.findViewById<ProgressBar>(R.id.im_message_item_file_progress)
        var bottomStatus = itemView.findViewById<TextView>(R.id.im_message_item_file_bottom_status)
        var transferActionInfo = itemView.findViewById<TextView>(R.id.im_message_item_transfer_action_info)

        /**
         * Top margins used by setSmallerTopMargin to group consecutive rows.
         */
        private val normalMargin: Int = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
        private val smallMargin: Int = context.resources.getDimensionPixelSize(R.dimen.spacing_micro)

        /**
         * A long press on the message text is passed to itemView so that the row-level long-click
         * listener runs. Any layout with a bubble must also have the message view, because it is
         * dereferenced with !!.
         */
        init {
            if (bubble != null) {
                // Pass long clicks on the message text on to the whole item
                message!!.setOnLongClickListener {
                    itemView.performLongClick()
                    true
                }
            }

            // Taps on the bubble, the image, the file name or the file size all try to open the
            // file.
            if (bubble != null) {
                bubble!!.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "bubble clicked")
                        openFileOnClick()
                    }
                }
            }

            if (image != null) {
                image!!.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "image clicked")
                        openFileOnClick()
                    }
                }
            }

            fileName?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "file name clicked")
                        openFileOnClick()
                    }
                }
            }
            fileSize?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "file size clicked")
                        openFileOnClick()
                    }
                }
            }
            // The accept and decline buttons and their labels are wired to the same handlers, each
            // built with this holder.
            acceptButton?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "accept button clicked")
                        AcceptFileClickListener(this).onClick(it)
                    }
                }
            }
            declineButton?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "decline button clicked")
                        RejectFileClickListener(this).onClick(it)
                    }
                }
            }
            acceptText?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "accept text clicked")
                        AcceptFileClickListener(this).onClick(it)
                    }
                }
            }
            declineText?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "decline text clicked")
                        RejectFileClickListener(this).onClick(it)
                    }
                }
            }
            // The status icon and the status text use different listener classes.
            statusIcon?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "status icon clicked")
                        FileStatusClickListener(this).onClick(it)
                    }
                }
            }
            statusText?.let {
                it.setOnClickListener {
                    clickIfNotInSelectionMode {
                        Log.d(TAG, "status text clicked")
                        FileStatusPressListener(this).onClick(it)
                    }
                }
            }
        }

        /**
         * Any selected message puts the list in selection mode. While the provider's count is
         * nonzero, a tap toggles this row's selection instead of running the handler.
         */
        fun clickIfNotInSelectionMode(clickHandler: () -> Unit) {
            if (rxInstantMessageDataProvider.selectedMessagesCount != 0) {
                if (adapterPosition != RecyclerView.NO_POSITION) toggleSelectionByIndex(adapterPosition)
            } else {
                clickHandler()
            }

        }

        /**
         * A failed outgoing transfer is retried if the screen allows sending, and one in progress
         * is rejected. In every other case, including a blocked retry, the tap falls through to
         * opening the file.
         */
        fun fileStatusClicked() {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val item = list[adapterPosition]
            var handled = true
            if (isOutgoingFailToSend(item)) {
                if (screenCallback.canSendMessage()) {
                    rxInstantMessageDataProvider.retry(item)
                } else {
                    handled = false
                }
            } else if (isInProgress(item)) {
                rxInstantMessageDataProvider.reject(item)
            } else {
                handled = false
            }

            if (!handled) {
                openFileOnClick()
            }
        }

        /**
         * Opens only transfers that are outgoing or were received incoming, and passes the item's
         * filePath to the screen callback.
         */
        fun openFileOnClick() {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val item = list[adapterPosition]

            if (isTransfer(item) && (isOutgoingFT(item) || isIncomingReceived(item))) {
                screenCallback.openFile(item.filePath)
            }
        }

        /**
         * Null falls back to the shared circular default avatar.
         */
        fun setAvatar(newAvatar: Bitmap?) {
            if (avatar != null) {
                avatar!!.setImageBitmap(if (newAvatar == null) getCircleDefaultAvatar() else newAvatar)
            }
        }

        /**
         * Changes only the top margin, and only when the params are RecyclerView.LayoutParams.
         */
        fun setSmallerTopMargin(smaller: Boolean) {
            if (itemView.layoutParams is RecyclerView.LayoutParams) {
                val params = itemView.layoutParams as RecyclerView.LayoutParams
                params.setMargins(params.leftMargin, if (smaller) smallMargin else normalMargin, params.rightMargin, params.bottomMargin)
            }
        }
    }

    /**
     * Read under mLock so it never sees the list halfway through a swap.
     */
    override fun getItemCount(): Int {
        synchronized(mLock) {
            return list.size
        }
    }

    fun getItemAt(position: Int): MessageListItemData {
        synchronized(mLock) {
            return list.get(position)
        }
    }

    /**
     * Returns msgType, which onCreateViewHolder maps to a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemAt(position).msgType
    }

    /**
     * Uses the message id as the item id.
     */
    override fun getItemId(position: Int): Long {
        val msg = getItemAt(position)
        return msg.id
    }

    /**
     * Requires default_avatar to resolve to a BitmapDrawable, because of the cast.
     */
    private fun getCircleDefaultAvatar(): Bitmap? {
        if (mDefaultAvatar == null) {
            val defaultDrawable = AndroidUtils.getDrawable(context, R.drawable.default_avatar)
            val imageCtrl = Controllers.get().image
            mDefaultAvatar = imageCtrl.cropToCircle((defaultDrawable as BitmapDrawable).bitmap)
        }
        return mDefaultAvatar
    }

    /**
     * A single match can affect any row from that participant, so every row is rebound.
     */
    override fun onParticipantMatched(matched: ParticipantMatch) {

        val config = ClientConfig.get()
        if (config.isDebugMode) {
            Log.d(TAG, "Matched: " + matched.toString())
        }

        notifyDataSetChanged()
    }

    /**
     * Disposes the provider subscription and detaches the article extractor listener. After this,
     * list updates and article results no longer reach the adapter.
     */
    fun cleanup() {
        mDisposable.clear()
        rxInstantMessageDataProvider.articleExtractor.setListener(null)
    }

    /**
     * The range drives the scroll and unread decisions in onNext and is also passed on to the
     * provider.
     */
    fun setCurrentVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int) {
        visibleRange = Pair<Int, Int>(firstVisibleItemPosition, lastVisibleItemPosition)
        rxInstantMessageDataProvider.setVisibleMessages(firstVisibleItemPosition, lastVisibleItemPosition)
    }

    /**
     * Only incoming text, outgoing text and transfer messages can be selected. The row is rebound
     * either way so the overlay matches the provider's state.
     */
    fun toggleSelectionByIndex(index: Int) {
        val item = getItemAt(index)
        if (item.msgType == 1
                || item.msgType == 0
                || isTransfer(item)) {
            toggleSelection(item.id)
        }
        notifyItemChanged(index)
    }

    private fun toggleSelection(messageId: Long) {
        rxInstantMessageDataProvider.toggleSelection(messageId);
    }

    fun isSelected(messageId: Long): Boolean {
        return rxInstantMessageDataProvider.isSelected(messageId);
    }

    /**
     * Every row is rebound so that all selection overlays are hidden.
     */
    fun clearSelection() {
        rxInstantMessageDataProvider.clearSelection()
        notifyDataSetChanged()
    }

    val selectedMessageCount: Int get() {
        return rxInstantMessageDataProvider.selectedMessagesCount
    }

    fun loadMoreMessages() {
        rxInstantMessageDataProvider.loadMoreMessages()
    }

    interface IInstantMessageListAdapterCallback {
        fun setMoreMessagesVisibility(visible: Boolean)
        /**
         * A null desiredPosition means the current scroll position should be kept.
         */
        fun listUpdated(desiredPosition: Int? = null): Unit
        fun canSendMessage(): Boolean
        fun openFile(filePath: String?)
        fun checkWriteStoragePermission(): Boolean
    }

    /**
     * The key is "id|message", for example "42|hello". Article info already cached by the
     * extractor is attached first. Then, once per item object, the first URL found by
     * Patterns.WEB_URL is transformed by LinkifyUtils and requested under that same key. The
     * result arrives in onArticleExtracted.
     */
    private fun parseArticle(messageListItemData: MessageListItemData) {
        val message = messageListItemData.message
        val messageKey = "${messageListItemData.id}|$message"
        val articleInfo = rxInstantMessageDataProvider.articleExtractor.getArticleInfo(messageKey)
        if (articleInfo != null) {
            messageListItemData.addArticleResult(articleInfo)
        }

        if (!messageListItemData.checkedForArticle) {
            messageListItemData.checkedForArticle = true

            val urlMatcher = Patterns.WEB_URL.matcher(message)

            var url: String? = null
            if (urlMatcher.find()) {
                Log.d(TAG, "Article extraction: found URL")
                val start = urlMatcher.start(0)
                val end = urlMatcher.end(0)
                url = LinkifyUtils.transformUrl(message.substring(start, end))
            }

            if (!TextUtils.isEmpty(url)) {
                rxInstantMessageDataProvider.articleExtractor.loadArticleData(url!!, messageKey)
            }
        }
    }

    /**
     * Failed results are ignored. The id is the text before the first '|', so "42|hello" gives 42.
     * A key like "42|" with an empty message loses its empty tail, leaves a single part, and is
     * dropped. A non-numeric id is caught and logged, and an id that is no longer in the list
     * changes nothing.
     */
    override fun onArticleExtracted(result: ArticleResult) {
        if (result.isSuccess) {
            val messageId = result.messageId
            val parts = messageId.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val id = if ((parts.size > 1)) parts[0] else ""
            if (TextUtils.isEmpty(id)) {
                return
            }
            try {
                synchronized(mLock) {
                    val parsedId = id.toLong()
                    val index = list.indexOfFirst { it.id == parsedId }
                    if (index != -1) {
                        list.get(index).addArticleResult(result)
                        notifyItemChanged(index)
                    }
                }
            } catch (e: NumberFormatException) {
                Log.e(TAG, "MessageId, not Correct")
            }
        }
    }

    /**
     * Takes effect on the next list update or bind. Rows already bound are not refreshed.
     */
    fun parseHyperlinks(shouldParseHyperlinks: Boolean) {
        this.parseHyperlinks = shouldParseHyperlinks
    }

    /**
     * Forwards DiffUtil operations to the adapter's notify methods. Change payloads are logged but
     * not passed on, so changed rows are fully rebound.
     */
    val updateCallBack = object : ListUpdateCallback {
        override fun onChanged(position: Int, count: Int, payload: Any?) {
            Log.d(TAG, "notifyItemRangeChanged(pos:" + position + ", count " + count + ", payload " + payload + ")")
            notifyItemRangeChanged(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            Log.d(TAG, "notifyItemMoved(fromPosition:" + fromPosition + ", toPosition " + toPosition + ")")
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            Log.d(TAG, "notifyItemRangeInserted(pos:" + position + ", count " + count + ")")
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            Log.d(TAG, "notifyItemRangeRemoved(pos:" + position + ", count " + count + ")")
            notifyItemRangeRemoved(position, count)
        }
    }

    /**
     * Source-only IntDef, so lint limits outgoingBubbleColor to the two constants below.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(BUBBLE_COLOR_BLUE, BUBBLE_COLOR_GRAY)
    annotation class OutgoingBubbleColor

    /**
     * Bubble color values used by OutgoingBubbleColor, and the log tag.
     */
    companion object {
        const val BUBBLE_COLOR_BLUE = 0
        const val BUBBLE_COLOR_GRAY = 1

        private const val TAG = "RxInstantMessageListAdapter"
    }
}
