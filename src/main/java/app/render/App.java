/*
 * Keeps process-wide statics: the application context, set in onCreate, and the main game
 * activity, set through setMainActivity; both stay null until set.
 */
package app.render;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context appContext;
    static boolean vrMode;
    private static GameActivity mainActivity;

    static void setMainActivity(GameActivity mainActivity) {
        App.mainActivity = mainActivity;
    }

    public static Context getContext() {
        return appContext;
    }

    public static GameActivity getMainActivity(){
        return App.mainActivity;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        App.appContext = getApplicationContext();
    }
}
