package app.render;

import asd.kids_games.thumbelina_turns.LevelProbe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
    private GameDevice device;

    @Before
    public void startAtTheMenu() {
        device = new GameDevice();
        device.startSurface(1280, 720);
        // Up to a minute of frames lets the loading screen give way to the menu before any test
        // acts.
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 60000));
    }

    /** The start button: the middle of the width, 40% down. */
    private void tapStart() {
        // 640 is half of the 1280 width and 288 is 40% of the 720 height.
        device.tap(640, 288);
        assertTrue(device.framesUntil(() -> device.screen() instanceof PlayFragment
                && LevelProbe.action(device.level()).equals("Run"), 5000));
    }

    @Test
    public void startButtonPlaysAndSwipesSteer() {
        tapStart();
        GameLevel level = device.level();
        float y = level.gameHero.y;
        // Waiting for y to grow by more than one unit shows that the level is really advancing
        // before any swipe.
        assertTrue(device.framesUntil(() -> level.gameHero.y > y + 1, 2000));
        device.swipe(1, 0);
        // From the starting lane 0, a right swipe gives lane 1. The two left swipes below then
        // step through 0 to -1, one lane per swipe.
        assertEquals(1, LevelProbe.lane(level));
        device.swipe(-1, 0);
        device.swipe(-1, 0);
        assertEquals(-1, LevelProbe.lane(level));
        assertTrue(device.framesUntil(() -> level.gameHero.x < -0.5f, 3000));
        // A dy of -1 is an upward swipe.
        device.swipe(0, -1);
        assertEquals("Jump", LevelProbe.action(level));
    }

    @Test
    public void diagonalSwipeChangesLaneAndJumps() {
        tapStart();
        // dx and dy together in one swipe both change the lane and start a jump.
        device.swipe(1, -1);
        assertEquals(1, LevelProbe.lane(device.level()));
        assertEquals("Jump", LevelProbe.action(device.level()));
    }

    @Test
    public void levelPlayedToAWinIsKept() {
        // A fresh device stores level 0, so the 1 checked after the win comes from this run.
        assertEquals(0, GameActivity.getLevelId());
        tapStart();
        GameLevel level = device.level();
        // steer runs before each check, so the autopilot acts once per frame until the level ends
        // or 90 s pass.
        assertTrue(device.framesUntil(() -> {
            steer(level);
            return level.isGameOver;
        }, 90000));
        assertTrue(level.isWin);
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 10000));
        assertEquals(1, GameActivity.getLevelId());
        assertEquals(1, GameActivity.getLevelScore(0));
        assertEquals(1, device.activity.getScoreAllLevels());
    }

    @Test
    public void levelLostOnAnObstacleKeepsNothing() {
        tapStart();
        GameLevel level = device.level();
        // As steer reads it, the array holds the obstacle's name, its lane as a float and its y
        // position as an int.
        Object[] first = LevelProbe.next(level);
        // into the first obstacle's lane, never jumping
        int lane = Math.round((float) first[1]);
        // Swipes Math.abs(lane) times in the sign of lane. For example, lane -1 gives one left
        // swipe from lane 0.
        for (int i = 0; i < Math.abs(lane); i++) device.swipe(lane, 0);
        assertTrue(device.framesUntil(() -> level.isGameOver, 30000));
        assertFalse(level.isWin);
        // A lost level passes through AdFragment on its way back to the menu.
        assertTrue(device.framesUntil(() -> device.screen() instanceof AdFragment, 5000));
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 10000));
        assertEquals(0, GameActivity.getLevelId());
        assertEquals(0, GameActivity.getLevelScore(0));
    }

    @Test
    public void feedbackIsAskedOnceFromLevelFive() {
        // The rule is checked at stored levels 4 and 5. The menu then opens the feedback screen on
        // its own, and once it has, the rule answers false.
        SettingsStore.writeInt("levelId", device.activity, 4);
        assertFalse(GameActivity.shouldAskFeedback());
        SettingsStore.writeInt("levelId", device.activity, 5);
        assertTrue(GameActivity.shouldAskFeedback());
        assertTrue(device.framesUntil(() -> device.screen() instanceof FeedbackMenu, 2000));
        assertFalse(GameActivity.shouldAskFeedback());
    }

    /** Mushrooms are passed in another lane, every other obstacle by jumping. */
    private void steer(GameLevel level) {
        Object[] next = LevelProbe.next(level);
        // Acts only while the hero runs, so no swipe lands during a jump.
        if (next == null || !LevelProbe.action(level).equals("Run")) return;
        float ahead = (int) next[2] - level.gameHero.y;
        int lane = LevelProbe.lane(level);
        if (next[0].equals("Muhomor") || next[0].equals("Poganki")) {
            int blocked = Math.round((float) next[1]);
            // Leaves the blocked lane only within 15 units. Lane 1 moves left, and any other lane
            // moves right: blocked 0 goes to 1, blocked -1 goes to 0.
            if (lane == blocked && ahead < 15) device.swipe(blocked == 1 ? -1 : 1, 0);
        } else if (ahead < 2.5f) {
            // Every other kind of obstacle is jumped once it is less than 2.5 units ahead.
            device.swipe(0, -1);
        }
    }
}
