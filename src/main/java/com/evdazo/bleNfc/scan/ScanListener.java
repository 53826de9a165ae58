package com.evdazo.bleNfc.scan;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描设备回调
 */
public abstract class ScanListener {
    /**
     * 找到设备返回
     */
    public void onDeviceFound(BluetoothDevice device,int rssi,byte[] scanRecord) {

    }

    /**
     * 扫描结束
     */
    public void onScanStopped() {

    }
}
