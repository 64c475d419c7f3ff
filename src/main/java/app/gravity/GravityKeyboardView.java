/*
 * Hosts key images as child views and lets a GravityPhysicsController move them. Measuring scales
 * each ImageView to the design size, and size changes give the controller its pixel bounds. Layout
 * changes rebuild the bodies, and each draw steps the simulation and repositions the children.
 * Sensor readings and enable or disable calls pass straight to the controller.
 */
package app.gravity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ikeyboard.theme.red.moon.samurai.R;

public class GravityKeyboardView extends FrameLayout {

    /**
     * Assigned only in the constructor, so every forwarding method can use it without a null
     * check.
     */
    private GravityPhysicsController physics;

    public GravityKeyboardView(Context context) {
        this(context, null);
    }

    public GravityKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout with no background skips onDraw, and without onDraw the simulation would
        // never be stepped.
        setWillNotDraw(false);
        physics = new GravityPhysicsController(this);
    }

    public void onGravityChanged(float x, float y, float accuracy) {
        physics.onGravityChanged(x, y, accuracy);
    }

    public void enablePhysics() {
        physics.enable();
    }

    public void disablePhysics() {
        physics.disable();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // syncViews invalidates the container, so each draw schedules the next one, and the
        // animation runs until physics is disabled.
        physics.syncViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Android calls onSizeChanged before onLayout in the same pass, so walls rebuilt here
            // already use the new size.
            physics.onLayoutChanged();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        float scaleX = width * 1.0f / getResources().getDimensionPixelSize(R.dimen.design_gravity_width);
        float scaleY = height * 1.0f / getResources().getDimensionPixelSize(R.dimen.design_gravity_height);
        // Example: a 1080x600 view with a 360x300 design gives scaleX 3 and scaleY 2, so scale is
        // 2 and a 40x40 drawable is measured at 80x80; one factor for both sides keeps the
        // drawable's aspect ratio.
        float scale = Math.min(scaleX, scaleY);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    int drawableWidth = (int) (drawable.getIntrinsicWidth() * scale);
                    int drawableHeight = (int) (drawable.getIntrinsicHeight() * scale);
                    // super.onMeasure has already measured every child. Only ImageViews that have
                    // a drawable are measured again, and they reuse the parent's modes with the
                    // scaled sizes.
                    int measureWidth = MeasureSpec.makeMeasureSpec(drawableWidth, widthMode);
                    int measureHeight = MeasureSpec.makeMeasureSpec(drawableHeight, heightMode);
                    imageView.measure(measureWidth, measureHeight);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Walls are built from this size the next time the layout changes.
        physics.setSize(w, h);
    }
}
