/*
 * Drives a splash screen that animates a loading image and a simulated progress bar while waiting
 * for an ad, then hands off to TabThemeActivity. onViewCreated chooses the timing by network
 * state. With a connection it opens the tabs at once if SplashAdManager already holds an ad, or
 * else starts a TimedAdLoader and the theme ad preload; offline it only shows a toast. Three paths
 * reach openTabs: the loader's onLoaded, an "ad_loaded" local broadcast, or the timeout, which
 * adds the skip flag. One handler runs the frame, progress and timeout runnables, and both ad
 * paths call releaseTimers before openTabs.
 */
package app.splash;

import app.base.util.NetworkUtils;
import app.base.util.ViewBackgroundHelper;
import app.ad.preload.ThemeAdPreloader;
import app.ad.preload.TimedAdLoader;
import com.qisi.plugin.manager.SplashAdManager;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.themestore.activity.TabThemeActivity;

import java.util.Random;

public class SplashFragment extends Fragment {

    private TextView statusView;
    private ProgressBar progressBar;
    private TextView progressText;

    private ImageView loadingView;
    private ValueAnimator rotationAnimator;

    private ImageView logoView;

    private int frameIndex = 0;

    private int progress = 0;

    private int[] frameResIds = {
            R.drawable.loading1,
            R.drawable.loading2,
            R.drawable.loading3,
            R.drawable.loading4,
            R.drawable.loading5
    };

    private Handler handler = new Handler();

    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            advanceFrame();
        }
    };

    /**
     * Sets closed before finishing the activity, so any later openTabs call from the loader, the
     * broadcast or the timeout does nothing.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                closed = true;
                getActivity().finish();
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private AdResultReceiver adResultReceiver;

    private boolean closed;

    private TimedAdLoader adLoader;

    /**
     * Static, so both milestones are drawn once per class load and shared by every instance. The
     * first lies in 20 to 54 and the second in 55 to 79, so they never collide and the status
     * texts change in order.
     */
    private static final int firstMilestone = new Random().nextInt(35) + 20;
    private static final int secondMilestone = new Random().nextInt(25) + 55;

    /**
     * Set in onViewCreated so that 100 steps last as long as the timeout: 70 ms × 100 = 7000 ms
     * online, 30 ms × 100 = 3000 ms offline.
     */
    private int progressDelay;
    private int splashTimeout;

    /**
     * Filled only by the TimedAdLoader result; openTabs forwards it as "ad_id" when it is
     * non-empty.
     */
    private String adId;

    private void advanceFrame() {
        // Wraps around: after the last of the five frames (index 4) it returns to 0.
        frameIndex = (frameIndex + 1) % frameResIds.length;
        loadingView.setImageResource(frameResIds[frameIndex]);
        scheduleFrame();
    }

    private void scheduleFrame() {
        // Removing first keeps at most one frame post pending, so repeated scheduling does not
        // speed up the animation.
        handler.removeCallbacks(frameRunnable);
        handler.postDelayed(frameRunnable, 600);
    }

    protected void onAdReady() {
        openTabs(false);
    }

    /**
     * Shared end point for every hand-off; skipSplash is true only when called from the timeout.
     */
    private void openTabs(boolean skipSplash) {

        if (closed) {
            return;
        }

        // Unregisters before finishing so the receiver registered on the activity is not left
        // behind.
        unregisterCloseReceiver();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, TabThemeActivity.class);
        Intent oldIntent = activity.getIntent();
        // Push extras are forwarded only when all three are present; openType is always rewritten
        // to "SmartCross", and showAlert defaults to true.
        if (oldIntent.hasExtra("data") && oldIntent.hasExtra("openType") && oldIntent.hasExtra("showAlert")) {
            intent.putExtra("data", oldIntent.getStringExtra("data"));
            intent.putExtra("openType", "SmartCross");
            intent.putExtra("showAlert", oldIntent.getBooleanExtra("showAlert", true));
        }

        if(skipSplash) {
            intent.putExtra("skip_splash", true);
        }

        if(! TextUtils.isEmpty(adId))
            intent.putExtra("ad_id", adId);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            advanceProgress();
        }
    };

    private void advanceProgress() {
        // Stopping at 100 ends the chain of reposts.
        if (progress >= 100) return;

        progress++;
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");

        if (progress == firstMilestone) {
            statusView.setText(R.string.check_progress_2);
        } else if (progress == secondMilestone) {
            statusView.setText(R.string.check_progress_3);
        }

        scheduleProgress();
    }

    private void scheduleProgress() {
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, progressDelay);
    }

    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            openTabs(true);
        }
    };

    private void scheduleTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, splashTimeout);
    }

    private void startRotation() {
        // One full turn around the Y axis every 1200 ms, repeated until releaseTimers cancels it.
        rotationAnimator = ObjectAnimator.ofFloat(loadingView, "rotationY", 0f, 360f)
                .setDuration(1200);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.start();
    }

    private void setLogo() {
        logoView.setImageResource(R.drawable.ic_icon);
    }

    private void registerAdResultReceiver() {
        // The field is nulled on unregister, so each registration after that creates a fresh
        // receiver.
        if (adResultReceiver == null) {
            adResultReceiver = new AdResultReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ad_loaded");
        filter.addAction("ad_failed_to_load");

        localBroadcastManager.registerReceiver(adResultReceiver, filter);
    }

    protected void unregisterAdResultReceiver() {
        if (adResultReceiver != null) {
            // Exceptions are swallowed, and the field is cleared only after a successful
            // unregister, so a second call finds null and skips.
            try {
                localBroadcastManager.unregisterReceiver(adResultReceiver);
                adResultReceiver = null;
            }catch (Exception e) {

            }

        }
    }

    private void registerCloseReceiver() {
        // closeDialogReceiver is null after a successful unregister, so registering works only if
        // the receiver was never removed.
        if (closeDialogReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getActivity().registerReceiver(closeDialogReceiver, filter);
        }
    }

    private void unregisterCloseReceiver() {
        if (closeDialogReceiver != null) {
            try {
                getActivity().unregisterReceiver(closeDialogReceiver);
                closeDialogReceiver = null;
            }catch (Exception e) {

            }

        }
    }

    /**
     * Nulls the runnables after removing them and cancels the animator created in startRotation,
     * so this relies on onCreateView having run.
     */
    protected void releaseTimers() {
        handler.removeCallbacks(frameRunnable);
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(timeoutRunnable);
        frameRunnable = null;
        progressRunnable = null;
        timeoutRunnable = null;
        rotationAnimator.cancel();
        loadingView.clearAnimation();
    }

    protected boolean isAdReady() {
        return SplashAdManager.getInstance().isAdReady();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);

        ViewBackgroundHelper.setBackground(this, R.drawable.splash_bg, view);

        logoView = view.findViewById(R.id.iv_keyboard_logo);
        loadingView = view.findViewById(R.id.iv_loading);
        statusView = view.findViewById(R.id.tv_status);
        progressBar = view.findViewById(R.id.pb_loading);
        progressText = view.findViewById(R.id.tv_progress);

        setLogo();
        startRotation();

        // Obtained here because registerAdResultReceiver in onViewCreated needs it.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations and timers even when no hand-off has happened.
        unregisterAdResultReceiver();
        unregisterCloseReceiver();
        releaseTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listener means loader results arriving after the pause are ignored; the
        // timeout can still open the tabs.
        if(adLoader != null) {
            adLoader.clearListener();
            adLoader = null;
        }
    }

    private void preloadThemeAds() {
        ThemeAdPreloader.getInstance().preloadAds();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerCloseReceiver();

        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            progressDelay = 70;
            splashTimeout = 7000;

            registerAdResultReceiver();

            // An ad already held by SplashAdManager skips loading. Returning here also skips the
            // scheduling below, whose runnables releaseTimers has just set to null.
            if (isAdReady()) {
                releaseTimers();
                unregisterAdResultReceiver();
                onAdReady();
                return;
            } else {
                loadSplashAd();
                preloadThemeAds();
            }


        } else {
            progressDelay = 30;
            splashTimeout = 3000;
            Toast.makeText(getActivity(), R.string.out_of_network, Toast.LENGTH_SHORT).show();
        }

        // All three run on the same handler; if no ad arrives first, the timeout opens the tabs
        // with skip_splash.
        scheduleFrame();
        scheduleProgress();
        scheduleTimeout();
    }

    protected void loadSplashAd() {
        adLoader = new TimedAdLoader("splash");
        adLoader.setListener(new TimedAdLoader.LoadListener() {
            @Override
            public void onLoaded(String adId) {
                // Records the result in SplashAdManager's shared state, then stops the timers and
                // the broadcast path and stores the id, so the hand-off in onAdReady carries it.
                SplashAdManager.loadState = SplashAdManager.LoadState.LOADED;
                releaseTimers();
                unregisterAdResultReceiver();
                SplashFragment.this.adId = adId;
                onAdReady();
            }

            @Override
            public void onFailed() {
                // Only the state is recorded; the splash keeps running until the timeout or an
                // "ad_loaded" broadcast.
                SplashAdManager.loadState = SplashAdManager.LoadState.FAILED;
            }
        });

        adLoader.startLoading();
    }

    private class AdResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A failed load is ignored here; the timeout still ends the splash.
            switch (action) {
                case "ad_loaded":
                    releaseTimers();
                    onAdReady();
                    break;
                case "ad_failed_to_load":

                    break;
                default:
                    break;
            }
        }
    }

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }
}
