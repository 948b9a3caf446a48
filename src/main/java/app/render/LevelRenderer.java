/*
 * Drives per-frame drawing of a level that is built in integer rows along y around the camera.
 * drawFrame clears every batch when the level object changes, reads the hero position, then sets
 * the light and eye. It next drops rows that left the window from zaSpinoyDist behind the eye's y
 * to the view distance ahead, and builds rows that entered it, in each ModelBatch first and then
 * through createLine. Opaque nodes are drawn batch by batch, then transparent nodes from
 * allTransparent, then the subclass's draw. A non-null times list collects labelled timestamps for
 * profiling.
 */
package app.render;

import android.opengl.GLES20;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

public abstract class LevelRenderer {

    protected GameRenderer myRenderer;
    public float girlX;
    public float girlY;
    public float girlZ;
    public int frame;
    public long frameTimeMs;
    /**
     * An empty range (0..-1), so the first frame removes nothing and builds every row of the
     * window.
     */
    public int startDraw = 0;
    public int endDraw = -1;
    public Random random = new Random();
    public NearFirstComparator nearFirstComparator = new NearFirstComparator();
    public ViewCorners viewCorners = new ViewCorners();
    /**
     * Rows kept behind the eye's y; with eye y 10.5, the first kept row is (int)4.5 = 4.
     */
    public float zaSpinoyDist = 6;
    /**
     * Transparent nodes from all batches, keyed by row; filled by ModelBatch.addLineTransparent
     * and drawn after all opaque geometry.
     */
    public SparseArray<ArrayList<SceneNode>> allTransparent = new SparseArray<>();
    /**
     * Every ModelBatch adds itself here in its constructor, and this list sets the order in which
     * batches are built, updated and drawn.
     */
    public ArrayList<ModelBatch> allModelsByOne = new ArrayList<>();
    /**
     * Compared by reference with the activity's level each frame to detect a level switch.
     */
    public GameLevel levelToDraw;
    public PackageCheck.ShaderProgram programForTransparent;

    public LevelRenderer(GameRenderer renderer) {
        myRenderer = renderer;

    }

    /**
     * frame and frameTimeMs are stored for subclasses; times may be null, and when it is given
     * each stage appends a label and a timestamp.
     */
    void drawFrame(ArrayList<Object[]> times, int frame, long frameTimeMs) {
        this.frame = frame;
        this.frameTimeMs = frameTimeMs;
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        createAll();
        // A different level object, including null, invalidates every built row: the window resets
        // to empty so the loops below rebuild it fully.
        if (levelToDraw != App.getMainActivity().getLevel()) {
            levelToDraw = App.getMainActivity().getLevel();
            startDraw = 0;
            endDraw = -1;
            allTransparent.clear();
            for (ModelBatch batch: allModelsByOne
                 ) {
                batch.clear();
            }
            newLevelCreated();
        }
        // rememberPositions reads levelToDraw.gameHero, so a level without a hero cannot be drawn;
        // with no level, the previous girl coordinates stay in use.
        if (levelToDraw != null) {
            rememberPositions();
        }
        setLight();
        setEye();
        // The camera must be updated before updateCorners, which casts rays from the new eye.
        myRenderer.updateCamera();
        if (times != null) {
            times.add(new Object[]{"setEye", System.currentTimeMillis()});
        }
        viewCorners.updateCorners();
        if (times != null) {
            times.add(new Object[]{" viewCorners.update()", System.currentTimeMillis()});
        }
        // The cast truncates toward zero: with eye y 20.7, zaSpinoyDist 6 and a distance of 30,
        // the new window is rows 14..50.
        final int newStartDraw = (int)(myRenderer.eyePosition.getY() - zaSpinoyDist);
        final int newEndDraw= (int)(myRenderer.eyePosition.getY() + myRenderer.getDistance());
        // An exception here is sent to analytics and the frame goes on; rows not yet visited stay
        // in place.
        try {
            // Rows from the old window that fall outside the new one are removed from the
            // subclass, the shared transparent map and each batch; moving from 13..49 to 14..50
            // removes only row 13.
            for (int i = startDraw; i <= endDraw; i++) {
                if (i < newStartDraw || i > newEndDraw) {
                    removeLine(i);
                    allTransparent.remove(i);
                    for (ModelBatch batch: allModelsByOne
                            ) {
                        batch.removeLine(i);
                    }
                }
            }
        } catch (Exception e) {
            App.getMainActivity().getMyAnalitics().sendError(e);
        }
        if (times != null) {
            times.add(new Object[]{"Prepare", System.currentTimeMillis()});
        }
        // Only rows missing from the old window are built, so moving by one row builds just the
        // new far row; a failing batch is reported without stopping the others or the subclass.
        for (int z = newStartDraw; z <= newEndDraw; z++) {
            if (z < startDraw || z > endDraw) {
                for (ModelBatch batch: allModelsByOne
                        ) {
                    try {
                        batch.createLine(z);
                    } catch (Throwable e) {
                        App.getMainActivity().getMyAnalitics().sendError(e, "createLine in "+ batch.toString());
                    }
                }
                createLine(z);
            }
        }
        if (times != null) {
            times.add(new Object[]{"CreateLine", System.currentTimeMillis()});
        }
        // Batches update after new rows exist, so an update sees this frame's full window.
        for (ModelBatch batch: allModelsByOne
                ) {
            try {
                batch.update();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "update in "+ batch.toString());
            }
        }
        if (times != null) {
            times.add(new Object[]{"Update", System.currentTimeMillis()});
        }
        drawSameModels(times);
        if (times != null) {
            times.add(new Object[]{"drawSameModels(times) ends", System.currentTimeMillis()});
        }
        // The window is stored only after both loops, because they compare against the previous
        // frame's range.
        startDraw = newStartDraw;
        endDraw = newEndDraw;
        draw();
        if (times != null) {
            times.add(new Object[]{"draw() ends", System.currentTimeMillis()});
        }
    }

    /**
     * Draws each batch's opaque nodes in registration order, then every transparent node. The
     * profiling text assumes every node in a batch shares its first node's mesh.
     */
    public void drawSameModels(ArrayList<Object[]> times) {
        for (ModelBatch batch: allModelsByOne
                ) {
            batch.drawNoTransparent();
            if (times != null) {
                StringBuilder stringBuilder = new StringBuilder().append("\n");
                String modelname = batch.getClass().getSimpleName();
                int trianglesCount = 0;
                int nodesCount = 0;
                // The size check keeps meshes.get from going out of range; for example, 12 nodes
                // whose frame mesh has 200 triangles report 2400.
                if (batch.noTransparent.size() > 0 && batch.noTransparent.valueAt(0).model0.meshes.size() > batch.noTransparent.valueAt(0).frame0) {
                    trianglesCount += batch.noTransparent.size() * batch.noTransparent.valueAt(0).model0.meshes.get(batch.noTransparent.valueAt(0).frame0).getTrianglesCount();
                    nodesCount += batch.noTransparent.size();
                    modelname = batch.noTransparent.valueAt(0).model0.getKey();
                }
                if (batch.noTransparentArrays.size() > 0 && batch.noTransparentArrays.valueAt(0).size() > 0 && batch.noTransparentArrays.valueAt(0).get(0).model0.meshes.size() > batch.noTransparentArrays.valueAt(0).get(0).frame0) {
                    // Multiplies the row count by the first row's list size, so rows of unequal
                    // length are estimated from the first one only.
                    trianglesCount += (batch.noTransparentArrays.size() * batch.noTransparentArrays.valueAt(0).size() * batch.noTransparentArrays.valueAt(0).get(0).model0.meshes.get(batch.noTransparentArrays.valueAt(0).get(0).frame0).getTrianglesCount());
                    nodesCount += (batch.noTransparentArrays.size() * batch.noTransparentArrays.valueAt(0).size());
                    modelname = batch.noTransparentArrays.valueAt(0).get(0).model0.getKey();
                }
                if (trianglesCount > 0) {
                    times.add(new Object[]{stringBuilder.append(modelname != null ? modelname: "").append(":").append(trianglesCount).append("triangles, in ").append(nodesCount).append(" nodes").append(" time:"), System.currentTimeMillis()});
                }
            }
        }
        if (allTransparent.size() > 0) {
            // SparseArray keeps keys ascending, so this walks rows from the highest y down; with
            // the default setEye looking toward +y, that draws far rows first.
            for (int z = allTransparent.size() - 1; z >= 0; z--) {
                for (SceneNode n : allTransparent.valueAt(z)) {
                    // The program was attached to the node by addLineTransparent.
                    PackageCheck.ShaderProgram program = (PackageCheck.ShaderProgram) n.getExtra(SceneNode.NodeKey.Program);
                    program.drawNode(n);
                }
            }
            if (times != null) {
                StringBuilder stringBuilder = new StringBuilder().append("\nAllTransparent:");
                int trianglesCount = 0;
                int nodesCount = 0;
                for (int z = 0; z < allTransparent.size()  ; z++) {
                    for (SceneNode n : allTransparent.valueAt(z)) {
                        nodesCount++;
                        // Counts the first mesh's triangles once per mesh of the model.
                        trianglesCount += (n.model0.meshes.get(0).getTrianglesCount() * n.model0.meshes.size());
                    }
                }
                if (trianglesCount > 0) {
                    times.add(new Object[]{stringBuilder.append(trianglesCount).append("triangles in ").append(nodesCount).append("nodes."), System.currentTimeMillis()});
                }
            }

        }
    }


    public abstract void draw();
    public abstract void createLine(int z);
    public abstract void createAll();
    public abstract void removeLine(int z);
    public abstract void newLevelCreated();

    /**
     * The eye sits at x 0, 5 behind the hero's y and 3 up. Its direction (0,5,-3) reaches (0,
     * girlY, 0) after one step, so the line of sight hits the ground at the hero's row whatever
     * girlX is.
     */
    public void setEye() {
        myRenderer.eyePosition.set(0, girlY - 5, 3);
        myRenderer.viewDirection.set(0, 5, -3);
        myRenderer.viewDirection.normalize();
    }
    public  void setLight() {
        // The large offsets make the hero's movement change the light direction only slightly.
        myRenderer.matrixState.lightDirection.set(girlX - 3000, girlY + 1000, 1000);
        myRenderer.matrixState.lightDirection.normalize();
    }
    public void rememberPositions() {
        girlX = levelToDraw.gameHero.x;
        girlY = levelToDraw.gameHero.y;
        girlZ = levelToDraw.gameHero.z;
    }
    /**
     * Nodes drawn with one shader program, keyed by row: one node per row, a list per row, and
     * transparent lists that are also mirrored into the outer allTransparent. Constructing a batch
     * registers it with the enclosing renderer.
     */
    public abstract class ModelBatch {
        public SparseArray<SceneNode> noTransparent;
        public SparseArray<ArrayList<SceneNode>> noTransparentArrays;
        public SparseArray<ArrayList<SceneNode>> transparent;

        public ModelBatch() {
            noTransparent = new SparseArray<SceneNode>();
            noTransparentArrays = new SparseArray<ArrayList<SceneNode>>();
            transparent = new SparseArray<ArrayList<SceneNode>>();
            allModelsByOne.add(this);
        }
        public abstract PackageCheck.ShaderProgram getProgram();
        public abstract void createLine(int z);

        public void update() {

        }

        /**
         * Culling follows the first node of each map, so nodes sharing a map are expected to agree
         * on showBackFaces; culling is turned back on because drawFrame relies on it staying
         * enabled.
         */
        public void drawNoTransparent() {
            if (noTransparent.size() > 0) {
                if (noTransparent.valueAt(0).model0.showBackFaces) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                }
                getProgram().drawAll(noTransparent);
                if (noTransparent.valueAt(0).model0.showBackFaces) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
            }
            if (noTransparentArrays.size() > 0 && !noTransparentArrays.valueAt(0).isEmpty()) {

                if (noTransparentArrays.valueAt(0).get(0).model0.showBackFaces) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                }
                getProgram().drawGroups(noTransparentArrays);
                if (noTransparentArrays.valueAt(0).get(0).model0.showBackFaces) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
            }

        }

        public void clear() {
            noTransparent.clear();
            noTransparentArrays.clear();
            transparent.clear();
        }

        /**
         * put replaces any node already stored for that row.
         */
        public void addLine(int z, SceneNode node) {
            noTransparent.put(z, node);
        }

        public void addLineArray(int z, ArrayList<SceneNode> nodes) {
            noTransparentArrays.put(z, nodes);
        }

        /**
         * Lists are created on first use for both the batch map and the shared map, and the node
         * keeps this batch's program so drawSameModels can draw it.
         */
        public void addLineTransparent(int z, SceneNode node) {
            ArrayList<SceneNode> list = transparent.get(z);
            if (list == null) {
                list = new ArrayList<SceneNode>();
                transparent.put(z, list);
            }
            list.add(node);
            list = allTransparent.get(z);
            if (list == null) {
                list = new ArrayList<SceneNode>();
                allTransparent.put(z, list);
            }
            list.add(node);
            node.putExtra(SceneNode.NodeKey.Program, getProgram());
        }

        /**
         * This leaves allTransparent alone; drawFrame removes the row from it separately.
         */
        public void removeLine(int z) {
            transparent.remove(z);
            noTransparent.remove(z);
            noTransparentArrays.remove(z);
        }
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("SameModelsByOne.");
        if (getProgram() != null) {
            s.append("\nprogram=").append(getProgram().name);
        }
        if (transparent.size() > 0) {
            s.append("\nallTransparent=").append(transparent.valueAt(0).toString());
        }
        if (noTransparent.size() > 0) {
            s.append("\nnoTransparent=").append(noTransparent.valueAt(0).toString());
        }
        return s.toString();
    }
}


    /**
     * Bounds the visible area on the plane at cornerZ. Rays at screen offsets ±0.51 and -0.4/-0.5
     * are projected onto the plane, each -0.4 point is pushed to farPlane from its -0.5 partner,
     * and min/max cover all four corners.
     */
    public class ViewCorners {
        public float cornerZ = 0f;
        public float minX = 0f;
        public float maxX = 0f;
        public float minY = 0f;
        public float maxY = 0f;
        public Vector3[] corners = new Vector3[4];
        Vector3[] cornerPoints = new Vector3[4];
        public void updateCorners() {
            cornerPoints[0] = myRenderer.getRayDirection(-0.51f, -0.4f);
            cornerPoints[1] = myRenderer.getRayDirection(-0.51f, -0.5f);
            cornerPoints[2] = myRenderer.getRayDirection(0.51f, -0.4f);
            cornerPoints[3] = myRenderer.getRayDirection(0.51f, -0.5f);
            for (int i = 0; i < 4; i++) {
                corners[i] = myRenderer.projectToPlane(cornerPoints[i], cornerZ);
            }
            //левый нижний
            corners[0].subtract(corners[1]);
            // With corners[1]=(0,0), corners[0]=(0,2) and farPlane 100, corners[0] ends up at
            // (0,100).
            corners[0].normalize();
            corners[0].scale(myRenderer.farPlane);
            corners[0].add(corners[1]);

            //правый нижний
            corners[2].subtract(corners[3]);
            corners[2].normalize();
            corners[2].scale(myRenderer.farPlane);
            corners[2].add(corners[3]);

            // The bounds are seeded from a real corner rather than 0, so a corner lying entirely
            // off the origin is not stretched toward it.
            for (int i = 0; i < 4; i++) {
                if (corners[i] != null) {
                    minX = corners[i].getX();
                    maxX = minX;
                    minY = corners[i].getY();
                    maxY = minY;
                    break;
                }
            }
            for (Vector3 v : corners) {
                if (v.getX() > maxX) {
                    maxX = v.getX();
                }
                if (v.getX() < minX) {
                    minX = v.getX();
                }
                if (v.getY() > maxY) {
                    maxY = v.getY();
                }
                if (v.getY() < minY) {
                    minY = v.getY();
                }
            }
        }
    }

    /**
     * Orders points by how far element [1] lies from targetY, nearest first; with targetY 10, y=12
     * (2 away) sorts before y=5 (5 away).
     */
    public class NearFirstComparator implements Comparator<float[]> {
        public int targetY = 0;

        public int compareByY(float[] o1, float[] o2) {
            //ближе к этой точке должны идти раньше: если o1 ближе к targetY, то возвращаем -1, чтобы o1 шёл раньше o2
            float o1far = Math.abs(targetY - o1[1]);
            float o2far = Math.abs(targetY - o2[1]);
            if (o1far == o2far) {
                return 0;
            } else if (o1far > o2far)
                return 1;
            else
                return -1;
        }

        @Override
        public int compare(final float[] o11, final float[] o22) {
            return compareByY(o11, o22);
        }

    }

}
