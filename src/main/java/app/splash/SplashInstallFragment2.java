/*
 * Shows the theme install screen and drives theme activation. Normally setupInstallView fills the
 * screen, and its button applies the theme, first offering an update dialog if the installed
 * keyboard is older than the theme needs. When opened with openType "SmartCross", a
 * PushInstallPresenter runs the view instead, and the homepage report and banner are skipped. On
 * every resume, onResume restarts the splash if no keyboard is installed, completes an apply task
 * left pending, or shows a splash ad or the privacy guide and update banner. A source string
 * tracks the entry point and is sent with the homepage analytics event.
 */
package app.splash;

import app.base.analytics.Analytics;
import app.base.util.ImeUpdateNavigator;
import base.util.ImeVersionUtils;
import base.util.VersionFormatter;
import keyboard.detect.KeyboardPackageResolver;
import keyboard.detect.entity.types.KeyboardTypes;
import app.theme.event.EventLogger;
import app.theme.ThemeInfo;
import app.apply.ThemeApplyTask;
import app.tracking.UpdateEventLogger;
import app.ad.preload.AdManager;
import app.ad.preload.ThemeAdPreloader;
import privacy.PrivacyDialogHelper;
import splash.push.PushInstallPresenter;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.activity.SplashActivity;
import com.qisi.plugin.keyboard.KeyboardManager;
import com.qisi.plugin.manager.App;
import com.qisi.plugin.manager.JsonManager;
import com.qisi.plugin.manager.SplashAdManager;
import com.qisi.plugin.manager.ThemeManager;
import com.qisi.plugin.service.ActiveNotificationService;
import com.qisi.plugin.themestore.activity.TabThemeActivity;
import com.qisi.plugin.view.SplashInstallView;
import com.smartcross.app.model.PushMsgContentSmartCrossList;

public class SplashInstallFragment2 extends Fragment{

    private SplashInstallView installView;
    private View bannerView;

    private Animator animator;
    /**
     * The last apply task, kept so onResume can complete it if the apply reported pending.
     */
    private ThemeApplyTask themeApplier;
    /**
     * Result of the last apply call. onResume compares it with STATE_PENDING and overwrites it
     * once the task completes.
     */
    private int applyState;
    /**
     * Set only when opened from a SmartCross push. Its presence skips the install view setup, the
     * animation calls, the logo, the banner and the homepage event.
     */
    private PushInstallPresenter smartCrossPresenter;

    /**
     * While true on first launch, it holds back the homepage report.
     */
    private boolean showAlert = false;
    /**
     * Cleared after the first homepage report; until then the report reads its source from the
     * intent.
     */
    private boolean firstLaunch = true;
    /**
     * Entry point tag for analytics, such as "icon" or "applied". Intent extras, theme info and
     * applying all overwrite it.
     */
    private String source = null;

    private void setupInstallView() {
        // Set defaults
        installView.setKeyboardScreenshotRes(R.drawable.keyboard_preview_screenshot);
        installView.applyKeyboardScreenshot();
        installView.setInstallDescription("");
        installView.applyInstallDescription();
        installView.setCta(R.string.activate_theme);

        // Set listeners
        installView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Lollipop the version check is skipped and the theme is applied at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    applyTheme();
                    return;
                }

                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The same resolver and KeyboardManager lookup is repeated in showUpdateBanner.
                final String pkg = KeyboardPackageResolver.getInstance().resolve(activity).getPackageName();
                final KeyboardManager.KeyboardInfo info = KeyboardManager.getInstance(activity.getApplicationContext()).getKeyboardInfo(pkg);
                int localVersionCode = ImeVersionUtils.getVersionCode(activity.getApplicationContext(), pkg);
                if (isUpdateNeeded(info, localVersionCode)) {
                    final Dialog dialog = new Dialog(activity, R.style.MyDialog);
                    View root = View.inflate(activity, R.layout.dialog_guide_update_ime, null);
                    TextView textView = root.findViewById(R.id.contentTV);
                    String type;
                    // Types 1 and 2 pick named keyboards; any other value is shown as the 3D
                    // keyboard.
                    if (info.getType() == 1) {
                        type = getString(R.string.gravity_keyboard);
                    } else if (info.getType() == 2) {
                        type = getString(R.string.led_keyboard);
                    } else {
                        // 3D
                        type = getString(R.string.parallax_3d_keyboard);
                    }
                    String version = VersionFormatter.format(ImeVersionUtils.getVersionName(activity, pkg));
                    // The format arguments are the type, the formatted installed version name, and
                    // the type again.
                    String text = getString(R.string.keyboard_low_version_warning, type, version, type);
                    textView.setText(text);
                    // One listener serves both buttons, telling them apart by view id; each branch
                    // dismisses the dialog before acting.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int id = view.getId();
                            switch (id) {
                                case R.id.updateBtn: {
                                    UpdateEventLogger.logClick("update", "popup", pkg);
                                    dialog.dismiss();
                                    // Choosing update leaves the theme unapplied.
                                    ImeUpdateNavigator.navigate(pkg, activity);
                                    break;
                                }
                                case R.id.applyAnywayBtn: {
                                    UpdateEventLogger.logApplyAnyway("update", pkg);
                                    dialog.dismiss();
                                    applyTheme();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    };
                    root.findViewById(R.id.updateBtn).setOnClickListener(listener);
                    root.findViewById(R.id.applyAnywayBtn).setOnClickListener(listener);
                    dialog.setContentView(root);
                    dialog.show();
                    UpdateEventLogger.logShow("update", "popup", pkg);
                } else {
                    applyTheme();
                }
            }
        });
    }

    public void setShowAlert(boolean showAlert) {
        this.showAlert = showAlert;
    }

    private boolean isUpdateNeeded(KeyboardManager.KeyboardInfo info, int localVersionCode) {
        // Integer division drops the last two digits of the local code before comparing. Example:
        // local code 12345 becomes 123, so a required version of 124 asks for an update and 123
        // does not.
        return info.getRequiredVersion() > localVersionCode / 100;
    }

    private void applyTheme() {
        // The next homepage report then carries "applied".
        source = "applied";
        themeApplier = ThemeManager.createApplyTask();
        // The state is kept so onResume can complete the task when this returns STATE_PENDING.
        applyState = themeApplier.apply(getActivity(), ThemeAdPreloader.getInstance().takeAdId());
        ActiveNotificationService.setActivated(true);
        ThemeAdPreloader.getInstance().preloadAds();

        Analytics.logEvent(App.getContext(), "active_click", "item_button");
    }

    /**
     * Logs the homepage event with the current source. On first launch with an alert showing, it
     * returns early and leaves firstLaunch set, so a later resume reports instead. On first launch
     * the intent's source replaces the field, and an empty source becomes "icon". With a
     * SmartCross presenter nothing is logged, but firstLaunch is still cleared.
     */
    private void reportHomepageShow() {
        if (firstLaunch && showAlert) {
            return;
        }
        if (firstLaunch && getActivity() != null) {
            source = getActivity().getIntent().getStringExtra("source");
        }
        if (TextUtils.isEmpty(source)) {
            source = "icon";
        }
        EventLogger.EventParams params = new EventLogger.EventParams();
        params.put("source", source);
        if (smartCrossPresenter == null) {
            Analytics.logEventWithParams(App.getContext(), "themeapk_homepage", "show", params);
        }
        firstLaunch = false;
    }

    private void showGuideDelayed() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The 200 ms delay runs after onResume returns; isAdded stops it if the fragment has been
        // removed in the meantime.
        installView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                // The update banner waits for the privacy dialog's completion callback.
                PrivacyDialogHelper.showPrivacyDialogWithCallback(activity, new PrivacyDialogHelper.PrivacyCallback() {
                    @Override
                    public void onComplete() {
                        showUpdateBanner();
                    }
                });
            }
        }, 200L);
    }

    /**
     * Shows a banner over the install view while the keyboard needs an update and removes it once
     * it no longer does. The banner is built once, and while it exists later calls leave it and
     * its text unchanged.
     */
    private void showUpdateBanner() {
        if (smartCrossPresenter != null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        final String pkg = KeyboardPackageResolver.getInstance().resolve(applicationContext).getPackageName();
        KeyboardManager.KeyboardInfo info = KeyboardManager.getInstance(applicationContext).getKeyboardInfo(pkg);
        int localVersionCode = ImeVersionUtils.getVersionCode(applicationContext, pkg);
        if (isUpdateNeeded(info, localVersionCode)) {
            if (bannerView == null) {
                bannerView = LayoutInflater.from(getActivity()).inflate(R.layout.banner_update_ime_guide, installView, false);
                TextView textView = bannerView.findViewById(R.id.contentTV);
                String type;
                if (info.getType() == 1) {
                    type = getString(R.string.gravity_keyboard);
                } else if (info.getType() == 2) {
                    type = getString(R.string.led_keyboard);
                } else {
                    // 3D
                    type = getString(R.string.parallax_3d_keyboard);
                }
                String version = VersionFormatter.format(ImeVersionUtils.getVersionName(context, pkg));
                String text = getString(R.string.update_content, version, type);
                textView.setText(text);
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpdateEventLogger.logClick("update", "banner", pkg);
                        ImeUpdateNavigator.navigate(pkg, getActivity());
                    }
                });
                installView.addView(bannerView);
                // Kept hidden until layout gives it a height. The posted runnable then moves it up
                // by that height and animates it back to 0, so it slides in from above.
                bannerView.setVisibility(View.INVISIBLE);
                bannerView.post(new Runnable() {
                    @Override
                    public void run() {
                        bannerView.setTranslationY(-bannerView.getHeight());
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.animate().translationY(0).start();
                    }
                });
                UpdateEventLogger.logShow("update", "banner", pkg);
            }
        } else {
            // If the keyboard was updated after the banner was built, the next check removes it.
            if (bannerView != null) {
                installView.removeView(bannerView);
                bannerView = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a SplashInstallView; the other methods use installView without
        // a null check.
        View rootView = inflater.inflate(R.layout.splash_install_view, container, false);
        installView = (SplashInstallView) rootView;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animator != null) {
            animator = null;
        }

        if (smartCrossPresenter != null) {
            smartCrossPresenter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (animator != null) {
            animator.cancel();
        }

        // A SmartCross presenter handles its own pause; otherwise the install view's animation is
        // paused. Both cases then reach onHostPause.
        if (smartCrossPresenter != null) {
            smartCrossPresenter.onPause();
        } else {
            installView.pauseAnimation();
        }
        installView.onHostPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }


        // Checked on every resume, so a keyboard removed while the user was away sends them back
        // to the splash.
        final int state = KeyboardPackageResolver.getInstance().resolve(activity.getApplicationContext()).getState();
        if (state == KeyboardPackageResolver.STATE_NOT_INSTALLED) {
            source = "applied";
            Intent intent = new Intent(activity, SplashActivity.class);
            intent.putExtra("source", "applied");
            // CLEAR_TOP removes activities above an existing SplashActivity in the task, and this
            // activity also finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            activity.finish();
            return;
        }


        // Only a TabThemeActivity host can set restart, which skips the homepage report.
        boolean restart = false;
        if (activity instanceof TabThemeActivity) {
            TabThemeActivity themeStoreActivity = (TabThemeActivity) activity;
            final ThemeInfo theme = themeStoreActivity.getThemeInfo();
            if (theme != null && !TextUtils.isEmpty(theme.getSource())) {
                source = theme.getSource();
            }
            restart = themeStoreActivity.isRestarted();
        }

        // Returning after an apply that reported pending completes the task. applyState moves off
        // STATE_PENDING so this runs only once, and no ad, guide or report follows.
        if (themeApplier != null && applyState == ThemeApplyTask.STATE_PENDING) {
            themeApplier.complete();
            applyState = 146;
            source = "applied";
        } else {
            // The ad path needs no alert showing, splash ads enabled and an "ad_id" extra.
            // showAlert takes the result of showing the ad, which holds back the first homepage
            // report. The extra is removed, so the ad is shown once. An empty ad_id shows neither
            // the ad nor the guide.
            if (!showAlert && SplashAdManager.getInstance().isEnabled() && activity.getIntent() != null && activity.getIntent().hasExtra("ad_id")) {
                String adId = activity.getIntent().getStringExtra("ad_id");
                if (!TextUtils.isEmpty(adId)) {
                    SplashAdManager.loadState = SplashAdManager.LoadState.SHOWED;
                    showAlert = AdManager.getInstance().show(adId);
                    AdManager.getInstance().track(App.getContext(), "apply", adId, null);
                    activity.getIntent().removeExtra("ad_id");
                }
            } else {
                // This branch also runs when showAlert was already true, so the flag resets and
                // the guide follows on this resume.
                showAlert = false;
                showGuideDelayed();
            }

            if (!restart) {
                reportHomepageShow();
            }

        }

        if (smartCrossPresenter != null) {
            smartCrossPresenter.onResume();
        } else {
            installView.resumeAnimation();
            final String pkg = KeyboardPackageResolver.getInstance().resolve(activity).getPackageName();
            // Kika packages get the Kika logo, the iKey package its own logo, and any other
            // package the pro logo.
            int logoRes = KeyboardTypes.KIKA_PACKAGE_PRIMARY.equals(pkg) || KeyboardTypes.KIKA_PACKAGE_SECONDARY.equals(pkg)
                    ? R.drawable.ic_logo_kika_without_word
                    : KeyboardTypes.IKEY_PACKAGE.equals(pkg)
                    ? R.drawable.ic_logo_ikey
                    : R.drawable.ic_logo_pro;
            installView.setLogo(logoRes);
        }

        // Runs after either branch, matching onHostPause.
        installView.onHostResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity is null once the fragment is detached. showAlert defaults to true when the
        // extra is missing.
        final Intent intent = getActivity().getIntent();
        // A SmartCross entry parses the push payload from the data extra and hands the view to the
        // presenter; only other entries run setupInstallView.
        if ("SmartCross".equals(intent.getStringExtra("openType"))) {
            showAlert = intent.getBooleanExtra("showAlert", true);
            String data = intent.getStringExtra("data");
            PushMsgContentSmartCrossList contentSmartCross = null;
            try {
                contentSmartCross = JsonManager.getInstance().getGson().fromJson(data, PushMsgContentSmartCrossList.class);
            } catch (JsonSyntaxException e) {
                // Not a push payload: the presenter gets null, as for one that parses to null.
            }
            smartCrossPresenter = new PushInstallPresenter(getActivity(), installView, contentSmartCross, false);
            smartCrossPresenter.onCreate();
        } else {
            setupInstallView();
        }

        // Read for every entry; reportHomepageShow reads the intent again on first launch.
        source = intent.getStringExtra("source");
        if (TextUtils.isEmpty(source)) {
            source = "icon";
        }

        // A SecurityException from the notification update is printed and ignored, so view
        // creation still completes.
        try {
            ActiveNotificationService.update();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
