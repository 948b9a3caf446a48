package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads SDK request (stubs/). A request is what its builder collected:
 * the extras per adapter class (bundles for the same class are merged), the families flag and the
 * test devices.
 */
public class AdRequest {
    private final HashMap<Class<?>, Bundle> networkExtras;
    final boolean designedForFamilies;
    final List<String> testDevices;

    private AdRequest(Builder builder) {
        networkExtras = builder.networkExtras;
        designedForFamilies = builder.designedForFamilies;
        testDevices = builder.testDevices;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {
        private final HashMap<Class<?>, Bundle> networkExtras = new HashMap<>();
        private boolean designedForFamilies;
        private final List<String> testDevices = new ArrayList<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            Bundle merged = networkExtras.get(adapterClass);
            if (merged == null) {
                networkExtras.put(adapterClass, new Bundle(extras));
            } else {
                merged.putAll(extras);
            }
            return this;
        }

        /** Marks the request as designed for families. */
        public Builder a(boolean designedForFamilies) {
            this.designedForFamilies = designedForFamilies;
            return this;
        }

        /** Adds a test device id. */
        public Builder b(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(this);
        }
    }
}
