/*
 * Fades a black full-screen overlay in over 30 frames. When the fade ends it creates the game for
 * the current level, then shows an interstitial ad, returns to the menu, or waits. After 30 more
 * hold frames it goes to the menu regardless. onStart resets the counter, so each entry replays
 * the fade from transparent.
 */
package app.render;

import android.util.Log;

class AdFragment extends Screen {

    private InputQueue sceneManager;

    private FadeSprite fadeSprite;

    /**
     * Advanced on every onUpdate call, even after the fade ends, so the hold check below keeps
     * counting.
     */
    private int frameCount;
    private int fadeFrames = 30;
    private int holdFrames = 30;

    AdFragment(InputQueue sceneManager) {
        this.sceneManager = sceneManager;
        fadeSprite = new FadeSprite();
    }

    @Override
    void onEnter() {
        Log.i("TMP","nextFragment= ShowAds");
        App.getMainActivity().getMyAnalitics().logScreen("ShowAds");
    }

    @Override
    void onSelect(float x, float y) {

    }

    @Override
    void onMove(float x, float y, long time) {

    }

    @Override
    void onUpdate() {
        // Post-increment compares the old value, so the body runs until the counter passes 31.
        // Alpha rises by 1/30 per frame: at count 15 it is 1 - (1 - 0.5) = 0.5, and at count 30 it
        // is 1.
        if(frameCount++ <= fadeFrames) {
            fadeSprite.background.color = new float[]{0,0,0,1 - Math.min(0.98f,1 - frameCount * 1.0f / fadeFrames)};

            if (frameCount == fadeFrames) {
                App.getMainActivity().createGame(GameActivity.getLevelId());

                if (App.getMainActivity().getAdController().isAdReady()) {
                    Log.e("TMP","canShowInterstitialAd");
                    App.getMainActivity().getAdController().showInterstitial();
                } else if (!GameActivity.shouldAskFeedback()) {
                    sceneManager.setState(sceneManager.menuScreen);
                }
            }
        }

        // Reached after 60 updates since onStart.
        if(frameCount >= fadeFrames + holdFrames) {
            sceneManager.setState(sceneManager.menuScreen);
        }

        fadeSprite.addToScene();
    }

    @Override
    void onClick(float x, float y) {

    }

    @Override
    void layout() {
        fadeSprite.layout();
    }

    @Override
    void onStart() {
        frameCount = 0;
    }

    @Override
    void onStop() {

    }

    @Override
    void onDeselectAll() {

    }

    @Override
    void onBack() {

    }

    private class FadeSprite extends Widget {

        FadeSprite() {
            super(sceneManager.renderer,null);
            hoverFrame = null;
            // Alpha starts at 0, so the overlay is invisible until onUpdate raises it.
            background.texture = sceneManager.renderer.textures.new ResourceTexture(AppResources.Drawables.black);
            background.color = new float[]{0,0,0,0};
            content = null;
            width = 1.0f;
            height = 1.0f;
            posX = 0.5f;
            posY = 0.5f;
        }

        @Override
        void onClick() {

        }
    }
}
