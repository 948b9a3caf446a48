/*
 * Checks that a settings line "[chartboost]app123|sig456" is split at the bar into the Chartboost
 * app id and app signature kept on the activity.
 */
package asd.kids_games.thumbelina_turns;

import app.render.GameDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsMessageTest {

    @Test
    public void chartboostLineSetsAppIdAndSignature() {
        GameActivity activity = (GameActivity) new GameDevice().activity;
        activity.settingsMessage("chartboost", "[chartboost]app123|sig456");
        assertEquals("app123", activity.chartBoostAds.appId);
        assertEquals("sig456", activity.chartBoostAds.appSignature);
    }
}
