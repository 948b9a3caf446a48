/*
 * Mutable three-component float vector; scale, add, subtract and normalize change it in place,
 * while cross returns a new vector.
 */
package app.render;

public class Vector3 {
    /**
     * getValues returns this array itself, so writes through it change the vector; the no-argument
     * constructor leaves all three at 0.
     */
    float[] values = new float[3];

    public Vector3(float x, float y, float z) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }

    public Vector3(double x, double y, double z) {
        this.values[0] = (float) x;
        this.values[1] = (float) y;
        this.values[2] = (float) z;
    }

    public Vector3(Vector3 from) {
        this.values[0] = from.values[0];
        this.values[1] = from.values[1];
        this.values[2] = from.values[2];
    }

    public void scale(float multiplier) {
        this.values[0] = this.values[0] * multiplier;
        this.values[1] = this.values[1] * multiplier;
        this.values[2] = this.values[2] * multiplier;
    }

    public Vector3() {
    }

    public void set(float x, float y, float z) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }

    public void add(Vector3 v) {
        this.values[0] = this.values[0] + v.getX();
        this.values[1] = this.values[1] + v.getY();
        this.values[2] = this.values[2] + v.getZ();
    }

    public void setValues(float[] values) {
        // Copies the first three entries; a shorter array makes arraycopy throw.
        System.arraycopy(values, 0, this.values, 0, 3);
    }

    public float[] getValues() {
        return this.values;
    }

    public void normalize() {
        double c = Math.sqrt(((this.values[0] * this.values[0]) + (this.values[1] * this.values[1])) + (this.values[2] * this.values[2]));
        // A zero vector is left unchanged instead of being divided by zero; otherwise (3, 0, 4)
        // has length 5 and becomes (0.6, 0, 0.8).
        if (c != 0.0d) {
            this.values[0] = (float) (this.values[0] / c);
            this.values[1] = (float) (this.values[1] / c);
            this.values[2] = (float) (this.values[2] / c);
        }
    }

    public void setX(float x) {
        this.values[0] = x;
    }

    public void subtract(Vector3 pos) {
        this.values[0] = this.values[0] - pos.getX();
        this.values[1] = this.values[1] - pos.getY();
        this.values[2] = this.values[2] - pos.getZ();
    }

    public float getX() {
        return this.values[0];
    }

    // returns right x this
    public Vector3 cross(Vector3 right) {
        // Example: right (1, 0, 0) and this (0, 1, 0) give (0, 0, 1).
        return new Vector3((right.getY() * getZ()) - (right.getZ() * getY()), (right.getZ() * getX()) - (right.getX() * getZ()), (right.getX() * getY()) - (right.getY() * getX()));
    }

    public void setY(float y) {
        this.values[1] = y;
    }

    public float getY() {
        return this.values[1];
    }

    public void setZ(float z) {
        this.values[2] = z;
    }

    public void copyFrom(Vector3 v) {
        // Copies the components, so later changes to v do not affect this vector.
        setValues(v.values);
    }

    public float getZ() {
        return this.values[2];
    }

    @Override
    public boolean equals(Object o) {
        Vector3 v = (Vector3) o;
        // Exact float comparison, so values differing only by rounding are unequal.
        return getX() == v.getX() && getY() == v.getY() && getZ() == v.getZ();
    }

    public float length() {
        return (float) Math.sqrt((this.values[0] * this.values[0]) + (this.values[1] * this.values[1]) + (this.values[2] * this.values[2]));
    }

    @Override
    public String toString() {
        return "X:" + this.values[0] + " Y:" + this.values[1] + " Z:" + this.values[2];
    }
}
