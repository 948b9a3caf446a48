/*
 * A touch-down highlights the resume button only when the point is inside it. A click inside
 * switches to the play screen, and every click clears the highlight. The button lays itself out on
 * each draw, which drives its pulsing size and builds its text texture once.
 */
package app.render;

import android.graphics.Color;
import android.util.Log;

/**
 * Paused screen showing one pulsing resume button; back returns to the menu.
 */
class PauseFragment extends Screen {

    private InputQueue sceneManager;

    private ResumeButton resumeButton;

    PauseFragment(InputQueue sceneManager) {
        this.sceneManager = sceneManager;
        resumeButton = new ResumeButton();
    }

    @Override
    void onEnter() {
        Log.i("TMP","nextFragment= Pause");
        App.getMainActivity().getMyAnalitics().logScreen("Pause");
    }

    @Override
    void onSelect(float x, float y) {
        resumeButton.setSelected(resumeButton.containsPoint(x,y));
    }

    @Override
    void onMove(float x, float y, long time) {

    }

    @Override
    void onUpdate() {
        resumeButton.addToScene();
    }

    @Override
    void onClick(float x, float y) {
        if(resumeButton.containsPoint(x,y)) {
            resumeButton.onClick();
        }
        // Clears the highlight even when the click missed the button.
        onDeselectAll();
    }

    @Override
    void layout() {
        resumeButton.layout();
    }

    @Override
    void onStart() {

    }

    @Override
    void onStop() {

    }

    @Override
    void onDeselectAll() {
        resumeButton.setSelected(false);
    }

    @Override
    void onBack() {
        sceneManager.setState(sceneManager.menuScreen);
    }

    private class ResumeButton extends Widget {
        TextureManager.Texture resumeTexture;
        float periodX = 500;
        float periodY = 500;
        private ResumeButton () {
            super(sceneManager.renderer,null);
            background.texture = sceneManager.renderer.button0Fon;
            hoverFrame.texture = sceneManager.renderer.button0Decor;
        }

        /**
         * Running layout before each draw, not only on resize, is what animates the size.
         */
        @Override
        void addToScene() {
            layout();
            super.addToScene();
        }

        @Override
        void onClick() {
            sceneManager.setState(sceneManager.playScreen);
            Log.d("TMP","StartButton click");
        }

        @Override
        void layout() {
            // The text texture is built only once. scale0 is passed in as a one-element array, and
            // its value after construction becomes this widget's scale.
            if(resumeTexture == null) {
                float[] scale0 = {0};
                resumeTexture = sceneManager.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.resume), sceneManager.renderer.fontSize * 2, Color.WHITE, scale0, sceneManager.renderer.fontSize * 2);
                scale = scale0[0];
                content.texture = resumeTexture;
            }

            if(sceneManager.renderer.aspectX > 1) {
                posX = 0.5f;
                posY = 0.5f;
                // The modulo keeps the sine argument in [0, 2π), and one cycle lasts 500·2π, about
                // 3142 ms. In landscape, width and height swing between 0.18 and 0.22. In
                // portrait, width swings from 0.47 to 0.53 and height from 0.09 to 0.11, with posY
                // at 0.4 instead of 0.5.
                width = (float) (Math.sin((System.currentTimeMillis() % (periodX * 2 * Math.PI)) / periodX) * 0.02 + 0.2f);
                height = (float) (Math.sin((System.currentTimeMillis() % (periodY * 2 * Math.PI)) / periodY) * 0.02 + 0.2f);
            } else {
                posX = 0.5f;
                posY = 0.4f;
                width = (float) (Math.sin((System.currentTimeMillis() % (periodX * 2 * Math.PI)) / periodX) * 0.03 + 0.5f);
                height = (float) (Math.sin((System.currentTimeMillis() % (periodY * 2 * Math.PI)) / periodY) * 0.01 + 0.1f);
            }

            super.layout();
        }
    }
}
