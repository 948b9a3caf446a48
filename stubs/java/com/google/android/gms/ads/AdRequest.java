package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Stand-in for the Google Mobile Ads SDK request (stubs/). A request keeps the extras its builder
 * collected per adapter class, one bundle a class: a later bundle for the same class replaces the
 * earlier one, as in the SDK.
 */
public class AdRequest {
    private final HashMap<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {
        private final HashMap<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, new Bundle(extras));
            return this;
        }

        /** Marks the request as designed for families. */
        public Builder setIsDesignedForFamilies(boolean designedForFamilies) {
            return this;
        }

        /** Adds a test device id. */
        public Builder addTestDevice(String deviceId) {
            // This stub ignores the id, while the SDK serves test ads to that device.
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
