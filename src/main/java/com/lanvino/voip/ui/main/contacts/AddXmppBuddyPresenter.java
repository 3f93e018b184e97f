/*
 * Drives the add-XMPP-buddy form. parseBundle pre-fills the address field from incoming data.
 * saveButtonClicked validates the user name, picks an account and asks the buddy controller to add
 * the buddy, then waits for that buddy to appear. cancelButtonClicked navigates back. Results
 * reach the view only as Events sent through firePresenterEvent. The account nickname read in
 * parseBundle is kept in a field and used as the fallback account for a save. One disposable holds
 * the pending wait; it is replaced on each save and released in onUnsubscribe.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.buddy.XmppBuddyObservables;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class AddXmppBuddyPresenter extends AbstractPresenter
{
    public static final String KEY_ACCOUNT_NICKNAME = "KEY_ACCOUNT_NICKNAME";
    public static final String KEY_PHONE_NUMBER     = "KEY_PHONE_NUMBER";

    private static final String TAG = "AddXmppBuddyPresenter";

    /**
     * Nickname taken from the incoming bundle, or null if the bundle had none. saveButtonClicked
     * uses it when the typed name's domain matches no enabled, registered XMPP account.
     */
    private String mAccountNickname;

    /**
     * The running wait for a newly added buddy. It is disposed before each new wait starts and
     * again on unsubscribe, so at most one wait is active at a time.
     */
    private Disposable mWaitForBuddyDisposable;

    /**
     * Resolves the account first so that, when a phone number arrives in the same bundle, its
     * domain can be compared with that account's Domain setting.
     */
    void parseBundle(final Bundle data)
    {
        Account account = null;
        if (data.containsKey(KEY_ACCOUNT_NICKNAME))
        {
            mAccountNickname = data.getString(KEY_ACCOUNT_NICKNAME);
            account = mControllers.accounts.getAccount(mAccountNickname);
        }

        if (data.containsKey(KEY_PHONE_NUMBER))
        {
            String address = data.getString(KEY_PHONE_NUMBER);
            // account stays null when the nickname key is absent or the lookup finds nothing, and
            // the address is then sent unchanged. When the address's domain equals the account's
            // Domain setting, the address is passed through removeDomainFromAddress first.
            if (account != null && TextUtils.equals(
                    ImpsUtils.getDomainFromAddress(address),
                    account.getStr(EAccountSetting.Domain)))
            {
                address = ImpsUtils.removeDomainFromAddress(address);
            }

            firePresenterEvent(AddXmppBuddyPresenter.Events.UPDATE_IM_ADDRESS, address);
        }
    }

    void saveButtonClicked(String userName, String displayName)
    {
        if (TextUtils.isEmpty(userName))
        {
            firePresenterEvent(AddXmppBuddyPresenter.Events.SHOW_MESSAGE, getString(R.string.tAddXMPPBuddyFailureEmpty));
            Log.w(TAG, "Username can't be empty");
            return;
        }

        // An account whose domain matches the text after '@' takes precedence over the nickname
        // from the bundle. If neither exists, accountNickname stays null and is passed on as null.
        String accountNickname = getXmppAccountNicknameBy(userName);
        if (TextUtils.isEmpty(accountNickname))
        {
            accountNickname = mAccountNickname;
        }

        if (!isUserNameValid(userName))
        {
            firePresenterEvent(AddXmppBuddyPresenter.Events.SHOW_MESSAGE, getString(R.string.tEnteredUserNameIsNotCorrect1));
            Log.w(TAG, "Username is not valid");
            return;
        }

        Log.d(TAG, String.format("addNewXmppBuddy: accountNickname = %s, username = %s, displayName = %s", accountNickname, userName, displayName));

        // On a false result the user gets a failure message, and no progress indicator or wait is
        // started.
        boolean result = mControllers.buddy.addXmppBuddy(accountNickname, userName, displayName);
        if (!result)
        {
            firePresenterEvent(AddXmppBuddyPresenter.Events.SHOW_MESSAGE, getString(R.string.tAddXMPPBuddyFailure));
            Log.w(TAG, "Unable add buddy!");
            return;
        }

        firePresenterEvent(AddXmppBuddyPresenter.Events.SAVE_START);
        // Drops any earlier wait so that an older save cannot fire SAVE_END or CONTACT_SAVED for
        // this one.
        dispose(mWaitForBuddyDisposable);

        // accountNickname is reassigned above, so the lambdas need a final copy of it. userName is
        // copied alongside it.
        final String finalUserName = userName;
        final String finalAccountNickname = accountNickname;
        // Wait for the new buddy to appear, giving up after the timeout
        mWaitForBuddyDisposable = Observable
                .merge(
                        Observable
                                .timer(3, TimeUnit.SECONDS, Schedulers.computation())
                                .map(tick -> Optional.<XmppBuddy> missing()),
                        XmppBuddyObservables.INSTANCE.getObservable()
                                .filter(buddy -> TextUtils.equals(buddy.getImAddress(), finalUserName)
                                        || buddy.getImAddress() != null && buddy.getImAddress().startsWith(finalUserName + "@"))
                                .map(Optional::fromNullable)
                )
                .firstElement()
                .subscribe(
                        buddy -> {
                            firePresenterEvent(AddXmppBuddyPresenter.Events.SAVE_END);
                            // An empty Optional means the timer fired before a matching buddy
                            // appeared.
                            if (!buddy.getHasValue())
                            {
                                firePresenterEvent(
                                        AddXmppBuddyPresenter.Events.SHOW_MESSAGE,
                                        getString(R.string.tXMPPCouldNotAddBuddyPleaseTryAgain)
                                );
                            }
                            else
                            {
                                mControllers.buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);

                                final Bundle result1 = new Bundle();
                                // The key is built from the chosen account nickname and the name
                                // exactly as typed, including any "@domain" part.
                                result1.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(finalAccountNickname, finalUserName));

                                firePresenterEvent(
                                        AddXmppBuddyPresenter.Events.CONTACT_SAVED,
                                        result1
                                );
                            }
                        },
                        error -> {
                            // The error path fires neither SAVE_END nor a message.
                            Utils.crashInDebug(TAG, error);
                        }
                );
    }

    void cancelButtonClicked()
    {
        firePresenterEvent(AddXmppBuddyPresenter.Events.GO_UP);
    }

// ---------------- supporting methods ----------------

    private String getXmppAccountNicknameBy(String userName)
    {
        // Returns the Nickname of the first enabled, registered XMPP account whose Domain exactly
        // equals the text after '@'. It returns null when there is no '@' or when split gives
        // other than two parts, e.g. "a@b@c" or "alice@" with nothing after it.
        String accountNickname = null;
        if (userName.contains("@"))
        {
            String[] components = userName.split("@");
            if (components.length == 2)
            {
                String domain = components[1];
                for (Account account : mControllers.accounts.getAccounts(EAccountType.Xmpp))
                {
                    if (account.isEnabled() && account.isRegistered() && account.getStr(EAccountSetting.Domain).equals(domain))
                    {
                        accountNickname = account.getStr(EAccountSetting.Nickname);
                        break;
                    }
                }
            }
        }
        return accountNickname;
    }

    private boolean isUserNameValid(String userName)
    {
        // A name is rejected if it contains a space, if it is empty after removeDomainFromAddress,
        // or if it contains any of ; / ? : @ & = + $ |. For example, "bob:1" fails.
        if (userName.contains(" "))
        {
            return false;
        }

        final String address = ImpsUtils.removeDomainFromAddress(userName);
        if (TextUtils.isEmpty(address))
        {
            return false;
        }

        return !address.matches(".*[;/?:@&=+$|].*");
    }

    @Override protected void onUnsubscribe()
    {
        super.onUnsubscribe();
        // Stops the buddy wait so it fires no events after the view has detached.
        dispose(mWaitForBuddyDisposable);
    }

    // -------------------- nested types --------------------
    public enum Events implements IPresenterEventTypeEnum
    {
        /** Data: Bundle with KEY_BUDDY_ID */
        CONTACT_SAVED,

        /** Data: null */
        GO_UP,

        /** Data: error message */
        SHOW_MESSAGE,

        /** Data: String imAddress */
        UPDATE_IM_ADDRESS,

        /** Data: null */
        SAVE_START,

        /** Data: null */
        SAVE_END;

        /**
         * Each constant is its own event type, which lets the screen cast event types straight
         * back to Events.
         */
        @Override
        public IPresenterEventTypeEnum getType()
        {
            return this;
        }
    }
}
