package com.lanvino.common.controller.settings.branding;

/** LDAP search scope. Provisioned by ordinal: keep the order.(LDAP's own numbering). */
public enum ELdapSearchScope {
	Base, OneLevel, Subtree
}
