/*
 * Android bound service that creates one NfcReader and one LeScanner when it starts and hands
 * itself to clients through LocalBinder, so every screen shares them. Scan results go to whichever
 * ScanListener was set last, while the reader listener goes straight to the reader. On destroy,
 * the scan stops before the reader disconnects.
 */
package com.evdazo.bleNfc;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evdazo.bleNfc.device.NfcReader;
import com.evdazo.bleNfc.device.ReaderListener;
import com.evdazo.bleNfc.scan.LeScanner;
import com.evdazo.bleNfc.scan.ScanListener;

/**
 * Bound service that holds the reader and the LE scanner for the screens. The scanner is built
 * once with a forwarding listener, so a screen can set its scan listener after taking the scanner.
 */
public class BleNfcDeviceService extends Service {
    public NfcReader reader;
    public LeScanner scanner;
    /**
     * May be null; the scanner's forwarding listener then drops results.
     */
    private ScanListener scanListener;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BleNfcDeviceService getService() {
            return BleNfcDeviceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        reader = new NfcReader(this);
        scanner = new LeScanner(this, new ScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Read once into a local, so the null check and the call use the same listener
                // even if a screen swaps it meanwhile.
                ScanListener listener = scanListener;
                if (listener != null) {
                    listener.onDeviceFound(device, rssi, scanRecord);
                }
            }

            @Override
            public void onScanStopped() {
                ScanListener listener = scanListener;
                if (listener != null) {
                    listener.onScanStopped();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setReaderListener(ReaderListener listener) {
        reader.setReaderListener(listener);
    }

    public void setScanListener(ScanListener listener) {
        scanListener = listener;
    }

    @Override
    public void onDestroy() {
        // Stops scanning before disconnecting the reader, then lets Service finish its teardown.
        scanner.stopScan();
        reader.disconnect();
        super.onDestroy();
    }
}
