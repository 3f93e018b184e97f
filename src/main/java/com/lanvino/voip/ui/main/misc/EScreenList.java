package com.lanvino.voip.ui.main.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The screens of the main activity and the screens they open. Each names its screen class, found
 * by name as ModuleClassFinder finds the app's classes, so the list does not hold every area's
 * screens in the build at once; a screen missing from the build fails when it is opened. A constant may name a
 * brand's screen class too, shown instead while any of the brand's settings is on.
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
    CONVERSATION("com.lanvino.voip.ui.main.im.ConvScreen"),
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
    private final ESetting[] mBrandSettings;

    EScreenList(String screenClassName) {
        this(screenClassName, null);
    }

    EScreenList(String screenClassName, String brandScreenClassName, ESetting... brandSettings) {
        mScreenClassName = screenClassName;
        mBrandScreenClassName = brandScreenClassName;
        mBrandSettings = brandSettings;
    }

    private String className() {
        for (ESetting brand : mBrandSettings) {
            if (Controllers.get().settings.getBool(brand)) {
                return mBrandScreenClassName;
            }
        }
        return mScreenClassName;
    }

    @NonNull
    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        String className = className();
        try {
            return Class.forName(className).asSubclass(AbstractScreen.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Screen class missing: " + className, e);
        }
    }
}
