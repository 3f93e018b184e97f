/*
 * Supplies the data behind the chat room members list. Construction builds a data provider from
 * the buddy controller and the saved contact sort order, and loads the title. init then gives the
 * provider an ordered set of buddy keys under the account looked up as "acc_0". Search text goes
 * straight to the provider's filter. The screen reads settings, dataProvider and adapterState
 * after init, so init must run before the adapter is built.
 */
package com.lanvino.voip.ui.main.im.chatroom

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

import io.reactivex.disposables.CompositeDisposable

class ChatRoomMembersPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        BZZZ;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    val settings: Settings
        get() = Settings.get(context)

    var disposable: CompositeDisposable = CompositeDisposable()
    val dataProvider: ChatRoomMembersDataProvider
    var title: String
    var adapterState = ChatRoomMembersAdapter.State()

    var mChatRoomId = -1L

    init {
        val buddyCtrl = Controllers.get().buddy
        // The sort order is read once, at construction, so a later change to the setting does not
        // reach this provider.
        val sortBy = ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder))
        dataProvider = ChatRoomMembersDataProvider(buddyCtrl, sortBy)
        title = getString(R.string.tChatRoomMembers)
    }

    fun init(chatRoomId: Long) {
        // Members are a fixed set of test buddies on the first account
        val accs = Controllers.get().accounts
        val me = ImpsUtils.getUserAtDomainForAccount(accs.getAccount("acc_0"))
        // A LinkedHashSet keeps the insertion order (member3, member1, member5) and drops any
        // repeated key.
        val buddyKeys = LinkedHashSet<String>()
        buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, me, "member3@203.0.113.5"))
        buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, me, "member1@203.0.113.5"))
        buddyKeys.add(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, me, "member5@203.0.113.5"))
        // A repeat call for the same room keeps the current adapter state. Only a different id,
        // including the first call after the -1 start value, replaces it with a fresh State.
        if (mChatRoomId != chatRoomId) {
            adapterState = ChatRoomMembersAdapter.State()
            mChatRoomId = chatRoomId
        }
        dataProvider.setBuddyKeys(buddyKeys)
    }

    fun filterBy(searchString: String?) {
        dataProvider.filter(searchString)
    }

    fun sendMessageTo(buddy: Buddy) {
    }

    fun removeFromChatRoom(buddy: Buddy) {
    }
}
