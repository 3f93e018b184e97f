package com.lanvino.common.controller.contacts.ldap;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the LDAP directory controller. */
public interface ILdapContactCtrlObserver extends IRealCtrlObserver {
}
