package asd.kids_games.thumbelina_turns;

import app.render.GameLevel;

/**
 * Reads the runner level's state for the tests and the launcher; it changes nothing.
 */
public class LevelProbe {
    public static Level.Girl girl(GameLevel level) {
        // Assumes the hero is a Level.Girl and throws ClassCastException otherwise.
        return (Level.Girl) level.gameHero;
    }

    public static String action(GameLevel level) {
        return girl(level).girlAction.name();
    }

    /** The target lane, -1 to 1. */
    public static int lane(GameLevel level) {
        return girl(level).X;
    }

    public static int levelSize(GameLevel level) {
        return ((Level) level).levelSize;
    }

    /** The first obstacle at or past the hero's rounded y, or null. */
    public static Level.Pregrada nextObstacle(GameLevel level) {
        Level runner = (Level) level;
        // Rounding makes a hero at y 29.6 find an obstacle keyed 30. The loop returns the nearest
        // obstacle only while keys ascend by index.
        int from = Math.round(runner.gameHero.y);
        for (int i = 0; i < runner.allPregradi.size(); i++) {
            if (runner.allPregradi.keyAt(i) >= from) {
                return runner.allPregradi.valueAt(i);
            }
        }
        return null;
    }

    public static String describe(Level.Pregrada obstacle) {
        return obstacle == null ? "none" : obstacle.getClass().getSimpleName() + "(" + obstacle.x + "," + obstacle.y + ")";
    }

    /** The next obstacle's class name, x and y, or null when none is ahead. */
    public static Object[] next(GameLevel level) {
        Level.Pregrada obstacle = nextObstacle(level);
        // Returns null rather than an empty array when nothing is ahead.
        return obstacle == null ? null : new Object[]{obstacle.getClass().getSimpleName(), obstacle.x, obstacle.y};
    }
}
