/*
 * Lets SMS-API account observers be attached, detached and notified, forwarding each of these
 * calls to one SyncObservableDelegate. It serves both the IObservable and the IAccountsSmsApi
 * contracts.
 */
package com.lanvino.common.controller.accounts.smsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class AccountSmsApi implements IObservable<IAccountsSmsApiObserver>, IAccountsSmsApi {

  /**
   * The only observer store here. Attach and detach change which observers a later notifyObserver
   * action is run against.
   */
  private SyncObservableDelegate<IAccountsSmsApiObserver> mObservableAdapter = new SyncObservableDelegate<>();

  @Override
  public void attachObserver(@NonNull IAccountsSmsApiObserver observer) {
    mObservableAdapter.attachObserver(observer);
  }

  @Override
  public void detachObserver(@NonNull IAccountsSmsApiObserver observer) {
    mObservableAdapter.detachObserver(observer);
  }

  @Override
  public void notifyObserver(INotificationAction<IAccountsSmsApiObserver> action) {
    mObservableAdapter.notifyObserver(action);
  }
}
