/*
 * Base for every screen: handleInput routes touch events by type to the select, move, click and
 * deselect hooks and ignores any other type. onEnter logs the screen's class name to analytics
 * unless a subclass overrides it.
 */
package app.render;

import android.util.Log;

abstract class Screen {
	abstract void onSelect(float x, float y);

	abstract void onMove(float x, float y, long duration);

	void handleInput(InputQueue.TouchEvent event) {
		switch (event.type) {
			case Select:
				onSelect(event.x, event.y);
				break;
			case Move:
				// The event's time is passed as the move duration.
				onMove(event.x, event.y, event.time);
				break;
			case Click:
				onClick(event.x, event.y);
				break;
			case DeselectAll:
				onDeselectAll();
				break;
			default:
				break;
		}
	}
	abstract void onUpdate();
	abstract void onClick(float x, float y);
	abstract void layout();
	abstract void onStart();
	abstract void onStop();
	abstract void onDeselectAll();
	abstract void onBack();
	void onEnter() {
		String className = getClass().getSimpleName();
		Log.i("TMP", "nextFragment= " + className);
		App.getMainActivity().getMyAnalitics().logScreen(className);
	}
}
