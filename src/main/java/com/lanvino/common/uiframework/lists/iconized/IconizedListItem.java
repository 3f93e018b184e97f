package com.lanvino.common.uiframework.lists.iconized;

import android.support.annotation.DrawableRes;

/** A list row: an icon and a name. */
public class IconizedListItem {
    public String name;
    @DrawableRes
    public int icon;

    public IconizedListItem(String name, @DrawableRes int icon) {
        this.name = name;
        this.icon = icon;
    }
}
