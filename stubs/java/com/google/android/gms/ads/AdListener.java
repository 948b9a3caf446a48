package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK listener (stubs/): the callbacks an ad reports through.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
