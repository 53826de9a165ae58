/*
 * Runs Bluetooth LE scans through the adapter's callback API, appending each reported device to a
 * static list and passing it to an optional ScanListener and an optional public ScanCallback. The
 * constructor checks for BLE support and turns the adapter on if it is off. startScan clears the
 * list and starts a scan that runs until stopScan, which stops it and notifies the listener.
 */
package com.evdazo.bleNfc.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LeScanner {
    private Context context;
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private boolean scanning;
    private ScanListener listener = null;
    /**
     * Static, so every instance shares it; a device is appended on each report, so the same device
     * can appear many times.
     */
    public static List<BluetoothDevice> devices = new ArrayList<>();


    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            // Added before the listeners run, so they already see it in the list.
            devices.add(bluetoothDevice);
            if (listener != null) {
                listener.onDeviceFound(bluetoothDevice, rssi, bytes);
            }
            if(callback != null) {
                callback.onDeviceFound(bluetoothDevice, rssi, bytes);
            }
        }
    };

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the scanner must be
     * created on a thread that has one.
     */
    private Handler handler = new Handler();


    //接口回调
    public interface ScanCallback{
        public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes);
    }
    public ScanCallback callback;

    public LeScanner(Context context, ScanListener scanListener) {
        this.context = context;
        listener = scanListener;
        initBluetooth();
    }
    /**
     * With scanPeriod above zero, a delayed task stops the scan and calls onScanStopped only if
     * still scanning, so an earlier manual stop avoids a second call; with zero, nothing stops it
     * automatically.
     */
    private void setScanEnabled(boolean enabled, long scanPeriod) {
        if (enabled) {
            if (scanPeriod > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scanning) {
                            scanning = false;
                            adapter.stopLeScan(leScanCallback);
                            adapter.cancelDiscovery();
                            if (listener != null) {
                                listener.onScanStopped();
                            }
                        }
                    }
                },scanPeriod);
            }
            scanning = true;
            adapter.startLeScan(leScanCallback);

        } else {
            scanning = false;
            adapter.stopLeScan(leScanCallback);
        }
    }

    private boolean initBluetooth() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "此手机不支持BLE", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A null adapter means no Bluetooth hardware, so enabling is skipped.
        if (this.adapter != null && !this.adapter.isEnabled()) {
            adapter.enable();
        }
        return true;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public void startScan() {
        devices.clear();
        setScanEnabled(true, 0);
    }

    public void stopScan() {
        // The listener is told the scan stopped even if none was running.
        setScanEnabled(false, 0);
        if (listener != null) {
            listener.onScanStopped();
        }
    }
}
