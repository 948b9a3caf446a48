/*
 * Wraps a Google Mobile Ads interstitial as one of the game's ad networks. onCreate initializes
 * the SDK, builds the interstitial with the unit id and the listener, then asks for the first ad.
 * From then on the listener drives the cycle: onAdLoaded sets isReady, show() displays only while
 * isReady holds, and onAdClosed clears it and requests the next ad. A failed load is retried at
 * once until the shared loads counter passes 50. Each request carries the families flag, the npa
 * extra when consent is missing, and the fixed test device list.
 */
package asd.kids_games.thumbelina_turns;

import app.render.AdNetwork;
import app.render.App;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

class AdMobAds extends AdNetwork {
    private InterstitialAd interstitial_admob;
    /**
     * Package-visible so GameActivity.settingsMessage can replace it; it is read only in onCreate,
     * so a new value must arrive before onCreate to reach any request.
     */
    String adUnit;
    /**
     * Each id here is added as a test device to every request built in load().
     */
    private String[] testDevices = {

            "6D58631403C14B1D0391C01A582753A8"
            ,
            "9C4B1AC7300DE456E775E69BE92F97BC",
            "3760D3A82E1B9786EF4A73C37A3524E4",
            "61AB5FEAD534A0F60A67E6DB8CFD2B17"
    };


    String appId;

    String TAG = "AdMobAds";

    /**
     * Only stores the ids and builds the listener; the SDK and the interstitial are set up later,
     * in onCreate.
     */
    AdMobAds(String appId, String unitId){
        super(0);
        this.appId = appId;
        this.adUnit = unitId;

        adName = "ADMOB";
        adListener = new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The flag has to be cleared before load(), because load() returns early without a
                // request while isReady is true.
                isReady = false;
                load();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, adName + " onAdFailedToLoad. errorCode= "+errorCode);
                // loads is counted up on each failure and never reset in this class: starting at
                // 0, failures 1 to 50 each trigger a new request, and the 51st stops retrying.
                loads++;
                if (loads>50){
                    Log.d(TAG, adName + " -too many loads. Stop!");
                    return;
                }
                load();
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                Log.i(TAG, adName + "loaded and ready");
                super.onAdLoaded();
                // show() displays the ad only while this flag is set.
                isReady = true;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        };

    }

    @Override
    public void onCreate() {
        try {
            Log.d(TAG, adName + " - start init()");
            MobileAds.initialize(App.getMainActivity(), appId);
            interstitial_admob = new InterstitialAd(App.getMainActivity());
            interstitial_admob.setAdUnitId(adUnit);
            interstitial_admob.setAdListener(adListener);
            Log.d(TAG, adName + " -  end init()");
        } catch (Exception | Error e){
            App.getMainActivity().getMyAnalitics().sendError(e);
            // Error in initialize_admob_interstitial channel
            Log.d(TAG, adName + " -  init Error");
        }
        load();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    private com.google.android.gms.ads.AdListener adListener;

    /**
     * Returns true when an ad is already waiting or a request was sent, and false while a request
     * is in flight or when building or sending one threw.
     */
    boolean load() {
        if (isReady){
            Log.e(TAG, adName+"  ready!!! skip load");
            return true;
        }
        try {
            // A failed init leaves no interstitial, and the request counts as one that threw.
            if (interstitial_admob.isLoading()){
                Log.e(TAG, adName+"  interstitial_admob.isLoading()");
                return false;
            }
            Log.d(TAG, adName + " -  start load()");

            AdRequest.Builder builder = new AdRequest.Builder();
            Bundle extras = new Bundle();
            // without consent only non-personalized ads are requested
            if (!App.getMainActivity().myGDPR.isPersonalized) {
                extras.putString("npa", "1");
            }
            builder.setIsDesignedForFamilies(true);
            // The families flag goes on every request, in the same extras bundle as npa: a second
            // bundle for the adapter class would replace the first.
            extras.putBoolean("is_designed_for_families", true);
            builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);
            for (String s: testDevices)
                builder.addTestDevice(s);
            AdRequest adRequest = builder.build();
            // The outcome comes back through adListener, either onAdLoaded or onAdFailedToLoad.
            interstitial_admob.loadAd(adRequest);
            return true;
        } catch (Throwable e){
            Log.d(TAG, adName + " - load Error");
        }
        return false;
    }

    @Override
    public boolean show() {
        if (isReady) {
            // isReady stays true here; only onAdClosed clears it and starts the next load.
            interstitial_admob.show();
            return true;
        } else {
           Log.d(TAG, adName + " - not ready! cant show");
           return false;
        }
    }

    @Override
    public boolean onBackPressed() {

        // Back presses are never consumed by this network.
        return false;
    }
}
