/*
 * Drives the chat conversation view. It binds the message list, compose box, selection toolbar,
 * participant panel and attachment picker, and passes user actions to the presenter. The presenter
 * is subscribed in onStart and unsubscribed in onStop. Between those calls it emits
 * ConvPresenter.Events, which onPresenterEvent turns into view changes, mostly through
 * updateScreen and setupActionBar. The list adapter reports back through the callback object to
 * restore scroll position, show the new-messages label and ask for storage permission. Picker
 * screens return their results through onNewMessage. The compose text is stored as the presenter's
 * last unsent message when the screen stops or switches to another conversation.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.support.annotation.MainThread
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.TooltipCompat
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.adapter.RxInstantMessageListAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.ui.util.EditTextUtils
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList

import java.io.File
import java.util.concurrent.TimeUnit

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener {

    /**
     * Shown in onStart only when the presenter reports voice input as enabled. Tapping it starts
     * system speech recognition from onClick.
     */
    @Clickable
    @Inject(R.id.compose_message_text_voice)
    private lateinit var voiceInput: ImageView

    @Inject(R.id.compose_message_text)
    private lateinit var mMessageText: MultiAutoCompleteTextView

    /**
     * Hidden in onStart. Its text is set in onResume from the presenter's SMS counter for the
     * current compose length.
     */
    @Inject(R.id.compose_message_counter)
    private lateinit var letterCounter: TextView

    @Clickable
    @Inject(id = R.id.compose_message_send_doc)
    private lateinit var mSendDoc: ImageView

    /**
     * Tapping this toggles sendFileContainerVisible, which shows or hides the attachment row
     * holding the image and document buttons. It is shown only while canSendFile is true.
     */
    @Clickable
    @Inject(id = R.id.compose_message_send_file)
    private lateinit var mSendFile: ImageView

    @Clickable
    @Inject(fore = ESetting.ColorBrandTint, id = R.id.compose_message_send_message, fade = true)
    private lateinit var mSendButton: ImageView

    @Clickable
    @Inject(id = R.id.compose_message_send_image)
    private lateinit var mSendImage: ImageView

    @Inject(R.id.conversation_screen_ivTyping)
    private lateinit var typingImage: ImageView

    /**
     * Taken from typingImage's background in onCreate and again in onStart, after the chat_typing
     * resource is reapplied. animateTyping starts and stops it.
     */
    private var animationDrawable: AnimationDrawable? = null

    /**
     * updateSelectionToolbar keeps this toolbar and mFakeToolbar mutually exclusive. The selection
     * toolbar shows while at least one message is selected, and the normal header shows otherwise.
     */
    @Inject(back = ESetting.ColorNavBar, id = R.id.conversation_screen_msel_toolbar, tag = 5)
    private lateinit var mSelectToolbar: LinearLayout

    @Inject(R.id.conversation_screen_toolbar_container)
    private lateinit var mFakeToolbar: ConstraintLayout

    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_msel_number)
    private lateinit var mSelectNumber: TextView

    @Clickable
    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_msel_back)
    private lateinit var mSelectBack: ImageView

    @Clickable
    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_msel_forward)
    private lateinit var mSelectForward: ImageView

    @Clickable
    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_msel_copy)
    private lateinit var mSelectCopy: ImageView

    @Clickable
    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_msel_del)
    private lateinit var mSelectDelete: ImageView

    /**
     * Visible only for group chats that have participants and are not collab conversations. Inside
     * it, the short list and the expanded panel are swapped by the show and hide methods for the
     * expanded panel.
     */
    @Inject(R.id.conversation_screen_participants_panel_container)
    private lateinit var mParticipantsContainer: ViewGroup

    @Inject(R.id.conversation_screen_participants_panel_text_view)
    private lateinit var mParticipantsPanelShortList: TextView

    @Inject(R.id.conversation_screen_participants_container)
    private lateinit var mParticipantsShortContainer: ViewGroup

    @Inject(R.id.conversation_screen_expanded_participants_panel_container)
    private lateinit var mParticipantsExpandedPanelContainer: ViewGroup

    @Inject(R.id.conversation_screen_expanded_participants_panel_text_view)
    private lateinit var mParticipantsExpandedPanelText: TextView

    @Clickable
    @Inject(fore = ESetting.ColorBrandTint, tag = 9, id = R.id.conversation_screen_expanded_participant_panel_hide_button)
    private lateinit var mParticipantsExpandedPanelHideButton: TextView

    @Clickable
    @Inject(fore = ESetting.ColorBrandTint, tag = 9, id = R.id.conversation_screen_participant_panel_details_button)
    private lateinit var mParticipantsPanelDetailsButton: TextView

    @Inject(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    @Inject(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @Inject(R.id.conversation_screen_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_tvContactName, tag = 5)
    private lateinit var mTitleView: TextView

    @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.conversation_screen_tvPresenceNote, tag = 5)
    private lateinit var mSubtitleView: TextView

    @Inject(R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    @Inject(R.id.conversation_screen_swipe_refresh)
    private lateinit var mSwipeRefresh: SwipeRefreshLayout

    /**
     * Tapping this label marks everything from the first visible row to the last row as seen, then
     * scrolls to the end of the list.
     */
    @Clickable
    @Inject(R.id.conversation_screen_more_messages)
    private lateinit var mMoreMessagesText: TextView

    @Inject(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    @Inject(id = R.id.conversation_screen_send_file_container)
    private lateinit var mSendFileContainer: ConstraintLayout

    @Inject(R.id.conversation_screen_compose_container)
    private lateinit var mComposeContainer: View

    @Inject(R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    /**
     * Created in onCreate with the presenter's data provider and the callback object below.
     * Because it is lateinit, touching it from the click listener or a lifecycle method before
     * onCreate would throw.
     */
    private lateinit var adapter: RxInstantMessageListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private val chatRoomMentionsAdapter: ChatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter()
    /**
     * Holds the list layout state and conversation id restored by onRestoreState until the
     * adapter's first listUpdated. The state is applied only if the id still matches, and the
     * field is then cleared, so it is used at most once.
     */
    private var lastListState: Bundle? = null
    /**
     * Whether the attachment row is open. It is saved and restored across state changes and forced
     * to false when the keyboard opens, when the conversation changes, or when file sending
     * becomes unavailable.
     */
    private var sendFileContainerVisible: Boolean = false
    /**
     * Debounce flag for onMenuItemClick. A handled click clears it and a delayed post sets it back
     * after 500 ms.
     */
    private var menuItemClickEnabled: Boolean = true

    /**
     * Turns taps into selection actions. A long press with nothing selected starts selection mode.
     * Once at least one message is selected, a tap or long press toggles that row.
     */
    private val clickListener = object : IOnRecyclerViewItemEventsListener {
        override fun onItemClick(item: View?, index: Int) {
            // A tap toggles only while a selection exists. With zero selected, the tap just
            // refreshes the toolbar, which stays in normal mode.
            if (adapter.selectedMessageCount > 0) {
                adapter.toggleSelectionByIndex(index)
            }
            updateSelectionToolbar()
        }

        override fun onItemLongClick(item: View?, index: Int) {
            // Example: with 0 selected, a long press on row 3 selects it and the count becomes 1.
            // A second long press is then treated like a tap and toggles the row it lands on.
            if (adapter.selectedMessageCount == 0) {
                adapter.toggleSelectionByIndex(index)
                updateSelectionToolbar()
            } else {
                onItemClick(item, index)
            }
        }
    }
    /**
     * Kept as a field so that fetchSyncedMsgsEnd can remove exactly this pending instance from
     * mHandler.
     */
    private val mRunnableImSyncLoadComplete = Runnable { fetchSyncedMsgsEnd() }

    /**
     * Builds the list pieces and static view settings once. It must run before onStart, because
     * onStart and the presenter events use the adapter and layoutManager created here.
     */
    @MainThread
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // The thumbnail loader treats each data item as a URI string and loads it through the
        // image controller. Any other type passed in would fail the String cast.
        val loader = object : AbstractImageLoader(activity as Context, activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)) {
            override fun processBitmap(data: Any?): Bitmap? {
                return Controllers.get().image.loadPhotoFromUri(data as String)
            }
        }
        loader.setImageFadeIn(false)
        loader.setLoadingImage(R.drawable.article_photo_placeholder)

        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable

        adapter = RxInstantMessageListAdapter(
            activity as Context,
            loader,
            ParticipantMatcher(50, activity as Context),
            clickListener,
            presenter.dataProvider,
            callback
        )
        layoutManager = ScrollLinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        // With stackFromEnd the list fills from the bottom, so a short conversation sits next to
        // the compose box, as chat views do.
        layoutManager.stackFromEnd = true
        layoutManager.supportsPredictiveItemAnimations()
        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //checks which messages are visible
                updateVisibleMessages()
                // Reaching the bottom by scrolling hides the new-messages label, because the
                // newest messages are now on screen.
                if (isScrolledToTheBottom()) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }
        })

        // This applies only when the screen is embedded in a call screen on a phone. Displays
        // shorter than COLLAB_SCREEN_SMALL_SIZE pixels get the smaller collaboration minimum
        // height, and taller ones get the default popup height.
        if (isInsideCallScreen && !isInTabletMode) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            if (displayMetrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE) {
                mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight)
            } else {
                mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.popup_window_default_height)
            }
        }
        recyclerList.adapter = adapter
        recyclerList.layoutManager = layoutManager
        recyclerList.visibility = View.VISIBLE
        recyclerList.itemAnimator = DefaultItemAnimator()
        mSubtitleView.text = ""
        mSubtitleView.visibility = View.GONE
        mPresenceIcon.setImageDrawable(null)
        mPresenceIcon.visibility = View.GONE

        mMoreMessagesContainer.visibility = View.GONE

        // Sets the keyboard action key to Send. The raw input type keeps the field as plain text
        // while the IME still shows that action.
        mMessageText.imeOptions = EditorInfo.IME_ACTION_SEND
        mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)

        mMessageText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var shouldHideTheKeyboard = false
                // Returning true marks the Send action as handled. Any other action returns false
                // and gets the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    //Clicked send to send message
                    sendMessage()
                    shouldHideTheKeyboard = true
                }
                return shouldHideTheKeyboard
            }
        })

        TooltipCompat.setTooltipText(mSelectForward, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete, getString(R.string.tDelete))
    }

    /**
     * Connects the screen to the presenter and reinstalls the per-session listeners. onStop undoes
     * the subscription and the text watcher, so each start and stop pair stays balanced.
     */
    @MainThread
    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)
        presenter.subscribe(this)
        if (savedState != null) {
            // Restores the conversation from saved state before the draft is loaded by
            // updateLastUnsentMessage at the end of this method.
            presenter.initConversation(savedState)
        }

        //Add type watcher for sending typing notifications
        mMessageText.setOnKeyListener(this)
        // Added here and removed in onStop, so the watcher is attached only while the screen is
        // started. Typing notifications and length trimming apply only during that time.
        mMessageText.addTextChangedListener(mMessageTextWatcher)
        typingImage.visibility = View.GONE
        letterCounter.visibility = View.GONE

        updateSwipeRefresh()

        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable
        typingImage.visibility = View.GONE
        voiceInput.visibility = if (presenter.isVoiceInputEnabled) View.VISIBLE else View.GONE

        // Loads the presenter's saved draft into the compose box. An empty or null draft clears
        // the box.
        updateLastUnsentMessage()
    }

    /**
     * Called when the screen is reused with a new configuration bundle.
     */
    @MainThread
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        config?.let {
            // Switching to a different conversation collapses the participants panel and closes
            // the attachment row, so neither carries over from the previous chat.
            if (!presenter.isSameId(it)) {
                hideExtendedParticipantsPanel()
                sendFileContainerVisible = false
                updateSendFileMenu()
            }
        }

        //If we were already in chat - save last chat only if input was enabled
        if (mMessageText.isEnabled) {
            // This runs before initConversation below, so the text saved is the draft of the
            // conversation being left, not the new one.
            presenter.setLastUnsentMessage(mMessageText.text.toString())
        }

        //Update all the information
        config?.let {
            presenter.initConversation(config)
        }
    }

    /**
     * Applies each presenter event to the views. The event type is cast to ConvPresenter.Events,
     * and the payload is cast according to that type, so the presenter must send the matching data
     * type for each event.
     */
    @SuppressLint("SetTextI18n")
    @MainThread
    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        val eventType = event.type as ConvPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + eventType.name)
        when (eventType) {
            // Stops the typing notification first. The delayed goUp runs only if the screen is
            // currently visible.
            ConvPresenter.Events.GO_UP -> {
                presenter.sendTypingNotification(false)
                if (isVisible) {
                    post({ coordinator.flow().goUp() }, 500)
                }
            }

            ConvPresenter.Events.PUBLISH_ACTIVE_CONVERSATION -> publishActiveConversation(event.data as Bundle)

            // The bundle is sent to the conversation list 200 ms later rather than at once.
            ConvPresenter.Events.DESELECT_ALL_CONVERSATIONS -> post({ sendMessage(event.data as Bundle, EScreenList.CONVERSATION_LIST) }, 200)

            // A null payload is treated as false, which stops the typing animation.
            ConvPresenter.Events.USER_TYPING -> animateTyping(event.data != null && event.data as Boolean)

            ConvPresenter.Events.CONVERSATION_UPDATED -> updateScreen()

            ConvPresenter.Events.SET_INPUT_TEXT -> setInputText(event.data as String)

            ConvPresenter.Events.TITLE_UPDATED -> {
                // A null payload falls back to the presenter's own title. The menu is rebuilt
                // because some items depend on the conversation.
                mTitleView.text = if (event.data != null) event.data as String else presenter.title
                invalidateMenu()
            }

            ConvPresenter.Events.INVALIDATE_MENU -> invalidateMenu()

            ConvPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN -> {
                if (event.data != null) {
                    val args = event.data as Bundle
                    if (isInTabletMode) {
                        showDialog(CONTACT_EDIT_OVERLAY, args)
                    } else {
                        mCoordinator.flow(args).goTo(EScreenList.CONTACT_EDIT)
                    }
                }
            }

            ConvPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> {
                if (event.data != null) {
                    val buddy = event.data as Bundle
                    mCoordinator.flow(buddy).goTo(EScreenList.XMPP_BUDDY_ADD)
                }
            }

            ConvPresenter.Events.ON_IM_ERROR -> toastLong((event.data as BriaError).description)

            ConvPresenter.Events.SHOW_NUMBER_CHOOSER_4CALL -> showDialog(NUMBER_CHOOSER_DIALOG)

            // An Int payload is used as a string resource id and a String payload as the literal
            // text. Other payload types show nothing.
            ConvPresenter.Events.SHOW_TOAST -> {
                if (event.data is Int) {
                    toastShort((event.data as Int))
                }
                if (event.data is String) {
                    toastShort((event.data as String))
                }
            }

            ConvPresenter.Events.FORWARD_MESSAGES -> if (event.data != null) {
                val args = event.data as Bundle
                mCoordinator.flow().withBundle(args).goTo(EScreenList.CONVERSATION)
            }

            ConvPresenter.Events.START_CONVERSATION -> if (event.data != null) {
                val args = event.data as Bundle
                mCoordinator.flow().withBundle(args).goTo(EScreenList.CONVERSATION)
            }

            // A room that becomes inactive disables the compose box. The action bar is refreshed
            // to match the new state.
            ConvPresenter.Events.MCU_ROOM_STATE_CHANGED -> if (event.data != null) {
                val isActive = event.data as Boolean
                mMessageText.isEnabled = isActive
                setupActionBar()
            }

            // canSendMessage(false) checks send permission without showing a toast. The attachment
            // button and row are closed whenever file sending is no longer allowed.
            ConvPresenter.Events.ACCOUNTS_CHANGED -> {
                val inputActive = canSendMessage(false)
                mMessageText.isEnabled = inputActive
                if (!inputActive) {
                    mMessageText.clearFocus()
                }
                invalidateMenu()
                mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
                if (!canSendFile()) {
                    sendFileContainerVisible = false
                }
                updateSendFileMenu()
            }

            ConvPresenter.Events.UPDATE_ACTION_BAR -> setupActionBar()

            ConvPresenter.Events.MESSAGES_FETCHED -> {
                mSwipeRefresh.isRefreshing = false
            }

            ConvPresenter.Events.ADD_MESSAGE_WORD -> {
                // This appends a space and then the word. For example, empty text plus "hi" gives
                // " hi", and "ok" plus "hi" gives "ok hi".
                mMessageText.setText(mMessageText.text.toString() + " " + event.data)
            }

            ConvPresenter.Events.CLEAR_SELECTION -> adapter.clearSelection()

            ConvPresenter.Events.UPDATE_PARTICIPANTS_BAR -> updateParticipantsContainer()

            // Text reaches the clipboard only when the presenter allows copying. The selection is
            // cleared and the toolbar refreshed either way.
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> {
                val messageBody = event.data as String
                if (presenter.canCopy) {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("", messageBody)
                    clipboard!!.primaryClip = clip
                }
                adapter.clearSelection()
                updateSelectionToolbar()
                toastShort(R.string.tMessagesCopiedToClipboard)
            }

            else -> {
            }
        }
    }

    /**
     * Rechecks the conversation and refreshes every view from presenter state, because events may
     * have been missed while the screen was not resumed.
     */
    @MainThread
    override fun onResume() {
        super.onResume()

        presenter.validateConversation()
        letterCounter.text = presenter.getSMSCounterValue(mMessageText.text.length)
        updateSelectionToolbar()

        // Focus goes to the compose box only on phones outside the call screen. The existing
        // selection is kept.
        if (!isInTabletMode && !isInsideCallScreen) {
            EditTextUtils.requestFocusAndPreserveSelection(mMessageText)
        }

        updateScreen()
        if (presenter.isTyping()) {
            animateTyping(true)
        }

        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())

    }

    /**
     * Saves the list position, the conversation id it belongs to, the label and attachment-row
     * state, and the caret range. onRestoreState reads these back.
     */
    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LAYOUT_STATE_LIST, layoutManager.onSaveInstanceState())
        stateBundle.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, presenter.conversationData.id)
        stateBundle.putBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, mMoreMessagesContainer.visibility == View.VISIBLE)
        stateBundle.putBoolean(KEY_FILE_CONTAINER_VISIBLE, sendFileContainerVisible)
        stateBundle.putBoolean(KEY_LAYOUT_STATE_FOCUSED, mMessageText.isFocusable)
        // The caret range is saved only while input is enabled. Otherwise onRestoreState falls
        // back to the end of the text.
        if (mMessageText.isEnabled) {
            stateBundle.putInt(MESSAGE_SELECTION_START_KEY, mMessageText.selectionStart)
            stateBundle.putInt(MESSAGE_SELECTION_END_KEY, mMessageText.selectionEnd)
        }
    }

    /**
     * Rebuilds what onSaveState stored. The list state is not applied here; it is kept in
     * lastListState until the adapter reports that the list is ready.
     */
    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        val layoutState = stateBundle.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
        // The new-messages label and attachment row are restored only when a saved list state
        // exists.
        if (layoutState != null) {
            lastListState = Bundle()
            lastListState?.run {
                putParcelable(KEY_LAYOUT_STATE_LIST, layoutState)
                putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, stateBundle.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1))
            }

            // restore state of unread messages label
            val shouldShowNewMessageLabel = stateBundle.getBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, false)
            mMoreMessagesContainer.visibility = if (shouldShowNewMessageLabel) View.VISIBLE else View.GONE

            sendFileContainerVisible = stateBundle.getBoolean(KEY_FILE_CONTAINER_VISIBLE, false)
            updateSendFileMenu()

        }

        // Missing keys default to the current text length, which puts the caret at the end. For
        // example, a 12-character text gives setSelection(12, 12).
        val selectionStart = stateBundle.getInt(MESSAGE_SELECTION_START_KEY, mMessageText.length())
        val selectionEnd = stateBundle.getInt(MESSAGE_SELECTION_END_KEY, mMessageText.length())
        mMessageText.setSelection(selectionStart, selectionEnd)
    }

    /**
     * True only when the presenter enables file transfer and sending messages is currently
     * allowed. No toast is shown.
     */
    fun canSendFile(): Boolean {
        return presenter.isFileTransferEnabled && canSendMessage(false)
    }

    /**
     * Refreshes the count text and toggles between the selection toolbar and the normal header.
     * Forward is hidden inside the call screen.
     */
    private fun updateSelectionToolbar() {
        mSelectForward.visibility = if (isInsideCallScreen) View.GONE else View.VISIBLE
        mSelectNumber.text = adapter.selectedMessageCount.toString()
        if (adapter.selectedMessageCount == 0) {
            mSelectToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.VISIBLE
        } else {
            mSelectToolbar.visibility = View.VISIBLE
            mFakeToolbar.visibility = View.GONE
        }
    }

    /**
     * Removes each menu item the presenter's current state does not allow. Inside a call screen,
     * add-participants, call, both conference items and delete are always removed.
     */
    @MainThread
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.canAddMoreParticipants() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_add_more)
        }
        if (!presenter.canCall() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_call)
        }
        if (!presenter.collabEnabled() || presenter.isConferenceLive || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_start_conf)
        }
        if (!presenter.collabEnabled() || !presenter.isConferenceHosted || isInsideCallScreen) {
            menu.removeItem(R.id.mi_invite_to_conf)
        }
        if (!presenter.cannedEnabled()) {
            menu.removeItem(R.id.mi_chat_canned)
        }
        if (!presenter.isDeleteMenuItemVisible || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_delete)
        }
        if (!presenter.canSaveBuddy()) {
            menu.removeItem(R.id.mi_chat_add_buddy)
        }
        if (!presenter.canSaveContact()) {
            menu.removeItem(R.id.mi_chat_add_contact)
        }
        if (presenter.participantBundle == null) {
            menu.removeItem(R.id.mi_chat_view_buddy)
        }

        if (!presenter.canAddToExisting()) {
            menu.removeItem(R.id.mi_chat_add_to_existing)
        }
        if (!presenter.showMenuChatRoomMembersItem()) {
            menu.removeItem(R.id.mi_chat_room_members)
        }
    }

    /**
     * While menuItemClickEnabled is false, clicks go straight to the superclass. This drops
     * repeated taps on this screen's items within 500 ms of a handled one.
     */
    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItemClickEnabled) {
            menuItemClickEnabled = false

            post({
                menuItemClickEnabled = true
            }, 500)


            when (menuItem.itemId) {
                R.id.mi_chat_start_conf -> {
                    presenter.startHostWithParticipantInvite()
                    return true
                }

                R.id.mi_invite_to_conf -> {
                    presenter.inviteParticipantToJoinConf()
                    return true
                }

                R.id.mi_chat_canned -> {
                    saveComposedText()
                    showScreenForResult(EScreenList.CANNED_IM)
                    return true
                }

                //open contact details screen
                R.id.mi_chat_view_buddy -> {
                    Orion.get().showActivity(EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT",
                            presenter.participantBundle, false)
                    return true
                }

                R.id.mi_chat_add_contact -> {
                    // Returns false and requests WRITE_CONTACTS when the permission is missing.
                    // onRequestPermissionsResult then repeats the action for request code 114, 117
                    // or 115.
                    if (checkOrRequestContactsPermission(114)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }

                //save a buddy
                R.id.mi_chat_add_buddy -> {
                    //buddy can be added without the Contact Permissions
                    if (presenter.conversationType != 2 || checkOrRequestContactsPermission(117)) {
                        presenter.handleSaveBuddy()
                    }
                    return true
                }

                R.id.mi_chat_add_to_existing -> {
                    if (checkOrRequestContactsPermission(115)) {
                        showContactPicker()
                    }
                    return true
                }

                //pick more participants for the conversation
                R.id.mi_chat_add_more -> {
                    saveComposedText()
                    val args = Bundle()
                    val participants = presenter.participantList
                    // Passes the current participants under "present" so the picker knows who is
                    // already in the conversation.
                    args.putStringArrayList("present", participants)
                    showScreenForResult(EScreenList.BUDDY_PICKER, args)
                    return true
                }

                //shows confirmation dialog before deleting the conversation
                R.id.mi_chat_delete -> {
                    showDialog(DELETE_CONTACT_DIALOG)
                    return true
                }

                R.id.mi_chat_call -> {
                    presenter.call()
                    return true
                }

                R.id.mi_chat_room_members -> {
                    mCoordinator.flow().goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN)
                    return true
                }

                else -> {
                    return super.onMenuItemClick(menuItem)
                }
            }
        }
        // Reached only while the debounce is active.
        return super.onMenuItemClick(menuItem)
    }

    /**
     * Chooses the dialog that hosts a picker or canned-message screen opened for a result. Screens
     * not listed here use the superclass dialog.
     */
    @MainThread
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        val builder: ScreenHolderDialog
        val colorTitleToast = Coloring.get().decodeColor(presenter.toolbarColor)
        if (whichScreen === EScreenList.BUDDY_PICKER || whichScreen === EScreenList.SMS_PICKER || whichScreen === EScreenList.CONTACT_PICKER) {
            // On tablets the pickers appear as a popup anchored to the toolbar's
            // conversation_list_new view. The arrow and background use the decoded toolbar color.
            if (isInTabletMode) {
                builder = ScreenHolderDialog.builder(activity)
                        .screen(whichScreen)
                        .anchorView(toolbar!!.findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(colorTitleToast)
                        .backgroundColor(colorTitleToast)
                        .bundle(data)
                        .build()
            } else {
                builder = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
        } else if (whichScreen === EScreenList.CANNED_IM) {
            builder = ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        } else if (whichScreen === EScreenList.GALLERY) {
            builder = ScreenHolderDialog
                    .builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
                    .build()
        } else if (whichScreen === EScreenList.FILE_PICKER) {
            builder = ScreenHolderDialog
                    .builder(activity)
                    .screen(whichScreen)
                    .style(4)
                    .bundle(data)
                    .build()
        } else {
            builder = super.createDialogForResult(whichScreen, data)
        }
        return builder
    }

    /**
     * Limits the contact picker to one choice. onNewMessage reads only the first returned id.
     */
    private fun showContactPicker() {
        val args = Bundle(1)
        args.putInt("max", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, args)
    }

    /**
     * Shuts down the session. The typing state is cleared and the presenter unsubscribed before
     * the draft is saved and the box emptied.
     */
    @MainThread
    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        // The draft is saved before setText("") empties the box, so the real text is stored rather
        // than an empty one.
        saveComposedText()
        mMessageText.setText("")
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // The watcher is removed after the text is cleared, so the clear still passes through
        // afterTextChanged and sends a not-typing notification.
        mMessageText.removeTextChangedListener(mMessageTextWatcher)
    }

    /**
     * Stops the typing notification on pause as well, since the user can no longer type into the
     * screen.
     */
    @MainThread
    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.sendTypingNotification(false)
    }

    /**
     * Stores the draft only while input is enabled, so a disabled, empty box never overwrites a
     * saved draft.
     */
    private fun saveComposedText() {
        if (mMessageText.isEnabled) {
            presenter.setLastUnsentMessage(mMessageText.text.toString())
        }
    }

    /**
     * Fills the header from the presenter: the title, a lock icon for private chat rooms, the
     * presence icon and the presence note. The note is hidden for group chats and SMS.
     */
    private fun setupActionBar() {
        mTitleView.text = presenter.title

        if (presenter.isPrivateChatRoom) {
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_black_24dp, 0, 0, 0)
        } else {
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        if (presenter.isPresenceIconVisible) {
            val drawable = presenter.presenceIcon
            mPresenceIcon.setImageDrawable(drawable)
            mPresenceIcon.visibility = View.VISIBLE
        } else {
            mPresenceIcon.visibility = View.GONE
        }
        // The note text is set even when the view is hidden.
        mSubtitleView.visibility = if (presenter.isGroupChat || presenter.isSMS) View.GONE else View.VISIBLE
        mSubtitleView.text = presenter.presenceNote
    }

    /**
     * Full refresh after a conversation change or on resume. It updates the header, input state,
     * mention support, menu, sync spinner, copy-paste restriction, selection toolbar, participants
     * panel and attachment controls.
     */
    private fun updateScreen() {
        setupActionBar()

        // canSendMessage(true) may show a toast explaining why sending is blocked, but only while
        // the screen is visible.
        val enabled = canSendMessage(true)
        mMessageText.isEnabled = enabled
        if (!enabled) {
            mMessageText.clearFocus()
        }

        // Chat rooms turn on @-mention completion. Threshold 0 shows suggestions right after the
        // tokenizer starts a token, and the adapter is limited to the room's participant keys with
        // duplicates removed by toSet.
        if(presenter.isChatRoom){
            mMessageText.setRawInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
            mMessageText.setAdapter(chatRoomMentionsAdapter)
            mMessageText.threshold = 0
            mMessageText.setTokenizer(ChatRoomMentionsTokenizer())

            chatRoomMentionsAdapter.setBuddyKeys(presenter.participantList.toSet())

        }else{
            mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mMessageText.setAdapter(null)
        }

        invalidateMenu()
        updateSwipeRefresh()
        // With remote sync enabled, the refresh spinner runs until fetchSyncedMsgsEnd runs, at
        // most 5 seconds later.
        if (presenter.remoteSyncEnabled()) {
            fetchSyncedMsgsStart()
        }
        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText)
        }
        updateSelectionToolbar()
        updateParticipantsContainer()
        mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
        updateSendFileMenu()
    }

    /**
     * Shows both participant texts only for non-collab group chats that have participants.
     * Otherwise the whole container is hidden.
     */
    private fun updateParticipantsContainer() {
        if (presenter.isGroupChat && presenter.hasParticipants() && !presenter.isCollab) {
            mParticipantsContainer.visibility = View.VISIBLE
            mParticipantsPanelShortList.text = presenter.participantNames
            mParticipantsExpandedPanelText.text = presenter.participantsText
        } else {
            mParticipantsContainer.visibility = View.GONE
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either one leaves an empty compose
     * box.
     */
    private fun updateLastUnsentMessage() {
        val message = presenter.lastUnsentMessage
        if (!TextUtils.isEmpty(message)) {
            mMessageText.setText(message)
        } else {
            mMessageText.setText("")
        }
    }

    /**
     * Acts only on tablets outside the call screen. The conversation list is opened for this
     * conversation type, and the bundle is sent to it 300 ms later.
     */
    private fun publishActiveConversation(bundle: Bundle) {
        // If in tablet mode, publish the message to the left panel.
        if (isInTabletMode() && !isInsideCallScreen) {
            //show the list of conversations
            val args = Bundle()
            args.putInt("CONVERSATION_TYPE", presenter.conversationType)
            mCoordinator.flow().withBundle(args).goTo(EScreenList.CONVERSATION_LIST)
            mHandler.postDelayed(object : Runnable {
                public override fun run() {
                    sendMessage(bundle, EScreenList.CONVERSATION_LIST)
                }
            }, 300L)
        }
    }

    /**
     * Shows and starts the typing animation, or stops it, resets it to its first frame and hides
     * the image. Starting is skipped if the animation is already running.
     */
    private fun animateTyping(animate: Boolean) {
        if (animate) {
            typingImage.visibility = View.VISIBLE
            if (!animationDrawable!!.isRunning) {
                animationDrawable!!.start()
            }
        } else {
            if (animationDrawable != null) {
                animationDrawable!!.stop()
                animationDrawable!!.selectDrawable(0)
            }
            typingImage.visibility = View.GONE
        }
    }

    /**
     * Routes clicks on the injected clickable views. Every click is also passed to the superclass
     * afterwards.
     */
    @MainThread
    override fun onClick(view: View) {
        when (view.id) {
            R.id.compose_message_send_file -> {
                // The attachment row toggles. Opening it also hides the keyboard inside
                // updateSendFileMenu.
                sendFileContainerVisible = !sendFileContainerVisible
                updateSendFileMenu()
            }

            R.id.compose_message_send_image -> {
                val args = Bundle()
                args.putString("SENDER_NAME", presenter.title)
                showScreenForResult(EScreenList.GALLERY, args)
            }

            R.id.compose_message_send_doc -> {
                showScreenForResult(EScreenList.FILE_PICKER)
            }

            R.id.compose_message_send_message -> {
                sendMessage()
            }

            // Marks rows from the first visible one to the last as seen before scrolling. For
            // example, with 40 items and row 25 first visible, rows 25 to 39 are marked and the
            // list jumps to row 39.
            R.id.conversation_screen_more_messages -> {
                val first = layoutManager.findFirstVisibleItemPosition()
                adapter.setCurrentVisibleMessages(first, adapter.itemCount - 1)
                recyclerList.scrollToPosition(adapter.itemCount - 1)
            }

            R.id.conversation_screen_participant_panel_details_button -> showExtendedParticipantsPanel()
            R.id.conversation_screen_expanded_participant_panel_hide_button -> hideExtendedParticipantsPanel()
            // Starts free-form speech recognition with a prompt. The recognizer's result returns
            // to the activity under request code 524.
            R.id.compose_message_text_voice -> {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.tWaitingForVoice));
                activity.startActivityForResult(intent, 524)
            }
            R.id.conversation_screen_msel_back -> {
                adapter.clearSelection()
                updateSelectionToolbar()
            }

            R.id.conversation_screen_msel_forward -> openForwardToDialog()

            R.id.conversation_screen_msel_copy -> copySelectedMessages()

            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)

            else -> {
            }
        }
        super.onClick(view)
    }

    /**
     * Opening the row hides the keyboard. onSoftKeyboardOpen closes the row, so the keyboard and
     * the attachment row never stay open together.
     */
    private fun updateSendFileMenu() {
        if (sendFileContainerVisible) {
            hideKeyboard()
        }
        mSendFileContainer.visibility = if (sendFileContainerVisible) View.VISIBLE else View.GONE
    }

    /**
     * Any keyboard opening closes the attachment row, whatever the keyboard height.
     */
    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        sendFileContainerVisible = false
        updateSendFileMenu()
    }

    private fun copySelectedMessages() {
        presenter.prepareSelectedMessagesForCopying()
    }

    /**
     * Checks run in a fixed order: the Wi-Fi warning, then send permission, then the presenter's
     * send. The draft is cleared only when the presenter reports success, so failed text stays in
     * the box.
     */
    private fun sendMessage(): Boolean {
        if (presenter.shouldShowWifiWarningDialog()) {
            showDialog(SHOW_WIFI_WARNING_DIALOG)
            return false
        }
        if (!canSendMessage(true)) {
            return false
        }
        val success = presenter.sendMessage(mMessageText.text.toString())
        if (success) {
            mMessageText.setText("")
            presenter.setLastUnsentMessage("")
        }
        return success
    }

    /**
     * The presenter returns a string resource id: 0 means sending is allowed, and any other value
     * is the reason it is blocked. For example, a non-zero id with showNotice true on a visible
     * screen shows that reason as a toast and returns false.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        val stringResId = presenter.canSendMessages()
        if (showNotice && stringResId != 0 && isVisible) {
            toastShort(stringResId)
        }
        return stringResId == 0
    }

    /**
     * Releases both adapters when the screen is destroyed.
     */
    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        adapter.cleanup()
        chatRoomMentionsAdapter.cleanup()
    }

    /**
     * Handles results from screens opened with showScreenForResult. Which keys are read depends on
     * which screen sent the result.
     */
    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EScreenList.BUDDY_PICKER) {
            invalidateMenu()
            // With KEY_CHAT_ACTION present, the chosen buddies are forward targets, but only for
            // ACTION_FORWARD. Without it, they are added as participants.
            if (message.containsKey(ConvPresenter.KEY_CHAT_ACTION)) {
                if (message.getString(ConvPresenter.KEY_CHAT_ACTION) == ConvPresenter.ACTION_FORWARD) {
                    val selected = message.getStringArrayList("chosen")
                    presenter.forwardSelectedMessagesTo(selected)
                }
            } else {
                val selected = message.getStringArrayList("chosen")
                presenter.addParticipants(selected)
            }
        } else if (sender === EScreenList.SMS_PICKER) {
            invalidateMenu()
            if (message.containsKey(ConvPresenter.KEY_CHAT_ACTION) && ConvPresenter.ACTION_FORWARD == message.getString(ConvPresenter.KEY_CHAT_ACTION)) {
                val selectedNumbers = message.getParcelableArrayList<Parcelable>("selected_numbers")
                presenter.forwardSMSTo(selectedNumbers as ArrayList<com.lanvino.common.controller.contacts.local.data.PhoneNumber>)
            }
        } else if (sender === EScreenList.CANNED_IM) {
            val cannedMessage = message.getString("KEY_MESSAGE_TEXT", "")
            parseCannedIm(cannedMessage)
        } else if (sender === EScreenList.GALLERY) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            presenter.sendImages(message.getStringArray("IMAGES_TO_SEND"))
        } else if (sender === EScreenList.FILE_PICKER) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            presenter.sendFiles(message.getStringArray("FILES_TO_SEND"))
        } else if (sender === EScreenList.CONTACT_PICKER) {
            // A null or empty list does nothing. Only the first id is used.
            val contactsIds = message.getStringArrayList("contacts_ids")
            if (contactsIds != null && !contactsIds.isEmpty()) {
                presenter.handleAddToExisting(contactsIds[0])
            }
        }
    }


    /**
     * Permission callback for version >= 6.0
     */
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Retries the action that triggered each request code once the first permission is
        // granted. An empty result array returns early.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size == 0) {
            return
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                114 -> presenter.handleSaveContact()
                117 -> presenter.handleSaveBuddy()
                115 -> showContactPicker()
                // Code 131 comes from checkWriteStoragePermission. Refreshing the adapter lets the
                // list retry its storage action.
                131 -> adapter.notifyDataSetChanged()
                else -> {
                }
            }
        }
    }

    /**
     * Builds this screen's dialogs by id. Any other id goes to the superclass.
     */
    @MainThread
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG_DELETE_IMS) {
            val dialog = AlertDialog.Builder(activity)
            // The message is formatted with the selection count when the dialog is built. For
            // example, 3 selected messages fill the format with 3.
            val message = String.format(getString(R.string.tDeleteMessages), adapter.selectedMessageCount)
            dialog.setTitle(R.string.tDelete)
                    .setMessage(message)
                    .setIcon(R.drawable.btn_delete_call_recording__comm_log_details)
                    .setCancelable(true)
                    .setPositiveButton(R.string.tYes, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            presenter.deleteSelectedMessages()
                        }
                    })
                    .setNegativeButton(R.string.tNo, DeleteCancelListener)
            return dialog.create()

        } else if (which == DELETE_CONTACT_DIALOG) {

            val message = getString(R.string.tAreYouSureDialog)
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes), object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            presenter.handleDeleteConversation()
                        }

                    }).setNegativeButton(getString(R.string.tNo), DeleteContactCancelListener)
            return builder.create()
        } else if (which == SHOW_WIFI_WARNING_DIALOG) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(getString(R.string.tNotConnectedToWiFi))
                    .setMessage(LocalString.getBrandedString(activity, getString(R.string.tWiFiWarning)))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tOk, WifiWarningOkListener)
            return builder.create()
        } else if (which == NUMBER_CHOOSER_DIALOG) {

            // Use a dialog with a list of all the available phone numbers.
            val dialog = Dialog(activity)
            // Builds one clickable row and one divider per phone number of the buddy. Tapping a
            // row calls that number and closes the dialog. An empty list gives a dialog with no
            // rows.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val root = View.inflate(activity, R.layout.im_xmpp_number_chooser, null) as ViewGroup
            val phoneList = presenter.phoneListForBuddy
            val len = phoneList.size
            for (i in 0 until len) {
                val number = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
                number.text = phoneList[i].number
                val divider = View(activity)
                val paramsDivider = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.divider_height))
                divider.setBackgroundColor(activity.resources.getColor(R.color.primary_light))
                number.setOnClickListener(object : View.OnClickListener {
                    public override fun onClick(v: View) {
                        presenter.callXmppNumber(phoneList[i])
                        dialog.dismiss()
                    }
                })
                root.addView(number)
                root.addView(divider, paramsDivider)
            }
            dialog.setContentView(root)
            return dialog
        } else if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(data)
                    .build()
        } else {
            return super.createDialog(which, data)
        }
    }

    /**
     * Inserts a canned message in place of the current selection and moves the caret to just after
     * the insertion. For example, "Hello world" with 6..11 selected and "there" gives "Hello
     * there" with the caret at 11.
     */
    private fun parseCannedIm(message: String) {
        val msg = mMessageText.text.toString()
        val start = mMessageText.selectionStart
        val end = mMessageText.selectionEnd
        var msgOut = (msg.substring(0, start)
                + message + msg.substring(end))
        var newStart = start + message.length
        // The caret position is capped at 1000, with a toast, so setSelection is never given a
        // position beyond that limit.
        if (newStart > 1000) {
            Toast.makeText(activity, R.string.tMaxMeassage, Toast.LENGTH_LONG).show()
            newStart = 1000
        }
        mMessageText.setText(msgOut)
        mMessageText.setSelection(newStart)
        mMessageText.requestFocus()
    }

    /**
     * Unchecked cast, so the framework always creates a ConvPresenter whatever the type argument
     * is.
     */
    override fun getPresenterClass(): Class<Presenter> {
        return ConvPresenter::class.java as Class<Presenter>
    }

    /**
     * Saves the draft, then opens the buddy picker for IM conversations or the SMS picker
     * otherwise, tagged with ACTION_FORWARD. onNewMessage can then tell a forward apart from
     * adding participants.
     */
    private fun openForwardToDialog() {
        saveComposedText()
        val args = Bundle()
        args.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)
        if (presenter.isImType) {
            args.putBoolean("FORWARD_TO", true)
            // A selection containing transfer messages limits forwarding to one buddy. Selected
            // file-transfer messages also restrict the picker to XMPP buddies.
            if (presenter.dataProvider!!.hasTransferMessagesInSelection()) {
                args.putInt("max", 1)
            }
            if (!presenter.dataProvider!!.selectedFileTransferMessages.isEmpty()) {
                args.putSerializable("BUDDY_TYPE", Buddy.EBuddyType.XMPP)
            }
            showScreenForResult(EScreenList.BUDDY_PICKER, args)
        } else {
            // SMS forwarding always allows one recipient and passes the conversation's phone
            // numbers already present.
            args.putInt("max", 1)
            args.putStringArrayList("already_present_phones", presenter.phoneList)
            showScreenForResult(EScreenList.SMS_PICKER, args)
        }
    }

    /**
     * Counts as the bottom when the last visible row is within one of the end. For example, with
     * 10 items the threshold is 8, so rows 8 or 9 being visible count as the bottom.
     */
    private fun isScrolledToTheBottom(): Boolean {
        val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
        val futureItemCount: Int = layoutManager.itemCount - 2
        return futureItemCount <= lastVisibleItem
    }

    /**
     * True only while the screen is resumed and visible. updateVisibleMessages uses this to ignore
     * scrolls while the screen is in the background.
     */
    private fun isScreenActive(): Boolean {
        return state == AbstractScreen.EScreenState.RESUMED && isVisible
    }

    /**
     * Reports the visible row range to the adapter on each scroll while the screen is active.
     */
    private fun updateVisibleMessages() {
        if (isScreenActive()) {
            val firstVisible: Int = layoutManager.findFirstVisibleItemPosition()
            val lastVisible: Int = layoutManager.findLastVisibleItemPosition()
            adapter.setCurrentVisibleMessages(firstVisible, lastVisible)
        }
    }

    /**
     * Non-empty text puts the caret at the end. For example, "abc" leaves it at position 3.
     */
    private fun setInputText(message: String?) {
        if (!TextUtils.isEmpty(message)) {
            mMessageText.setText(message)
            mMessageText.setSelection(message!!.length)
        } else {
            mMessageText.setText("")
        }
    }

    private fun showExtendedParticipantsPanel() {
        mParticipantsExpandedPanelContainer.visibility = View.VISIBLE
        mParticipantsShortContainer.visibility = View.GONE
    }

    private fun hideExtendedParticipantsPanel() {
        mParticipantsExpandedPanelContainer.visibility = View.GONE
        mParticipantsShortContainer.visibility = View.VISIBLE
    }

    /**
     * Replaces the pull-to-refresh listener so that a pull asks the adapter for more messages,
     * then stops any spinner still showing.
     */
    private fun updateSwipeRefresh() {
        mSwipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "onRefresh: ")
                adapter.loadMoreMessages()
            }
        })
        mSwipeRefresh.isRefreshing = false
    }

    /**
     * The spinner is turned on through post so it runs after the layout is ready. The 5-second
     * timeout ends it even if no completion arrives.
     */
    private fun fetchSyncedMsgsStart() {
        mSwipeRefresh.post(Runnable { mSwipeRefresh.isRefreshing = true })
        mHandler.postDelayed(mRunnableImSyncLoadComplete, TimeUnit.SECONDS.toMillis(5))
    }

    /**
     * Removes any pending timeout before hiding the spinner.
     */
    private fun fetchSyncedMsgsEnd() {
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        mSwipeRefresh.isRefreshing = false
    }

    /**
     * Sends typing notifications and keeps the compose text within presenter.messageMaxLength.
     */
    private val mMessageTextWatcher: TextWatcher = object : TextWatcher {
        public override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            // Warns as soon as the length reaches the maximum, including text that is exactly at
            // the limit.
            if (text.length >= presenter.messageMaxLength) {
                toastLong(R.string.tMaxMeassage)
            }
        }

        public override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

        public override fun afterTextChanged(text: Editable) {
            presenter.sendTypingNotification(!TextUtils.isEmpty(text))
            // Deletes from the end until the length fits the maximum, removing two characters when
            // the last two form an emoji so that it is not split. For example, with a maximum of 5
            // and 7 characters ending in such an emoji, one step removes 2.
            while (text.length > presenter.messageMaxLength) {
                if (ImpsUtils.isLast2CharEmoji(text)) {
                    text.delete(text.length - 2, text.length)
                } else {
                    text.delete(text.length - 1, text.length)
                }
            }
        }
    }

    /**
     * A back key press stops the typing animation. Returning false lets the back key continue to
     * its normal handling.
     */
    @MainThread
    override fun onKey(v: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> animateTyping(false)
            }
        }
        return false
    }

    /**
     * Returns an empty string, because the visible title is shown in mTitleView by setupActionBar.
     */
    override fun getTitle(): String? {
        return ""
    }

    /**
     * Returns true only if WRITE_CONTACTS is already granted. Otherwise it requests the permission
     * with the given code and returns false.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            requestPermission(Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts))
            return false
        }
        return true
    }

    /**
     * The adapter calls back through this object for file opening, send checks, list refreshes,
     * the new-messages label and storage permission.
     */
    private val callback = object : RxInstantMessageListAdapter.IInstantMessageListAdapterCallback {
        override fun openFile(filePath: String?) {
            if (filePath != null) {
                val file = File(filePath)
                val uri: Uri
                // From Android N onward a FileProvider URI with the package name as authority is
                // used, and the read-grant flag lets the viewer open it. Earlier versions use a
                // plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity as Context, activity.packageName, file)
                } else {
                    uri = Uri.fromFile(file)
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    toastLong("No handler for this type of file.")
                }
            } else {
                toastLong("File could not be found")
            }
        }

        // Delegates to the screen's check with showNotice true, so a blocked send from the list
        // can show its reason.
        override fun canSendMessage(): Boolean {
            return this@ConvScreen.canSendMessage(true)
        }

        // Restores the saved scroll position once, on the first update after state restore. Later
        // updates scroll to desiredPosition when it is not null.
        override fun listUpdated(desiredPosition: Int?) {
            updateSelectionToolbar()
            mSwipeRefresh.isRefreshing = false
            if (lastListState != null) {
                Log.d(TAG, "Loading previous screen state")
                val state = lastListState?.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
                val previousId = lastListState?.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
                val currentId = presenter.conversationData.id
                // The saved position is applied only to the same conversation. The default of -1
                // is used when no id was stored.
                if (previousId == currentId) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager!!.onRestoreInstanceState(state)
                }
                lastListState = null
            } else {
                Log.d(TAG, "scroll to: $desiredPosition")
                desiredPosition?.let { recyclerList.scrollToPosition(it) }
            }
        }

        /**
         * In case, messages cannot be pushed to the end of screen, helper button informs,
         * that there is still new messages in the end of the list
         * @param visible
         */
        override fun setMoreMessagesVisibility(visible: Boolean) {
            mMoreMessagesContainer.visibility = (if (visible) View.VISIBLE else View.GONE)
        }

        // Returns false and requests the permission with code 131 when it is missing. The grant
        // handler then refreshes the list.
        override fun checkWriteStoragePermission(): Boolean {
            if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 131,
                        getString(R.string.tFileWritePermissionRequestExplanation))
                return false
            }
            return true
        }
    }

    private companion object {
        private val TAG: String = "ConvScreen"

        // Conversation overlay dialog tag
        private val CONTACT_EDIT_OVERLAY: Int = 851969
        private val DIALOG_DELETE_IMS: Int = 0x00D00002
        private val DELETE_CONTACT_DIALOG: Int = 0x00D00003
        private val NUMBER_CHOOSER_DIALOG: Int = 0x00D00004
        private val SHOW_WIFI_WARNING_DIALOG: Int = 0x00D00005
        private val KEY_LAYOUT_STATE_LIST: String = "LAYOUT_CONVERSATION_STATE"
        private val KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG: String = "LAYOUT_NEW_MESSAGES_STATE"
        private val KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID: String = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
        private val KEY_LAYOUT_STATE_FOCUSED: String = "LAYOUT_STATE_FOCUSED"
        /**
         * Compared against the display height in pixels in onCreate to choose the minimum height
         * inside the call screen.
         */
        val COLLAB_SCREEN_SMALL_SIZE: Int = 2000
        private val MESSAGE_SELECTION_START_KEY: String = "MESSAGE_SELECTION_START_KEY"
        private val MESSAGE_SELECTION_END_KEY: String = "MESSAGE_SELECTION_END_KEY"
        private val KEY_FILE_CONTAINER_VISIBLE: String = "FILE_CONTAINER_VISIBLE"
    }
}

/**
 * Does nothing on click. Clicking the button still closes the dialog, as AlertDialog buttons do.
 */
private object DeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}

}

private object DeleteContactCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}

private object WifiWarningOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
