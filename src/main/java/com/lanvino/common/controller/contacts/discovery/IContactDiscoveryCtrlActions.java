package com.lanvino.common.controller.contacts.discovery;

/** Contact discovery (no caller in the app asks it anything yet). */
public interface IContactDiscoveryCtrlActions {
}
