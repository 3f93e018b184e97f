/*
 * Declares observer attach and detach for SMS-API account events, without notification.
 */
package com.lanvino.common.controller.accounts.smsapi;

import android.support.annotation.NonNull;

public interface IAccountsSmsApi {

  void attachObserver(@NonNull IAccountsSmsApiObserver observer);

  void detachObserver(@NonNull IAccountsSmsApiObserver observer);
}
