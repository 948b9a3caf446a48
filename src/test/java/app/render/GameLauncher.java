package app.render;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import asd.kids_games.thumbelina_turns.LevelProbe;
import gameservers.AdSettingsServer;
import gameservers.RatesServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game under Robolectric and plays it from typed commands, one a line:
 * tap X Y, swipe left|right|up|down, back, key up|down, pause, resume, wait N, quit.
 * It does only what the device and the GL thread do, and prints one status line per command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    private static final String EOF = "\u0004";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private GameDevice device;

    @Test
    public void play() throws Exception {
        RatesServer rates = new RatesServer(0, 10);
        AdSettingsServer files = new AdSettingsServer(0, new File("stubs/ad_settings"));
        device = new GameDevice("127.0.0.1:" + rates.getPort(), "http://127.0.0.1:" + files.getPort());
        device.startSurface(1280, 720);

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        System.out.println("ready: " + status());
        while (true) {
            // The GL thread keeps drawing while no command has come.
            String line = lines.poll(30, TimeUnit.MILLISECONDS);
            if (line == null) {
                device.frame();
                continue;
            }
            String[] words = line.trim().toLowerCase(Locale.ROOT).split("\\s+");
            if (words[0].equals("quit") || line.equals(EOF)) break;
            try {
                run(words);
            } catch (RuntimeException e) {
                System.out.println("? " + line + " (" + e + ")");
            }
            device.frames(3);
            System.out.println(line.trim() + ": " + status());
            if (device.activity.isFinishing()) break;
        }
        rates.close();
        files.close();
    }

    private void run(String[] words) {
        switch (words[0]) {
            case "tap":
                device.tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "swipe":
                int dx = words[1].equals("left") ? -1 : words[1].equals("right") ? 1 : 0;
                int dy = words[1].equals("up") ? -1 : words[1].equals("down") ? 1 : 0;
                if (dx == 0 && dy == 0) throw new IllegalArgumentException("swipe left|right|up|down");
                device.swipe(dx, dy);
                break;
            case "back":
                device.activity.onBackPressed();
                break;
            case "key":
                int code = words[1].equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                device.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                device.activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "pause":
                device.controller.pause().stop();
                break;
            case "resume":
                device.controller.restart().resume();
                // The surface comes back with the activity.
                device.renderer().onSurfaceChanged(null, 1280, 720);
                break;
            case "wait":
                device.frames(Integer.parseInt(words[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    private String status() {
        GameActivity activity = device.activity;
        GameLevel level = activity.level;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        StringBuilder s = new StringBuilder();
        s.append("screen=").append(device.screenName());
        if (level != null) {
            s.append(String.format(Locale.ROOT, " level=%d hero=(%.2f,%.2f,%s) next=%s gameOver=%b win=%b",
                    level.levelId, level.gameHero.x, level.gameHero.y, LevelProbe.action(level),
                    LevelProbe.describe(LevelProbe.nextObstacle(level)), level.isGameOver, level.isWin));
        }
        s.append(" levelId=").append(GameActivity.getLevelId());
        s.append(" score=").append(activity.getScoreAllLevels());
        s.append(" volume=").append(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        s.append(" login=").append(GameActivity.getLogin());
        s.append(" rates=").append(device.rateEntries());
        s.append(" promo=").append(activity.getAdController().promoAd.isPromoReady());
        return s.toString();
    }
}
