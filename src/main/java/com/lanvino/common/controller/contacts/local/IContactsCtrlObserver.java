package com.lanvino.common.controller.contacts.local;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the local contacts controller; contact changes are offered as the contacts API's stream. */
public interface IContactsCtrlObserver extends IRealCtrlObserver {
}
