/*
 * Collects analytics records in three thread-safe queues (screens, named events and error reports)
 * and echoes each one to the Android log as it is added. sendError builds a text report from a
 * label, the app version when the package lookup succeeds, and the throwable's stack trace, then
 * logs and queues it.
 */
package app.render;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Analytics {

    /**
     * Each entry is a two-element array of name and text, kept in the order it was added.
     */
    protected final ConcurrentLinkedQueue<String[]> eventStack = new ConcurrentLinkedQueue<>();
    protected final ConcurrentLinkedQueue<String> screenStack = new ConcurrentLinkedQueue<>();
    protected final ConcurrentLinkedQueue<String[]> errorStack = new ConcurrentLinkedQueue<>();

    void logScreen(String name) {
        screenStack.add(name);
        Log.d("SCREEN", name);
    }

    void logEvent(String name, String text) {
        eventStack.add(new String[]{name, text});
        Log.d(name, text);
    }

    public void step() {

    }

    public void sendError(Throwable throwable) {
        // Uses the calling thread's name as the report label.
        sendError(throwable, Thread.currentThread().getName());
    }

    public void sendError(Throwable throwable, String additionText) {

        StringBuilder ts = new StringBuilder();
        ts.append("Exception|Error in thread: ").append(additionText).append("\n");
        String versionName = null;
        try {
            versionName = "Version:  "+App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (versionName != null) {
            ts.append("appVersion:").append(versionName).append("\n");
        }
        if (throwable != null) {
            throwable.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            // Keeps the trace from the first "Caused by" onward; with none, indexOf gives -1,
            // which is clamped to 0, so the whole trace is kept.
            int ind = sw.toString().indexOf("Caused by");
            ind = Math.max(0, ind);
            String exceptionName = sw.toString().substring(ind);
            ts.append(exceptionName);
        }
        Log.e("ERROR", ts.toString());
        errorStack.add(new String[]{"ERROR", ts.toString()});
    }

}
