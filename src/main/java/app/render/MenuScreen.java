/*
 * Runs the game's main menu as a Screen, turning touch callbacks (onSelect, onMove, onClick) and
 * update and layout passes into changes on a set of widgets. Those widgets are a row of top
 * buttons, a horizontally scrolled level strip (LevelsPanel with its LevelScroller) and a sliding
 * rates panel (MenuLayout). The rates panel holds a vertically scrolled table of rate entries, a
 * name field and an on-screen keyboard, and it exists only once setLevelRates has supplied entries
 * and onUpdate has run. Drags are tracked through dragAnchor and dragTime: onMove sets and
 * advances them, and onDeselectAll clears them. Widgets are placed with fractional coordinates and
 * build their textures lazily, and table rows and level buttons release their textures when they
 * leave the visible window. Screen changes go through game.setState.
 */
package app.render;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

class MenuScreen extends Screen {
    /**
     * Same fractions that SettingsButton and PaintButton write literally for their landscape and
     * portrait widths and heights.
     */
    final float landscapeButtonHeight = 0.2f;
    final float portraitButtonHeight = 0.09f;
    final float landscapeButtonWidth = 0.12f;
    final float portraitButtonWidth = 0.15f;
    final int levelLimit = Integer.MAX_VALUE;
    /**
     * Fetched once from the main activity in the constructor and may be null; onUpdate and layout
     * treat every element as a Widget through a raw-type cast.
     */
    ArrayList<Object> scoreFields;
    private InputQueue game;
    /**
     * Widgets that receive selection, clicks, layout and drawing from this screen; LevelsPanel's
     * constructor appends its LevelLabel here too, after the score button.
     */
    private ArrayList<Widget> items = new ArrayList<>();
    /**
     * Stays null until onUpdate sees a non-null levelRates, so every method that reaches into the
     * rates panel checks it first.
     */
    private MenuLayout layout;
    private LevelsPanel levelsPanel;
    /**
     * Replaced only through setLevelRates; MenuLayout.layoutAll compares it by reference with the
     * list its LevelList was built from and rebuilds the table when they differ.
     */
    private List<GameRatesDownloader.SocketClient.RateEntry> levelRates;

    /**
     * Only the settings, start and score buttons go into items here; addPaintButton can add a
     * paint button later.
     */
    MenuScreen(final InputQueue game) {
        this.game = game;
        SettingsButton settingsButton = new SettingsButton(game.renderer);
        StartButton startButton = new StartButton(game.renderer);

        items.add(settingsButton);
        items.add(startButton);

        final ScoreButton scoreButton = new ScoreButton();
        items.add(scoreButton);
        scoreFields = App.getMainActivity().getScoreFieldsForMenu();

        levelsPanel = new LevelsPanel(game.renderer);
    }

    @Override
    void onEnter() {
        Log.i("TMP", "nextFragment= Menu");
        // Reports the screen name "Menu" to the analytics object each time the screen is entered.
        App.getMainActivity().getMyAnalitics().logScreen("Menu");
    }

    @Override
    void onSelect(float xd, float yd) {
        // Selection follows the point: each item is marked selected exactly when it contains it,
        // so moving off a widget unselects it.
        for (Widget item : items) {
            item.setSelected(item.containsPoint(xd, yd));
        }
        // The rates button is not in items, so it is handled on its own and only once the panel
        // exists.
        if (layout != null)
            layout.ratesButton.setSelected(layout.ratesButton.containsPoint(xd, yd));

    }

    @Override
    void onMove(float xd, float yd, long time) {
        // The first move inside the scroll frame only records the anchor and time; scrolling
        // starts on the following move. Horizontal distance since the last move drives both a
        // direct shift and a fling velocity.
        if (levelsPanel.scroller.dragAnchor == null) {
            if (levelsPanel.scroller.scrollFrame.containsPoint(xd, yd)) {
                levelsPanel.scroller.dragAnchor = new float[]{xd, yd};
                levelsPanel.scroller.dragTime = time;
            }
        } else {
            // Each unit of horizontal movement shifts the target by 8 levels, opposite to the
            // movement: a change of +0.05 in x shifts it by -0.4.
            levelsPanel.scroller.scrollBy(-(xd - levelsPanel.scroller.dragAnchor[0]) * 8);
            long dur = Math.max(1, time - levelsPanel.scroller.dragTime);
            // Speed is movement per millisecond scaled by 90 (3 * 30); dur is at least 1, so two
            // events with the same time never divide by zero. Example: +0.05 over 20 ms gives
            // -0.225.
            final float flingSpeed = -(xd - levelsPanel.scroller.dragAnchor[0]) * 3 * 30 / dur;
            final float lowClamped = Math.max(-levelsPanel.scroller.scrollLimit, flingSpeed);
            // The speed is clamped to plus or minus scrollLimit.
            final float speed = Math.min(levelsPanel.scroller.scrollLimit, lowClamped);
            // A faster drag pulls the velocity 80% of the way to the new speed, a slower one only
            // 10%, so a fling keeps most of its momentum when the movement slows. From rest,
            // -0.225 becomes -0.18.
            if (Math.abs(speed) > Math.abs(levelsPanel.scroller.scrollVelocity)) {
                levelsPanel.scroller.scrollVelocity += 0.8f * (speed - levelsPanel.scroller.scrollVelocity);
            } else {
                levelsPanel.scroller.scrollVelocity += 0.1f * (speed - levelsPanel.scroller.scrollVelocity);
            }
            // Only x is re-anchored, so each move is measured from the previous move and not from
            // where the drag started.
            levelsPanel.scroller.dragAnchor[0] = xd;
            levelsPanel.scroller.dragTime = time;
        }
        if (layout != null) {
            // The rates table uses the same scheme vertically. Distance is divided by rowHeight,
            // so moving one row height scrolls one row, and the fling speed is clamped to plus or
            // minus scrollMax. With rowHeight 0.05, a y change of +0.1 shifts the target by -2
            // rows.
            if (layout.levelList.dragAnchor == null) {
                if (layout.ratesFrame.containsPoint(xd, yd)) {
                    layout.levelList.dragAnchor = new float[]{xd, yd};
                    layout.levelList.dragTime = time;
                }
            } else {
                layout.levelList.scrollBy(-(yd - layout.levelList.dragAnchor[1]) / layout.levelList.rowHeight);
                long dur = Math.max(1, time - layout.levelList.dragTime);
                final float flingSpeed = -(yd - layout.levelList.dragAnchor[1]) / layout.levelList.rowHeight * 30 / dur;
                final float lowClamped = Math.max(-layout.levelList.scrollMax, flingSpeed);
                final float speed = Math.min(layout.levelList.scrollMax, lowClamped);
                if (Math.abs(speed) > Math.abs(layout.levelList.scrollVelocity)) {
                    layout.levelList.scrollVelocity += 0.8f * (speed - layout.levelList.scrollVelocity);
                } else {
                    layout.levelList.scrollVelocity += 0.1f * (speed - layout.levelList.scrollVelocity);
                }
                layout.levelList.dragAnchor[1] = yd;
                layout.levelList.dragTime = time;
            }

            // Moving across the name field repositions the edit cursor; placeCursor itself returns
            // early while the table is being dragged.
            if (layout.nameField.containsPoint(xd, yd)) {
                layout.nameField.placeCursor(xd);
            }
        }

    }

    /**
     * Dropping the label texture makes the button build a fresh one on its next layout, and dirty
     * makes LevelsPanel.onClick run that layout once on the next update. id is a SparseArray key,
     * so the button must currently be inside the visible window.
     */
    void resetLevelItem(int id) {
        levelsPanel.scroller.buttons.get(id).labelTexture = null;
        levelsPanel.dirty = true;
    }

    void setLevelRates(List<GameRatesDownloader.SocketClient.RateEntry> levelRates) {
        this.levelRates = levelRates;
    }

    @Override
    void onUpdate() {
        // Any throwable from the steps below, such as a failed cast of a scoreFields element or
        // get(-1) on an empty levelRates, is passed to analytics instead of propagating; the steps
        // after the failing one are skipped for that call.
        try {
            if (scoreFields != null)
                for (Widget w : (ArrayList<Widget>) (ArrayList) scoreFields) {
                    w.addToScene();
                }
            // Advances the level panel's page slide and scroll, then queues its frame and buttons.
            levelsPanel.onClick();

            // The rates panel is built lazily the first time rate entries are present and is never
            // set back to null.
            if (levelRates != null && layout == null) {
                layout = new MenuLayout();
            }
            // The panel is animated and drawn only while the last rate entry's score equals the
            // total score of all levels, so an entry list that no longer matches the current total
            // is not shown.
            if (levelRates != null && levelRates.get(levelRates.size() - 1).score == App.getMainActivity().getScoreAllLevels() && layout != null) {
                layout.layoutAll();
            }
            for (Widget widget : items)
                widget.addToScene();
        } catch (Throwable throwable) {
            App.getMainActivity().getMyAnalitics().sendError(throwable);
        }
    }

    @Override
    void onClick(float xf, float yf) {
        // Every widget containing the point is clicked, so overlapping widgets all react.
        for (Widget widget : items)
            if (widget.containsPoint(xf, yf))
                widget.onClick();
        if (layout != null && layout.ratesButton.containsPoint(xf, yf)) {
            layout.ratesButton.onClick();
        }
        // Clears selection and both drag anchors, ending any drag before the level buttons are
        // checked.
        onDeselectAll();
        // Level buttons are visited from the highest key down; a hit sets the scroller's target to
        // that button's index.
        for (int a = levelsPanel.scroller.buttons.size() - 1; a >= 0; a--) {
            LevelsPanel.LevelScroller.LevelButton item = levelsPanel.scroller.buttons.valueAt(a);
            if (item.containsPoint(xf, yf)) {
                item.onClick();
            }
        }
        if (layout != null) {
            if (layout.nameField.containsPoint(xf, yf)) {
                layout.nameField.onClick();
            }
            // Keys receive clicks only while the keyboard is open, matching drawKeys, which draws
            // them only then.
            if (layout.keyboardPanel.isOpen)
                for (ArrayList<Widget> line : layout.keyboardPanel.keyRows)
                    for (Widget w : line)
                        if (w.containsPoint(xf, yf)) {
                            w.onClick();
                        }
        }
    }

    @Override
    void layout() {
        // The total score is refreshed first so the score button lays out with the current value.
        App.getMainActivity().updateAllLevelsScore();
        try {
            for (Widget item : items) item.layout();
            if (scoreFields != null)
                for (Widget w : (ArrayList<Widget>) (ArrayList) scoreFields) {
                    w.layout();
                }
            // Lays out the scroller buttons and the level label; they are queued for drawing
            // later, in onUpdate.
            levelsPanel.addToScene();
            if (layout != null) {
                layout.update();
            }
        } catch (Throwable throwable) {
            App.getMainActivity().getMyAnalitics().sendError(throwable);
        }
    }

    @Override
    void onStart() {
        App.getMainActivity().updateAllLevelsScore();
        // A new download of rate entries is requested unless the current list's last score already
        // matches the refreshed total.
        if (levelRates == null || levelRates.get(levelRates.size() - 1).score != App.getMainActivity().getScoreAllLevels())
            App.getMainActivity().ratesDownloader.restart();
        // Moves the level target one step forward, clamped to maxLevel; before layoutButtons has
        // run once, maxLevel is still 0 and the target clamps to 0.
        levelsPanel.scroller.scrollBy(1);
        // The game is created for GameActivity.getLevelId(), which is also the value layoutButtons
        // uses as maxLevel.
        App.getMainActivity().createGame(GameActivity.getLevelId());
    }

    @Override
    void onStop() {
        // Closing the keyboard and flagging the name field makes its next addToScene relayout the
        // text without the cursor bar that NameField.layout inserts while the keyboard is open.
        if (layout != null) {
            layout.keyboardPanel.isOpen = false;
            layout.nameField.needsLayout = true;
        }
    }

    @Override
    void onDeselectAll() {
        for (Widget widget : items)
            widget.setSelected(false);
        if (layout != null)
            layout.ratesButton.setSelected(false);
        // dragTime is a boxed Long so it can be cleared to null together with the anchor; a null
        // anchor is what onMove tests to begin a new drag.
        if (levelsPanel.scroller.dragAnchor != null) {
            levelsPanel.scroller.dragTime = null;
            levelsPanel.scroller.dragAnchor = null;
        }
        if (layout != null && layout.levelList.dragAnchor != null) {
            layout.levelList.dragTime = null;
            layout.levelList.dragAnchor = null;
        }
    }

    @Override
    void onBack() {
        // Back leaves the menu for the game's exit screen.
        game.setState(game.exitScreen);
    }

    void addPaintButton() {
        // Appends a paint button to items, so it is laid out, drawn and clicked with the other top
        // buttons.
        PaintButton paintButton = new PaintButton(game.renderer);
        StartButton startButton = new StartButton(game.renderer);
        items.add(paintButton);
    }

    private class PaintButton extends Widget {

        private PaintButton(GameRenderer re) {
            super(re, null);
        }

        @Override
        void onClick() {
            Log.d("TMP", "PaintButton click");
            // Switches the game to its paint screen.
            game.setState(game.paintScreen);
        }

        @Override
        void layout() {
            // The drawable is loaded once, with maxSize capped at 20% of the shorter screen side,
            // for example 216 on a 1080 by 1920 screen.
            if (content.texture == null) {
                int size = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 0.2f);
                Log.d("TMP", "settingsMessage maxSize=" + size);
                content.texture = scene.textures.new ResourceTexture(AppResources.Drawables.paint_button);
                ((TextureManager.ResourceTexture) content.texture).maxSize = size;
            }

            // aspectX above 1 chooses the landscape sizes. The centre sits one button width to the
            // right of SettingsButton (0.06 + 0.12 in landscape, 0.075 + 0.15 in portrait), so the
            // two buttons sit side by side.
            if (scene.aspectX > 1) {
                this.posX = 0.17999999f;
                this.posY = 0.1f;
                this.width = 0.12f;
                this.height = 0.2f;
            } else {
                this.posX = 0.22500001f;
                this.posY = 0.045f;
                this.width = 0.15f;
                this.height = 0.09f;
            }
            super.layout();
        }
    }

    /**
     * Shows the current login, or a prompt when it is empty and the keyboard is closed, and while
     * the keyboard is open shows a bar at the edit position.
     */
    class NameField extends Widget {
        String lastName;
        boolean needsLayout = false;

        NameField() {
            super(game.renderer, null);
            background.texture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.frame1);
            hoverFrame = null;
        }

        // Queues the layers straight into the renderer's draw list, relaying out first when flagged.
        @Override
        void addToScene() {
            // needsLayout is cleared after one relayout.
            if (needsLayout) {
                layout();
                needsLayout = false;
            }
            // Nothing is queued while the renderer's plane model has no meshes. Each layer is put
            // under the key equal to the map's current size, which appends it after whatever is
            // already queued, in background, hover frame, content order.
            if (App.getMainActivity().getGlesView().renderer.planeModel.meshes.isEmpty()) return;
            if (background != null)
                App.getMainActivity().getGlesView().renderer.shaderProgram.scenePlugin.nodes.put(
                        App.getMainActivity().getGlesView().renderer.shaderProgram.scenePlugin.nodes.size(), background);
            if (hoverFrame != null)
                App.getMainActivity().getGlesView().renderer.shaderProgram.scenePlugin.nodes.put(
                        App.getMainActivity().getGlesView().renderer.shaderProgram.scenePlugin.nodes.size(), hoverFrame);
            if (content != null)
                App.getMainActivity().getGlesView().renderer.shaderProgram.scenePlugin.nodes.put(
                        App.getMainActivity().getGlesView().renderer.shaderProgram.scenePlugin.nodes.size(), content);
        }

        // Opens the keyboard and places the edit position under the touched x coordinate.
        void placeCursor(float xf) {
            if (layout.levelList.dragAnchor != null) {
                return;
            }
            layout.keyboardPanel.isOpen = true;
            // Converts the text's drawn width into the same horizontal units as xf. The next line
            // then maps xf to 0 at the left edge and 1 at the right edge, because posX is the
            // centre.
            float localWidth = drawnHeight * game.renderer.getScreenHeight() * scale / game.renderer.getScreenWidth();
            float localX = ((xf - posX) / localWidth) + 0.5f;
            // editPosition is the index of the character the cursor follows, and -1 means before
            // the first one. For a 4-letter login, localX 0.6 gives 2, so the bar goes after the
            // third letter; an empty login always ends at -1 because the upper clamp is applied
            // last.
            layout.keyboardPanel.editPosition = (int) (localX * GameActivity.getLogin().length());
            layout.keyboardPanel.editPosition = Math.max(-1, layout.keyboardPanel.editPosition);
            layout.keyboardPanel.editPosition = Math.min(GameActivity.getLogin().length() - 1, layout.keyboardPanel.editPosition);
            Log.d("TMP", "keyBoard.editPosition=" + layout.keyboardPanel.editPosition);
            // The field relays out on its next addToScene, which redraws the bar.
            needsLayout = true;
        }

        @Override
        void onClick() {
        }

        @Override
        void layout() {
            // The bar is inserted after editPosition: "abcd" with position 2 becomes "abc|d", and
            // with -1 it becomes "|abcd".
            String login = GameActivity.getLogin();
            if (layout.keyboardPanel.isOpen) {
                layout.keyboardPanel.editPosition = Math.max(-1, layout.keyboardPanel.editPosition);
                layout.keyboardPanel.editPosition = Math.min(login.length() - 1, layout.keyboardPanel.editPosition);
                login = login.substring(0, layout.keyboardPanel.editPosition + 1) + "|" + login.substring(layout.keyboardPanel.editPosition + 1, login.length());
            } else if (login.length() < 1) {
                login = App.getContext().getString(AppResources.Strings.enterName);
            }

            // The text texture is rebuilt, and the old one released, only when the shown string
            // changes, so repeated layouts reuse it. lastName starts null, so the first call
            // always builds one.
            if (!login.equals(lastName)) {
                float[] sizes = new float[]{1};
                if (labelTexture != null) labelTexture.release();
                labelTexture = game.renderer.textures.new TextTexture(login, game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                scale = sizes[0];

                content.texture = labelTexture;
                lastName = login;
            }
            // The field sits right of the NameLabel at the same height: both are 0.3 of the panel
            // height below its centre, the label 0.2 of the panel width to the left and the field
            // 0.2 to the right.
            this.width = layout.ratesFon.width * 0.4f;
            this.height = layout.ratesFon.height * 0.1f;
            this.posX = layout.ratesFon.posX + layout.ratesFon.width * 0.2f;
            this.posY = layout.ratesFon.posY - layout.ratesFon.height * 0.3f;

            super.layout();
        }

        TextureManager.Texture labelTexture;
    }

    /**
     * A vertically scrolled table of rate entries with three columns: medal or level id, name and
     * score. Only rows inside the visible window own widgets and textures; rows that leave it
     * release their textures and are removed. levels is captured from levelRates when the list is
     * constructed.
     */
    class LevelList {
        float rowHeight;
        Long dragTime;
        float[] dragAnchor;
        int maxScroll = 10;
        /**
         * scroll starts at -1 while scrollTarget starts at 0, so the first updateScroll sees them
         * differ and runs layoutItems.
         */
        float scroll = -1;
        float scrollTarget = 0;
        float scrollVelocity = 0;
        float scrollMax = 5;
        /**
         * Serves both as the amount taken off the velocity per layout and as the factor for the
         * drift toward a whole row.
         */
        float scrollFriction = 0.006f;
        SparseArray<MedalItem> rateItems = new SparseArray<>();
        SparseArray<NameItem> nameItems = new SparseArray<>();
        SparseArray<RateCountItem> rateCountItems = new SparseArray<>();
        List<GameRatesDownloader.SocketClient.RateEntry> levels = levelRates;

        void layoutItems() {
            if (levels == null) return;
            this.rowHeight = (game.renderer.aspectX > 1 ? 0.1f : 0.05f);
            // Rows that fit in the frame. The frame is 0.7 of the 0.5 panel height, which is 0.35,
            // so landscape rows of 0.1 give 3 rows and portrait rows of 0.05 give 7.
            int maxRows = (int) (layout.ratesFrame.height / rowHeight);
            // maxScroll is the largest scroll offset. With 20 entries and 7 rows it is 13; with
            // fewer entries than rows it is 0.
            maxScroll = Math.max(0, levelRates.size() - maxRows);
            if (dragAnchor == null) {
                // With no drag, a velocity inside plus or minus scrollFriction is replaced by a
                // drift toward the nearest whole row, proportional to the distance (scroll 3.3
                // gives -0.3 * 0.006 = -0.0018). A larger velocity loses scrollFriction per call.
                scrollVelocity = scrollVelocity > -scrollFriction && scrollVelocity < scrollFriction ? ((Math.abs(scroll % 1) < 0.5f) ? -Math.abs(scroll % 1) : (1 - Math.abs(scroll % 1))) * scrollFriction : scrollVelocity > 0 ? scrollVelocity - scrollFriction : scrollVelocity + scrollFriction;
                scrollBy(scrollVelocity);
            }
            // The first row index is rounded up unless scroll is within 0.05 of a whole row:
            // scroll 2.1 starts at 3 and scroll 2.0 at 2. The last is scroll + maxRows - 1, capped
            // at 20, so rows past index 20 are never created; scroll 2.1 with 7 rows ends at 8.
            int visibleFrom = (int) (Math.max(0, scroll) + 0.95f);
            int visibleTo = Math.min(20, (int) (scroll + maxRows - 1));
            // Leaving rows are removed walking backwards, so a removal does not shift the
            // positions still to be visited.
            for (int a = nameItems.size() - 1; a >= 0; a--) {
                final int key = nameItems.keyAt(a);
                if (key < visibleFrom || key > visibleTo) {
                    if (nameItems.get(key).content.texture != null)
                        nameItems.get(key).content.texture.release();
                    nameItems.remove(nameItems.keyAt(a));
                }
            }
            for (int a = rateItems.size() - 1; a >= 0; a--) {
                final int key = rateItems.keyAt(a);
                if (key < visibleFrom || key > visibleTo) {
                    if (rateItems.get(key).content.texture != null)
                        rateItems.get(key).content.texture.release();
                    rateItems.remove(rateItems.keyAt(a));
                }
            }
            for (int a = rateCountItems.size() - 1; a >= 0; a--) {
                final int key = rateCountItems.keyAt(a);
                if (key < visibleFrom || key > visibleTo) {
                    if (rateCountItems.get(key).content.texture != null)
                        rateCountItems.get(key).content.texture.release();
                    rateCountItems.remove(rateCountItems.keyAt(a));
                }
            }
            // Indexes outside the entry list are skipped, so a short list creates only the rows it
            // has; widgets that already exist for a row are kept.
            for (int a = visibleFrom; a <= visibleTo; a++) {
                if (a < 0 || a >= levels.size()) continue;
                if (rateItems.get(a) == null) {
                    rateItems.put(a, new MedalItem(game.renderer, a));
                }
                if (nameItems.get(a) == null) {
                    nameItems.put(a, new NameItem(game.renderer, a));
                }
                if (rateCountItems.get(a) == null) {
                    rateCountItems.put(a, new RateCountItem(game.renderer, a));
                }
            }
            // Every kept row is laid out again so its y follows the new scroll.
            for (int a = 0; a < nameItems.size(); a++) {
                NameItem item = nameItems.valueAt(a);
                item.layout();
            }
            for (int a = 0; a < rateItems.size(); a++) {
                MedalItem item = rateItems.valueAt(a);
                item.layout();
            }
            for (int a = 0; a < rateCountItems.size(); a++) {
                RateCountItem item = rateCountItems.valueAt(a);
                item.layout();
            }
        }

        void scrollBy(float xf) {
            // The target offset is clamped to 0 .. maxScroll. The actual scroll follows it in
            // updateScroll.
            scrollTarget = Math.min(Math.max(0, scrollTarget + xf), maxScroll);
        }

        void updateScroll() {

            // Relayout happens when the position differs from the target, there is velocity, or
            // scroll is more than 0.05 from a whole row (scroll 3.3 gives (3.8 % 1) - 0.5 = 0.3),
            // and only while the target is inside 0 .. maxScroll. scroll copies the target, then
            // layoutItems adds the next velocity to the target, so the shown position trails it by
            // one call.
            if ((scroll != scrollTarget || scrollVelocity != 0 || Math.abs(((scroll + 0.5f) % 1) - 0.5f) > 0.05f) && scrollTarget >= 0 && scrollTarget <= maxScroll) {
                scroll = scrollTarget;
                layoutItems();
            }
            // Rows are queued on every call, whether or not they were relaid out.
            for (int a = 0; a < nameItems.size(); a++) {
                NameItem item = nameItems.valueAt(a);
                item.addToScene();
            }
            for (int a = 0; a < rateItems.size(); a++) {
                MedalItem item = rateItems.valueAt(a);
                item.addToScene();
            }
            for (int a = 0; a < rateCountItems.size(); a++) {
                RateCountItem item = rateCountItems.valueAt(a);
                item.addToScene();
            }
        }

        class MedalItem extends Widget {
            TextureManager.Texture medalTexture;
            int index;

            MedalItem(GameRenderer re, int i) {
                super(re, null);
                this.index = i;
                background = null;
                hoverFrame = null;
                selectedColor = new float[]{1f, 1f, 1f, 1f};
                content.color = selectedColor;
            }

            @Override
            void onClick() {
            }

            @Override
            void layout() {
                // levelId values 1, 2 and 3 get the gold, silver and bronze drawables with a
                // square size ratio; any other value is drawn as its number in text. sizes starts
                // at 1, so a drawable keeps scale 1; for text, the value left in sizes[0] becomes
                // the scale.
                if (medalTexture == null) {
                    float[] sizes = new float[]{1};
                    if (levels.get(index).levelId == 1) {
                        medalTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.gold);
                        sizeRatio[0] = sizeRatio[1] = 1;
                    } else if (levels.get(index).levelId == 2) {
                        medalTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.silver);
                        sizeRatio[0] = sizeRatio[1] = 1;
                    } else if (levels.get(index).levelId == 3) {
                        medalTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.bronze);
                        sizeRatio[0] = sizeRatio[1] = 1;
                    } else {
                        medalTexture = game.renderer.textures.new TextTexture(levelRates.get(index).levelId + "", game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                    }
                    this.scale = sizes[0];
                    content.texture = medalTexture;
                    // The last entry has its colour's third component zeroed, as NameItem and
                    // RateCountItem also do, which marks the same row in all three columns.
                    if (index == levels.size() - 1) {
                        content.color[2] = 0;
                    }
                }
                // Columns are placed relative to the frame: the medal 0.4 of the frame width left
                // of centre, the name at the centre and the score 0.4 to the right. y changes by
                // rowHeight per index away from scroll; with frame height 0.35 and rowHeight 0.05,
                // the row at index scroll sits 0.15 below the frame centre.
                width = layout.ratesFrame.width * 0.1f;
                height = rowHeight;
                posX = layout.ratesFrame.posX - layout.ratesFrame.width * 0.4f;
                posY = layout.ratesFrame.posY - layout.ratesFrame.height / 2 + rowHeight / 2 + rowHeight * (index - scroll);
                super.layout();
            }
        }

        class NameItem extends Widget {
            String name;
            int index;
            TextureManager.Texture nameTexture;

            NameItem(GameRenderer re, int i) {
                super(re, null);
                this.index = i;
                background = null;
                hoverFrame = null;
                content.color = selectedColor = new float[]{1f, 1f, 1f, 1f};
            }

            @Override
            void addToScene() {
                // The last row shows the current login instead of its stored rateName and rebuilds
                // its texture whenever the login changes; names under 2 characters are replaced by
                // the prompt string.
                if (this.index == levelRates.size() - 1) {
                    String n = GameActivity.getLogin();
                    if (n.length() < 2) n = App.getContext().getString(AppResources.Strings.enterName);
                    if (name == null || !name.equals(n)) {
                        if (nameTexture != null)
                            nameTexture.release();
                        float[] sizes = new float[]{0};
                        this.name = n;
                        nameTexture = game.renderer.textures.new TextTexture(name, game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                        this.scale = sizes[0];
                        content.texture = nameTexture;
                        layout();
                    }
                }
                super.addToScene();
            }

            @Override
            void onClick() {
            }

            @Override
            void layout() {
                // Other rows build their texture once from the entry's rateName, with the same
                // under-2-characters rule.
                if (nameTexture == null) {
                    float[] sizes = new float[]{0};
                    this.name = levels.get(index).rateName;
                    if (name.length() < 2) name = App.getContext().getString(AppResources.Strings.enterName);
                    nameTexture = game.renderer.textures.new TextTexture(name, game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                    this.scale = sizes[0];
                    content.texture = nameTexture;
                    if (index == levels.size() - 1) {
                        content.color[2] = 0;
                    }
                }

                width = layout.ratesFrame.width * 0.6f;
                height = rowHeight;
                posX = layout.ratesFrame.posX;
                posY = layout.ratesFrame.posY - layout.ratesFrame.height / 2 + rowHeight / 2 + rowHeight * (index - scroll);
                super.layout();
            }
        }

        class RateCountItem extends Widget {
            int index;
            TextureManager.Texture countTexture;

            RateCountItem(GameRenderer re, int i) {
                super(re, null);
                this.index = i;
                background = null;
                hoverFrame = null;
                content.color = new float[]{1f, 1f, 1f, 1f};
            }

            @Override
            void onClick() {
            }

            @Override
            void layout() {
                if (countTexture == null) {
                    float[] sizes = new float[]{0};
                    // Score text is built once per row widget; a row that leaves the window and
                    // comes back gets a new widget and a new texture.
                    countTexture = game.renderer.textures.new TextTexture(levelRates.get(index).score + "", game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                    this.scale = sizes[0];
                    content.texture = countTexture;
                    if (index == levels.size() - 1) {
                        content.color[2] = 0;
                    }
                }
                width = layout.ratesFrame.width * 0.15f;
                height = rowHeight;
                posX = layout.ratesFrame.posX + layout.ratesFrame.width * 0.4f;
                posY = layout.ratesFrame.posY - layout.ratesFrame.height / 2 + rowHeight / 2 + rowHeight * (index - scroll);
                super.layout();
            }
        }
    }

    /**
     * Five rows of keys (7, 9, 9, 10 and 10) are built once. editPosition is shared with
     * NameField, and both clamp it to -1 .. login length - 1 before using it. upperCase starts
     * true and is cleared after each typed character, so the first letter typed is capitalised.
     */
    class KeyboardPanel {
        int editPosition;
        boolean isOpen = false;
        boolean upperCase = true;
        ArrayList<ArrayList<Widget>> keyRows = new ArrayList<>();
        /**
         * KeyButton compares keyText with == against these fields, which matches because the
         * constructor passes these same String instances.
         */
        String okLabel = "Ok", backLabel = "back", shiftLabel = "up";

        KeyboardPanel() {

            ArrayList<Widget> line = new ArrayList<>();
            line.add(new KeyButton("!", 0, 0));
            line.add(new KeyButton("@", 0, 1));
            line.add(new KeyButton("^", 0, 2));
            line.add(new KeyButton(".", 0, 3));
            line.add(new KeyButton("_", 0, 4));
            line.add(new KeyButton(",", 0, 5));
            line.add(new KeyButton(okLabel, 0, 6));
            keyRows.add(line);

            line = new ArrayList<>();
            line.add(new KeyButton(shiftLabel, 1, 0));
            line.add(new KeyButton("z", 1, 1));
            line.add(new KeyButton("x", 1, 2));
            line.add(new KeyButton("c", 1, 3));
            line.add(new KeyButton("v", 1, 4));
            line.add(new KeyButton("b", 1, 5));
            line.add(new KeyButton("n", 1, 6));
            line.add(new KeyButton("m", 1, 7));
            line.add(new KeyButton(backLabel, 1, 8));
            keyRows.add(line);

            line = new ArrayList<>();
            line.add(new KeyButton("a", 2, 0));
            line.add(new KeyButton("s", 2, 1));
            line.add(new KeyButton("d", 2, 2));
            line.add(new KeyButton("f", 2, 3));
            line.add(new KeyButton("g", 2, 4));
            line.add(new KeyButton("h", 2, 5));
            line.add(new KeyButton("j", 2, 6));
            line.add(new KeyButton("k", 2, 7));
            line.add(new KeyButton("l", 2, 8));
            keyRows.add(line);

            line = new ArrayList<>();
            line.add(new KeyButton("q", 3, 0));
            line.add(new KeyButton("w", 3, 1));
            line.add(new KeyButton("e", 3, 2));
            line.add(new KeyButton("r", 3, 3));
            line.add(new KeyButton("t", 3, 4));
            line.add(new KeyButton("y", 3, 5));
            line.add(new KeyButton("u", 3, 6));
            line.add(new KeyButton("i", 3, 7));
            line.add(new KeyButton("o", 3, 8));
            line.add(new KeyButton("p", 3, 9));
            keyRows.add(line);

            line = new ArrayList<>();
            line.add(new KeyButton("1", 4, 0));
            line.add(new KeyButton("2", 4, 1));
            line.add(new KeyButton("3", 4, 2));
            line.add(new KeyButton("4", 4, 3));
            line.add(new KeyButton("5", 4, 4));
            line.add(new KeyButton("6", 4, 5));
            line.add(new KeyButton("7", 4, 6));
            line.add(new KeyButton("8", 4, 7));
            line.add(new KeyButton("9", 4, 8));
            line.add(new KeyButton("0", 4, 9));
            keyRows.add(line);
        }

        void refreshKeys() {
            // Lays out every key, even while the keyboard is closed; MenuLayout.update calls this
            // on every panel relayout.
            for (ArrayList<Widget> line : keyRows)
                for (Widget w : line)
                    w.layout();

        }

        void drawKeys() {
            if (!isOpen) return;
            for (ArrayList<Widget> line : keyRows) {
                for (Widget w : line) {
                    w.addToScene();
                }
            }
        }

        class KeyButton extends Widget {
            int row, column;
            TextureManager.Texture pressedTexture, normalTexture;
            String keyText;

            KeyButton(String keyText, int row, int column) {
                super(game.renderer, null);
                this.row = row;
                this.column = column;
                this.keyText = keyText;
                background.texture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.frame1);
                hoverFrame = null;
                background.color = new float[]{1f, 1f, 1f, 1f};
                sizeRatio[0] = 0.9f;
            }

            @Override
            void addToScene() {
                // The shown texture follows the shift state: the upper-case text while upperCase
                // holds, the text as given otherwise. Back and shift use one drawable for both.
                content.texture = upperCase ? normalTexture : pressedTexture;
                super.addToScene();
            }

            @Override
            void onClick() {
                String login = GameActivity.getLogin();
                // The position is clamped again because the login may have changed since the
                // cursor was placed.
                layout.keyboardPanel.editPosition = Math.max(-1, layout.keyboardPanel.editPosition);
                layout.keyboardPanel.editPosition = Math.min(login.length() - 1, layout.keyboardPanel.editPosition);
                if (keyText == okLabel) {
                    layout.keyboardPanel.isOpen = false;
                    layout.nameField.needsLayout = true;
                } else if (keyText == backLabel) {
                    // Back deletes the character the cursor follows and moves left, so "abc|d" at
                    // 2 becomes "ab|d" at 1. Nothing happens at -1.
                    if (layout.keyboardPanel.editPosition > -1) {
                        int newPos = layout.keyboardPanel.editPosition;
                        login = login.substring(0, layout.keyboardPanel.editPosition) + login.substring(layout.keyboardPanel.editPosition + 1, login.length());
                        // The shortened login is written back under the "login" key.
                        SettingsStore.writeString("login", App.getContext(), login);
                        layout.keyboardPanel.editPosition = newPos - 1;
                    }
                } else if (keyText == shiftLabel) {
                    upperCase = !upperCase;
                } else {
                    // A character is inserted after the cursor only while the login has at most 15
                    // characters, so it grows to 16 at most. The early return also skips the
                    // needsLayout at the end.
                    if (login.length() > 15) return;
                    login = login.substring(0, layout.keyboardPanel.editPosition + 1) + (upperCase ? keyText.toUpperCase() : keyText) + login.substring(layout.keyboardPanel.editPosition + 1, login.length());
                    SettingsStore.writeString("login", App.getContext(), login);
                    layout.keyboardPanel.editPosition += 1;
                    upperCase = false;
                }
                Log.d("TMP", "keyBoard.editPosition=" + layout.keyboardPanel.editPosition);
                // Every branch that reaches here flags the name field so its text and bar are
                // rebuilt.
                layout.nameField.needsLayout = true;
            }

            @Override
            void layout() {
                if (pressedTexture == null) {
                    float[] sizes = new float[]{1};
                    if (keyText == backLabel)
                        pressedTexture = normalTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.back);
                    else if (keyText == shiftLabel)
                        pressedTexture = normalTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.up);
                    else {
                        // Both texts get the larger of their two texture sizes, so the key keeps
                        // the same glyph scale when shift toggles.
                        normalTexture = game.renderer.textures.new TextTexture(keyText.toUpperCase(), game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                        pressedTexture = game.renderer.textures.new TextTexture(keyText, game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                        int size = Math.max(((TextureManager.TextTexture) normalTexture).textureSize, ((TextureManager.TextTexture) pressedTexture).textureSize);
                        ((TextureManager.TextTexture) normalTexture).textureSize = ((TextureManager.TextTexture) pressedTexture).textureSize = size;
                    }
                    this.scale = sizes[0];
                    content.texture = pressedTexture;
                    content.color[2] = 0;
                }

                // Keys split the full width evenly within their row, and rows step down by 0.07
                // from y = 1. In the 10-key row 3, column 4 is 0.1 wide, centred at x 0.45 and y 1
                // - 0.035 - 0.21 = 0.755.
                width = 1f / keyRows.get(row).size();
                height = 0.07f;
                posX = width / 2 + width * column;
                posY = (1 - height / 2) - height * row;
                super.layout();
            }
        }
    }

    private class RatesFon extends Widget {

        RatesFon() {
            super(game.renderer, null);
            background.texture = null;
            background.color = selectedColor = new float[]{1f, 1f, 1f, 1f};
            hoverFrame = null;
            content = null;
        }

        @Override
        void onClick() {
        }

        @Override
        void layout() {
            if (background.texture == null) {
                // The background texture may be as large as the full shorter screen side.
                int size = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 1.0f);
                Log.d("TMP", "ratesfon maxSize=" + size);
                background.texture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.rates_fon);
                ((TextureManager.ResourceTexture) background.texture).maxSize = size;
            }
            if (game.renderer.aspectX > 1) {
                this.width = 0.5f;
            } else {
                this.width = 1f;
            }
            this.height = 0.5f;
            this.posX = 0.5f;
            // The vertical centre follows layout.currentRate: with height 0.5, rate 0 gives 0.75,
            // rate 1 gives 1.175 and the starting currentRate of 2 gives 1.6. Every other part of
            // the rates panel takes its position from this widget, so it must be laid out first,
            // as MenuLayout.update does.
            this.posY = 1 - this.height / 2 + this.height * 0.85f * layout.currentRate;
            super.layout();
        }
    }

    class NameLabel extends Widget {
        TextureManager.Texture labelTexture;

        NameLabel() {
            super(game.renderer, null);
            background = null;
            hoverFrame = null;
            sizeRatio[1] = 0.9f;
        }

        @Override
        void onClick() {
        }

        @Override
        void layout() {
            if (labelTexture == null) {
                float[] sizes = new float[]{0};
                labelTexture = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.enterName), game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                this.scale = sizes[0];
                content.texture = labelTexture;
                content.color[2] = 0;
            }

            width = layout.ratesFon.width * 0.3f;
            height = layout.ratesFon.height * 0.12f;
            posX = layout.ratesFon.posX - layout.ratesFon.width * 0.2f;
            posY = layout.ratesFon.posY - layout.ratesFon.height * 0.3f;
            super.layout();
        }
    }

    private class RatesFrame extends Widget {

        RatesFrame() {
            super(game.renderer, null);
            background.texture = null;
            background.color = selectedColor = new float[]{1f, 1f, 1f, 1f};
            hoverFrame = null;
            content = null;
        }

        @Override
        void onClick() {
        }

        @Override
        void layout() {
            if (background.texture == null) {
                int size = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 1.0f);
                Log.d("TMP", "ratesRamka maxSize=" + size);
                background.texture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.frame1);
                ((TextureManager.ResourceTexture) background.texture).maxSize = size;
            }
            // The table frame is 0.95 of the panel width and 0.7 of its height, centred 0.1 of the
            // height above the panel centre; LevelList derives its row count and row positions
            // from it.
            this.posX = layout.ratesFon.posX;
            this.posY = layout.ratesFon.posY + layout.ratesFon.height * 0.1f;
            this.width = layout.ratesFon.width * 0.95f;
            this.height = layout.ratesFon.height * 0.7f;
            super.layout();
        }
    }

    class RatesButton extends Widget {
        TextureManager.Texture labelTexture;

        RatesButton() {
            super(game.renderer, null);
            sizeRatio[1] = 0.9f;
        }

        @Override
        void onClick() {
            // Flips rateMode between 0 and 1, which layoutAll turns into the panel's slide;
            // closing the keyboard and flagging the field removes the cursor bar.
            layout.rateMode = (layout.rateMode + 1) % 2;
            layout.keyboardPanel.isOpen = false;
            layout.nameField.needsLayout = true;
        }

        @Override
        void layout() {
            if (labelTexture == null) {
                float[] sizes = new float[]{0};
                labelTexture = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.gameRates), game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                this.scale = sizes[0];
                content.texture = labelTexture;
            }
            this.width = layout.ratesFon.width * 0.6f;
            this.height = layout.ratesFon.height * 0.12f;
            this.posX = layout.ratesFon.posX;
            // The button sits 0.43 of the panel height below the panel centre, below the name row
            // at 0.3.
            this.posY = layout.ratesFon.posY - layout.ratesFon.height * 0.43f;
            super.layout();
        }

    }

    /**
     * Owns the rates panel's widgets. update lays them out in dependency order, with ratesFon
     * first because the others read its size and position. currentRate starts at 2 and targetRate
     * at 1, so the first layoutAll sees them differ and runs update.
     */
    private class MenuLayout {
        RatesFon ratesFon = new RatesFon();
        RatesFrame ratesFrame = new RatesFrame();
        RatesButton ratesButton = new RatesButton();
        NameLabel nameLabel = new NameLabel();
        LevelList levelList = new LevelList();
        NameField nameField = new NameField();
        KeyboardPanel keyboardPanel = new KeyboardPanel();
        float currentRate = 2;
        float targetRate = 1;
        float rateSpeed = 0.1f;
        int rateMode = 1;

        MenuLayout() {

        }

        void update() {
            ratesFon.layout();
            ratesFrame.layout();
            ratesButton.layout();
            nameLabel.layout();
            levelList.layoutItems();
            nameField.layout();
            keyboardPanel.refreshKeys();
        }

        void layoutAll() {
            // A new entry list replaces the whole table: the textures of every current row are
            // released and a new LevelList, which captures the new list, is laid out.
            if (levelList != null && levelRates != levelList.levels) {
                Log.d("TMP", "levelRates!=loadedLevelRates " + levelRates + "  " + levelList.levels);
                // The old rows' text and medal textures go with the old list.
                for (int a = 0; a < levelList.nameItems.size(); a++)
                    if (levelList.nameItems.valueAt(a).content.texture != null) levelList.nameItems.valueAt(a).content.texture.release();
                for (int a = 0; a < levelList.rateItems.size(); a++)
                    if (levelList.rateItems.valueAt(a).content.texture != null) levelList.rateItems.valueAt(a).content.texture.release();
                for (int a = 0; a < levelList.rateCountItems.size(); a++)
                    if (levelList.rateCountItems.valueAt(a).content.texture != null) levelList.rateCountItems.valueAt(a).content.texture.release();
                levelList = null;
            }
            if (levelList == null) {
                levelList = new LevelList();
                levelList.layoutItems();
            }

            // Moves the panel position one step toward the selected mode.
            targetRate = Math.abs(targetRate - rateMode) < rateSpeed ? rateMode : (rateMode > targetRate ? targetRate + rateSpeed : targetRate - rateSpeed);
            // targetRate moves 0.1 per call and snaps once within 0.1, so going from 1 to 0 takes
            // ten calls; each change relays out the whole panel.
            if (currentRate != targetRate) {
                currentRate = targetRate;
                update();
            }
            // Queue order is panel background, frame, button, label, table rows, name field and
            // then keys, so the keys are queued last.
            ratesFon.addToScene();
            ratesFrame.addToScene();
            ratesButton.addToScene();
            nameLabel.addToScene();
            levelList.updateScroll();

            nameField.addToScene();
            keyboardPanel.drawKeys();
        }
    }

    private class StartButton extends Widget {
        float pulseRate = 500;
        float pulsePeriod = 500;

        private StartButton(final GameRenderer re) {
            super(re, null);
            background.texture = game.renderer.button0Fon;
            hoverFrame.texture = game.renderer.button0Decor;
        }

        @Override
        void addToScene() {
            // Laid out on every draw so the size pulse follows the clock.
            layout();
            super.addToScene();
        }

        @Override
        void onClick() {
            // Stops the level scroller's momentum before switching to the play screen.
            levelsPanel.scroller.scrollVelocity = 0;
            game.setState(game.playScreen);
            Log.d("TMP", "StartButton click");
        }

        @Override
        void layout() {
            if (textTexture == null) {
                float[] sizes = new float[]{0};
                textTexture = scene.textures.new TextTexture(App.getContext().getString(AppResources.Strings.startButton), game.renderer.fontSize * 2, Color.WHITE, sizes, game.renderer.fontSize * 2);
                this.scale = sizes[0];
                content.texture = textTexture;
            }
            if (scene.aspectX > 1) {
                posX = 0.5f;
                posY = 0.4f;
                // Width and height oscillate in phase with a period of 500 * 2π, about 3142 ms:
                // landscape 0.2 ± 0.02, portrait width 0.5 ± 0.03 and height 0.1 ± 0.01. The
                // modulo keeps the sine argument below 2π without changing the result.
                width = (float) (0.2f + Math.sin((System.currentTimeMillis() % (pulseRate * 2 * Math.PI)) / pulseRate) * 0.02);
                height = (float) (0.2f + Math.sin((System.currentTimeMillis() % (pulsePeriod * 2 * Math.PI)) / pulsePeriod) * 0.02);
            } else {
                posX = 0.5f;
                posY = 0.4f;
                width = (float) (0.5 + Math.sin((System.currentTimeMillis() % (pulseRate * 2 * Math.PI)) / pulseRate) * 0.03);
                height = (float) (0.1f + Math.sin((System.currentTimeMillis() % (pulsePeriod * 2 * Math.PI)) / pulsePeriod) * 0.01);
            }
            super.layout();
        }

        TextureManager.Texture textTexture;
    }

    private class SettingsButton extends Widget {

        private SettingsButton(GameRenderer re) {
            super(re, null);
        }

        @Override
        void onClick() {
            Log.d("TMP", "SettingsButton click");
            // Switches the game to its settings screen.
            game.setState(game.settingsScreen);
        }

        @Override
        void layout() {
            if (content.texture == null) {
                int size = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 0.2f);
                Log.d("TMP", "settingsMessage maxSize=" + size);
                content.texture = scene.textures.new ResourceTexture(AppResources.Drawables.settings);
                ((TextureManager.ResourceTexture) content.texture).maxSize = size;
            }
            // The leftmost top button: centred at 0.06 with width 0.12 in landscape, and at 0.075
            // with width 0.15 in portrait, so its left edge is at 0 either way.
            if (scene.aspectX > 1) {
                this.posX = 0.06f;
                this.posY = 0.1f;
                this.width = 0.12f;
                this.height = 0.2f;
            } else {
                this.posX = 0.075f;
                this.posY = 0.045f;
                this.width = 0.15f;
                this.height = 0.09f;
            }
            super.layout();
        }
    }

    private class ScoreButton extends Widget {
        String lastText;
        private TextureManager.Texture scoreTexture;
        private String scoreText;

        private ScoreButton() {
            super(game.renderer, null);
            // The background colour has alpha 0.5, and selection uses the same array.
            background.color = selectedColor = new float[]{1f, 1f, 1f, 0.5f};
        }

        @Override
        void addToScene() {
            if (lastText != null && !lastText.equals(scoreText)) {
                layout();
            }
            super.addToScene();
        }

        @Override
        void onClick() {
            Log.d("TMP", "StartButton click");
        }

        @Override
        void layout() {
            // The total score is read on every layout, but a new texture is built and the old one
            // released only when its text differs from the one already shown.
            lastText = App.getMainActivity().getScoreAllLevels() + "";
            if (!lastText.equals(scoreText)) {
                if (scoreTexture != null) scoreTexture.release();
                float[] sizes = new float[]{0};
                scoreTexture = game.renderer.textures.new TextTexture(lastText, game.renderer.fontSize * 2, Color.WHITE, sizes, game.renderer.fontSize * 2);
                this.scale = sizes[0];
                content.texture = scoreTexture;
                scoreText = lastText;
            }
            // The right-hand top button: 0.88 + 0.12 in landscape and 0.85 + 0.15 in portrait put
            // its right edge at 1.
            if (game.renderer.aspectX > 1) {
                posX = 0.88f;
                posY = 0.1f;
                this.width = 0.24f;
                this.height = 0.2f;
            } else {
                posX = 0.85f;
                posY = 0.045f;
                this.width = 0.3f;
                this.height = 0.09f;
            }

            super.layout();
        }

    }


    /**
     * Slides between two pages (currentPage 0 or 1, toggled by clicking the label) and holds the
     * level scroller. panelOffset trails currentPage in steps of panelSpeed, and all panel widgets
     * place themselves from it.
     */
    private class LevelsPanel {
        float panelOffset, panelRate;
        boolean dirty = false;
        LevelLabel label;
        float panelSpeed = 0.1f;
        int currentPage = 0;
        private LevelScroller scroller;

        LevelsPanel(GameRenderer re) {
            label = new LevelLabel(re);
            // The label goes into the screen's items, so it gets selection, clicks and drawing
            // from there.
            items.add(label);
            scroller = new LevelScroller(re);
        }

        /**
         * Lays out rather than draws: the scroller buttons and the label. The scroller's frame and
         * buttons are queued in updateScroll, and the label through items.
         */
        void addToScene() {
            scroller.layoutButtons();
            label.layout();
        }

        /**
         * Called from MenuScreen.onUpdate. It runs a relayout requested by resetLevelItem, steps
         * panelRate 0.1 toward currentPage (snapping within 0.1) and relays out when it moved,
         * then updates and queues the scroller.
         */
        void onClick() {
            if (dirty) {
                addToScene();
                dirty = false;
            }
            panelRate = Math.abs(panelRate - currentPage) < panelSpeed ? currentPage : (currentPage > panelRate ? panelRate + panelSpeed : panelRate - panelSpeed);
            if (panelOffset != panelRate) {
                panelOffset = panelRate;
                addToScene();
            }
            scroller.updateScroll();
        }

        class LevelLabel extends Widget {
            TextureManager.Texture labelTexture;

            LevelLabel(final GameRenderer re) {
                super(re, null);
            }

            @Override
            void addToScene() {
                super.addToScene();
            }

            @Override
            void onClick() {
                // Toggles between page 0 and page 1; the slide itself happens in onClick of the
                // panel.
                currentPage = (currentPage + 1) % 2;
            }

            @Override
            void layout() {
                if (labelTexture == null) {
                    float[] sizes = new float[]{0};
                    labelTexture = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.level), game.renderer.fontSize * 2, Color.WHITE, sizes, game.renderer.fontSize * 2);
                    this.scale = sizes[0];
                    content.texture = labelTexture;

                }
                if (game.renderer.aspectX > 1) {
                    this.width = 0.20f;
                    this.height = 0.14f;
                    posX = 0.5f;
                    // In landscape the frame slides up by its own height: on page 0 it spans -0.17
                    // .. 0 and the label 0 .. 0.14, and on page 1 the frame spans 0 .. 0.17 with
                    // the label sitting on it at 0.17 .. 0.31.
                    posY = height / 2 + panelOffset * scroller.scrollFrame.height;
                } else {
                    posX = 0.5f;
                    posY = 0.045f + 0.18f * panelOffset;
                    this.width = 0.4f;
                    this.height = 0.09f;
                }
                super.layout();
            }
        }

        /**
         * A horizontal strip of level buttons centred on scroll. maxLevel is refreshed from
         * GameActivity.getLevelId() on each layoutButtons and bounds scrolling; buttons above it
         * show the lock drawable.
         */
        private class LevelScroller {
            ScrollFrame scrollFrame;
            Long dragTime;
            float[] dragAnchor;
            int maxLevel = 0;
            float scroll = -1;
            float scrollTarget = 0;
            float scrollVelocity = 0;
            float scrollLimit = 5;
            float scrollStep = 0.03f;
            SparseArray<LevelButton> buttons = new SparseArray<>();
            /**
             * One lock texture is shared by every locked button, so it is never released along
             * with them.
             */
            TextureManager.ResourceTexture lockTexture;

            LevelScroller(GameRenderer re) {
                scrollFrame = new ScrollFrame(re);
                // The strip opens on GameActivity.getLevelId(), the same value layoutButtons takes
                // as maxLevel.
                this.scroll = this.scrollTarget = GameActivity.getLevelId();
                Log.i("TMP", "MyScrollable scrollNew=" + this.scrollTarget);
            }

            void layoutButtons() {
                Log.i("TMP", "MyScrollable init scrollNew=" + this.scrollTarget);
                Log.i("TMP", "MyScrollable init scroll=" + this.scroll);
                Log.i("TMP", "MyScrollable init scrollSpeed=" + this.scrollVelocity);
                scrollFrame.layout();
                maxLevel = GameActivity.getLevelId();
                // Without a drag in progress, the scroll drifts toward the nearest whole level.
                if (dragAnchor == null) {
                    if (Math.abs(scrollVelocity) < scrollStep && !(Math.abs(scroll % 1) < 0.5f)) {
                        // At rest, scroll 3.7 gives (1 - 0.7) * 0.03 = 0.009 toward 4, and scroll
                        // 3.3 gives -0.009 toward 3; a velocity of at least 0.03 loses 0.03 per
                        // call instead.
                        this.scrollVelocity = (1 - Math.abs(scroll % 1)) * scrollStep;
                    } else if (Math.abs(scrollVelocity) < scrollStep && Math.abs(scroll % 1) < 0.5f) {
                        this.scrollVelocity = -Math.abs(scroll % 1) * scrollStep;
                    } else {
                        this.scrollVelocity = scrollVelocity > 0 ? scrollVelocity - scrollStep : scrollVelocity + scrollStep;
                    }

                    scrollBy(scrollVelocity);
                }
                // Buttons exist from scroll - 3 to scroll + 3, but never more than two past
                // maxLevel: scroll 5 with maxLevel 6 keeps keys 2 to 8, of which 7 and 8 are
                // locked.
                int visibleFrom = (int) (Math.max(0, scroll - 3));
                int visibleTo = (int) (Math.min(maxLevel + 2, scroll + 3));
                for (int a = buttons.size() - 1; a >= 0; a--) {
                    if (buttons.keyAt(a) < visibleFrom || buttons.keyAt(a) > visibleTo) {
                        int key = buttons.keyAt(a);
                        // Only buttons at or below maxLevel release their texture on leaving,
                        // because locked ones hold the shared lockTexture.
                        if (key <= maxLevel)
                            buttons.get(key).content.texture.release();
                        buttons.remove(key);
                    }
                }
                for (int a = visibleFrom; a <= visibleTo; a++) {
                    if (buttons.get(a) == null) {
                        buttons.put(a, new LevelButton(game.renderer, a));
                    }
                }
                for (int a = 0; a < buttons.size(); a++) {
                    LevelButton b = buttons.valueAt(a);
                    b.layout();
                }
                Log.i("TMP", "MyScrollable init end scrollNew=" + this.scrollTarget);
                Log.i("TMP", "MyScrollable init end scroll=" + this.scroll);
            }


            void scrollBy(float xf) {
                // The position is clamped to 0 .. maxLevel. currentLevel is taken from
                // scroll rounded, which is updated separately in updateScroll.
                scroller.scrollTarget = Math.min(Math.max(0, scroller.scrollTarget + xf), scroller.maxLevel);
                int levelN = Math.round(this.scroll);
                // Written only when it changes; scroll 4.6 rounds to level 5.
                if (App.getMainActivity().currentLevel != levelN) {
                    App.getMainActivity().currentLevel = levelN;
                }

            }

            void updateScroll() {

                if (scroll != scrollTarget || scrollVelocity != 0 || Math.abs(((scroll + 0.5f) % 1) - 0.5f) > 0.05f) {
                    // Once velocity is under 0.01 and scroll is within 0.05 of a whole level, both
                    // positions snap to the rounded target and motion stops, so later calls skip
                    // the relayout.
                    if (Math.abs(scrollVelocity) < 0.01 && Math.abs(((scroll + 0.5f) % 1) - 0.5f) < 0.05f) {
                        this.scrollVelocity = 0;
                        this.scroll = this.scrollTarget = Math.round(scrollTarget);
                        Log.d("TMP", "fix");
                    }
                    // Out-of-range positions are neither copied to scroll nor laid out.
                    if (scrollTarget >= 0 && scrollTarget <= maxLevel) {
                        this.scroll = this.scrollTarget;
                        layoutButtons();
                    }
                }
                // The frame and buttons are queued on every call.
                scrollFrame.addToScene();
                for (int a = 0; a < buttons.size(); a++) {
                    LevelButton b = buttons.valueAt(a);
                    b.addToScene();
                }
            }

            class ScrollFrame extends Widget {
                ScrollFrame(final GameRenderer re) {
                    super(re, null);
                    background.color = new float[]{1f, 1f, 1f, 1f};
                    hoverFrame = null;
                    content = null;
                }

                @Override
                void onClick() {
                }

                TextureManager.ResourceTexture frameTexture;

                @Override
                void layout() {
                    if (frameTexture == null) {
                        frameTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.frame2);
                        background.texture = frameTexture;
                        int size = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 0.9f);
                        Log.d("TMP", "frame1 maxSize=" + size);
                        frameTexture.maxSize = size;
                    }

                    if (game.renderer.aspectX > 1) {
                        width = 0.5f;
                        height = 0.17f;
                        posX = 0.5f;
                        // The frame takes the same y as the level buttons; in portrait its centre
                        // is -0.045 on page 0 and 0.135 on page 1.
                        posY = -height / 2 + panelOffset * height;
                    } else {
                        posX = 0.5f;
                        posY = panelOffset * 0.18f + -0.045f;
                        width = 0.8f;
                        height = 0.09f;
                    }
                    super.layout();
                }
            }

            class LevelButton extends Widget {
                TextureManager.Texture labelTexture;
                int index;

                LevelButton(GameRenderer re, int index) {
                    super(re, null);
                    this.index = index;
                    background.texture = re.textures.new ResourceTexture(AppResources.Drawables.levels_separator);
                    hoverFrame = null;
                    selectedColor = new float[]{1f, 1f, 1f, 1f};
                    background.color = selectedColor;

                }

                @Override
                void onClick() {
                    // Sets the scroller's target directly, without clamping; updateScroll's range
                    // check leaves scroll where it was for an index above maxLevel.
                    scrollTarget = index;
                    Log.d("TMP", "Click " + (index + 1));
                }

                @Override
                void layout() {
                    if (labelTexture == null) {
                        float[] sizes = new float[]{1};
                        // Buttons above maxLevel show the shared lock drawable, capped at 15% of
                        // the shorter screen side.
                        if (index > maxLevel) {
                            if (index <= Integer.MAX_VALUE) {
                                if (scroller.lockTexture == null) {
                                    scroller.lockTexture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.zamok);
                                    int size = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 0.15f);
                                    Log.d("TMP", "closedLevel maxSize=" + size);
                                    scroller.lockTexture.maxSize = size;
                                }
                                labelTexture = scroller.lockTexture;
                            }
                        } else labelTexture = game.renderer.textures.new TextTexture(this.index + 1 + "", game.renderer.fontSize, Color.WHITE, sizes, game.renderer.fontSize);
                        this.scale = sizes[0];
                        content.texture = labelTexture;
                    }

                    // Buttons fade out with their distance from the current level.
                    selectedColor[3] = content.color[3] = 1 - Math.abs(index - scroller.scroll) / 2.2f;
                    // Each layout reads the level's stored bonus count and score under keys built
                    // from the zero-based index, so the button labelled 5 reads "level_4". With
                    // the alpha formula above, a distance of 1 gives about 0.55.
                    int levelBonusesCount = SettingsStore.readInt("bonusesCount_" + index, App.getContext());
                    int score = SettingsStore.readInt("level_" + index, App.getContext());
                    // Levels at or above maxLevel stay white. Otherwise the colour runs from red
                    // to green as score / bonus count goes from 0.5 to about 0.83: 0.5 gives
                    // progress 0 and (1, 0, 0), while 0.8 gives 0.9 and (0.1, 0.9, 0). A zero
                    // bonus count leaves the colour as it was.
                    if (index >= maxLevel) {
                        content.color[0] = 1;
                        content.color[1] = 1;
                        content.color[2] = 1;
                    } else if (levelBonusesCount != 0) {
                        float progress = (score * 1f / levelBonusesCount - 0.5f) * 3;
                        content.color[0] = 1 - progress;
                        content.color[1] = progress;
                        content.color[2] = 0;
                    }

                    // Landscape buttons are a fifth of the frame width, so five fit across it, and
                    // x moves one width per level away from the centre at 0.5.
                    if (game.renderer.aspectX > 1) {
                        this.width = scroller.scrollFrame.width / 5;
                        this.height = scroller.scrollFrame.height;
                        posX = 0.5f + (index - scroller.scroll) * width;
                        posY = -height / 2 + panelOffset * height;
                    } else {
                        this.width = 0.15f;
                        this.height = 0.09f;
                        posX = 0.5f + (index - scroller.scroll) * width;
                        posY = panelOffset * 0.18f + -0.045f;
                    }
                    super.layout();

                }
            }
        }

    }

}
