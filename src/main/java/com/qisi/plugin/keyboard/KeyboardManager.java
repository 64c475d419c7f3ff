package com.qisi.plugin.keyboard;

import android.content.Context;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.manager.JsonManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * This theme's data for the keyboards (res/raw/keyboard_theme.json): its effect type, the
 * keyboard version each one needs, and the items of its gravity layout.
 */
public class KeyboardManager {

    /**
     * Boxed fields stay null when the JSON entry omits them, so readers must check before
     * unboxing.
     */
    public static class KeyboardItem {
        public String image;
        public Boolean circle;
        public Float density;
    }

    public static class KeyboardInfo {
        private final int type;
        private final int requiredVersion;

        KeyboardInfo(int type, int requiredVersion) {
            this.type = type;
            this.requiredVersion = requiredVersion;
        }

        /**
         * 1 gravity, 2 LED, else 3D.
         */
        public int getType() {
            return type;
        }

        /**
         * The lowest keyboard version code, divided by 100, that shows this theme's effect.
         */
        public int getRequiredVersion() {
            return requiredVersion;
        }
    }

    /**
     * Gson fills these fields by name, so renaming one breaks parsing of keyboard_theme.json.
     * requiredVersion maps a keyboard package to its version.
     */
    private static class ThemeData {
        int type;
        Map<String, Integer> requiredVersion;
        List<KeyboardItem> items;
    }

    private static KeyboardManager instance;

    private final Context context;
    private final ThemeData data;

    private KeyboardManager(Context context) {
        this.context = context;
        // Parsed once, on the first getInstance(). Malformed JSON throws there.
        data = JsonManager.getInstance().getGson().fromJson(new InputStreamReader(
                context.getResources().openRawResource(R.raw.keyboard_theme), StandardCharsets.UTF_8), ThemeData.class);
    }

    /**
     * Synchronized so two threads can't both parse the file and create two instances.
     */
    public static synchronized KeyboardManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity.
            instance = new KeyboardManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Never null: a keyboard the data doesn't name needs no version.
     */
    public KeyboardInfo getKeyboardInfo(String pkg) {
        // The JSON must have a requiredVersion map. A package the map does not name gets 0.
        Integer required = data.requiredVersion.get(pkg);
        // For example, a stored 72 corresponds to keyboard version code 7200 and up.
        return new KeyboardInfo(data.type, required == null ? 0 : required);
    }

    public KeyboardLayout getKeyboardLayout() {
        return new KeyboardLayout(context, data.items);
    }
}
