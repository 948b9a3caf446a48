/*
 * Holds one renderable model: its meshes plus the settings MeshLoader uses to find and prepare
 * them. The loader-taking constructors queue the model, and MeshLoader later fills meshes by
 * loadMeshes or from a database and sets isLoaded. loadText instead builds a point mesh on the
 * spot: it draws the text white on black into a bitmap, turns lit pixels into points and uploads
 * them to one GL buffer, so it needs a current GL context.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Model3D {
    private String cachedString;

    public ArrayList<Mesh> meshes = new ArrayList<>();
    String category = "";
    String name = "";
    float preScale = 1;
    float textureScale = 1;
    /**
     * A negative value means a single mesh under name; zero or more means numbered frames starting
     * at that suffix.
     */
    int startIndex;
    public boolean isLoaded;
    public boolean showBackFaces;

    /**
     * Queues nothing with a loader, so meshes come only from calls such as loadText.
     */
    public Model3D() {

    }

    public Model3D(MeshLoader loader, String category, String name, int startIndex) {
        this.startIndex = startIndex;
        this.category = category;
        this.name = name;
        loader.addModel(this);
    }

    public Model3D(MeshLoader loader, String category, String name, float preScale, int startIndex) {
        this.preScale = preScale;
        this.category = category;
        this.name = name;
        this.startIndex = startIndex;
        loader.addModel(this);
    }

    /**
     * Grows the font until the widest line reaches width or the summed line heights reach 60% of
     * height, measuring at one size above the counter. It then draws at the counter's size, the
     * last one that fitted. Returns null if the bitmap can't be created.
     */
    private Bitmap renderTextBitmap(String text, int width, int height) {
        int fontSizePx;
        Bitmap newBitmap = App.getMainActivity().bitmapLoader.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (newBitmap == null) return null;
        Canvas canvas = new Canvas(newBitmap);
        newBitmap.eraseColor(0xff000000);
        Paint paint = new Paint();
        String[] lines = text.split("\n");
        int[] fontHeight = new int[lines.length];
        float maxWidth = 0;
        int displayHeight = 0;
        fontSizePx = 0;
        while (maxWidth < width && displayHeight < height * 0.6f) {
            fontSizePx++;
            paint.setTextSize(fontSizePx + 1);
            displayHeight = 0;
            for (int i = 0; i < lines.length; i++) {
                String s = lines[i];
                maxWidth = Math.max(paint.measureText(s), maxWidth);
                {
                    Rect r = new Rect();
                    paint.getTextBounds(s, 0, s.length(), r);
                    fontHeight[i] = r.height();
                    displayHeight += fontHeight[i];
                }
            }
        }
        paint.setTextSize(fontSizePx);
        paint.setAntiAlias(false);
        paint.setARGB(0xff, 0xff, 0xff, 0xff);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        // Lines are centred as a block, each baseline sitting 70% down its line height. For
        // example, height 64 with two 12 px lines starts at 20, giving baselines at 28.4 and 40.4.
        int heightAcum = (height - displayHeight) / 2;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], width / 2, heightAcum + (float) fontHeight[i] * 0.7f, paint);
            heightAcum += fontHeight[i];
        }
        return newBitmap;
    }

    /**
     * Sends the vertex data to one GL buffer, then drops the client copy; a null buffer leaves
     * bufferIds null, so the model is not marked loaded.
     */
    private void uploadToGpu(Mesh mesh) {
        if (mesh.vertexBuffer == null) return;
        Log.e("Iskri","loadFloatBufferToGL");
        mesh.bufferIds = new int[1];
        GLES20.glGenBuffers(1, mesh.bufferIds, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.vertexBuffer.capacity() * 4, mesh.vertexBuffer, GLES20.GL_STATIC_DRAW);
        int errCode = GLES20.glGetError();
        if (0 != errCode) {
            Log.e("GLES", "loadFloatBufferToGL glBufferData.error:" + errCode);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        mesh.vertexBuffer.clear();
        mesh.vertexBuffer = null;
    }

    /**
     * Wraps x, y, z triples into a new mesh, three floats per vertex, and uploads it at once;
     * isLoaded becomes true only if the upload produced a buffer.
     */
    private void addMesh(float[] vertices) {
        Mesh newMesh = new Mesh();
        FloatBuffer vertexBuffer = createFloatBuffer(vertices);
        newMesh.vertexCount = vertices.length / 3;
        newMesh.vertexBuffer = vertexBuffer;
        meshes.add(newMesh);
        uploadToGpu(newMesh);
        if (newMesh.bufferIds != null)
            isLoaded = true;
    }


    /**
     * Every pixel with non-zero RGB becomes a point on the y = 0 plane: the column maps to x in
     * [-scale, scale) and the row to z from 1 down toward -1. For example, width 256 with scale 4
     * puts column 128 at x = 0. A null or recycled bitmap yields {0, 0}, which addMesh reads as
     * zero vertices.
     */
    private float[] bitmapToVertices(Bitmap bitmap, int maxVertexCount, int scale) {
        if (bitmap == null || bitmap.isRecycled()) {
            return new float[]{0, 0};
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] pixels = readPixels(bitmap);
        int px = 0;
        ArrayList<float[]> vertexList = new ArrayList<>();
        for (int i0 = 0; i0 < height; i0++) {
            for (int j0 = 0; j0 < width; j0++) {
                int val = pixels[px++];
                val &= 0x00FFFFFF;
                if (val != 0) {
                    float[] vert = new float[3];
                    vert[0] = (1.f * j0 * scale) / width * 2 - scale;
                    vert[1] = 0;
                    vert[2] = (-1.f * i0) / height * 2 + 1;
                    vertexList.add(vert);
                }
            }
        }
        // Samples evenly down to at most maxVertexCount points; for example, 1000 lit pixels with
        // a limit of 100 take points 0, 10, 20 and so on. No lit pixels gives an empty array.
        int vCount = vertexList.size();
        int vertCount = Math.min(maxVertexCount, vCount);
        float[] vertexArr = new float[vertCount * 3];
        for (int i0 = 0; i0 < vertCount; i0++) {
            int i1 = (i0 * vCount) / vertCount;
            float[] vert2 = vertexList.get(i1);
            vertexArr[i0 * 3 + 0] = vert2[0];
            vertexArr[i0 * 3 + 1] = vert2[1];
            vertexArr[i0 * 3 + 2] = vert2[2];
        }
        return vertexArr;
    }

    /**
     * Recycles the bitmap after copying its pixels, so the caller must not use it afterwards.
     */
    private int[] readPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        bitmap.recycle();
        return pixels;
    }

    /**
     * Uses a direct buffer of four bytes per float in native order, rewound so reading starts at
     * the first value. On failure it reports the error and returns null, which makes uploadToGpu
     * skip the mesh.
     */
    private FloatBuffer createFloatBuffer(float[] buffer) {
        FloatBuffer floatBuffer = null;
        try {
            ByteBuffer mb = ByteBuffer.allocateDirect(buffer.length * 4);
            mb.order(ByteOrder.nativeOrder());
            floatBuffer = mb.asFloatBuffer();
            floatBuffer.put(buffer);
            floatBuffer.position(0);
        } catch (Exception ex) {
            App.getMainActivity().getMyAnalitics().sendError(ex, "createBuffer(float[] buffer)");
        }
        return floatBuffer;
    }

    public String getKey() {
        return new StringBuilder(category).append(", ").append(name).toString();
    }

    /**
     * Instantiates mesh classes named <package>.Models.<category>.<name>, with the frame number
     * appended when startIndex >= 0. Frames load in order until a class is missing; that exception
     * ends the loop, so the unnumbered class is reached only if all 1000 numbered frames exist.
     * Does nothing if meshes already has entries.
     */
    public void loadMeshes(MeshLoader loader) {
        if (!meshes.isEmpty())
            return;
        try {
            if (startIndex < 0) {
                Mesh mesh = (Mesh) Class.forName(App.getContext().getPackageName() + ".Models." + category + "." + name).getDeclaredConstructor().newInstance();
                meshes.add(mesh);
            } else {
                for (int i = startIndex; i < startIndex + 1000; i++) {
                    Mesh mesh = (Mesh) Class.forName(App.getContext().getPackageName() + ".Models." + category + "." + name + i).getDeclaredConstructor().newInstance();
                    meshes.add(mesh);
                }

                Mesh mesh = (Mesh) Class.forName(App.getContext().getPackageName() + ".Models." + category + "." + name).getDeclaredConstructor().newInstance();
                meshes.add(mesh);

            }
        } catch (Exception ex) {
            // The event is logged only when nothing loaded; a partial frame list counts as
            // success.
            if (meshes.isEmpty()) {
                App.getMainActivity().getMyAnalitics().logEvent("Model3D", category + " " + name + " " + startIndex + "  was loaded " + meshes.size() + " frames");
            }
        }
    }

    public void loadText(String text, int vertexCount) {
        // The bitmap is 64 high and as wide as 64 times the smallest power of two above the
        // aspect. For example, an aspect of 3.2 gives 4, so the bitmap is 256 by 64 and points
        // span x from -4 to 4 against z from -1 to 1, keeping the 4:1 shape. An aspect of 4096 or
        // more leaves the factor at 1.
        float aspect = GameRenderer.getTextAspect(text, 64);
        int rootAspect = 1;
        for (int i1 = 0; i1 < 13; i1++) {
            if (aspect < (int) Math.round(Math.pow(2, i1))) {
                rootAspect = (int) Math.round(Math.pow(2, i1));
                break;
            }
        }
        rootAspect *= 64;
        Bitmap textBitmap = renderTextBitmap(text, rootAspect, 64);
        float[] mesh = bitmapToVertices(textBitmap, vertexCount, rootAspect / 64);
        addMesh(mesh);
    }

    @Override
    public String toString() {
        // Built on first call and cached, so later changes to fields such as isLoaded don't appear
        // in the text.
        if (cachedString == null) {
            StringBuilder sb = new StringBuilder("Model3D  ");
            sb.append(category).append("  ").append(name);
            sb.append("\nisLoaded=").append(isLoaded);
            sb.append("\nshowBackFaces=").append(showBackFaces);
            sb.append("\nstartIndex=").append(startIndex);
            sb.append("\npreScale=").append(preScale);
            sb.append("\ntextureScale=").append(textureScale);
            sb.append("\nMeshs:");
            for (int i = 0; i < meshes.size(); i++) {
                sb.append("\nmesh ").append(i);
                sb.append("=").append(meshes.get(i).toString());
            }
            cachedString = sb.toString();
        }
        return cachedString;
    }
}
