/*
 * A SceneNode with no model, texture or matrix that carries keyed integer and float values.
 */
package app.render;

import android.util.SparseArray;

public class NodeExtras extends SceneNode {

    public SparseArray<Integer> intValues;
    public SparseArray<Float> floatValues;

    protected NodeExtras() {
        super(null, 0, null, null);
    }
}
