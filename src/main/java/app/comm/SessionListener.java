package app.comm;

/**
 * Finds readers: onConnected starts the search, onDisconnected stops it. Each reader found is
 * handed to the SessionCallback.
 */
public interface SessionListener {

    void onConnected();

    void onDisconnected();

    interface SessionCallback {
        void onSession(Session session);
    }
}
