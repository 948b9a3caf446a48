/*
 * Builds the exit prompt: exit and resume buttons, plus a promo block once the ad controller has a
 * ready image. The promo block is an ad banner with a caption, a small notice and a white backdrop
 * whose click opens the ad's store page. Each update appends widgets to the scene in draw order.
 * Layout places widgets by the renderer's aspect, and most promo widgets skip work while the
 * banner has no texture. A click reaches every widget under the point and then selection is
 * cleared.
 */
package app.render;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

class ExitScreen extends Screen {

	/**
	 * Half-transparent green, used as the resume button's resting background color.
	 */
	private float[] highlightColor = new float[]{0, 1, 0, 0.5f};
	/**
	 * Widgets that take clicks and selection highlight; the banner and the backdrop are not in
	 * this list, and the backdrop's click is tested separately in onClick.
	 */
	private ArrayList<Widget> widgets = new ArrayList<>();
	private RatesBackground ratesBackground;
	private ExitButton exitButton;
	private AdsLabel adsLabel;
	private AdBanner adBanner;
	private NewGameButton newGameButton;
	private ResumeButton resumeButton;
	/**
	 * Holds the renderer and the screens; setState switches the active screen.
	 */
	private InputQueue game;
	/**
	 * Time of the last store launch, used to ignore repeated ad clicks.
	 */
	private long lastClickTime;
	/**
	 * Set in onStart; onBack measures against it.
	 */
	private long shownAt;

	@Override
	void onUpdate() {
		// Nodes are appended, so the backdrop goes first and everything after draws over it; the
		// new-game caption and the ads notice each add the banner before themselves.
		ratesBackground.addToScene();
		newGameButton.addToScene();
		exitButton.addToScene();
		resumeButton.addToScene();
		adsLabel.addToScene();
	}

	@Override
	void onClick(float x, float y) {
		// Every widget under the point fires, not only the topmost one.
		for (Widget w : widgets) {
			if (w.containsPoint(x, y)) {
				w.onClick();
			}
		}
		// The backdrop opens the store only while the banner is shown.
		if (ratesBackground.containsPoint(x, y)) {
			ratesBackground.onClick();
		}
		// Clears the press highlight that onSelect left behind.
		onDeselectAll();
	}

	@Override
	void layout() {
		// The banner goes first because the other promo widgets read its label and geometry; the
		// new-game caption must precede the backdrop, which reads the caption's drawnHeight.
		adBanner.layout();
		newGameButton.layout();
		ratesBackground.layout();
		exitButton.layout();
		resumeButton.layout();
		adsLabel.layout();
	}

	@Override
	void onStart() {
		shownAt = System.currentTimeMillis();
	}

	@Override
	void onStop() {

	}


	@Override
	void onDeselectAll() {
		for (Widget w : widgets) {
			w.setSelected(false);
		}
	}

	@Override
	void onSelect(float x, float y) {
		for (Widget w : widgets) {
			// Highlights each widget under the point and unhighlights all others.
			w.setSelected(w.containsPoint(x, y));
		}
	}

	@Override
	void onMove(float x, float y, long duration) {

	}

	@Override
	void onEnter() {
		Log.i("TMP", "nextFragment= ExitApp");
		App.getMainActivity().getMyAnalitics().logScreen("ExitApp");
	}

	@Override
	void onBack() {
		// A second back press within one second of showing the screen quits the app; later it
		// returns to the menu.
		if (System.currentTimeMillis() - shownAt < 1000) {
			exitGame();
			return;
		}
		game.setState(game.menuScreen);
	}

	/**
	 * The banner and backdrop are built but kept out of widgets, so they never get the selection
	 * highlight.
	 */
	ExitScreen(InputQueue aGame) {
		super();
		game = aGame;
		newGameButton = new NewGameButton();
		adBanner = new AdBanner();
		ratesBackground = new RatesBackground();
		widgets.add(newGameButton);
		exitButton = new ExitButton();
		widgets.add(exitButton);
		resumeButton = new ResumeButton();
		widgets.add(resumeButton);
		adsLabel = new AdsLabel();
		widgets.add(adsLabel);
	}

	/**
	 * Logs the click, then opens the promo app's page in the Play Store app when one of its
	 * activities handles the market URI, otherwise on the web store. Any throwable goes to the
	 * error reporter instead of propagating.
	 */
	private void openStore() {
		long now = System.currentTimeMillis();
		// A second call within 2000 ms of the last launch does nothing; e.g. clicks at 0 ms and
		// 1500 ms open the store once, and a third click at 2100 ms opens it again.
		if (now - lastClickTime< 2000) {
			return;
		}
		try {
			lastClickTime = System.currentTimeMillis();
			App.getMainActivity().getMyAnalitics().logEvent("ExitApp", "My Ad click. " + (App.getMainActivity().getAdController().promoAd.packageName));
			Context context = App.getMainActivity();
			String appPackageName = App.getMainActivity().getAdController().promoAd.packageName;
			Intent promoAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			PackageManager pm = context.getPackageManager();
			boolean canViewInPlayStore = false;

			// Searches the handlers of the market URI for one from the Play Store package; setting
			// that exact component sends the intent straight to it.
			for (ResolveInfo info : pm.queryIntentActivities(promoAppIntent, 0)) {
				if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
					// If the Google Play Store is available you can view the app page directly.
					ActivityInfo activity = info.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					promoAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					promoAppIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					promoAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					promoAppIntent.setComponent(name);
					context.startActivity(promoAppIntent);
					canViewInPlayStore = true;
					break;
				}
			}

			// No Play Store activity matched: open the https store page with a plain VIEW intent.
			if (!canViewInPlayStore) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		} catch (Throwable throwable) {
			App.getMainActivity().getMyAnalitics().sendError(throwable);
		}
	}

	private void exitGame() {
		// Finishing the main activity is how both the exit button and the quick back press leave
		// the app.
		App.getMainActivity().finish();
	}

	/**
	 * Returns to the menu. It sits right of center, mirroring ExitButton, and drops to mid-screen
	 * when no banner is shown.
	 */
	private class ResumeButton extends Widget {
		TextureManager.Texture label;

		private ResumeButton() {

			super(game.renderer, null);
			background.texture = game.renderer.button0Fon;
			hoverFrame.texture = game.renderer.button0Decor;
			defaultColor = highlightColor;
			background.color = defaultColor;
		}

		@Override
		void addToScene() {
			// Laid out on every frame, so its position follows the banner's availability and the
			// current aspect.
			layout();
			super.addToScene();
		}

		@Override
		void onClick() {
			game.setState(game.menuScreen);
		}

		@Override
		void layout() {
			// The text texture is built once; the one-element array goes to TextTexture, and its
			// value is read back as the widget's scale.
			if (label == null) {
				float[] scale_ = new float[]{0};
				label = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.resume), game.renderer.fontSize * 2, Color.WHITE, scale_, game.renderer.fontSize * 2);
				scale = scale_[0];
				content.texture = label;
			}
			// Landscape (aspectX > 1) uses a 0.2 square near the bottom; e.g. posX = 0.5 + 0.1 =
			// 0.6, which puts its left edge at the screen center. Portrait uses a 0.5 by 0.1 bar,
			// with posX 0.75.
			if (game.renderer.aspectX > 1) {
				width = 0.2f;
				height = 0.2f;
				posX = 0.5f + width / 2;
				posY = 0.85f;
			} else {
				width = 0.5f;
				height = 0.1f;
				posX = 0.5f + width / 2;
				posY = 0.7f;
			}
			// With no banner, both buttons move to the vertical center.
			if (adBanner.label == null) {
				posY = 0.5f;
			}
			super.layout();
		}
	}

	/**
	 * Shows the promo image. Its label stays null until the promo is ready, and that null is what
	 * the other promo widgets test.
	 */
	private class AdBanner extends Widget {
		TextureManager.Texture label;
		Bitmap bitmap;

		private AdBanner() {
			super(game.renderer, null);
			background = null;
			hoverFrame = null;
			// A sizeRatio of 1 lets the content fill the whole box instead of the default 0.8 by
			// 0.6 inset.
			sizeRatio[1] = sizeRatio[0] = 1;
		}

		@Override
		void addToScene() {
			if (label == null) {
				return;
			}
			super.addToScene();
		}

		@Override
		void onClick() {
		}

		@Override
		void layout() {
			// While the promo is not ready, nothing is set, so the whole promo block stays hidden.
			if (!App.getMainActivity().getAdController().promoAd.isPromoReady()) {
				return;
			}
			// Compares references, so a new texture is made only when the controller holds a
			// different bitmap object.
			if (bitmap != App.getMainActivity().getAdController().promoAd.image) {
				bitmap = App.getMainActivity().getAdController().promoAd.image;
				label = game.renderer.textures.new BitmapTexture(bitmap);
				content.texture = label;
			}
			if (game.renderer.aspectX > 1) {
				posX = 0.5f;
				posY = 0.5f;
				width = 0.3f;
				height = 0.4f;
			} else {
				posX = 0.5f;
				posY = 0.47f;
				width = 0.5f;
				height = 0.25f;
			}
			super.layout();
		}
	}

	/**
	 * Caption at the top of the promo block. Its own click does nothing, but the backdrop spans
	 * its area and handles the click.
	 */
	private class NewGameButton extends Widget {
		TextureManager.Texture label;

		private NewGameButton() {
			super(game.renderer, null);
			background = null;
			hoverFrame = null;
			sizeRatio[1] = sizeRatio[0] = 1;
		}

		@Override
		void addToScene() {
			// Hidden until the banner has a texture; it adds the banner first so the caption draws
			// over it.
			if (adBanner.label == null) {
				return;
			}
			adBanner.addToScene();
			super.addToScene();
		}

		@Override
		void onClick() {
		}

		@Override
		void layout() {
			// Skipped without a banner, which also leaves drawnHeight unset for the backdrop. The
			// backdrop skips its layout too in that case.
			if (adBanner.label == null) {
				return;
			}
			if (label == null) {
				float[] scale_ = new float[]{0};
				label = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.tryNewGame), game.renderer.fontSize, Color.WHITE, scale_, game.renderer.fontSize);
				scale = scale_[0];
				content.texture = label;
			}
			if (game.renderer.aspectX > 1) {
				posX = 0.5f;
				posY = 0.2f;
				width = 0.25f;
				height = 0.1f;
			} else {
				posX = 0.5f;
				posY = 0.3f;
				width = 0.4f;
				height = 0.05f;
			}
			super.layout();
		}
	}

	/**
	 * Blue notice pinned near the banner's lower-left corner, sized to a fifth of the banner on
	 * each side.
	 */
	private class AdsLabel extends Widget {
		TextureManager.Texture label;

		private AdsLabel() {
			super(game.renderer, null);
			background = null;
			hoverFrame = null;
			sizeRatio[1] = sizeRatio[0] = 1;
		}

		@Override
		void addToScene() {
			if (adBanner.label == null) {
				return;
			}
			adBanner.addToScene();
			super.addToScene();
		}

		@Override
		void onClick() {
		}

		@Override
		void layout() {
			if (adBanner.label == null) {
				return;
			}
			if (label == null) {
				float[] scale_ = new float[]{0};
				label = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.thisIsAds), game.renderer.fontSize, Color.BLUE, scale_, game.renderer.fontSize);
				scale = scale_[0];
				content.texture = label;
			}
			// In landscape the banner is 0.5, 0.5, 0.3, 0.4, which gives posX 0.5 − 0.105 = 0.395,
			// posY 0.5 + 0.16 = 0.66 and a 0.06 by 0.08 box.
			posX = adBanner.posX - adBanner.width * 0.35f;
			posY = adBanner.posY + adBanner.height * 0.4f;
			width = adBanner.width * 0.2f;
			height = adBanner.height * 0.2f;
			super.layout();
		}
	}

	/**
	 * White backdrop behind the promo block that acts as its click target.
	 */
	private class RatesBackground extends Widget {

		private RatesBackground() {

			super(game.renderer, null);
			// No texture yet; layout loads the drawable the first time a banner exists.
			background.texture = null;
			background.color = new float[]{1, 1, 1, 1};
			hoverFrame = null;
			content = null;
		}

		@Override
		void addToScene() {
			// Like the other ad widgets it shows only with the banner: without one it has no
			// texture to draw.
			if (adBanner.label == null) {
				return;
			}
			super.addToScene();
		}

		@Override
		void onClick() {
			if (adBanner.label == null) {
				return;
			}
			openStore();

		}

		@Override
		void layout() {
			if (adBanner.label == null) {
				return;
			}
			if (background.texture == null) {
				// maxSize gets the shorter screen side in pixels, e.g. 1080 on a 1080×1920 screen.
				int maxSize = (int) (Math.min(game.renderer.getScreenWidth(), game.renderer.getScreenHeight()) * 1.0f);
				Log.d("TMP", "ratesfon maxSize=" + maxSize);
				background.texture = game.renderer.textures.new ResourceTexture(AppResources.Drawables.rates_fon);
				((TextureManager.ResourceTexture) background.texture).maxSize = maxSize;
			}
			// The backdrop spans from the caption's top edge (its posY minus half its drawnHeight)
			// to 0.6 of the banner height past the banner's center. Landscape example: 0.2 − 0.05
			// = 0.15 and 0.5 + 0.24 = 0.74, so height is 0.59 and posY is 0.445.
			width = adBanner.width;
			float y = newGameButton.posY - newGameButton.drawnHeight * 0.5f;
			height = (adBanner.posY + adBanner.height * 0.6f) - y;
			posX = 0.5f;
			posY = y + height / 2;
			Log.e("TMP", "x=" + posX + " y=" + posY + " sizeX=" + width + " sizeY=" + height);
			super.layout();
		}
	}

	/**
	 * Closes the app. It sits left of center, mirroring ResumeButton.
	 */
	private class ExitButton extends Widget {
		TextureManager.Texture label;

		private ExitButton() {

			super(game.renderer, null);
			background.texture = game.renderer.button0Fon;
			hoverFrame.texture = game.renderer.button0Decor;
		}

		@Override
		void addToScene() {
			layout();
			super.addToScene();
		}

		@Override
		void onClick() {
			exitGame();
		}

		@Override
		void layout() {
			if (label == null) {
				float[] scale_ = new float[]{0};
				label = game.renderer.textures.new TextTexture(App.getContext().getString(AppResources.Strings.exit), game.renderer.fontSize * 2, Color.WHITE, scale_, game.renderer.fontSize * 2);
				scale = scale_[0];
				content.texture = label;
			}
			if (game.renderer.aspectX > 1) {
				width = 0.2f;
				height = 0.2f;
				// posX = 0.5 − width / 2 puts its right edge at the center, e.g. 0.4 in landscape,
				// so it meets the resume button there.
				posX = 0.5f - width / 2;
				posY = 0.85f;
			} else {
				width = 0.5f;
				height = 0.1f;
				posX = 0.5f - width / 2;
				posY = 0.7f;
			}
			if (adBanner.label == null) {
				posY = 0.5f;
			}
			super.layout();
		}
	}
}
