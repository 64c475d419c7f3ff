/*
 * getContext returns null until onCreate has set the instance, so static callers must run after
 * the Application has started. The handler exists from class load and posts to the main looper.
 */
package com.qisi.plugin.manager;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The manifest's Application: gives the process-wide context and a main-thread handler.
 */
public class App extends Application {

    private static App instance;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }
}
