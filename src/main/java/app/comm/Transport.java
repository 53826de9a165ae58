/*
 * Abstracts the byte link to one reader. The owner opens it with a handler, sends raw bytes, and
 * receives link state and incoming bytes through that handler.
 */
package app.comm;

import android.content.Context;

/**
 * The link to one reader. Equal transports lead to the same device.
 */
public interface Transport {

    /**
     * Opens the link; events arrive on the main thread.
     */
    void init(Context ctx, TransportEventHandler handler);

    /**
     * Ends the link (the handler then gets onLinkLost).
     */
    void close();

    /**
     * Sends raw bytes. BluetoothTransport queues them and writes them in pieces of at most 20
     * bytes.
     */
    void send(byte[] data);

    /**
     * Signal strength seen when the device was found, in dB.
     */
    int getRssi();

    /**
     * Device address.
     */
    String getAddress();

    /**
     * Advertised device name.
     */
    String getName();

    interface TransportEventHandler {
        /**
         * The link is lost.
         */
        void onLinkLost();

        /**
         * BluetoothTransport delivers a copy of each notification's bytes here.
         */
        void onData(byte[] data);

        /**
         * The link is up and ready for data.
         */
        void onLinkReady();
    }
}
