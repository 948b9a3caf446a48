/*
 * Draws the play screen each frame from three sources. Score fields and control buttons are
 * fetched from the main activity once, at construction, and a list of sprites is held here.
 * Control buttons fire from onMove as the pointer passes over them, and only in the two button
 * control modes; taps go to the sprites. Back returns to the menu.
 */
package app.render;

import android.util.Log;

import java.util.ArrayList;

class PlayFragment extends Screen {

    private InputQueue sceneManager;

    /**
     * Starts empty; every sprite added here gets its matrix updated, is drawn and receives taps.
     */
    ArrayList<Sprite> components = new ArrayList<>();

    /**
     * Typed as Object and cast to Widget lists in the loops, so a non-Widget element throws
     * ClassCastException there. A null list is skipped everywhere.
     */
    ArrayList<Object> scoreFields;
    ArrayList<Object> controlButtons;

    PlayFragment(InputQueue sceneManager) {
        this.sceneManager = sceneManager;
        scoreFields = App.getMainActivity().getScoreFieldsForPlay();
        controlButtons = App.getMainActivity().getControlButtons();
    }

    @Override
    void onEnter() {
        Log.i("TMP","nextFragment= Play");
        App.getMainActivity().getMyAnalitics().logScreen("Play level" + App.getMainActivity().getLevel().levelId);
    }

    @Override
    void onSelect(float x, float y) {

    }

    @Override
    void onMove(float x, float y, long time) {
        // Only the control buttons that onUpdate draws react.
        if((controlButtons!=null) && (App.getMainActivity().controlType == GameActivity.ControlType.buttons || App.getMainActivity().controlType == GameActivity.ControlType.buttonsAndSwipes)){
            for (Widget widget : (ArrayList<Widget>) (ArrayList) controlButtons) {
                if (widget.containsPoint(x,y)){
                    // Fires on every move event inside the button, so a finger moving within it
                    // can trigger it many times.
                    widget.onClick();
                }
            }
        }
    }

    @Override
    void onUpdate() {
        // Invisible sprites keep their last matrix here; layout updates all of them.
        for (Sprite sprite : components) {
            if(sprite.visible)
                sprite.updateMatrix();
        }

        //buttons and score draw
        if(scoreFields!=null) {
            for (Widget widget : (ArrayList<Widget>) (ArrayList) scoreFields) {
                widget.addToScene();
            }
        }


        // Control buttons are drawn only in button-based control modes, and onMove reacts to
        // them only there.
        if((controlButtons!=null) && (App.getMainActivity().controlType == GameActivity.ControlType.buttons || App.getMainActivity().controlType == GameActivity.ControlType.buttonsAndSwipes)) {
            for (Widget widget : (ArrayList<Widget>) (ArrayList) controlButtons) {
                widget.addToScene();
            }
        }

        for(Sprite sprite : components) {
            sprite.addToScene();
        }
    }


    @Override
    void onClick(float x, float y) {
        // Every sprite containing the point is clicked, so overlapping sprites all react.
        for (Sprite sprite : components) {
            if(sprite.containsPoint(x,y)){
                sprite.onClick();
            }
        }
    }

    @Override
    void layout() {
        if(scoreFields!=null) {
            for (Widget widget : (ArrayList<Widget>) (ArrayList) scoreFields) {
                widget.layout();
            }
        }
        if(controlButtons!=null) {
            for (Widget widget : (ArrayList<Widget>) (ArrayList) controlButtons) {
                widget.layout();
            }
        }
        // Includes invisible sprites, unlike onUpdate.
        for (Sprite sprite : components) {
            sprite.updateMatrix();
        }
    }

    @Override
    void onStart() {

    }

    @Override
    void onStop() {

    }

    @Override
    void onDeselectAll() {

    }

    @Override
    void onBack() {
        sceneManager.setState(sceneManager.menuScreen);
    }
}
