/*
 * GLSurfaceView whose renderer stays null until initGl runs; it then asks for an ES 2.0 context,
 * keeps that context across pauses and redraws only on request.
 */
package app.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class GlesView extends GLSurfaceView {

    public GameRenderer renderer;

    GlesView(Context context) {
        super(context);
        Log.d("TMP", "GLESView.");
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * GLSurfaceView requires the client version to be set before setRenderer and the render mode
     * after it.
     */
    void initGl() {
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        renderer = new GameRenderer();
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

}
