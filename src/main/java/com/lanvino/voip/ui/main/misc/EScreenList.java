package com.lanvino.voip.ui.main.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The screens of the main activity and the screens they open. Each names its screen class, found
 * by name as ModuleClassFinder finds the app's classes, so the list does not hold every area's
 * screens in the build at once; a screen missing from the build fails when it is opened. A brand's
 * screen for a constant is named with the settings that select it (any one on), read when the class is looked up.
 */
public enum EScreenList implements IScreenEnum {
    // tabs of the main activity
    CONTACT_LIST("com.lanvino.voip.ui.main.contacts.V2ContactListScreen",
            "com.lanvino.voip.ui.main.contacts.ContactsListScreen", ESetting.FeatureX, ESetting.BroadWorksEnabled),
    CALL_LOG("com.lanvino.voip.ui.main.calllog.refactoring.CallLogListScreen"),
    CONVERSATION_LIST("com.lanvino.voip.ui.main.im.ConversationListScreen"),

    // start-up outcomes of VerificationUtils.checkCrashes besides the tabs
    NO_ACCOUNTS("com.lanvino.voip.ui.main.misc.StartNoticeScreen"),
    CRASH_REPORT("com.lanvino.voip.ui.main.misc.StartNoticeScreen"),
    NOT_LICENSED("com.lanvino.voip.ui.main.misc.StartNoticeScreen"),

    // messaging
    CONVERSATION("com.lanvino.voip.ui.main.im.ConvScreen", "com.lanvino.voip.ui.main.im.GenbandConvScreen", ESetting.FeatureGenband),
    CHAT_ROOM_CONF_SCREEN("com.lanvino.voip.ui.main.im.chatroom.ChatRoomConfScreen"),
    CHAT_ROOM_MEMBERS_SCREEN("com.lanvino.voip.ui.main.im.chatroom.ChatRoomMembersScreen"),
    JOIN_CHAT_ROOM_SCREEN("com.lanvino.voip.ui.main.im.chatroom.JoinRoomScreen"),

    CANNED_IM("com.lanvino.voip.ui.main.im.CannedImScreen"),
    GALLERY("com.lanvino.voip.ui.main.im.GalleryScreen"),
    FILE_PICKER("com.lanvino.voip.ui.main.im.FilePickerScreen"),
    PRESENCE_CHANGE("com.lanvino.voip.ui.main.im.PresenceChangeScreen"),

    // contacts
    XMPP_BUDDY_ADD("com.lanvino.voip.ui.main.contacts.AddXmppBuddyScreen"),
    CONTACT_EDIT("com.lanvino.voip.ui.main.contacts.ContactEditScreen"),
    CONTACT_DISPLAY("com.lanvino.voip.ui.main.contacts.ContactDisplayScreen"),
    BUDDY_DISPLAY("com.lanvino.voip.ui.main.contacts.BuddyDisplayScreen"),
    PHONE_ACTION_SELECT("com.lanvino.voip.ui.main.contacts.PhoneActionSelectScreen"),

    // pickers
    SMS_PICKER("com.lanvino.voip.ui.shared.pickers.SmsPickerScreen"),
    BUDDY_PICKER("com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen"),
    CONTACT_PICKER("com.lanvino.voip.ui.shared.pickers.ContactPickerScreen"),
    CHAT_ROOMS_MEMBERS_PICKER_SCREEN("com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerScreen"),
    ACCOUNT_SELECT("com.lanvino.voip.ui.shared.pickers.AccountSelectScreen");

    private final String mScreenClassName;
    private final String mBrandScreenClassName;
    private final ESetting[] mBrands;

    EScreenList(String screenClassName) {
        this(screenClassName, null);
    }

    EScreenList(String screenClassName, String brandScreenClassName, ESetting... brands) {
        mScreenClassName = screenClassName;
        mBrandScreenClassName = brandScreenClassName;
        mBrands = brands;
    }

    private String className() {
        for (ESetting brand : mBrands) {
            if (!Controllers.isDestroyed() && Controllers.get().settings.getBool(brand)) {
                return mBrandScreenClassName;
            }
        }
        return mScreenClassName;
    }

    @NonNull
    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        String name = className();
        try {
            return Class.forName(name).asSubclass(AbstractScreen.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Screen class missing: " + name, e);
        }
    }
}
