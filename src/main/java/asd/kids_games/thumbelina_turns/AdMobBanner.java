/*
 * Places an AdMob smart banner next to the game view. The constructor does all the work: it
 * replaces the game frame's children with the inflated layout, moves the GLES view into the
 * layout's frameForGLES slot, initializes the SDK and sends a single banner request. The AdView is
 * added to the ad_view frame only when an ad first loads, tracked by attached. Later, resume and
 * pause are posted to the UI thread and destroy goes straight to the view; onCreate does nothing
 * and show() always returns false.
 */
package asd.kids_games.thumbelina_turns;

import app.render.AdNetwork;
import app.render.App;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

class AdMobBanner extends AdNetwork {

    /**
     * Each id is registered as a test device on the one banner request.
     */
    private String[] testDevices = {
            "6D58631403C14B1D0391C01A582753A8"
            , "9C4B1AC7300DE456E775E69BE92F97BC"
            , "3760D3A82E1B9786EF4A73C37A3524E4"
            , "61AB5FEAD534A0F60A67E6DB8CFD2B17"
            , "EF6E532BC2ADC7ACD063A6D1DEFCF7F2"
    };
    AdView adView;
    /**
     * Set on the first onAdLoaded so the AdView is added to its frame once only.
     */
    boolean attached = false;
    /**
     * Because it rebuilds the view tree, the constructor has to be called on the UI thread, after
     * the main activity's game frame exists.
     */
    AdMobBanner(String appId,String unitId){
        super(-1);
        // BANNER CODE
        FrameLayout gameFrame = App.getMainActivity().gameFrame;
        // Clearing first leaves the inflated layout as the frame's only child.
        gameFrame.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(App.getContext());
        gameFrame.addView(inflater.inflate(R.layout.layout, null, false));
        ((FrameLayout)App.getMainActivity().findViewById(R.id.frameForGLES)).addView(App.getMainActivity().getGlesView());


        MobileAds.initialize(App.getMainActivity(), appId);


        adView = new AdView(App.getMainActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(unitId);

        // Declared final so the listener below can capture it.
        final  FrameLayout frameLayoutForAd = App.getMainActivity().findViewById(R.id.ad_view);
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        // without consent only non-personalized ads are requested
        if (!App.getMainActivity().myGDPR.isPersonalized) {
            extras.putString("npa", "1");
        }
        builder.setIsDesignedForFamilies(true);
        // one bundle for the adapter class: a second one would replace the first
        extras.putBoolean("is_designed_for_families", true);
        builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);
        for (String s: testDevices)
            builder.addTestDevice(s);
        AdRequest adRequest = builder.build();
        adView.setAdListener(new com.google.android.gms.ads.AdListener(){
            // A failure sends no new request, so the banner stays unattached.
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
                try {
                    // the banner view is attached only once, on the first load
                    if (!attached) {
                        attached = true;
                        frameLayoutForAd.addView(adView);
                    }
                } catch (Throwable e){
                    App.getMainActivity().getMyAnalitics().sendError(e);
                }

            }

            @Override
            public void onAdOpened() {
            }
        });


        // The only request made in this class.
        adView.loadAd(adRequest);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {
        // The AdView call is posted to the UI thread rather than run on the caller's thread.
        App.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.resume();
            }
        });
    }

    @Override
    public void onPause() {
        App.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.pause();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unlike resume and pause, destroy runs on the caller's thread.
        adView.destroy();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean show() {
        // There is nothing to display on demand; the banner shows itself once attached.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
