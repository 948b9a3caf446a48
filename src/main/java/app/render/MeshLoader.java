/*
 * Loads 3D models in the background and hands their meshes to OpenGL. Models are queued by
 * addModel. Each processQueue call starts at most one loader thread, which builds the head model's
 * meshes either from an SQLite database copied out of the app assets or from mesh classes, then
 * moves the model to readyModels. The same call issues GLES20 calls, so it needs a current GL
 * context: it creates buffers for ready meshes and marks a model loaded once every mesh has them.
 * Loading-screen progress is derived from how many models remain out of all ever added.
 */
package app.render;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshLoader {

    final String logTag = "MeshLoader";

    /**
     * Names of databases already copied from assets by this loader; the first open of each name
     * replaces any file on disk, and later opens reuse it.
     */
    final ArrayList<String> loadedDatabases = new ArrayList<>();


    /**
     * Non-null while a model is loading; processQueue starts a thread only when this is null, so
     * models load one at a time in queue order.
     */
    Thread loaderThread;
    // The loader thread and the GL thread both change these lists.
    public final List<Model3D> pendingModels = Collections.synchronizedList(new ArrayList<Model3D>());
    public final List<Model3D> readyModels = Collections.synchronizedList(new ArrayList<Model3D>());
    /**
     * Fraction shown on the loading screen; it is only recomputed once more than two models have
     * been added.
     */
    float progress = 0;
    /**
     * Counts every model ever passed to addModel and never decreases, so it serves as the
     * denominator for progress.
     */
    int loadCount;

    public MeshLoader() {
    }

    static int getSeed(){
        return  -1797679815;
    }

    /**
     * Reads one mesh from a set of tables named after tableName. "_f" holds faces as nine shorts
     * per row, "_v" vertices and "_n" normals as three shorts each, "_t" texture coordinates as
     * two, and the plain table a first row of containersScale and textureScale. Returns null when
     * the faces table can't be queried or is empty, which is how the frame loop in
     * loadModelFromDatabase finds its end.
     */
    Mesh loadMesh(SQLiteDatabase database, String tableName) {
        Mesh res = new Mesh();
        Cursor cursor;
        try {
            cursor = database.query(tableName + "_f", null, null, null, null, null, null);
        } catch (SQLiteException ex) {
            return null;
        }
        if (cursor.moveToFirst()) {
            do {
                Mesh.TrianglesContainer trianglesContainer = res.new TrianglesContainer();
                trianglesContainer.val = new short[9];
                for (int i = 0; i < 9; i++) {
                    trianglesContainer.val[i] = cursor.getShort(i);
                }
                res.trianglesContainers.add(trianglesContainer);
            } while (cursor.moveToNext());
        }
        // A mesh with no faces counts as absent.
        if (res.trianglesContainers.isEmpty()) {
            cursor.close();
            return null;
        }

        Cursor cursor_vertices = database.query(tableName + "_v", null, null, null, null, null, null);
        if (cursor_vertices.moveToFirst()) {
            do {
                Mesh.VertexContainer vertexContainer = res.new VertexContainer();
                vertexContainer.val = new short[3];
                vertexContainer.type = Mesh.VERTEXES;
                for (int i = 0; i < 3; i++) {
                    vertexContainer.val[i] = cursor_vertices.getShort(i);
                }
                res.containers.add(vertexContainer);
            } while (cursor_vertices.moveToNext());
        }

        Cursor cursor_normals = database.query(tableName + "_n", null, null, null, null, null, null);
        if (cursor_normals.moveToFirst()) {
            do {
                Mesh.VertexContainer normalsContainer = res.new VertexContainer();
                normalsContainer.val = new short[3];
                normalsContainer.type = Mesh.NORMALS;
                for (int i = 0; i < 3; i++) {
                    normalsContainer.val[i] = cursor_normals.getShort(i);
                }
                res.containers.add(normalsContainer);
            } while (cursor_normals.moveToNext());
        }
        Cursor cursor_texture = database.query(tableName + "_t", null, null, null, null, null, null);
        if (cursor_texture.moveToFirst()) {
            do {
                Mesh.VertexContainer textureVertexContainer = res.new VertexContainer();
                textureVertexContainer.val = new short[2];
                textureVertexContainer.type = Mesh.TEXTURES;
                for (int i = 0; i < 2; i++) {
                    textureVertexContainer.val[i] = cursor_texture.getShort(i);
                }
                res.containers.add(textureVertexContainer);
            } while (cursor_texture.moveToNext());
        }

        // The scale row is optional: a missing table is logged and the mesh keeps its default
        // scales.
        Cursor cursor_meta = null;
        try {
            cursor_meta = database.query(tableName, null, null, null, null, null, null);
            if (cursor_meta.moveToFirst()) {
                res.containersScale = cursor_meta.getFloat(0);
                res.textureScale = cursor_meta.getFloat(1);
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }

        cursor.close();
        cursor_vertices.close();
        cursor_normals.close();
        cursor_texture.close();
        if (cursor_meta != null) {
            cursor_meta.close();
        }
        return res;
    }

    /**
     * Copies the named asset into the app's databases directory and returns a helper for it. If
     * the copy fails, the error is reported and a helper is still returned for whatever file is
     * there.
     */
    SQLiteOpenHelper openDatabase(String dbName) {
        String path;
        // From API 17 the data directory comes from ApplicationInfo; on earlier versions it is
        // built from the package name under /data/data.
        if (Build.VERSION.SDK_INT >= 17) {
            path = App.getContext().getApplicationInfo().dataDir + "/databases/";
        } else {
            path = "/data/data/" + App.getMainActivity().getAppPackage() + "/databases/";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        try {
            File file = new File(path + dbName);
            // An existing file is removed and rewritten from the asset, so after the first open in
            // this loader the on-disk copy matches the packaged one.
            if (!loadedDatabases.contains(dbName)) {
                if (file.exists()) {
                    file.delete();
                }
                InputStream is = App.getContext().getAssets().open(dbName);
                file.createNewFile();
                OutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read reports the end of the stream.
                while ((length = is.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                is.close();
                output.close();
                loadedDatabases.add(dbName);
                Log.e(logTag, "copy  " + path + "  " + dbName);
            }
        } catch (IOException e) {
            App.getMainActivity().getMyAnalitics().sendError(e, "openDB");
        }
        return new DbHelper(App.getContext(), dbName);
    }

    void prepareMesh(Mesh mesh, float scale, Integer framesCount1, boolean flipNormals, float textureScale) {
        transformMesh(mesh, new float[]{scale, scale, scale}, framesCount1, flipNormals, textureScale);
    }

    /**
     * Turns a mesh's containers into float arrays and buffers once; a mesh that already has a
     * vertexBuffer is left untouched. A scale matrix is set only when the mesh has no
     * transformation matrix yet, so a matrix set earlier takes precedence over scale.
     */
    void transformMesh(Mesh mesh, float[] scale, Integer framesCount1, boolean flipNormals, float textureScale) {
        if (mesh.vertexBuffer != null)
            return;
        mesh.createArrays();
        if (scale != null && mesh.transformationMatrix == null) {
            float[] m = new float[16];
            PackageCheck.setIdentity(m);
            PackageCheck.scale(scale[0], scale[1], scale[2], m);
            mesh.transformationMatrix = m;
        }
        // Negates every normal component, so (0, 0, 1) becomes (0, 0, -1).
        if (flipNormals)
            for (int i = 0; i < mesh.normalVertices.length; i++) {
                mesh.normalVertices[i] *= -1;
            }

        // Multiplies texture coordinates by textureScale, so 0.5 maps a coordinate of 0.8 to 0.4;
        // a scale of exactly 1 skips the pass.
        if (textureScale != 1)
            for (int i = 0; i < mesh.textureVertices.length; i++) {
                mesh.textureVertices[i] *= textureScale;
            }
        mesh.createFloatBuffers();
    }


    /**
     * Model3D's loader-taking constructors call this themselves, so constructing such a model
     * queues it.
     */
    void addModel(Model3D model) {
        pendingModels.add(model);
        loadCount++;
    }

    void prepareMeshes(List<Mesh> meshs, float scale, Integer framesCount1, boolean flipNormals, float textureScale) {
        for (Mesh m : meshs) {
            prepareMesh(m, scale, framesCount1, flipNormals, textureScale);
        }
    }

    /**
     * A model that is being loaded still sits in pendingModels, so this stays false during the
     * load.
     */
    public boolean isIdle() {
        return pendingModels.isEmpty() && readyModels.isEmpty();
    }

    void processQueue() {

        if (!pendingModels.isEmpty() && loaderThread == null) {
            loaderThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Model3D model = pendingModels.get(0);
                    // A category that contains ".db" is read from an asset SQLite database; any
                    // other category is built from mesh classes. A failure is reported as the
                    // database path reports it, and the model is still handed on, so the loader
                    // moves to the next one.
                    if (model.category.contains(".db")) {
                        loadModelFromDatabase(model);
                    } else {
                        try {
                            model.loadMeshes(MeshLoader.this);
                            prepareMeshes(model.meshes, model.preScale, null, false, model.textureScale);
                        } catch (Throwable e) {
                            App.getMainActivity().getMyAnalitics().sendError(e, "loadframes");
                        }
                    }
                    // Adding to readyModels before removing from pendingModels means isIdle never
                    // sees both lists empty in between.
                    readyModels.add(model);
                    pendingModels.remove(model);
                    // Clearing the field lets the next processQueue call start a thread for the
                    // next model.
                    loaderThread = null;
                    // Example: with loadCount 10 and 4 models still pending, progress is 0.95 -
                    // 0.95*4/10 = 0.57; with the queue empty it reaches 0.95.
                    if (loadCount > 2)
                        progress = .95f - (0.95f * pendingModels.size()) / loadCount;
                    App.getMainActivity().getGlesView().renderer.inputQueue.loadingScreen.loadingLabel.setProgress(progress);
                }
            });
            loaderThread.start();
        }
        if (!readyModels.isEmpty()) {

            // Walks from the end so that remove(i) doesn't shift entries not yet visited.
            for (int i = readyModels.size() - 1; i >= 0; i--) {
                try {
                    if (readyModels.get(i).meshes != null) {
                        for (Mesh mesh : readyModels.get(i).meshes) {
                            if (mesh.bufferIds == null) {
                                try {
                                    // Three buffer names per mesh are passed to uploadToGpu. If it
                                    // throws, bufferIds stays set, so the mesh is not retried.
                                    mesh.bufferIds = new int[3];
                                    GLES20.glGenBuffers(3, mesh.bufferIds, 0);
                                    mesh.uploadToGpu(mesh.bufferIds[0], mesh.bufferIds[1], mesh.bufferIds[2]);
                                } catch (Throwable t) {
                                    App.getMainActivity().getMyAnalitics().sendError(t, mesh.toString());
                                }
                            }
                        }
                        boolean bufferIdsMissing = false;
                        for (Mesh mesh : readyModels.get(i).meshes) {
                            if (mesh.bufferIds == null) {
                                bufferIdsMissing = true;
                                break;
                            }
                        }
                        // keep the model queued until every mesh has its GPU buffers
                        if (bufferIdsMissing)
                            continue;
                    } else {
                        // A model whose meshes list is null is reported and then marked loaded
                        // anyway, so it leaves the queue.
                        App.getMainActivity().getMyAnalitics().sendError(new Throwable("models3DReadyToPassGPU.get(i).meshs==null" + readyModels.get(i).getKey()));
                    }
                    readyModels.get(i).isLoaded = true;
                    readyModels.remove(i);
                } catch (Throwable t) {
                    App.getMainActivity().getMyAnalitics().sendError(t);
                }
            }
        }
    }


    /**
     * Fills model.meshes from its database, prepares them and sets isLoaded; errors are reported,
     * and the database and helper are closed whether loading succeeds or fails.
     */
    void loadModelFromDatabase(Model3D model) {
        SQLiteOpenHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = openDatabase(model.category);
            db = dbHelper.getReadableDatabase();

            // With startIndex 0 and name "run", tables run0, run1 and so on are read until
            // loadMesh returns null, so run0 to run3 give four meshes.
            if (model.startIndex >= 0) {
                Mesh mesh;
                int i = model.startIndex;
                while ((mesh = loadMesh(db, model.name + i)) != null) {
                    model.meshes.add(mesh);
                    i++;
                }
            } else {
                Mesh mesh = loadMesh(db, model.name);
                if (mesh != null) {
                    Log.e("TMP", "mesh.containersScale=" + mesh.containersScale + "  name=" + model.name + "  " + db.getPath());
                    model.meshes.add(mesh);
                }
            }
            prepareMeshes(model.meshes, model.preScale, null, false, model.textureScale);
            model.isLoaded = true;
        } catch (Throwable e) {
            App.getMainActivity().getMyAnalitics().sendError(e, "loadframes");
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }
}
