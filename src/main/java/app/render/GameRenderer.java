/*
 * Renders each frame through the GLSurfaceView.Renderer callbacks and keeps the camera and
 * projection state. onSurfaceCreated sets GL state and builds fpsMonitor and shaderProgram.
 * onSurfaceChanged stores the size, starts AdSettings once, picks fontSize and aspect, then sets
 * the frustum and camera. onDrawFrame creates inputQueue and levelRenderer on first use, lets
 * FpsMonitor tune quality and camera distance, steps the mesh loader, draws the level, and draws
 * the interface batch once planeModel has loaded. Static helpers size multi-line text and render
 * it into bitmaps.
 */
package app.render;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Every renderTextBitmap call shares this filter for the blurred shadow.
     */
    private static BlurMaskFilter blurFilter = new BlurMaskFilter(7f, BlurMaskFilter.Blur.NORMAL);
    public FpsMonitor fpsMonitor;
    public InputQueue inputQueue;
    public LevelRenderer levelRenderer;
    /**
     * A timed frame starts when frameCount % timingPeriod equals timingPeriod - 1. With 3000, that
     * is at counts 2999, 5999 and so on.
     */
    public int timingPeriod = 3000; // log draw metrics every N frames
    public float[] clearColor = new float[]{0f, 0f, 0f, 1f};
    private int screenWidth;
    private int screenHeight;
    PackageCheck.ShaderProgram shaderProgram;
    Thread renderThread;
    TouchControl touchControl;
    /**
     * The near plane's half-extents are zoomFactor times these values, which onSurfaceChanged
     * sets.
     */
    public float aspectX;
    public float aspectY;
    private long lastFrameTime;
    int frameCount;
    long frameDeltaMs;
    /**
     * FpsMonitor.update reports version and fps when frameCount is a multiple of this. The first
     * report comes at 21000, since the count rises before update runs.
     */
    public int versionReportPeriod = 21000;
    /**
     * Non-null only during a timed frame. Each entry is a label and a System.currentTimeMillis
     * stamp.
     */
    private ArrayList<Object[]> frameLog;
    final float[] highlightColor = new float[]{1f, 0f, 1f, 0.5f};
    final float[] accentColor = new float[]{1f, 1f, 0f, 0.5f};
    public PackageCheck matrixState = new PackageCheck();
    public float zoomFactor = 0.5f;
    public float nearPlane = 1f;

    public float minDistance = 30;
    public float maxDistance = 130;
    private float distance = minDistance;
    /**
     * farPlane starts equal to distance (30). It becomes distance * farPlaneFactor only once
     * setDistance runs.
     */
    float farPlane = getDistance();
    public boolean fitWidth = false;
    public boolean fitHeight = false;
    public final Vector3 unitX = new Vector3(1, 0, 0),
            unitY = new Vector3(0, 1, 0),
            unitZ = new Vector3(0, 0, 1);
    public Vector3 eyePosition = new Vector3(0, -1, 3);
    public Vector3 upVector = new Vector3(0, 0, 1);
    public Vector3 viewDirection = new Vector3(0, 1, 0);
    public final TextureManager textures;

    public GameRenderer() {
        textures = new TextureManager();
        // meshLoader is declared further down but is already set here, because field initializers
        // run before the constructor body.
        planeModel = new Model3D(meshLoader, "standart_figures", "plane_1x1", -1);
        button0Fon = textures.new ResourceTexture(AppResources.Drawables.button_0_fon);
        button0Decor = textures.new ResourceTexture(AppResources.Drawables.button_0_decor);
        button1Fon = textures.new ResourceTexture(AppResources.Drawables.button_1_fon);
        button1Decor = textures.new ResourceTexture(AppResources.Drawables.button_1_decor);

    }

    static float getTextAspect(String text, int h) {
        Paint paint = new Paint();
        String[] lines = text.split("\n");
        Rect[] shapes = new Rect[lines.length];
        paint.setTextSize(fitTextSize(lines, h, shapes));
        paint.setAntiAlias(false);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        int w = 0;
        h = 0;
        for (int i = 0; i < lines.length; i++) {
            h += shapes[i].height();
            w = Math.max(w, shapes[i].width());
        }
        return w * 1.0f / h;
    }

    /**
     * Raises the size from 3 upward and stops at the first size whose line heights sum to at least
     * maxSize. It returns two less than that size: if the heights first reach 64 at size 40, it
     * returns 38. shapes keep the bounds measured at the larger size. After 1000 steps, for
     * example with empty lines, it returns 1.
     */
    private static int fitTextSize(String[] lines, float maxSize, Rect[] shapes) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.SANS_SERIF);
        int numSize = 1;
        int tsize = 0;
        while (tsize < maxSize) {
            numSize++;
            if (numSize > 1000) {
                return 1;
            }
            paint.setTextSize(numSize + 1);
            tsize = 0;
            for (int i = 0; i < lines.length; i++) {
                String str = lines[i];
                Rect r = new Rect();
                paint.getTextBounds(str, 0, str.length(), r);
                shapes[i] = r; //строки
                tsize += r.height();
            }

        }
        return numSize - 1;
    }

    /**
     * When totalFontSize is non-null, it is split evenly over the lines; when null, the size is
     * fitted to h. The bitmap is maxCellsW * h wide and h high; for example, h = 64 and
     * maxCellsW = 4 give a 256 x 64 bitmap.
     */
    static Bitmap renderTextBitmap(String text, int h, int textColor, Integer totalFontSize, int maxCellsW, Bitmap.Config config) {
        Paint paint = new Paint();
        String[] lines = text.split("\n");
        Rect[] shapes = new Rect[lines.length];
        int fontSize;
        // With a total size, each line gets totalFontSize / lines.length by integer division, so
        // 50 over 3 lines gives 16.
        if (totalFontSize == null) {
            fontSize = fitTextSize(lines, h, shapes);
        } else {//простое деление и отрисовка
            fontSize = totalFontSize / lines.length;
            paint.setTextSize(fontSize);
            for (int i = 0; i < lines.length; i++) {
                String str = lines[i];
                Rect r = new Rect();
                paint.getTextBounds(str, 0, str.length(), r);
                shapes[i] = r; //строки
            }
        }
        paint.setTextSize(fontSize);
        paint.setAntiAlias(false);
        paint.setARGB(255, 255, 255, 255);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(textColor);
        int totalH = 0;
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            totalH += shapes[i].height();
            w = Math.max(w, shapes[i].width());
        }
        int width = maxCellsW * h;

        // A null bitmap from createBitmap is returned as null.
        Bitmap bitmap = App.getMainActivity().bitmapLoader.createBitmap(width, h, config);
        if (bitmap == null) {

            return null;
        }
        Canvas c = new Canvas(bitmap);
        // dh is the top of the text block, centred in h. With h = 64 and lines summing to 40, the
        // first line starts at 12.
        int dh = h / 2 - totalH / 2;
        // The shadow offset is 3 percent of h, truncated: h = 64 gives 1 pixel, and any h below 34
        // gives 0.
        int bordT = (int) (h * 0.03f);
        for (int i = 0; i < lines.length; i++) {

            // Each line is drawn twice: first a blurred black copy shifted right and down by
            // bordT, then the sharp copy in textColor on top.
            paint.setColor(Color.BLACK);
            paint.setMaskFilter(blurFilter);

            // shapes[i].top is negative above the baseline, so subtracting it turns the line's top
            // at dh into the baseline y.
            c.drawText(lines[i], width / 2 + bordT, dh - shapes[i].top + bordT, paint);
            paint.setColor(textColor);
            paint.setMaskFilter(null);

            c.drawText(lines[i], width / 2, dh - shapes[i].top, paint);
            dh += shapes[i].height();
        }


        return bitmap;
    }

    // shrinks the view when the package name hash does not match the expected value
    private void verifyPackage() {
        int val = PackageCheck.hashString(App.getContext().getPackageName());
        if(val != MeshLoader.getSeed()) {
            // updateFrustum, called after this in onSurfaceChanged, then builds an almost
            // zero-size frustum.
            zoomFactor = 0.000001f;
            Log.e("pn", "time:"+val);
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    // unit direction from the eye through a point on the near plane; xf and yf are offsets from the screen centre
    Vector3 getRayDirection(float xf, float yf) {
        Vector3 vD = new Vector3(viewDirection);
        // vD is the point straight ahead on the near plane, and the two offsets move it within
        // that plane. xf = 0.5 moves it by zoomFactor * aspectX, the frustum's half-width.
        vD.scale(nearPlane);
        Vector3 axisV = new Vector3(upVector);
        axisV.scale(yf * 2 * zoomFactor * aspectY);

        Vector3 axisH = upVector.cross(vD);
        axisH.normalize();
        axisH.scale(xf * 2 * zoomFactor * aspectX);

        vD.add(axisH);
        vD.add(axisV);
        vD.normalize();
        return vD;

    }

//получаем вектор к плоскости, паралельной xy на высоте z (подставляем в него)

    Vector3 projectToPlane(Vector3 vPoint, float z) {
        Vector3 flatten = new Vector3(vPoint);
        float dZ = eyePosition.getZ() - z;
        // outK scales vPoint so that its z change equals z - eyeZ. With eye z 3, plane z 0 and
        // vPoint (0, 1, -1), outK is 3 and the point lies 3 units ahead. A vPoint with zero z
        // divides by zero.
        float outK = dZ / -vPoint.getZ();

        flatten.scale(outK);


        return new Vector3(eyePosition.getX() + flatten.getX(),
                eyePosition.getY() + flatten.getY(), z);
    }

    public void setDistance(float distance) {
        this.distance = distance;
        // Only farPlane changes here. The projection picks it up at the next updateFrustum.
        farPlane = distance * farPlaneFactor;
    }

    public void setFrustum(float left, float right, float bottom, float top, float near, float far) {

        // Writes only projectionMatrix. viewProjectionMatrix includes it after the next setLookAt
        // or updateCamera.
        Matrix.frustumM(matrixState.projectionMatrix, 0, left, right, bottom,
                top, near, far);
    }

    public void setLookAt(Vector3 position, Vector3 direction, Vector3 top) {
        float[] target = new float[]{position.getX() + direction.getX(),
                position.getY() + direction.getY(),
                position.getZ() + direction.getZ()};
        Matrix.setLookAtM(matrixState.viewMatrix, 0,
                position.getX(), position.getY(), position.getZ(), target[0], target[1], target[2],
                top.getX(), top.getY(), top.getZ());

        Matrix.multiplyMM(matrixState.viewProjectionMatrix, 0, matrixState.projectionMatrix, 0, matrixState.viewMatrix, 0);
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Model3D planeModel;
    public final MeshLoader meshLoader = new MeshLoader();
    public final TextureManager.Texture button0Fon, button0Decor, button1Fon, button1Decor;
    int fontSize = 32;

    public float getDistance() {
        return distance;
    }

    public void updateFrustum() {
        // For zoomFactor 0.5 and aspects 0.72 and 1.28, the near plane spans ±0.36 by ±0.64.
        setFrustum(-zoomFactor * aspectX, zoomFactor * aspectX,
                -zoomFactor * aspectY, zoomFactor * aspectY, nearPlane,
                farPlane);
    }

    public float farPlaneFactor = 2f;

    public void updateCamera() {
        viewDirection.normalize();
        // Rebuilds upVector from the side axis so that it is perpendicular to viewDirection before
        // setLookAtM uses it.
        Vector3 hAxis = viewDirection.cross(upVector);
        hAxis.normalize();
        upVector = hAxis.cross(viewDirection);
        upVector.normalize();

        float[] target = new float[]{eyePosition.getX() + viewDirection.getX(),
                eyePosition.getY() + viewDirection.getY(),
                eyePosition.getZ() + viewDirection.getZ()};
        Matrix.setLookAtM(matrixState.viewMatrix, 0,
                eyePosition.getX(), eyePosition.getY(), eyePosition.getZ(), target[0], target[1], target[2],
                upVector.getX(), upVector.getY(), upVector.getZ());

        Matrix.multiplyMM(matrixState.viewProjectionMatrix, 0, matrixState.projectionMatrix, 0, matrixState.viewMatrix, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The previous frame's pendingFrame is released before any work in this frame.
        if (matrixState.pendingFrame != null) {
            matrixState.pendingFrame.release();
            matrixState.pendingFrame = null;
        }
        if (inputQueue != null) {
            inputQueue.dispatchEvents();
        }
        if (frameCount % timingPeriod == timingPeriod - 1) {
            frameLog = new ArrayList<Object[]>();
        }
        if (frameLog != null) {
            frameLog.add(new Object[]{"Start", System.currentTimeMillis()});
        }
        if (renderThread == null) {
            renderThread = Thread.currentThread();
        }

        try {
            matrixState.pendingFrame = null;
            frameCount++;

            // onSurfaceChanged resets lastFrameTime, so the first delta after a size change is
            // measured from that moment.
            frameDeltaMs = System.currentTimeMillis() - lastFrameTime;

            lastFrameTime = System.currentTimeMillis();

            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            if (inputQueue == null) {
                inputQueue = new InputQueue(this);
            }
            if (levelRenderer == null) {
                levelRenderer = App.getMainActivity().createRenderer();
            }

            // Any throwable from the FPS update is swallowed, so the frame still draws.
            try {
                fpsMonitor.update();
                if (frameCount % 1000 == 0) {
                    Log.i("FPS", fpsMonitor.getFps() + "  fps. avg.   quality=" + fpsMonitor.quality);
                }
            } catch (Throwable e) {

            }
            if (frameLog != null) frameLog.add(new Object[]{"levelRenderer created", System.currentTimeMillis()});
            // Queued mesh work is processed inside the frame, and only while the loader is not
            // idle.
            if (!meshLoader.isIdle()) {
                meshLoader.processQueue();
            }

            if (frameLog != null) frameLog.add(new Object[]{"meshLoaderStep", System.currentTimeMillis()});
            // A failure in the level draw is reported, and the interface is still drawn after it.
            try {
                levelRenderer.drawFrame(frameLog, frameCount, frameDeltaMs);
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "levelRenderer.drawNoTransparent()");
            }
            if (frameLog != null) frameLog.add(new Object[]{"gameRendererDrawEnd", System.currentTimeMillis()});
            // A zero vertex count is reported, but the interface batch is drawn anyway.
            if (planeModel.isLoaded) {

                if (planeModel.meshes.get(0).vertexCount == 0) {
                    App.getMainActivity().getMyAnalitics().sendError(new Throwable("plane.vertexes=0"));
                }

                shaderProgram.use();
                inputQueue.switchState();
                shaderProgram.drawBatch(shaderProgram.scenePlugin.nodes);

            }

            if (frameLog != null) frameLog.add(new Object[]{"InterfaceDraw", System.currentTimeMillis()});


        } catch (Throwable e) {
            App.getMainActivity().getMyAnalitics().sendError(e);
        }

        if (frameLog != null) {
            // Draw Time is the last stamp minus the first, and each later line is the time since
            // the previous stamp. Stamps 100, 103 and 110 give Draw Time=10 with steps of 3 and 7
            // ms.
            StringBuilder text = new StringBuilder("Draw Time=" + (((Long) frameLog.get(frameLog.size() - 1)[1]) - ((Long) frameLog
                    .get(0)[1])) + "ms\nTimes :\n");
            for (int i = 1; i < frameLog.size(); i++)
                text.append(frameLog
                        .get(i)[0]
                        + ":  "
                        + (((Long) frameLog.get(i)[1]) - ((Long) frameLog.get(i - 1)[1]))
                        + "ms\n");
            Log.i("TIME", text.toString());

            frameLog = null;
        }

    }


    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Log.d("GLES", "onSurfaceChanged width" + width + "   height" + height);
        screenWidth = width;
        screenHeight = height;
        // AdSettings is created on the first surface change only. Later changes keep the same
        // instance.
        if (App.getMainActivity().adSettings == null) {
            App.getMainActivity().adSettings = new AdSettings();
        }
        // largest power of two from 8 to 128 not above a twelfth of the shorter side, else 1
        int baseResolution = Math.min(screenWidth, screenHeight)  / 12;
        int resolution = 1;
        for (int i = 3; i < 8; i++) {
            if (baseResolution < (int) Math.round(Math.pow(2, i))) {
                break;
            }
            resolution = (int) Math.round(Math.pow(2, i));
        }
        fontSize = resolution;
        Log.d("TMP", "fontSize = " + fontSize);
        GLES20.glViewport(0, 0, width, height);
        // fitHeight fixes the horizontal extent at 1 and fitWidth fixes the vertical one. The
        // default divides by the integer mean of the sides: 1080 x 1920 gives 0.72 and 1.28.
        if (fitHeight) {
            aspectX = 1;
            aspectY = (height * 1f / width);
        } else if (fitWidth) {
            aspectX = (width * 1f / height);
            aspectY = 1;
        } else {
            float nominalSize = (screenWidth + screenHeight )/ 2;
            aspectX = (width * 1f / nominalSize);
            aspectY = (height * 1f / nominalSize);
        }

        // verifyPackage runs before updateFrustum so that a shrunken zoomFactor reaches the
        // projection. updateFrustum runs before updateCamera so that viewProjectionMatrix uses the
        // new projection.
        verifyPackage();
        updateFrustum();
        // Every surface change resets the camera to look along +Y with +Z up.
        viewDirection = new Vector3(unitY);
        upVector = new Vector3(unitZ);
        updateCamera();
        if (inputQueue != null) {
            inputQueue.updateState();
        }
        // The play screen is left for the pause screen whenever the surface size changes.
        if (inputQueue != null && inputQueue.currentState == inputQueue.playScreen) {
            inputQueue.setState(inputQueue.pauseScreen);
        }
        // Restarting the frame clock keeps the time spent in this change out of the next
        // frameDeltaMs.
        lastFrameTime = System.currentTimeMillis();

    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        Log.d("GLES", "onSurfaceCreated.");

        fpsMonitor = new FpsMonitor();

        // The GL state is set here because onSurfaceCreated runs with each new GL context, which
        // starts from default state.
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);              //打开深度检测
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        // shaderProgram is rebuilt for each new surface. onDrawFrame uses it only once planeModel
        // has loaded.
        shaderProgram = matrixState.new ShaderProgram();
        shaderProgram.new ScenePlugin();
        shaderProgram.ensureTime();
        shaderProgram.compile();

    }

    /**
     * Measures frame rate from timestamps and moves quality toward about 30 fps. Quality sets the
     * camera distance, and a one-time check after warmup sets speedOk.
     */
    public class FpsMonitor {

        private final float goodQualityThreshold = 0.05f;
        private final int sampleCount = 5;
        private final LinkedList<Long> frameTimes = new LinkedList<Long>();
        private final float qualityStep = 0.003f;
        public float quality = 0.1f;
        private final int targetFpsLow = 29;
        private final int targetFpsHigh = 31;
        private int fps = -1;
        private boolean qualityChecked;
        private long warmupMs = 3000;
        private long stableSince;
        public boolean speedOk = true;

        /**
         * On the call that makes six stamps, drops the oldest and averages the four gaps between
         * the five left. It then clears the list and returns 1000 / average, and other calls
         * return -1. Stamps spanning 132 ms give 33 ms and 30 fps, and an average below 1 counts
         * as 1.
         */
        private int sampleFps() {
            synchronized (frameTimes) {
                frameTimes.add(System.currentTimeMillis());
                if (frameTimes.size() > sampleCount) {
                    frameTimes.removeFirst();
                    int avgFrameTime = (int) Math.abs(((frameTimes.getFirst() - frameTimes.getLast()) / (frameTimes.size() - 1)));
                    if (avgFrameTime <= 0) avgFrameTime = 1;
                    frameTimes.clear();
                    return 1000 / avgFrameTime;

                }
                return -1;
            }
        }

        void reset() {
            synchronized (frameTimes) {
                frameTimes.clear();
            }
        }

        void update() {
            int fpsTemp = sampleFps();
            // fps keeps the last sample between the calls that produce one. Nothing below runs
            // until a first sample exists.
            if (fpsTemp > 0) fps = fpsTemp;
            if (fps < 0) return;
            if (frameCount % versionReportPeriod == 0) {
                String versionName="-1";
                try {
                    PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                App.getMainActivity().getMyAnalitics().logEvent("version:"+versionName+"  FPS", fps + "fps");


            }
            // Warmup starts at the first update after frame 100 that finds the mesh loader idle.
            if (stableSince==0&& frameCount> 100&&meshLoader.isIdle()) {
                stableSince = System.currentTimeMillis();//start warmup
            }
            // Runs once, warmupMs after warmup starts. Quality above 0.05 at that moment keeps
            // speedOk true, and otherwise sets it false.
            if (!qualityChecked
                    && stableSince > 0 && System.currentTimeMillis() - stableSince > warmupMs) {
                if (quality > goodQualityThreshold) {
                    Log.d("RSC", "good Renderer Speed");
                    App.getMainActivity().getMyAnalitics().logEvent("RSP", "can use if in fragmentShader");
                } else {
                    Log.d("RSC", "cant use if in fragmentShader!!! quality=" + quality);
                    App.getMainActivity().getMyAnalitics().logEvent("RSP", "cant use if in fragmentShader");
                    speedOk = false; //cant use if
                }
                qualityChecked = true;
            }

            // Every call moves quality by 0.003 while fps is outside 29 to 31, even without a new
            // sample. Below 10 fps it drops a further 0.1, and it stays within 0 to 1.
            if (fps < targetFpsLow) {
                quality = Math.max(0, quality - qualityStep);
            } else if (fps > targetFpsHigh) {
                quality = Math.min(1, quality + qualityStep);
            }
            if (fps < 10) {
                quality = Math.max(0, quality - 0.1f);
            }

            // Distance runs from 30 at quality 0 to 130 at quality 1, so the starting 0.1 gives 40
            // and a far plane of 80.
            setDistance(minDistance + (maxDistance - minDistance) * quality);
            updateFrustum();
        }

        int getFps() {
            return fps;
        }

    }

}
