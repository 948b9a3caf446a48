/*
 * Tracks one level's frame count, score and end state. Each tick, levelStep advances the frame
 * counter and the hero. Once gameOverASD or winASD sets isGameOver and loads gameOverCountdown,
 * each later step counts down and calls exitLevel when the count reaches zero. gameHero must be
 * assigned before the first levelStep.
 */
package app.render;

import android.util.Log;

public abstract class GameLevel {
    public int levelFrame = 0;
    public final int levelId;
    public int levelScore = 0;
    public int bonusesCount;
    /**
     * Frames left before the menu returns; with the default delay of 60, exitLevel first runs on
     * the 60th step after the level ends.
     */
    int gameOverCountdown;
    public int gameOverFramesDelay = 60;
    public int winFramesDelay = 60;

    public boolean isWin;
    public boolean isGameOver;
    public GameObject gameHero;


    public GameLevel(int id) {
        levelId = id;
    }
    void exitLevel() {
        App.getMainActivity().showMainMenu();
    }
    public void gameOverASD() {
        isGameOver = true;
        Log.e("", "gameOver");
        gameOverCountdown = gameOverFramesDelay;
    }
    /**
     * True only while the renderer's input queue exists and its current screen is the play screen
     * or the ad screen.
     */
    public synchronized boolean isPlayInProgress() {
        return App.getMainActivity().getGlesView().renderer.inputQueue != null
                && (App.getMainActivity().getGlesView().renderer.inputQueue.currentState == App.getMainActivity().getGlesView().renderer.inputQueue.playScreen  || App.getMainActivity().getGlesView().renderer.inputQueue.currentState == App.getMainActivity().getGlesView().renderer.inputQueue.adScreen);
    }

    public boolean levelStep() {
        levelFrame++;
        gameHero.step();
        if (isGameOver) {
            gameOverCountdown--;
            if (gameOverCountdown <= 0) {
                exitLevel();
            }
        }
        return true;
    }
    public void winASD() {
        Log.e("", "win");
        isGameOver = true;
        isWin = true;
        // The bonus count and score are written together, and only when the new score beats the
        // stored one.
        if (levelScore > SettingsStore.readInt("level_" + levelId, App.getContext())) {
            SettingsStore.writeInt("bonusesCount_" + levelId, App.getContext(), bonusesCount);
            SettingsStore.writeInt("level_" + levelId, App.getContext(), levelScore);
        }
        // The max keeps a higher stored value: winning level 3 with 7 stored leaves 7, while 3
        // stored becomes 4.
        if (levelId >= GameActivity.getLevelId()) {
            SettingsStore.writeInt("levelId", App.getContext(), Math.max(levelId + 1, SettingsStore.readInt("levelId", App.getContext())));
        }
        App.getMainActivity().getGlesView().renderer.inputQueue.menuScreen.resetLevelItem(levelId + 1);
        App.getMainActivity().ratesDownloader.restart();
        gameOverCountdown = winFramesDelay;
    }
}
