/*
 * Decides which call modes fit the current device and account, and places a call in the chosen
 * mode. setConfiguration stores the number, the account nickname and the contact name.
 * initCallModeList then builds the labels the screen shows through the data provider. call(int)
 * resolves the account again and either places a SIP call or opens the dialer, firing CALL_FAILED
 * when it cannot. The list holds labels only, so the screen has to turn a tapped entry into one of
 * the MODE constants.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The call modes offered for one number: VoIP through the account; circuit switch and single stage dialing over
 * the cellular network (device with telephony); click to call when the Genband account has a mobile number.
 */
public class GenbandCallModePresenter extends AbstractPresenter {

    private static final String TAG = "GenbandCallModePresenter";
    /**
     * These are the values call(int) switches on; any other value is treated as a failed call.
     */
    public static final int MODE_VOIP = 1;
    public static final int MODE_CIRCUIT_SWITCH = 2;
    public static final int MODE_SINGLE_STAGE_DIALING = 100;
    public static final int MODE_CLICK_TO_CALL = 101;

    public enum Events implements IPresenterEventTypeEnum {
        CALL_FAILED;

        @Override
        public IPresenterEventTypeEnum getType() {
            // Each constant is its own type, so a screen can compare event.getType() with
            // CALL_FAILED.
            return this;
        }
    }

    private final List<IconizedListItem> mCallModes = new ArrayList<>();
    private final ISimpleDataProvider<IconizedListItem> mCallModeDataProvider = new CallModes();
    private String mNumber = "";
    private String mAccountNickname;
    private String mDisplayName;

    /** Start arguments: KEY_PHONE_NUMBER, KEY_ACCOUNT_NICKNAME (else the primary account), KEY_CONTACT_NAME. */
    public void setConfiguration(@Nullable Bundle arguments) {
        // Null arguments keep whatever number, nickname and name were set before.
        if (arguments == null) {
            return;
        }
        mNumber = arguments.getString("KEY_PHONE_NUMBER", "");
        mAccountNickname = arguments.getString("KEY_ACCOUNT_NICKNAME");
        mDisplayName = arguments.getString("KEY_CONTACT_NAME");
    }

    @Nullable
    public Account getCurrentAccount() {
        // The primary account is used when the nickname is empty or null, or when no account
        // matches it, and the primary account may itself be null. When two accounts share the
        // nickname, the first one returned by getAccounts wins.
        if (!TextUtils.isEmpty(mAccountNickname)) {
            for (Account account : mControllers.accounts.getAccounts()) {
                if (mAccountNickname.equals(account.getStr(EAccountSetting.Nickname))) {
                    return account;
                }
            }
        }
        return mControllers.accounts.getPrimaryAccount();
    }

    public void initCallModeList() {
        mCallModes.clear();
        // VoIP is always offered first. For example, on a device without telephony whose account
        // has its mobile number setting filled, the list is [VoIP, click to call].
        mCallModes.add(new IconizedListItem(GenbandCallModeScreen.CALL_MODE_VOIP, 0));
        // Circuit switch and single stage dialing both go through the device's dialer, so they
        // appear together or not at all.
        boolean telephony = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (telephony) {
            mCallModes.add(new IconizedListItem("Circuit Switch", 0));
            mCallModes.add(new IconizedListItem(GenbandCallModeScreen.CALL_MODE_SSD, 0));
        }
        Account account = getCurrentAccount();
        if (account != null && !TextUtils.isEmpty(account.getStr(EAccountSetting.GenbandMobileDn))) {
            mCallModes.add(new IconizedListItem(GenbandCallModeScreen.CALL_MODE_CTC, 0));
        }
    }

    public ISimpleDataProvider<IconizedListItem> getCallModeDataProvider() {
        return mCallModeDataProvider;
    }

    /**
     * Places the call in the given mode. VoIP and click to call go through the account's SIP call (the tree has
     * no separate click-to-call request); circuit switch and single stage dialing hand the number to the device's
     * dialer.
     */
    public void call(int mode) {
        // An empty number fails at once, before any account lookup.
        if (TextUtils.isEmpty(mNumber)) {
            firePresenterEvent(Events.CALL_FAILED);
            return;
        }
        Account account = getCurrentAccount();
        // Without a resolved account, the raw nickname from the arguments is passed on, and it may
        // be null.
        String nickname = account != null ? account.getStr(EAccountSetting.Nickname) : mAccountNickname;
        boolean placed;
        switch (mode) {
            case MODE_VOIP:
            case MODE_CLICK_TO_CALL:
                placed = mControllers.phone.call(mNumber, nickname, mDisplayName, CallData.ECallType.Generic);
                break;
            case MODE_CIRCUIT_SWITCH:
            case MODE_SINGLE_STAGE_DIALING:
                // ACTION_DIAL opens the dialer with the number filled in and the user still
                // presses call, so placed is true as soon as the activity starts.
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity.
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mNumber, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(dial);
                placed = true;
                break;
            default:
                // An unknown mode reaches CALL_FAILED below.
                placed = false;
                break;
        }
        Log.d(TAG, "call mode " + mode + " placed: " + placed);
        if (!placed) {
            firePresenterEvent(Events.CALL_FAILED);
        }
    }

    private class CallModes implements ISimpleDataProvider<IconizedListItem> {
        @Override
        public int getItemsCount() {
            return mCallModes.size();
        }

        @Override
        public IconizedListItem getItemAt(int position) {
            return mCallModes.get(position);
        }

        @Override
        public void clean() {
            mCallModes.clear();
        }
    }
}
