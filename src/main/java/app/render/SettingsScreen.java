/*
 * Builds and runs the settings screen as a set of widgets: a backdrop, frame, version text, close
 * button, a volume bar and, when the activity reports control types, one row per type with a label
 * and an on/off button. layout() positions every widget as a fraction of the rates backdrop, and
 * onUpdate() adds them to the scene each frame. Touches arrive through onSelect and onClick: they
 * set the music stream volume, store the chosen control type and relay out the affected widgets.
 * Closing, by the button or by back, sets the owner's state to its menu screen.
 */
package app.render;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;

import app.render.GameActivity.ControlType;
import app.render.TextureManager.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SettingsScreen extends Screen {


    /**
     * Supplies the renderer used by every widget and receives the state change on back.
     */
    private InputQueue owner;

    private RatesBackground ratesBackground;
    private VersionLabel versionLabel;
    private FrameBackground frameBackground;
    private CloseButton closeButton;
    private VolumeSection volumeSection;
    /**
     * Stays null when the activity returns no control types or an empty map, so every use below
     * checks for null first.
     */
    ControlPanel controlPanel;

    SettingsScreen(InputQueue owner) {
        this.owner = owner;
        ratesBackground = new RatesBackground();
        versionLabel = new VersionLabel();
        frameBackground = new FrameBackground();
        closeButton = new CloseButton();
        volumeSection = new VolumeSection();

        // Rows are added in the map's iteration order, and a HashMap does not promise any
        // particular order, so the row order on screen follows it and nothing else.
        HashMap<String, ControlType> controlTypes = App.getMainActivity().getControlTypes();
        if (controlTypes != null)
        for (Map.Entry<String, ControlType> entry:controlTypes.entrySet())
        {
            // Built lazily on the first entry, so an empty map leaves the panel null just as a
            // null map does.
            if (controlPanel == null) controlPanel = new ControlPanel();
            // The label and the button for one entry are added together, so they share an index in
            // their lists, which layout uses to put both on the same row.
            controlPanel.labels.add(controlPanel.new ControlTypeLabel(entry.getKey(), entry.getValue()));
            controlPanel.buttons.add(controlPanel.new ControlTypeButton(entry.getValue()));
        }
    }

    @Override
    void onStart() {

    }

    @Override
    void onStop() {

    }

    @Override
    void onEnter() {
        Log.i("TMP", "nextFragment= Settings");
        // Records the screen name "Settings" with the activity's analytics object each time the
        // screen is entered.
        App.getMainActivity().getMyAnalitics().logScreen("Settings");
    }

    @Override
    void onBack() {
        // Back always returns to the owner's menu.
        owner.setState(owner.menuScreen);
    }

    @Override
    void onDeselectAll() {
        closeButton.setSelected(false);
    }

    @Override
    void onSelect(float posX, float posY) {
        // The selected state tracks whether the current touch is over the close button, and
        // onDeselectAll clears it again.
        closeButton.setSelected(closeButton.containsPoint(posX, posY));
        // Only touches close to the volume bar change the volume
        if (Math.abs(posY - volumeSection.background.posY) < 2 * volumeSection.background.height)
            volumeSection.slider.setVolumeFromTouch(posX, posY);
        // Tapping a type's label selects it in the same way as tapping its button.
        if (controlPanel != null)
            for (ControlPanel.ControlTypeLabel label : controlPanel.labels)
                if (label.containsPoint(posX, posY))
                {
                    App.getMainActivity().controlType = label.controlType;
                    // The enum name is stored under the "controlType" key so that the choice can
                    // be read back as a string.
                    SettingsStore.writeString("controlType", App.getContext(), label.controlType.name());
                    // Relayout is needed because each button picks its on or off texture inside
                    // layout, not when it is drawn.
                    controlPanel.layout();
                }
        if (controlPanel != null)
            for (ControlPanel.ControlTypeButton button : controlPanel.buttons)
                if (button.containsPoint(posX, posY))
                {
                    App.getMainActivity().controlType = button.controlType;
                    SettingsStore.writeString("controlType", App.getContext(), button.controlType.name());
                    controlPanel.layout();
                }
    }

    @Override
    void onClick(float posX, float posY) {
        // Only the close button reacts to a click; the volume and the control type are changed in
        // onSelect.
        if (closeButton.containsPoint(posX, posY))
            closeButton.onClick();
    }

    @Override
    void onMove(float posX, float posY, long time) {

    }

    @Override
    void onUpdate() {
        ratesBackground.addToScene();
        versionLabel.addToScene();
        frameBackground.addToScene();
        closeButton.addToScene();
        // refresh both re-lays the volume widgets when the system volume has changed and adds them
        // to the scene.
        volumeSection.refresh();
        if (controlPanel != null) controlPanel.addToScene();
    }

    @Override
    void layout() {
        // Must run first: the close button, the volume widgets and the control rows all read the
        // rates backdrop's position and size, and in the second branch the version label reads its
        // posY too.
        ratesBackground.layout();
        versionLabel.layout();
        frameBackground.layout();
        closeButton.layout();
        volumeSection.layoutAll();
        if (controlPanel != null) controlPanel.layout();
    }

    private class RatesBackground extends Widget {

        RatesBackground() {
            super(owner.renderer, null);
            background.texture = owner.renderer.textures.new ResourceTexture(AppResources.Drawables.rates_fon);
            defaultColor = new float[]{1, 1, 1, 1};
            background.color = defaultColor;
            hoverFrame = null;
            content = null;
        }

        @Override
        void layout() {

            // When aspectX is above 1 the backdrop is centred at half width and full height;
            // otherwise it spans the full width at half height, centred at y 0.4.
            if (owner.renderer.aspectX > 1) {

                posX = 0.5f;
                posY = 0.5f;
                width = 0.5f;
                height = 1;

            } else {

                posX = 0.5f;
                posY = 0.4f;
                width = 1;
                height = 0.5f;
            }
            super.layout();
        }

        @Override
        void onClick() {

        }

    }

    private class VersionLabel extends Widget {

        Texture texture;

        private VersionLabel() {
            super(owner.renderer, null);
            background = null;
            hoverFrame = null;
            sizeRatio[0] = 1;
            sizeRatio[1] = 1;
        }

        @Override
        void layout() {

            // The text texture is built once, on the first layout, and kept for later calls;
            // TextTexture writes the scale it used into the one-element array.
            if (texture == null) {
                float[] scale = new float[]{0};
                String text;

                try {
                    text = App.getContext().getString(AppResources.Strings.version) + ":  "
                            + App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionName;
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure while reading the package version leaves the label with empty
                    // text instead of ending the layout.
                    text = "";
                }

                texture = owner.renderer.textures.new TextTexture(text, owner.renderer.fontSize * 2, Color.YELLOW, scale, owner.renderer.fontSize * 2);
                this.scale = scale[0];
                content.texture = texture;
            }

            if (owner.renderer.aspectX > 1) {

                width = 0.25f;
                height = 0.1f;
                posX = 0.5f;
                // With height 0.1 this gives posY 0.07.
                posY = height * 0.7f;

            } else {

                width = 0.5f;
                height = 0.07f;
                posX = 0.5f;
                // Lines the label's edge up with the backdrop's edge. For example, backdrop posY
                // 0.4 and height 0.5 with a label height of 0.07 give 0.4 - 0.25 + 0.035 = 0.185.
                posY = ratesBackground.posY - ratesBackground.height / 2 + height / 2;
            }
            super.layout();
        }

        @Override
        void onClick() {

        }

    }

    private class FrameBackground extends Widget {

        FrameBackground() {
            super(owner.renderer, null);
            background.texture = owner.renderer.textures.new ResourceTexture(AppResources.Drawables.frame1);
            defaultColor = new float[]{1, 1, 1, 1};
            background.color = defaultColor;
            hoverFrame = null;
            content = null;
        }

        @Override
        void layout() {

            // Uses the same aspectX test as the rates backdrop, but the frame is a little smaller:
            // 0.45 by 0.7, or 0.9 by 0.35.
            if (owner.renderer.aspectX > 1) {

                posX = 0.5f;
                posY = 0.5f;
                width = 0.45f;
                height = 0.7f;

            } else {

                posX = 0.5f;
                posY = 0.4f;
                width = 0.9f;
                height = 0.35f;
            }
            super.layout();
        }

        @Override
        void onClick() {

        }

    }

    private class CloseButton extends Widget {

        Texture texture;

        private CloseButton() {
            super(owner.renderer, null);
        }

        @Override
        void layout() {

            if (texture == null) {
                float[] scale = new float[]{0};
                texture = owner.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.Close), owner.renderer.fontSize * 2, Color.WHITE, scale, owner.renderer.fontSize * 2);
                this.scale = scale[0];
                content.texture = texture;
            }

            if (owner.renderer.aspectX > 1) {

                width = ratesBackground.width * 0.5f;
                this.height = ratesBackground.height * 0.15f;
                posX = 0.5f;
                // Near the backdrop's edge: with backdrop posY 0.5 and height 1 this gives 0.92,
                // and the button is 0.15 high.
                posY = ratesBackground.posY + ratesBackground.height * 0.42f;

            } else {

                width = ratesBackground.width * 0.5f;
                this.height = ratesBackground.height * 0.15f;
                posX = 0.5f;
                posY = ratesBackground.posY + ratesBackground.height * 0.42f;

            }
            super.layout();
        }

        @Override
        void onClick() {
            SettingsScreen.this.onBack();
        }

    }

    private class VolumeSection {

        VolumeTitle titleLabel = new VolumeTitle();
        VolumeBackground background = new VolumeBackground();
        VolumeSlider slider = new VolumeSlider();

        /**
         * The system volume value that the slider was last laid out with. It starts at 0, so the
         * first refresh lays out again whenever the system volume is not 0.
         */
        float volume;

        VolumeSection() {
        }

        void layoutAll() {
            titleLabel.layout();
            background.layout();
            slider.layout();
        }

        void refresh() {
            // Compares the cached value with the current system volume, so a volume changed from
            // outside this screen also resizes the bar.
            if (App.getMainActivity().getSound().getSystemVolume() != volume) layoutAll();
            titleLabel.addToScene();
            background.addToScene();
            slider.addToScene();
        }

        private class VolumeTitle extends Widget {

            Texture texture;

            private VolumeTitle() {
                super(owner.renderer, null);
                background = null;
                hoverFrame = null;
                sizeRatio[0] = 1;
                sizeRatio[1] = 1;
            }

            @Override
            void layout() {

                if (texture == null) {
                    float[] scale = new float[]{0};
                    texture = owner.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.volume), owner.renderer.fontSize * 2, Color.WHITE, scale, owner.renderer.fontSize * 2);
                    this.scale = scale[0];
                    content.texture = texture;
                }

                width = ratesBackground.width * 0.3f;
                height = ratesBackground.height * 0.15f;
                posX = 0.5f - ratesBackground.width * 0.25f;
                // Sits just above the volume bar, whose posY uses the factor 0.28, while the title
                // is offset to the left of centre.
                posY = ratesBackground.posY - ratesBackground.height * 0.25f;

                super.layout();
            }

            @Override
            void onClick() {

            }

        }

        private class VolumeBackground extends Widget {

            VolumeBackground() {
                super(owner.renderer, null);
                background.texture = owner.renderer.textures.new ResourceTexture(AppResources.Drawables.button_0_fon);
                defaultColor = new float[]{1, 1, 1, 1};
                background.color = defaultColor;
                hoverFrame = null;
                content = null;
            }

            @Override
            void layout() {

                width = ratesBackground.width * 0.45f;
                height = ratesBackground.height * 0.03f;
                // With a backdrop width of 0.5 the bar is 0.225 wide, centred at x 0.6.
                posX = 0.5f + ratesBackground.width * 0.2f;
                posY = ratesBackground.posY - ratesBackground.height * 0.28f;

                super.layout();
            }

            @Override
            void onClick() {

            }

        }

        private class VolumeSlider extends Widget {

            VolumeSlider() {
                super(owner.renderer, null);
                background.texture = owner.renderer.textures.new ResourceTexture(AppResources.Drawables.button_0_fon);
                defaultColor = new float[]{0, 1, 0, 1};
                background.color = defaultColor;
                hoverFrame = null;
                content = null;
            }

            // Maps the touch position along the volume bar to the music stream volume
            void setVolumeFromTouch(float x, float y)
            {
                // Turns the touch into a fraction along the bar, clamped to 0 to 1. For a bar
                // centred at 0.6 with width 0.225, x = 0.6 gives 0.5 and x = 0.4875 gives 0.
                float pos = Math.min(1, Math.max(0, (x - VolumeSection.this.background.posX) / VolumeSection.this.background.width + 0.5f));
                AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                // The fraction is scaled by the stream's maximum and truncated; with a maximum of
                // 15, 0.5 gives 7. The flags argument of 0 asks for no extra behaviour.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(pos * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                // The cached system volume is read again before layout() so that the slider picks
                // up the value just set.
                SoundManager.readSystemVolume();
                // Calling layout also updates the section's volume cache, so the next refresh does
                // not lay the widgets out again without need.
                layout();
            }

            @Override
            void layout() {

                // The value is treated as a fraction from 0 to 1 of the bar that the slider fills.
                volume = App.getMainActivity().getSound().getSystemVolume();

                width = VolumeSection.this.background.width * volume;
                height = VolumeSection.this.background.height;
                // Moves the centre left by half of the unfilled width so that the slider's left
                // edge stays on the bar's left edge. For a bar at 0.6 with width 0.225 and volume
                // 0.5, the width is 0.1125 and posX 0.54375, and both left edges are at 0.4875.
                posX = VolumeSection.this.background.posX - VolumeSection.this.background.width*0.5f*(1 - volume);
                posY = VolumeSection.this.background.posY;

                super.layout();
            }

            @Override
            void onClick() {

            }

        }
    }

    public class ControlPanel
    {
        ArrayList<ControlTypeLabel> labels = new ArrayList<>();
        ArrayList<ControlTypeButton> buttons = new ArrayList<>();
        /**
         * The two textures are shared by every button, and a button only points its content at one
         * of them.
         */
        Texture offTexture = owner.renderer.textures.new ResourceTexture(AppResources.Drawables.off);
        Texture onTexture = owner.renderer.textures.new ResourceTexture(AppResources.Drawables.on);

        /**
         * Field initialisers run in order, so both textures already exist by the time the title
         * and any buttons are built.
         */
        ControlTypeTitle title = new ControlTypeTitle();

        /**
         * Places the title and every row; it is called again after each control-type change so
         * that the buttons switch textures.
         */
        void layout()
        {
            title.layout();
            for (ControlTypeLabel label : labels) label.layout();
            for (ControlTypeButton button : buttons) button.layout();
        }

        /**
         * Called every frame from onUpdate to draw the panel.
         */
        void addToScene()
        {
            title.addToScene();
            for (ControlTypeLabel label : labels) label.addToScene();
            for (ControlTypeButton button : buttons) button.addToScene();
        }

        class ControlTypeLabel extends Widget
        {
            Texture texture;
            String key;
            ControlType controlType;

            ControlTypeLabel(String key, ControlType controlType) {
                super(owner.renderer, null);
                this.key = key;
                this.controlType = controlType;
                background = null;
                hoverFrame = null;
                sizeRatio[0] = 1;
                sizeRatio[1] = 1;
            }

            @Override
            void onClick() {

            }

            @Override
            void layout() {
                if (texture == null)
                {
                    float[] scale = new float[]{0};
                    texture = owner.renderer.textures.new TextTexture(key, owner.renderer.fontSize*2, Color.WHITE, scale, owner.renderer.fontSize*2);
                    this.scale = scale[0];
                    content.texture = texture;
                }
                width = ratesBackground.width*0.3f;
                height = ratesBackground.height*0.1f;
                posX = 0.5f + ratesBackground.width * 0.25f;
                // Each row moves one row height from the first, with indexOf giving the position
                // in the list; the label sits right of centre in its row.
                posY = ratesBackground.posY - ratesBackground.height * 0.1f + height * labels.indexOf(this);
                super.layout();
            }
        }

        class ControlTypeButton extends Widget
        {
            ControlType controlType;

            ControlTypeButton(ControlType controlType) {
                // Starts with the off texture, and layout replaces it once the current type is
                // compared.
                super(owner.renderer, offTexture);
                this.controlType = controlType;
                background = null;
                hoverFrame = null;
                sizeRatio[0] = 1;
                sizeRatio[1] = 1;
            }

            @Override
            void onClick() {

            }

            @Override
            void layout() {
                // Only the button whose type equals the activity's current controlType shows the
                // on texture.
                content.texture = controlType == App.getMainActivity().controlType? onTexture:offTexture;
                width = ratesBackground.width*0.15f;
                height = ratesBackground.height*0.1f;
                posX = 0.5f;
                // Uses the same row formula as the labels, so a button at index i lines up with
                // label i, at the centre between the label and the title.
                posY = ratesBackground.posY - ratesBackground.height*0.1f + height * buttons.indexOf(this);
                super.layout();
            }
        }

        private class ControlTypeTitle extends Widget {

            Texture texture;

            private ControlTypeTitle() {
                super(owner.renderer, null);
                background = null;
                hoverFrame = null;
                sizeRatio[0] = 1;
                sizeRatio[1] = 1;
            }

            @Override
            void layout() {

                if (texture == null) {
                    float[] scale = new float[]{0};
                    texture = owner.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.controlType),
                            owner.renderer.fontSize * 2, Color.WHITE, scale, owner.renderer.fontSize * 2);
                    this.scale = scale[0];
                    content.texture = texture;
                }

                width = ratesBackground.width * 0.3f;
                height = ratesBackground.height * 0.15f;
                // The title sits left of centre, opposite the labels, with the buttons between
                // them.
                posX = 0.5f - ratesBackground.width * 0.25f;
                // Centres the title against the rows. For example, with 3 rows it sits one row
                // height (times (3-1)/2) below the first row; the title's own height (0.15) is
                // taller than a row (0.1).
                posY = ratesBackground.posY - ratesBackground.height * 0.1f + ratesBackground.height * 0.1f * (labels.size()-1)/2;

                super.layout();
            }

            @Override
            void onClick() {

            }

        }
    }
}
