/*
 * Creates BluetoothReaderFactory instances. It either returns a scanning SessionListener that
 * reports readers to a callback or, with no callback, obtains the Session for one address.
 */
package app.comm;

import android.content.Context;

import app.bluetooth.protocol.BluetoothReaderFactory;

/**
 * Entry point for BU01 readers.
 */
public class Connector {

    /**
     * A reader search whose hits go to callback.
     */
    public static SessionListener connectWithListener(Context ctx, SessionListener.SessionCallback callback) throws ProtocolException {
        return new BluetoothReaderFactory(ctx, callback);
    }

    /**
     * The reader at a known Bluetooth address; Session.init opens the link.
     */
    public static Session connect(Context ctx, String address) throws ProtocolException {
        return new BluetoothReaderFactory(ctx, null).connect(address);
    }
}
