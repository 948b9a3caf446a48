/*
 * Builds a feedback screen: a kitten picture with a title and a prompt placed relative to it, plus
 * a close button and a rate button. Text and image textures are created lazily on the first layout
 * and then reused, while positions are recomputed on every layout from the renderer's aspectX and
 * screen size. Tapping the kitten or the rate button opens the app's store page through the
 * rate-limited openStore, and both buttons then return to the game's menu screen.
 */
package app.render;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

class FeedbackMenu extends Screen {
    /**
     * Holds only the close and rate buttons, which get hover selection; the kitten is hit-tested
     * separately in onClick.
     */
    private ArrayList<Widget> buttons = new ArrayList<>();
    private CloseButton closeButton;
    private KittenImage kittenImage;
    private InputQueue game;
    /**
     * Time in milliseconds of the last accepted store launch; starting at 0 lets the first request
     * pass the two-second guard in openStore.
     */
    private long lastMarketOpenTime;
    private PromptLabel promptLabel;
    private RateButton rateButton;
    private TitleLabel titleLabel;

    private class CloseButton extends Widget {
        TextureManager.Texture texture;

        private CloseButton() {
            super(FeedbackMenu.this.game.renderer, null);
            this.background.texture = FeedbackMenu.this.game.renderer.button0Fon;
            this.hoverFrame.texture = FeedbackMenu.this.game.renderer.button0Decor;
        }

        @Override
        void addToScene() {
            // Runs layout before adding, so the button is positioned and has its caption texture
            // even if the screen's layout() has not run yet.
            layout();
            super.addToScene();
        }

        @Override
        void onClick() {
            FeedbackMenu.this.onBack();
        }

        @Override
        void layout() {
            if (this.texture == null) {
                float[] scale = new float[]{0.0f};
                // The TextTexture constructor always writes the text aspect into scale[0], so the
                // 0.0f start value never survives; that aspect becomes this widget's scale.
                this.texture = FeedbackMenu.this.game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.Close), FeedbackMenu.this.game.renderer.fontSize * 2, Color.WHITE, scale, FeedbackMenu.this.game.renderer.fontSize * 2);
                this.scale = scale[0];
                this.content.texture = this.texture;
            }
            // The close and rate buttons mirror each other about x = 0.5, one width apart: with
            // width 0.2 close is at 0.4 and rate at 0.6, and with width 0.5 at 0.25 and 0.75.
            if (FeedbackMenu.this.game.renderer.aspectX > 1.0f) {
                this.width = 0.2f;
                this.height = 0.2f;
                this.posX = 0.5f - (this.width / 2.0f);
                this.posY = 0.85f;
            } else {
                this.width = 0.5f;
                this.height = 0.1f;
                this.posX = 0.5f - (this.width / 2.0f);
                this.posY = 0.6f;
            }
            super.layout();
        }
    }

    private class KittenImage extends Widget {
        KittenImage() {
            super(FeedbackMenu.this.game.renderer, null);
            this.background = null;
            this.hoverFrame = null;
            this.sizeRatio[1] = 1.0f;
        }

        @Override
        void onClick() {
            FeedbackMenu.this.openStore();
        }

        @Override
        void layout() {
            if (this.content.texture == null) {
                // Caps the bitmap at half the smaller screen side, e.g. 540 on a 1080 by 1920
                // screen; maxSize is set before anything asks for the texture id, so the first
                // load uses it.
                int maxSize = (int) (Math.min(FeedbackMenu.this.game.renderer.getScreenWidth(), FeedbackMenu.this.game.renderer.getScreenHeight()) * 0.5f);
                Log.d("TMP", "kitten maxSize=" + maxSize);
                this.content.texture = FeedbackMenu.this.game.renderer.textures.new ResourceTexture(AppResources.Drawables.kitten);
                ((TextureManager.ResourceTexture) this.content.texture).maxSize = maxSize;
            }
            if (FeedbackMenu.this.game.renderer.aspectX > 1.0f) {
                this.posX = 0.5f;
                this.posY = 0.375f;
                this.height = 0.75f;
            } else {
                this.posX = 0.5f;
                this.posY = 0.3f;
                this.height = 0.5f;
            }
            // Width is chosen so that width times screen width equals height times screen height,
            // keeping the picture square in pixels: on 1920 by 1080 with height 0.75, width = 1080
            // * 0.75 / 1920 = 0.421875, and both sides come to 810 pixels.
            this.width = (FeedbackMenu.this.game.renderer.getScreenHeight() * this.height) / FeedbackMenu.this.game.renderer.getScreenWidth();
            super.layout();
        }
    }

    private class PromptLabel extends Widget {
        PromptLabel() {
            super(FeedbackMenu.this.game.renderer, null);
            this.background = null;
            this.hoverFrame = null;
            this.sizeRatio[1] = this.sizeRatio[0] = 1.0f;
            this.content.color = new float[]{0.66796875f, 0.05078125f, 0.6015625f, 1.0f};
        }

        @Override
        void onClick() {
        }

        @Override
        void layout() {
            if (this.content.texture == null) {
                float[] scale = new float[]{1.0f};
                this.content.texture = FeedbackMenu.this.game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.feedback3), FeedbackMenu.this.game.renderer.fontSize * 2, Color.WHITE, scale, FeedbackMenu.this.game.renderer.fontSize * 2);
                this.scale = scale[0];
            }
            // Reads the kitten's current layout, so kittenImage.layout() must run first; with
            // kitten posY 0.375 and height 0.75 this gives posY 0.225, half the kitten's width and
            // a tenth of its height.
            this.posX = FeedbackMenu.this.kittenImage.posX;
            this.posY = FeedbackMenu.this.kittenImage.posY - (FeedbackMenu.this.kittenImage.height * 0.2f);
            this.width = FeedbackMenu.this.kittenImage.width * 0.5f;
            this.height = FeedbackMenu.this.kittenImage.height * 0.1f;
            super.layout();
        }
    }

    private class RateButton extends Widget {
        float[] greenColor = new float[]{0.0f, 1.0f, 0.0f, 0.5f};
        TextureManager.Texture texture;

        private RateButton() {
            super(FeedbackMenu.this.game.renderer, null);
            this.background.texture = FeedbackMenu.this.game.renderer.button0Fon;
            this.hoverFrame.texture = FeedbackMenu.this.game.renderer.button0Decor;
            // The half-transparent green becomes both the default colour and the current
            // background colour.
            this.defaultColor = this.greenColor;
            this.background.color = this.defaultColor;
        }

        @Override
        void addToScene() {
            layout();
            super.addToScene();
        }

        @Override
        void onClick() {
            // onBack runs even when openStore was skipped by its guard or failed.
            FeedbackMenu.this.openStore();
            FeedbackMenu.this.onBack();
        }

        @Override
        void layout() {
            if (this.texture == null) {
                float[] scale = new float[]{0.0f};
                this.texture = FeedbackMenu.this.game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.feedback), FeedbackMenu.this.game.renderer.fontSize * 2, Color.WHITE, scale, FeedbackMenu.this.game.renderer.fontSize * 2);
                this.scale = scale[0];
                this.content.texture = this.texture;
            }
            if (FeedbackMenu.this.game.renderer.aspectX > 1.0f) {
                this.width = 0.2f;
                this.height = 0.2f;
                this.posX = (this.width / 2.0f) + 0.5f;
                this.posY = 0.85f;
            } else {
                this.width = 0.5f;
                this.height = 0.1f;
                this.posX = (this.width / 2.0f) + 0.5f;
                this.posY = 0.6f;
            }
            super.layout();
        }
    }

    private class TitleLabel extends Widget {
        TitleLabel() {
            super(FeedbackMenu.this.game.renderer, null);
            this.background = null;
            this.hoverFrame = null;
            this.sizeRatio[1] = this.sizeRatio[0] = 1.0f;
            this.content.color = new float[]{0.66796875f, 0.05078125f, 0.6015625f, 1.0f};
        }

        @Override
        void onClick() {
        }

        @Override
        void layout() {
            if (this.content.texture == null) {
                float[] scale = new float[]{1.0f};
                // Same string, font size, colour and total size as the rate button caption, so
                // both give the same cache key and share one GL texture.
                this.content.texture = FeedbackMenu.this.game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.feedback), FeedbackMenu.this.game.renderer.fontSize * 2, Color.WHITE, scale, FeedbackMenu.this.game.renderer.fontSize * 2);
                this.scale = scale[0];
            }
            this.posX = FeedbackMenu.this.kittenImage.posX;
            // Offset a further tenth of the kitten height from the prompt: with kitten posY 0.375
            // and height 0.75 the title is at 0.15.
            this.posY = FeedbackMenu.this.kittenImage.posY - (FeedbackMenu.this.kittenImage.height * 0.3f);
            this.width = FeedbackMenu.this.kittenImage.width * 0.5f;
            this.height = FeedbackMenu.this.kittenImage.height * 0.1f;
            super.layout();
        }
    }

    FeedbackMenu(InputQueue game) {
        // game must be stored before any widget is built, because every inner widget constructor
        // reads game.renderer.
        this.game = game;
        this.kittenImage = new KittenImage();
        this.titleLabel = new TitleLabel();
        this.promptLabel = new PromptLabel();
        this.closeButton = new CloseButton();
        this.rateButton = new RateButton();
        this.buttons.add(this.closeButton);
        this.buttons.add(this.rateButton);
    }

    /**
     * Opens the app's details page: if the package manager resolves an activity from the checked
     * store package, that activity is targeted explicitly; otherwise a web link is handed to any
     * viewer. Calls within 2000 ms of the last accepted one are dropped.
     */
    private void openStore() {
        if (System.currentTimeMillis() - this.lastMarketOpenTime < 2000) {
            return;
        }
        try {
            // The timestamp is taken before launching, so a failed attempt also blocks retries for
            // two seconds.
            this.lastMarketOpenTime = System.currentTimeMillis();
            App.getMainActivity().getMyAnalitics().logEvent("Feedback", "go to market");
            Context context = App.getMainActivity();
            String appPackageName = App.getContext().getPackageName();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            boolean foundMarket = false;
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(marketIntent, 0)) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activity = info.activityInfo;
                    ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    marketIntent.setComponent(componentName);
                    context.startActivity(marketIntent);
                    foundMarket = true;
                    break;
                }
            }
            // Fallback when no resolved activity belongs to the checked package.
            if (!foundMarket) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } catch (Throwable e) {
            // Any failure, including startActivity finding no handler, is reported through
            // analytics instead of propagating.
            App.getMainActivity().getMyAnalitics().sendError(e);
        }
    }

    @Override
    void onEnter() {
        Log.i("TMP", "nextFragment= AskFeedback");
        App.getMainActivity().getMyAnalitics().logScreen("AskFeedback");
    }

    @Override
    void onSelect(float x, float y) {
        // Each button is selected only while the point is inside it; all others are cleared in the
        // same pass.
        for (Widget button : this.buttons) {
            button.setSelected(button.containsPoint(x, y));
        }
    }

    @Override
    void onMove(float x, float y, long time) {
    }

    @Override
    void onUpdate() {
        // Re-adds every widget on each update; the close and rate buttons also redo their layout
        // inside addToScene.
        this.kittenImage.addToScene();
        this.titleLabel.addToScene();
        this.promptLabel.addToScene();
        this.closeButton.addToScene();
        this.rateButton.addToScene();
    }

    @Override
    void onClick(float x, float y) {
        // Every button containing the point fires, then the kitten is checked; a tap hitting both
        // the rate button and the kitten calls openStore twice, and the second call falls inside
        // the two-second guard.
        for (Widget button : this.buttons) {
            if (button.containsPoint(x, y)) {
                button.onClick();
            }
        }
        if (this.kittenImage.containsPoint(x, y)) {
            this.kittenImage.onClick();
        }
        onDeselectAll();
    }

    @Override
    void layout() {
        // Kitten first, because the title and prompt read its position and size.
        this.kittenImage.layout();
        this.titleLabel.layout();
        this.promptLabel.layout();
        this.closeButton.layout();
        this.rateButton.layout();
    }

    @Override
    void onStart() {
    }

    @Override
    void onStop() {
    }

    @Override
    void onDeselectAll() {
        for (Widget button : this.buttons) {
            button.setSelected(false);
        }
    }

    @Override
    void onBack() {
        this.game.setState(this.game.menuScreen);
    }
}
