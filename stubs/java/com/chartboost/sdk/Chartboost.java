package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Chartboost SDK (stubs/; no registry serves it). A cache request that the
 * delegate allows is answered as cached, asynchronously on the main looper; showing a cached
 * interstitial reports it displayed, then closed and dismissed (the player closing it). It keeps
 * whether data collection is restricted; the activity lifecycle needs nothing here.
 */
public class Chartboost {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ChartboostDelegate delegate;
    private static boolean dataCollectionRestricted;

    public static void restrictDataCollection(Context context, boolean restrict) {
        dataCollectionRestricted = restrict;
    }

    /**
     * This stub ignores the id and signature and starts nothing, unlike the real SDK, which starts
     * its session with them.
     */
    public static void startWithAppId(Activity activity, String id, String signature) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** No ad is open over the game here, so a back press is never used. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void cacheInterstitial(final String location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null && delegate.shouldRequestInterstitial(location)) {
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null && delegate.shouldDisplayInterstitial(location)) {
                    delegate.didDisplayInterstitial(location);
                    delegate.didCloseInterstitial(location);
                    delegate.didDismissInterstitial(location);
                }
            }
        });
    }
}
