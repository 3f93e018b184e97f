package com.lanvino.common.controller.e911;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the E911 address-management controller. */
public interface IE911AddressManagementCtrlObserver extends IRealCtrlObserver {
}
