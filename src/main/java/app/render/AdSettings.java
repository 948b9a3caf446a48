/*
 * Loads the ad and server settings. Defaults come first. Then each line of a local settings file
 * can set the ad order, add server addresses, choose a package to promote, or pass any other key
 * on to the main activity. The constructor hands one task to runInParallel, which checks the
 * thread's interrupt flag between steps. The task applies defaults, reads the file, runs the promo
 * image loader, downloads a fresh file and reads it over new defaults. Last, it fetches the promo
 * image when the chosen package differs from the one whose image is already loaded.
 */
package app.render;

import android.util.Log;

import java.util.ArrayList;

public class AdSettings {


    private final String logTag = "SETTINGS";
    /**
     * Both the local read and the download use this name, so they act on the same file.
     */
    private final String settingsFile = "ad_settings.txt";

    public AdSettings() {
        App.getMainActivity().runInParallel(new Runnable() {
            @Override
            public void run() {//проверка файла настроек
                Log.d(logTag, "new MySettings");
                // Defaults are applied first; the file read below replaces adOrder only if it
                // yields lines, and adds its servers after the default ones.
                setDefaults();
                // Each interrupt check ends the task between steps, and work already done stays in
                // place.
                if (Thread.currentThread().isInterrupted()) return;//stop invoke
                // The file is read once from the local copy, then again, over fresh defaults, after
                // downloadFile fetches a fresh one.
                readSettings();
                if (Thread.currentThread().isInterrupted()) return;//stop invoke
                App.getMainActivity().getAdController().promoAd.imageLoader.run();
                if (Thread.currentThread().isInterrupted()) return;//stop invoke
                App.getMainActivity().ratesDownloader.fileHelper.downloadFile(settingsFile);
                if (Thread.currentThread().isInterrupted()) return;//stop invoke
                setDefaults();
                readSettings();
                if (Thread.currentThread().isInterrupted()) return;//stop invoke
                // When the package to promote equals the package whose image is already loaded,
                // the task ends without downloading it again. Both values must be non-null to
                // match.
                if (App.getMainActivity().getAdController().promoAd.packageName != null
                        && App.getMainActivity().getAdController().promoAd.loadedPackage != null
                        && App.getMainActivity().getAdController().promoAd.packageName.equals(App.getMainActivity().getAdController().promoAd.loadedPackage)) {
                    Log.e(logTag, "MainActivity.adsControl.myAD.appToPromoute.equals(MainActivity.adsControl.myAD.appToPromouteLoadedImage)");
                    return;
                }
                if (Thread.currentThread().isInterrupted()) return;//stop invoke
                if (App.getMainActivity().getAdController().promoAd.packageName != null) {
                    // The image name is the package name plus .jpg, so com.example.game gives
                    // com.example.game.jpg.
                    App.getMainActivity().ratesDownloader.fileHelper.downloadFile(App.getMainActivity().getAdController().promoAd.packageName + ".jpg");
                    App.getMainActivity().getAdController().promoAd.imageLoader.run();  //обновление картинки, если нужно
                }

            }
        });
    }

    /**
     * A null or empty read leaves everything as setDefaults left it.
     */
    private void readSettings() {
        Log.e(logTag, "start read settingsMessage file");
        ArrayList<String> lines = null;
        try {
            lines = App.getMainActivity().ratesDownloader.fileHelper.readFile(settingsFile, App.getMainActivity());
            if (lines == null) {
                return;
            }
            if (lines.isEmpty()) {
                return;
            }
            // Any non-empty file clears the default ad order, so a file with no [interstitial]
            // line leaves adOrder empty.
            App.getMainActivity().getAdController().adOrder.clear();
            for (String line : lines) {// a line is "[key]value", optionally prefixed with "=" and the package name it applies to
                try {
                    // A line without [ gives t = -1, so substring(0, -1) throws and the catch
                    // below skips that line.
                    int t = line.indexOf("[");
                    // A prefix of two or more characters must be = followed by this app's package
                    // name, or the line is skipped. No prefix, or a one-character prefix, applies
                    // the line to every package. For example, =com.example.app[exit]x applies only
                    // in com.example.app.
                    if (line.substring(0, t).length() > 1
                            && (!line.substring(0, t).substring(1).equalsIgnoreCase(App.getContext().getPackageName())
                            || !line.substring(0, t).substring(0, 1).equalsIgnoreCase("="))) {
                        continue;
                    }
                    // The key lies between the first [ and the first ]. The value is everything
                    // after that ].
                    String key = line.substring(line.indexOf("[") + 1, line.indexOf("]"));
                    switch (key) {
                        case "interstitial":
                            // [interstitial]2 appends 2. A value that is not an integer throws,
                            // and only that line is dropped.
                            App.getMainActivity().getAdController().adOrder.add(Integer.parseInt(line.substring(line.indexOf("]") + 1)));
                            break;
                        case "admob_rewarded":
                            break;
                        case "javaServer": {
                            App.getMainActivity().ratesDownloader.serverList.add(serverAddress(line.substring(line.indexOf("]") + 1)));
                            break;
                        }
                        case "fileServer": {
                            App.getMainActivity().ratesDownloader.adServers.add(serverAddress(line.substring(line.indexOf("]") + 1)));
                            break;
                        }
                        case "exit":
                            // Each [exit] line overwrites packageName, so the last one in the file
                            // wins.
                            App.getMainActivity().getAdController().promoAd.packageName = line.substring(line.indexOf("]") + 1);
                            break;
                        default:
                            // Unknown keys are passed along with the whole line, prefix and key
                            // included.
                            App.getMainActivity().settingsMessage(key, line);
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } // just don't process the line
            }
            Log.e(logTag, "end read settingsMessage file.adPriority=" + App.getMainActivity().getAdController().adOrder.toString() +
                    "   myAD.appToPromoute=" + App.getMainActivity().getAdController().promoAd.packageName);
        }catch (Throwable e) {
            e.printStackTrace();

        }
    }

    /**
     * Resets adOrder to 0 then 3 and rebuilds both server lists. readSettings then adds to this
     * state.
     */
    private void setDefaults() {
        Log.e(logTag, "set defoults ADPriority");
        App.getMainActivity().getAdController().adOrder.clear();
        App.getMainActivity().getAdController().adOrder.add(0);
        App.getMainActivity().getAdController().adOrder.add(3);//default
        App.getMainActivity().ratesDownloader.serverList.clear();
        App.getMainActivity().ratesDownloader.adServers.clear();
        // A stored server, written as the [javaServer] and [fileServer] lines write it, takes the
        // place of that list's fixed entries.
        String javaServer = SettingsStore.readString("javaServer", App.getContext());
        String fileServer = SettingsStore.readString("fileServer", App.getContext());
        if (javaServer != null) {
            App.getMainActivity().ratesDownloader.serverList.add(serverAddress(javaServer));
        } else {
            App.getMainActivity().ratesDownloader.serverList.add(App.getMainActivity().ratesDownloader.new ServerAddress("203.0.113.10", 36487));
            App.getMainActivity().ratesDownloader.serverList.add(App.getMainActivity().ratesDownloader.new ServerAddress("203.0.113.20", 36487));
            App.getMainActivity().ratesDownloader.serverList.add(App.getMainActivity().ratesDownloader.new ServerAddress("server.example", 36487));
        }
        if (fileServer != null) {
            App.getMainActivity().ratesDownloader.adServers.add(serverAddress(fileServer));
        } else {
            App.getMainActivity().ratesDownloader.adServers.add(App.getMainActivity().ratesDownloader.new ServerAddress("http://server.example", 80));
            App.getMainActivity().ratesDownloader.adServers.add(App.getMainActivity().ratesDownloader.new ServerAddress("http://mirror.example", 80));
            App.getMainActivity().ratesDownloader.adServers.add(App.getMainActivity().ratesDownloader.new ServerAddress("http://203.0.113.10", 80));
            App.getMainActivity().ratesDownloader.adServers.add(App.getMainActivity().ratesDownloader.new ServerAddress("http://203.0.113.20", 80));
        }

    }

    private GameRatesDownloader.ServerAddress serverAddress(String hostAndPort) {
        return App.getMainActivity().ratesDownloader.new ServerAddress(hostAndPort.substring(0, hostAndPort.lastIndexOf(":")),
                Integer.parseInt(hostAndPort.substring(hostAndPort.lastIndexOf(":") + 1)));
    }
}
