/*
 * Fans lifecycle callbacks out to a set of ad networks, picks one ready interstitial to show and
 * loads a promo image. Networks are held in ads by integer key, and adOrder lists those keys in
 * the order they are tried, so the first ready network in adOrder wins. lastShownTime, checked
 * against the main activity's ad delay, spaces out shows. Readiness is checked on the calling
 * thread and the show itself runs on the UI thread. The nested AdUnit loads a square promo image
 * whose side is a power of two and swaps it under imageLock.
 */
package app.render;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class AdController {
    AdUnit promoAd;
    /**
     * Keys into ads, in preference order; a key with no entry in ads is logged and skipped when
     * showing.
     */
    List<Integer> adOrder = new ArrayList<>();
    SparseArray<AdNetwork> ads = new SparseArray<>();
    /**
     * Wall-clock millis of the last show attempt; it starts at 0, so the first check against the
     * delay passes.
     */
    long lastShownTime;
    private final String tag="AD Control";

    AdController() {
        promoAd = new AdUnit();
    }

    void onCreateAds(){
        for(int i=0;i<ads.size();i++){
            AdNetwork currAd=ads.valueAt(i);
            // Each network gets its own try, so a failing network is reported and the rest still
            // receive the callback; the other lifecycle methods below follow the same pattern.
            try {
                Log.d(tag, "onCreate " + currAd.adName);
                currAd.onCreate();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "AD Control");
            }
        }
    }
    void onStartAds(){
        for(int i=0;i<ads.size();i++){
            AdNetwork currAd=ads.valueAt(i);
            try {
                Log.d(tag, "onStart " + currAd.adName);
                currAd.onStart();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "AD Control");
            }
        }
    }
    void onResumeAds(){
        for(int i=0;i<ads.size();i++){
            AdNetwork currAd=ads.valueAt(i);
            try {
                Log.d(tag, "onResume " + currAd.adName);
                currAd.onResume();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "AD Control");
            }
        }
    }
    void onPauseAds(){
        for(int i=0;i<ads.size();i++){
            AdNetwork currAd=ads.valueAt(i);
            try {
                Log.d(tag, "onPause " + currAd.adName);
                currAd.onPause();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "AD Control");
            }
        }
    }
    void onStopAds(){
        for(int i=0;i<ads.size();i++){
            AdNetwork currAd=ads.valueAt(i);
            try {
                Log.d(tag, "onStop " + currAd.adName);
                currAd.onStop();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "AD Control");
            }
        }
    }
    void onDestroyAds(){
        for(int i=0;i<ads.size();i++){
            AdNetwork currAd=ads.valueAt(i);
            try {
                Log.d(tag, "onDestroy " + currAd.adName);
                currAd.onDestroy();
            } catch (Throwable e) {
                App.getMainActivity().getMyAnalitics().sendError(e, "AD Control");
            }
        }
    }

    /**
     * Holds the promo image state; packageName picks the file named packageName plus ".jpg" in the
     * app's files directory, and loadedPackage records which package's image last loaded.
     */
    class AdUnit {
        String packageName = null;
        String loadedPackage = null;
        Bitmap image = null;
        int adImageSize;
        int screenMin;
        final Object imageLock = new Object();
        Runnable imageLoader=new Runnable() {
            @Override
            public void run() {
                if(packageName==null){
                    Log.e("AD Control", "no app to promoute :(");
                    return;
                }
                screenMin =Math.min(App.getMainActivity().getGlesView().renderer.getScreenWidth(),App.getMainActivity().getGlesView().renderer.getScreenHeight());
                // The side is two thirds of the shorter screen edge, capped at 512, then rounded
                // down to a power of two from 8 to 512. For example, screenMin 1080 gives 720,
                // which is capped to 512 and kept. screenMin 600 gives 400, which rounds down to
                // 256. Below 8 the side stays 1.
                adImageSize =Math.min((screenMin *2)/3,512);
                int largestPowerOfTwo=1;
                for(int i=3;i<10;i++){
                    if(adImageSize <Math.round(Math.pow(2,i))){
                        break;
                    }
                    largestPowerOfTwo =(int)Math.round(Math.pow(2,i));
                }
                adImageSize =largestPowerOfTwo;
                Log.e("AD Control", "start read appToPromouteFile " + packageName + "  adImageSize=" + adImageSize);
                if(image!=null){
                    // The new bitmap is assigned before the old one is recycled, and both happen
                    // under imageLock, so a reader that also holds imageLock never sees the
                    // recycled bitmap.
                    synchronized (imageLock){
                        Bitmap oldImage=image;
                        image=App.getMainActivity().bitmapLoader.loadScaledFile(App.getContext(), packageName + ".jpg", adImageSize, adImageSize);
                        oldImage.recycle();
                    }

                }else {
                    image=App.getMainActivity().bitmapLoader.loadScaledFile(App.getContext(), packageName + ".jpg", adImageSize, adImageSize);
                }
                // loadedPackage changes only on a successful load, so after a failure it still
                // names the earlier package.
                if(image!=null){
                    loadedPackage=packageName;
                }
            }
        };
        boolean isPromoReady(){
            if(packageName==null || image==null){
                Log.e("AD Control", "appToPromoute="+packageName+"   image="+image);
                return false;
            }
            return true;
        }

        AdUnit(){
            promoAd =this;
        }
    }

    boolean isAdReady(){
        // Within the delay after the last attempt nothing counts as ready; otherwise the result is
        // true if any network named in adOrder reports isReady.
        if(System.currentTimeMillis()-lastShownTime<App.getMainActivity().getAdsDelay_ms()){
            Log.d(tag, "AD delay time.");
            return false;

        }
        boolean canShowInterstitialAd=false;
        for(int a=0;a<adOrder.size();a++){
            AdNetwork nextAd=ads.get(adOrder.get(a));
            if(nextAd!=null  &&   nextAd.isReady){
                canShowInterstitialAd=true;
            }
        }
        return canShowInterstitialAd;
    }
    void showInterstitial(){
        Log.d(tag, "showAD");
        // Nothing is shown in VR mode.
        if(App.vrMode){
            Log.d(tag, "Cant show ads in VR mode!");
            return;
        }
        if(System.currentTimeMillis()-lastShownTime<App.getMainActivity().getAdsDelay_ms()){
            Log.d(tag, "AD delay time.");
            return;

        }
        // This is a pre-check on the calling thread; the loop on the UI thread reads isReady again
        // and shows the first ready network in adOrder.
        if(!isAdReady()){
            Log.d(tag, "canShowInterstitialAd==false");
            return;
        }

        App.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for(int a=0;a<adOrder.size();a++){
                        AdNetwork nextAd=ads.get(adOrder.get(a));
                        if(nextAd!=null  &&   nextAd.isReady){
                            Log.d(tag, "show ads:"+nextAd.adName);
                            boolean showed=nextAd.show();
                            App.getMainActivity().getMyAnalitics().logEvent(tag, nextAd.adName);
                            // The delay restarts even when show returns false, so a failed show
                            // still blocks the next attempt for the full delay.
                            lastShownTime=System.currentTimeMillis();
                            if(!showed){
                                Log.d(tag, "ad return false");
                            }
                            break;
                        }else {
                            Log.d(tag, "ad:" + (nextAd==null ? a+"==null" : nextAd.adName + " not ready"));
                        }
                    }

                } catch (Exception|Error e) {
                    App.getMainActivity().getMyAnalitics().sendError(e);
                }
            }});
    }
}
