/*
 * Shows the call log as a RecyclerView whose adapter reads its items directly from the presenter,
 * which doubles as the adapter's data provider. User input (item taps, call and contact buttons,
 * the options menu, the long-press context menu and dialog buttons) is forwarded to the presenter
 * as a list position. The presenter answers with typed events, and onPresenterEvent turns them
 * into adapter notifications, toasts, dialogs or navigation. The presenter is subscribed in
 * onStart and unsubscribed in onStop. The context menu stores the pressed position in
 * mLastClickedItemPosition, which the menu-item listener and the permission callback read later.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.kotlin.setGone
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The menu resource supplies the three delete-all style items that updateMenuItems may remove and
 * onMenuItemClick handles by id.
 */
@Layout(R.layout.calllog_list_screen)
@Menu(R.menu.call_log_list_menu)
class CallLogListScreen : AbstractScreen<CallLogListPresenter>() {

    /**
     * After each full data change, handleDataSetChanged shows exactly one of this list and the
     * empty view below.
     */
    @Inject(R.id.calllog_list_screen_recycler_view)
    private lateinit var mRecyclerView: RecyclerView
    @Inject(R.id.calllog_list_screen_empty_view)
    private lateinit var mEmptyView: TextView

    /**
     * Built in onCreate; being lateinit, any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: CallLogListAdapter
    /**
     * Position of the row whose context menu was last opened; -1 until the first long-press. It is
     * never reset, so later menu clicks and permission results act on the most recently pressed
     * row.
     */
    private var mLastClickedItemPosition = -1

    override fun getPresenterClass() = CallLogListPresenter::class.java

    /**
     * The title comes from the presenter, so the presenter must already be available when the base
     * class asks for it.
     */
    override fun getTitle() = presenter.title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is cast to the data-provider interface so the adapter can pull rows from
        // it; the generic type is unchecked, and a presenter not implementing the interface fails
        // here with ClassCastException.
        mAdapter = CallLogListAdapter(mRecyclerView, (presenter as ISimpleDataProvider<CallLogItemModel>))
        // Adapter callbacks pass a view and a position; only the position is forwarded, and the
        // presenter resolves the row from it.
        mAdapter.onItemClickListener = { _, position -> presenter.onItemClicked(position) }
        mAdapter.onCreateContextMenuListener = mOnCreateContextMenuListener
        mAdapter.onItemCallButtonClickListener = { _, position -> presenter.onItemCallButtonClicked(position) }
        mAdapter.onItemContactButtonClickListener = { _, position -> presenter.onItemContactButtonClicked(position) }
        mRecyclerView.adapter = mAdapter
        // LinearLayoutManager defaults to a vertical, top-to-bottom list.
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        // Presenter events are delivered only between this subscribe and the unsubscribe in
        // onStop.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onNewConfig(data: Bundle?) {
        super.onNewConfig(data)
        // Base handling runs first, then the presenter receives the same bundle so it can apply
        // the new configuration.
        presenter.onNewConfig(data)
    }

    override fun onStop(lastOne: Boolean) {
        super.onStop(lastOne)
        // Unsubscribes on every stop regardless of lastOne, mirroring the subscribe in onStart.
        presenter.unsubscribe()
    }

    /**
     * The payload type is fixed by the event type, for example Int positions, String messages and
     * Bundle arguments. A payload of another type makes its cast throw ClassCastException. Event
     * types not listed here are ignored because the when has no else branch.
     */
    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        when (event.type) {
            CallLogListPresenter.Events.DATA_SET_CHANGED -> handleDataSetChanged()
            CallLogListPresenter.Events.DATA_SET_EXPANDED -> {
                // The cast to Pair is unchecked for the element types; both values are handed to
                // the adapter unchanged as its two arguments.
                val sectionRange = event.data as Pair<Int, Int>
                mAdapter.notifyDataInserted(sectionRange.first, sectionRange.second)
            }
            CallLogListPresenter.Events.DATA_SET_COLLAPSED -> {
                val sectionRange = event.data as Pair<Int, Int>
                mAdapter.notifyDataRemoved(sectionRange.first, sectionRange.second)
            }
            // A single row position is refreshed rather than the whole list, so the empty view and
            // menu are not re-evaluated.
            CallLogListPresenter.Events.DATA_SET_UPDATED -> mAdapter.notifyDataChanged(event.data as Int)
            CallLogListPresenter.Events.SHOW_MESSAGE_LONG -> toastLong(event.data as String)
            CallLogListPresenter.Events.SHOW_CALL_REMINDER -> showCallReminderDialog(event.data as String)
            CallLogListPresenter.Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION -> showDeleteCallRecordConfirmationDialog(event.data as Int)
            CallLogListPresenter.Events.SHOW_CONFERENCE_CALL_CONFIRMATION -> showConferenceCallConfirmationDialog(event.data as Int)
            CallLogListPresenter.Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION -> showHostedConferenceCallConfirmationDialog(event.data as Int)
            CallLogListPresenter.Events.SHOW_WEB_VIEW -> showWebViewActivity(event.data as String)
            // The bundle becomes the dialog's arguments and is passed straight into the hosted
            // action-picker screen.
            CallLogListPresenter.Events.SHOW_PHONE_NUMBER_ACTION_PICKER -> showPhoneNumberActionPicker(event.data as Bundle)
            CallLogListPresenter.Events.SHOW_CONTACT_PICKER -> showContactPickerScreen(event.data as Int)
            CallLogListPresenter.Events.SHOW_CONTACT_EDIT -> showContactEditScreen(event.data as Bundle)
            CallLogListPresenter.Events.SHOW_CONTACT_DETAILS -> showContactDetailsScreen(event.data as Bundle)
            CallLogListPresenter.Events.SHOW_BUDDY_DETAILS -> showBuddyDetailsScreen(event.data as Bundle)
            CallLogListPresenter.Events.SHOW_CONVERSATION -> showConversationScreen(event.data as Bundle)
        }
    }

    /**
     * Items start from the menu resource and are removed when the presenter disables them. Because
     * handleDataSetChanged calls invalidateMenu, the menu is refreshed after each full data
     * change.
     */
    override fun updateMenuItems(menu: android.view.Menu, tag: String?) {
        super.updateMenuItems(menu, tag)
        if (!presenter.isMenuDeleteAllEnabled) { menu.removeItem(R.id.call_log_list_delete_all) }
        if (!presenter.isMenuDeleteMissedEnabled) { menu.removeItem(R.id.call_log_list_delete_missed) }
        if (!presenter.isMenuDeleteConferenceEnabled) { menu.removeItem(R.id.call_log_list_delete_conference) }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // result becomes true only for the three delete ids, so the short-circuit skips super for
        // them and other ids fall through to the base handler.
        var result = false
        when (menuItem.itemId) {
            R.id.call_log_list_delete_all -> { result = true; presenter.onMenuDeleteAll() }
            R.id.call_log_list_delete_missed -> { result = true; presenter.onMenuDeleteMissed() }
            R.id.call_log_list_delete_conference -> { result = true; presenter.onMenuDeleteConference() }
        }
        return result || super.onMenuItemClick(menuItem)
    }

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Identity comparison works because EScreenList values are enum singletons; messages from
        // other senders only get the base handling.
        if (sender === EScreenList.CONTACT_PICKER) {
            // Uses the same key string under which showContactPickerScreen stored the row
            // position; -1 if it is absent.
            val itemPosition = message.getInt("KEY_ITEM_POSITION", -1)
            // Only the first selected id is used, matching the limit of one set when the picker
            // was opened; a missing list yields an empty string.
            val contactId = message.getStringArrayList("contacts_ids")?.get(0) ?: ""

            // The presenter is called only when both a row position and a contact id came back.
            if (itemPosition != -1 && contactId.isNotEmpty()) {
                presenter.onContactForUpdateSelected(contactId, itemPosition)
            }
        }
    }

    /**
     * Dialog ids arrive from showDialog together with the args bundle that was built by the
     * matching show method; unknown ids go to the base class.
     */
    protected override fun createDialog(dialogId: Int, args: Bundle?): Dialog? {
        return when (dialogId) {
            // The neutral button has no listener, so it only dismisses the dialog; a null args
            // gives a null message.
            DIALOG_CALL_REMINDER -> AlertDialog.Builder(activity)
                    .setTitle(R.string.tCallReminder)
                    .setMessage(args?.getString(KEY_CALL_REMINDER_MESSAGE))
                    .setNeutralButton(R.string.tOk, null)
                    .setCancelable(true)
                    .create()
            // Bundle.getInt returns 0 for a missing key, so -1 reaches the presenter only when
            // args itself is null.
            DIALOG_CONFERENCE_CALL_CONFIRMATION -> AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(R.string.tCollab_AnotherConferencePositive, { _, _ ->
                        presenter.onConferenceCallConfirmed(args?.getInt(KEY_ITEM_POSITION) ?: -1)
                    })
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                    .setCancelable(true)
                    .create()
            // Same confirmation texts as the conference dialog, but confirming routes to the
            // hosted-conference handler.
            DIALOG_HOSTED_CONFERENCE_CALL_CONFIRMATION -> AlertDialog.Builder(activity)
                    .setTitle(R.string.tCollab_AnotherConferenceTitle)
                    .setMessage(R.string.tCollab_AnotherConferenceText)
                    .setPositiveButton(R.string.tCollab_AnotherConferencePositive, { _, _ ->
                        presenter.onHostedConferenceCallConfirmed(args?.getInt(KEY_ITEM_POSITION) ?:-1)
                    })
                    .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                    .setCancelable(true)
                    .create()
            // Confirming passes the stored row position back; No has no listener and only
            // dismisses the dialog.
            DIALOG_DELETE_CALL_RECORD_CONFIRMATION -> AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureToDeleteCallRecording)
                    .setPositiveButton(R.string.tYes, { _, _ ->
                        presenter.onDeleteCallRecordConfirmed(args?.getInt(KEY_ITEM_POSITION) ?: -1)
                    })
                    .setNegativeButton(R.string.tNo, null)
                    .setCancelable(true)
                    .create()
            // Shows the phone action selection screen as a bottom sheet, with the event's bundle
            // passed through as the screen's input.
            DIALOG_PHONE_NUMBER_ACTION_PICKER -> ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(args)
                    .build()
            // These three dialogs back the tablet branch of goTo; the style value is passed
            // through to the dialog builder unchanged.
            DIALOG_CONTACT_DETAILS -> createScreenHolderDialog(EScreenList.CONTACT_DISPLAY, 6, args)
            DIALOG_BUDDY_DETAILS -> createScreenHolderDialog(EScreenList.BUDDY_DISPLAY, 6, args)
            DIALOG_CONTACT_EDIT -> createScreenHolderDialog(EScreenList.CONTACT_EDIT, 4, args)
            else -> super.createDialog(dialogId, args)
        }
    }

    /**
     * Wraps a full screen inside a dialog with its title hidden, so the hosted screen supplies its
     * own header.
     */
    private fun createScreenHolderDialog(screen: EScreenList,
                                         style: Int,
                                         bundle: Bundle?): Dialog {
        return ScreenHolderDialog.builder(activity)
                .screen(screen)
                .style(style)
                .showTitle(false)
                .bundle(bundle)
                .build()
    }

    /**
     * Full refresh: the whole adapter is notified, then visibility is chosen by item count. For
     * example, a count of 0 shows the empty text and removes the list from layout. A count of 5
     * does the reverse.
     */
    private fun handleDataSetChanged() {
        mAdapter.notifyDataChanged()
        if (presenter.getItemsCount() == 0) {
            mEmptyView.setVisible()
            mRecyclerView.setGone()
        } else {
            mEmptyView.setGone()
            mRecyclerView.setVisible()
        }
        // The delete menu items depend on the data, so the menu is invalidated after every full
        // change.
        invalidateMenu()
    }

    /**
     * Returns true when WRITE_CONTACTS is already granted. Otherwise it starts a request with a
     * rationale string and returns false. The caller then skips its action, and
     * onRequestPermissionsResult resumes it under the given request code.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int) = if (
            checkPermission(Manifest.permission.WRITE_CONTACTS)) {
        true
    } else {
        requestPermission(Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts))
        false
    }

    private fun showCallReminderDialog(message: String) {
        // Each show method packs its single value into a bundle and lets createDialog read it back
        // by the same key.
        val args = Bundle(1)
        args.putString(KEY_CALL_REMINDER_MESSAGE, message)
        showDialog(DIALOG_CALL_REMINDER, args)
    }

    private fun showDeleteCallRecordConfirmationDialog(itemPosition: Int) {
        val args = Bundle(1)
        args.putInt(KEY_ITEM_POSITION, itemPosition)
        showDialog(DIALOG_DELETE_CALL_RECORD_CONFIRMATION, args)
    }

    private fun showConferenceCallConfirmationDialog(itemPosition: Int) {
        val args = Bundle(1)
        args.putInt(KEY_ITEM_POSITION, itemPosition)
        showDialog(DIALOG_CONFERENCE_CALL_CONFIRMATION, args)
    }

    private fun showHostedConferenceCallConfirmationDialog(itemPosition: Int) {
        val args = Bundle(1)
        args.putInt(KEY_ITEM_POSITION, itemPosition)
        showDialog(DIALOG_HOSTED_CONFERENCE_CALL_CONFIRMATION, args)
    }

    private fun showWebViewActivity(url: String) {
        // The URL is opened with ACTION_VIEW only if AndroidUtils.canHandleIntent accepts the
        // intent for this activity; otherwise nothing happens.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (AndroidUtils.canHandleIntent(intent, activity)) {
            activity.startActivity(intent)
        }
    }

    private fun showPhoneNumberActionPicker(args: Bundle?) =
            showDialog(DIALOG_PHONE_NUMBER_ACTION_PICKER, args)

    /**
     * The row position travels with the picker's arguments; onNewMessage handles messages from the
     * contact picker by reading the same position key.
     */
    private fun showContactPickerScreen(itemPosition: Int) {
        val args = Bundle(2)
        args.putInt(KEY_ITEM_POSITION, itemPosition)
        // allow picking a single contact only
        args.putInt("max", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, REQUEST_CONTACT_PICKER, args)
    }

    private fun showContactEditScreen(args: Bundle?) {
        goTo(EScreenList.CONTACT_EDIT, DIALOG_CONTACT_EDIT, args)
    }

    private fun showContactDetailsScreen(args: Bundle?) {
        goTo(EScreenList.CONTACT_DISPLAY, DIALOG_CONTACT_DETAILS, args)
    }

    private fun showBuddyDetailsScreen(args: Bundle?) {
        goTo(EScreenList.BUDDY_DISPLAY, DIALOG_BUDDY_DETAILS, args)
    }

    private fun showConversationScreen(args: Bundle?) {
        // Unlike goTo, the conversation is always opened by navigation, even in tablet mode.
        mCoordinator.flow(args).goTo(EScreenList.CONVERSATION)
    }

    // Tablets show the screen in a dialog, phones navigate to it
    private fun goTo(screen: EScreenList, dialogId: Int, args: Bundle?) {
        // Tablet mode shows the screen in one of the dialogs built in createDialog; otherwise the
        // coordinator navigates with the same args.
        if (isInTabletMode) {
            showDialog(dialogId, args)
        } else {
            mCoordinator.flow(args).goTo(screen)
        }
    }

    /**
     * Builds the long-press menu for one row. The position is stored first so the item listener,
     * which receives only a MenuItem, knows which row to act on. The listener field is read only
     * when the lambda runs, after both properties are initialized, even though it is declared
     * further down. Items added with ContextMenu.NONE order appear in the order they are added.
     */
    private val mOnCreateContextMenuListener =
            { menu: ContextMenu, _: View, _: ContextMenu.ContextMenuInfo?, position: Int ->

                mLastClickedItemPosition = position
                menu.setHeaderTitle(presenter.getContextMenuTitle(position))

                if (presenter.isMenuOnlyConferenceRelatedActionsAllowed(position)) {

                    // Conference-only rows get at most four entries: conference call, hosted
                    // conference call, delete and delete recording.
                    if (presenter.isMenuConferenceCallEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_CONFERENCE_CALL
                                , ContextMenu.NONE
                                , R.string.comm_log_vccs_call)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuHostedConferenceCallEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_HOSTED_CONFERENCE_CALL
                                , ContextMenu.NONE
                                , R.string.tCollab_CreateNewConferenceAgain)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    // Delete depends on a presenter property rather than on the row position.
                    if (presenter.isMenuDeleteEnabled) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_DELETE
                                , ContextMenu.NONE
                                , R.string.tDelete)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuDeleteCallRecordEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_DELETE_CALL_RECORD
                                , ContextMenu.NONE
                                , R.string.tDeleteCallRecording)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                } else {

                    // Regular rows list delete first, followed by up to ten further entries, each
                    // shown only when the presenter allows it for this position.
                    if (presenter.isMenuDeleteEnabled) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_DELETE
                                , ContextMenu.NONE
                                , R.string.tDelete)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuCallEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_CALL
                                , ContextMenu.NONE
                                , R.string.callLog)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    // Adding, viewing or updating a contact needs WRITE_CONTACTS; the click
                    // listener checks it before calling the presenter.
                    if (presenter.isMenuAddContactEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_ADD_CONTACT
                                , ContextMenu.NONE
                                , R.string.addLogToContacts)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuViewContactEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_VIEW_CONTACT
                                , ContextMenu.NONE
                                , R.string.viewLogContactDetails)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    // If the permission has to be requested first, the grant path opens the
                    // contact picker directly instead of calling onMenuUpdateContact.
                    if (presenter.isMenuUpdateContactEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_UPDATE_CONTACT
                                , ContextMenu.NONE
                                , R.string.updateExistingLogContactDetails)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuDeleteCallRecordEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_DELETE_CALL_RECORD
                                , ContextMenu.NONE
                                , R.string.tDeleteCallRecording)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuSendSmsEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_SEND_SMS
                                , ContextMenu.NONE
                                , R.string.tSendSms)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuSendImEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_SEND_IM
                                , ContextMenu.NONE
                                , R.string.tBuddySendIM)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuVideoCallEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_VIDEO_CALL
                                , ContextMenu.NONE
                                , R.string.videoCallLog)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuTransferCallEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_TRANSFER_CALL
                                , ContextMenu.NONE
                                , R.string.callTransferLog)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }

                    if (presenter.isMenuPrefixCallEnabled(position)) {
                        val item = menu.add(
                                ContextMenu.NONE
                                , CONTEXT_MENU_ITEM_PREFIX_CALL
                                , ContextMenu.NONE
                                , R.string.tPrefixCall)
                        item.setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                    }
                }
            }

    /**
     * Maps context-menu item ids to presenter calls using the stored row position. It returns
     * false only for unknown ids. Contact actions waiting on a permission request still return
     * true, since the click was consumed.
     */
    private var mOnContextMenuItemClickListener = object : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                CONTEXT_MENU_ITEM_DELETE -> presenter.onMenuDelete(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_CONFERENCE_CALL -> presenter.onMenuConferenceCall(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_HOSTED_CONFERENCE_CALL -> presenter.onMenuHostedConferenceCall(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_CALL -> presenter.onMenuCall(mLastClickedItemPosition)
                // When the permission is missing, the request is sent with REQUEST_ADD_CONTACT and
                // the action is resumed in onRequestPermissionsResult.
                CONTEXT_MENU_ITEM_ADD_CONTACT -> if (checkOrRequestContactsPermission(REQUEST_ADD_CONTACT)) {
                    presenter.onMenuAddContact(mLastClickedItemPosition)
                }
                CONTEXT_MENU_ITEM_VIEW_CONTACT -> if (checkOrRequestContactsPermission(REQUEST_VIEW_CONTACT)) {
                    presenter.onMenuViewContact(mLastClickedItemPosition)
                }
                CONTEXT_MENU_ITEM_UPDATE_CONTACT -> if (checkOrRequestContactsPermission(REQUEST_UPDATE_CONTACT)) {
                    presenter.onMenuUpdateContact(mLastClickedItemPosition)
                }
                CONTEXT_MENU_ITEM_DELETE_CALL_RECORD -> presenter.onMenuDeleteCallRecord(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_SEND_SMS -> presenter.onMenuSendSms(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_SEND_IM -> presenter.onMenuSendIm(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_VIDEO_CALL -> presenter.onMenuVideoCall(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_TRANSFER_CALL -> presenter.onMenuTransferCall(mLastClickedItemPosition)
                CONTEXT_MENU_ITEM_PREFIX_CALL -> presenter.onMenuPrefixCall(mLastClickedItemPosition)
                else -> return false
            }
            return true
        }
    }

    // Resumes the contact action that was waiting for the contacts permission
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A cancelled request delivers an empty grant array, and -1 means no row was ever pressed;
        // in both cases nothing is resumed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size == 0 || mLastClickedItemPosition == -1) {
            return
        }
        // Only WRITE_CONTACTS is ever requested, so the first grant result decides whether to
        // continue.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQUEST_ADD_CONTACT -> presenter.onMenuAddContact(mLastClickedItemPosition)
                REQUEST_VIEW_CONTACT -> presenter.onMenuViewContact(mLastClickedItemPosition)
                // The update flow resumes by opening the single-contact picker for the stored row.
                REQUEST_UPDATE_CONTACT -> showContactPickerScreen(mLastClickedItemPosition)
            }
        }
    }

    companion object {
        /**
         * The contact-picker branch of onNewMessage reads the same literal, so renaming this value
         * breaks that lookup.
         */
        private const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"
        private const val KEY_CALL_REMINDER_MESSAGE = "KEY_CALL_REMINDER_MESSAGE"

        /**
         * Dialog ids only need to be distinct from each other and from the base class's ids;
         * showDialog and createDialog must use the same constant.
         */
        private const val DIALOG_CALL_REMINDER = 3300
        private const val DIALOG_CONFERENCE_CALL_CONFIRMATION = 3304
        private const val DIALOG_HOSTED_CONFERENCE_CALL_CONFIRMATION = 3303
        private const val DIALOG_CONTACT_EDIT = 3307
        private const val DIALOG_CONTACT_DETAILS = 3305
        private const val DIALOG_BUDDY_DETAILS = 3306
        private const val DIALOG_PHONE_NUMBER_ACTION_PICKER = 3308
        private const val DIALOG_DELETE_CALL_RECORD_CONFIRMATION = 3302

        /**
         * The context menu's item ids must be unique within the menu, because the click listener
         * tells entries apart only by these values.
         */
        private const val CONTEXT_MENU_ITEM_DELETE = 1
        private const val CONTEXT_MENU_ITEM_CALL = 2
        private const val CONTEXT_MENU_ITEM_ADD_CONTACT = 3
        private const val CONTEXT_MENU_ITEM_VIEW_CONTACT = 4
        private const val CONTEXT_MENU_ITEM_UPDATE_CONTACT = 5
        private const val CONTEXT_MENU_ITEM_DELETE_CALL_RECORD = 6
        private const val CONTEXT_MENU_ITEM_SEND_SMS = 7
        private const val CONTEXT_MENU_ITEM_SEND_IM = 8
        private const val CONTEXT_MENU_ITEM_VIDEO_CALL = 10
        private const val CONTEXT_MENU_ITEM_TRANSFER_CALL = 11
        private const val CONTEXT_MENU_ITEM_PREFIX_CALL = 12
        private const val CONTEXT_MENU_ITEM_CONFERENCE_CALL = 13
        private const val CONTEXT_MENU_ITEM_HOSTED_CONFERENCE_CALL = 14

        /**
         * Permission request codes name the contact action to resume after the grant;
         * REQUEST_CONTACT_PICKER is the separate code passed to showScreenForResult.
         */
        private const val REQUEST_ADD_CONTACT = 114
        private const val REQUEST_UPDATE_CONTACT = 115
        private const val REQUEST_VIEW_CONTACT = 116
        private const val REQUEST_CONTACT_PICKER = 4
    }
}
