/*
 * Wraps the item list that KeyboardManager parsed, and looks up each item's image by name as a
 * drawable resource in this app's package.
 */
package com.qisi.plugin.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The items of the theme's gravity keyboard; each image names a drawable.
 */
public class KeyboardLayout {

    private final Context context;
    private final List<KeyboardManager.KeyboardItem> items;

    KeyboardLayout(Context context, List<KeyboardManager.KeyboardItem> items) {
        this.context = context;
        this.items = items;
    }

    public List<KeyboardManager.KeyboardItem> getItems() {
        return items;
    }

    public Drawable getDrawable(String image) {
        int id = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a missing image gives null instead of
        // throwing.
        return id == 0 ? null : context.getDrawable(id);
    }
}
