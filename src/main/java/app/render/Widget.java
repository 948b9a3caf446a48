/*
 * Base for on-screen widgets. Each is a box given by center posX, posY and size width, height in
 * screen fractions, drawn as up to three quads (background, hover frame, content) appended to the
 * renderer's scene map. layout turns the box into model matrices and fits the content inside a
 * sizeRatio share of the box. setSelected swaps the background color for the highlight.
 */
package app.render;

abstract class Widget {
	volatile float posX, posY, width, height;
	/**
	 * The content's inset box height from the last layout; ExitScreen's backdrop uses it to find
	 * the caption's top edge.
	 */
	float drawnHeight;
	float[] defaultColor = App.getMainActivity().getGlesView().renderer.clearColor;
	float[] selectedColor = App.getMainActivity().getGlesView().renderer.accentColor;
	float scale = 1;
	public float[] sizeRatio = new float[]{0.8f, 0.6f};
	GameRenderer scene;
	SceneNode background, hoverFrame, content;

	Widget(GameRenderer gameRenderer, TextureManager.Texture texture) {
		scene = gameRenderer;
		float[] matrix = new float[16];
		background = new SceneNode(scene.planeModel, 0, scene.button1Fon, matrix);
		background.color = defaultColor;
		hoverFrame = new SceneNode(scene.planeModel, 0, scene.button1Decor, matrix);
		content = new SceneNode(scene.planeModel, 0, texture, new float[16]);
	}

	void addToScene() {
		if (background != null) {
			// Each key is the map's current size, so every node lands after the entries already
			// added.
			scene.shaderProgram.scenePlugin.nodes.put(scene.shaderProgram.scenePlugin.nodes.size(), background);
		}
		if (hoverFrame != null) {
			scene.shaderProgram.scenePlugin.nodes.put(scene.shaderProgram.scenePlugin.nodes.size(), hoverFrame);
		}
		if (content != null) {
			scene.shaderProgram.scenePlugin.nodes.put(scene.shaderProgram.scenePlugin.nodes.size(), content);
		}
	}

	void setSelected(boolean selected) {
		if (background == null) {
			return;
		}
		background.color = selected ? selectedColor : defaultColor;
	}

	/**
	 * Fits content whose pixel aspect is textScale into the box _x1 by _y1, shrinking both sides
	 * when either overflows, then multiplies the width by realTextureSize / textScale. Example on
	 * a square screen: a 0.4 by 0.2 box with textScale 4 gives ratio 2 and drawX1 0.8, which
	 * overflows, so both sides halve to 0.4 by 0.1.
	 */
	float[] computeSize(float _x1, float _y1, int realTextureSize, float textScale) {
		float x1 = _x1 * scene.getScreenWidth();
		float y1 = _y1 * scene.getScreenHeight();
		float invScale = realTextureSize / textScale;
		float ratio = x1 / y1;
		float drawX1 = (textScale) / (ratio) * _x1;
		float drawY1 = _y1;

		if (drawX1 > _x1) {
			float ratio1 = (_x1) / (drawX1);
			drawY1 = _y1 * ratio1;
			drawX1 *= ratio1;
		}
		if (drawY1 > _y1) {
			float ratio1 = (_y1) / (drawY1);
			drawX1 *= ratio1;
			drawY1 *= ratio1;
		}

		float fullLetterX = drawX1 * invScale;
		return new float[]{fullLetterX, drawY1};
	}

	abstract void onClick();

	boolean containsPoint(float x, float y) {
		// The comparisons are strict, so a point exactly on an edge counts as outside.
		return Math.abs(x - posX) < width / 2 && Math.abs(y - posY) < height / 2;
	}

	void layout() {
		if (background != null) {
			// The position arguments map 0..1 to −1..1, and y is flipped so posY 0 is the top; the
			// sizes are doubled to match that span.
			background.setModelMatrix(-1 + 2 * posX, 1 - 2 * posY, 0, 2 * width, 2 * height, 1, 0, 0, 0);
		}
		if (content == null) {
			return;
		}
		float drawRatioX = width;
		float drawRatioY = height;
		drawRatioX *= sizeRatio[0];
		drawRatioY *= sizeRatio[1];
		// Stays 1 unless the content is a text texture, which uses its own textureSize, or scale
		// is above 1.
		int realTextureSize = 1;
		if (content.texture instanceof TextureManager.TextTexture) {
			realTextureSize = ((TextureManager.TextTexture) content.texture).textureSize;
		} else if (scale > 1) {
			// smallest power of two up to 32 that is not below the scale, otherwise 1
			for (int i = 0; i < 6; i++) {
				realTextureSize = (int) Math.round(Math.pow(2, i));
				if (scale <= realTextureSize) {
					break;
				}
			}
			if (scale > realTextureSize) {
				realTextureSize = 1;
			}
		}

		// For example, scale 3 gives realTextureSize 4, so the fitted width is multiplied by 4/3.
		float[] size = computeSize(drawRatioX, drawRatioY, realTextureSize, scale);
		content.setModelMatrix(-1 + 2 * posX, 1 - 2 * posY, 0, 2 * size[0], 2 * size[1], 1, 0, 0, 0);
		drawnHeight = drawRatioY;
	}

}
