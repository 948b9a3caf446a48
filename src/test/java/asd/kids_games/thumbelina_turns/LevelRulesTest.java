/*
 * Robolectric tests of the runner level's rules. passes places the girl at a lane and action, then
 * asks an obstacle whether that position is valid. The other tests check that the obstacle layout
 * is fixed by the level id, that saved scores and the level id only go up on a win, and that a
 * toadstool near the girl plays through its last animation frames.
 */
package asd.kids_games.thumbelina_turns;

import app.render.GameDevice;
import app.render.SceneNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {

    private Level level;

    /**
     * The girl is the level's hero; each call moves her, so later checks in the same test do not
     * depend on earlier ones.
     */
    private boolean passes(Level.Pregrada obstacle, float x, Level.GirlAction action) {
        Level.Girl girl = (Level.Girl) level.gameHero;
        girl.x = x;
        girl.girlAction = action;
        return obstacle.isValidPosition();
    }

    /**
     * Generic so that chained calls keep the obstacle's own type.
     */
    private static <T extends Level.Pregrada> T at(T obstacle, float x, float turnZ) {
        obstacle.x = x;
        obstacle.turnZ = turnZ;
        return obstacle;
    }

    @Test
    public void eachObstacleDecidesWhetherTheGirlPasses() {
        level = new Level(0);
        Level.GirlAction run = Level.GirlAction.Run, jump = Level.GirlAction.Jump;
        // Lane obstacles block only their own lane, and a jump clears them.
        for (Level.Pregrada lane : new Level.Pregrada[]{level.new Juk(40), level.new Belka(40), level.new Krot(40)}) {
            at(lane, 0, 0);
            assertFalse(passes(lane, 0, run));
            assertTrue(passes(lane, 1, run));
            assertTrue(passes(lane, 0, jump));
        }
        // between two lanes: only the far lane or a jump passes
        Level.Pregrada grasshopper = at(level.new Kuznechik(40), 0.5f, 90);
        assertFalse(passes(grasshopper, 0, run));
        assertFalse(passes(grasshopper, 1, run));
        assertTrue(passes(grasshopper, -1, run));
        assertTrue(passes(grasshopper, 1, jump));
        // the snake: only a jump, in any lane
        Level.Pregrada snake = at(level.new Snake(40), 1, 0);
        assertFalse(passes(snake, -1, run));
        assertTrue(passes(snake, 1, jump));
        // the stag beetle blocks its lane and the neighbouring one its turn points at
        Level.Pregrada stag = at(level.new JukOlen(40), 0, 90);
        assertFalse(passes(stag, 0, run));
        assertFalse(passes(stag, -1, run));
        assertTrue(passes(stag, 1, run));
        assertTrue(passes(stag, -1, jump));
        at(stag, 0, -90);
        assertFalse(passes(stag, 1, run));
        assertTrue(passes(stag, -1, run));
        // mushrooms: a jump does not pass, another lane does
        for (Level.Pregrada mushroom : new Level.Pregrada[]{level.new Muhomor(40), level.new Poganki(40)}) {
            at(mushroom, 0, 0);
            assertFalse(passes(mushroom, 0, jump));
            assertTrue(passes(mushroom, -1, run));
        }
    }

    @Test
    public void levelLayoutFollowsTheLevelId() {
        // Covers both caps: size 300 + 20·id reaches 880 at id 29 and is held at 900 from 30 (so
        // 900 at 80); the minimum gap 25 − id/3 is 25, 24, 16, 15, then held at 5 for id 80.
        for (int id : new int[]{0, 5, 29, 30, 80}) {
            Level level = new Level(id);
            assertEquals(Math.min(300 + id * 20, 900), level.levelSize);
            int min = Math.max(5, 25 - id / 3);
            assertEquals(30, level.allPregradi.keyAt(0));
            for (int i = 1; i < level.allPregradi.size(); i++) {
                int gap = level.allPregradi.keyAt(i) - level.allPregradi.keyAt(i - 1);
                // Each gap lies in [min, 2·min), for example 16 to 31 on level 29.
                assertTrue("gap " + gap + " on level " + id, gap >= min && gap < 2 * min);
            }
            assertTrue(level.allPregradi.keyAt(level.allPregradi.size() - 1) < level.levelSize);
            // A second build with the same id must give the same keys, types and x positions, so
            // the layout depends on the id alone.
            Level again = new Level(id);
            assertEquals(level.allPregradi.size(), again.allPregradi.size());
            for (int i = 0; i < level.allPregradi.size(); i++) {
                assertEquals(level.allPregradi.keyAt(i), again.allPregradi.keyAt(i));
                assertEquals(level.allPregradi.valueAt(i).getClass(), again.allPregradi.valueAt(i).getClass());
                assertEquals(level.allPregradi.valueAt(i).x, again.allPregradi.valueAt(i).x, 0);
            }
        }
    }

    @Test
    public void winKeepsOnlyABetterScoreAndNeverLowersTheLevelId() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE).edit()
                .putInt("levelId", 2).putInt("level_1", 5).commit();
        GameDevice device = new GameDevice();
        device.startSurface(1280, 720);
        // winASD runs against the started game, so the test waits for the menu first.
        assertTrue(device.framesUntil(() -> "MenuScreen".equals(device.screenName()), 60000));
        Level worse = new Level(1);
        // A score no better than the saved 5 leaves level_1 unchanged.
        worse.winASD();
        assertEquals(5, settings(context).getInt("level_1", 0));
        assertEquals(2, settings(context).getInt("levelId", 0));
        Level better = new Level(1);
        better.levelScore = 9;
        better.bonusesCount = 3;
        better.winASD();
        assertEquals(9, settings(context).getInt("level_1", 0));
        assertEquals(3, settings(context).getInt("bonusesCount_1", 0));
        // Winning level 1 does not lower the saved level id of 2.
        assertEquals(2, settings(context).getInt("levelId", 0));
        new Level(2).winASD();
        // Winning level 2 raises the level id to 3.
        assertEquals(3, settings(context).getInt("levelId", 0));
    }

    @Test
    public void aToadstoolNearTheGirlCyclesThroughItsLastThreeFrames() throws Exception {
        GameDevice device = new GameDevice();
        device.startSurface(1280, 720);
        device.frame();
        GameRenderer renderer = (GameRenderer) device.renderer().levelRenderer;
        GameRenderer.PregradiRenderer obstacles = (GameRenderer.PregradiRenderer) GameDevice.field(renderer, "pregradiRenderer");
        SceneNode node = new SceneNode(null, 0, null, new float[16]);
        node.frame1 = 1;
        // Puts the node 10 units ahead of the girl, in the toadstool renderer's opaque map.
        obstacles.pogankiSM.noTransparent.put((int) renderer.girlY + 10, node);
        Set<Integer> frames = new HashSet<>();
        // Sixty updates give the animation time to reach all of frames 2, 3 and 4.
        for (int i = 0; i < 60; i++) {
            obstacles.pogankiSM.update();
            frames.add(node.frame1);
        }
        assertTrue(frames.toString(), frames.containsAll(Arrays.asList(2, 3, 4)));
    }

    private static android.content.SharedPreferences settings(Context context) {
        return context.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
    }
}
