/*
 * Runs a JBox2D world in which each child view of a container is a dynamic body inside four static
 * walls, then copies body positions and angles back onto the views. The world is created on the
 * first layout change, which builds the walls from the size given by setSize and adds a body for
 * every child. Later layout changes rebuild the walls and re-create bodies only for new children
 * or ones clamped back into bounds. Each view keeps its body in a tag, and stepping, impulses and
 * layout all find it there. syncViews steps the world, so a layout change has to come first.
 */
package app.gravity;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.ikeyboard.theme.red.moon.samurai.R;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import java.util.Random;

public class GravityPhysicsController {

    /**
     * Bounce and friction shared by every key fixture; walls set their own values.
     */
    private float restitution = 0.3f;
    /**
     * The device's screen density factor, used as a key's density when its view has no density
     * tag.
     */
    private float density = Resources.getSystem().getDisplayMetrics().density;
    private float friction = 0.3f;
    /**
     * Pixels per world unit on both axes: toWorld(100) is 2 and toPixels(2) is 100. Walls also use
     * it as their half-thickness in pixels.
     */
    private float scale = 50;

    /**
     * Only syncViews reads this flag; onGravityChanged still applies impulses while disabled.
     */
    private boolean enabled = true;
    private World world;
    private ViewGroup container;
    private int viewWidth;
    private int viewHeight;
    /**
     * Last reading taken before stability; isStable compares each new sample with it.
     */
    private float lastX;
    private float lastY;
    /**
     * Counts of consecutive samples that changed by less than the accuracy, capped at 10.
     */
    private int stableCountX;
    private int stableCountY;

    /**
     * Walls.
     */
    private Body wallLeft;
    private Body wallRight;
    private Body wallTop;
    private Body wallBottom;
    /**
     * Varies the starting impulse given to each new body.
     */
    private final Random random = new Random();

    public GravityPhysicsController(ViewGroup container) {
        this.container = container;
    }

    /**
     * Creates the dynamic body for one view, centred on the view's current pixel centre in world
     * units. Its shape and density come from the view's tags. Example: a 100x60 view at (200, 300)
     * has centre (250, 330), so its body starts at (5, 6.6).
     */
    private void addBody(final World world, final View view) {

        // create body
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.position.set(toWorld(view.getX() + view.getWidth() * 0.5f), toWorld(view.getY() + view.getHeight() * 0.5f));

        Boolean circleTag = (Boolean) view.getTag(R.id.gravity_keyboard_view_circle_tag);
        Shape shape;
        // A missing circle tag counts as false and gives a box.
        if (circleTag != null && circleTag) {
            shape = createCircleShape(view);
        } else {
            shape = createRectShape(view);
        }

        Float densityTag = (Float) view.getTag(R.id.gravity_keyboard_view_density_tag);
        float keyDensity;
        if (densityTag != null) {
            keyDensity = densityTag;
        } else {
            keyDensity = density;
        }
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.restitution = restitution;
        fixtureDef.friction = friction;
        // Example: a density tag of 1.5 gives a fixture density of 1.5 * 239 / 360, about 0.996.
        fixtureDef.density = keyDensity * 239 / 360.0f;

        Body body = world.createBody(bodyDef);
        body.createFixture(fixtureDef);
        // refreshBodies, syncViews and onGravityChanged all find the body through this tag; a
        // re-created body replaces the old one here.
        view.setTag(R.id.gravity_keyboard_body_tag, body);
        // Each impulse component is a random value from -50 to 49. It is applied at the body
        // centre, so it adds no spin.
        body.applyLinearImpulse(new Vec2(random.nextInt(100) - 50, random.nextInt(100) - 50), body.getPosition());
    }

    private Shape createCircleShape(View view) {
        Shape shape = new CircleShape();
        // The radius is half the view width; the view height does not affect it.
        shape.setRadius(toWorld(view.getWidth() * 0.5f));
        return shape;
    }

    /**
     * Builds the left and right static walls, which share one fixture definition. Each is a box
     * with a half-width of toWorld(50), which is 1 world unit, and a half-height equal to the view
     * height.
     */
    private void createVerticalWalls() {
        float width = toWorld(scale);
        float height = toWorld(viewHeight);

        /**
         * Create left wall.
         */
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;

        // Create the wall shape.
        PolygonShape wallShape = new PolygonShape();
        // setAsBox takes half extents, so each wall is 2 world units (100 px) thick.
        wallShape.setAsBox(width, height);

        // Create a fixture.
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = wallShape;
        fixtureDef.density = 0.5f;
        fixtureDef.restitution = 0.3f;
        fixtureDef.friction = 0.5f;

        // With its centre at -width, the left wall's inner face lies exactly at x = 0.
        bodyDef.position.set(-width, height);
        wallLeft = world.createBody(bodyDef);
        wallLeft.createFixture(fixtureDef);

        /*
          Create right wall.
         */
        bodyDef.position.set(toWorld(viewWidth) + width, 0);
        // A centre one half-width past the right edge puts this wall's inner face at the view
        // width.
        wallRight = world.createBody(bodyDef);
        wallRight.createFixture(fixtureDef);
    }

    private Shape createRectShape(View view) {
        PolygonShape shape = new PolygonShape();
        // Half extents again: a 100x60 view gives half sizes of 1 and 0.6.
        shape.setAsBox(toWorld(view.getWidth() * 0.5f), toWorld(view.getHeight() * 0.5f));
        return shape;
    }

    /**
     * Builds the top and bottom walls the same way. Each is centred at x = 0 with a half-width
     * equal to the view width, so it spans from minus to plus the view width.
     */
    private void createHorizontalWalls() {
        /**
         * Create top wall.
         */
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyType.STATIC;

        // Create the wall shape.
        PolygonShape wallShape = new PolygonShape();
        float width = toWorld(viewWidth);
        float height = toWorld(scale);
        wallShape.setAsBox(width, height);

        // Create a fixture.
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = wallShape;
        fixtureDef.density = 0.5f;
        fixtureDef.restitution = 0.3f;
        fixtureDef.friction = 0.5f;

        // The top wall's inner face lies at y = 0.
        bodyDef.position.set(0, -height);
        wallTop = world.createBody(bodyDef);
        wallTop.createFixture(fixtureDef);

        // Create bottom wall. Since bodyDef is already the static body we can just update the position.
        bodyDef.position.set(0, toWorld(viewHeight) + height);
        // The bottom wall's inner face lies at the view height.
        wallBottom = world.createBody(bodyDef);
        wallBottom.createFixture(fixtureDef);
    }

    /**
     * Refresh physics bodies.
     */
    private void refreshBodies() {

        // The first call creates the world with gravity along +y, which points down the screen
        // because view y grows downward. Later calls keep the world and its bodies but destroy and
        // rebuild all four walls, because the walls depend on viewWidth and viewHeight.
        if (world == null) {
            world = new World(new Vec2(0, 10));
            // Create all walls.
            createHorizontalWalls();
            createVerticalWalls();
        } else {
            /**
             * Make sure we destroy old walls before creating bodies.
             */
            world.destroyBody(wallTop);
            world.destroyBody(wallBottom);
            world.destroyBody(wallLeft);
            world.destroyBody(wallRight);
            // Create all walls.
            createHorizontalWalls();
            createVerticalWalls();
        }

        // The bounds are in the container's own coordinates, so they start at 0, 0.
        float left = 0;
        float right = left + container.getWidth();
        float top = 0;
        float bottom = top + container.getHeight();

        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            Body body = (Body) child.getTag(R.id.gravity_keyboard_body_tag);
            if (body == null) {
                // On the first pass every child takes this branch and gets a body at its laid-out
                // position.
                addBody(world, child);
            } else {
                // A simulated child keeps its body unless part of it lies outside the bounds. In
                // that case the view is clamped and a new body is built there, which drops its
                // velocity and gives it a fresh random kick.
                boolean changed = keepInBounds(left, right, top, bottom, child);
                if (changed) {
                    world.destroyBody(body);
                    addBody(world, child);
                }
            }

        }
    }

    /**
     * Returns true once both axes have changed by less than accuracy for 10 samples in a row.
     * Example with accuracy 2: ten readings in a row, each within 2 of the stored one, bring both
     * counts to 10, and that tenth call returns true.
     */
    private boolean isStable(float x, float y, float accuracy) {
        float deltaX = Math.abs(x - lastX);
        float deltaY = Math.abs(y - lastY);
        // An accuracy of 0 or less never passes this test, so such readings are never stable.
        if (deltaX < accuracy) {
            if (stableCountX < 10) {
                stableCountX++;
            }
        } else {
            stableCountX = 0;
        }
        if (deltaY < accuracy) {
            if (stableCountY < 10) {
                stableCountY++;
            }
        } else {
            stableCountY = 0;
        }
        // While stable, lastX and lastY stay unchanged, so later samples are compared with the
        // last reading before stability, and one large jump resets that axis.
        if (stableCountX >= 10 && stableCountY >= 10) {
            return true;
        }

        lastX = x;
        lastY = y;
        return false;
    }


    /**
     * @return pixels
     */
    private float toPixels(float world) {
        return world * scale;
    }


    /**
     * @return world unit
     */
    private float toWorld(float pixels) {
        return pixels / scale;
    }

    private float toDegrees(float radians) {
        // Uses 3.14 for pi: 1.57 radians gives 90 degrees.
        return radians / 3.14f * 180;
    }


    /**
     * Moves the child's view, not its body, back inside the rectangle and reports whether it
     * moved. Example: a 100 px wide child at x = 950 in a 1000 px container moves to x = 900. A
     * child larger than the rectangle ends up pinned to the top or left.
     */
    private boolean keepInBounds(float left, float right, float top, float bottom, View child) {
        boolean adjusted = false;
        if (child.getY() < top) {
            child.setY(top);
            adjusted = true;
        } else if (child.getY() + child.getHeight() > bottom) {
            child.setY(bottom - child.getHeight());
            adjusted = true;
        }

        if (child.getX() < left) {
            child.setX(left);
            adjusted = true;
        } else if (child.getX() + child.getWidth() > right) {
            child.setX(right - child.getWidth());
            adjusted = true;
        }
        return adjusted;
    }

    /**
     * Each call advances the world by one 1/60 s step with 3 velocity and 10 position iterations,
     * so simulation speed follows the draw rate. While disabled it returns before invalidating,
     * which stops the draw loop.
     */
    public void syncViews() {
        if (!enabled) {
            return;
        }
        world.step(1 / 60f, 3, 10);
        // Update view locations.
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            Body body = (Body) child.getTag(R.id.gravity_keyboard_body_tag);
            // Children added since the last layout change have no body yet and stay where layout
            // put them.
            if (body == null) {
                continue;
            }
            // The body position is the view's centre, so half the size is subtracted. Example: a
            // centre at 5 world units with width 100 gives x = 250 - 50 = 200.
            child.setX(toPixels(body.getPosition().x) - child.getWidth() * 0.5f);
            child.setY(toPixels(body.getPosition().y) - child.getHeight() * 0.5f);
            // The remainder keeps rotation between -360 and 360 degrees.
            child.setRotation(toDegrees(body.getAngle()) % 360);
        }
        // Invalidate to draw.
        container.invalidate();
    }

    public void onLayoutChanged() {
        refreshBodies();
    }

    /**
     * Sets world gravity to 10 on each axis, with the sign of the reading. Unless readings are
     * stable, every body also gets an impulse equal to the raw reading. Example: x = 3.2 and y =
     * -0.5 set gravity to (10, -10) and apply an impulse of (3.2, -0.5).
     */
    public void onGravityChanged(float x, float y, float accuracy) {
        if (world != null && world.getGravity() != null) {
            // A reading of exactly 0 counts as negative and gives -10.
            world.getGravity().x = (x > 0) ? 10 : -10;
            world.getGravity().y = (y > 0) ? 10 : -10;
        }

        // Stable readings skip the impulses and leave the bodies to gravity alone.
        if (isStable(x, y, accuracy)) {
            return;
        }

        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            Vec2 gravity = new Vec2(x, y);
            View child = container.getChildAt(i);
            Body body = (Body) child.getTag(R.id.gravity_keyboard_body_tag);
            if (body != null) {
                body.applyLinearImpulse(gravity, body.getPosition());
            }
        }
    }

    /**
     * Read only when walls are built, so a new size takes effect at the next refreshBodies.
     */
    void setSize(int viewWidth, int viewHeight){
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void enable() {
        setEnabled(true);
    }

    public void disable() {
        setEnabled(false);
    }

    /**
     * Invalidating restarts the draw loop that syncViews keeps going; after a disable it gives one
     * more draw, which returns early.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        container.invalidate();
    }
}
