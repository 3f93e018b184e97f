/*
 * Exposes the shared accounts store to the rest of the app and relays its events to this
 * controller's observers. Each action method gets the store from Accounts.get with the context and
 * forwards the call unchanged. On start it attaches one change observer and one state observer to
 * the store. On destroy it detaches both, destroys the store and then runs the base teardown. Once
 * the SIP stack manager is ready, it starts registration with the SIP phone, a license check and
 * the current background flag, and it passes later background and foreground transitions to the
 * store.
 */
package com.lanvino.common.controller.accounts_v2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts_v2.core.Account;
import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.accounts_v2.core.Accounts;
import com.lanvino.common.controller.accounts_v2.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts_v2.core.IAccounts;
import com.lanvino.common.controller.accounts_v2.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts_v2.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts_v2.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.sdkwrapper.SipStackManager;

import java.util.List;

public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> implements IAccountsCtrlActions {

  private static final String TAG = "AccountsCtrl";

  /**
   * Built once in the constructor and kept in this field. The same instance is passed to attach in
   * onStartCtrl and to detach in onDestroyCtrl, so detach gets the object that was attached.
   */
  private IAccountsChangeObserver mAccountsChangeObserver;

  /**
   * Relays each registration state change and channel state change of any account from the store
   * to this controller's observers, keeping the account that changed.
   */
  private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
    @Override
    public void onStateChanged(Account account, ERegistrationState state) {
      fireOnStateChanged(account, state);
    }

    @Override
    public void onChannelStateChanged(Account account, IRegistrationChannelState state) {
      fireOnChannelStateChanged(account, state);
    }
  };

  public AccountsCtrl(@NonNull Context context) {
    super(context);
    mAccountsChangeObserver = (info) -> fireOnAccountsChanged(info);
  }

  /**
   * The fire helpers wrap one event in a notification action. The lambda captures the final
   * parameters and is run against the observers by notifyObserver.
   */
  private void fireOnStateChanged(final Account account,final ERegistrationState state) {
    notifyObserver((observer) -> observer.onStateChanged(account, state));
  }

  private void fireOnChannelStateChanged(final Account account, final IRegistrationChannelState channelState) {
    notifyObserver((observer) -> observer.onChannelStateChanged(account, channelState));
  }

  private void fireOnAccountsChanged(AccountsChangeInfo info) {
    notifyObserver((observer) -> observer.onAccountsChanged(info));
  }

  @Override
  public void onStartCtrl(IController controller) {
    super.onStartCtrl(controller);

    // Attached after the base start, so store events reach this controller's observers only once
    // it is started.
    Accounts.get(getContext()).attachChangeObserver(mAccountsChangeObserver);
    Accounts.get(getContext()).attachStateObserver(mAccountsStateObserver);
  }

  @Override
  public void onDestroyCtrl() {
    // Both observers are detached before the store is destroyed, so the store no longer holds this
    // controller's callbacks. The base teardown runs last.
    Accounts.get(getContext()).detachChangeObserver(mAccountsChangeObserver);
    Accounts.get(getContext()).detachStateObserver(mAccountsStateObserver);

    // destroy is called on the concrete Accounts type. The same cast is used for initRegistration
    // and for the background and foreground hooks below.
    Accounts accounts = (Accounts) Accounts.get(getContext());
    accounts.destroy();

    super.onDestroyCtrl();
  }

  @Override
  public void onStackManagerInitialized(@NonNull SipStackManager stackManager) {
    // Registration starts only when the SIP stack is ready. The license check is passed as a
    // lambda, so it is evaluated whenever the store calls it, not once here. isAppInBackground
    // gives the state at this moment.
    super.onStackManagerInitialized(stackManager);
    ((Accounts) Accounts.get(getContext())).initRegistration(
      stackManager.getSipPhone(),
      () -> ((ILicenseCtrlActions) getController().getLicenseCtrl().getEvents()).isLicensed(),
      isAppInBackground()
    );
  }

  @Override
  public void onAppInBackground() {
    // The store is told after the base class has handled the transition.
    super.onAppInBackground();
    ((Accounts) Accounts.get(getContext())).onAppInBackground();
  }

  @Override
  public void onAppInForeground() {
    super.onAppInForeground();
    ((Accounts) Accounts.get(getContext())).onAppInForeground();
  }

  //<editor-fold desc="IAccountsCtrlActions">
  @Nullable
  @Override
  public Account getAccount(int id) {
    // May return null when the store has no account with this id.
    return Accounts.get(getContext()).getAccount(id);
  }

  @Nullable
  @Override
  public Account getAccount(String identifier) {
    return Accounts.get(getContext()).getAccount(identifier);
  }

  @Deprecated
  @Nullable
  @Override
  public Account getAccountByNickname(String nickname) {
    // Account builds nicknames as "acc_" followed by the id, so "acc_7" names the account with id
    // 7.
    return Accounts.get(getContext()).getAccountByNickname(nickname);
  }

  @NonNull
  @Override
  public List<Account> getAccounts() {
    // Never null by contract. It may be empty when no accounts exist.
    return Accounts.get(getContext()).getAccounts();
  }

  @NonNull
  @Override
  public List<Account> getAccounts(@NonNull IAccountsFilter filter) {
    return Accounts.get(getContext()).getAccounts(filter);
  }

  @Nullable
  @Override
  public Account getPrimaryAccount() {
    return Accounts.get(getContext()).getPrimaryAccount();
  }

  @Override
  public boolean isPrimaryAccount(@NonNull Account account) {
    return Accounts.get(getContext()).isPrimaryAccount(account);
  }

  @Override
  public void setPrimaryAccount(@NonNull Account account) {
    Accounts.get(getContext()).setPrimaryAccount(account);
  }

  @NonNull
  @Override
  public IAccounts.CreateAccountResult createAccount(@NonNull AccountTemplate template) {
    // The outcome comes back as a result object rather than as an Account, so callers must check
    // it.
    return Accounts.get(getContext()).createAccount(template);
  }

  @Override
  public void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction) {
    // The changes are described by the transaction and applied by the store to the given account.
    Accounts.get(getContext()).updateAccount(account, transaction);
  }

  @Override
  public void deleteAccount(@NonNull Account account) {
    Accounts.get(getContext()).deleteAccount(account);
  }

  @Override
  public void enableAccount(@NonNull Account account) {
    Accounts.get(getContext()).enableAccount(account);
  }

  @Override
  public void disableAccount(@NonNull Account account) {
    Accounts.get(getContext()).disableAccount(account);
  }

  @Override
  public void enableAllAccounts() {
    Accounts.get(getContext()).enableAllAccounts();
  }

  @Override
  public void disableAllAccounts() {
    Accounts.get(getContext()).disableAllAccounts();
  }

  @Override
  public void attachStateObserver(@NonNull IAccountsStateObserver observer) {
    Accounts.get(getContext()).attachStateObserver(observer);
  }

  @Override
  public void detachStateObserver(@NonNull IAccountsStateObserver observer) {
    Accounts.get(getContext()).detachStateObserver(observer);
  }

  @Override
  public void attachChangeObserver(@NonNull IAccountsChangeObserver observer) {
    Accounts.get(getContext()).attachChangeObserver(observer);
  }

  @Override
  public void detachChangeObserver(@NonNull IAccountsChangeObserver observer) {
    Accounts.get(getContext()).detachChangeObserver(observer);
  }

  @Override
  public void updateAccountPoints(Account account) {
    Accounts.get(getContext()).updateAccountPoints(account);
  }

  @Override
  public IAccountsCtrlActions getEvents() {
    // The controller is its own action interface, so callers that go through getEvents reach the
    // forwarding methods above.
    return this;
  }
  //</editor-fold>
}
