/*
 * Base for anything placed on the field; the position and turn fields are volatile so writes from
 * one thread are seen by others, and step is an empty per-frame hook for subclasses.
 */
package app.render;

public abstract class GameObject {

    /**
     * Игровой объект: позиция, поворот и размер на игровом поле.
     */
    public volatile float x = 0f;
    public volatile float y = 0f;
    public volatile float z = 0f;
    public volatile float turnX = 0f;
    public volatile float turnY = 0f;
    public volatile float turnZ = 0f;
    public float size = 1f;

    public float getX() {
        return x;
    }
    public float getY() {
        return y;
    }
    public float getZ() {
        return z;
    }

    public void step() {

    }


}
