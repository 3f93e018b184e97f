package com.lanvino.common.controller.callmanagement;

/** Events of the call-management controller. */
public interface ICallManagementCtrlEvents {
}
