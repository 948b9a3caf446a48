/*
 * Shows a full-screen black panel with a loading percentage while the renderer's mesh loader
 * works, and switches to the menu once the loader is idle. The label texture is rebuilt only when
 * the progress text changes. Its textures are released when loading ends or the screen stops.
 */
package app.render;

import android.graphics.Color;
import android.util.Log;

class LoadingScreen extends Screen {
	LoadingLabel loadingLabel;
	private InputQueue game;
	/**
	 * False until the first layout, so the first update lays out and builds the label before
	 * drawing.
	 */
	boolean started;

	@Override
	void onUpdate() {
		if (!started) {
			layout();
			loadingLabel.rebuildLabel();
		}
		loadingLabel.addToScene();
		// Polled every update; when the loader is idle, it switches to the menu and frees the
		// label texture.
		if (game.renderer.meshLoader.isIdle()) {
			game.setState(game.menuScreen);
			loadingLabel.content.texture.release();
			// Clearing loadingScreen keeps the loading screen from being used again afterwards.
			game.loadingScreen = null;
		}
	}

	@Override
	void onClick(float x, float y) {

	}

	@Override
	void layout() {
		loadingLabel.layout();
		started = true;
	}

	@Override
	void onStart() {

	}

	@Override
	void onStop() {
		// The textures are checked for null because the label may never have been built.
		if (loadingLabel.label != null) {
			loadingLabel.label.release();
		}
		if (loadingLabel.background.texture != null) {
			loadingLabel.background.texture.release();
		}
	}

	@Override
	void onDeselectAll() {

	}

	@Override
	void onSelect(float x, float y) {

	}

	@Override
	void onMove(float x, float y, long duration) {

	}

	@Override
	void onEnter() {
		Log.i("TMP", "nextFragment= Loading");
		App.getMainActivity().getMyAnalitics().logScreen("Loading");
	}

	@Override
	void onBack() {

	}

	LoadingScreen(InputQueue aGame) {
		super();
		game = aGame;
		loadingLabel = new LoadingLabel();
	}

	class LoadingLabel extends Widget {
		String text;
		String shownText;
		TextureManager.Texture label;

		@Override
		void addToScene() {
			// A string comparison, so the texture is rebuilt only when the percentage changes, not
			// on every frame.
			if (!text.equals(shownText)) {
				rebuildLabel();
			}
			super.addToScene();
		}

		void setProgress(float value) {
			// The value is truncated: 0.456 gives the loading text followed by " 45%".
			text = App.getContext().getString(AppResources.Strings.loadingText) + " " + ((int) (value * 100)) + "%";
		}

		LoadingLabel() {
			super(game.renderer, null);
			background.texture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.black);
			hoverFrame = null;
			setProgress(0);
			posX = 0.5f;
			posY = 0.5f;
			// A full-screen box whose content uses the central 0.3 by 0.3 share.
			width = 1;
			height = 1;
			sizeRatio[0] = 0.3f;
			sizeRatio[1] = 0.3f;
		}

		@Override
		void onClick() {

		}

		void rebuildLabel() {
			// Frees the previous texture before replacing it.
			if (label != null) {
				label.release();
			}
			float[] scale_ = new float[]{0};
			label = game.renderer.textures.new TextTexture(text, game.renderer.fontSize, Color.WHITE, scale_, game.renderer.fontSize);
			scale = scale_[0];
			content.texture = label;
			shownText = text;
			// The layout is redone because the new texture's scale changes the content size.
			layout();
		}
	}

}
