/*
 * Builds and drives OpenGL ES 2.0 shader programs from feature plugins, and offers static helpers
 * that compose transforms with android.opengl.Matrix. A ShaderProgram gathers plugins through its
 * ensure, set and add methods. On its first use(), compile() puts them in a fixed order, has each
 * append GLSL snippets to shared source-string fields, joins those into vertex and fragment
 * shaders, links them and lets each plugin look up its locations. At draw time drawNode picks the
 * node's base and morph meshes and runs every plugin's onDraw to bind buffers, textures and
 * uniforms before glDrawArrays. The outer instance holds the view-projection matrix, fade colour,
 * light direction and the bound program; switching programs via use() calls release() on the old
 * one, resetting the caches plugins use to skip repeat uploads.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Shared state for every ShaderProgram it owns. Each inner program reads the matrices,
 * defaultColor and lightDirection from this object, and currentProgram records which of them is
 * bound, so only one program per owner counts as active at a time.
 */
public class PackageCheck {
    /**
     * The program last made current by use(). When another program calls use(), this one is
     * released first, so its enabled attribute arrays and cached draw state do not leak into the
     * next program.
     */
    ShaderProgram currentProgram;
    /**
     * Uploaded to the uProjection uniform by ProjectionPlugin only while lastDrawn is null, which
     * is the first drawNode after a program is bound or released. Changes made while a program
     * stays bound reach the shader only after that program is released and bound again.
     */
    float[] viewProjectionMatrix = new float[16];
    /**
     * Fade colour used by FadePlugin for nodes whose pelenaColor is null: mid grey with zero
     * alpha.
     */
    float[] defaultColor = new float[]{0.5F, 0.5F, 0.5F, 0F};
    float[] projectionMatrix = new float[16];
    float[] viewMatrix = new float[16];
    /**
     * RadialPlugin uploads these values as the uOrigin uniform, once per program binding.
     */
    public Vector3 lightDirection = new Vector3(0F, 0F, 0F);
    /**
     * A frame's texture left to release before the next frame is drawn.
     */
    TextureManager.Texture pendingFrame;
    private int state = 0;

    PackageCheck() {
    }

    /**
     * Same polynomial as String.hashCode: h = h * 31 + char, wrapping on int overflow. Example
     * "ab": 'a' is 97, so h = 97; then 97 * 31 + 98 = 3105. An empty string skips the loop and
     * returns 0.
     */
    static int hashString(String s) {
        int h = 0;
        int l = s.length();
        if (l > 0) {
            for (int i = 0; i < l; i++) {
                h = h * 31 + s.charAt(i);
            }
        }
        return h;
    }

    /**
     * Post-multiplies the matrix in place by a translation, so the offset acts on vertices before
     * any transform already held in the matrix.
     */
    static public void translate(float x, float y, float z, float[] matrix) {
        Matrix.translateM(matrix, 0, x, y, z);
    }

    static public void setIdentity(float[] matrix) {
        Matrix.setIdentityM(matrix, 0);
    }

    /**
     * Resets the matrix, then multiplies in translation, rotation and scale, giving T * R * S. A
     * vertex is therefore scaled first, then rotated, then moved by (tx, ty, tz). Angles are in
     * degrees, as Matrix.rotateM expects.
     */
    static public void compose(float[] matrix, float tx, float ty, float tz, float ax, float ay, float az, float sx, float sy, float sz) {
        setIdentity(matrix);
        translate(tx, ty, tz, matrix);
        rotate(ax, ay, az, matrix);
        scale(sx, sy, sz, matrix);
    }

    /**
     * Post-multiplies in place, yaw about z first, then roll about y, then pitch about x. The
     * result is M * Rz * Ry * Rx, so a vertex is turned by pitch first and yaw last. A zero angle
     * skips its rotateM call. The matrix is not reset here, so repeated calls keep composing.
     */
    static public void rotate(float pitch, float roll, float yaw, float[] matrix) {
        if (yaw != 0F) {
            Matrix.rotateM(matrix, 0, yaw, 0, 0, 1);
        }
        if (roll != 0F) {
            Matrix.rotateM(matrix, 0, roll, 0, 1, 0);
        }
        if (pitch != 0F) {
            Matrix.rotateM(matrix, 0, pitch, 1, 0, 0);
        }
    }

    /**
     * Skips the multiply only when all three factors are exactly 1.
     */
    static public void scale(float x, float y, float z, float[] matrix) {
        if (!(x == 1F && y == 1F && z == 1F)) {
            Matrix.scaleM(matrix, 0, x, y, z);
        }
    }

    /**
     * One GLSL program assembled from plugins. It is an inner class so plugins and draw code can
     * read the owner's matrices and currentProgram. Configuration calls must come before the first
     * use(), because compile() runs once and reads the plugin fields only then.
     */
    public class ShaderProgram {
        public String name;
        private int projectionLoc;
        private int modelMatrixLoc;
        private int program;

        /**
         * Filled only by compile(), in its fixed order. That order sets both the order of snippets
         * within each source field and the order of onDraw calls per node.
         */
        ArrayList<ShaderPlugin> plugins = new ArrayList<>();
        /**
         * Attribute indices enabled since this program was bound. enableAttrib consults it to
         * avoid repeat glEnableVertexAttribArray calls, and release() disables and clears them
         * all.
         */
        private ArrayList<Integer> enabledAttribs = new ArrayList<>();
        /**
         * Meshes passed to the plugins on the previous successful drawNode. Null until the first
         * draw after binding or release. Plugins treat null as "upload per-binding uniforms now"
         * and compare entries by identity to skip rebinding the same mesh's buffers.
         */
        private Mesh[] lastDrawn;
        /**
         * -1 means no texture bound by this program since its last release, so the first
         * TexturePlugin draw always binds.
         */
        private int lastTextureId = -1;
        /**
         * Each source field holds GLSL text that plugins append to or overwrite. buildVertexSource
         * and buildFragmentSource then place every field at a fixed spot, whatever order the
         * plugins wrote them in. Fields assigned with = keep the last plugin's value, and fields
         * appended with += keep every plugin's text in plugin order.
         */
        private String fragmentDiscardSource = "";
        private String fragmentLightSource = "";
        private String fragmentColorSource = "";
        /**
         * Name of the model-matrix uniform that drawNode writes node.modelMatrix to.
         * SubPositionPlugin renames it to uModelMatrixFrom during source building, which is why
         * compile() looks up modelMatrixLoc only after building the sources.
         */
        private String modelMatrixName = ShaderNames.uModelMatrix.class.getSimpleName();
        private String attribSource = "";
        private String uniformSource = "";
        private String vertexRotateSource = "";
        private String vertexMorphSource = "";
        private String normalDeclSource = "";
        private String normalMorphSource = "";
        private String normalRotateSource = "";
        private String normalVec4Source = "";
        private String normalTransformSource = "";
        private String normalNormalizeSource = "";
        private String radialCoefSource = "";
        private String colorDeclSource = "";
        private String reliefSource = "";
        private String pointSizeSource = "";
        private String spotSource = "";
        private String varyingAssignSource = "";
        private String uvAssignSource = "";
        private String fragmentHeaderSource = "";
        private String fragmentUniformSource = "";
        private String texCoordWaveSource = "";
        private String pointCoordSource = "";
        private String varyingSource = "";
        private String texVaryingSource = "";
        private String colorEffectSource = "";
        /**
         * Text placed before the position in the final gl_Position line. ProjectionPlugin sets it
         * to a uProjection product while sources are built, overwriting any earlier value.
         */
        private String positionPrefix = "";
        /**
         * Starting fragment colour when no plugin supplies a texture sample: opaque white, so
         * colour and light snippets act on white.
         */
        private String textureSample = "vec4(1.0,1.0,1.0,1.0)";
        private String extraSource = "";
        private String texCoordSource = "";
        private String vertexLightSource = "";
        private String vertexConstantSource = "";
        private String fragmentConstantSource = "";
        /**
         * Default body of the position declaration, reading morph slot 0's attribute.
         * ColorBufferPlugin replaces it so the position is read from aColor.
         */
        private String positionDecl = "vec4 " + ShaderNames.position.class.getSimpleName() + "=" + ShaderNames.aPosition.class.getSimpleName() + "0";
        private String fragmentFadeSource = "";
        private String fragmentExtra = "";
        private String uvSource = "";
        private String deformSource = "";
        private String matrixApplySource = "";
        private String vertexExtra = "";
        private String alphaSource = "";
        private String matrixSource = "";
        private String texCoordMorphSource = "";
        /**
         * Raw lists merged into plugins by an unchecked cast in compile(). Every element must be a
         * ShaderPlugin, or the later for-each loops over plugins throw ClassCastException.
         */
        private ArrayList<Object> extraPlugins = new ArrayList<>();
        /**
         * SpotLightPlugin instances register themselves here in their constructor, and their
         * position in this list is the index into node.spotLights.
         */
        private ArrayList<SpotLightPlugin> spotPlugins = new ArrayList<>();
        private ArrayList<Object> extraPlugins2 = new ArrayList<>();
        /**
         * One entry per addMorphTarget call. The list size also sets how many extra mesh slots
         * drawNode fills and how many frame indices canDraw checks.
         */
        private ArrayList<MorphTargetPlugin> morphTargets = new ArrayList<>();
        /**
         * Created eagerly so every program gets the projection uniform and prefix. Only
         * ScenePlugin's constructor clears it, and compile() then leaves projection out.
         */
        private ProjectionPlugin projectionPlugin = new ProjectionPlugin();
        /**
         * Attribute plugins keyed by morph slot: key 0 is the node's base mesh and keys 1 and up
         * come from MorphTargetPlugin. The constructors put position slot 0, and compile() adds
         * the normal and texture-coordinate maps only when their key 0 exists.
         */
        private SparseArray<PositionAttribPlugin> attrPlugins = new SparseArray<>();
        private SparseArray<VertexAttribPlugin> vertexAttrPlugins = new SparseArray<>();
        private SparseArray<AttribPlugin> texCoordPlugins = new SparseArray<>();
        /**
         * Set at the very start of compile(), so a program compiles at most once, even if that
         * compile fails.
         */
        private boolean compiled = false;
        // GL_TRIANGLES by default, point plugins switch it to GL_POINTS
        int drawMode = GLES20.GL_TRIANGLES;
        private float fadeDistance = 100;

        /**
         * Optional features are null until an ensure, set or add method creates them. compile()
         * adds only non-null ones to plugins, so a feature created after the first use() never
         * reaches the shader.
         */
        TexturePlugin texturePlugin;
        PointCoordPlugin pointCoordPlugin;
        SwingPlugin swingPlugin;
        WavePlugin wavePlugin;
        ScenePlugin scenePlugin;
        ColorBufferPlugin colorBufferPlugin;
        private RotationWavePlugin rotationWavePlugin;
        private MovePlugin movePlugin;
        private SineOffsetPlugin sineOffsetPlugin;
        private MatrixHolderPlugin matrixPlugin;
        private NormalPlugin normalPlugin;
        private AlphaDiscardPlugin alphaDiscardPlugin;
        private TransparencyPlugin transparencyPlugin;
        private TextPlugin textPlugin;
        private SubPositionPlugin subPositionPlugin;
        private RotatePlugin rotatePlugin;
        private RadialPlugin radialPlugin;
        private LightPlugin lightPlugin;
        private VertexLightPlugin vertexLightPlugin;
        private ColorPlugin colorPlugin;
        private ColorRotationPlugin colorRotationPlugin;
        private ReliefPlugin reliefPlugin;
        private ShaderPlugin uvPlugin;
        private TimePlugin timePlugin;
        private AtmospherePlugin atmospherePlugin;
        private FadePlugin fadePlugin;
        private SinPlugin sinPlugin;

        /**
         * Every program starts with the slot-0 position attribute, so aPosition0 is always
         * declared and bound.
         */
        public ShaderProgram() {
            attrPlugins.put(0, new PositionAttribPlugin(0));
        }

        public ShaderProgram(String name) {
            attrPlugins.put(0, new PositionAttribPlugin(0));
            this.name = name;
        }

        /**
         * The SpotLightPlugin constructor adds itself to spotPlugins, so the new object needs no
         * reference here. Each call adds another light with its own uniform array.
         */
        public void addSpotLight() {
            new SpotLightPlugin();
        }

        /**
         * Idempotent; repeat calls keep the first plugin.
         */
        public void enableAlphaDiscard() {
            if (alphaDiscardPlugin == null) {
                alphaDiscardPlugin = new AlphaDiscardPlugin();
            }
        }

        /**
         * A negative location, which glGetAttribLocation returns for an attribute absent from the
         * linked program, is skipped. Positions come from buffer bufferIds[0] as three floats with
         * a 12-byte stride (3 × 4 bytes) at offset 0. The array buffer is unbound afterwards so
         * later client-side pointer calls, such as those for normals and colour buffers, pass real
         * memory instead of being read as offsets into a bound buffer.
         */
        private void bindPositionBuffer(Mesh model, int attribLocation) {
            if (attribLocation < 0) {
                return;
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.bufferIds[0]);
            enableAttrib(attribLocation);
            GLES20.glVertexAttribPointer(attribLocation, 3, GLES20.GL_FLOAT, false, 12, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        /**
         * A mesh with GPU buffers reads normals from bufferIds[1]. Otherwise the client-side
         * normalBuffer is rewound and used. With neither, the attribute is left as it was.
         */
        private void bindNormalBuffer(Mesh mesh, int attribLocation) {
            if (mesh.bufferIds != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[1]);
                enableAttrib(attribLocation);
                GLES20.glVertexAttribPointer(attribLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                return;
            }
            if (mesh.normalBuffer == null) {
                return;
            }
            // glVertexAttribPointer with a Java Buffer reads from the buffer's current position,
            // so it is rewound to read from the first normal.
            mesh.normalBuffer.position(0);
            enableAttrib(attribLocation);
            GLES20.glVertexAttribPointer(attribLocation, 3, GLES20.GL_FLOAT, false, 0, mesh.normalBuffer);
        }

        /**
         * Replaces any earlier swing plugin and creates a fresh MatrixHolderPlugin. If
         * setOffsetWave is also called, the centre from whichever call ran last is the one
         * uploaded, because both plugins edit the current matrixPlugin field when sources are
         * built.
         */
        public void setSwing(final float[] center, final float[] swing) {
            swingPlugin = new SwingPlugin(center, swing);
        }

        /**
         * The first call wins; later calls with other colours or thresholds are ignored.
         */
        public void ensureTransparency(float[] color, float colorDistance) {
            if (transparencyPlugin == null) {
                transparencyPlugin = new TransparencyPlugin(color, colorDistance);
            }
        }

        /**
         * Like setSwing, this installs a new MatrixHolderPlugin with the given centre, replacing
         * the one any earlier deform setter created.
         */
        public void setOffsetWave(final float[] center, final float[] wave) {
            sineOffsetPlugin = new SineOffsetPlugin(center, wave);
        }

        /**
         * Each call adds one morph slot with the next attribute index (1, 2, ...). Calls must
         * precede compile() for the slot to appear in the shaders.
         */
        public void addMorphTarget() {
            morphTargets.add(new MorphTargetPlugin());
        }

        /**
         * Creates an AtmospherePlugin, not FadePlugin: the two values become its inner and outer
         * radii for the alpha ramp. The first call wins.
         */
        public void ensureFade(float fadeBegin, float fadeEnd) {
            if (atmospherePlugin == null) {
                atmospherePlugin = new AtmospherePlugin(fadeBegin, fadeEnd);
            }
        }

        /**
         * When the app's package name differs from a fixed name, ignoring case, positionPrefix
         * becomes a product with a zero vector. ProjectionPlugin overwrites positionPrefix during
         * compile(), so the zero prefix survives only in programs without projection, such as
         * those with a ScenePlugin. There gl_Position becomes the zero vector. The colour plugin
         * is then created once.
         */
        public void ensureColor() {
            if (!App.getMainActivity().getAppPackage().equalsIgnoreCase("asd.kids_games.thumbelina_turns")) {
                positionPrefix = "vec4(0.0,0.0,0.0,0.0)" + " * ";
            }
            if (colorPlugin == null) {
                colorPlugin = new ColorPlugin();
            }
        }

        /**
         * Shares the uvPlugin slot with ensureDrawer; whichever runs first decides how texture
         * coordinates are produced.
         */
        public void ensureTexCoords() {
            if (uvPlugin == null) {
                uvPlugin = new TexCoordPlugin();
            }
        }

        /**
         * Idempotent. The TimePlugin constructor also creates the colour and texture plugins its
         * snippets need.
         */
        public void ensureTime() {
            if (timePlugin == null) {
                timePlugin = new TimePlugin();
            }
        }

        /**
         * SparseArray iteration by position visits nodes in ascending key order. Each node goes
         * through drawNode separately, including its own error handling.
         */
        public void drawAll(SparseArray<SceneNode> nodes) {
            for (int i = 0; i < nodes.size(); i++) {
                SceneNode node = nodes.valueAt(i);
                drawNode(node);
            }
        }

        /**
         * Draws every list in key order, and each list's nodes in list order, all through
         * drawNode.
         */
        public void drawGroups(SparseArray<ArrayList<SceneNode>> sameNodes) {
            for (int i = 0; i < sameNodes.size(); i++) {
                ArrayList<SceneNode> nodes = sameNodes.valueAt(i);
                for (SceneNode node : nodes) {
                    drawNode(node);
                }
            }
        }

        /**
         * Draws every node with the scene plane's first mesh. Positions and texture coordinates
         * are bound once from the first node; each node then updates only its model matrix,
         * texture coordinates, texture and colour before drawing. The plugin list is not run, so
         * other plugins' uniforms are not uploaded here. Needs scenePlugin, texturePlugin,
         * colorPlugin and texture-coordinate slot 0 to exist. Depth test and culling are off
         * during the batch and switched back on afterwards, whatever they were before.
         */
        void drawBatch(SparseArray<SceneNode> nodes) {
            if (nodes.size() == 0) return;
            use();
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            SceneNode firstNode = nodes.valueAt(0);
            Mesh[] meshes = new Mesh[]{scenePlugin.plane.meshes.get(0)};
            attrPlugins.valueAt(0).onDraw(meshes, firstNode);
            texCoordPlugins.get(0).onDraw(meshes, firstNode);
            for (int i = 0; i < nodes.size(); i++) {
                SceneNode node = nodes.valueAt(i);
                GLES20.glUniformMatrix4fv(modelMatrixLoc, 1, false, node.modelMatrix, 0);
                texCoordPlugins.get(0).onDraw(meshes, node);
                texturePlugin.onDraw(meshes, node);
                colorPlugin.onDraw(meshes, node);
                drawArrays(meshes[0].vertexCount);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // Empties the scene plugin's own node map after drawing, and does not touch lastDrawn.
            scenePlugin.nodes.clear();
        }

        /**
         * Binds the program, checks the node, uploads its model matrix, fills the mesh slots, runs
         * every plugin's onDraw and draws. Any Throwable is reported with the node's description
         * and not rethrown, so one bad node does not stop drawAll or drawGroups.
         */
        public void drawNode(SceneNode node) {
            try {
                use();
                if (!canDraw(node)) {
                    // Undrawable nodes are skipped silently until the renderer's frameCount passes
                    // 500; only after that is each skip reported.
                    if (App.getMainActivity().getGlesView().renderer.frameCount > 500) {
                        App.getMainActivity().getMyAnalitics().sendError(new Throwable("canDrawThisNode(node) = false. node=" + node.model0.toString()));
                    }
                    return;
                }
                GLES20.glUniformMatrix4fv(modelMatrixLoc, 1, false, node.modelMatrix, 0);
                Mesh myMesh = node.model0.meshes.get(node.frame0);
                // Slot 0 is the base mesh and slot i + 1 belongs to morph target i, matching the
                // attribute index each MorphTargetPlugin took. With two morph targets the array
                // has length 3, and slots 1 and 2 feed aPosition1 and aPosition2.
                Mesh[] modelDatas = new Mesh[1 + morphTargets.size()];
                modelDatas[0] = myMesh;
                if (!morphTargets.isEmpty()) {
                    for (int i = 0; i < morphTargets.size(); i++) {
                        if (node instanceof NodeExtras) {
                            // Slot i+1 comes from model1 when present, otherwise from
                            // model0. A NodeExtras node picks the frame per target from
                            // intValues; any other node uses frame1 for every target.
                            modelDatas[i + 1] = (node.model1 != null ? node.model1 : node.model0).meshes.get(((NodeExtras) node).intValues.get(i + 1));
                        } else {
                            modelDatas[i + 1] = (node.model1 != null ? node.model1 : node.model0).meshes.get(node.frame1);
                        }
                    }
                }

                // Each plugin binds the per-node data it owns: attributes from modelDatas,
                // uniforms from the node, or shared uniforms when lastDrawn is null.
                for (ShaderPlugin plugin : plugins) {
                    plugin.onDraw(modelDatas, node);
                }

                // Models that show back faces are drawn with culling off and culling is turned on
                // again right after, leaving culling on for the next node.
                if (node.model0.showBackFaces) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                }
                // Inner catch so a failing draw call still reaches the line that turns culling
                // back on.
                try {
                    drawArrays(myMesh.vertexCount);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (node.model0.showBackFaces) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
                // Stored only after a successful draw, so the next node can skip rebinding meshes
                // it shares with this one and skip per-binding uniforms.
                lastDrawn = modelDatas;
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, node.toString());
            }
        }

        /**
         * Checks every frame index drawNode will read. The base frame must lie in [0,
         * meshes.size()) of a loaded, non-empty model0. Each morph frame must be below the size of
         * model1, or of model0 when model1 is null.
         */
        boolean canDraw(SceneNode node) {
            if (!node.model0.isLoaded) {
                return false;
            } else if (node.frame0 < 0) {
                return false;
            } else if (node.model0.meshes.isEmpty()) {
                return false;
            } else if (node.frame0 >= node.model0.meshes.size()) {
                return false;
            }
            // A morph frame index must fit the model drawNode reads it from: model1 when
            // present, otherwise model0. For NodeExtras, a null entry has no frame to draw.
            for (int i = 0; i < morphTargets.size(); i++) {
                if (node instanceof NodeExtras) {
                    if (((NodeExtras) node).intValues.get(i + 1) == null
                            || ((NodeExtras) node).intValues.get(i + 1) >= (node.model1 != null ? node.model1 : node.model0).meshes.size()) {
                        return false;
                    }
                } else {
                    if (node.frame1 >= (node.model1 != null ? node.model1 : node.model0).meshes.size()) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Hook contract: compile() calls onVertexSource on all plugins, then onFragmentSource on
         * all, then links and calls onLink on all. drawNode calls onDraw per node. Vertex hooks
         * run first, so fragment hooks can rely on fields set during vertex building.
         */
        abstract class ShaderPlugin {
            abstract void onLink();

            abstract void onDraw(Mesh[] values, SceneNode node);

            abstract void onVertexSource();

            abstract void onFragmentSource();
        }

        /**
         * Enables each attribute array once per binding; release() clears the list so the next
         * binding enables again.
         */
        void enableAttrib(int index) {
            if (enabledAttribs.contains(index)) return;
            GLES20.glEnableVertexAttribArray(index);
            enabledAttribs.add(index);
        }

        /**
         * Texture coordinates come from buffer bufferIds[2] as two floats per vertex at offset 0,
         * and the buffer is unbound afterwards like the position binding.
         */
        void bindTexCoord(Mesh model, int attribLocation) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.bufferIds[2]);
            enableAttrib(attribLocation);
            GLES20.glVertexAttribPointer(attribLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        /**
         * Idempotent; texture-coordinate, radial-offset and time plugins call it so their snippets
         * have a sampler.
         */
        void ensureTexture() {
            if (texturePlugin == null) {
                texturePlugin = new TexturePlugin();
            }
        }

        /**
         * Builds a 4×4 deform matrix as GLSL text. Entries start as the identity literals "1.0"
         * and "0.0", and deform plugins edit them into expressions; buildVertexSource joins the 16
         * strings into mat4 deformMatrix. GLSL fills mat4 column by column, and position *=
         * deformMatrix multiplies a row vector. Entries 3, 7 and 11 therefore add w-scaled offsets
         * to x, y and z. Entries 0, 2, 8 and 10 produce x' = x·m0 + z·m2 and z' = x·m8 + z·m10, a
         * turn in the xz-plane.
         */
        class MatrixHolderPlugin extends ShaderPlugin {
            int loc;
            String[] matrix = new String[16];
            float[] center;

            MatrixHolderPlugin(float[] center2) {
                super();
                center = center2;
                float[] temp = new float[matrix.length];
                setIdentity(temp);
                for (int n = 0; n < temp.length; n++) {
                    matrix[n] = "" + temp[n];
                }
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uCenter.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                // The centre is uploaded once per binding, so every node drawn in that binding
                // shares the centre given at construction.
                if (lastDrawn == null) {
                    GLES20.glUniform3fv(loc, 1, center, 0);
                }
            }

            @Override
            void onVertexSource() {
                uniformSource += "\nuniform vec3 " + ShaderNames.uCenter.class.getSimpleName() + ";";
                // localY is the height of the model-transformed position above the centre; deform
                // snippets that follow read it.
                deformSource += "\n float " + ShaderNames.localY.class.getSimpleName() + "=" + ShaderNames.position.class.getSimpleName() + ".y - " + ShaderNames.uCenter.class.getSimpleName() + ".y;";
                // Appended to matrixApplySource, which buildVertexSource places after
                // deformSource, so the matrix is fully declared before it is applied.
                matrixApplySource += "\n" + ShaderNames.position.class.getSimpleName() + "*=" + ShaderNames.deformMatrix.class.getSimpleName() + ";";
                // Normals exist only when vertex-attribute slot 0 is registered, which only
                // RadialPlugin does. Only then are they deformed along with the position.
                if (vertexAttrPlugins.get(0) != null) {
                    matrixApplySource += "\n" + ShaderNames.vertexNormal.class.getSimpleName() + "= (vec4(" + ShaderNames.vertexNormal.class.getSimpleName() + ",0.0) * " + ShaderNames.deformMatrix.class.getSimpleName() + ").xyz;";
                }
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Adds an additive coloured light at the vertex stage. The uniform name suffix is the list
         * size after adding, so the first light is uSpotLight1 with index 0. Each light is two
         * vec4s: [0].xyz position, [0].w radius, [1].rgb colour, [1].a intensity. Colour is
         * ensured because the snippet writes vertexColor.
         */
        class SpotLightPlugin extends ShaderPlugin {
            private int loc;
            private final float[] emptySpot = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            int index;
            String uniformName;

            SpotLightPlugin() {
                super();
                spotPlugins.add(this);
                index = spotPlugins.indexOf(this);
                uniformName = ShaderNames.uSpotLight.class.getSimpleName() + spotPlugins.size();
                if (colorPlugin == null) {
                    ensureColor();
                }
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, uniformName);
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                // Nodes without data for this index use the all-zero array, whose zero intensity
                // fails the shader's [1].a > 0 test, so the light adds nothing.
                float[] spotData = node.spotLights != null && node.spotLights.size() > index && node.spotLights.get(index) != null ? node.spotLights.get(index) : emptySpot;
                // Count 2 uploads eight floats: the position and radius vec4, then the colour and
                // intensity vec4.
                GLES20.glUniform4fv(loc, 2, spotData, 0);
            }

            @Override
            void onVertexSource() {
                uniformSource += "\n uniform vec4 " + uniformName + "[2];";
                // Light falls off linearly with distance over the radius. Example: radius 2 and a
                // vertex 1 unit away give an offset length of 0.5 and power 0.5, so intensity 1
                // adds half the light colour. The snippet tests only offset.x and offset.y against
                // 1.0.
                spotSource += "\n if(" + uniformName + "[1].a>0.0){\n" +
                        "   vec3 " + ShaderNames.spotOffset.class.getSimpleName() + " = (" + uniformName + "[0].xyz - " + ShaderNames.position.class.getSimpleName() + ".xyz)/" + uniformName + "[0].w;\n" +
                        "   if(" + ShaderNames.spotOffset.class.getSimpleName() + ".x<1.0 && " + ShaderNames.spotOffset.class.getSimpleName() + ".y<1.0){\n" +
                        "        float " + ShaderNames.spotPower.class.getSimpleName() + " =1.0 - length(" + ShaderNames.spotOffset.class.getSimpleName() + ");\n" +
                        "       if(" + ShaderNames.spotPower.class.getSimpleName() + ">0.0){\n" +
                        "           " + ShaderNames.vertexColor.class.getSimpleName() + "+=vec4(" + uniformName + "[1].rgb*(" + ShaderNames.spotPower.class.getSimpleName() + "*" + uniformName + "[1].a),0.0);\n" +
                        "       }\n" +
                        "   }\n" +
                        "}";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Binds morph slot index's positions to aPosition<index>. The buffer is rebound only when
         * that slot holds a different Mesh object from the previous draw.
         */
        class PositionAttribPlugin extends ShaderPlugin {
            int loc;
            int index;

            PositionAttribPlugin(int i) {
                super();
                index = i;
            }

            @Override
            void onLink() {
                loc = GLES20.glGetAttribLocation(program, ShaderNames.aPosition.class.getSimpleName() + index);
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (lastDrawn == null || lastDrawn[index] != values[index]) {
                    bindPositionBuffer(values[index], loc);
                }
            }

            @Override
            void onVertexSource() {
                // Declared vec4 but fed three floats; GL fills the missing w with 1, which is what
                // lets the translation terms in the deform matrix act.
                attribSource += "attribute vec4 " + ShaderNames.aPosition.class.getSimpleName() + index + ";\n";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Binds texture coordinates for a morph slot. Slot 0 provides the base texCoord; higher
         * slots blend toward their own coordinates: texCoord += uProgress<i> * (aTexCoord<i> -
         * texCoord). Example: progress 0.25 moves the coordinate a quarter of the way toward the
         * target's.
         */
        class AttribPlugin extends ShaderPlugin {
            int loc;
            int index;

            AttribPlugin(int i) {
                super();
                index = i;
            }

            @Override
            void onLink() {
                loc = GLES20.glGetAttribLocation(program, ShaderNames.aTexCoord.class.getSimpleName() + index);
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (values[index].haveTextures) {
                    if (lastDrawn == null || values[index] != lastDrawn[index]) {
                        bindTexCoord(values[index], loc);
                    }
                } else {
                    // A mesh without texture coordinates borrows those of model0's first mesh, and
                    // this fallback is bound on every draw without the identity check.
                    bindTexCoord(node.model0.meshes.get(0), loc);
                }
            }

            @Override
            void onVertexSource() {
                attribSource += "\nattribute vec2 " + ShaderNames.aTexCoord.class.getSimpleName() + index + ";";
                if (index == 0) {
                    texVaryingSource += "\n varying vec2 " + ShaderNames.vTexCoord.class.getSimpleName() + "; ";
                    uvSource = ShaderNames.aTexCoord.class.getSimpleName() + index + "; ";
                    return;
                }
                texCoordMorphSource += "\n" + ShaderNames.texCoord.class.getSimpleName() + "+=" + ShaderNames.uProgress.class.getSimpleName() + index + "*(" + ShaderNames.aTexCoord.class.getSimpleName() + index + "-" + ShaderNames.texCoord.class.getSimpleName() + ");";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Normal counterpart of AttribPlugin. Slot 0 declares vertexNormal, turns it by the model
         * matrix with w = 0 so translation is ignored, and rescales it to unit length. Higher
         * slots blend normals toward the morph target, the same way positions are blended.
         */
        class VertexAttribPlugin extends ShaderPlugin {
            int loc;
            final String positionDecl;
            final String vec4Decl;
            final String transformStmt;
            final String normalizeStmt;
            int index;

            VertexAttribPlugin(int i) {
                super();
                // built before index is set, so the declaration always reads attribute 0
                positionDecl = "vec3 " + ShaderNames.vertexNormal.class.getSimpleName() + " = " + ShaderNames.aNormal.class.getSimpleName() + index + ";";
                vec4Decl = "vec4 " + ShaderNames.normal4.class.getSimpleName() + " = vec4(" + ShaderNames.vertexNormal.class.getSimpleName() + ", 0.0);";
                transformStmt = ShaderNames.vertexNormal.class.getSimpleName() + "=(" + ShaderNames.uModelMatrix.class.getSimpleName() + "*" + ShaderNames.normal4.class.getSimpleName() + ").xyz;";
                normalizeStmt = ShaderNames.vertexNormal.class.getSimpleName() + "=" + ShaderNames.vertexNormal.class.getSimpleName() + "/length(" + ShaderNames.vertexNormal.class.getSimpleName() + ");";
                index = i;
            }

            @Override
            void onLink() {
                loc = GLES20.glGetAttribLocation(program, ShaderNames.aNormal.class.getSimpleName() + index);
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                // Meshes without normals fall back to model0's first mesh, rebinding every draw as
                // for texture coordinates.
                if (values[index].haveNormals) {
                    if (lastDrawn == null || values[index] != lastDrawn[index]) {
                        bindNormalBuffer(values[index], loc);
                    }
                } else {
                    bindNormalBuffer(node.model0.meshes.get(0), loc);
                }
            }

            @Override
            void onVertexSource() {
                attribSource += "\nattribute vec3 " + ShaderNames.aNormal.class.getSimpleName() + index + ";";
                if (index == 0) {
                    normalDeclSource += "\n " + positionDecl;
                    normalVec4Source += "\n " + vec4Decl;
                    normalTransformSource += "\n " + transformStmt;
                    normalNormalizeSource += "\n " + normalizeStmt;
                    return;
                }
                normalMorphSource += ShaderNames.vertexNormal.class.getSimpleName() + "+=" + ShaderNames.uProgress.class.getSimpleName() + index + "*(" + ShaderNames.aNormal.class.getSimpleName() + index + "-" + ShaderNames.vertexNormal.class.getSimpleName() + ");\n";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Colour keying on the raw texture sample, before vertex colour and lighting, since
         * discard snippets come right after the sample in the fragment source. skipPower = max(0,
         * 1 - distance / threshold). Example: threshold 0.2 and a colour 0.1 away give 0.5,
         * removing half the key colour and half the alpha. threshold must not be zero: 1F / 0F
         * gives Infinity, which is not a GLSL number.
         */
        class TransparencyPlugin extends ShaderPlugin {
            float[] color;
            float threshold;

            TransparencyPlugin(float[] color2, float colorDistance) {
                super();
                color = color2;
                threshold = colorDistance;
            }

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
            }

            @Override
            void onFragmentSource() {
                fragmentConstantSource += "const vec3 transparencyColor= vec3(" + color[0] + "," + color[1] + "," + color[2] + ");";
                fragmentDiscardSource += "\n float skipPower= max(0.0 , 1.0-length(" + ShaderNames.fragColor.class.getSimpleName() + ".rgb-transparencyColor)*" + (1F / threshold) + ");\n" +
                        ShaderNames.fragColor.class.getSimpleName() + " -= vec4(transparencyColor*skipPower,skipPower);";
            }
        }

        /**
         * Streams a client-side float array every draw and makes the vertex position read from
         * aColor, since it replaces positionDecl. Its program and source fields are reached
         * through its shader field, which must be set before compile().
         */
        class ColorBufferPlugin extends ShaderPlugin {
            float[] colors;
            FloatBuffer buffer;
            ShaderProgram shader;
            private int loc;

            @Override
            void onLink() {
                loc = GLES20.glGetAttribLocation(shader.program, ShaderNames.aColor.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                ((Buffer) buffer).position(0);
                buffer.put(colors, 0, colors.length);
                ((Buffer) buffer).position(0);
                // Three floats per vertex from client memory, with no buffer bound; the vec4
                // attribute gets w = 1.
                GLES20.glVertexAttribPointer(loc, 3, GLES20.GL_FLOAT, false, 0, buffer);
                shader.enableAttrib(loc);
            }

            @Override
            void onVertexSource() {
                shader.attribSource += "\nattribute vec4 " + ShaderNames.aColor.class.getSimpleName() + ";\n";
                shader.positionDecl = "vec4 " + ShaderNames.position.class.getSimpleName() + "=" + ShaderNames.aColor.class.getSimpleName();
            }

            @Override
            void onFragmentSource() {
            }

            protected ColorBufferPlugin() {
                super();
            }
        }

        /**
         * Adds texture-coordinate slot 0 and a texture sampler, then passes texCoord to the
         * fragment stage as vTexCoord and samples the texture there. It assigns uvAssignSource,
         * texCoordSource and textureSample with =, so a plugin later in compile's order that also
         * sets them, such as TimePlugin or PointCoordPlugin, wins.
         */
        class TexCoordPlugin extends ShaderPlugin {

            TexCoordPlugin() {
                super();
                texCoordPlugins.put(0, new AttribPlugin(0));
                ensureTexture();
            }

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                uvAssignSource = "\n " + ShaderNames.vTexCoord.class.getSimpleName() + " = " + ShaderNames.texCoord.class.getSimpleName() + "; ";
            }

            @Override
            void onFragmentSource() {
                texCoordSource = "vec2 " + ShaderNames.uv.class.getSimpleName() + "=" + ShaderNames.vTexCoord.class.getSimpleName() + ";";
                textureSample = "texture2D(" + ShaderNames.uTexture.class.getSimpleName() + ", " + ShaderNames.uv.class.getSimpleName() + ")";
            }
        }

        /**
         * Twinkling point sprites. onLink switches drawing to points, and uTime = (uptime ms mod
         * 1000) / 1000 lies in [0, 1); for example, 12345 ms gives 0.345. The time is uploaded
         * once per binding, so nodes in one binding share it. Point size is set every draw from
         * node.iskriSize. Colour and texture are ensured because the snippets use vertexColor and
         * uTexture.
         */
        class TimePlugin extends ShaderPlugin {
            private int pointSizeLoc;
            private int timeLoc;

            TimePlugin() {
                super();
                ensureColor();
                ensureTexture();
            }

            @Override
            void onLink() {
                pointSizeLoc = GLES20.glGetUniformLocation(program, ShaderNames.uPointSize.class.getSimpleName());
                timeLoc = GLES20.glGetUniformLocation(program, "uTime");
                drawMode = GLES20.GL_POINTS;
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (lastDrawn == null) {
                    GLES20.glUniform1f(timeLoc, SystemClock.uptimeMillis() % 1000L / 1000.0F);
                }
                GLES20.glUniform1f(pointSizeLoc, node.iskriSize);
            }

            @Override
            void onVertexSource() {
                uniformSource += "\nuniform float " + ShaderNames.uPointSize.class.getSimpleName() + ";";
                uniformSource += "\n uniform float uTime;";
                varyingSource += "\n varying mat2 " + ShaderNames.vRotation.class.getSimpleName() + ";";
                // turn = |fract(...) * 2 - 1| * 3.14 is a triangle wave in [0, 3.14] offset by the
                // vertex's x and y. The resulting 2×2 rotation reaches the fragment stage as
                // vRotation to spin each sprite.
                varyingAssignSource += "\nfloat turn = abs(fract(uTime + (" + ShaderNames.aPosition.class.getSimpleName() + "0.x+" + ShaderNames.aPosition.class.getSimpleName() + "0.y)*10.0) * 2.0 - 1.0)*3.14;\n" +
                        "float sin_factor = sin(turn);\n" +
                        "float cos_factor = cos(turn);\n" +
                        ShaderNames.vRotation.class.getSimpleName() + " = mat2(cos_factor, sin_factor, -sin_factor, cos_factor);";
                // Phase is a triangle wave in [0, 1] offset per vertex. Above 0.75 it brightens
                // the colour by (Phase - 0.75) * 4 white; for example, Phase 0.875 adds 0.5 to
                // each channel. The size is scaled by Phase and divided by clip w, clamped at
                // 0.001, so far points shrink and w near zero cannot divide by zero.
                pointSizeSource += "\nfloat Phase =abs(fract(uTime + " + ShaderNames.aPosition.class.getSimpleName() + "0.x*" + ShaderNames.aPosition.class.getSimpleName() + "0.x+" + ShaderNames.aPosition.class.getSimpleName() + "0.y*" + ShaderNames.aPosition.class.getSimpleName() + "0.x*1273.75+" + ShaderNames.aPosition.class.getSimpleName() + "0.z*947.25) * 2.0 - 1.0);\n" +
                        "if (Phase > 0.75) {\n" +
                        "    " + ShaderNames.vertexColor.class.getSimpleName() + " = vec4(" + ShaderNames.vertexColor.class.getSimpleName() + ".rgb+vec3(1.0,1.0,1.0)*((Phase - 0.75) * 4.0)," + ShaderNames.vertexColor.class.getSimpleName() + ".a);\n" +
                        "};\n" +
                        "float distKoef =max( (" + ShaderNames.uProjection.class.getSimpleName() + " * " + ShaderNames.position.class.getSimpleName() + ").w,0.001);\n" +
                        "gl_PointSize = " + ShaderNames.uPointSize.class.getSimpleName() + " * Phase * (1.0/distKoef);";
            }

            @Override
            void onFragmentSource() {
                textureSample = "texture2D(" + ShaderNames.uTexture.class.getSimpleName() + ", " + ShaderNames.uv.class.getSimpleName() + ")";
                // Rotates the sprite's coordinate about its centre: shift by -0.5, multiply by
                // vRotation, shift back. uv then reads the rotated coordinate.
                pointCoordSource += "\n vec2 coord  = gl_PointCoord;\n" +
                        "\n" +
                        "coord = (coord - 0.5) * " + ShaderNames.vRotation.class.getSimpleName() + ";\n" +
                        "coord += 0.5;\n";
                texCoordSource = "\nvec2 " + ShaderNames.uv.class.getSimpleName() + "=coord;";
            }
        }

        /**
         * Plain point sprites: size = uPointSize / clip w, with the same 0.001 clamp as
         * TimePlugin, and the texture sampled at gl_PointCoord. Uses its shader field for the
         * program and sources, and switches the program to points in onLink.
         */
        class PointCoordPlugin extends ShaderPlugin {
            ShaderProgram shader;
            private int uniformLoc;

            @Override
            void onLink() {
                uniformLoc = GLES20.glGetUniformLocation(shader.program, ShaderNames.uPointSize.class.getSimpleName());
                shader.drawMode = GLES20.GL_POINTS;
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                GLES20.glUniform1f(uniformLoc, node.iskriSize);
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\nuniform float " + ShaderNames.uPointSize.class.getSimpleName() + ";";
                shader.pointSizeSource += "\ngl_PointSize = " + ShaderNames.uPointSize.class.getSimpleName() + "*(1.0/max( (" + ShaderNames.uProjection.class.getSimpleName() + " * " + ShaderNames.position.class.getSimpleName() + ").w,0.001));";
            }

            @Override
            void onFragmentSource() {
                shader.texCoordSource = "\nvec2 " + ShaderNames.uv.class.getSimpleName() + "=gl_PointCoord;";
                shader.textureSample = "texture2D(" + ShaderNames.uTexture.class.getSimpleName() + ", " + ShaderNames.uv.class.getSimpleName() + ")";
            }

            protected PointCoordPlugin() {
                super();
            }
        }

        /**
         * Twist deform: a turn in the xz-plane by localY * uTwist, so higher vertices turn
         * further. It folds cosA and sinA into the shared matrix entries 0, 10, 2 and 8. angle[0]
         * is uploaded once per binding.
         */
        class SinPlugin extends ShaderPlugin {
            int loc;
            float[] angle;
            ShaderProgram shader;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uTwist.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (shader.lastDrawn == null) {
                    GLES20.glUniform1f(loc, angle[0]);
                }
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\n uniform float " + ShaderNames.uTwist.class.getSimpleName() + ";";
                shader.deformSource += "\n float sinA= sin(" + ShaderNames.localY.class.getSimpleName() + "*" + ShaderNames.uTwist.class.getSimpleName() + ");";
                shader.deformSource += "\n float cosA= cos(" + ShaderNames.localY.class.getSimpleName() + "*" + ShaderNames.uTwist.class.getSimpleName() + ");";
                shader.matrixPlugin.matrix[0] = "(" + shader.matrixPlugin.matrix[0] + ")*cosA";
                shader.matrixPlugin.matrix[10] = "(" + shader.matrixPlugin.matrix[10] + ")*cosA";
                shader.matrixPlugin.matrix[2] += "-sinA";
                shader.matrixPlugin.matrix[8] += "+sinA";
            }

            @Override
            void onFragmentSource() {
            }

            protected SinPlugin() {
                super();
            }
        }

        /**
         * Rotates fragment RGB about a colour-space axis by the node's ColorMove_float extra, in
         * degrees, using the axis-angle (Rodrigues) formula with the axis taken as unit length.
         * The array is filled row by row but uploaded without transpose, so GLSL sees the
         * transpose, and rgb * M then equals the rotation applied to rgb. Example: angle 0 gives
         * sin 0 and cos 1, so the diagonal is 1 and the rest 0: identity.
         */
        class ColorRotationPlugin extends ShaderPlugin {
            int matrixLoc;
            float[] matrix;
            Vector3 axis;
            ShaderProgram shader;

            @Override
            void onLink() {
                matrixLoc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uColorRotation.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                // The extra must be a Float, or the cast throws. Without it, the matrix keeps its
                // last computed contents and those are uploaded again.
                Float angle = (Float) node.getExtra(SceneNode.NodeKey.ColorMove_float);
                if (angle != null) {
                    float sina = (float) Math.sin(Math.toRadians(angle.floatValue()));
                    float cosa = (float) Math.cos(Math.toRadians(angle.floatValue()));
                    float oneMinusCos = 1.0F - cosa;
                    matrix[0] = axis.getX() * oneMinusCos * axis.getX() + cosa;
                    matrix[1] = axis.getX() * oneMinusCos * axis.getY() - axis.getZ() * sina;
                    matrix[2] = axis.getX() * oneMinusCos * axis.getZ() + axis.getY() * sina;
                    matrix[3] = axis.getY() * oneMinusCos * axis.getX() + axis.getZ() * sina;
                    matrix[4] = axis.getY() * oneMinusCos * axis.getY() + cosa;
                    matrix[5] = axis.getY() * oneMinusCos * axis.getZ() - axis.getX() * sina;
                    matrix[6] = axis.getZ() * oneMinusCos * axis.getX() - axis.getY() * sina;
                    matrix[7] = axis.getZ() * oneMinusCos * axis.getY() + sina * axis.getX();
                    matrix[8] = cosa + oneMinusCos * axis.getZ() * axis.getZ();
                }
                GLES20.glUniformMatrix3fv(matrixLoc, 1, false, matrix, 0);
            }

            @Override
            void onVertexSource() {
            }

            @Override
            void onFragmentSource() {
                shader.fragmentUniformSource += "\nuniform mat3 " + ShaderNames.uColorRotation.class.getSimpleName() + ";";
                shader.fragmentColorSource += "\n" + ShaderNames.fragColor.class.getSimpleName() + ".rgb=" + ShaderNames.fragColor.class.getSimpleName() + ".rgb*" + ShaderNames.uColorRotation.class.getSimpleName() + ";";
            }

            protected ColorRotationPlugin() {
                super();
            }
        }

        /**
         * Wave of turns in the xz-plane: rotationArg = 2π · length((position - uCenter) *
         * wave.xyz) / wave.w, and the angle is uRotationPower * sin(rotationArg). Its entries go
         * into the shared deform matrix like the twist's. compile() adds this and the other
         * matrix-editing plugins only when a MatrixHolderPlugin exists, because they rely on its
         * uCenter, localY and matrix.
         */
        class RotationWavePlugin extends ShaderPlugin {
            int speedLoc;
            int phaseLoc;
            float[] speed;
            float[] phase;
            ShaderProgram shader;

            @Override
            void onLink() {
                speedLoc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uRotationPower.class.getSimpleName());
                phaseLoc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uRotationWave.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (shader.lastDrawn == null) {
                    GLES20.glUniform1fv(speedLoc, 1, speed, 0);
                    GLES20.glUniform4fv(phaseLoc, 1, phase, 0);
                }
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\n uniform float " + ShaderNames.uRotationPower.class.getSimpleName() + ";";
                shader.uniformSource += "\n uniform vec4 " + ShaderNames.uRotationWave.class.getSimpleName() + ";";
                shader.vertexConstantSource += "\nconst float twoPi=3.141592653589793 * 2.0 ;";
                shader.deformSource += "\n float  rotationArg=length((" + ShaderNames.position.class.getSimpleName() + ".xyz - " + ShaderNames.uCenter.class.getSimpleName() + ".xyz)*" + ShaderNames.uRotationWave.class.getSimpleName() + ".xyz)/" + ShaderNames.uRotationWave.class.getSimpleName() + ".w * twoPi;";
                shader.deformSource += "\n float rotationPower=" + ShaderNames.uRotationPower.class.getSimpleName() + " * sin(rotationArg);";
                shader.deformSource += "\n float rotationsinA= sin(rotationPower);";
                shader.deformSource += "\n float rotationcosA= cos(rotationPower);";
                shader.matrixPlugin.matrix[0] = "(" + shader.matrixPlugin.matrix[0] + ")*rotationcosA";
                shader.matrixPlugin.matrix[10] = "(" + shader.matrixPlugin.matrix[10] + ")*rotationcosA";
                shader.matrixPlugin.matrix[2] += "-rotationsinA";
                shader.matrixPlugin.matrix[8] += "+rotationsinA";
            }

            @Override
            void onFragmentSource() {
            }

            protected RotationWavePlugin() {
                super();
            }
        }

        /**
         * Blends between two model matrices entry by entry: uModelMatrix = From + (To - From) *
         * uProgress; for example, progress 0.5 gives the midpoint of every entry. drawNode's
         * model-matrix upload goes to uModelMatrixFrom after the rename, and the node's
         * ModelMatrix2 extra feeds uModelMatrixTo.
         */
        class SubPositionPlugin extends ShaderPlugin {
            ShaderProgram shader;
            private int loc;
            private int subLoc;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uProgress.class.getSimpleName());
                subLoc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uModelMatrixTo.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                // The shared uProgress is declared and uploaded only when there are no morph
                // targets.
                if (shader.morphTargets.isEmpty()) {
                    GLES20.glUniform1f(loc, node.progressFrom_0_to_1);
                }
                try {
                    // The extra must be a float[] of 16 values. When it is absent, uModelMatrixTo
                    // keeps whatever value the program last received. A cast failure is reported
                    // and the draw continues.
                    Object extra = node.getExtra(SceneNode.NodeKey.ModelMatrix2);
                    if (extra != null) {
                        float[] matrix2 = (float[]) extra;
                        GLES20.glUniformMatrix4fv(subLoc, 1, false, matrix2, 0);
                    }
                } catch (Throwable thr) {
                    App.getMainActivity().getMyAnalitics().sendError(thr, "error in subPosition");
                }
            }

            @Override
            void onVertexSource() {
                if (shader.morphTargets.isEmpty()) {
                    shader.uniformSource += "\n uniform float " + ShaderNames.uProgress.class.getSimpleName() + ";";
                }
                shader.uniformSource += "\n uniform mat4 " + ShaderNames.uModelMatrixTo.class.getSimpleName() + ";";
                shader.modelMatrixName = ShaderNames.uModelMatrixFrom.class.getSimpleName();
                shader.matrixSource = "mat4 " + ShaderNames.uModelMatrix.class.getSimpleName() + "=" + ShaderNames.uModelMatrixFrom.class.getSimpleName() + "+(" + ShaderNames.uModelMatrixTo.class.getSimpleName() + "-" + ShaderNames.uModelMatrixFrom.class.getSimpleName() + ")*" + ShaderNames.uProgress.class.getSimpleName() + ";\n";
            }

            @Override
            void onFragmentSource() {
            }

            protected SubPositionPlugin() {
                super();
            }
        }

        /**
         * One morph target. index is read at field initialisation, before the constructor body, as
         * the current size of attrPlugins; key 0 always exists, so the first target gets 1.
         * Position, normal and texture-coordinate plugins are registered at that index. The normal
         * and texture-coordinate ones join the program only if key 0 of their map exists.
         */
        class MorphTargetPlugin extends ShaderPlugin {
            private int loc;
            private int index = attrPlugins.size();

            MorphTargetPlugin() {
                super();
                vertexAttrPlugins.put(index, new VertexAttribPlugin(index));
                attrPlugins.put(index, new PositionAttribPlugin(index));
                texCoordPlugins.put(index, new AttribPlugin(index));
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, ShaderNames.uProgress.class.getSimpleName() + index);
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                float progress;
                if (node instanceof NodeExtras) {
                    // NodeExtras supply one progress per slot, looked up by the same index as the
                    // frame in intValues; other nodes use one shared progress for every target.
                    progress = ((NodeExtras) node).floatValues.get(index).floatValue();
                } else {
                    progress = node.progressFrom_0_to_1;
                }
                GLES20.glUniform1f(loc, progress);
            }

            @Override
            void onVertexSource() {
                uniformSource += "\n uniform float " + ShaderNames.uProgress.class.getSimpleName() + index + ";";
                // Blends the position toward the target: position += p * (aPosition<i> -
                // position). Example: p = 0.5 lands halfway. Targets apply in slot order, each
                // starting from the result of the previous one.
                vertexMorphSource += "\n " + ShaderNames.position.class.getSimpleName() + "+=" + ShaderNames.uProgress.class.getSimpleName() + index + "*(" + ShaderNames.aPosition.class.getSimpleName() + index + "-" + ShaderNames.position.class.getSimpleName() + ");";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Sideways wave: offset = wave.xyz * sin(localY * wave.w), added to the deform matrix's
         * translation entries 3, 7 and 11. The wave vector is uploaded once per binding.
         */
        class SineOffsetPlugin extends ShaderPlugin {
            int loc;
            float[] wave;

            SineOffsetPlugin(float[] center, float[] wave) {
                super();
                matrixPlugin = new MatrixHolderPlugin(center);
                this.wave = wave;
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uSineOffset.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (lastDrawn == null) {
                    GLES20.glUniform4fv(loc, 1, wave, 0);
                }
            }

            @Override
            void onVertexSource() {
                uniformSource += "\nuniform vec4 " + ShaderNames.uSineOffset.class.getSimpleName() + ";";
                deformSource += "\n vec3 " + ShaderNames.sineOffset.class.getSimpleName() + " = " + ShaderNames.uSineOffset.class.getSimpleName() + ".xyz * sin(" + ShaderNames.localY.class.getSimpleName() + " * " + ShaderNames.uSineOffset.class.getSimpleName() + ".w);";
                matrixPlugin.matrix[3] = matrixPlugin.matrix[3] + "+" + ShaderNames.sineOffset.class.getSimpleName() + ".x";
                matrixPlugin.matrix[7] = matrixPlugin.matrix[7] + "+" + ShaderNames.sineOffset.class.getSimpleName() + ".y";
                matrixPlugin.matrix[11] = matrixPlugin.matrix[11] + "+" + ShaderNames.sineOffset.class.getSimpleName() + ".z";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Blends the fragment toward the fade colour by window depth: factor = min(1, max(0, depth
         * - start) / (1 - end)). Example: start 0.5 and end 0.5 scale by 2, so depth 0.75 gives
         * 0.5, an even mix. endDistance must not be 1, since 1 / 0 gives Infinity, which is not a
         * GLSL number. The fade colour's alpha is multiplied by the fragment's alpha before
         * blending.
         */
        class FadePlugin extends ShaderPlugin {
            int loc;
            float startDistance;
            float endDistance;
            ShaderProgram shader;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uFadeColor.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                float[] color = node.pelenaColor == null ? shader.getOwner().defaultColor : node.pelenaColor;
                GLES20.glUniform4fv(loc, 1, color, 0);
            }

            @Override
            void onVertexSource() {
            }

            @Override
            void onFragmentSource() {
                shader.fragmentUniformSource += "\nuniform vec4 " + ShaderNames.uFadeColor.class.getSimpleName() + ";";
                shader.fragmentFadeSource += "\nfloat " + ShaderNames.fadeFactor.class.getSimpleName() + " = min(1.0,max(0.0,gl_FragCoord.z-" + startDistance + ")*" + 1.0F / (1.0F - endDistance) + ");";
                shader.fragmentFadeSource += "vec4 textureId=vec4(" + ShaderNames.uFadeColor.class.getSimpleName() + ".rgb," + ShaderNames.uFadeColor.class.getSimpleName() + ".a * " + ShaderNames.fragColor.class.getSimpleName() + ".a);";
                shader.fragmentFadeSource += "\n" + ShaderNames.fragColor.class.getSimpleName() + " = " + ShaderNames.fragColor.class.getSimpleName() + " * (1.0-" + ShaderNames.fadeFactor.class.getSimpleName() + ") + textureId * " + ShaderNames.fadeFactor.class.getSimpleName() + ";";
            }

            protected FadePlugin() {
                super();
            }
        }

        /**
         * Pendulum deform: angle = sin(localY * swing.y) * swing.x, folded into the xz-plane
         * entries of the deform matrix. swing.x is the amplitude in radians, swing.y the frequency
         * along height. Uploaded once per binding.
         */
        class SwingPlugin extends ShaderPlugin {
            int loc;
            float[] swing;

            SwingPlugin(float[] center, float[] swing) {
                super();
                matrixPlugin = new MatrixHolderPlugin(center);
                this.swing = swing;
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uSwing.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (lastDrawn == null) {
                    GLES20.glUniform2fv(loc, 1, swing, 0);
                }
            }

            @Override
            void onVertexSource() {
                uniformSource += "\n uniform vec2 " + ShaderNames.uSwing.class.getSimpleName() + ";";
                deformSource += "\n float " + ShaderNames.swingAngle.class.getSimpleName() + "= sin(" + ShaderNames.localY.class.getSimpleName() + "*" + ShaderNames.uSwing.class.getSimpleName() + ".y)*" + ShaderNames.uSwing.class.getSimpleName() + ".x;";
                deformSource += "\n float sinB= sin(" + ShaderNames.swingAngle.class.getSimpleName() + ");";
                deformSource += "\n float cosB= cos(" + ShaderNames.swingAngle.class.getSimpleName() + ");";
                matrixPlugin.matrix[0] = "(" + matrixPlugin.matrix[0] + ")*cosB";
                matrixPlugin.matrix[10] = "(" + matrixPlugin.matrix[10] + ")*cosB";
                matrixPlugin.matrix[2] += "-sinB";
                matrixPlugin.matrix[8] += "+sinB";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Travelling wave: wave3dVal = 2π · length(uWaveVector * (position - uCenter)) /
         * uWaveParams.w, and offset = uWaveParams.xyz * cos(wave3dVal) is added to the translation
         * entries. With normals present, the RGB channels are also scaled by 1 + 0.3·sin, a ±30%
         * pulse in step with the wave.
         */
        class WavePlugin extends ShaderPlugin {
            float[] waveParams;
            float[] waveVector;
            int waveParamsLoc;
            int waveVectorLoc;
            ShaderProgram shader;

            @Override
            void onLink() {
                waveParamsLoc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uWaveParams.class.getSimpleName());
                waveVectorLoc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uWaveVector.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (shader.lastDrawn == null) {
                    GLES20.glUniform4fv(waveParamsLoc, 1, waveParams, 0);
                    GLES20.glUniform3fv(waveVectorLoc, 1, waveVector, 0);
                }
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\nuniform vec4 " + ShaderNames.uWaveParams.class.getSimpleName() + ";";
                shader.uniformSource += "\nuniform vec3 " + ShaderNames.uWaveVector.class.getSimpleName() + ";";
                shader.vertexConstantSource += "\nconst float twoPi=3.141592653589793 * 2.0 ;";
                shader.deformSource += "\n float wave3dVal=twoPi * length(" + ShaderNames.uWaveVector.class.getSimpleName() + " * (" + ShaderNames.position.class.getSimpleName() + ".xyz - " + ShaderNames.uCenter.class.getSimpleName() + ")) / " + ShaderNames.uWaveParams.class.getSimpleName() + ".w;";
                shader.deformSource += "\n vec3 " + ShaderNames.waveOffset.class.getSimpleName() + " = " + ShaderNames.uWaveParams.class.getSimpleName() + ".xyz * cos( wave3dVal );";
                shader.matrixPlugin.matrix[3] += "+" + ShaderNames.waveOffset.class.getSimpleName() + ".x";
                shader.matrixPlugin.matrix[7] += "+" + ShaderNames.waveOffset.class.getSimpleName() + ".y";
                shader.matrixPlugin.matrix[11] += "+" + ShaderNames.waveOffset.class.getSimpleName() + ".z";
                if (shader.vertexAttrPlugins.get(0) != null) {
                    shader.colorEffectSource += ShaderNames.vertexColor.class.getSimpleName() + ".r*=(1.0+0.3*sin(  wave3dVal ));";
                    shader.colorEffectSource += ShaderNames.vertexColor.class.getSimpleName() + ".g*=(1.0+0.3*sin(  wave3dVal ));";
                    shader.colorEffectSource += ShaderNames.vertexColor.class.getSimpleName() + ".b*=(1.0+0.3*sin(  wave3dVal ));";
                }
            }

            @Override
            void onFragmentSource() {
            }

            protected WavePlugin() {
                super();
            }
        }

        /**
         * Adds the uProjection uniform and sets positionPrefix so gl_Position = uProjection *
         * world position. Its upload uses the program's projectionLoc, which compile() looks up
         * after onLink, and happens once per binding.
         */
        class ProjectionPlugin extends ShaderPlugin {
            int loc;

            ProjectionPlugin() {
                super();
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uProjection.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (lastDrawn == null) {
                    GLES20.glUniformMatrix4fv(projectionLoc, 1, false, viewProjectionMatrix, 0);
                }
            }

            @Override
            void onVertexSource() {
                uniformSource += "uniform mat4 " + ShaderNames.uProjection.class.getSimpleName() + ";\n";
                positionPrefix = ShaderNames.uProjection.class.getSimpleName() + " * ";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Binds the node's texture to unit 0 only when its id differs from the last one bound in
         * this binding. The sampler uniform is never set here; GL starts every uniform at 0, which
         * selects unit 0. node.texture must not be null. A null id leaves the previous texture
         * bound.
         */
        class TexturePlugin extends ShaderPlugin {
            private int loc;
            int unit = 0;

            TexturePlugin() {
                super();
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uTexture.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                Integer texId = node.texture.getTextureId();
                if (texId != null && lastTextureId != texId) {
                    GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
                    lastTextureId = texId;
                }
            }

            @Override
            void onVertexSource() {
            }

            @Override
            void onFragmentSource() {
                fragmentUniformSource += "\n uniform sampler2D " + ShaderNames.uTexture.class.getSimpleName() + "; ";
            }
        }

        /**
         * Per-node tint: uColor is uploaded every draw, opaque white when the node has none. It
         * seeds vertexColor, which light, wave, radial and alpha snippets then adjust. The result
         * reaches the fragment stage as vColor and is multiplied into the texture colour.
         */
        class ColorPlugin extends ShaderPlugin {
            int colorLoc;
            private final float[] white = {1f, 1f, 1f, 1f};

            ColorPlugin() {
                super();
            }

            @Override
            void onLink() {
                colorLoc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uColor.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                GLES20.glUniform4fv(colorLoc, 1, node.color != null ? node.color : white, 0);
            }

            @Override
            void onVertexSource() {
                uniformSource += "\nuniform vec4 " + ShaderNames.uColor.class.getSimpleName() + ";";
                varyingSource += "\nvarying vec4 " + ShaderNames.vColor.class.getSimpleName() + ";";
                // Assigned with =, and placed in the vertex source before the colour-effect,
                // alpha, point-size, spot and vertex-light snippets that modify vertexColor.
                colorDeclSource = "\nvec4 " + ShaderNames.vertexColor.class.getSimpleName() + " = " + ShaderNames.uColor.class.getSimpleName() + ";";
                varyingAssignSource += "\n" + ShaderNames.vColor.class.getSimpleName() + " = " + ShaderNames.vertexColor.class.getSimpleName() + ";";
            }

            @Override
            void onFragmentSource() {
                fragmentColorSource += "\n" + ShaderNames.fragColor.class.getSimpleName() + "*=" + ShaderNames.vColor.class.getSimpleName() + ";";
            }
        }

        /**
         * Drops fragments whose texture alpha is below 0.1. The test comes before vertex colour
         * and lighting, so only the sampled alpha decides.
         */
        class AlphaDiscardPlugin extends ShaderPlugin {

            AlphaDiscardPlugin() {
                super();
            }

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
            }

            @Override
            void onFragmentSource() {
                fragmentDiscardSource += "\n if(" + ShaderNames.fragColor.class.getSimpleName() + ".a<0.1){discard;}";
            }
        }

        /**
         * Bend by height: move = uMove * localY², added to the translation entries. Example:
         * localY 2 moves the vertex by 4 × uMove. Uploaded once per binding.
         */
        class MovePlugin extends ShaderPlugin {
            int loc;
            float[] offset;
            ShaderProgram shader;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uMove.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (shader.lastDrawn == null) {
                    GLES20.glUniform3f(loc, offset[0], offset[1], offset[2]);
                }
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\nuniform vec3 " + ShaderNames.uMove.class.getSimpleName() + ";";
                shader.deformSource += "\n vec3 move = " + ShaderNames.uMove.class.getSimpleName() + "*(" + ShaderNames.localY.class.getSimpleName() + "*" + ShaderNames.localY.class.getSimpleName() + ");\n";
                shader.matrixPlugin.matrix[3] += " + move.x";
                shader.matrixPlugin.matrix[7] += " + move.y";
                shader.matrixPlugin.matrix[11] += " + move.z";
            }

            @Override
            void onFragmentSource() {
            }

            protected MovePlugin() {
                super();
            }
        }

        /**
         * Fills the uvPlugin slot with position-derived texture coordinates. This does nothing if
         * ensureTexCoords ran first.
         */
        public void ensureDrawer(float radius) {
            if (uvPlugin == null) {
                uvPlugin = new RadialOffsetPlugin(radius);
            }
        }

        /**
         * The first call wins; the constructor also registers normals and colour.
         */
        public void ensureRadial(float innerRadius, float outerRadius) {
            if (radialPlugin == null) {
                radialPlugin = new RadialPlugin(innerRadius, outerRadius);
            }
        }

        /**
         * Needs no texture-coordinate attribute: vTexCoord comes from the world position as
         * vec2(x, -y) / radius - radius / 2. Example: radius 2 and position (2, 0) give (1, 0) - 1
         * = (0, -1). The varying is declared in varyingSource, which both shader sources include.
         */
        class RadialOffsetPlugin extends ShaderPlugin {
            float radius;

            RadialOffsetPlugin(float radius2) {
                super();
                ensureTexture();
                radius = radius2;
            }

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                varyingSource += "\n varying vec2 " + ShaderNames.vTexCoord.class.getSimpleName() + "; ";
                uvAssignSource = "\n " + ShaderNames.vTexCoord.class.getSimpleName() + "=  vec2(" + ShaderNames.position.class.getSimpleName() + ".x,-" + ShaderNames.position.class.getSimpleName() + ".y)/" + radius + "-" + radius / 2.0F + "; ";
            }

            @Override
            void onFragmentSource() {
                texCoordSource = "vec2 " + ShaderNames.uv.class.getSimpleName() + "=" + ShaderNames.vTexCoord.class.getSimpleName() + ";";
                textureSample = "texture2D(" + ShaderNames.uTexture.class.getSimpleName() + ", " + ShaderNames.uv.class.getSimpleName() + ")";
            }
        }

        /**
         * Adds light near a fixed point at the vertex stage, measured from the vertex normal, not
         * the position: factor = max(0, 1 / radius - distance) * radius, added to RGB and capped
         * at 1. Example: radius 0.5 gives 1 / radius = 2, so distance 1 adds (2 - 1) × 0.5 = 0.5.
         * lightPos must be set before compile().
         */
        class VertexLightPlugin extends ShaderPlugin {
            ShaderProgram shader;
            private Vector3 lightPos;
            private float radius;

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                shader.vertexConstantSource += "const vec3 " + ShaderNames.lightPosition.class.getSimpleName() + "=vec3(" + lightPos.getX() + "," + lightPos.getY() + "," + lightPos.getZ() + ");";
                shader.vertexLightSource += "\n vec3 " + ShaderNames.lightVector.class.getSimpleName() + "=" + ShaderNames.lightPosition.class.getSimpleName() + "-" + ShaderNames.vertexNormal.class.getSimpleName() + ";\n" +
                        "float " + ShaderNames.lightFactor.class.getSimpleName() + "=max(0.0," + 1.0F / radius + "-length(" + ShaderNames.lightVector.class.getSimpleName() + "))*" + radius + ";\n" +
                        ShaderNames.vertexColor.class.getSimpleName() + ".r=min(1.0," + ShaderNames.vertexColor.class.getSimpleName() + ".r+" + ShaderNames.lightFactor.class.getSimpleName() + ");\n" +
                        ShaderNames.vertexColor.class.getSimpleName() + ".g=min(1.0," + ShaderNames.vertexColor.class.getSimpleName() + ".g+" + ShaderNames.lightFactor.class.getSimpleName() + ");\n" +
                        ShaderNames.vertexColor.class.getSimpleName() + ".b=min(1.0," + ShaderNames.vertexColor.class.getSimpleName() + ".b+" + ShaderNames.lightFactor.class.getSimpleName() + ");\n";
            }

            @Override
            void onFragmentSource() {
            }

            protected VertexLightPlugin() {
                super();
            }
        }

        /**
         * Per-fragment version of the vertex light with a fixed reach: factor = max(0, 0.5 -
         * distance) * 2 from the interpolated normal vNormal. Example: distance 0.25 adds 0.5 to
         * each channel, capped at 1.
         */
        class LightPlugin extends ShaderPlugin {
            ShaderProgram shader;
            private Vector3 lightPos;

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                shader.varyingSource += "\n  varying vec3 " + ShaderNames.vNormal.class.getSimpleName() + ";";
                shader.varyingAssignSource += "\n" + ShaderNames.vNormal.class.getSimpleName() + "=" + ShaderNames.vertexNormal.class.getSimpleName() + ";";
            }

            @Override
            void onFragmentSource() {
                shader.fragmentConstantSource += "const vec3 " + ShaderNames.lightPosition.class.getSimpleName() + "=vec3(" + lightPos.getX() + "," + lightPos.getY() + "," + lightPos.getZ() + ");";
                shader.fragmentLightSource += "\n vec3 " + ShaderNames.lightVector.class.getSimpleName() + "=" + ShaderNames.lightPosition.class.getSimpleName() + "-" + ShaderNames.vNormal.class.getSimpleName() + ";\n" +
                        "float " + ShaderNames.lightFactor.class.getSimpleName() + "=max(0.0,0.5-length(" + ShaderNames.lightVector.class.getSimpleName() + "))*2.0;\n" +
                        ShaderNames.fragColor.class.getSimpleName() + ".r=min(1.0," + ShaderNames.fragColor.class.getSimpleName() + ".r+" + ShaderNames.lightFactor.class.getSimpleName() + ");\n" +
                        ShaderNames.fragColor.class.getSimpleName() + ".g=min(1.0," + ShaderNames.fragColor.class.getSimpleName() + ".g+" + ShaderNames.lightFactor.class.getSimpleName() + ");\n" +
                        ShaderNames.fragColor.class.getSimpleName() + ".b=min(1.0," + ShaderNames.fragColor.class.getSimpleName() + ".b+" + ShaderNames.lightFactor.class.getSimpleName() + ");\n";
            }

            protected LightPlugin() {
                super();
            }
        }

        /**
         * Darkens colour with distance: radialCoef = (start + falloff) - length(vertexNormal +
         * uOrigin) * falloff multiplies RGB. Example: start 1 and falloff 0.5 give 1.0 at length 1
         * and 0.5 at length 2. Registering normal slot 0 also enables normal handling for the
         * whole program, including the deform, rotate and wave normal snippets.
         */
        class RadialPlugin extends ShaderPlugin {
            int loc;
            int originLoc = -1;
            float startRadius;
            float falloff;

            RadialPlugin(float startRadius, float falloff) {
                super();
                this.startRadius = startRadius;
                this.falloff = falloff;
                vertexAttrPlugins.put(0, new VertexAttribPlugin(0));
                ensureColor();
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uOrigin.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (lastDrawn == null) {
                    GLES20.glUniform3fv(loc, 1, lightDirection.getValues(), 0);
                }
            }

            @Override
            void onVertexSource() {
                uniformSource += "\nuniform vec3 " + ShaderNames.uOrigin.class.getSimpleName() + ";";
                radialCoefSource += " float " + ShaderNames.radialCoef.class.getSimpleName() + " =" + (startRadius + falloff) + "- length(" + ShaderNames.vertexNormal.class.getSimpleName() + " + " + ShaderNames.uOrigin.class.getSimpleName() + ")*" + falloff + ";";
                colorEffectSource += "\n " + ShaderNames.vertexColor.class.getSimpleName() + ".r *= " + ShaderNames.radialCoef.class.getSimpleName() + " ;\n" +
                        ShaderNames.vertexColor.class.getSimpleName() + ".g *= " + ShaderNames.radialCoef.class.getSimpleName() + " ;\n" +
                        ShaderNames.vertexColor.class.getSimpleName() + ".b *= " + ShaderNames.radialCoef.class.getSimpleName() + " ;";
            }

            @Override
            void onFragmentSource() {
            }
        }

        /**
         * Passes the world-space position to the fragment stage as vPosition, which TextPlugin's
         * texture wave reads.
         */
        class NormalPlugin extends ShaderPlugin {
            ShaderProgram shader;

            @Override
            void onLink() {
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                shader.varyingSource += "\n  varying vec3 " + ShaderNames.vPosition.class.getSimpleName() + ";";
                shader.varyingAssignSource += "\n  " + ShaderNames.vPosition.class.getSimpleName() + " = " + ShaderNames.position.class.getSimpleName() + ".xyz;";
            }

            @Override
            void onFragmentSource() {
            }

            protected NormalPlugin() {
                super();
            }
        }

        /**
         * Fades alpha with distance from the eye: the factor is min(1, (outer - d /
         * uEyePosition.w) / (outer - inner)), where d is the vertex-to-eye distance. Example:
         * inner 0.9 and outer 0.95 give 1 at d / w = 0.9 and 0.5 at 0.925. Above 0.95 the factor
         * goes negative, since only the upper end is capped. The eye vector is the renderer's
         * object, held by reference, and is uploaded every draw with the renderer's distance.
         */
        class AtmospherePlugin extends ShaderPlugin {
            int loc;
            float innerRadius = 0.9F;
            float outerRadius = 0.95F;
            Vector3 eye;

            AtmospherePlugin(float innerRadius2, float outerRadius2) {
                super();
                ensureColor();
                innerRadius = innerRadius2;
                outerRadius = outerRadius2;
                eye = App.getMainActivity().getGlesView().renderer.eyePosition;
            }

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(program, "" + ShaderNames.uEyePosition.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                GLES20.glUniform4f(loc, eye.getX(), eye.getY(), eye.getZ(), App.getMainActivity().getGlesView().renderer.getDistance());
            }

            @Override
            void onVertexSource() {
                uniformSource += "uniform vec4 " + ShaderNames.uEyePosition.class.getSimpleName() + ";";
                alphaSource += "\n" + ShaderNames.vertexColor.class.getSimpleName() + ".a*=min(1.0,(-length(" + ShaderNames.position.class.getSimpleName() + ".xyz-" + ShaderNames.uEyePosition.class.getSimpleName() + ".xyz)/" + ShaderNames.uEyePosition.class.getSimpleName() + ".w + " + outerRadius + ")/(" + outerRadius + "-" + innerRadius + "));";
            }

            @Override
            void onFragmentSource() {
            }
        }

        class RotatePlugin extends ShaderPlugin {
            int loc;
            float[] angles;
            ShaderProgram shader;
            private float[] matrix;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uRotation.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (shader.lastDrawn == null) {
                    // rotate multiplies into this matrix in place without resetting it, so each
                    // once-per-binding upload composes onto the previous contents.
                    PackageCheck.rotate(angles[0], angles[1], angles[2], matrix);
                    GLES20.glUniformMatrix4fv(loc, 1, false, matrix, 0);
                }
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\nuniform mat4 " + ShaderNames.uRotation.class.getSimpleName() + ";";
                // Applied in model space, since the rotate snippets come before the model-matrix
                // line in the vertex source. Normals turn the same way when slot 0 exists.
                shader.vertexRotateSource += "\n" + ShaderNames.position.class.getSimpleName() + "*=" + ShaderNames.uRotation.class.getSimpleName() + ";";
                if (shader.vertexAttrPlugins.get(0) != null) {
                    shader.normalRotateSource += "\n" + ShaderNames.vertexNormal.class.getSimpleName() + "= (vec4(" + ShaderNames.vertexNormal.class.getSimpleName() + ",0.0) * " + ShaderNames.uRotation.class.getSimpleName() + ").xyz;";
                }
            }

            @Override
            void onFragmentSource() {
            }

            protected RotatePlugin() {
                super();
            }
        }

        /**
         * Ripples texture coordinates over time. uTexWave.x = (-t mod (period·2π)) / period + 2π,
         * where Java's remainder of a negative number is negative, so x lies in (0, 2π]. Example:
         * period 1000 and t = 1500 give -1.5 + 6.283 = 4.783. y is the amplitude and z = 2π /
         * wavelength. The fragment adds amplitude · cos(x + dot(vPosition, vec3(z))) to both uv
         * components, which needs vPosition from NormalPlugin.
         */
        class TextPlugin extends ShaderPlugin {
            ShaderProgram shader;
            private int loc;
            private float amplitude;
            private float wavelength;
            private float period;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uTexWave.class.getSimpleName());
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
                if (shader.lastDrawn == null) {
                    GLES20.glUniform3f(loc,
                            (float) (-System.currentTimeMillis() % (period * 6.283185307179586) / period + 6.283185307179586),
                            amplitude, (float) (6.283185307179586 / wavelength));
                }
            }

            @Override
            void onVertexSource() {
            }

            @Override
            void onFragmentSource() {
                shader.fragmentUniformSource += "\n uniform vec3 " + ShaderNames.uTexWave.class.getSimpleName() + ";";
                shader.texCoordWaveSource += "\n float " + ShaderNames.texWave.class.getSimpleName() + "=" + ShaderNames.uTexWave.class.getSimpleName() + ".y*cos(" + ShaderNames.uTexWave.class.getSimpleName() + ".x+dot(" + ShaderNames.vPosition.class.getSimpleName() + ",vec3(" + ShaderNames.uTexWave.class.getSimpleName() + ".z)));\n" +
                        ShaderNames.uv.class.getSimpleName() + "+=" + ShaderNames.texWave.class.getSimpleName() + ";\n";
            }

            protected TextPlugin() {
                super();
            }
        }

        /**
         * Draws vertexCount vertices from 0 as triangles or points, per drawMode.
         */
        void drawArrays(int vertexCount) {
            GLES20.glDrawArrays(drawMode, 0, vertexCount);
        }

        /**
         * Runs once, from the first use() with a GL context current. Plugins are added in a fixed
         * order. Base attributes come first, then colour and effects, then texture plugins, morph
         * targets and fades. The matrix holder comes next, followed by the deform plugins that
         * edit it, so its localY declaration precedes their deformSource lines. Sources are built,
         * linked through ShaderHelper, and only then do plugins fetch their locations.
         */
        void compile() {
            compiled = true;
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "compile start error:" + error);
            }
            if (subPositionPlugin != null) {
                plugins.add(subPositionPlugin);
            }
            if (projectionPlugin != null) {
                plugins.add(projectionPlugin);
            }
            if (attrPlugins != null) {
                for (int i = 0; i < attrPlugins.size(); i++) {
                    plugins.add(attrPlugins.valueAt(i));
                }
            }
            // Texture-coordinate plugins, including morph slots, join only when slot 0 exists;
            // vertex-attribute plugins below follow the same rule.
            if (texCoordPlugins.get(0) != null) {
                for (int i = 0; i < texCoordPlugins.size(); i++) {
                    plugins.add(texCoordPlugins.valueAt(i));
                }
            }
            if (alphaDiscardPlugin != null) {
                plugins.add(alphaDiscardPlugin);
            }
            if (transparencyPlugin != null) {
                plugins.add(transparencyPlugin);
            }
            if (colorPlugin != null) {
                plugins.add(colorPlugin);
            }
            if (colorRotationPlugin != null) {
                plugins.add(colorRotationPlugin);
            }
            if (atmospherePlugin != null) {
                plugins.add(atmospherePlugin);
            }
            if (normalPlugin != null) {
                plugins.add(normalPlugin);
            }
            if (textPlugin != null) {
                plugins.add(textPlugin);
            }
            plugins.addAll((Collection<? extends ShaderPlugin>) (Collection) extraPlugins);

            if (vertexAttrPlugins.get(0) != null) {
                for (int i = 0; i < vertexAttrPlugins.size(); i++) {
                    plugins.add(vertexAttrPlugins.valueAt(i));
                }
            }

            if (rotatePlugin != null) {
                plugins.add(rotatePlugin);
            }
            if (radialPlugin != null) {
                plugins.add(radialPlugin);
            }
            if (lightPlugin != null) {
                plugins.add(lightPlugin);
            }
            if (vertexLightPlugin != null) {
                plugins.add(vertexLightPlugin);
            }
            plugins.addAll(spotPlugins);

            plugins.addAll((Collection<? extends ShaderPlugin>) (Collection) extraPlugins2);

            if (texturePlugin != null) {
                plugins.add(texturePlugin);
            }
            if (uvPlugin != null) {
                plugins.add(uvPlugin);
            }
            if (scenePlugin != null) {
                plugins.add(scenePlugin);
            }
            if (timePlugin != null) {
                plugins.add(timePlugin);
            }
            if (pointCoordPlugin != null) {
                plugins.add(pointCoordPlugin);
            }
            plugins.addAll(morphTargets);

            if (colorBufferPlugin != null) {
                plugins.add(colorBufferPlugin);
            }
            if (fadePlugin != null) {
                plugins.add(fadePlugin);
            }
            // Deform plugins need the holder's uCenter, localY and matrix, so they are included
            // only when it exists.
            if (matrixPlugin != null) {
                plugins.add(matrixPlugin);
                if (sinPlugin != null) {
                    plugins.add(sinPlugin);
                }
                if (rotationWavePlugin != null) {
                    plugins.add(rotationWavePlugin);
                }
                if (swingPlugin != null) {
                    plugins.add(swingPlugin);
                }
                if (sineOffsetPlugin != null) {
                    plugins.add(sineOffsetPlugin);
                }
                if (movePlugin != null) {
                    plugins.add(movePlugin);
                }
                if (wavePlugin != null) {
                    plugins.add(wavePlugin);
                }
            }
            if (reliefPlugin != null) {
                plugins.add(reliefPlugin);
            }

            StringBuilder builder = new StringBuilder("Plugins:");
            for (ShaderPlugin plugin : plugins) {
                builder.append(plugin.getClass().getSimpleName() + " ,  ");
            }

            // Vertex building must run first: it renames modelMatrixName and fills fields some
            // fragment hooks reuse.
            String vertexShader = buildVertexSource();
            String fragmentShader = buildFragmentSource();
            // the generated sources are only logged when the attribute name is a_TexCoordinate
            if (ShaderNames.aTexCoord.class.getSimpleName().contains("a_TexCoordinate")) {
                Log.i(name + " Compile", builder.toString());
                Log.i(name + " VertexSHADER", name + " VertexSHADER\n" + vertexShader);
                Log.i(name + " FragmentSHADER", name + " VertexSHADER\n" + fragmentShader);
            }
            program = ShaderHelper.createProgram(
                    ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER,
                            vertexShader), ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER,
                            fragmentShader),
                    new String[0]);
            // Locations exist only after linking, so this loop must follow createProgram.
            for (ShaderPlugin plugin : plugins) {
                plugin.onLink();
            }
            projectionLoc = GLES20.glGetUniformLocation(program, ShaderNames.uProjection.class.getSimpleName());
            // Looked up after building so it uses the name SubPositionPlugin may have chosen.
            modelMatrixLoc = GLES20.glGetUniformLocation(program, modelMatrixName);
            error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Log.d("GLES", "compile start error:" + error);
            }
        }

        /**
         * Binding another program releases the current one, compiles this one on first use, and
         * turns depth testing on. When this program is already current, nothing changes, including
         * depth state that drawBatch restores itself.
         */
        public void use() {
            if (currentProgram != this) {
                if (currentProgram != null) {
                    currentProgram.release();
                }
                if (!compiled) {
                    compile();
                }
                GLES20.glUseProgram(program);
                currentProgram = this;
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            }
        }

        /**
         * Disables every attribute array this binding enabled and clears the caches. The next
         * binding then rebinds all buffers, textures and once-per-binding uniforms.
         */
        void release() {
            for (Integer attribIndex : enabledAttribs) {
                GLES20.glDisableVertexAttribArray(attribIndex);
            }
            enabledAttribs.clear();
            lastDrawn = null;
            lastTextureId = -1;
        }

        /**
         * Raises z by a height grid: mapPos = (xy / size + size × 1000) × mapSize. The four
         * surrounding cells are found with mod wrapping, so the grid tiles, and heights are
         * blended bilinearly using the fractional parts of mapPos. mapSize sets the GLSL matN
         * type, which exists for 2, 3 and 4.
         */
        class ReliefPlugin extends ShaderPlugin {
            float size;
            int mapSize;
            ShaderProgram shader;
            private int loc;

            @Override
            void onLink() {
                loc = GLES20.glGetUniformLocation(shader.program, "" + ShaderNames.uHeightMap.class.getSimpleName());
                Log.e("Relief", "uniform=" + loc);
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                shader.uniformSource += "\n mat" + mapSize + " " + ShaderNames.uHeightMap.class.getSimpleName() + "; ";
                shader.reliefSource += "\n vec2 mapPos=(" + ShaderNames.position.class.getSimpleName() + ".xy/" + size + "+" + size * 1000.0F + ")*" + mapSize + ".0;";
                shader.reliefSource += "\n ivec2  val0=ivec2(int(mod(mapPos.x," + mapSize + ".0))," + "int(mod(mapPos.y," + mapSize + ".0)));";
                shader.reliefSource += "\n ivec2  val1=ivec2(int(mod(mapPos.x," + mapSize + ".0))," + "int(mod(mapPos.y+1.0," + mapSize + ".0)));";
                shader.reliefSource += "\n ivec2  val2=ivec2(int(mod(mapPos.x+1.0," + mapSize + ".0))," + "int(mod(mapPos.y," + mapSize + ".0)));";
                shader.reliefSource += "\n ivec2  val3=ivec2(int(mod(mapPos.x+1.0," + mapSize + ".0))," + "int(mod(mapPos.y+1.0," + mapSize + ".0)));";
                shader.reliefSource += "\n float z=mix(mix(" + ShaderNames.uHeightMap.class.getSimpleName() + "[val0.x][val0.y]," + ShaderNames.uHeightMap.class.getSimpleName() + "[val1.x][val1.y],fract(mapPos.y)),mix(" + ShaderNames.uHeightMap.class.getSimpleName() + "[val2.x][val2.y]," + ShaderNames.uHeightMap.class.getSimpleName() + "[val3.x][val3.y],fract(mapPos.y)),fract(mapPos.x));";
                shader.reliefSource += "\n" + ShaderNames.position.class.getSimpleName() + ".z+=z;";
            }

            @Override
            void onFragmentSource() {
            }

            protected ReliefPlugin() {
                super();
            }
        }

        /**
         * Scene batching plugin. As a TexCoordPlugin it brings texture-coordinate slot 0 and a
         * texture. Clearing projectionPlugin makes compile() skip projection, so positions reach
         * gl_Position without uProjection. Drawing happens in drawBatch, which is why onDraw is
         * empty. The plane model is taken from the renderer at construction.
         */
        class ScenePlugin extends TexCoordPlugin {

            SparseArray<SceneNode> nodes = new SparseArray<>();
            Model3D plane;

            ScenePlugin() {
                super();
                plane = App.getMainActivity().getGlesView().renderer.planeModel;
                projectionPlugin = null;
                scenePlugin = this;
            }

            @Override
            void onDraw(Mesh[] values, SceneNode node) {
            }

            @Override
            void onVertexSource() {
                super.onVertexSource();
            }
        }

        /**
         * Runs every fragment hook, then joins the fields in a fixed order: sample fragColor,
         * discard and key tests, extras, colour, light, fade, output. The precision block picks
         * highp where the fragment stage supports it, since GLSL ES fragment shaders have no
         * default float precision.
         */
        private String buildFragmentSource() {
            for (ShaderPlugin plugin : plugins) {
                plugin.onFragmentSource();
            }
            return "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
                    + fragmentHeaderSource + "\n" + fragmentUniformSource + "\n" + varyingSource + "\n" + texVaryingSource + "\n" + fragmentConstantSource
                    + "\nvoid main(){\n" + pointCoordSource + "\n" + texCoordSource + "\n" + texCoordWaveSource
                    + "\nvec4 " + ShaderNames.fragColor.class.getSimpleName() + "=" + textureSample + ";\n"
                    + fragmentDiscardSource + "\n" + fragmentExtra + "\n" + fragmentColorSource + "\n" + fragmentLightSource + "\n" + fragmentFadeSource
                    + "\ngl_FragColor = " + ShaderNames.fragColor.class.getSimpleName() + ";\n}\n";
        }

        /**
         * Runs every vertex hook, then closes the deform matrix. The order is fixed: morph and
         * rotate in model space, normals, the model matrix, then deforms, relief and colour work
         * in world space, then varyings and texture coordinates. The gl_Position line with
         * positionPrefix comes last.
         */
        private String buildVertexSource() {
            for (ShaderPlugin plugin : plugins) {
                plugin.onVertexSource();
            }
            if (matrixPlugin != null) {
                // The 16 entries become mat4 arguments in index order, which GLSL reads column by
                // column.
                deformSource = deformSource + "\n mat4 " + ShaderNames.deformMatrix.class.getSimpleName() + "=mat4(";
                for (int i = 0; i < matrixPlugin.matrix.length; i++) {
                    if (i < matrixPlugin.matrix.length - 1) {
                        deformSource = deformSource + matrixPlugin.matrix[i] + ",";
                    } else {
                        deformSource = deformSource + matrixPlugin.matrix[i];
                    }
                }
                deformSource = deformSource + ");";
            }
            return "precision highp float;\n" + attribSource + "\n" + uniformSource + "\nuniform mat4 " + modelMatrixName + ";\n"
                    + varyingSource + "\n" + texVaryingSource + "\n" + vertexConstantSource + "\nvoid main(){\n"
                    + matrixSource + positionDecl + ";\n"
                    + vertexMorphSource + "\n"
                    + vertexRotateSource + "\n"
                    + normalDeclSource + "\n"
                    + normalMorphSource + "\n"
                    + normalRotateSource + "\n"
                    + normalVec4Source + "\n"
                    + normalTransformSource + "\n"
                    + normalNormalizeSource + "\n"
                    + ShaderNames.position.class.getSimpleName() + "=" + ShaderNames.uModelMatrix.class.getSimpleName() + " * " + ShaderNames.position.class.getSimpleName() + ";\n"
                    + vertexExtra + "\n" + deformSource + "\n" + matrixApplySource + "\n" + reliefSource + "\n" + radialCoefSource + "\n"
                    + colorDeclSource + "\n" + colorEffectSource + "\n" + alphaSource + "\n" + pointSizeSource + "\n" + spotSource + "\n"
                    + vertexLightSource + "\n" + varyingAssignSource + "\n"
                    + (texCoordPlugins.get(0) != null ? "vec2 " + ShaderNames.texCoord.class.getSimpleName() + " = " + uvSource : "") + "\n"
                    + texCoordMorphSource + "\n" + uvAssignSource + "\ngl_Position = " + positionPrefix
                    + ShaderNames.position.class.getSimpleName() + ";\n}\n";
        }

        /**
         * Lets plugins reach the owning instance's shared fields, such as FadePlugin's default
         * colour.
         */
        final PackageCheck getOwner() {
            return PackageCheck.this;
        }
    }

    // the simple names of these classes are used as GLSL identifiers
    private class ShaderNames {
        /**
         * Each class's simple name is spliced verbatim into the GLSL text, so renaming one renames
         * that identifier in every snippet that uses it. Names must stay valid, distinct GLSL
         * identifiers. Indexed names get a slot suffix appended, as in aPosition0.
         */
        private class uWaveVector {}

        private class uWaveParams {}

        private class uEyePosition {}

        private class uColorRotation {}

        private class swingAngle {}

        private class waveOffset {}

        private class sineOffset {}

        private class localY {}

        private class uSwing {}

        private class uRotationWave {}

        private class uRotationPower {}

        private class uTwist {}

        private class uMove {}

        private class uCenter {}

        private class uSineOffset {}

        private class texCoord {}

        private class uPointSize {}

        private class fadeFactor {}

        private class aColor {}

        private class lightPosition {}

        private class lightFactor {}

        private class lightVector {}

        private class vNormal {}

        private class radialCoef {}

        private class uOrigin {}

        private class aNormal {}

        private class normal4 {}

        private class deformMatrix {}

        private class vRotation {}

        private class vertexNormal {}

        private class uFadeColor {}

        private class uProgress {}

        private class spotPower {}

        private class spotOffset {}

        private class uSpotLight {}

        private class texWave {}

        private class uTexWave {}

        private class vPosition {}

        private class fragColor {}

        private class uHeightMap {}

        private class uTexture {}

        private class vertexColor {}

        private class vTexCoord {}

        private class vColor {}

        private class uModelMatrixTo {}

        private class uModelMatrixFrom {}

        private class uModelMatrix {}

        private class uColor {}

        private class aPosition {}

        private class aTexCoord {}

        private class uProjection {}

        private class position {}

        private class uRotation {}

        private class uv {}
    }
}
