/*
 * Robolectric tests that start the game against servers on the loopback address and check what
 * reaches the screens. A RatesServer fed with another player's score drives the menu's rates list
 * and the on-screen keyboard login. An AdSettingsServer serving a settings file and a promo image
 * drives the ad order and the exit banner. A local settings file and a hand-written socket server
 * pin the parsing rules. Private state is read by reflection through GameDevice.field, and each
 * server started is kept in a field so stopServers closes it after the test.
 */
package app.render;

import android.graphics.Bitmap;

import gameservers.AdSettingsServer;
import gameservers.RatesServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static app.render.GameDevice.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * Set only by the rates tests; left null elsewhere, which stopServers checks for.
     */
    private RatesServer rates;
    private AdSettingsServer files;

    @After
    public void stopServers() throws Exception {
        // Runs after failing tests too, so a server left open cannot outlive its test.
        if (rates != null) rates.close();
        if (files != null) files.close();
    }

    /**
     * Reads the menu's private levelRates list by reflection; the same list object is returned, so
     * callers can compare identity across refreshes.
     */
    private static List<GameRatesDownloader.SocketClient.RateEntry> rates(MenuScreen menu) throws ReflectiveOperationException {
        // field returns Object, so the cast to a generic list cannot be checked.
        @SuppressWarnings("unchecked")
        List<GameRatesDownloader.SocketClient.RateEntry> list = (List<GameRatesDownloader.SocketClient.RateEntry>) field(menu, "levelRates");
        return list;
    }

    /** Another player's device reporting its score to the server. */
    private static void otherPlayer(int port, String deviceId, String name, int score) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Sends one score report ending with the "?!|!|!?|" marker that a rates line must
            // carry.
            new PrintWriter(socket.getOutputStream(), true).println("game_rate|" + deviceId + "|" + name + "|x|" + score + "|?!|!|!?|");
            // Blocks until the server answers one line, so the report has been handled before the
            // test starts the device.
            new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    public void ratesReachTheMenuPanelWithTheTypedLogin() throws Exception {
        // Port 0 lets the system choose a free port, read back through getPort.
        rates = new RatesServer(0, 10);
        otherPlayer(rates.getPort(), "d1", "Bob", 30);
        // the stored server is down; the settings file lists the one that answers after it
        GameDevice device = new GameDevice("127.0.0.1:9", "http://127.0.0.1:9");
        // The settings file names the live rates server as a javaServer line, so the game can
        // reach it after the stored address fails.
        Files.write(new File(device.activity.getFilesDir(), "ad_settings.txt").toPath(),
                ("[javaServer]127.0.0.1:" + rates.getPort()).getBytes(StandardCharsets.UTF_8));
        device.startSurface(1280, 720);
        // Waits up to 60000 ms of frames for three rate entries.
        assertTrue(device.framesUntil(() -> device.rateEntries() == 3, 60000));
        MenuScreen menu = device.renderer().inputQueue.menuScreen;
        List<GameRatesDownloader.SocketClient.RateEntry> list = rates(menu);
        // Bob's reported score shows up as the first entry, for level 1; the third entry has level
        // 2 and score 0.
        assertEquals("Bob", list.get(0).rateName);
        assertEquals(1, list.get(0).levelId);
        assertEquals(2, list.get(2).levelId);
        assertEquals(0, list.get(2).score);

        // the rates button slides the panel up, the name field opens the keyboard
        device.frames(5);
        // 0.96 × 720 = 691.2 px, near the bottom centre of the 1280 × 720 surface.
        device.tap(640, 0.96f * 720);
        // Gives the panel frames to finish sliding before its field is tapped.
        device.frames(20);
        // Taps (768, 432), where the name field sits once the panel is up.
        device.tap(0.6f * 1280, 0.6f * 720);
        device.frame();
        Object layout = field(menu, "layout");
        MenuScreen.KeyboardPanel keyboard = (MenuScreen.KeyboardPanel) field(layout, "keyboardPanel");
        assertTrue(keyboard.isOpen);
        for (String key : new String[]{"a", "n", "n"}) {
            MenuScreen.KeyboardPanel.KeyButton button = key(keyboard, key);
            // Key positions are fractions of the screen, so they are scaled by the surface size.
            device.tap(button.posX * 1280, button.posY * 720);
            // One frame per tap lets each key press be handled before the next.
            device.frame();
        }
        // The lower-case taps "a", "n", "n" give "Ann", so the first letter comes out capitalised.
        assertEquals("Ann", GameActivity.getLogin());
        device.tap(key(keyboard, "Ok").posX * 1280, key(keyboard, "Ok").posY * 720);
        device.frames(5);
        assertTrue(!keyboard.isOpen);
        // The typed login replaces the name shown in the third row, not Bob's.
        MenuScreen.LevelList rows = (MenuScreen.LevelList) field(layout, "levelList");
        assertEquals("Ann", rows.nameItems.get(2).name);
    }

    /**
     * Searches every key row for the button whose text matches; a widget that is not a KeyButton
     * would throw ClassCastException, and a missing key fails with its text.
     */
    private static MenuScreen.KeyboardPanel.KeyButton key(MenuScreen.KeyboardPanel keyboard, String text) {
        for (List<Widget> row : keyboard.keyRows)
            for (Widget w : row)
                if (((MenuScreen.KeyboardPanel.KeyButton) w).keyText.equals(text)) return (MenuScreen.KeyboardPanel.KeyButton) w;
        throw new AssertionError(text);
    }

    @Test
    public void servedAdSettingsChangeTheOrderAndThePromoReachesTheExitScreen() throws Exception {
        File folder = Files.createTempDirectory("ad_settings").toFile();
        // Two interstitial lines and an exit line; the promo image must be named after the exit
        // package plus ".jpg".
        Files.write(new File(folder, "ad_settings.txt").toPath(),
                "[interstitial]3\n[interstitial]0\n[exit]com.example.promoted_game\n".getBytes(StandardCharsets.UTF_8));
        // the size the 720 px high screen asks for, so the decode is used as it is
        Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff0277bd);
        // Written as JPEG at quality 90, so the game decodes a real compressed file.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "com.example.promoted_game.jpg"))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        files = new AdSettingsServer(0, folder);
        // The first address points at port 9, where no rates server runs; only the settings URL
        // matters here.
        GameDevice device = new GameDevice("127.0.0.1:9", "http://127.0.0.1:" + files.getPort());
        device.startSurface(1280, 720);
        AdController ads = device.activity.getAdController();
        // Waits until the promo image is ready and the menu is showing.
        assertTrue(device.framesUntil(() -> ads.promoAd.isPromoReady() && device.screen() instanceof MenuScreen, 60000));
        // The interstitial ids keep the file's order: 3, then 0.
        assertEquals(Arrays.asList(3, 0), ads.adOrder);
        assertEquals("com.example.promoted_game", ads.promoAd.loadedPackage);
        // A back press on the menu should lead to the exit screen.
        device.activity.onBackPressed();
        assertTrue(device.framesUntil(() -> device.screen() instanceof ExitScreen, 2000));
        Object banner = field(device.screen(), "adBanner");
        // The banner holds the very bitmap the promo loaded, not a second decode.
        assertSame(ads.promoAd.image, field(banner, "bitmap"));
        assertNotNull(field(banner, "label"));
        // the cached decode stays usable for another size
        assertNotNull(device.activity.bitmapLoader.loadScaledFile(device.activity, "com.example.promoted_game.jpg", 128, 128));
    }

    @Test
    public void settingsFileKeepsThisPackagesLinesAndSkipsMalformedOnes() throws Exception {
        GameDevice device = new GameDevice();
        // Covers the accepted and rejected line forms: a bare key, this package's "=" prefix,
        // another package's prefix, one- and two-character prefixes, a line with no key, a
        // non-numeric value, a javaServer address without a port and an admob unit.
        Files.write(new File(device.activity.getFilesDir(), "ad_settings.txt").toPath(), String.join("\n",
                "[interstitial]3",
                "=asd.kids_games.thumbelina_turns[interstitial]5",
                "=com.other.game[interstitial]7",
                "x[interstitial]8",
                "xy[interstitial]9",
                "no key here",
                "[interstitial]four",
                "[javaServer]127.0.0.1",
                "[admob]ca-app-pub-1/2",
                "[exit]com.example.promoted_game").getBytes(StandardCharsets.UTF_8));
        device.startSurface(1280, 720);
        AdController ads = device.activity.getAdController();
        // The exit line is read last, so its package appearing means the whole file has been read.
        assertTrue(device.framesUntil(() -> "com.example.promoted_game".equals(ads.promoAd.packageName), 20000));
        // Accepted: 3 unprefixed, 5 under this package, 8 after the one-character prefix; 7, 9 and
        // "four" are dropped.
        assertEquals(Arrays.asList(3, 5, 8), ads.adOrder);
        assertEquals(1, device.activity.ratesDownloader.serverList.size());
        // The admob value is kept whole, slash included, as the AdMob ads' unit.
        assertEquals("ca-app-pub-1/2", field(field(device.activity, "adMobAds"), "adUnit"));
    }

    @Test
    public void ratesLineNeedsTheMarkerAndDropsAPartialTriple() throws Exception {
        // The first reply holds the triple (1, Ann, 120), a partial (2, Bob) and the marker; the
        // second has a full triple but no marker.
        LinkedList<String> replies = new LinkedList<>(Arrays.asList("x|1|Ann|120|2|Bob|?!|!|!?|", "x|3|Cid|7|"));
        // Backlog 5 on the loopback address, port chosen by the system.
        ServerSocket fake = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Serves one connection per queued reply: it reads the request line, then answers with the
        // next reply, and stops once the queue is empty.
        Thread server = new Thread(() -> {
            while (!replies.isEmpty()) {
                try (Socket s = fake.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    new PrintWriter(s.getOutputStream(), true).println(replies.poll());
                } catch (Exception e) {
                    // Any socket error, such as the close at the end of the test, ends the thread.
                    return;
                }
            }
        });
        server.start();
        GameDevice device = new GameDevice("127.0.0.1:" + fake.getLocalPort(), "http://127.0.0.1:9");
        device.startSurface(1280, 720);
        // Only one entry arrives because the partial Bob pair is dropped.
        assertTrue(device.framesUntil(() -> device.rateEntries() == 1, 60000));
        MenuScreen menu = device.renderer().inputQueue.menuScreen;
        List<GameRatesDownloader.SocketClient.RateEntry> first = rates(menu);
        assertEquals("Ann", first.get(0).rateName);
        assertEquals(120, first.get(0).score);
        // Makes the downloader connect again and receive the unmarked reply.
        device.activity.ratesDownloader.restart();
        // The reply is removed from the queue before it is sent, so an empty queue means the
        // second answer is under way.
        assertTrue(device.framesUntil(() -> replies.isEmpty(), 5000));
        // Frames that give the second reply time to be applied if it were accepted.
        device.frames(10);
        // The very same list object remains, so the reply without the marker replaced nothing.
        assertSame(first, rates(menu));
        fake.close();
    }
}
