package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;

/**
 * Renders its model list into its own framebuffer with an orthographic projection and a camera
 * placed at cameraPosition looking along cameraDirection, then restores the screen framebuffer,
 * clear color, camera and viewport.
 */
public class OffscreenPass {

    private int framebufferId;
    private Vector3 cameraPosition;
    private Vector3 cameraDirection;
    //цвет, которым очищается текстура
    private float[] clearColor;
    private int viewportWidth;
    private int viewportHeight;
    public ArrayList<SceneNode> models;
    PackageCheck.ShaderProgram program;
    int textureId;

    /**
     * The restore steps after the try block run even when drawing throws, so a failed pass still
     * leaves the screen framebuffer bound and the screen viewport in place.
     */
    void renderPass() {
        try {
            //привязываемся к нашему буферу
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

            //установка области отображения
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);

            //ортографическая проекция
            Matrix.orthoM(App.getMainActivity().getGlesView().renderer.matrixState.projectionMatrix, 0, -0.5f, 0.5f, 0.5f, -0.5f, 1, cameraPosition.length() * 2);

            //очистка буфера
            GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            //устанавливаем вид камеры
            App.getMainActivity().getGlesView().renderer.setLookAt(cameraPosition, cameraDirection, App.getMainActivity().getGlesView().renderer.unitZ);

            //сбрасываем установленную программу
            if (App.getMainActivity().getGlesView().renderer.matrixState.currentProgram != null) {
                // Releasing the active program's attributes and nulling it makes the next drawNode
                // set up its program from scratch instead of reusing state from the previous pass.
                App.getMainActivity().getGlesView().renderer.matrixState.currentProgram.release();
                App.getMainActivity().getGlesView().renderer.matrixState.currentProgram = null;
            }

            //рисуем все модели
            for (SceneNode node : models) {
                // Every node is drawn with this pass's program, whatever program the node itself
                // carries.
                program.drawNode(node);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        //восстанавливаем цвет очистки сцены
        float[] bg = App.getMainActivity().getGlesView().renderer.clearColor;
        // The pass changed the clear color, so the scene's own color is put back before the next
        // screen clear.
        GLES20.glClearColor(bg[0], bg[1], bg[2], bg[3]);

        //привязываемся к экрану
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        //пересчитываем усечённую пирамиду
        App.getMainActivity().getGlesView().renderer.updateFrustum();

        //восстанавливаем вид камеры
        App.getMainActivity().getGlesView().renderer.updateCamera();

        //восстанавливаем вид области
        GLES20.glViewport(0, 0, App.getMainActivity().getGlesView().renderer.getScreenWidth(), App.getMainActivity().getGlesView().renderer.getScreenHeight());
    }}
