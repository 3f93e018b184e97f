package com.lanvino.common.controller.contacts.ldap;

/** The LDAP directory (no caller in the app asks it anything yet). */
public interface ILdapContactCtrlEvents {
}
