/*
 * Wraps the Chartboost SDK as an interstitial network that works with the single "Game Over"
 * location. onCreate restricts data collection when consent is missing, starts the SDK with the
 * app id and signature, installs the delegate and then caches the first interstitial. The delegate
 * drives readiness: didCacheInterstitial sets isReady, and didFailToLoadInterstitial requests
 * again until loads passes 50. show() displays only while isReady holds, and isReady is cleared
 * only when load() starts a new cache request. The other lifecycle callbacks and back presses go
 * straight to the SDK, and the rewarded-video callbacks only log.
 */
package asd.kids_games.thumbelina_turns;

import app.render.AdNetwork;
import app.render.App;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

class ChartBoostAds extends AdNetwork {
    ChartboostDelegate chartboostDelegate;
    /**
     * Package-visible, like appSignature, so GameActivity.settingsMessage can replace them; both
     * are read only in onCreate, so new values must arrive before that call.
     */
    String appId;
    String appSignature;
    String TAG = "ChartBoostAds";
    /**
     * The delegate is built here but is installed on the SDK only in onCreate.
     */
    ChartBoostAds(String appId, String appSignature){
        super(3);
        this.appId = appId;
        this.appSignature = appSignature;
        adName = "CHARTBOOST";
        chartboostDelegate = new ChartboostDelegate(){
            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                Log.i(adName, "DID FAIL TO LOAD INTERSTITIAL '" + (location == null ? "null" : location) + " Error: " + error.name());
                Log.d(TAG, adName + " - failed load()");
                // loads is never reset in this class: from 0, failures 1 to 50 each start a new
                // cache request, and the 51st ends retrying.
                loads++;
                if (loads>50){
                    Log.d(TAG, adName + " -too many loads. Stop!");
                    return;
                }
                load();
            }

            @Override
            public boolean shouldDisplayInterstitial(String location) {
                Log.i(adName, "SHOULD DISPLAY INTERSTITIAL '" + (location == null ? "null" : location));
                return true;
            }

            // The rewarded-video callbacks only log; this class never requests a rewarded video.
            @Override
            public void didFailToLoadRewardedVideo(String location,
                                                   CBError.CBImpressionError error) {
                Log.i(adName, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",
                        location == null ? "null" : location, error.name()));
            }

            @Override
            public void didCacheInterstitial(String location) {
                Log.i(adName, "DID CACHE INTERSTITIAL '" + (location == null ? "null" : location));
                Log.d(TAG, adName + " - loaded and ready");
                // Set from the SDK callback and read by show().
                isReady = true;
            }

            @Override
            public void didCacheRewardedVideo(String location) {
                Log.i(adName, String.format("DID CACHE REWARDED VIDEO: '%s'", location == null ? "null" : location));
            }

            @Override
            public void didClickRewardedVideo(String location) {
                Log.i(adName, String.format("DID CLICK REWARDED VIDEO '%s'", location == null ? "null" : location));
            }

            @Override
            public void didCloseRewardedVideo(String location) {
                Log.i(adName, String.format("DID CLOSE REWARDED VIDEO '%s'", location == null ? "null" : location));
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                Log.i(adName, String.format("DID DISMISS REWARDED VIDEO '%s'", location == null ? "null" : location));
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                Log.i(adName, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
                        location == null ? "null" : location, reward));
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                Log.i(adName, String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD",
                        location));
            }

            @Override
            public void didClickInterstitial(String location) {
                Log.i(adName, "DID CLICK INTERSTITIAL: " + (location == null ? "null" : location));
            }

            @Override
            public void didCloseInterstitial(String location) {
                Log.i(adName, "DID CLOSE INTERSTITIAL: " + (location == null ? "null" : location));
            }

            @Override
            public void didDismissInterstitial(String location) {
                Log.i(adName, "DID DISMISS INTERSTITIAL: " + (location == null ? "null" : location));
            }

            @Override
            public boolean shouldDisplayRewardedVideo(String location) {
                Log.i(adName, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", location == null ? "null" : location));
                return true;
            }

            @Override
            public boolean shouldRequestInterstitial(String location) {
                // Returning true lets every cache request go ahead.
                Log.i(adName, "SHOULD REQUEST INTERSTITIAL '" + (location == null ? "null" : location));
                return true;
            }

            @Override
            public void didDisplayInterstitial(String location) {
                Log.i(adName, "DID DISPLAY INTERSTITIAL: " + (location == null ? "null" : location));
            }

            @Override
            public void didFailToRecordClick(String location, CBError.CBClickError error) {
                Log.i(adName, "DID FAILED TO RECORD CLICK " + (location == null ? "null" : location) + ", error: " + error.name());
            }

            @Override
            public void willDisplayVideo(String location) {
                Log.i(adName, String.format("WILL DISPLAY VIDEO '%s",location));
            }
        };
    }

    @Override
    public void onCreate() {
        Log.d(TAG, adName + " - start initialize()");
        try {
            // Data collection is restricted only without consent, and before the SDK is started.
            if (!App.getMainActivity().myGDPR.isPersonalized)
                Chartboost.restrictDataCollection(App.getMainActivity(), true);
            // The delegate is set right after start, so it is in place before load() below issues
            // the first cache request.
            Chartboost.startWithAppId(App.getMainActivity(), appId, appSignature);
            Chartboost.setDelegate(chartboostDelegate);
            Chartboost.onCreate(App.getMainActivity());
            Log.d(TAG, adName + " end initialize()");
        } catch (Exception | Error e){
            App.getMainActivity().getMyAnalitics().sendError(e);
            Log.d(TAG, adName + " - initialize Error");
        }

        // Runs whether or not initialization succeeded; any throw from the request is caught
        // inside load().
        load();
    }

    @Override
    public void onResume() {
        // Each lifecycle method here forwards to the matching Chartboost call with the main
        // activity.
        Chartboost.onResume(App.getMainActivity());
    }

    @Override
    public void onPause() {
        Chartboost.onPause(App.getMainActivity());
    }

    @Override
    public void onDestroy() {
        Chartboost.onDestroy(App.getMainActivity());
    }

    @Override
    public void onStart() {
        Chartboost.onStart(App.getMainActivity());
    }

    @Override
    public void onStop() {
        Chartboost.onStop(App.getMainActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Passes the SDK's answer back, letting Chartboost consume the back press.
        return Chartboost.onBackPressed();
    }

    /**
     * Caching runs on a background thread through runInParallel. Errors are reported and
     * not retried.
     */
    private void load() {
        App.getMainActivity().runInParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, adName + " -  start load()");
                    // Cleared at the start of each request, so show() refuses until the next
                    // didCacheInterstitial.
                    isReady = false;
                    // This location string has to match the one used in show().
                    Chartboost.cacheInterstitial("Game Over");
                } catch (Throwable e){
                    App.getMainActivity().getMyAnalitics().sendError(e, "load Chartboost");
                }
            }
        });
    }

    @Override
    public boolean show() {
        if (isReady) {
            // isReady stays true after a display; it changes only when load() runs again.
            Chartboost.showInterstitial("Game Over");
            return true;
        } else {
            Log.d(TAG, adName + " - not ready! cant show");
            return false;
        }
    }
}
