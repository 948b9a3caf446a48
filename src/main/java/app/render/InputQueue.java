package app.render;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The InputQueue class queues touch events from the UI thread and hands them
 * to the current screen state in FIFO order. It also holds the screen states
 * and switches between them.
 */
public class InputQueue {
    /**
     * Touch methods may be called from the UI thread; events wait in a concurrent queue until
     * dispatchEvents runs them on the current screen.
     */
    GameRenderer renderer;
    Screen currentState;
    private Screen nextState;
    LoadingScreen loadingScreen;
    MenuScreen menuScreen;
    SettingsScreen settingsScreen;
    PlayFragment playScreen;
    PauseFragment pauseScreen;
    ExitScreen exitScreen;
    FeedbackMenu feedbackScreen;
    AdFragment adScreen;
    PaintLevelScene paintScreen;

    /**
     * Each touch event is processed in a TouchEvent object. Its coordinates
     * are divided by the screen size.
     */
    class TouchEvent {
        TouchType type;
        float x;
        float y;
        long time;
        TouchEvent(final TouchType type_, final float x_, final float y_) {
            type = type_;
            x = x_;
            y = y_;
            time = System.currentTimeMillis();
        }
    }
    /**
     * This enum specifies the type of TouchEvent being passed to the input queue.
     */
    enum TouchType {
        Select, DeselectAll, Click, Move
    }

    InputQueue(final GameRenderer renderer) {
        this.renderer = renderer;
        loadingScreen = new LoadingScreen(this);
        currentState = loadingScreen;
        nextState = loadingScreen;
        menuScreen = new MenuScreen(this);
        settingsScreen = new SettingsScreen(this);
        playScreen = new PlayFragment(this);
        pauseScreen = new PauseFragment(this);
        exitScreen = new ExitScreen(this);
        feedbackScreen = new FeedbackMenu(this);
        adScreen = new AdFragment(this);
        paintScreen = App.getMainActivity().createPaint(this);
        if (paintScreen != null)
            menuScreen.addPaintButton();
        App.getMainActivity().currentLevel = GameActivity.getLevelId();
    }
    void updateState() {
        currentState.layout();
    }
    void setState(Screen state) {
        // Only records the next screen; the switch happens in switchState, so a screen is never
        // swapped while it is handling input.
        nextState = state;
    }
    /**
     * @param x screen x
     * @param y screen y
     */
    public void select(final float x, final float y) {
        // Coordinates become fractions of the screen size, e.g. x 540 on a 1080 wide screen gives
        // 0.5.
        final float normalizedX = x / renderer.getScreenWidth();
        final float normalizedY = y / renderer.getScreenHeight();
        pendingEvents.add(new TouchEvent(TouchType.Select, normalizedX, normalizedY));
    }
    /**
     * @param x screen x
     * @param y screen y
     */
    public void click(final float x, final float y) {
        final float normalizedX = x / renderer.getScreenWidth();
        final float normalizedY = y / renderer.getScreenHeight();
        pendingEvents.add(new TouchEvent(TouchType.Click, normalizedX, normalizedY));
    }

    /**
     * @param x screen x
     * @param y screen y
     */
    public void move(final float x, final float y) {
        final float normalizedX = x / renderer.getScreenWidth();
        final float normalizedY = y / renderer.getScreenHeight();
        pendingEvents.add(new TouchEvent(TouchType.Move, normalizedX, normalizedY));
    }
    public void deselectAll() {
        pendingEvents.add(new TouchEvent(TouchType.DeselectAll, 0f, 0f));
    }
    private final ConcurrentLinkedQueue<TouchEvent> pendingEvents = new ConcurrentLinkedQueue<TouchEvent>();
    void dispatchEvents() {
        while(!pendingEvents.isEmpty()) {
            try {
                TouchEvent event = pendingEvents.poll();
                if (event != null)
                    currentState.handleInput(event);
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                App.getMainActivity().getMyAnalitics().sendError(t);
            }
        }
    }
    void switchState() {
        // On a change, the old screen is stopped, and the new one is laid out, started and
        // entered, in that order, before its update.
        if (currentState != nextState) {
            currentState.onStop();
            currentState = nextState;
            nextState.layout();
            nextState.onStart();
            nextState.onEnter();
        }
        currentState.onUpdate();
    }
}
