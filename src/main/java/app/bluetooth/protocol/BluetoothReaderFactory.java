/*
 * Wraps Bluetooth links in ReaderProtocol sessions. The constructor registers a callback that
 * turns each Transport delivered to it into a ReaderProtocol for the SessionCallback, while
 * connect builds one for a remote device address. Either session still needs its own connect call
 * before it accepts commands.
 */
package app.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.comm.ProtocolException;
import app.comm.Session;
import app.comm.SessionListener;
import app.comm.Transport;
import app.comm.TransportCallbacks.TransportCallback;

public class BluetoothReaderFactory extends BluetoothBase implements SessionListener {

    public BluetoothReaderFactory(Context ctx, final SessionCallback callback) throws ProtocolException {
        super(ctx);
        setCallback(new TransportCallback() {
            @Override
            public void onTransport(Transport transport) {
                callback.onSession(new ReaderProtocol(transport));
            }
        });
    }

    public Session connect(String address) throws ProtocolException {
        BluetoothDevice device = getAdapter().getRemoteDevice(address);
        // A null device is reported as ProtocolException code -2.
        if (device == null) {
            throw new ProtocolException(-2, "Bluetooth is not found");
        }
        return new ReaderProtocol(new BluetoothTransport(device, 0));
    }
}
