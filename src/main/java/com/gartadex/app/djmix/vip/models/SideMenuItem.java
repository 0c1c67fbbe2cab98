/*
 * Keeps a side menu row as two resource ids, resolved only when something reads them with a
 * Context.
 */
package com.gartadex.app.djmix.vip.models;

/**
 * A row of the side menu: an icon (mipmap) and a title (string resource).
 */
public class SideMenuItem {

    public int iconResId;
    public int titleResId;

    public SideMenuItem(int iconResId, int titleResId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
    }
}
