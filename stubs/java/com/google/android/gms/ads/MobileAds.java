package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK entry point (stubs/: the SDK is not served by any
 * registry). There is nothing to initialise.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
