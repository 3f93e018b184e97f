package com.lanvino.common.controller.contacts.discovery;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the contact discovery controller. */
public interface IContactDiscoveryCtrlObserver extends IRealCtrlObserver {
}
