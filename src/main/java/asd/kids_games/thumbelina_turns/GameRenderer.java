/*
 * Renders one level on OpenGL ES 2.0 with z as the up axis and the road running along y: a camera
 * that trails the girl, scenery batches, obstacle batches and a morph-animated girl figure.
 * GameRenderer fills the LevelRenderer callbacks. createAll builds the decor, girl and obstacle
 * helpers when they are missing. setEye and setLight place the camera and light. drawSameModels
 * draws the horizon before the base batches and the finish text after them, and draw renders the
 * girl with face culling off. Each ModelBatch builds a SceneNode per line in createLine and moves
 * its frame0, frame1 and progressFrom_0_to_1 in update, using the inherited frame value and girlY.
 * AllPrograms builds the shader programs once and hands most of them the same roadWawe and
 * turnWaves arrays; calculatePos reads that same roadWawe array to bend the camera target.
 */
package asd.kids_games.thumbelina_turns;

import app.render.App;
import app.render.LevelRenderer;
import app.render.Mesh;
import app.render.Model3D;
import app.render.RandomPalette;
import app.render.SceneNode;
import app.render.PackageCheck;
import app.render.TextureManager;
import app.render.Vector3;

import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Java runs the field initialisers after the LevelRenderer constructor returns and before the rest
 * of this constructor body. So iskra and allPrograms are built from myRenderer as it stands then,
 * and allPrograms already exists when the constructor assigns programForTransparent.
 */
class GameRenderer extends LevelRenderer {
    /**
     * Dress texture resources, 17 entries. GirlToDraw loads them into materials in this same
     * order, so one materialId indexes both lists.
     */
    static int[] dressRes = new int[]{R.drawable.girl_olka_37, R.drawable.girl_olka_61, R.drawable.girl_olka_1,
            R.drawable.girl_olka_9, R.drawable.girl_olka_10, R.drawable.girl_olka_13, R.drawable.girl_olka_24,
            R.drawable.girl_olka_27, R.drawable.girl_olka_31, R.drawable.girl_olka_32, R.drawable.girl_olka_35,
            R.drawable.girl_olka_36, R.drawable.girl_olka_38, R.drawable.girl_olka_44, R.drawable.girl_olka_68,
            R.drawable.girl_olka_77, R.drawable.girl_olka_78};
    /**
     * Static, so every instance shares it. newLevelCreated sets it with
     * random.nextInt(dressRes.length), which gives 0..16, and drawNoTransparent uses it as the
     * index into materials. It holds Java's default 0 until the first new level.
     */
    static int materialId;
    /**
     * These are declared before allPrograms, so they hold their values when the AllPrograms
     * constructor passes them to ensureFade(noTransparentDist, transparentDist) and
     * ensureRadial(1, noTransparentDist).
     */
    final float transparentDist = 0.95f, noTransparentDist = 0.7f;
    final float avgLight = 1.0f, deltaLight = 0.7f;
    /**
     * Spark texture for the FINISH text node built in FINISHText.WinTextInPosition.
     */
    TextureManager.Texture iskra = myRenderer.textures.new ResourceTexture(R.drawable.iskra);
    /**
     * Obstacle nodes get pelenaDay on Pole levels and pelenaNight on any other level type. Nodes
     * receive a reference to the array itself, not a copy of it.
     */
    private final float[] pelenaDay = {0.5f, 0.5f, 0.5f, 0};
    private final float[] pelenaNight = {0, 0, 0, 0};
    /**
     * Tint given to every road node, and to kuznechik and belka nodes on levels that are not Pole.
     */
    private final float[] colorNight = {0.3f, 0.3f, 0.3f, 1};
    /**
     * Filled only by GirlToDraw's initialiser, one texture per dressRes entry, in dressRes order.
     */
    final ArrayList<TextureManager.Texture> materials = new ArrayList<TextureManager.Texture>();
    private GirlToDraw girl;
    private DecorRenderer decorRenderer;
    private PregradiRenderer pregradiRenderer;
    private AllPrograms allPrograms = new AllPrograms();
    /**
     * Camera offset of 5. setEye uses it for the eye height, 5/3 ≈ 1.67 in landscape or 5/2 = 2.5
     * in portrait, and as the fixed eye-to-target distance.
     */
    private float cameraYNazad = 5;

    /**
     * minDistance is set before setDistance so that the starting distance is 60. updateFrustum is
     * called only after the current and max distances are set. z becomes the up vector, matching
     * the scene, where height is z and the road advances along y.
     */
    GameRenderer(app.render.GameRenderer renderer) {
        super(renderer);
        renderer.timingPeriod = 1000;
        renderer.minDistance = 60;
        renderer.setDistance(renderer.minDistance);
        renderer.maxDistance = 100;
        renderer.updateFrustum();
        renderer.upVector = renderer.unitZ;
        renderer.fpsMonitor.quality = 0;
        // The transparent pass uses textured_Relief. allPrograms was already built by its field
        // initialiser before this line runs.
        programForTransparent = allPrograms.textured_Relief;
    }

    /**
     * Bends a point sideways by roadWawe[0]·sin(y·roadWawe[3]) and vertically by
     * roadWawe[2]·sin(y·roadWawe[3]), and returns a new Vector3 without changing the input. With
     * the values {5.5, 0, 0, 0.1} from AllPrograms, y = 0 gives no shift, and y ≈ 15.7 gives
     * sin(π/2) = 1, so x moves by 5.5 and z is unchanged. The curve repeats every 2π/0.1 ≈ 62.8
     * units of y.
     */
    Vector3 calculatePos(Vector3 rasschetObj) {
        return new Vector3(rasschetObj.getX() + allPrograms.roadWawe[0] * Math.sin(rasschetObj.getY() * allPrograms.roadWawe[3]),
                rasschetObj.getY(),
                rasschetObj.getZ() + allPrograms.roadWawe[2] * Math.sin(rasschetObj.getY() * allPrograms.roadWawe[3]));
    }


    @Override
    public void createAll() {
        if (decorRenderer == null) {
            decorRenderer = new DecorRenderer();
        }
        if (girl == null) {
            girl = new GirlToDraw();
        }
        if (pregradiRenderer == null) {
            pregradiRenderer = new PregradiRenderer();
        }
    }

    @Override
    public void createLine(int line) {

    }

    @Override
    public void removeLine(int line) {

    }

    @Override
    public void draw() {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        girl.drawNoTransparent();
        girl.drawTransparent();
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    @Override
    public void drawSameModels(ArrayList<Object[]> timeLog) {
        // The horizon is drawn before the base batches. timeLog is optional: when it is null, no
        // timing entry is recorded.
        decorRenderer.horizont.draw();
        if (timeLog != null)
            timeLog.add(new Object[]{"draw ground", System.currentTimeMillis()});
        super.drawSameModels(timeLog);

        // The finish text is added only once endDraw passes levelSize. For example, with a
        // levelSize of 500 it appears when endDraw is 501 or more.
        if (endDraw > ((Level) levelToDraw).levelSize) {
            decorRenderer.finishText.draw();
        }
    }

    @Override
    public void newLevelCreated() {
        // playedSounds is keyed by line number, and line numbers repeat in every level. Clearing
        // it lets each obstacle sound play again in the new level.
        materialId = random.nextInt(dressRes.length);
        pregradiRenderer.playedSounds.clear();
        decorRenderer.finishText.winTextInPosition.color = RandomPalette.randomPaletteEntry();
    }

    @Override
    public void setLight() {
        // (3, −1, −1) has length √11 ≈ 3.317, so after normalising the light direction is about
        // (0.905, −0.302, −0.302).
        myRenderer.matrixState.lightDirection.set(3, -1, -1);
        myRenderer.matrixState.lightDirection.normalize();
    }

    @Override
    public void setEye() {
        // The look-at target is the girl's position raised by 5/3 in landscape or 5/2 in portrait.
        // calculatePos then bends it, so the camera aims at the curved road point.
        Vector3 rasschetObj = new Vector3(girlX, girlY,
                girlZ + (myRenderer.getScreenWidth() > myRenderer.getScreenHeight() ? cameraYNazad / 3 : cameraYNazad / 2));
        rasschetObj = calculatePos(rasschetObj);
        // During play the eye keeps its current direction from the target but is pulled back to
        // exactly cameraYNazad away from it: eye = target + normalize(eye − target)·5. If the girl
        // moves 1 unit along y, the camera follows along the old line of sight instead of jumping.
        if (levelToDraw.isPlayInProgress()) {
            Vector3 rDelta = new Vector3(myRenderer.eyePosition);
            rDelta.subtract(rasschetObj);
            rDelta.normalize();
            rDelta.scale(cameraYNazad);
            myRenderer.eyePosition.copyFrom(rasschetObj);
            myRenderer.eyePosition.add(rDelta);
        } else {
            // Outside play the eye is set directly, 5 units behind the girl along y at the same
            // height rule. It uses the unbent girlX, while the target above is bent.
            myRenderer.eyePosition.set(girlX, girlY - cameraYNazad, myRenderer.getScreenWidth() > myRenderer.getScreenHeight() ? cameraYNazad / 3 : cameraYNazad / 2);
        }
        // rasschetObj is a fresh local object, so using it as viewDirection and subtracting in
        // place changes no other vector.
        myRenderer.viewDirection = rasschetObj;
        myRenderer.viewDirection.subtract(myRenderer.eyePosition);
        myRenderer.viewDirection.normalize();
    }

    /**
     * Field initialisers run in textual order. flowers, preScale, minX and flowersTextures are
     * declared before allDecor because the AllDecor constructor reads them. grassTexture and
     * roadTexture come after the two batches, but they are read only later, inside createLine.
     */
    class DecorRenderer {
        /**
         * Grass and road nodes are made only on lines that are multiples of this value. Each node
         * is scaled 5 along y, so that it spans the stretch up to the next one.
         */
        int roadSize = 5;
        LevelRenderer.ModelBatch grassSM = new LevelRenderer.ModelBatch() {
            Model3D plane1x50 = new Model3D(myRenderer.meshLoader, "ground", "plane10x500", 0.1f, -1);

            @Override
            public void createLine(int line) {
                if (line % roadSize == 0) {
                    // The node sits at (0, line, 0) with scale (maxDistance/50, 5, 1). With
                    // maxDistance set to 100 in the constructor, that scale is (2, 5, 1).
                    SceneNode sceneNode = new SceneNode(plane1x50, 0, grassTexture, 0, line, 0, myRenderer.maxDistance / 50, roadSize, 1, 0, 0, 0);
                    sceneNode.nodeName = "grassSM";
                    addLine(line, sceneNode);
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.texturedXY_Relief_TransparentHorizont;
            }
        };
        LevelRenderer.ModelBatch roadSM = new LevelRenderer.ModelBatch() {
            @Override
            public void createLine(int line) {
                if (line % roadSize == 0) {
                    // The road plane sits 0.1 above the grass with scale (4, 5, 1). It is
                    // registered under key line + 1, so road nodes use keys 1, 6, 11 and so on
                    // while their y stays at 0, 5, 10.
                    SceneNode sceneNode = new SceneNode(myRenderer.planeModel, 0, roadTexture, 0, line, 0.1f, 4, roadSize, 1, 0, 0, 0);
                    // Every road node gets colorNight, whatever the level type.
                    sceneNode.color = colorNight;
                    addLine(line + 1, sceneNode);
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Relief_GreenToTrasparency;
            }
        };
        /**
         * Parallel tables with 7 entries each. Index i in flowers, preScale, minX and
         * flowersTextures must describe the same decor model, so an entry has to be added to all
         * four at once.
         */
        Model3D flowers[] = new Model3D[]{
                new Model3D(myRenderer.meshLoader, "flower1", "flower1_", 0),
                new Model3D(myRenderer.meshLoader, "forest_decor", "elka_", 0),
                new Model3D(myRenderer.meshLoader, "flower2", "flower2_", 0),
                new Model3D(myRenderer.meshLoader, "trees", "derevo1_", 0),
                new Model3D(myRenderer.meshLoader, "tulpan", "tulpan_", 0),
                new Model3D(myRenderer.meshLoader, "tulpani", "tulpani_", 0),
                new Model3D(myRenderer.meshLoader, "roza", "roza_", 0)
        };
        /**
         * Base scale for each model. AllDecor multiplies it by a random factor in [1, 4).
         */
        float preScale[] = new float[]{0.025f, 0.021f, 0.02f, 1.3f, 0.06f, 0.03f, 0.05f};
        /**
         * createLine places each decor node at x = −minX[i]. AllDecor uses 2·minX[i] as the offset
         * for the copies that go to the other side.
         */
        float minX[] = new float[]{7, 12, 6, 8, 5, 5, 5};
        TextureManager.Texture flowersTexture = myRenderer.textures.new ResourceTexture(R.drawable.flowers);
        TextureManager.Texture elkaTexture = myRenderer.textures.new ResourceTexture(R.drawable.elka);
        TextureManager.Texture treeTexture = myRenderer.textures.new ResourceTexture(R.drawable.stvol1_256);
        TextureManager.Texture flowersTextures[] = new TextureManager.Texture[]{flowersTexture, elkaTexture, flowersTexture, treeTexture,
                flowersTexture, flowersTexture, flowersTexture};
        AllDecor allDecor = new AllDecor();
        TextureManager.Texture grassTexture = myRenderer.textures.new ResourceTexture(R.drawable.grass_256, GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
        TextureManager.Texture roadTexture = myRenderer.textures.new ResourceTexture(R.drawable.road, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
        private Horizont horizont = new Horizont();

        FINISHText finishText = new FINISHText();

        /**
         * showBackFaces is set on every decor model, so they render from both sides. That matters
         * because AllDecor gives the copies random z rotations.
         */
        DecorRenderer() {
            for (Model3D flower : flowers) {
                flower.showBackFaces = true;
            }
            Log.e("TMP", "grass=" + grassTexture.getTextureId());
        }

        class FINISHText {
            private Model3D winIscri = new Model3D();
            private WinTextInPosition winTextInPosition;

            FINISHText() {
                // The text model is built once, with the word FINISH and the value 300 passed to
                // loadText.
                winIscri.loadText("FINISH", 300);
                winTextInPosition = new WinTextInPosition();
                // A spark size of 200, given to the finish text node.
                winTextInPosition.iskriSize = 200;
            }

            void draw() {
                // The matrix is rebuilt on every draw because levelSize changes from level to
                // level. The text is placed at x 0, y = levelSize, z 2, with unit scale and no
                // rotation.
                winTextInPosition.setModelMatrix(0, ((Level) levelToDraw).levelSize,
                        2, 1, 1, 1, 0, 0, 0);
                allPrograms.iskri_Relief.drawNode(winTextInPosition);
            }

            /**
             * A SceneNode with its own 16-float matrix and a random palette colour.
             * newLevelCreated replaces that colour for each level.
             */
            class WinTextInPosition extends SceneNode {
                public WinTextInPosition() {
                    super(winIscri, 0, iskra, new float[16]);
                    color = RandomPalette.randomPaletteEntry();
                }
            }
        }

        /**
         * Turns each decor model into a cluster of ten instances, one original plus nine clones,
         * appended to meshes 0 and 1. One node per ten lines can then draw a whole row of plants.
         * Meshes 0 and 1 serve as frame0 and frame1, and update blends between them.
         */
        class AllDecor extends ModelBatch {
            final String name = "decor";
            float flowersInLine = 1;

            AllDecor() {
                for (int i = 0; i < flowers.length; i++) {
                    Model3D flower = flowers[i];
                    // The meshes are loaded here, because get(0) and get(1) are read right after.
                    // Each decor model therefore needs at least two meshes.
                    flower.loadMeshes(myRenderer.meshLoader);
                    float[] mainMatrix = new float[16];
                    PackageCheck.setIdentity(mainMatrix);
                    // The first instance gets an x offset in (−5, 0], y 0, and a random z turn
                    // from 0 to 359 degrees.
                    PackageCheck.translate(random.nextFloat() * -5, 0, 0, mainMatrix);
                    PackageCheck.rotate(0, 0, random.nextInt(360), mainMatrix);
                    // For example, preScale 0.025 with nextFloat 0.5 gives 0.025·(1.5 + 1) =
                    // 0.0625.
                    float size = preScale[i] * (random.nextFloat()  * 3 + 1);
                    PackageCheck.scale(size, size, size, mainMatrix);
                    // Both meshes hold the same matrix array, so the two morph frames stay
                    // aligned.
                    flower.meshes.get(0).transformationMatrix = mainMatrix;
                    flower.meshes.get(1).transformationMatrix = mainMatrix;
                    // nine more copies of the meshes, alternating between both sides of the road
                    for (int copyIndex = 1; copyIndex < 10; copyIndex++) {
                        float transformationMatrix[] = new float[16];
                        PackageCheck.setIdentity(transformationMatrix);
                        // Even copyIndex values (2, 4, 6, 8) get x from 2·minX to 2·minX + 5, and
                        // odd ones (1, 3, 5, 7, 9) get x in (−5, 0]. y equals copyIndex, so the
                        // ten instances span y 0 to 9. With minX 7, the even copies lie between 14
                        // and 19.
                        PackageCheck.translate(copyIndex % 2 == 0 ?
                                        minX[i] * 2 + 5 * random.nextFloat() : random.nextFloat() * -5,
                                copyIndex, 0,
                                transformationMatrix);
                        PackageCheck.rotate(0, 0, random.nextInt(360), transformationMatrix);
                        size = preScale[i] * (random.nextFloat() * 3 + 1);
                        PackageCheck.scale(size, size, size, transformationMatrix);
                        // A new matrix is made for each copy, so copies differ from one another.
                        // Within a copy, the clones of mesh 0 and mesh 1 share that matrix and
                        // stay aligned.
                        for (int meshI = 0; meshI < 2; meshI++) {
                            Mesh m = flower.meshes.get(meshI).clone();
                            m.transformationMatrix = transformationMatrix;
                            flower.meshes.get(meshI).addMesh(m);
                        }
                    }
                }
            }

            @Override
            public void createLine(int line) {
                // Only Pole levels get decor, and only one node per 10 lines, which matches the
                // ten instances along y 0 to 9.
                if (((Level) levelToDraw).levelType == Level.LevelType.Pole)
                    if (line % 10 == 0) {
                        // Lines before levelSize use model levelId % 7, and lines at or past it
                        // use the next model. For example, levelId 9 gives index 2 on the road and
                        // index 3 past the finish.
                        int decorNum = line < ((Level) levelToDraw).levelSize ? ((Level) levelToDraw).levelId % flowers.length : (((Level) levelToDraw).levelId + 1) % flowers.length;
                        SceneNode sceneNode = new SceneNode(flowers[decorNum], 0, flowersTextures[decorNum],
                                -minX[decorNum], line, 0, 1, 1, 1, 0, 0, 0);
                        // frame1 = 1 makes the node blend between mesh 0 and mesh 1, the two
                        // copies built in the constructor.
                        sceneNode.frame1 = 1;
                        sceneNode.nodeName = name;
                        addLine(line, sceneNode);
                    }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_Subframes_Relief_TransparentHorizont;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode sceneNode = noTransparent.valueAt(i);
                    // The blend is sin(((now + key·270) % 6000)/3000·π), in the range −1 to 1,
                    // with a 6-second period. Each line key shifts the phase by 270 ms. For
                    // example, key 10 adds 2700 ms, and key 0 at now % 6000 = 1500 gives sin(π/2)
                    // = 1.
                    sceneNode.progressFrom_0_to_1 = (float) Math.sin((System.currentTimeMillis() + noTransparent.keyAt(i) * 270) % 6000 / 3000F * Math.PI);
                }
            }
        };

        /**
         * oblakaNode is built with goriNode.modelMatrix, so the two nodes share one matrix and
         * setting it in draw places both. goriNode has to be declared first for this to work.
         */
        class Horizont {
            Model3D gori = new Model3D(myRenderer.meshLoader, "horizont", "gori", 0.1f, -1);
            Model3D oblaka = new Model3D(myRenderer.meshLoader, "horizont", "nebo_", 0.105f, 0);
            TextureManager.Texture goriTexture = myRenderer.textures.new ResourceTexture(R.drawable.mount, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
            TextureManager.Texture oblakaTexture = myRenderer.textures.new ResourceTexture(R.drawable.oblaka);
            SceneNode goriNode = new SceneNode(gori, 0, goriTexture, new float[16]);
            SceneNode oblakaNode = new SceneNode(oblaka, 0, oblakaTexture, goriNode.modelMatrix);
            private float groundZ = 0;

            Horizont() {
                oblakaNode.frame1 = 1;
            }

            void draw() {
                // The horizon is centred on the eye's x and y at z 0 and scaled by the current
                // view distance on all axes. It follows the camera and grows with the distance.
                goriNode.setModelMatrix(myRenderer.eyePosition.getX(), myRenderer.eyePosition.getY(), groundZ,
                        myRenderer.getDistance(), myRenderer.getDistance(), myRenderer.getDistance(),
                        0, 0, 0);
                // The cloud blend between frame 0 and frame1 = 1 advances 0.001 per draw and wraps
                // at 1, so one full cycle takes 1000 draws.
                oblakaNode.progressFrom_0_to_1 += 0.001f;
                oblakaNode.progressFrom_0_to_1 %= 1;
                // Clouds are drawn first, then the mountains.
                allPrograms.textured_Subframes.drawNode(oblakaNode);
                allPrograms.textured_Colored_BlueToTrasparency.drawNode(goriNode);
            }
        }


    }

    /**
     * Each batch handles one obstacle class. Its createLine adds a node only when
     * allPregradi.get(line) is an instance of its class, so each line's obstacle goes to the
     * matching batch. Distance checks use key − girlY, where the key is the obstacle's line.
     */
    class PregradiRenderer {
        /**
         * Keys are obstacle lines. A sound is played only while its key is absent, and the key is
         * then stored, so each line sounds once until newLevelCreated clears the map.
         */
        SparseArray<Boolean> playedSounds = new SparseArray<>();
        /**
         * createLine adds nothing here. update counts each node's iskriSize down by 1 per call and
         * removes the node at zero, so a node starting at 200 lasts 200 updates.
         */
        LevelRenderer.ModelBatch iskriSM = new LevelRenderer.ModelBatch() {

            @Override
            public void createLine(int line) {

            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.iskri_Relief;
            }

            @Override
            public void update() {
                SceneNode sceneNode;
                // Backwards, so a removal does not shift the next node into the visited slot.
                for (int i = noTransparent.size() - 1; i >= 0; i--) {
                    sceneNode = noTransparent.valueAt(i);
                    sceneNode.iskriSize -= 1;
                    if (sceneNode.iskriSize <= 0) {
                        noTransparent.remove(noTransparent.keyAt(i));
                    }
                }
                // Inside each array, the nodes are counted down in order. The whole array entry is
                // removed as soon as one node reaches zero, and the nodes after it are not counted
                // down in that pass.
                for (int i = noTransparentArrays.size() - 1; i >= 0; i--) {
                    for (SceneNode currentNode : noTransparentArrays.valueAt(i)) {
                        currentNode.iskriSize -= 1;
                        if (currentNode.iskriSize <= 0) {
                            noTransparentArrays.remove(noTransparentArrays.keyAt(i));
                            break;
                        }
                    }
                }
            }
        };

        LevelRenderer.ModelBatch kuznechikSM = new LevelRenderer.ModelBatch() {
            Model3D kuznechik = new Model3D(myRenderer.meshLoader, "pole", "kuznechik_", 0.55f, 0);
            TextureManager.Texture kuznechikTexture = myRenderer.textures.new ResourceTexture(R.drawable.kuznechik);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Kuznechik) {

                        // The node sits at the obstacle's x on its line, at z 0, with uniform
                        // scale pregrada.size and a z turn of pregrada.turnZ.
                        SceneNode sceneNode = new SceneNode(kuznechik, 0, kuznechikTexture, pregrada.x, line, 0,
                                pregrada.size, pregrada.size, pregrada.size, 0, 0, pregrada.turnZ);
                        // Pole levels get the day shroud. Other levels get the night shroud plus
                        // the colorNight tint.
                        if (((Level) levelToDraw).levelType == Level.LevelType.Pole) sceneNode.pelenaColor = pelenaDay;
                        else {
                            sceneNode.pelenaColor = pelenaNight;
                            sceneNode.color = colorNight;
                        }
                        // frame1 = 1, so update blends between mesh 0 and mesh 1.
                        sceneNode.frame1 = 1;
                        addLine(line, sceneNode);

                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode currentNode = noTransparent.valueAt(i);
                    // The blend is sin(((frame + key·17) % 200)/100·π), which has a period of 200
                    // frames, and each line shifts the phase by 17. For key 100 at frame 0: 1700 %
                    // 200 = 100, which gives sin(π) = 0.
                    currentNode.progressFrom_0_to_1 = (float) Math.sin(((frame
                            + noTransparent.keyAt(i) * 17) % 200) / 100F * Math.PI);
                    int k = noTransparent.keyAt(i);
                    // The sound fires the first time the obstacle is less than a quarter of the
                    // view distance ahead; at distance 60 that is 15 units. Negative values,
                    // meaning the obstacle is already behind, also pass the test.
                    if (k - girlY < myRenderer.getDistance() / 4 && playedSounds.get(k) == null) {
                        playedSounds.put(k, true);
                        App.getMainActivity().getSound().playSoundEffect(GameActivity.KUZNEC, 2, 10);
                    }
                }
            }
        };
        LevelRenderer.ModelBatch jukSM = new LevelRenderer.ModelBatch() {
            Model3D juk = new Model3D(myRenderer.meshLoader, "pole", "juk1_", 0.4f, 0);
            TextureManager.Texture jukTexture = myRenderer.textures.new ResourceTexture(R.drawable.juk1texture);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Juk) {
                        // The flag is set on the shared juk model, so it affects every juk node.
                        juk.showBackFaces = true;
                        // Only the initial transform: update rebuilds the matrix on every call.
                        SceneNode sceneNode = new SceneNode(juk, 0, jukTexture, pregrada.x, line, 0.2f,
                                pregrada.size, pregrada.size, pregrada.size, 0, 0, -90);
                        sceneNode.pelenaColor = ((Level) levelToDraw).levelType == Level.LevelType.Pole ? pelenaDay : pelenaNight;
                        addLine(line, sceneNode);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode currentNode = noTransparent.valueAt(i);
                    // animFrame = (frame/3) % meshCount. With 6 meshes at frame 50: 16.67 % 6 =
                    // 4.67, so frame0 is 4, frame1 is 5 and progress is 0.67. frame1 wraps to 0
                    // after the last mesh.
                    float animFrame = (frame / 3.0f) % currentNode.model0.meshes.size();
                    currentNode.frame0 = (int) animFrame;
                    currentNode.frame1 = (currentNode.frame0 + 1) % currentNode.model0.meshes.size();
                    currentNode.progressFrom_0_to_1 = animFrame - currentNode.frame0;
                    int k = noTransparent.keyAt(i);
                    // Even lines turn +90 with a positive x scale, and odd lines turn −90 with the
                    // x scale mirrored.
                    boolean leftSide = k % 2 == 0;
                    int turnZ = leftSide ? 90 : -90;
                    float h = k - girlY;
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(k);
                    float x = pregrada.x, z = 0.25f;
                    // More than 20 units ahead, the beetle is pushed sideways by (h − 20)/5 and
                    // lifted by half that amount. For example, h = 30 on an even line gives x + 2
                    // and z = 1.25. On an odd line x moves by −2. At 20 units it is back at z =
                    // 0.25 and its own x.
                    if (h > 20) {
                        float offset = (h - 20) / 5.0f * (leftSide ? 1 : -1);
                        x += offset;
                        z = Math.abs(offset) * 0.5f + 0.25f;
                    }
                    if (h < myRenderer.getDistance() / 4 && playedSounds.get(k) == null) {
                        playedSounds.put(k, true);
                        App.getMainActivity().getSound().playSoundEffect(GameActivity.JUK, 2, 10);
                    }
                    currentNode.setModelMatrix(x, k, z, pregrada.size * (leftSide ? 1 : -1), pregrada.size, pregrada.size
                            , 0, 0, turnZ);

                }
            }
        };
        LevelRenderer.ModelBatch belkaSM = new LevelRenderer.ModelBatch() {
            Model3D belka = new Model3D(myRenderer.meshLoader, "pole", "belka_", 0.09f, 0);
            TextureManager.Texture belkaTexture = myRenderer.textures.new ResourceTexture(R.drawable.belka);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Belka) {
                        SceneNode sceneNode = new SceneNode(belka, 0, belkaTexture, pregrada.x, line, 0,
                                pregrada.size, pregrada.size, pregrada.size, 0, 0, pregrada.turnZ);

                        if (((Level) levelToDraw).levelType == Level.LevelType.Pole) sceneNode.pelenaColor = pelenaDay;
                        else {
                            sceneNode.pelenaColor = pelenaNight;
                            sceneNode.color = colorNight;
                        }
                        addLine(line, sceneNode);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode currentNode = noTransparent.valueAt(i);
                    // Same frame blending as jukSM, but at frame/30, ten times slower.
                    float animFrame = (frame / 30.0f) % currentNode.model0.meshes.size();
                    currentNode.frame0 = (int) animFrame;
                    currentNode.frame1 = (currentNode.frame0 + 1) % currentNode.model0.meshes.size();
                    currentNode.progressFrom_0_to_1 = animFrame - currentNode.frame0;
                    int k = noTransparent.keyAt(i);
                    if (k - girlY < myRenderer.getDistance() / 4 && playedSounds.get(k) == null) {
                        playedSounds.put(k, true);
                        App.getMainActivity().getSound().playSoundEffect(GameActivity.BELKA, 2, 10);
                    }
                }
            }
        };
        LevelRenderer.ModelBatch jukOlenSM = new LevelRenderer.ModelBatch() {
            Model3D jukOlen = new Model3D(myRenderer.meshLoader, "pole", "juk_olen_", 0.5f, 0);
            TextureManager.Texture jukOlenTexture = myRenderer.textures.new ResourceTexture(R.drawable.juk_olen_vcols);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.JukOlen) {
                        jukOlen.showBackFaces = true;
                        SceneNode sceneNode = new SceneNode(jukOlen, 0, jukOlenTexture, pregrada.x, line, 0,
                                pregrada.size, pregrada.size, pregrada.size, 0, 0, 90);

                        sceneNode.pelenaColor = ((Level) levelToDraw).levelType == Level.LevelType.Pole ? pelenaDay : pelenaNight;
                        addLine(line, sceneNode);
                        // −turnZ/90 turns 90 into direction (−1, 0, 0) and −90 into (1, 0, 0).
                        // direction and position are set in the same call as addLine, before any
                        // update reads them.
                        sceneNode.direction = new Vector3(-pregrada.turnZ / 90.0f, 0, 0);
                        sceneNode.position = new Vector3(pregrada.x, line, 0.23f);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode currentNode = noTransparent.valueAt(i);
                    float animFrame = (frame / 30.0f) % currentNode.model0.meshes.size();
                    currentNode.frame0 = (int) animFrame;
                    currentNode.frame1 = (currentNode.frame0 + 1) % currentNode.model0.meshes.size();
                    currentNode.progressFrom_0_to_1 = animFrame - currentNode.frame0;
                    int k = noTransparent.keyAt(i);
                    float h = k - girlY;
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(k);
                    float x = currentNode.position.getX();
                    if (h > 20) {
                        // For example, direction x −1 and h 30 give x + (10/5) = x + 2. The shift
                        // shrinks to 0 as h falls to 20.
                        x -= (h - 20) / 5.0f * currentNode.direction.getX();
                    }
                    if (h < myRenderer.getDistance() / 4 && playedSounds.get(k) == null) {
                        playedSounds.put(k, true);
                        App.getMainActivity().getSound().playSoundEffect(GameActivity.JUK, 2, 10);
                    }
                    // Despite its name this holds degrees, as Math.toDegrees returns. Direction
                    // (−1, 0) gives −atan2(−1, 0) = 90, and (1, 0) gives −90.
                    float needRad = (float) -Math.toDegrees(Math.atan2(currentNode.direction.getX(), currentNode.direction.getY()));
                    currentNode.setModelMatrix(x, k, 0.23f, pregrada.size * (currentNode.direction.getX() > 0 ? 1 : -1), pregrada.size,
                            pregrada.size, 0, 0, needRad);
                }
            }
        };
        LevelRenderer.ModelBatch muhomorSM = new LevelRenderer.ModelBatch() {
            Model3D muhomor = new Model3D(myRenderer.meshLoader, "forest", "muhomor_", 0.07f, 0);
            TextureManager.Texture muhomorTexture = myRenderer.textures.new ResourceTexture(R.drawable.muhomor);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Muhomor) {
                        // The z scale is 1.2 times the x and y scale.
                        SceneNode sceneNode = new SceneNode(muhomor, 0, muhomorTexture, pregrada.x, line, 0, pregrada.size,
                                pregrada.size, pregrada.size * 1.2f, 0, 0, pregrada.turnZ);
                        addLine(line, sceneNode);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode muhomorNode = noTransparent.valueAt(i);
                    float distance = noTransparent.keyAt(i) - girlY;
                    // Also true once the mushroom is behind, where distance is negative. Frames 0
                    // and 1 advance 0.1 per update (10 updates per step) and later frames 0.02 (50
                    // updates per step).
                    if (distance < 30) {
                        muhomorNode.progressFrom_0_to_1 += muhomorNode.frame0 < 2 ? 0.1f : 0.02f;
                        if (muhomorNode.progressFrom_0_to_1 > 1) {
                            muhomorNode.progressFrom_0_to_1 %= 1;
                            // Frame sequence is 0, 1, 2, then 3, 2, 3 and so on. For frame0 ≥ 2,
                            // (f − 2 + 1) % 2 + 2 maps 2 to 3 and 3 to 2. frame1 uses the same
                            // rule on the new frame0, so it is always the frame that comes next.
                            muhomorNode.frame0 = muhomorNode.frame0 < 2 ? muhomorNode.frame0 + 1 : (muhomorNode.frame0 - 2 + 1) % 2 + 2;
                            muhomorNode.frame1 = muhomorNode.frame0 < 2 ? muhomorNode.frame0 + 1 : (muhomorNode.frame0 - 2 + 1) % 2 + 2;
                        }
                    }
                }
            }
        };

        LevelRenderer.ModelBatch pogankiSM = new LevelRenderer.ModelBatch() {
            Model3D poganki = new Model3D(myRenderer.meshLoader, "forest", "poganki_", 0.09f, 0);
            TextureManager.Texture pogankiTexture = myRenderer.textures.new ResourceTexture(R.drawable.poganki);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Poganki) {
                        SceneNode sceneNode = new SceneNode(poganki, 0, pogankiTexture, pregrada.x, line, 0,
                                pregrada.size, pregrada.size, pregrada.size, 0, 0, pregrada.turnZ);
                        addLine(line, sceneNode);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode pogankiNode = noTransparent.valueAt(i);
                    float distance = noTransparent.keyAt(i) - girlY;
                    // Within 30 units the node cycles through frames 2, 3 and 4: (f - 1) % 3 + 2.
                    if (distance < 30) {
                        // Ten updates per frame step. frame0 takes the previous target, so each
                        // blend starts where the last one ended.
                        pogankiNode.progressFrom_0_to_1 += 0.1f;
                        if (pogankiNode.progressFrom_0_to_1 > 1) {
                            pogankiNode.progressFrom_0_to_1 %= 1;
                            pogankiNode.frame0 = pogankiNode.frame1;
                            pogankiNode.frame1 = (pogankiNode.frame0 - 1) % 3 + 2;
                        }
                    } else {
                        // When distance is over 30, the expression -(distance - 30) / 2 is
                        // negative and is clamped to 0, so the node stays on frame 0. The upper
                        // cap of size - 1.01 keeps frame0 + 1 inside the mesh list.
                        float framePosition = Math.max(0, Math.min(poganki.meshes.size() - 1.01f, -(distance - 30) / 2));
                        pogankiNode.frame0 = (int) framePosition;
                        // frame1 is the next mesh, so the fraction in progressFrom_0_to_1 blends
                        // toward it.
                        pogankiNode.frame1 = pogankiNode.frame0 + 1;

                        pogankiNode.progressFrom_0_to_1 = framePosition - pogankiNode.frame0;
                    }
                }
            }
        };

        LevelRenderer.ModelBatch snakeSM = new LevelRenderer.ModelBatch() {
            Model3D snake = new Model3D(myRenderer.meshLoader, "forest", "snake_", 0.05f, 0);
            TextureManager.Texture snakeTexture = myRenderer.textures.new ResourceTexture(R.drawable.snake);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Snake) {
                        SceneNode sceneNode = new SceneNode(snake, 0, snakeTexture, pregrada.x, line, 0,
                                pregrada.size, pregrada.size, pregrada.size, 0, 0, pregrada.turnZ);
                        addLine(line, sceneNode);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode curNode = noTransparent.valueAt(i);
                    int k = noTransparent.keyAt(i);
                    // The sound uses the same one-time, quarter-distance rule as the other
                    // obstacles, and it is checked before the position is updated.
                    if (k - girlY < myRenderer.getDistance() / 4 && playedSounds.get(k) == null) {
                        playedSounds.put(k, true);
                        App.getMainActivity().getSound().playSoundEffect(GameActivity.SNAKE, 2, 10);
                    }
                    // h is measured from a point 30 units ahead of the girl. While the snake is
                    // farther away than that, framePosition = -h / 2 is negative. The cap of
                    // size - 1.01 keeps frame0 + 1 a valid mesh index.
                    float h = k - (girlY + 30);
                    float framePosition = Math.min(snake.meshes.size() - 1.01f, -h / 2);
                    // While framePosition is negative, the snake is also shifted toward negative x
                    // by the same amount, so it crawls in from the side.
                    float x = Math.min(0, framePosition);
                    // Every update places the node at (x, k, 0) with unit scale and no rotation,
                    // replacing the transform createLine gave it.
                    curNode.setModelMatrix(x, k, 0, 1, 1, 1, 0, 0, 0);
                    if (framePosition < 0) {
                        // negative values loop over the crawling frames, the last two frames are not part of the loop
                        framePosition = (framePosition + (snake.meshes.size() - 2) * 100) % (snake.meshes.size() - 2);
                        curNode.frame0 = (int) framePosition;
                        curNode.frame1 = (curNode.frame0 + 1) % (snake.meshes.size() - 2);
                    } else {
                        curNode.frame0 = (int) framePosition;
                        curNode.frame1 = curNode.frame0 + 1;
                    }
                    curNode.progressFrom_0_to_1 = framePosition - curNode.frame0;
                }
            }
        };

        LevelRenderer.ModelBatch krotSM = new LevelRenderer.ModelBatch() {
            Model3D krot = new Model3D(myRenderer.meshLoader, "pole", "crot_", 0.5f, 0);
            TextureManager.Texture krotTexture = myRenderer.textures.new ResourceTexture(R.drawable.crot);

            @Override
            public void createLine(int line) {
                if (((Level) levelToDraw).allPregradi.get(line) != null) {
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(line);
                    if (pregrada != null && pregrada instanceof Level.Krot) {
                        // The node starts with a fresh 16-float matrix. position stores the
                        // obstacle's x and a depth of −2 for update to adjust.
                        SceneNode sceneNode = new SceneNode(krot, 0, krotTexture, new float[16]);
                        addLine(line, sceneNode);
                        sceneNode.position = new Vector3(pregrada.x, line, -2);
                    }
                }
            }

            @Override
            public PackageCheck.ShaderProgram getProgram() {
                return allPrograms.textured_Ambilight_TransparentHorizont_Subframes_Relief;
            }

            @Override
            public void update() {
                for (int i = 0; i < noTransparent.size(); i++) {
                    SceneNode currentNode = noTransparent.valueAt(i);
                    // This return leaves the whole update, not just this node, while the shared
                    // model is still loading.
                    if (!currentNode.model0.isLoaded) return;
                    float animFrame = (frame / 30.0f) % currentNode.model0.meshes.size();
                    currentNode.frame0 = (int) animFrame;
                    currentNode.frame1 = (currentNode.frame0 + 1) % currentNode.model0.meshes.size();
                    currentNode.progressFrom_0_to_1 = animFrame - currentNode.frame0;
                    int k = noTransparent.keyAt(i);
                    float h = k - girlY;
                    Level.Pregrada pregrada = ((Level) levelToDraw).allPregradi.get(k);
                    // Between a quarter and a half of the view distance ahead (15 to 30 at
                    // distance 60), z = −h/distance·4 + 1.2. That gives −0.8 at h 30 and 0.2 at h
                    // 15, so the mole rises as the girl approaches. Outside that band the matrix
                    // keeps its last value.
                    if (h < myRenderer.getDistance() / 2 && h > myRenderer.getDistance() / 4) {
                        currentNode.position.setZ(-h / myRenderer.getDistance() * 4 + 1.2f);
                        currentNode.setModelMatrix(currentNode.position.getX(), k, currentNode.position.getZ(), pregrada.size, pregrada.size, pregrada.size,
                                0, 0, 0);
                    }
                    if (h < myRenderer.getDistance() / 4 && playedSounds.get(k) == null) {
                        playedSounds.put(k, true);
                        App.getMainActivity().getSound().playSoundEffect(GameActivity.KROT, 5, 10);
                    }
                }
            }
        };

    }

    /**
     * A single SceneNode is reused for every body part. drawGirlModel swaps its model0 and
     * texture, while girlMatrix and the frame state are shared, so all parts animate in step.
     * Meshes 0 to 6 are the run cycle, and jump frames start at runFrames + 1 = 8.
     */
    private class GirlToDraw {
        float size = 0.015f;
        private Level.GirlAction girlAction;
        float turnX;
        float turnZ;
        float[] girlMatrix = new float[16];
        /**
         * The jump arithmetic below uses this jumpFrames; it divides by Level.jumpFrames, a
         * different value, only to get the jump phase.
         */
        int runFrames = 7;
        int jumpFrames = 3;
        Model3D skin;
        Model3D skirt01part0;
        Model3D skirt0part1;
        Model3D top012part0;
        Model3D top0part1;
        Model3D hair012part0;
        Model3D tufli;
        TextureManager.Texture skinTextures;
        TextureManager.Texture tufliTexture;
        SceneNode node;


        {
            skin = new Model3D(myRenderer.meshLoader, "girl_skin", "skin_", size, 1);
            skirt01part0 = new Model3D(myRenderer.meshLoader, "girl_skirt", "skirt01_part0_", size, 1);
            skirt0part1 = new Model3D(myRenderer.meshLoader, "girl_skirt", "skirt0_part1_", size, 1);
            top012part0 = new Model3D(myRenderer.meshLoader, "girl_top", "top012_part0_", size, 1);
            top0part1 = new Model3D(myRenderer.meshLoader, "girl_top", "top0_part1_", size, 1);
            hair012part0 = new Model3D(myRenderer.meshLoader, "girl_hair", "hair012_part0_", size, 1);
            tufli = new Model3D(myRenderer.meshLoader, "girl_tufli", "tufli_", size, 1);
            skinTextures = myRenderer.textures.new ResourceTexture(R.drawable.girl_elp_texture2);
            tufliTexture = myRenderer.textures.new ResourceTexture(R.drawable.bonus);
            // Model and texture start as null and are set by drawGirlModel before each draw. The
            // node holds a reference to girlMatrix, so setGirlMatrix updates it in place.
            node = new SceneNode(null, 0, null, girlMatrix);
            // Loaded in dressRes order, so materials.get(materialId) matches dressRes[materialId].
            for (int dressR : dressRes) {
                TextureManager.ResourceTexture dress = myRenderer.textures.new ResourceTexture(dressR);
                materials.add(dress);
            }
        }

        private void setGirlMatrix() {
            // Animation advances only during play, and not after a loss; a win keeps it running.
            if (levelToDraw.isPlayInProgress() && (!levelToDraw.isGameOver || levelToDraw.isWin)) {
                // On an action change, the blend restarts from whichever frame it was closer to:
                // frame1 if past half-way, otherwise frame0. It then heads to frame 0 for Run, or
                // frame 8 (1 + runFrames) for Jump.
                if (girlAction != ((Level.Girl) levelToDraw.gameHero).girlAction) {
                    if (node.progressFrom_0_to_1 > 0.5f) {
                        node.frame0 = node.frame1;
                    }
                    girlAction = ((Level.Girl) levelToDraw.gameHero).girlAction;
                    node.progressFrom_0_to_1 = 0;
                    node.frame1 = girlAction == Level.GirlAction.Run ? 0 : 1 + runFrames;
                } else
                    switch (girlAction) {
                        case Run:
                            // Progress rises 0.4 per call. For example, 0.8 becomes 1.2, wraps to
                            // 0.2, and frame1 steps from 6 back to 0.
                            node.progressFrom_0_to_1 += 0.4f;
                            if (node.progressFrom_0_to_1 > 1) {
                                node.progressFrom_0_to_1 = node.progressFrom_0_to_1 % 1;
                                node.frame0 = node.frame1;
                                node.frame1 = (node.frame1 + 1) % (runFrames);
                            }
                            break;
                        case Jump:
                            // k is the jump phase from 0 to 1. Rising half: target = 8 + 6k; at k
                            // 0.25 that is 9.5, so frame1 is 9, progress is 0.5 and girlZ gains
                            // 0.25.
                            float k = ((Level.Girl) levelToDraw.gameHero).frame * 1.0f / Level.jumpFrames;
                            if (k < 0.5) {
                                int f1 = (int) (runFrames + 1 + jumpFrames * k * 2);
                                if (f1 != node.frame1) {
                                    node.frame0 = node.frame1;
                                }
                                node.frame1 = f1;
                                node.progressFrom_0_to_1 = runFrames + 1 + jumpFrames * k * 2 - node.frame1;
                                girlZ += k;
                            } else {
                                // Falling half: target = 12.5 − 6k, so frames run back down. At k
                                // 0.75 the target is 8, frame1 is 8 and progress is 1. girlZ gains
                                // 1 − k, which peaks at 0.5 in mid-jump.
                                int f1 = (int) (runFrames + 2 + jumpFrames + 0.5f - jumpFrames * k * 2);
                                if (f1 != node.frame1) {
                                    node.frame0 = node.frame1;
                                }
                                node.frame1 = f1;
                                node.progressFrom_0_to_1 = 1 - (runFrames + 2 + jumpFrames + 0.5f - jumpFrames * k * 2 - node.frame1);
                                girlZ += 1 - k;
                            }
                            break;
                    }
            }
            // Eases 10% of the remaining gap per call: heading from 0 toward 30 gives 3, then 5.7,
            // and so on.
            turnZ += (((Level.Girl) levelToDraw.gameHero).turnZ - turnZ) * 0.1f;
            if (levelToDraw.isGameOver && !levelToDraw.isWin) {
                // After a loss, turnX tilts toward ±80 depending on fallDirectionY. With
                // fallDirectionY −1 it goes 0, 16, 28.8 and so on toward 80; with +1 it goes the
                // same way toward −80.
                turnX = turnX + (80 - Math.abs(turnX)) * -((Level.Girl) levelToDraw.gameHero).fallDirectionY * 0.2f;
            } else {
                turnX = 0;
            }
            // The matrix applies, in order: translate to the girl, turn about z, tilt about x,
            // then a fixed 180° turn about z in model space.
            PackageCheck.setIdentity(girlMatrix);
            PackageCheck.translate(girlX, girlY, girlZ, girlMatrix);
            PackageCheck.rotate(0, 0, turnZ, girlMatrix);
            PackageCheck.rotate(turnX, 0, 0, girlMatrix);
            PackageCheck.rotate(0, 0, 180, girlMatrix);
        }

        void drawGirlModel(Model3D model, TextureManager.Texture texture) {
            // Unloaded or empty models are skipped, so the shared node is never drawn with a model
            // that has no meshes.
            if (!model.isLoaded) return;
            if (model.meshes.isEmpty()) {
                return;
            }
            node.model0 = model;
            node.texture = texture;
            allPrograms.textured_Ambilight_SpotLight_Subframes_Relief.drawNode(node);
        }

        public void drawNoTransparent() {
            // Nothing is drawn while the mesh loader is busy. setGirlMatrix is skipped too, which
            // pauses the animation.
            if (!myRenderer.meshLoader.isIdle()) {
                return;
            }
            setGirlMatrix();
            drawGirlModel(skin, skinTextures);
            // Skirt and top parts all share the dress texture chosen for this level.
            drawGirlModel(skirt01part0, materials.get(materialId));
            drawGirlModel(skirt0part1, materials.get(materialId));
            drawGirlModel(top012part0, materials.get(materialId));
            drawGirlModel(top0part1, materials.get(materialId));
            drawGirlModel(tufli, tufliTexture);
        }

        public void drawTransparent() {
            if (!myRenderer.meshLoader.isIdle()) {
                return;
            }
            // Uses the matrix and frames that drawNoTransparent set in the same draw. The hair is
            // drawn with the skin texture through the blue-to-transparency program.
            if (hair012part0.isLoaded)
                if (!hair012part0.meshes.isEmpty()) {
                    node.model0 = hair012part0;
                    node.texture = skinTextures;
                    allPrograms.textured_Ambilight_Subframes_Relief_BlueToTrasparency.drawNode(node);
                }
        }
    }


    private class AllPrograms {
        /**
         * Swing values {0.2, 0.1}, set in the constructor and passed to setSwing by addRelief.
         */
        float[] turnWaves = new float[]{0, 0};
        /**
         * calculatePos reads elements 0, 2 and 3. The constructor sets [0] = 5.5 and [3] = 0.1,
         * and leaves [1] and [2] at 0.
         */
        private float[] roadWawe = new float[4];
        /**
         * Origin used as the centre for both setSwing and setOffsetWave.
         */
        float[] modificationCenter = new float[]{0, 0, 0};
        PackageCheck.ShaderProgram textured_Ambilight_Subframes_Relief_BlueToTrasparency;
        PackageCheck.ShaderProgram textured_Ambilight_TransparentHorizont_Subframes_Relief;
        PackageCheck.ShaderProgram textured_Subframes_Relief_BlueToTrasparency;
        PackageCheck.ShaderProgram textured_Relief_GreenToTrasparency;
        PackageCheck.ShaderProgram textured_Subframes_Relief;
        PackageCheck.ShaderProgram textured_Subframes;
        PackageCheck.ShaderProgram textured_Relief;
        PackageCheck.ShaderProgram textured_Relief_TransparentHorizont_SkipTransparent;
        PackageCheck.ShaderProgram texturedXY_Relief_TransparentHorizont;
        PackageCheck.ShaderProgram textured_Ambilight_Subframes_Relief_TransparentHorizont;
        PackageCheck.ShaderProgram textured_Ambilight_Subframes;
        PackageCheck.ShaderProgram textured_Ambilight_SpotLight_Subframes_Relief;
        PackageCheck.ShaderProgram iskri_Relief;
        PackageCheck.ShaderProgram textured_Colored_BlueToTrasparency;

        AllPrograms() {
            // The arrays get their values before any addRelief call passes them on.
            roadWawe[0] = 5.5f;
            roadWawe[3] = 0.1f;
            turnWaves[0] = 0.2f;
            turnWaves[1] = 0.1f;
            textured_Ambilight_Subframes_Relief_BlueToTrasparency = myRenderer.matrixState.new ShaderProgram("textured_Ambilight_Subframes_Relief_BlueToTrasparency");
            textured_Ambilight_Subframes_Relief_BlueToTrasparency.ensureTexCoords();
            textured_Ambilight_Subframes_Relief_BlueToTrasparency.addMorphTarget();
            textured_Ambilight_Subframes_Relief_BlueToTrasparency.ensureRadial(1, noTransparentDist);
            // The blue key colour {0, 0, 1} with value 1. The mountain program at the end uses the
            // same colour with 0.8.
            textured_Ambilight_Subframes_Relief_BlueToTrasparency.ensureTransparency(new float[]{0, 0, 1}, 1);
            addRelief(textured_Ambilight_Subframes_Relief_BlueToTrasparency);
            textured_Ambilight_TransparentHorizont_Subframes_Relief = myRenderer.matrixState.new ShaderProgram("textured_Ambilight_TransparentHorizont_Subframes_Relief");
            textured_Ambilight_TransparentHorizont_Subframes_Relief.ensureTexCoords();
            textured_Ambilight_TransparentHorizont_Subframes_Relief.ensureRadial(1, noTransparentDist);
            textured_Ambilight_TransparentHorizont_Subframes_Relief.ensureFade(noTransparentDist, transparentDist);
            textured_Ambilight_TransparentHorizont_Subframes_Relief.addMorphTarget();
            addRelief(textured_Ambilight_TransparentHorizont_Subframes_Relief);
            textured_Subframes_Relief_BlueToTrasparency = myRenderer.matrixState.new ShaderProgram("textured_Subframes_Relief_BlueToTrasparency");
            textured_Subframes_Relief_BlueToTrasparency.ensureTexCoords();
            textured_Subframes_Relief_BlueToTrasparency.addMorphTarget();
            textured_Subframes_Relief_BlueToTrasparency.ensureTransparency(new float[]{0, 0, 1}, 1);
            addRelief(textured_Subframes_Relief_BlueToTrasparency);
            textured_Relief_GreenToTrasparency = myRenderer.matrixState.new ShaderProgram("textured_Relief_GreenToTrasparency");
            textured_Relief_GreenToTrasparency.ensureTexCoords();
            textured_Relief_GreenToTrasparency.ensureTransparency(new float[]{0, 1, 0}, 1);
            addRelief(textured_Relief_GreenToTrasparency);
            textured_Subframes_Relief = myRenderer.matrixState.new ShaderProgram("textured_Subframes_Relief");
            textured_Subframes_Relief.ensureTexCoords();
            textured_Subframes_Relief.addMorphTarget();
            addRelief(textured_Subframes_Relief);
            // textured_Subframes and textured_Colored_BlueToTrasparency, the two programs that
            // draw the horizon, get no addRelief call, so they receive no swing or offset-wave
            // arrays.
            textured_Subframes = myRenderer.matrixState.new ShaderProgram("textured_Subframes");
            textured_Subframes.ensureTexCoords();
            textured_Subframes.addMorphTarget();
            textured_Relief = myRenderer.matrixState.new ShaderProgram("textured_Relief");
            textured_Relief.ensureTexCoords();
            addRelief(textured_Relief);
            textured_Relief_TransparentHorizont_SkipTransparent = myRenderer.matrixState.new ShaderProgram("textured_Relief_TransparentHorizont_SkipTransparent");
            textured_Relief_TransparentHorizont_SkipTransparent.ensureTexCoords();
            textured_Relief_TransparentHorizont_SkipTransparent.enableAlphaDiscard();
            textured_Relief_TransparentHorizont_SkipTransparent.ensureFade(noTransparentDist, transparentDist);
            addRelief(textured_Relief_TransparentHorizont_SkipTransparent);
            texturedXY_Relief_TransparentHorizont = myRenderer.matrixState.new ShaderProgram("texturedXY_Relief_TransparentHorizont");
            // The grass program is set up with ensureDrawer(5) instead of ensureTexCoords, unlike
            // the others.
            texturedXY_Relief_TransparentHorizont.ensureDrawer(5);
            texturedXY_Relief_TransparentHorizont.ensureFade(noTransparentDist, transparentDist);
            addRelief(texturedXY_Relief_TransparentHorizont);
            textured_Ambilight_Subframes_Relief_TransparentHorizont = myRenderer.matrixState.new ShaderProgram("textured_Ambilight_Subframes_Relief_TransparentHorizont");
            textured_Ambilight_Subframes_Relief_TransparentHorizont.ensureTexCoords();
            textured_Ambilight_Subframes_Relief_TransparentHorizont.ensureRadial(1, noTransparentDist);
            textured_Ambilight_Subframes_Relief_TransparentHorizont.addMorphTarget();
            textured_Ambilight_Subframes_Relief_TransparentHorizont.ensureFade(noTransparentDist, transparentDist);
            addRelief(textured_Ambilight_Subframes_Relief_TransparentHorizont);
            textured_Ambilight_Subframes = myRenderer.matrixState.new ShaderProgram("textured_Ambilight_Subframes");
            textured_Ambilight_Subframes.ensureTexCoords();
            textured_Ambilight_Subframes.ensureRadial(1, noTransparentDist);
            textured_Ambilight_Subframes.addMorphTarget();
            textured_Ambilight_SpotLight_Subframes_Relief = myRenderer.matrixState.new ShaderProgram("textured_Ambilight_SpotLight_Subframes_Relief");
            textured_Ambilight_SpotLight_Subframes_Relief.ensureTexCoords();
            textured_Ambilight_SpotLight_Subframes_Relief.ensureRadial(1, noTransparentDist);
            textured_Ambilight_SpotLight_Subframes_Relief.addSpotLight();
            textured_Ambilight_SpotLight_Subframes_Relief.addMorphTarget();
            addRelief(textured_Ambilight_SpotLight_Subframes_Relief);
            iskri_Relief = myRenderer.matrixState.new ShaderProgram("iskri_Relief");
            iskri_Relief.ensureTime();
            iskri_Relief.enableAlphaDiscard();
            addRelief(iskri_Relief);
            textured_Colored_BlueToTrasparency = myRenderer.matrixState.new ShaderProgram("textured_Colored_BlueToTrasparency");
            textured_Colored_BlueToTrasparency.ensureTime();
            textured_Colored_BlueToTrasparency.ensureTexCoords();
            textured_Colored_BlueToTrasparency.ensureTransparency(new float[]{0, 0, 1}, 0.8f);
        }

        /**
         * Passes the shared centre, turnWaves and roadWawe arrays to setSwing and setOffsetWave on
         * one program.
         */
        void addRelief(PackageCheck.ShaderProgram shaderProgram) {
            shaderProgram.setSwing(modificationCenter, turnWaves);
            shaderProgram.setOffsetWave(modificationCenter, roadWawe);
        }
    }
}
