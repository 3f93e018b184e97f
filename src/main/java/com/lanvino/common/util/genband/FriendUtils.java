package com.lanvino.common.util.genband;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/** Genband friend helpers: friend lookup by buddy key and the CCCD (calls delivered over the cellular network) rule. */
public final class FriendUtils {
    /** Provisioned value of SopiClient_mobileDataCallingMode that selects CCCD. */
    static final String CALLING_MODE_CCCD = "CCCD";

    private FriendUtils() {
    }

    /**
     * CCCD is on for a Genband account whose provisioned mobile data calling mode is CCCD and that has a
     * mobile number (DN) to deliver calls to, on a device that can place cellular calls.
     */
    public static boolean isCCCDEnabledForAccount(ISettingsCtrlActions settings, @Nullable Account account, Context context) {
        if (account == null || !settings.getBool(ESetting.FeatureGenband)) {
            return false;
        }
        if (!CALLING_MODE_CCCD.equalsIgnoreCase(account.getStr(EAccountSetting.GenbandMobileDataCallingMode))
                || TextUtils.isEmpty(account.getStr(EAccountSetting.GenbandMobileDn))) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The friend whose address is the remote address of the given new-style buddy key, or null. */
    @Nullable
    public static GenbandFriendDataObject getFriendByNewKey(@Nullable String buddyKey) {
        String address = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey);
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        for (GenbandFriendDataObject friend : Controllers.get().genbandContact.getFriendsList()) {
            if (address.equalsIgnoreCase(friend.getAddress())) {
                return friend;
            }
        }
        return null;
    }
}
