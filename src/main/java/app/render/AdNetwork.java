package app.render;

/**
 * One ad network. The constructor registers it in the main activity's AdController under its id,
 * which adOrder names; the controller forwards the activity lifecycle to it and shows it when it
 * reports isReady.
 */
public abstract class AdNetwork {
    public String adName;
    /**
     * Volatile, so a write from one thread is seen by the thread that reads it to decide whether
     * to show.
     */
    public volatile boolean isReady;
    /**
     * Counts failed loads, so a network can stop retrying.
     */
    public int loads;

    /**
     * Registration runs before any subclass constructor body, so the controller can reach this
     * network before the subclass's own fields are set. A second network with the same id takes
     * the first one's place.
     */
    public AdNetwork(int id) {
        App.getMainActivity().getAdController().ads.put(id, this);
    }

    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    /**
     * Returns false when nothing was shown.
     */
    public abstract boolean show();

    /**
     * Returns true when the network used the back press.
     */
    public abstract boolean onBackPressed();
}
