/*
 * A screen-space quad placed by normalized coordinates, turned into a model matrix for its
 * SceneNode and hit-tested against the same size. updateMatrix must run before containsPoint,
 * which reads drawWidth and drawHeight, and only updateMatrix sets them.
 */
package app.render;

public abstract class Sprite {
    SceneNode node;
    GameRenderer scene;
    float textureAspect;
    public float centerX, centerY, width, height; // in range 0-1; y=0 is top
    public float alpha;
    public boolean keepAspect;
    boolean visible;
    float drawWidth;
    float drawHeight;

    public abstract void onClick();

    void updateMatrix() {
        if (keepAspect) {
            float[] fittedSize = fitSize(width, height, 1, textureAspect);
            drawWidth=fittedSize[0];
            drawHeight=fittedSize[1];
        } else {
            drawWidth=width;
            drawHeight=height;
        }
        // Maps 0..1 to clip space -1..1 with y flipped: centerX 0.25 becomes -0.5 and centerY 0.25
        // becomes 0.5; sizes double because clip space spans 2.
        node.setModelMatrix(
                (centerX *2)-1, 1-(centerY *2), 0,
                drawWidth *2, drawHeight *2,
                1, 0, 0, alpha);
    }

    boolean containsPoint(float x, float y){
        return Math.abs(x-centerX)<drawWidth/2 && Math.abs(y-centerY)<drawHeight/2;
    }

    float[] fitSize(float boxWidth, float boxHeight, int imageWidth, float imageAspect) {
        float boxW = scene.getScreenWidth() * boxWidth;
        float boxH = scene.getScreenHeight() * boxHeight;
        // On a 1000x500 screen with a 0.5x0.5 box and imageAspect 1, pixelAspect is 2, width 0.25
        // and height 0.5, which is a 250x250 pixel square.
        float pixelAspect = boxW / boxH;
        float widthScale = imageWidth;
        float aspect = imageAspect / pixelAspect;
        float screenConstrainedWidth = aspect * boxWidth;
        float imageH = boxHeight;
        if (screenConstrainedWidth > boxWidth) {
            aspect = boxWidth / screenConstrainedWidth;
            imageH = boxHeight * aspect;
            screenConstrainedWidth *= aspect; // should be = boxWidth
        }
        if (imageH > boxHeight) {
            aspect = boxHeight / imageH;
            screenConstrainedWidth *= aspect;
            imageH *= aspect;
        }


        screenConstrainedWidth *= widthScale;
        return new float[] { screenConstrainedWidth , imageH };
    }

    void addToScene(){
        if(node!=null) {
            // Keyed by the current node count, so with keys 0..n-1 the node lands at n.
            scene.shaderProgram.scenePlugin.nodes.put(scene.shaderProgram.scenePlugin.nodes.size(),node);
        }
    }
}
