package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK banner view (stubs/): an empty view that answers its
 * request as AdLoader does, and remembers whether it is paused.
 */
public class AdView extends FrameLayout {
    private final AdLoader loader = new AdLoader();
    private AdListener listener;
    boolean paused;

    public AdView(Context context) {
        super(context);
    }

    /**
     * This stub ignores the size, while the SDK needs one set before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loader.load(request, listener);
    }

    /** Resumes the banner. */
    public void resume() {
        paused = false;
    }

    /** Pauses the banner. */
    public void pause() {
        paused = true;
    }

    /** Destroys the banner. */
    public void destroy() {
    }
}
