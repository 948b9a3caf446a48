/*
 * Robolectric checks of the game activity at start-up. The first test checks that the GL view's
 * parent frame lies inside the game frame, that an ad exists under key -1, that the loop thread is
 * alive and that a level gets built. The second test checks that the activity's crash handler
 * passes uncaught errors on to the handler that was installed before it.
 */
package app.render;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void activityStartsWithGlViewTimerAndBanner() throws Exception {
        GameDevice device = new GameDevice();
        GameActivity activity = device.activity;
        FrameLayout glesFrame = activity.findViewById(asd.kids_games.thumbelina_turns.R.id.frameForGLES);
        assertSame(glesFrame, activity.getGlesView().getParent());
        assertTrue(isInside(glesFrame, activity.gameFrame));
        // The ad controller keeps an entry under key -1 from the start.
        assertNotNull(activity.getAdController().ads.get(-1));
        assertTrue(activity.loopThread.isAlive());
        // gameStep builds the level it steps
        long end = System.currentTimeMillis() + 5000;
        while (activity.level == null && System.currentTimeMillis() < end) Thread.sleep(10);
        // The loop thread builds the level on its own, so the test polls for up to 5 s instead of
        // reading it at once.
        assertNotNull(activity.level);
    }

    @Test
    public void uncaughtErrorsAreHandedOnToTheEarlierHandler() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the device is built, so the game's handler finds this one as the
        // earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            new GameDevice();
            IllegalStateException error = new IllegalStateException("on a worker");
            Thread worker = new Thread(() -> {
                throw error;
            });
            worker.start();
            worker.join();
            // Exactly the worker's error, once.
            assertEquals(Collections.singletonList(error), handedOn);
        } finally {
            // Restores the JVM-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static boolean isInside(android.view.View view, android.view.ViewGroup group) {
        // Walks up the ancestors only, so a view never counts as inside itself.
        for (android.view.ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == group) return true;
        }
        return false;
    }
}
