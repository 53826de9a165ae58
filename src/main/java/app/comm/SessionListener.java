/*
 * Lets callers scan for readers without touching Bluetooth types; results arrive as Session
 * objects.
 */
package app.comm;

/**
 * Finds readers: startScan starts the search, stopScan stops it. Each reader found is
 * handed to the SessionCallback.
 */
public interface SessionListener {

    void startScan();

    void stopScan();

    interface SessionCallback {
        void onSession(Session session);
    }
}
