/*
 * Shows the install screen and picks the presenter that drives it from the launching intent.
 * createInstallHandler builds a PushInstallPresenter when the intent's "data" extra parses into a
 * PushMsgContentSmartCrossList, and a SplashInstallPresenter otherwise. The fragment then forwards
 * its create, pause, resume and destroy callbacks to that handler, and pause and resume also to
 * the view.
 */
package app.splash;

import app.base.presenter.contract.lifecycle.InstallHandler;
import splash.install.SplashInstallPresenter;
import splash.push.PushInstallPresenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonSyntaxException;
import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.manager.JsonManager;
import com.qisi.plugin.view.SplashInstallView;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class SplashInstallFragment extends Fragment {

    private SplashInstallView installView;

    private InstallHandler installHandler;

    private InstallHandler createInstallHandler() {
        Activity activity = getActivity();
        // Without an attached activity there is no intent to read, so the default presenter is
        // built.
        if (activity == null) {
            return new SplashInstallPresenter(installView, getActivity());
        }

        Intent intent = activity.getIntent();
        String data = intent.getStringExtra("data");
        // An absent or empty "data" extra goes straight to the default presenter at the end.
        if (!TextUtils.isEmpty(data)) {
            PushMsgContentSmartCrossList smartCrossList = null;
            try {
                smartCrossList = JsonManager.getInstance().getGson()
                        .fromJson(data, PushMsgContentSmartCrossList.class);
            } catch (JsonSyntaxException e) {
                // Not a push payload: handled below like one that parses to null.
            }
            if (smartCrossList != null) {
                // Clearing the extra and setting the intent back means a later call, such as after
                // the view is recreated, sees empty data and builds the default presenter, so the
                // push payload is used once.
                intent.putExtra("data", "");
                activity.setIntent(intent);
                return new PushInstallPresenter(activity.getApplicationContext(), installView, smartCrossList, true);
            }
            // The payload parsed to null or failed to parse, so the default presenter is used.
            return new SplashInstallPresenter(installView, activity.getApplicationContext());
        }

        return new SplashInstallPresenter(installView, activity.getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The handler is created only after inflation because both presenters receive installView.
        installView = (SplashInstallView) inflater.inflate(R.layout.splash_install_view, container, false);
        installHandler =  createInstallHandler();
        // Only the default presenter gets the view's default content; on the push presenter path
        // the view stays as inflated.
        if(installHandler instanceof SplashInstallPresenter) {
            installView.showDefaultContent();
        }
        return installView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onCreate runs from onViewCreated, once the view exists.
        if(installHandler != null) {
            installHandler.onCreate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(installHandler != null) {
            installHandler.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(installHandler != null) {
            installHandler.onPause();
        }
        installView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(installHandler != null) {
            installHandler.onResume();
        }
        installView.resume();
    }
}
