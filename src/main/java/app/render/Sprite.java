package app.render;

public abstract class Sprite {
    SceneNode renderer;
    GameRenderer viewport;
    float textureAspect;
    public float centerX, centerY, width, height; // in range 0-1; y=0 is top
    public float alpha;
    public boolean keepAspect;
    boolean visible;
    float drawWidth;
    float drawHeight;

    public abstract void draw();

    /**
     * Converts the 0..1, top-down layout into clip space (-1..1, y up). For example, centerX 0.5
     * and centerY 0.25 give (0, 0.5), and sizes are doubled.
     */
    void updateMatrix() {
        if (keepAspect) {
            float[] fittedSize = fitSize(width, height, 1, textureAspect);
            drawWidth=fittedSize[0];
            drawHeight=fittedSize[1];
        } else {
            drawWidth=width;
            drawHeight=height;
        }
        renderer.setModelMatrix(
                (centerX *2)-1, 1-(centerY *2), 0,
                drawWidth *2, drawHeight *2,
                1, 0, 0, alpha);
    }

    /**
     * Tests in layout units against the last drawn size, so updateMatrix must have run first.
     */
    boolean containsPoint(float x, float y){
        return Math.abs(x-centerX)<drawWidth/2 && Math.abs(y-centerY)<drawHeight/2;
    }

    /**
     * Fits an image of aspect imageAspect inside a box given in screen fractions, scaling down
     * until both sides fit. Returns the width and height as screen fractions.
     */
    float[] fitSize(float wildWidth, float wildHeight, int imageWidth, float imageAspect) {
        float wildW = viewport.getScreenWidth() * wildWidth;
        float wildH = viewport.getScreenHeight() * wildHeight;
        float pixelAspect = wildW / wildH;
        float widthScale = imageWidth;
        float aspect = imageAspect / pixelAspect;
        float screenConstrainedWidth = aspect * wildWidth;
        float imageH = wildHeight;
        if (screenConstrainedWidth > wildWidth) {
            aspect = wildWidth / screenConstrainedWidth;
            imageH = wildHeight * aspect;
            screenConstrainedWidth *= aspect; // should be = wildWidth
        }
        if (imageH > wildHeight) {
            aspect = wildHeight / imageH;
            screenConstrainedWidth *= aspect;
            imageH *= aspect;
        }


        screenConstrainedWidth *= widthScale;
        return new float[] { screenConstrainedWidth , imageH };
    }

    void addToScene(){
        if(renderer!=null) {
            // Appends using the current size as the key, so keys stay dense only if nodes are
            // never removed from the middle.
            viewport.shaderProgram.scenePlugin.nodes.put(viewport.shaderProgram.scenePlugin.nodes.size(),renderer);
        }
    }
}
