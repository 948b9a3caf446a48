/*
 * Hosts the game: onCreate wraps a GL view in two nested frame layouts and sets up sound, ads,
 * consent and the stored control type, and gameStep advances one frame by pumping queued tasks,
 * stepping the current level, requesting a render and applying any pending volume-key change.
 * Resume starts a fresh TimerThread and moves the play or ad screen to the pause or menu screen,
 * while pause interrupts that thread, cancels queued tasks and stops music. Progress, scores,
 * login and control type are read from SettingsStore. Hooks such as createGame, createTouchControl
 * and loadAll do nothing or return null here.
 */
package app.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class GameActivity extends Activity {

    /**
     * Read by the uncaught-exception handler, which skips reporting while this is still null.
     */
    protected Analytics myAnalitics;

    public void nextMusic() {
    }

    /**
     * Cached level; getLevel keeps it only while its levelId equals currentLevel.
     */
    protected GameLevel level;

    public BitmapLoader bitmapLoader = new BitmapLoader();

    public boolean analiticsenabled = false;

    /**
     * Tasks go to threadPool, which gameStep pumps on every step and onPause cancels with
     * cancelAll.
     */
    public Thread runInParallel(Runnable task) {
        return threadPool.enqueue(task);
    }

    ThreadPool threadPool = new ThreadPool();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TMP", " MainActivity onCreate.");
        // Registered first because later code, such as shouldAskFeedback and the touch control set
        // up in onResume, reaches this activity through App.getMainActivity.
        App.setMainActivity(this);
        application = getPackageName();
        this.ratesDownloader = new GameRatesDownloader();

        // Installed early so that failures in the rest of onCreate also reach the handler. The
        // handler reports to myAnalitics once it is set, then hands the error on.
        installExceptionHandler();

        // Android requires window features to be requested before setContentView, which runs a few
        // lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateAllLevelsScore();
        glesView = new GlesView(this);
        glesView.initGl();

        // Layout is mainFrame as the content view, holding gameFrame, which holds the GL view;
        // onResume attaches the touch listener to gameFrame.
        mainFrame = new FrameLayout(this);
        setContentView(mainFrame);

        gameFrame = new FrameLayout(this);
        mainFrame.addView(gameFrame);

        gameFrame.addView(glesView);

        controlType = loadControlType();
        soundManager = new SoundManager();
        setAdController(new AdController());

        myGDPR = new ConsentManager(getPublisherIDs());

        // A consent load failure is only printed, so the ad setup below still runs.
        try {
            myGDPR.loadConsent(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        addADS();

        getAdController().onCreateAds();

    }

    Thread mainThread;

    /**
     * Sums the stored scores of levels below the saved level id: with levelId 3 the total is
     * level_0 + level_1 + level_2, and with levelId 0 the loop does not run and the total stays 0.
     */
    void updateAllLevelsScore() {
        scoreTotal = 0;
        for (int i = 0; i < GameActivity.getLevelId(); i++) {
            scoreTotal += GameActivity.getLevelScore(i);
        }
        Log.d("TMP", "updateAllLevelsScore =" + scoreTotal);
    }

    private int scoreTotal;

    public int getScoreAllLevels() {
        return scoreTotal;
    }

    public GlesView getGlesView() {
        return glesView;
    }

    public FrameLayout gameFrame;

    private GlesView glesView;
    public FrameLayout mainFrame;

    public ControlType controlType;


    private String application;

    public void addButtonToPlayScreen(Sprite paintButton) {
        getGlesView().renderer.inputQueue.playScreen.components.add(paintButton);
    }

    /**
     * Empty here, so level is never assigned unless an override sets it.
     */
    public void createGame(int currentLevel) {


    }


    public GameLevel getLevel() {

        // A level is rebuilt whenever the stored one is missing or belongs to another level id.
        // Subclasses must set level inside createGame, or this returns null.
        if (level == null || level.levelId != currentLevel) {
            createGame(currentLevel);

        }


        return level;
    }

    /**
     * Starts at 0; changing it makes the next getLevel call build a new level.
     */
    int currentLevel = 0;

    /**
     * Needs onResume to have run first, since mainThread is only assigned there.
     */
    void gameStep() {
        threadPool.pump();
        getLevel().levelStep();

        getGlesView().requestRender();
        // loadAll runs once per activity instance, on the first step after the mesh loader passes
        // half progress; the loaded flag stops repeats.
        if (!loaded && getGlesView().renderer.meshLoader.progress > 0.5f) {
            loadAll();
            loaded = true;
        }


        getMyAnalitics().step();
        applyVolumeChange();


        // The main thread's state is logged only when it is no longer alive.
        String mainThreadStatus = mainThread.getState().toString();
        boolean alive = mainThread.isAlive();
        if (!alive) {
            Log.e("TMP", "mainThreadStatus=" + mainThreadStatus);
        }


    }

    TimerThread loopThread;

    /**
     * A missing login comes back as an empty string rather than null.
     */
    static String getLogin() {
        String ret = SettingsStore.readString("login", App.getContext());
        if (ret == null) ret = "";
        return ret;
    }

    /**
     * Asks once: after levelId reaches 5 it stores the feedback flag, so later calls return false.
     * With levelId 4 it returns false and writes nothing. With 5 it also resets the ad
     * controller's last-shown time to now and switches the input queue to the feedback screen.
     */
    static boolean shouldAskFeedback() {


        if(SettingsStore.readBoolean("feedback", App.getContext())){
            Log.e("TMP", "askFeedback alreadySended");
            return false;
        }

        if (GameActivity.getLevelId() >= 5) {
            SettingsStore.writeBoolean("feedback", App.getContext(), true);
            App.getMainActivity().getAdController().lastShownTime = System.currentTimeMillis();
            App.getMainActivity().getGlesView().renderer.inputQueue.setState(App.getMainActivity().getGlesView().renderer.inputQueue.feedbackScreen);
            return true;
        } else {
            return false;
        }
    }






    static int getLevelId() {
        return SettingsStore.readInt("levelId", App.getContext());
    }

    static int getLevelScore(int levelId) {
        // Each level's score has its own key, for example "level_2" for level 2.
        return SettingsStore.readInt("level_" + levelId, App.getContext());
    }

    public enum ControlType {
        buttons, swipes,buttonsAndSwipes,taptap, gravity,touch,touchAndSwipe,gravityAndSwipe,
    }

    /**
     * Fallback for loadControlType when nothing valid is stored.
     */
    public  ControlType defControlType=ControlType.swipes;

    /**
     * Matches the stored string against enum names ignoring case, so "SWIPES" gives swipes. A
     * ClassCastException from a value stored under another type is printed and treated as missing,
     * other errors are sent to analytics, and either way the default is returned.
     */
    private ControlType loadControlType() {
        try {
            String ret = null;
            try {
                ret = SettingsStore.readString("controlType", App.getContext());

            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (ret != null)
                for (ControlType t : ControlType.values())
                    if (ret.equalsIgnoreCase(t.name()))
                        return t;

        } catch (Throwable e) {
            getMyAnalitics().sendError(e);
        }
        return defControlType;
    }

    /**
     * Chains onto whatever default handler was set before, so the error is still passed on after
     * it is reported.
     */
    private void installExceptionHandler() {
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        if (myAnalitics != null)
                            myAnalitics.sendError(throwable);
                        if (previousHandler != null)
                            previousHandler.uncaughtException(thread, throwable);
                    }
                });
    }

    String getAppPackage() {
        return application;
    }

    private boolean loaded = false;


    public SoundManager getSound() {
        return soundManager;
    }

    /**
     * Moves the music volume by a tenth of its maximum, using integer division: with a maximum of
     * 15 the step is 1, so 14 goes up to 15 and 0 stays at 0 going down. Clearing volumeChange
     * means each pending request is applied only once, and the flags value 0 passes no UI flag.
     */
    void applyVolumeChange() {
        if (volumeChange != null) {
            AudioManager audiomanager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audiomanager == null) return;
            int current = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int v = volumeChange ?
                    Math.min(audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                            current + audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10) :
                    Math.max(0, current - audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10);
            audiomanager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    v,
                    0);
            SoundManager.readSystemVolume();
            volumeChange = null;
        }
    }

    /**
     * Switches the input queue to its adScreen state.
     */
    void showMainMenu() {
        getGlesView().renderer.inputQueue.setState(getGlesView().renderer.inputQueue.adScreen);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResume() {
        super.onResume();
        // Records the thread running the lifecycle callbacks so gameStep can check it is still
        // alive.
        mainThread = Thread.currentThread();

        // Interrupts any loop thread still held, so a stale loop is stopped before a new one
        // starts.
        if (loopThread != null)
            loopThread.interrupt();
        loopThread = new TimerThread();
        loopThread.start();

        try {
            // A game left on the play or ad screen when the activity is paused resumes into the
            // pause screen or the menu.
            if (getGlesView().renderer.inputQueue != null && getGlesView().renderer.inputQueue.currentState == getGlesView().renderer.inputQueue.playScreen) {
                getGlesView().renderer.inputQueue.setState(getGlesView().renderer.inputQueue.pauseScreen);
            }
            if (getGlesView().renderer.inputQueue != null && getGlesView().renderer.inputQueue.currentState == getGlesView().renderer.inputQueue.adScreen) {
                getGlesView().renderer.inputQueue.setState(getGlesView().renderer.inputQueue.menuScreen);
            }
            if (getGlesView().renderer.fpsMonitor != null)
                getGlesView().renderer.fpsMonitor.reset();
            nextMusic();
            getGlesView().onResume();
            getAdController().onResumeAds();
            if (gravityControl != null)
                gravityControl.register();

        } catch (Throwable e) {
            getMyAnalitics().sendError(e);
        }
        // Kept outside the try, so the touch listener is attached even when an earlier resume step
        // throws.
        if (getGlesView().renderer.touchControl == null)
            getGlesView().renderer.touchControl = App.getMainActivity().createTouchControl();
        gameFrame.setOnTouchListener(getGlesView().renderer.touchControl);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onPause() {
        super.onPause();
        try {
            getGlesView().onPause();
            getAdController().onPauseAds();
            threadPool.cancelAll();
            getSound().stopMusic();

            // Cleared so the next onResume simply starts a new loop thread.
            loopThread.interrupt();
            loopThread = null;
            if (gravityControl != null)
                gravityControl.unregister();
            // Detached so touches are not handled while paused; onResume attaches it again.
            gameFrame.setOnTouchListener(null);
        } catch (Throwable e) {
            getMyAnalitics().sendError(e);
        }
    }

    public void settingsMessage(String tag, String msg) {
    }

    @Override
    public void onBackPressed() {
        try {
            // Back presses go to whichever screen state is current.
            getGlesView().renderer.inputQueue.currentState.onBack();
        } catch (Throwable e) {
            getMyAnalitics().sendError(e);
        }
    }

    /**
     * Pending volume key: null means none, true means up and false means down. Several presses
     * before one game step collapse into a single step.
     */
    Boolean volumeChange;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                volumeChange = true;
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                volumeChange = false;
                return true;
            }
        } catch (Throwable e) {
            getMyAnalitics().sendError(e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up for the volume keys is also consumed, matching onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses of the volume keys are consumed too, so holding a key does not reach the
        // system.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    private SoundManager soundManager;

    @Override
    public void onStart() {
        super.onStart();
        try {
            getAdController().onStartAds();
        } catch (Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getAdController().onStopAds();
        } catch (Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getAdController().onDestroyAds();
        } catch (Throwable t) {
            getMyAnalitics().sendError(t);
        }
    }

    private AdController adController;

    void setAdController(AdController adController) {
        this.adController = adController;
    }

    AdController getAdController() {

        return adController;

    }

    public int getAdsDelay_ms() {
        // 30 seconds, expressed in milliseconds.
        return 1000 * 30;
    }

    /**
     * Returns null here; onResume stores the result as the renderer's touch control and attaches
     * it to gameFrame.
     */
    public TouchControl createTouchControl() {
        return null;
    }

    public Analytics getMyAnalitics() {
        return myAnalitics;
    }


    public ArrayList<Object> getScoreFieldsForMenu() {
        return null;
    }

    public ArrayList<Object> getScoreFieldsForPlay() {
        return null;
    }

    public LevelRenderer createRenderer() {
        return null;
    }

    public PaintLevelScene createPaint(InputQueue inputQueue) {
        return null;
    }

    public void addADS() {
    }

    public ArrayList<Object> getControlButtons() {
        return null;
    }

    public HashMap<String, ControlType> getControlTypes() {
        return null;
    }


    public void loadAll() {

    }

    public String[] getPublisherIDs() {
        // A single default publisher ID, passed to ConsentManager in onCreate.
        return new String[]{"1234"};
    }

    public ConsentManager myGDPR;

    /**
     * Registered in onResume and unregistered in onPause, but only when it is non-null.
     */
    public TiltSensor gravityControl;

    GameRatesDownloader ratesDownloader;

    /**
     * Made on the first surface change, which starts reading the ad settings.
     */
    AdSettings adSettings;
}
