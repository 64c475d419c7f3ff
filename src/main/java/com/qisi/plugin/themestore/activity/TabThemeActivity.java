/*
 * Adds the activation fragment on first creation only. It records whether the activity was
 * recreated from saved state and exposes the ThemeInfo that a caller put under EXTRA_THEME_INFO.
 */
package com.qisi.plugin.themestore.activity;

import app.splash.SplashInstallFragment2;
import app.theme.ThemeInfo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the activation page.
 */
public class TabThemeActivity extends FragmentActivity {

    public static final String EXTRA_THEME_INFO = "theme_info";

    private boolean restarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restarted = savedInstanceState != null;
        if (!restarted) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SplashInstallFragment2()).commit();
        }
    }

    public ThemeInfo getThemeInfo() {
        // Returns null when the launching intent carried no theme info.
        return (ThemeInfo) getIntent().getSerializableExtra(EXTRA_THEME_INFO);
    }

    public boolean isRestarted() {
        return restarted;
    }
}
