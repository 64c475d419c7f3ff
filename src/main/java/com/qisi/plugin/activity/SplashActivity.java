/*
 * On first creation, asks the resolver whether any supported keyboard is installed and adds either
 * the install fragment or the splash fragment over the content view.
 */
package com.qisi.plugin.activity;

import app.splash.SplashFragment;
import app.splash.SplashInstallFragment;
import keyboard.detect.KeyboardPackageResolver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: the install page while no supported keyboard is installed, else the splash.
 */
public class SplashActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment already added, so adding
        // one again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        int state = KeyboardPackageResolver.getInstance().resolve(this).getState();
        Fragment fragment = state == KeyboardPackageResolver.STATE_NOT_INSTALLED
                ? new SplashInstallFragment() : SplashFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }
}
