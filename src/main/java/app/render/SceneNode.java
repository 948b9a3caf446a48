/*
 * Holds one drawable item: two model slots with frame indices and a blend progress, a texture, a
 * model matrix, a colour, optional spot lights and an extras map keyed by NodeKey. The nine-float
 * constructors allocate a 16-float matrix and fill it through PackageCheck.compose. The
 * four-argument constructor stores the given array itself.
 */
package app.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SceneNode {
    public int frame0;
    public int frame1;
    public float progressFrom_0_to_1;
    public Model3D model0, model1;
    public TextureManager.Texture texture;
    public float[] modelMatrix;
    public ArrayList<float[]> spotLights;
    public float[] color;
    public float iskriSize;
    public float[] pelenaColor;
    public String nodeName;
    public Vector3 direction, position;
    
    public SceneNode(Model3D model0, int frame0, TextureManager.Texture texture, float x, float y, float z, float ax, float ay, float az, float w, float h, float d, ArrayList<float[]> spotLights) {
        this(model0, frame0, texture, x, y, z, ax, ay, az, w, h, d);
        this.spotLights = spotLights;
    }
    
    public SceneNode(Model3D model0, int frame0, TextureManager.Texture texture, float[] modelMatrix) {
        this.model0 = model0;
        this.frame0 = frame0;
        this.texture = texture;
        this.modelMatrix = modelMatrix;
        // Each node gets its own copy of WHITE, so changing one node's colour leaves the shared
        // constant alone.
        color = Arrays.copyOf(RandomPalette.WHITE, 4);
    }
    
    public SceneNode(Model3D model0, int frame0, TextureManager.Texture texture, float x, float y, float z, float ax, float ay, float az, float w, float h, float d) {
        this(model0, frame0, texture, new float[16]);
        setModelMatrix(x, y, z, ax, ay, az, w, h, d);

    }

    public void setModelMatrix(float x, float y, float z, float ax, float ay, float az, float w, float h, float d) {
        // compose takes the position, then the sizes, then the angles, which is a different order
        // from this method's parameters.
        PackageCheck.compose(modelMatrix, x, y, z, w, h, d, ax, ay, az);
    }
    private HashMap<NodeKey, Object> extras;

    /**
     * Returns null both for a missing key and before any putExtra has created the map.
     */
    public Object getExtra(NodeKey key) {
        if (extras != null) {
            return extras.get(key);
        }
        return null;
    }

    public void putExtra(NodeKey key, Object o) {
        if (extras == null) {
            extras = new HashMap<NodeKey, Object>();
        }
        extras.put(key, o);
    }

    public enum NodeKey {
        ColorMove_float, WaperDrops, Program, ModelMatrix2
    }
    
    @Override
    public String toString() {
        // The text is built once and cached in nodeName, so later field changes do not show. A
        // nodeName set elsewhere is returned as it is.
        if (nodeName == null) {
            StringBuilder str = new StringBuilder("Node:");
            str.append("\nframe0="+frame0);
            str.append("\nframe1="+frame1);
            str.append("\nprogressFrom_0_to_1="+progressFrom_0_to_1);
            if (model0 != null) {
                str.append("\nmodel0=" + model0.getKey());
            } else str.append("\nmodel0=" + model0);
            if (model1 != null) {
                str.append("\nmodel1=" + model1.getKey());
            } else str.append("\nmodel1=" + model1);
            str.append("\ntexture=" + texture);
            str.append("\ncolor=" + color[0] + "," + color[1] + "," + color[2] + "," + color[3]);

            nodeName = str.toString();
        }
        return nodeName;
    }
}
