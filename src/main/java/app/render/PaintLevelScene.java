/*
 * Runs a screen with a row of selectable item views along one edge and a close button near the
 * origin. It routes the Screen touch callbacks to these widgets: a touch highlights whatever lies
 * under the point, moves go to the selected item, and a click lets the close button and every item
 * react before layout() runs. Each item view sizes itself from the item count and the selected
 * item's offset. So selectedItem must be non-null before onSelect, onMove or any layout with two
 * or more items. Closing hands the shared controller back to its menu screen.
 */
package app.render;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;

public class PaintLevelScene extends Screen {

    float[] selectedColor;
    MenuItem selectedItem;
    public float maxItemSize;
    CloseButton closeButton;
    public ArrayList<MenuItem> items;
    public boolean paintEnabled;
    private InputQueue controller;

    @Override
    void layout() {
        // Calls select() on each item, then lays out the close button, and lastly clears every
        // highlight through onDeselectAll. A layout therefore ends with nothing shown as pressed.
        for (MenuItem item : items) {
            item.select();
        }
        closeButton.layout();
        onDeselectAll();
    }

    @Override
    void onSelect(float x, float y) {
        // Each view is highlighted only while the point is inside it, so widgets the finger has
        // left are cleared.
        for (MenuItem item : items) {
            item.view.setSelected(item.view.containsPoint(x, y));
        }
        closeButton.setSelected(closeButton.containsPoint(x, y));
        // The default drag re-tests the same view, so that view's flag is set twice with the same
        // result.
        selectedItem.drag(x, y);
    }

    @Override
    void onMove(float x, float y, long time) {
        selectedItem.moveTo(x, y);
    }

    @Override
    void onDeselectAll() {
        for (MenuItem item : items) {
            item.view.setSelected(false);
        }
        closeButton.setSelected(false);
        for (MenuItem item : items) {
            item.deactivate();
        }
    }

    @Override
    void onClick(float x, float y) {
        // The close check runs before the items are released. layout() still runs afterwards, even
        // when the close button has already switched screens.
        if (closeButton.containsPoint(x, y)) {
            closeButton.onClick();
        }
        for (MenuItem item : items) {
            item.release(x, y);
        }
        layout();
    }

    @Override
    void onStart() {
    }

    @Override
    void onStop() {
    }

    @Override
    void onUpdate() {
        closeButton.addToScene();
        for (MenuItem item : items) {
            item.layout();
        }
    }

    @Override
    public void onBack() {
        // CloseButton clicks also arrive here, through owner.onBack().
        controller.setState(controller.menuScreen);
    }

    @Override
    void onEnter() {
        Log.i("TMP", "nextFragment= Paint");
        App.getMainActivity().getMyAnalitics().logScreen("Paint");
    }

    class CloseButton extends Widget {
        TextureManager.Texture texture;
        PaintLevelScene owner;

        @Override
        public void onClick() {
            owner.onBack();
        }

        @Override
        public void layout() {
            // The text texture is built only on first layout and reused after that. The
            // TextTexture constructor writes a size into the one-element array, and that size
            // becomes the button's scale.
            if (texture == null) {
                float size[] = new float[1];
                texture = owner.controller.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.Close),
                        2 * owner.controller.renderer.fontSize, Color.WHITE, size, 2 * owner.controller.renderer.fontSize);
                scale = size[0];
                content.texture = texture;
            }
            float size;
            // Wide screens, with aspectX above 1, get a 0.2 by 0.2 button. Otherwise it is 0.3
            // wide and 0.1 high.
            if (owner.controller.renderer.aspectX > 1) {
                size = 0.2f;
                width = size;
            } else {
                width = 0.3f;
                size = 0.1f;
            }
            height = size;
            // Offsets the position by half the size, the same scheme the item views use for posX
            // and posY.
            posX = width / 2;
            posY = height / 2;
            super.layout();
        }

        protected CloseButton() {
            super(null, null);
        }
    }

    abstract class MenuItem {
        MenuItemView view;
        PaintLevelScene parent;

        public float offset;

        abstract void select();

        abstract void moveTo(float x, float y);

        abstract void layout();

        void release(float x, float y) {
            if (view.containsPoint(x, y)) {
                view.onClick();
            }
        }

        void drag(float x, float y) {
            view.setSelected(view.containsPoint(x, y));
        }

        void deactivate() {
            view.setSelected(false);
        }

        public class MenuItemView extends Widget {

            TextureManager.Texture texture;
            MenuItem item;

            @Override
            public void onClick() {
                // Makes this view's item the selected one but lays out only this view. The other
                // views keep their old colours until their own layout runs.
                item.parent.selectedItem = item;
                layout();
            }

            @Override
            public void layout() {
                // With fewer than two items, layout and addToScene both return at once, so a
                // single item is never sized or drawn.
                if (item.parent.items.size() < 2) {
                    return;
                }
                // Marking a composite texture as not loaded makes the next addToScene call
                // checkParts() on it.
                if (texture instanceof TextureManager.CompositeTexture) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    ((TextureManager.CompositeTexture) texture).loaded = false;
                }
                // With 4 items and a selected offset of 0.2, each view is 0.2 wide. The view at
                // index 2 is centred at 0.1 + 0.4 = 0.5, and its height is min(maxItemSize, 0.2 /
                // aspectX). indexOf returns the first match, so an item listed twice lays out in
                // its first slot.
                width = (1 - item.parent.selectedItem.offset) / item.parent.items.size();
                height = Math.min(item.parent.maxItemSize, width / item.parent.controller.renderer.aspectX);
                posY = 1 - height / 2;
                posX = width / 2 + width * item.parent.items.indexOf(item);
                // The selected item's view gets selectedColor; every other view gets the
                // renderer's clear colour.
                defaultColor = item.parent.selectedItem == item ? item.parent.selectedColor : App.getMainActivity().getGlesView().renderer.clearColor;
                super.layout();
            }

            @Override
            void addToScene() {
                if (item.parent.items.size() < 2) {
                    return;
                }
                // Composite textures re-check their parts when painting is disabled or when layout
                // marked them as not loaded.
                if (texture instanceof TextureManager.CompositeTexture && (!item.parent.paintEnabled || !((TextureManager.CompositeTexture) texture).loaded)) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                    ((TextureManager.CompositeTexture) texture).checkParts();
                }
                super.addToScene();
            }

            protected MenuItemView() {
                super(null, null);
            }
        }
    }
}
