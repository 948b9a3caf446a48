package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK interstitial (stubs/): see AdLoader for what it answers.
 */
public class InterstitialAd {
    private final AdLoader loader = new AdLoader();
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Whether a request is on its way. */
    public boolean isLoading() {
        return loader.loading;
    }

    public void loadAd(AdRequest request) {
        loader.load(request, listener);
    }

    /** Shows the loaded ad. */
    public void show() {
        // This stub shows even when no ad has loaded, unlike the SDK.
        loader.show(listener);
    }
}
