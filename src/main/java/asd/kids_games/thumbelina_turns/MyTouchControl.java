/*
 * Routes touch gestures to the renderer's input queue and turns swipes into moves of the level's
 * Girl. A horizontal swipe changes her target lane and an up swipe starts a jump, both only while
 * she is in Run and the game is not over.
 */
package asd.kids_games.thumbelina_turns;

import app.render.App;
import app.render.TouchControl;

class MyTouchControl extends TouchControl {

    @Override
    public void zoom(float delta) {

    }

    @Override
    public void up(float x, float y) {

        // Releasing the touch clears any selection made by down or move.
        App.getMainActivity().getGlesView().renderer.inputQueue.deselectAll();
    }

    @Override
    public void move(float x, float y) {
        App.getMainActivity().getGlesView().renderer.inputQueue.move(x, y);
        App.getMainActivity().getGlesView().renderer.inputQueue.select(x, y);
    }

    @Override
    public void drag(float x, float y) {

    }

    @Override
    public void down(float x, float y) {
        App.getMainActivity().getGlesView().renderer.inputQueue.move(x, y);
        App.getMainActivity().getGlesView().renderer.inputQueue.select(x, y);
    }

    @Override
    public void click(float x, float y) {

        App.getMainActivity().getGlesView().renderer.inputQueue.click(x, y);

    }

    /**
     * @param horisont - double point drag to the right = true, to the left = false;
     * @param vertical - to the bottom = false ,to the top = true
     */
    @Override
    public void diagonalSwipe(boolean horisont, boolean vertical){

        // Lane first: a lane change needs the Run state, which the jump ends.
        horizontalSwipe(horisont);
        verticalSwipe(vertical);
    }

    @Override
    public void horizontalSwipe(boolean leftToRight) {
        Level level = (Level)App.getMainActivity().getLevel();
        // Lane changes are refused outside Run, so none can happen mid-jump or during a fall; X is
        // clamped to -1..1, matching the three obstacle lanes.
        if (level.isGameOver || ((Level.Girl) level.gameHero).girlAction != Level.GirlAction.Run) {
            return;
        } else if (leftToRight) {
            ((Level.Girl) level.gameHero).X = Math.min(1, ((Level.Girl) level.gameHero).X + 1);
        } else {
            ((Level.Girl) level.gameHero).X = Math.max(-1, ((Level.Girl) level.gameHero).X - 1);
        }
    }

    @Override
    public void verticalSwipe(boolean isUp) {
        Level level = (Level)App.getMainActivity().getLevel();
        Level.GirlAction gstate = ((Level.Girl)level.gameHero).girlAction;
        // A down swipe does nothing. An up swipe sets frame to 0 so that Level's step ends the
        // jump after jumpFrames frames.
        if (level.isGameOver || gstate != Level.GirlAction.Run) {
            return;
        } else if (level.isPlayInProgress() && isUp) {
            ((Level.Girl)level.gameHero).frame = 0;
            ((Level.Girl)level.gameHero).girlAction = Level.GirlAction.Jump;
        }
    }

    @Override
    public void pointerDown(float x, float y) {

    }
}
