/*
 * Form screen for creating a chat room, whose injected widgets forward edits to
 * ChatRoomConfPresenter, which holds the draft. onCreate subscribes to the presenter, wires the
 * private/public switch and the text watchers, and restores type, name and invited members from
 * the saved bundle, which onSaveState fills. Member selection opens the members picker, shown as a
 * dialog by createDialogForResult, and its result comes back through onNewMessage. Presenter
 * events return through onPresenterEvent, which shows name errors, updates the initials or moves
 * on to the conversation screen.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomConfPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList.CHAT_ROOMS_MEMBERS_PICKER_SCREEN
import com.lanvino.voip.ui.main.misc.EScreenList.CONVERSATION
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen

/**
 * Calls cb with the whole text after every change. Android also fires this for programmatic
 * setText, so restoring or refreshing a field reaches the presenter as well.
 */
fun EditText.afterChange(cb: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) { cb.invoke(s.toString()) }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {  }
    })
}

@Layout(R.layout.chat_room_conf)
@Menu(R.menu.edit_menu)
class ChatRoomConfScreen<Presenter : ChatRoomConfPresenter> : AbstractScreen<Presenter>() {
    @Inject(R.id.chat_room_conf_initials)
    private lateinit var initials: TextView

    @Inject(R.id.chat_room_conf_type)
    private lateinit var typeSwitch: Switch

    @Inject(R.id.chat_room_conf_type_desc)
    private lateinit var typeDescription: TextView

    @Inject(R.id.chat_room_conf_name_container)
    private lateinit var nameContainer: TextInputLayout

    @Inject(R.id.chat_room_conf_name)
    private lateinit var name: EditText

    @Inject(R.id.chat_room_conf_passcode_container)
    private lateinit var passwordContainer: TextInputLayout

    @Inject(R.id.chat_room_conf_passcode)
    private lateinit var password: EditText

    @Inject(R.id.chat_room_conf_description_container)
    private lateinit var descriptionContainer: TextInputLayout

    @Inject(R.id.chat_room_conf_description)
    private lateinit var description: EditText

    @Inject(R.id.chat_room_conf_owners)
    private lateinit var owners: EditText

    @Inject(R.id.chat_room_conf_members)
    private lateinit var members: EditText

    @Clickable
    @Inject(R.id.chat_room_conf_owners_add)
    private lateinit var addOwners: ImageButton

    /**
     * Clicks on this button reach onClick, which opens the members picker.
     */
    @Clickable
    @Inject(R.id.chat_room_conf_members_add)
    private lateinit var addMembers: ImageButton

    @Inject(R.id.chat_room_conf_owners_container)
    private lateinit var ownersContainer: TextInputLayout

    @Inject(R.id.chat_room_conf_members_container)
    private lateinit var membersContainer: TextInputLayout

    override fun getTitle(): String? = presenter.title

    override fun onCreate(stateBundle: Bundle?) {
        super.onCreate(stateBundle)

        // Member controls stay disabled until the switch is turned on (private); the listener
        // below toggles them.
        addMembers.isEnabled = false
        membersContainer.isEnabled = false
        // Subscribing first lets the UPDATE_INITIALS events raised while restoring the name below
        // reach onPresenterEvent.
        presenter.subscribe(this)

        // Only private rooms can invite members; switching to public clears the invitations
        typeSwitch.setOnCheckedChangeListener { _, isChecked ->
            updateType()

            // Turning the room public passes an empty list, which clears all invitations, and the
            // members field is redrawn to match.
            if (!isChecked) {
                addMembers.isEnabled = false
                presenter.invitedMembersUpdated(ArrayList())
                members.setText(presenter.membersText)
                membersContainer.isEnabled = false
            } else {
                addMembers.isEnabled = true
                membersContainer.isEnabled = true
            }
        }

        name.afterChange { presenter.updateName(it.toString()) }
        description.afterChange { presenter.updateDescription(it) }

        // Type is restored before members, so the switch listener has already enabled the member
        // controls for a private room.
        stateBundle?.run {
            if (containsKey(TYPE_KEY)) {
                typeSwitch.isChecked = getBoolean(TYPE_KEY)
            }
            if (containsKey(NAME_KEY)) {
                name.setText(getString(NAME_KEY, ""))
            }
            if (containsKey(MEMBERS_KEY)) {
                // Members were saved as serialized keys; they are parsed back into buddy keys and
                // rerun through invitedMembersUpdated, which also recomputes accountId.
                val participantsSet = ParticipantsSet(getString(MEMBERS_KEY))
                val invitedMembers = participantsSet.map { it.buddyKey }

                presenter.invitedMembersUpdated(invitedMembers)
                members.setText(presenter.membersText)
            }
        }

    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // Stops event delivery before the presenter is destroyed.
        presenter.unsubscribe()
        destroyPresenter()
    }

    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.run {
            // The type is stored as a boolean: true when the presenter's privateRoom value is 1.
            putBoolean(TYPE_KEY, presenter.type == 1)
            putString(NAME_KEY, presenter.nameText)
            putString(MEMBERS_KEY, presenter.invitedMembers)
        }
        super.onSaveState(stateBundle)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes every field from the presenter's draft; setting the name text also fires
        // afterChange and updateName again.
        owners.setText(presenter.ownersText)
        members.setText(presenter.membersText)
        name.setText(presenter.nameText)

        val n = presenter.nameText

        if (n != name.text.toString()) {
            name.setText(presenter.nameText)
        }

        // Shows "#" when the name is empty.
        initials.setText(presenter.initials)
    }
    /**
     * Keeps the presenter's privateRoom value (1 or 0) and the switch's label and description in
     * step with the switch.
     */
    private fun updateType() {
        if (typeSwitch.isChecked) {
            presenter.setPrivate(1)
            typeSwitch.text = getString(R.string.tPrivate)
            typeDescription.text = getString(R.string.tPrivateRoomDescription)
        } else {
            presenter.setPrivate(0)
            typeSwitch.text = getString(R.string.tPublic)
            typeDescription.text = getString(R.string.tPublicRoomDescription)
        }
    }
    override fun onMenuItemClick(item: MenuItem?) : Boolean {
        when(item?.itemId) {
            // Save only validates and requests creation. On failure an error event marks the name
            // field; on success navigation waits for the repository to report the new room.
            R.id.mi_edit_save -> {
                presenter.handleCreateRoom()
            }
            R.id.mi_edit_discard -> {
                // Discard leaves without creating anything.
                coordinator.flow().goBack()
            }
        }
        return super.onMenuItemClick(item)
    }
    override fun onClick(view: View) {
        if (view.id == R.id.chat_room_conf_members_add) {
            val b = Bundle()
            // The current active members are passed to the picker under FIXED_MEMBERS.
            val fixedMembers = ArrayList(presenter.activeMembers)

            b.putStringArrayList(ChatRoomMembersPickerScreen.FIXED_MEMBERS, fixedMembers)
            val imBuddies = Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP, IBuddyCtrlEvents.EBuddyGroupType.ALL, IBuddyCtrlEvents.EBuddyFilterType.ALL)
            // Preselects XMPP buddies whose imAddress is among the invited remote addresses,
            // passing their unique identifiers under "initially_selected_ids".
            imBuddies.filter{ presenter.tentativeMembers.contains(it.imAddress)}.map { it.uniqueIdentifier }.toTypedArray().let { b.putStringArray("initially_selected_ids", it) }

            showScreenForResult(CHAT_ROOMS_MEMBERS_PICKER_SCREEN, b)
        }

        super.onClick(view)
    }

    @MainThread
    override fun onNewMessage(bundle: Bundle, sender: IScreenEnum) {
        super.onNewMessage(bundle, sender)
        val screen = sender
        when (screen) {
            CHAT_ROOMS_MEMBERS_PICKER_SCREEN -> {
                // The picker's chosen ids replace the invitations as a whole, and the members
                // field is then redrawn.
                val ids = bundle.getStringArrayList(ChatRoomMembersPickerScreen.CHOSEN_BUDDY_IDS)
                presenter.invitedMembersUpdated(ids!!)
                members.setText(presenter.membersText)
            }
            else -> {}
        }
    }

    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        // Each presenter event maps to one UI reaction below.
        val events = event.type as Events
        Log.d(TAG, "OnPresenterEvent " + events.name)
        when (events) {
            Events.GO_TO_CHAT_SCREEN -> {
                // The bundle carries the new room's id under "CHAT_ROOM".
                coordinator.flow().withBundle(event.data as Bundle).goTo(CONVERSATION)
            }
            Events.INVALIDATE_MENU -> {
                throw NotImplementedError()
            }
            Events.UPDATE_INITIALS -> {
                initials.text = event.data as String
            }
            Events.ROOM_NAME_TOO_LONG -> {
                // The length placed in the message is 22, the same value as MAX_ROOM_NAME_SIZE.
                nameContainer.error = getString(R.string.tChatRoomNameTooLong, 22)
            }
            Events.ROOM_NAME_DUPLICATED -> {
                nameContainer.error = getString(R.string.tChatRoomNameDuplicated)
            }
            Events.ROOM_NAME_EMPTY -> {
                nameContainer.error = getString(R.string.tChatRoomEmptyError)
            }
        }
    }

    /**
     * On phones the picker opens as a dialog with style 4. On tablets it opens as a popup anchored
     * to a toolbar view, with its arrow and background tinted in the presenter's toolbar color.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        if (whichScreen === CHAT_ROOMS_MEMBERS_PICKER_SCREEN) {
            var popup = isInTabletMode()
            if (popup.not()) {
                return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
            val coloring = Coloring.get()
            val toolbarColor = coloring.decodeColor(presenter.toolbarColor)
            val anchor = toolbar!!.findViewById<View>(R.id.conversation_list_new)

            return ScreenHolderDialog.builder(activity).screen(whichScreen).anchorView(anchor).gravity(Gravity.BOTTOM).arrowColor(toolbarColor).backgroundColor(toolbarColor).bundle(data).build()
        }
        return super.createDialogForResult(whichScreen, data)
    }

    override fun getPresenterClass(): Class<Presenter> {
        // Tells the framework which presenter class to create for this screen.
        return ChatRoomConfPresenter::class.java as Class<Presenter>
    }

    companion object {
        /**
         * Keys under which onSaveState stores, and onCreate restores, the room type, name and
         * invited members.
         */
        private const val TYPE_KEY = "TYPE"
        private const val NAME_KEY = "NAME"
        private const val MEMBERS_KEY = "MEMBERS"

        private const val TAG = "ChatRoomConfScreen"
    }

}
