/*
 * Checks the gravity view on the activation page and the rules of its physics. The first test
 * reaches the page as a user would, feeds accelerometer readings through the shadow sensor manager
 * and draws frames onto an off-screen canvas, then checks where the child images have ended up.
 * The other tests build a bare view with one item and read the physics body that each child holds
 * in a view tag. frames, tilt and itemsCentreX share the view and sensor fields, so these must be
 * set before any of them is called.
 */
package app.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import keyboard.detect.entity.types.KeyboardTypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.AppLauncher;
import com.qisi.plugin.AppTestBase;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 7: the gravity keyboard on the activation page, and the physics' rules. */
public class GravityPreviewTest extends AppTestBase {

    private GravityKeyboardView view;
    private SensorManager sensors;
    private Sensor accelerometer;

    /**
     * Each draw of the view counts as one frame. The bitmap takes the view's size, and a zero size
     * makes createBitmap throw, so the view must already be laid out.
     */
    private void frames(int count) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            view.draw(canvas);
        }
    }

    /**
     * Sends one reading with the given x, a fixed y of 9.8 and a z of 0 to each registered
     * listener. While nothing is registered, for example while the activity is paused, the reading
     * reaches no one.
     */
    private void tilt(float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 9.8f, 0}).setAccuracy(2).build());
    }

    /** The mean centre of the items, after checking that each centre is inside the view (they turn). */
    private float itemsCentreX() {
        float sum = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View item = view.getChildAt(i);
            float centreX = item.getX() + item.getWidth() / 2f;
            float centreY = item.getY() + item.getHeight() / 2f;
            assertTrue(centreX > 0 && centreX < view.getWidth() && centreY > 0 && centreY < view.getHeight());
            sum += centreX;
        }
        return sum / view.getChildCount();
    }

    @Test
    public void itemsFallWithTiltInsideWallsAndStopWhilePaused() {
        sensors = phone.app.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Version code 1300 and offline mode make the splash open the page after about 3 s with no
        // ad, which the 3100 ms advance below relies on.
        AppLauncher.installKeyboard(KeyboardTypes.KIKA_PACKAGE_PRIMARY, 1300);
        AppLauncher.goOffline();
        phone.launch(new Intent());
        phone.advance(3100);
        view = (GravityKeyboardView) installPage().findViewById(R.id.gravity_view);

        // One image per item, at its drawable's size times the smaller ratio to the 360 x 300 design.
        assertEquals(4, view.getChildCount());
        // Example: a 720 x 600 view gives min(2, 2) = 2, so a drawable 40 pixels wide is expected
        // to be 80 pixels wide. The int cast truncates, so the expected width matches only if the
        // view rounds its sizes the same way.
        float scale = Math.min(view.getWidth() / 360f, view.getHeight() / 300f);
        ImageView moon = (ImageView) view.getChildAt(0);
        assertEquals((int) (moon.getDrawable().getIntrinsicWidth() * scale), moon.getWidth());

        // A negative x reading moves the items toward the right and a positive one moves them
        // toward the left. After 300 frames the mean centre must be past 60% or below 40% of the
        // width.
        tilt(-9.8f);
        frames(300);
        assertTrue(itemsCentreX() > view.getWidth() * 0.6f);
        tilt(9.8f);
        frames(300);
        assertTrue(itemsCentreX() < view.getWidth() * 0.4f);

        // Pausing must unregister the sensor listener. After a tilt reading and 100 frames, every
        // item must stay where it was, with zero tolerance.
        phone.activities.get(phone.activities.size() - 1).pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        tilt(-9.8f);
        float before = itemsCentreX();
        frames(100);
        assertEquals(before, itemsCentreX(), 0f);

        // Resuming registers the listener again, so the same tilt moves the items right once more.
        phone.activities.get(phone.activities.size() - 1).resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        tilt(-9.8f);
        frames(300);
        assertTrue(itemsCentreX() > view.getWidth() * 0.6f);
    }

    private View laidOutItem() {
        // Measures and lays out a new 360 x 300 view with one block image. This is how the item
        // gets the body that the tests below read from its tag.
        view = new GravityKeyboardView(phone.app);
        ImageView item = new ImageView(phone.app);
        item.setImageResource(R.drawable.key_block);
        view.addView(item);
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 300);
        return item;
    }

    @Test
    public void readingsStopPushingOnceStableOnBothAxes() {
        Body body = (Body) laidOutItem().getTag(R.id.gravity_keyboard_body_tag);
        // Ten identical readings of (5, 5, 1) make the readings stable. The velocity after them is
        // the baseline.
        for (int i = 0; i < 10; i++) {
            view.onGravityChanged(5, 5, 1);
        }
        Vec2 pushed = body.getLinearVelocity().clone();
        // A change of 0.5 on x leaves the velocity as it was, but a change of 2 moves it. So once
        // the readings are stable, a small change is ignored, with the threshold somewhere between
        // 0.5 and 2.
        view.onGravityChanged(5.5f, 5, 1);
        assertEquals(pushed, body.getLinearVelocity());
        view.onGravityChanged(7, 5, 1);
        assertNotEquals(pushed, body.getLinearVelocity());
    }

    @Test
    public void itemOutsideTheViewIsPutBackOnTheNextLayout() {
        View item = laidOutItem();
        Body oldBody = (Body) item.getTag(R.id.gravity_keyboard_body_tag);
        // Moves the item past the right edge and above the top edge, then lays the view out again
        // with a height of 299.
        item.setX(400);
        item.setY(-30);
        view.layout(0, 0, 360, 299);
        // The item is clamped to x = 360 minus its width and y = 0, and it gets a new body. The
        // body's x is the item's centre divided by 50, so for an item 40 wide it is (360 - 20) /
        // 50 = 6.8.
        assertEquals(360 - item.getWidth(), item.getX(), 0f);
        assertEquals(0, item.getY(), 0f);
        Body body = (Body) item.getTag(R.id.gravity_keyboard_body_tag);
        assertNotEquals(oldBody, body);
        assertEquals((360 - item.getWidth() / 2f) / 50, body.getPosition().x, 0.001f);
    }
}
