/*
 * Drives each menu screen by taps at fractions of a 1280x720 surface, by back presses and by
 * volume keys. It reads the screens' private fields through GameDevice.field to check what they
 * hold. startAtTheMenu must run first in each test, since it builds the device the helpers use.
 * The tests cover the level strip and its locks, the settings volume bar, pausing on leaving, the
 * exit screen, the feedback screen opening a store link, and volume-key steps.
 */
package app.render;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static app.render.GameDevice.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private GameDevice device;

    private void startAtTheMenu() {
        device = new GameDevice();
        device.startSurface(1280, 720);
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 60000));
        // Five more frames are drawn after the menu first appears, before the test acts.
        device.frames(5);
    }

    /** A tap at screen fractions, then frames enough for the screen to answer. */
    private void tap(float x, float y) {
        // Fractions scale to pixels, so (0.5, 0.4) becomes (640, 288), the start button.
        device.tap(x * 1280, y * 720);
        device.frames(3);
    }

    private boolean shows(Class<? extends Screen> screen) {
        // isInstance(null) is false, so having no screen counts as not shown. Each check waits up
        // to 3 s.
        return device.framesUntil(() -> screen.isInstance(device.screen()), 3000);
    }

    private int musicVolume() {
        return ((AudioManager) device.activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void menuShowsScoreSwitchesStripPageAndPlaysOnlyUnlockedLevels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored level 3, with scores of 2 for level 0 and 3 for level 2. Level 1 has none, so the
        // score button shows 2 + 3 = 5.
        SettingsStore.writeInt("levelId", context, 3);
        SettingsStore.writeInt("level_0", context, 2);
        SettingsStore.writeInt("level_2", context, 3);
        startAtTheMenu();
        MenuScreen menu = (MenuScreen) device.screen();
        Object score = null;
        // If the items held several ScoreButtons, the last one would be checked.
        for (Object item : (Iterable<?>) field(menu, "items")) {
            if (item.getClass().getSimpleName().equals("ScoreButton")) score = item;
        }
        assertEquals("5", field(score, "scoreText"));

        // the level label slides the strip in; the strip stands on the stored level, 3
        tap(0.5f, 0.07f);
        device.frames(15);
        Object panel = field(menu, "levelsPanel");
        // After fifteen frames the panel's offset has reached 1.
        assertEquals(1f, (float) field(panel, "panelOffset"), 0);
        Object scroller = field(panel, "scroller");
        android.util.SparseArray<?> buttons = (android.util.SparseArray<?>) field(scroller, "buttons");
        Widget locked = (Widget) buttons.get(5);
        // Button 5 is past the stored level 3, so it carries the scroller's lock texture object
        // itself; assertSame checks identity.
        assertSame(field(scroller, "lockTexture"), locked.content.texture);
        // Widget positions are passed to tap, which scales them by the screen size, so posX and
        // posY act as screen fractions.
        tap(locked.posX, locked.posY);
        device.frames(20);
        // Tapping the locked button does not move the selection beyond the stored level.
        assertTrue(device.activity.currentLevel <= 3);
        // a fling far to the right stops at the stored level too
        device.swipe(-1, 0);
        // Forty frames let the fling settle before the check.
        device.frames(40);
        assertTrue(device.activity.currentLevel <= 3);

        Widget second = (Widget) buttons.get(1);
        tap(second.posX, second.posY);
        // Button 1 lies below the stored level, so tapping it selects level 1.
        assertTrue(device.framesUntil(() -> device.activity.currentLevel == 1, 3000));
        // The start button plays the selected level, not level 0.
        tap(0.5f, 0.4f);
        assertTrue(shows(PlayFragment.class));
        assertEquals(1, device.level().levelId);
        device.activity.onBackPressed();
        assertTrue(shows(MenuScreen.class));
        // Back goes from play to the menu, and back on the menu opens the exit screen.
        device.activity.onBackPressed();
        assertTrue(shows(ExitScreen.class));
    }

    @Test
    public void settingsSetTheVolumeFromTheBarAndClose() throws Exception {
        startAtTheMenu();
        // (0.06, 0.1) is the settings button near the top left.
        tap(0.06f, 0.1f);
        assertTrue(shows(SettingsScreen.class));
        SettingsScreen settings = (SettingsScreen) device.screen();
        Object version = field(settings, "versionLabel");
        assertEquals("Version:  1.0", ((TextureManager.TextTexture) field(version, "texture")).text);
        // the bar spans x 0.4875 to 0.7125 at y 0.22; a touch sets the volume, the fill follows
        tap(0.6f, 0.22f);
        // 0.6 lies (0.6 - 0.4875) / 0.225 = 0.5 of the way along the bar, and 0.5 × 15 = 7.5
        // truncates to 7.
        assertEquals(7, musicVolume());
        Object volume = field(settings, "volumeSection");
        Widget bar = (Widget) field(volume, "background");
        Widget fill = (Widget) field(volume, "slider");
        // The fill's width follows the volume as a share of the bar: 7 of 15.
        assertEquals(bar.width * 7 / 15, fill.width, 0.0001);
        // truncated: the right end gives the maximum only where the position comes to exactly 1
        tap(0.7125f, 0.22f);
        assertTrue(musicVolume() >= 14);
        // A touch right of the bar clamps to the maximum of 15 and fills the bar.
        tap(0.95f, 0.22f);
        assertEquals(15, musicVolume());
        assertEquals(bar.width, fill.width, 0.0001);
        // The left end gives 0, and a touch further left stays at 0 with an empty fill.
        tap(0.4875f, 0.22f);
        assertEquals(0, musicVolume());
        tap(0.1f, 0.22f);
        assertEquals(0, musicVolume());
        assertEquals(0, fill.width, 0);

        // (0.5, 0.92) is the close button at the bottom centre.
        tap(0.5f, 0.92f);
        assertTrue(shows(MenuScreen.class));
        tap(0.06f, 0.1f);
        assertTrue(shows(SettingsScreen.class));
        // Back also closes the settings screen.
        device.activity.onBackPressed();
        assertTrue(shows(MenuScreen.class));
    }

    @Test
    public void leavingDuringALevelPausesItUntilResume() {
        startAtTheMenu();
        tap(0.5f, 0.4f);
        // Waiting for y past 1 makes sure the level is running before the activity leaves.
        assertTrue(device.framesUntil(() -> device.screen() instanceof PlayFragment && device.level().gameHero.y > 1, 5000));
        GameLevel level = device.level();
        // pause and stop, then restart and resume, are the calls an activity gets on leaving and
        // coming back.
        device.controller.pause().stop();
        device.controller.restart().resume();
        assertTrue(shows(PauseFragment.class));
        float y = level.gameHero.y;
        device.frames(10);
        // Ten frames leave the hero's y unchanged, so the level stays frozen on the pause screen.
        assertEquals(y, level.gameHero.y, 0);
        tap(0.5f, 0.5f);
        assertTrue(shows(PlayFragment.class));
        // A tap on the centre resumes the same level object, which then runs on from where it
        // stopped.
        assertSame(level, device.level());
        assertTrue(device.framesUntil(() -> level.gameHero.y > y, 2000));
    }

    @Test
    public void exitScreenResumesQuitsAndTimesItsBack() {
        startAtTheMenu();
        device.activity.onBackPressed();
        assertTrue(shows(ExitScreen.class));
        device.frames(40);
        // without a promo every widget still drew: the batch was drawn through and emptied
        assertEquals(0, device.renderer().shaderProgram.scenePlugin.nodes.size());
        // Back on the exit screen returns to the menu, like the tap at (0.6, 0.5) below.
        device.activity.onBackPressed();
        assertTrue(shows(MenuScreen.class));

        device.activity.onBackPressed();
        assertTrue(shows(ExitScreen.class));
        tap(0.6f, 0.5f);
        assertTrue(shows(MenuScreen.class));

        device.activity.onBackPressed();
        assertTrue(shows(ExitScreen.class));
        device.activity.onBackPressed();
        // A second back press on the exit screen finishes the activity.
        assertTrue(device.activity.isFinishing());

        // Clears Robolectric's finishing flag, so the later tap at (0.4, 0.5) is judged on its
        // own.
        shadowOf(device.activity).resetIsFinishing();
        device.frames(40);
        tap(0.4f, 0.5f);
        assertTrue(device.activity.isFinishing());
    }

    @Test
    public void feedbackRateOpensTheStoreAndReturns() {
        startAtTheMenu();
        // setState opens the feedback screen directly, bypassing the stored-level rule.
        device.renderer().inputQueue.setState(device.renderer().inputQueue.feedbackScreen);
        assertTrue(shows(FeedbackMenu.class));
        // (0.6, 0.85) is the rate button. With nothing registered for the market link, the web
        // link is opened.
        tap(0.6f, 0.85f);
        Intent web = shadowOf(device.activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=asd.kids_games.thumbelina_turns", web.getDataString());
        assertTrue(shows(MenuScreen.class));

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=asd.kids_games.thumbelina_turns"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registering a resolve entry for the market intent makes the package manager report a
        // store app. The same tap then opens the market link with that app's component.
        shadowOf(device.activity.getPackageManager()).addResolveInfoForIntent(market, store);
        device.frames(70);
        device.renderer().inputQueue.setState(device.renderer().inputQueue.feedbackScreen);
        assertTrue(shows(FeedbackMenu.class));
        tap(0.6f, 0.85f);
        Intent opened = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(market.getData(), opened.getData());
        assertEquals(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), opened.getComponent());

        device.renderer().inputQueue.setState(device.renderer().inputQueue.feedbackScreen);
        assertTrue(shows(FeedbackMenu.class));
        // (0.4, 0.85) is the other button: it returns to the menu, and no activity is started, so
        // the next started intent is null.
        tap(0.4f, 0.85f);
        assertTrue(shows(MenuScreen.class));
        assertEquals(null, shadowOf(device.activity).getNextStartedActivity());
    }

    @Test
    public void volumeKeysStepATenthWithinTheRange() {
        startAtTheMenu();
        AudioManager audio = (AudioManager) device.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // onKeyDown returns true, so the game consumes the volume key itself.
        assertTrue(device.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        device.frames(5);
        assertEquals(0, musicVolume());
        assertTrue(device.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // One step up from 0 is max / 10 in integer division; with a maximum of 15 that is 1.
        assertTrue(device.framesUntil(() -> musicVolume() == max / 10, 2000));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        device.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        device.frames(5);
        // At the maximum, a step up stays at the maximum.
        assertEquals(max, musicVolume());
        // The key-up is consumed as well.
        assertTrue(device.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
