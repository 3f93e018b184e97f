package com.lanvino.common.controller.im.refactoring.db.entities;

/** One row of im_meta: a name and a value, e.g. the conversion markers. */
public class ImMetaData {
    private final String mName;
    private final String mValue;

    public ImMetaData(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() { return mName; }
    public String getValue() { return mValue; }
}
