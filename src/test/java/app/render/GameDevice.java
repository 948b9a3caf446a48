package app.render;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The emulated device's part that Robolectric does not play: the media info of the raw sounds,
 * the GL thread (surface callbacks and frames) and the main looper between frames.
 */
public class GameDevice {
    public final ActivityController<asd.kids_games.thumbelina_turns.GameActivity> controller;
    /**
     * This is the same object as controller.get(): the built activity class must be assignable to
     * app.render.GameActivity.
     */
    public final GameActivity activity;

    /** A device whose game servers are not there: the setting points at a closed local port. */
    public GameDevice() {
        // javaServer takes host:port and fileServer a full URL.
        this("127.0.0.1:9", "http://127.0.0.1:9");
    }

    /**
     * Stores the setting that points the game at this machine's servers, registers the sounds'
     * media info, then builds the game's activity through onResume.
     */
    public GameDevice(String javaServer, String fileServer) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Written before the activity is built, because startup reads both settings.
        SettingsStore.writeString("javaServer", context, javaServer);
        SettingsStore.writeString("fileServer", context, fileServer);
        // Registered before buildActivity, because players made during setup look up their media
        // info at once.
        registerRawSounds();
        controller = Robolectric.buildActivity(asd.kids_games.thumbelina_turns.GameActivity.class).setup();
        activity = controller.get();
    }

    /** As a device would: every raw resource plays, one second long. */
    static void registerRawSounds() {
        String pkg = "asd.kids_games.thumbelina_turns";
        for (Field f : asd.kids_games.thumbelina_turns.R.raw.class.getFields()) {
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + f.getInt(null)),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            } catch (IllegalAccessException e) {
                // R.raw fields are public static ints, so this only happens if that changes.
                throw new IllegalStateException(e);
            }
        }
    }

    public GameRenderer renderer() {
        return activity.getGlesView().renderer;
    }

    /** The GL thread's start: surface created, then sized. */
    public void startSurface(int width, int height) {
        // The GL arguments are null, so the renderer must not touch them on these calls.
        renderer().onSurfaceCreated(null, null);
        renderer().onSurfaceChanged(null, width, height);
    }

    /** One frame as the GL thread draws it, then the main looper's posted work. */
    public void frame() {
        renderer().onDrawFrame(null);
        // Work that the frame posted to the main thread runs before the next frame or check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws count frames, about every 30 ms. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
            try {
                // Real time passes between frames, so logic that reads the clock sees time go by.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early instead of drawing on.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Draws frames about every 30 ms until the condition holds; false when time runs out. */
    public boolean framesUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // Example: 60000 ms at about 30 ms a frame is at most about 2000 frames, and fewer when
        // frames are slow.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds returns true
            // even with a timeout of 0.
            if (System.currentTimeMillis() > end) return false;
            frame();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A down and an up at a pixel, as the screen reports them to the game frame. */
    public void tap(float x, float y) {
        // Down and up share one down time, so they form one gesture.
        long down = android.os.SystemClock.uptimeMillis();
        touch(down, android.view.MotionEvent.ACTION_DOWN, x, y);
        touch(down, android.view.MotionEvent.ACTION_UP, x, y);
    }

    /** A down at the screen's centre, six moves of 30 pixels along (dx, dy), then an up. */
    public void swipe(int dx, int dy) {
        // Six 30-pixel moves: the finger travels 180 pixels, matching the up event.
        float cx = renderer().getScreenWidth() / 2f, cy = renderer().getScreenHeight() / 2f;
        long start = android.os.SystemClock.uptimeMillis();
        touch(start, android.view.MotionEvent.ACTION_DOWN, cx, cy);
        for (int step = 1; step <= 6; step++) {
            touch(start, android.view.MotionEvent.ACTION_MOVE, cx + dx * 30 * step, cy + dy * 30 * step);
        }
        touch(start, android.view.MotionEvent.ACTION_UP, cx + dx * 180, cy + dy * 180);
    }

    private void touch(long downTime, int action, float x, float y) {
        // Meta state 0. The event goes back to the pool after dispatch, so the receiver must not
        // keep it.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        activity.gameFrame.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The level being played. */
    public GameLevel level() {
        return activity.level;
    }

    /** The class name of the screen the player sees now. */
    public String screenName() {
        return screen() == null ? "none" : screen().getClass().getSimpleName();
    }

    /** The screen the player sees now. */
    public Screen screen() {
        // This is null until the renderer has an input queue.
        return renderer().inputQueue == null ? null : renderer().inputQueue.currentState;
    }

    /** How many rate entries the menu holds. */
    public int rateEntries() {
        try {
            // levelRates is private to the menu. No queue or a null list counts as 0.
            java.util.List<?> list = renderer().inputQueue == null ? null : (java.util.List<?>) field(renderer().inputQueue.menuScreen, "levelRates");
            return list == null ? 0 : list.size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object the game keeps private, looked up from its class upwards. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // The first class that declares the name wins, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class up to Object declares the field.
        throw new NoSuchFieldException(name);
    }
}
