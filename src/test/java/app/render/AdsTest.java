/*
 * Robolectric tests that build a GameDevice and check the AdController from the outside. They
 * cover network registration, consent-dependent request extras, the readiness rule, and how
 * lifecycle calls are forwarded. Ad networks are reached through the controller's ads map by id:
 * 0, 3 and the banner at -1. The tests read private fields through GameDevice.field, so a renamed
 * field breaks them at run time, not at compile time. Showing ads is confirmed by counting log
 * lines instead of inspecting views.
 */
package app.render;

import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static app.render.GameDevice.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Counts only exact message matches under the "AD Control" tag, so a changed log wording
     * silently turns a count into zero.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("AD Control").stream().filter(l -> l.msg.equals(message)).count();
    }

    /**
     * Follows the banner's adView, then its loader, to the AdRequest it built; this is where the
     * consent extras can be checked.
     */
    private static AdRequest bannerRequest(AdController ads) throws ReflectiveOperationException {
        return (AdRequest) field(field(field(ads.ads.get(-1), "adView"), "loader"), "request");
    }

    @Test
    public void networksLoadShowBetweenLevelsAndFollowTheActivity() throws Exception {
        GameDevice device = new GameDevice();
        AdController ads = device.activity.getAdController();
        // Idling the main looper runs the setup work posted during activity creation, which the
        // frame and network checks depend on.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout adFrame = device.activity.findViewById(asd.kids_games.thumbelina_turns.R.id.ad_view);
        assertEquals(1, adFrame.getChildCount());
        assertTrue(adFrame.getChildAt(0) instanceof AdView);
        assertSame(device.activity.findViewById(asd.kids_games.thumbelina_turns.R.id.frameForGLES), device.activity.getGlesView().getParent());
        assertEquals("ADMOB", ads.ads.get(0).adName);
        assertEquals("CHARTBOOST", ads.ads.get(3).adName);
        assertTrue(ads.ads.get(0).isReady && ads.ads.get(3).isReady);
        // no stored consent: the EEA-or-unknown answer, and UNKNOWN is not stored
        assertTrue(device.activity.myGDPR.isPersonalized);
        // Null here means no answer was written at all, as opposed to a stored false.
        assertNull(SettingsStore.readBooleanOrNull("isPersonalized", device.activity));
        assertEquals(null, bannerRequest(ads).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        device.startSurface(1280, 720);
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 60000));
        assertEquals(Arrays.asList(0, 3), ads.adOrder);
        // The first level end shows ADMOB, the first network in adOrder, and that show makes
        // isAdReady false.
        endLevel(device);
        assertEquals(1, logged("show ads:ADMOB"));
        assertFalse(ads.isAdReady());
        // A second level end straight after adds no show, so the count stays at 1 because of the
        // delay since lastShownTime.
        endLevel(device);
        assertEquals(1, logged("show ads:ADMOB"));

        device.controller.pause();
        device.controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // setup resumed once before
        for (String network : new String[]{"ADMOB", "CHARTBOOST", "null"}) {
            // Each name, including the literal text null, needs exactly one pause and two resumes,
            // one of them coming from setup.
            assertEquals(1, logged("onPause " + network));
            assertEquals(2, logged("onResume " + network));
        }
        assertFalse((Boolean) field(field(ads.ads.get(-1), "adView"), "paused"));
    }

    /** What exitLevel does at the end of a level: the fade screen, then the menu. */
    private static void endLevel(GameDevice device) {
        // Each wait must see the AdFragment before the menu, so a level end that skips the fade
        // screen fails here.
        device.activity.showMainMenu();
        assertTrue(device.framesUntil(() -> device.screen() instanceof AdFragment, 2000));
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 10000));
    }

    @Test
    public void storedConsentIsReusedAndNotPersonalizedAsksNpa() throws Exception {
        SettingsStore.writeBoolean("isPersonalized", RuntimeEnvironment.getApplication(), false);
        Field restricted = Chartboost.class.getDeclaredField("dataCollectionRestricted");
        restricted.setAccessible(true);
        // Resetting Chartboost's static flag to false lets the final assertion show that the app
        // itself set it.
        restricted.set(null, false);
        Object consent = com.google.ads.consent.ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        Object updatesBefore = field(consent, "updateRequests");
        GameDevice device = new GameDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.activity.myGDPR.isPersonalized);
        // An unchanged request record shows that the stored answer was used and no consent update
        // was requested.
        assertEquals(updatesBefore, field(consent, "updateRequests"));
        Bundle extras = bannerRequest(device.activity.getAdController()).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
        assertTrue(extras.getBoolean("is_designed_for_families"));
        AdRequest interstitial = (AdRequest) field(field(field(device.activity.getAdController().ads.get(0), "interstitial_admob"), "loader"), "request");
        assertEquals("1", interstitial.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertTrue(interstitial.getNetworkExtrasBundle(AdMobAdapter.class).getBoolean("is_designed_for_families"));
        assertTrue((Boolean) restricted.get(null));
    }

    @Test
    public void screensAndEventsQueueUntilGameStepsSendThem() {
        GameDevice device = new GameDevice();
        device.startSurface(1280, 720);
        assertTrue(device.framesUntil(() -> device.screen() instanceof MenuScreen, 60000));
        device.controller.pause();
        Analytics analytics = device.activity.getMyAnalitics();
        // The stack is cleared first so that only the screen pushed by the next frame can satisfy
        // the contains check.
        analytics.screenStack.clear();
        device.renderer().inputQueue.setState(device.renderer().inputQueue.settingsScreen);
        device.frame();
        analytics.logEvent("test", "one");
        assertTrue(analytics.screenStack.contains("Settings"));
        assertEquals(1, analytics.eventStack.size());
        // Only gameStep empties both stacks; the frame alone left them filled.
        device.activity.gameStep();
        assertTrue(analytics.screenStack.isEmpty());
        assertTrue(analytics.eventStack.isEmpty());
    }

    @Test
    public void readinessFollowsTheDelayAndTheOrder() {
        GameDevice device = new GameDevice();
        shadowOf(Looper.getMainLooper()).idle();
        AdController ads = device.activity.getAdController();
        ads.adOrder.clear();
        ads.adOrder.addAll(Arrays.asList(0, 3));
        // With network 0 not ready but 3 ready, any ready entry in adOrder is enough, so the
        // result is true.
        ads.ads.get(0).isReady = false;
        assertTrue(ads.isAdReady());
        ads.ads.get(3).isReady = false;
        assertFalse(ads.isAdReady());
        ads.ads.get(3).isReady = true;
        // A lastShownTime of now blocks readiness even while network 3 is ready.
        ads.lastShownTime = System.currentTimeMillis();
        assertFalse(ads.isAdReady());
        ads.lastShownTime = 0;
        // Only network 0 is left in the order, and it is not ready, so the result is false.
        ads.adOrder.remove(Integer.valueOf(3));
        assertFalse(ads.isAdReady());

        // the banner is never shown, yet the delay restarts
        ads.adOrder.clear();
        ads.adOrder.add(-1);
        ads.ads.get(-1).isReady = true;
        ads.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // The banner is the only entry in adOrder, so nothing is shown, yet lastShownTime is
        // stamped within 5000 ms and readiness is blocked again.
        assertTrue(System.currentTimeMillis() - ads.lastShownTime < 5000);
        assertFalse(ads.isAdReady());
    }
}
