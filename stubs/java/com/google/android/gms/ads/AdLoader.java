package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Part of the Google Mobile Ads SDK stand-in (stubs/): how the stand-in delivers an ad. Every
 * request is answered as loaded, asynchronously on the main looper, as the SDK answers; showing
 * reports opened, then closed (the player closing the ad).
 */
class AdLoader {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdRequest request;
    boolean loading;

    void load(AdRequest request, final AdListener listener) {
        this.request = request;
        loading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    void show(final AdListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                    // The stub closes at once, while the SDK closes only when the user dismisses
                    // the ad.
                    listener.onAdClosed();
                }
            }
        });
    }
}
