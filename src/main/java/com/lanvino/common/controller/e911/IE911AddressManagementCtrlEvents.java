package com.lanvino.common.controller.e911;

/** Events of the E911 address-management controller. */
public interface IE911AddressManagementCtrlEvents {
}
