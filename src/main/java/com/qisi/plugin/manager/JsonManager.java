/*
 * Holds one Gson instance, shared by the Retrofit converter and the theme data parser.
 */
package com.qisi.plugin.manager;

import com.google.gson.Gson;

public class JsonManager {

    private static final JsonManager instance = new JsonManager();

    private final Gson gson = new Gson();

    public static JsonManager getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
