/*
 * Enumerates user types, each paired with the XML string that getXmlValue returns for it.
 */
package com.lanvino.common.controller.provisioning;

public enum EUserType {
    SOLO("soloUser"), MANAGED("managedTeamUser"), NONE("");

    private String mXmlValue;

    private EUserType(String aXmlValue) {
        mXmlValue = aXmlValue;
    }

    public String getXmlValue() {
        return mXmlValue;
    }
}
