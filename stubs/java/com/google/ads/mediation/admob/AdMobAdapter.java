package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (stubs/): only its class, which keys a request's
 * network extras.
 */
public class AdMobAdapter {
}
