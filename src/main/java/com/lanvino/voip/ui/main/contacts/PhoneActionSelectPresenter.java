/*
 * Builds the ordered list of call actions for one number and, when the user picks an entry, places
 * that kind of call through the phone controller. setConfiguration must run first. It fills two
 * lists in step: the labels the data provider hands to the list, and the string ids that
 * onActionSelected matches on, so a position means the same action in both.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways to call one number ("KEY_PHONE_NUMBER", a PhoneNumber) from the account "KEY_SELECTED_ACCOUNT" (an id):
 * a call, a video call where the account has video, a prefix call where prefix calling is on.
 */
public class PhoneActionSelectPresenter extends AbstractPresenter {

    /**
     * Display items, one per action, at the same index as the matching string id in mActionNames.
     */
    private final List<IconizedListItem> mActions = new ArrayList<>();
    private final List<Integer> mActionNames = new ArrayList<>();
    private final ISimpleDataProvider<IconizedListItem> mDataProvider = new Actions();
    private String mNumber = "";
    @Nullable
    private String mName;
    @Nullable
    private Account mAccount;

    public void setConfiguration(@Nullable Bundle arguments) {
        // Both lists are emptied even when arguments are null, which leaves no actions. In that
        // case the number, name and account keep their earlier values.
        mActions.clear();
        mActionNames.clear();
        if (arguments == null) {
            return;
        }
        PhoneNumber phone = arguments.getParcelable("KEY_PHONE_NUMBER");
        // A missing PhoneNumber leaves the number empty.
        mNumber = phone != null ? phone.getNumber() : "";
        mName = arguments.getString("KEY_CONTACT_NAME");
        mAccount = mControllers.accounts.getAccount(arguments.getInt("KEY_SELECTED_ACCOUNT", -1));
        // The voice call always comes first. For example, an account with video and with prefix
        // calling off yields [voice, video], so position 1 selects callVideo.
        addAction(R.string.tVoiceCall);
        if (mAccount != null && mControllers.accounts.isVideoEnabled(mAccount)) {
            addAction(R.string.tVideoCallAction);
        }
        if (mControllers.phone.isPrefixCallingEnabled()) {
            addAction(R.string.tPrefixCall);
        }
    }

    private void addAction(int name) {
        mActionNames.add(name);
        // The label is the resolved string and the icon is 0, which is why the screen hides icons.
        mActions.add(new IconizedListItem(getString(name), 0));
    }

    public String getNumber() {
        return mNumber;
    }

    public ISimpleDataProvider<IconizedListItem> getDataProvider() {
        return mDataProvider;
    }

    /** Places the call the action at this position names; returns the phone controller's last error if it failed. */
    @Nullable
    public String onActionSelected(int position) {
        String nickname = mAccount != null ? mAccount.getStr(EAccountSetting.Nickname) : null;
        // A position past the end of the list throws IndexOutOfBoundsException from ArrayList.get.
        int action = mActionNames.get(position);
        boolean called;
        if (action == R.string.tVideoCallAction) {
            called = mControllers.phone.callVideo(mNumber, nickname, mName);
        } else if (action == R.string.tPrefixCall) {
            called = mControllers.phone.prefixCall(mNumber, nickname, mName);
        } else {
            // Any other id, which here can only be the voice action, makes a generic call.
            called = mControllers.phone.call(mNumber, nickname, mName, CallData.ECallType.Generic);
        }
        // Returns null on success, and also on failure when the controller holds no last error, so
        // the caller shows nothing in either case.
        return !called && mControllers.phone.getLastError() != null ? mControllers.phone.getLastError().getDescription() : null;
    }

    private class Actions implements ISimpleDataProvider<IconizedListItem> {
        @Override
        public int getItemsCount() {
            return mActions.size();
        }

        @Override
        public IconizedListItem getItemAt(int position) {
            return mActions.get(position);
        }

        @Override
        public void clean() {
            mActions.clear();
        }
    }
}
