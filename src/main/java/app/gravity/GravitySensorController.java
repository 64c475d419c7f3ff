/*
 * Connects the accelerometer to a GravityKeyboardView. attach fills the view with one centred
 * image per keyboard layout item, each tagged with the circle flag and density that the physics
 * reads. startListening and stopListening register or remove the listener and turn physics on or
 * off. attach must run first, and without a sensor service neither method does anything.
 */
package app.gravity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.keyboard.KeyboardLayout;
import com.qisi.plugin.keyboard.KeyboardManager;

public class GravitySensorController {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean listening;
    private GravityKeyboardView gravityView;

    /**
     * The device y axis points up while pixel y points down, so an upright device's positive y
     * already pulls keys toward the bottom. The x axes point the same way, so x is negated to make
     * gravity match.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float x = -1 * event.values[0];
                float y = event.values[1];
                // cap accuracy at two
                int accuracy = Math.min(event.accuracy, 2);
                // Accuracy is the sensor status level, capped so a high status acts like medium;
                // isStable uses it as its change threshold.
                gravityView.onGravityChanged(x, y, accuracy);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public void attach(Context context, KeyboardLayout layout, GravityKeyboardView gravityView) {
        this.gravityView = gravityView;
        // gravityView is stored before this check, while the start and stop guards also need
        // sensorManager.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // One centred params object serves every key, so all keys start stacked in the middle
        // until physics moves them.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        for (KeyboardManager.KeyboardItem item : layout.getItems()) {
            ImageView view = new ImageView(context);
            // assign gravity key drawable
            Drawable keyDrawable = layout.getDrawable(item.image);
            view.setImageDrawable(keyDrawable);
            // addBody reads these tags and casts them to Boolean and Float.
            view.setTag(R.id.gravity_keyboard_view_circle_tag, item.circle);
            view.setTag(R.id.gravity_keyboard_view_density_tag, item.density);
            gravityView.addView(view, params);
        }
    }

    public void stopListening() {
        // The listening flag makes repeated stop calls, or a stop before any start, do nothing.
        if (gravityView == null || sensorManager == null
                || !listening) {
            return;
        }
        gravityView.disablePhysics();
        sensorManager.unregisterListener(sensorListener, accelerometer);
        listening = false;
    }

    public void startListening() {
        // Repeated start calls register the listener only once.
        if (gravityView == null || sensorManager == null
                || listening) {
            return;
        }
        gravityView.enablePhysics();
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        listening = true;
    }
}
