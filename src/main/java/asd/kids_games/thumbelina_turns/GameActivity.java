/*
 * Game-specific activity built on app.render.GameActivity. It supplies the level, touch control
 * and renderer factories, loads the game's sound ids into static fields, creates the banner and
 * the two interstitial networks, and plays R.raw.les on each resume. settingsMessage lets tagged
 * settings lines replace the ids that the interstitial networks read in their onCreate.
 */
package asd.kids_games.thumbelina_turns;

import app.render.App;
import app.render.LevelRenderer;
import app.render.SoundManager;
import app.render.TouchControl;

import android.os.Bundle;

import java.util.ArrayList;

public class GameActivity extends app.render.GameActivity {
    AdMobAds adMobAds;
    ChartBoostAds chartBoostAds;

    @Override
    public void createGame(int levelId) {
        // A negative id creates no level and leaves the current one in place.
        if (levelId<0)
            return;
        level = new Level(levelId);
    }

    @Override
    public void loadAll(){
        super.loadAll();// call first
        try {
            WIN = SoundManager.loadSound(R.raw.win);
            BONUS = SoundManager.loadSound(R.raw.bonus);
            // stepSounds is static and only ever appended to, so each call of loadAll adds three
            // more ids.
            stepSounds.add(SoundManager.loadSound(R.raw.step0));
            stepSounds.add(SoundManager.loadSound(R.raw.step1));
            stepSounds.add(SoundManager.loadSound(R.raw.step2));
            SNAKE = SoundManager.loadSound(R.raw.snake);
            JUK = SoundManager.loadSound(R.raw.beetle);
            KROT = SoundManager.loadSound(R.raw.krot);
            BELKA = SoundManager.loadSound(R.raw.belka);
            KUZNEC = SoundManager.loadSound(R.raw.kuznec);
        } catch (Throwable e){
            getMyAnalitics().sendError(e, "load sounds");
        }
    }

    @Override
    public TouchControl createTouchControl() {
        return new MyTouchControl();
    }

    @Override
    public LevelRenderer createRenderer(){
        return new GameRenderer(getGlesView().renderer);
    }
    static ArrayList<Integer> stepSounds = new ArrayList<>();
    /**
     * -1 marks a sound that has not been loaded.
     */
    public static int
        WIN = -1,
        BONUS = -1,
        JUK = -1,
        KROT = -1,
        BELKA = -1,
        KUZNEC = -1,
        SNAKE = -1;
    @Override
    public void addADS() {

        // Only a local reference is kept: the banner's constructor builds the layout and sends its
        // request at once.
        AdMobBanner adMobBanner = new AdMobBanner("ca-app-pub-0000000000000000~0000000000","ca-app-pub-0000000000000000/0000000000");
        // Networks 0 and 3 of adOrder; ad_settings.txt may replace their ids through
        // settingsMessage.
        adMobAds = new AdMobAds("ca-app-pub-0000000000000000~0000000000","ca-app-pub-0000000000000000/0000000000");
        chartBoostAds = new ChartBoostAds("000000000000000000000000","0000000000000000000000000000000000000000");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analiticsenabled = true;
        myAnalitics = new MyAnalitics("YOUR_ANALYTICS_API_KEY");


    }

    @Override
    public void onResume() {
        super.onResume();
        App.getMainActivity().getSound().playMusic(R.raw.les);
    }
    @Override
    public void settingsMessage(String tag, String msg) {
        switch (tag){
            case "admob":
                // Takes the text after the first ']': "[admob]abc" gives "abc"; with no ']'
                // indexOf returns -1, so the whole message is used.
                adMobAds.adUnit = msg.substring(msg.indexOf("]")+1);
                break;
            case "chartboost":
                // app id and signature are separated by a literal '|'
                String[] apps = msg.substring(msg.indexOf("]")+1).split("\\|");
                chartBoostAds.appId = apps[0];
                chartBoostAds.appSignature = apps[1];
        }
    }
}
