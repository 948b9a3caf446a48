package app.render;

public class Vector3 {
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

    public Vector3(Vector3 to) {
        this.values[0] = to.values[0];
        this.values[1] = to.values[1];
        this.values[2] = to.values[2];
    }

    public void scale(float multiplier) {
        float[] fArr = this.values;
        fArr[0] = fArr[0] * multiplier;
        fArr = this.values;
        fArr[1] = fArr[1] * multiplier;
        fArr = this.values;
        fArr[2] = fArr[2] * multiplier;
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
        System.arraycopy(values, 0, this.values, 0, 3);
    }

    public float[] getValues() {
        return this.values;
    }

    public void normalize() {
        double c = Math.sqrt((double) (((this.values[0] * this.values[0]) + (this.values[1] * this.values[1])) + (this.values[2] * this.values[2])));
        if (c != 0.0d) {
            this.values[0] = (float) (((double) this.values[0]) / c);
            this.values[1] = (float) (((double) this.values[1]) / c);
            this.values[2] = (float) (((double) this.values[2]) / c);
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
        setValues(v.values);
    }

    public float getZ() {
        return this.values[2];
    }

    @Override
    public boolean equals(Object o) {
        Vector3 v = (Vector3) o;
        return getX() == v.getX() && getY() == v.getY() && getZ() == v.getZ();
    }

    public float length() {
        return (float) Math.sqrt((double) ((this.values[0] * this.values[0]) + (this.values[1] * this.values[1]) + (this.values[2] * this.values[2])));
    }

    @Override
    public String toString() {
        return "X:" + this.values[0] + " Y:" + this.values[1] + " Z:" + this.values[2];
    }
}
