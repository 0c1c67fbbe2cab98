/*
 * Pairs a label, read once from a string resource when the item is built, with the category's
 * server id.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.Context;

/**
 * A track category of the category picker: its label and its server id (-1 stands for all
 * categories).
 */
public class CategoryItem {

    public String name;
    public int id;

    public CategoryItem(Context context, int stringResId, int id) {
        this.name = context.getString(stringResId);
        this.id = id;
    }
}
