package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK banner size (stubs/). Only the size the banner asks for.
 */
public class AdSize {
    /**
     * This stub has no width or height, unlike the SDK.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
