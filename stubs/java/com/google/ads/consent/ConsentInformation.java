package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK (stubs/; no registry serves it). Nobody here has chosen, so an
 * update answers UNKNOWN, asynchronously on the main looper, and the location is taken as in the
 * EEA or unknown.
 */
public class ConsentInformation {
    private static ConsentInformation instance;
    int updateRequests;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Whether the request location is in the EEA or unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        // Always true in this stub, while the SDK answers from its last consent update.
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        updateRequests++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }
}
