/*
 * Groups the callback through which a scan hands over each found device as a Transport.
 */
package app.comm;

public class TransportCallbacks {

    /**
     * Receives each device found by a scan, as a transport to it.
     */
    public interface TransportCallback {
        void onTransport(Transport transport);
    }
}
