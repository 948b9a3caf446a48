/*
 * Turns raw touch events into callbacks for a subclass: down, up and click, drag deltas,
 * continuous and discrete swipes, and pinch zoom. pointerState is 1 after the first finger lands,
 * 2 during a pinch that began with fingers more than 10 pixels apart, and 0 after any finger
 * lifts. Thresholds scale with the renderer's screen width plus height. lastPoint is refreshed
 * after every handled event, so drag gets the delta from the previous event.
 */
package app.render;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchControl implements View.OnTouchListener {
    private long downTime;
    private PointF downPoint = new PointF();
    /**
     * Finger spacing when the second finger landed; the zoom formula divides by it.
     */
    private float initialPinchDistance = 1.0f;
    private PointF lastPoint = new PointF();
    private PointF lastSwipePoint = new PointF();
    private int pointerState = 0;
    private boolean swiping;
    private boolean twoFingerMode = false;
    /**
     * Zoom kept between 0 and 1 across pinches; zoomStart holds its value from the start of the
     * current pinch.
     */
    private float zoomLevel = 0.5f;
    private float zoomStart = 0.5f;

    public abstract void click(float x, float y);

    public abstract void diagonalSwipe(boolean leftToRight, boolean bottomToTop);

    public abstract void down(float x, float y);

    public abstract void drag(float x, float y);

    public abstract void horizontalSwipe(boolean leftToRight);

    /**
     * The continuous variants receive the move distance in units of the swipe threshold on each
     * single-finger move, and do nothing unless overridden.
     */
    public void horizontalSwipe(boolean rightToLeft, float amount) {
    }

    public abstract void move(float x, float y);

    public abstract void pointerDown(float x, float y);

    public abstract void up(float x, float y);

    public abstract void verticalSwipe(boolean bottomToTop);

    public void verticalSwipe(boolean topToBottom, float amount) {
    }

    public abstract void zoom(float level);

    private float pinchDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    down(event.getX(), event.getY());
                    this.downPoint.set(event.getX(), event.getY());
                    this.lastSwipePoint.set(event.getX(), event.getY());
                    this.pointerState = 1;
                    this.downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    up(event.getX(), event.getY());
                    this.swiping = false;
                    int moveX = (int) Math.abs(event.getX() - this.downPoint.x);
                    int moveY = (int) Math.abs(event.getY() - this.downPoint.y);
                    long time = System.currentTimeMillis() - this.downTime;
                    // Click tolerance is a hundredth of width plus height, e.g. (1080 + 1920) /
                    // 100 = 30 pixels; a tap counts only if it lasted under 500 ms and moved less
                    // than that on each axis.
                    int moveThreshold = (App.getMainActivity().getGlesView().renderer.getScreenWidth() + App.getMainActivity().getGlesView().renderer.getScreenHeight()) / 100;
                    if (time < 500 && moveX < moveThreshold && moveY < moveThreshold) {
                        click(event.getX(), event.getY());
                    }
                // ACTION_UP falls through to here, so pointerState is reset to 0 as for a lifted
                // second finger.
                case MotionEvent.ACTION_POINTER_UP:
                    this.pointerState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    move(event.getX(), event.getY());
                    if (this.pointerState != 1) {
                        if (this.pointerState == 2) {
                            float distance = pinchDistance(event);
                            if (distance > 10.0f) {
                                // Spreading the fingers lowers the level: zoomStart 0.5, initial
                                // spacing 200 and current spacing 250 give 0.5 + 1 - 1.25 = 0.25,
                                // then clamped to 0..1.
                                this.zoomLevel = Math.min(1.0f, Math.max(0.0f, this.zoomStart + (1.0f - (distance / this.initialPinchDistance))));
                                zoom(this.zoomLevel);
                            }
                        }
                        break;
                    }
                    // Distances are last swipe point minus current, so a negative X means the
                    // finger moved right and a positive Y means it moved up.
                    float swipeDistanceX = this.lastSwipePoint.x - event.getX();
                    float swipeDistanceY = this.lastSwipePoint.y - event.getY();
                    // One twentieth of width plus height, e.g. 3000 / 20 = 150 pixels.
                    int swipeThreshold = (App.getMainActivity().getGlesView().renderer.getScreenWidth() + App.getMainActivity().getGlesView().renderer.getScreenHeight()) / 20;
                    horizontalSwipe(swipeDistanceX < 0.0f, Math.abs(swipeDistanceX) / swipeThreshold);
                    verticalSwipe(swipeDistanceY > 0.0f, Math.abs(swipeDistanceY) / swipeThreshold);
                    if (this.twoFingerMode) {
                        if (this.swiping) {
                            return true;
                        }
                    }
                    drag(event.getX() - this.lastPoint.x, event.getY() - this.lastPoint.y);
                    // A discrete swipe fires once one axis passes the threshold; if the other axis
                    // moved more than 70 percent of it, the swipe is diagonal, e.g. X -160 and Y
                    // -120 at threshold 150 gives diagonalSwipe(true, false).
                    if (Math.abs(swipeDistanceX) <= swipeThreshold) {
                        if (Math.abs(swipeDistanceY) <= swipeThreshold) {
                            break;
                        }
                        this.swiping = true;
                        if (Math.abs(swipeDistanceX) > swipeThreshold * 0.7f) {
                            Log.i("MyTouchControl", "diagonal Swipe");
                            diagonalSwipe(swipeDistanceX < 0.0f, swipeDistanceY > 0.0f);
                        } else if (swipeDistanceY < 0.0f) {
                            Log.i("MyTouchControl", "Swipe Top to Bottom");
                            verticalSwipe(false);
                        } else {
                            Log.i("MyTouchControl", "Swipe Bottom to Top");
                            verticalSwipe(true);
                        }
                        // Only the axis that tripped the swipe resets its reference, so movement
                        // on the other axis keeps accumulating.
                        this.lastSwipePoint.y = event.getY();
                        break;
                    }
                    this.swiping = true;
                    if (Math.abs(swipeDistanceY) > swipeThreshold * 0.7f) {
                        Log.i("MyTouchControl", "diagonal Swipe");
                        diagonalSwipe(swipeDistanceX < 0.0f, swipeDistanceY > 0.0f);
                    } else if (swipeDistanceX < 0.0f) {
                        Log.i("MyTouchControl", "Swipe Left to Right");
                        horizontalSwipe(true);
                    } else {
                        Log.i("MyTouchControl", "Swipe Right to Left");
                        horizontalSwipe(false);
                    }
                    this.lastSwipePoint.x = event.getX();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerDown(event.getX(), event.getY());
                    this.initialPinchDistance = pinchDistance(event);
                    // A pinch begins only with fingers more than 10 pixels apart, keeping the zoom
                    // division away from near-zero spacing.
                    if (this.initialPinchDistance > 10.0f) {
                        this.zoomStart = this.zoomLevel;
                        this.pointerState = 2;
                        break;
                    }
                    break;
            }
            this.lastPoint.x = event.getX();
            this.lastPoint.y = event.getY();
            return true;
        } catch (Throwable e) {
            // Errors are reported and the event is still consumed.
            App.getMainActivity().getMyAnalitics().sendError(e, "TouchControl");
            return true;
        }
    }
}
