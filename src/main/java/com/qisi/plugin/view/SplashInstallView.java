/*
 * Binds its child views once inflation finishes and attaches a gravity sensor controller that
 * drives the keyboard preview from the theme's layout. Callers fill the view through the setters,
 * reveal the preview and description with showDefaultContent or refreshLayout, and forward host
 * resume and pause. The three resume methods all reach resume, and the three pause methods all
 * reach pause. Images given by URL load on one background thread and are set on the main thread.
 */
package com.qisi.plugin.view;

import app.gravity.GravityKeyboardView;
import app.gravity.GravitySensorController;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.keyboard.KeyboardManager;
import com.qisi.plugin.manager.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The install and activation page: logo, keyboard preview (a screenshot under the gravity
 * keyboard), description and call-to-action button. The preview and the description stay hidden
 * until a caller makes them visible.
 */
public class SplashInstallView extends FrameLayout {

    /**
     * One thread serves all instances, so URL images load one at a time in the order requested.
     */
    private static final ExecutorService imageLoader = Executors.newSingleThreadExecutor();

    private ImageView logoView;
    private View previewView;
    private ImageView screenshotView;
    private GravityKeyboardView gravityView;
    private TextView descriptionView;
    private Button ctaButton;

    private final GravitySensorController sensorController = new GravitySensorController();
    /**
     * Once set it stays set, and resume then never restarts the sensor.
     */
    private boolean pushStyle;

    public SplashInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logoView = findViewById(R.id.iv_logo);
        previewView = findViewById(R.id.fl_preview);
        screenshotView = findViewById(R.id.iv_screenshot);
        gravityView = findViewById(R.id.gravity_view);
        descriptionView = findViewById(R.id.tv_description);
        ctaButton = findViewById(R.id.btn_cta);
        // This needs the child views bound above. It reads the layout from KeyboardManager, which
        // parses the theme JSON on first use.
        sensorController.attach(getContext(), KeyboardManager.getInstance(getContext()).getKeyboardLayout(), gravityView);
    }

    public void setLogo(int res) {
        logoView.setImageResource(res);
    }

    public void setLogo(String url) {
        // A null or empty URL leaves the current logo unchanged.
        loadImage(logoView, url);
    }

    public void setKeyboardScreenshotRes(int res) {
        screenshotView.setImageResource(res);
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        loadImage(screenshotView, url);
    }

    public void setInstallDescription(CharSequence description) {
        descriptionView.setText(description);
    }

    public void setCta(int textRes) {
        ctaButton.setText(textRes);
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        ctaButton.setOnClickListener(listener);
    }

    public void showDefaultContent() {
        applyKeyboardScreenshot();
        applyInstallDescription();
    }

    public void applyKeyboardScreenshot() {
        previewView.setVisibility(VISIBLE);
    }

    public void applyInstallDescription() {
        descriptionView.setVisibility(VISIBLE);
    }

    /**
     * Makes the preview and description visible and then asks for a new layout pass.
     */
    public void refreshLayout() {
        showDefaultContent();
        requestLayout();
    }

    /**
     * A pushed promotion shows its own screenshot in place of the gravity keyboard.
     */
    public void enablePushStyle() {
        pushStyle = true;
        // Stops the sensor before hiding the gravity view so that listening does not continue for
        // a view that is gone.
        sensorController.stopListening();
        gravityView.setVisibility(GONE);
    }

    public void resume() {
        if (!pushStyle) {
            sensorController.startListening();
        }
    }

    public void resumeAnimation() {
        resume();
    }

    public void onHostResume() {
        resume();
    }

    public void pause() {
        sensorController.stopListening();
    }

    public void pauseAnimation() {
        pause();
    }

    public void onHostPause() {
        pause();
    }

    private static void loadImage(final ImageView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        imageLoader.execute(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream even when decoding fails.
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data it cannot decode, and setting that null
                    // clears the image.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Views may only be touched on the main thread, hence the post back through
                    // App's handler.
                    App.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // Only I/O errors are caught, and the view keeps whatever image it had.
                    Log.w("SplashInstallView", "image not loaded: " + url, e);
                }
            }
        });
    }
}
