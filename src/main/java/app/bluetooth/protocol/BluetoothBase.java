/*
 * Wraps the default Bluetooth adapter to run an LE scan and turns every advertisement into a
 * BluetoothTransport, which it passes to the registered TransportCallback. The constructor fails
 * with code -2 when the device has no adapter, so a constructed instance always holds one.
 * setCallback may be called before or after startScan.
 */
package app.bluetooth.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.comm.ProtocolException;
import app.comm.TransportCallbacks.TransportCallback;

/**
 * Scans for readers over Bluetooth LE: startScan starts the scan, stopScan stops it.
 * Every advertisement seen is handed on as a transport to its device.
 */
public class BluetoothBase {
    private BluetoothAdapter adapter;
    private TransportCallback callback;

    /**
     * One shared scan callback lets stopScan cancel exactly the scan that startScan began.
     * Repeated advertisements of one device yield new transports that are equal to each other.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (callback != null) {
                callback.onTransport(new BluetoothTransport(device, rssi));
            }
        }
    };

    public BluetoothBase(Context ctx) throws ProtocolException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ProtocolException(-2, "Bluetooth is not found");
        }
    }

    public void setCallback(TransportCallback callback) {
        this.callback = callback;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void startScan() {
        adapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        adapter.stopLeScan(scanCallback);
    }
}
