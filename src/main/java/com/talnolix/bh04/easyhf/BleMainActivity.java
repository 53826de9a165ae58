/*
 * Main Bluetooth reader screen: it binds the NFC device service, scans for a reader, connects to
 * it and swaps between fragment pages. Once the service binds, its reader and scanner are copied
 * and the two listeners are installed. Their callbacks set the static connected flag, post status
 * codes to StatusHandler and send local broadcasts that BleBackActivity screens receive. Tapping
 * the detect layout starts a worker thread that scans, picks a device from what scanCallback
 * recorded and connects, while ProgressTask fills the loading bar. The static reader,
 * broadcastManager, connected and buzzerEnabled fields are read outside this instance, for example
 * by beep and BleBackActivity.onResume.
 */
package com.talnolix.bh04.easyhf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.ble.fragment.BleBaseFragment;
import app.util.AppConfig;
import app.util.HexUtils;
import app.util.Logger;

import com.talnolix.bh04.ui.BleBottomControlPanel;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.ui.HeadControlPanel;
import com.evdazo.bleNfc.BleNfcDeviceService;
import com.evdazo.bleNfc.device.NfcReader;
import com.evdazo.bleNfc.device.ReaderListener;
import com.evdazo.bleNfc.scan.LeScanner;
import com.evdazo.bleNfc.scan.ScanListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleMainActivity extends AppCompatActivity implements BleBottomControlPanel.BleBottomCallback {
    /**
     * Set from the bound service and cleared in onDestroy; it is null before binding, so static
     * callers such as beep depend on this screen having bound.
     */
    public static NfcReader reader;
    private RelativeLayout detectLayout;
    private FrameLayout contentLayout;
    private ProgressBar loadingBar;
    private BleBottomControlPanel bottomPanel = null;
    private HeadControlPanel headPanel = null;
    /**
     * Assigned in bindNfcService; the listener callbacks use it to send connection and card
     * broadcasts.
     */
    public static android.support.v4.content.LocalBroadcastManager broadcastManager;
    private FragmentManager fragmentManager = null;
    /**
     * Pending fragment transaction shared by switchPage, switchFragment, hideFragment and
     * commitPage; null when nothing is pending.
     */
    private FragmentTransaction transaction = null;
    private LeScanner scanner;
    /**
     * Tag of the shown page; it stays empty until the first commit, and switchPage uses that to
     * skip hiding.
     */
    private String currentPage = "";
    private BluetoothDevice foundDevice = null;
    /**
     * Guards writes of foundDevice between the scan callback and the scan thread, which also holds
     * it while resetting state and choosing a device to connect.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Serves both as the number of one-millisecond sleeps in the scan wait and as the total
     * duration paced by ProgressTask, where 8000 / 100 gives 80 ms per step.
     */
    private int scanTimeout = 8000;
    private BleNfcDeviceService service;
    /**
     * Written by the scan thread and read by ProgressTask on another thread to decide whether to
     * keep pacing the bar.
     */
    private boolean scanning = false;
    private String nearestAddress = null;
    /**
     * Floor for signal comparison, reset to -100 for each scan; a weak report at -100 or lower
     * never beats it, so such devices are never recorded.
     */
    private int nearestRssi = -100;
    /**
     * Created during construction on the main thread, so its messages run on the main looper; view
     * changes triggered by the listener callbacks and the scan thread go through it.
     */
    private StatusHandler handler = new StatusHandler();
    private boolean autoSearching = false;
    /**
     * Read by BleBackActivity.onResume to set its state icon; only the listener callbacks here
     * change it.
     */
    public static boolean connected;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logInfo("BleMainActivity", "服务已断开");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, reader and scanner are null; the detect click and beep rely on the
            // resulting exceptions being caught.
            service = ((BleNfcDeviceService.LocalBinder) binder).getService();
            reader = service.reader;
            scanner = service.scanner;
            service.setReaderListener(bleCallback);
            service.setScanListener(scanCallback);
        }
    };

    public static boolean buzzerEnabled;
    private ReaderListener bleCallback = new ReaderListener() {
        @Override
        public void onConnectionChanged(final boolean connected) {
            super.onConnectionChanged(connected);
            // A false value does nothing here; the disconnected state is set in onDisconnected.
            if (connected) {
                BleMainActivity.connected = true;
                Logger.logInfo("BleMainActivity", "设备连接成功");
                // Message 0 switches the screen to the connected layout and re-enables touch; the
                // broadcast updates open BleBackActivity screens.
                handler.sendEmptyMessage(0);
                Intent intent = new Intent("com.talnolix.ble.easyhf.ConnectionChange");
                intent.putExtra("connectAction", "connect");
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void onCardRead(final boolean success, final int cardType, final byte[] uid, byte[] ats) {
            super.onCardRead(success, cardType, uid, ats);
            // Failed reads and reads with card type 0 send nothing, so receivers never see a zero
            // type from this path.
            if (success && cardType != 0) {
                Intent intent = new Intent("com.talnolix.ble.easyhf.CardResult");
                intent.putExtra("cardType", cardType);
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void onDisconnected(boolean manual) {
            super.onDisconnected(manual);
            BleMainActivity.connected = false;
            Logger.logInfo("BleMainActivity", "设备已断开连接");
            // Message 1 shows the detect layout again and re-enables touch.
            handler.sendEmptyMessage(1);
            Intent intent = new Intent("com.talnolix.ble.easyhf.ConnectionChange");
            intent.putExtra("connectAction", "disconnect");
            broadcastManager.sendBroadcast(intent);
        }
    };

    private ScanListener scanCallback = new ScanListener() {

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            super.onDeviceFound(device, rssi, scanRecord);
            // Devices whose advertisement record, as hex text, lacks the marker are ignored
            // entirely.
            if (scanRecord != null && HexUtils.toHex(scanRecord).contains("017F")) {
                Logger.logInfo("BleMainActivity", "扫描到指定设备" + device.getName() + ", rssi " + rssi);
                if(rssi < -70){//rssi太小者所在距离较远,增加灵敏度,选择rssi大者连接
                    // With nearestRssi reset to -100, weak reports at -85 and then -78 leave
                    // nearestAddress on the -78 device, and a later -90 does not replace it.
                    if(rssi > nearestRssi){
                        nearestAddress = device.getAddress();
                        nearestRssi = rssi;
                    }
                }else{
                    // Signals of -70 or stronger fill foundDevice, which ends the wait loop in
                    // startScan, so the first strong device usually wins; a later one replaces it
                    // only if its rssi beats nearestRssi, for example -55 after -60.
                    if (foundDevice != null) {
                        if(rssi > nearestRssi){
                            lock.lock();
                            try {
                                foundDevice = device;
                            } finally {
                                lock.unlock();
                            }
                        }
                    } else {
                        lock.lock();
                        try {
                            foundDevice = device;
                        } finally {
                            lock.unlock();
                        }
                        // Records the first strong device's strength as the bar later strong
                        // devices must beat.
                        nearestRssi = rssi;
                    }
                }
            }
        }
    };

    /**
     * Shows a hidden fragment or adds one not yet added; an added, visible fragment needs no
     * change and leaves the transaction as it was.
     */
    private void switchFragment(int container, Fragment fragment, String tag) {
        if (fragment != null) {
            if (fragment.isHidden()) {
                ensureTransaction();
                transaction.show(fragment);
            } else if (!fragment.isAdded()) {
                ensureTransaction();
                transaction.add(container, fragment, tag);
            }
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, BleMainActivity.class);
        context.startActivity(intent);
    }

    private void hideFragment(Fragment fragment) {
        if (fragment != null && !fragment.isHidden()) {
            ensureTransaction();
            transaction.hide(fragment);
        }
    }

    /**
     * An empty transaction is not committed and currentPage stays unchanged. Only after a commit
     * is the field reset, so ensureTransaction will start a new one.
     */
    private void commitPage(String flag) {
        if (transaction != null && !transaction.isEmpty()) {
            transaction.commit();
            currentPage = flag;
            transaction = null;
        }
    }

    /**
     * Reuses the fragment the manager holds under this tag, or else builds a new one with
     * BleBaseFragment.createForPage; a new fragment is not yet added.
     */
    private Fragment findFragment(String flag) {
        Fragment fragment = fragmentManager.findFragmentByTag(flag);
        if (fragment == null) {
            fragment = BleBaseFragment.createForPage(flag);
        }
        return fragment;
    }

    /**
     * Plays only when the saved buzzer setting is on and the operation succeeded; a null reader or
     * a reader error is logged instead of thrown.
     */
    public static void beep(boolean success) {
        if (buzzerEnabled && success) {
            try {
                reader.playBeep(100, 100, 1);
            } catch (Exception e) {
                Logger.logInfo("BleMainActivity", "openBeep: " + e.getMessage());
            }
        }
    }

    private void showPage(String flag) {
        switchPage(flag);
        bottomPanel.selectIdentify();
    }

    /**
     * Only indexes 1, 2 and 4 map to a page; any other index passes an empty flag to switchPage
     * and sets an empty title.
     */
    @Override
    public void onItemSelected(int index) {
        String page = "";
        switch (index) {
            case 1:
                page = AppConfig.identifyBleFlag;
                break;
            case 2:
                page = AppConfig.demonstrationBleFlag;
                break;
            case 4:
                page = AppConfig.readWriteBleFlag;
                break;
        }
        switchPage(page);
        headPanel.setMiddleTitle(page);
    }

    /**
     * A repeated flag returns at once. Because the transaction is begun here, ensureTransaction
     * sees it as present, and the fade transition is not set on this path.
     */
    private void switchPage(String flag) {
        if (TextUtils.equals(flag, currentPage)) {
            return;
        }
        transaction = fragmentManager.beginTransaction();
        if (!TextUtils.isEmpty(currentPage)) {
            hideFragment(findFragment(currentPage));
        }
        switchFragment(R.id.fragment_content_ble, findFragment(flag), flag);
        commitPage(flag);
    }

    /**
     * Starts a faded transaction only when none is pending, so several hide and show calls collect
     * in one commit.
     */
    private void ensureTransaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
    }

    /**
     * Reads the buzzer flag from the private preferences file data, defaulting to off.
     */
    private void loadBuzzerSetting() {
        SharedPreferences config = getSharedPreferences("data", MODE_PRIVATE);
        buzzerEnabled = config.getBoolean("buzzer", false);
    }

    private void bindNfcService() {
        Intent intent;
        // From Android 6.0 on, scanning needs the coarse location runtime permission; if it is
        // missing, the request uses code 1 and binding continues in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
            } else {
                intent = new Intent(this, BleNfcDeviceService.class);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        } else {
            intent = new Intent(this, BleNfcDeviceService.class);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Set whether or not binding started, so it exists before any listener callback can send a
        // broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs the scan on a new thread so the waits do not block the main thread; results reach the
     * UI only through StatusHandler messages 2, 3, 4 and 5.
     */
    private void startScan() {
        Logger.logInfo("BleMainActivity", "开始搜索设备");
        scanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    scanner.startScan();
                    Logger.logInfo("BleMainActivity", "正在搜索设备");
                    handler.sendEmptyMessage(3);
                    // Found-device state is cleared after the scan starts, so each scan chooses
                    // only among devices reported after this reset.
                    lock.lock();
                    try {
                        foundDevice = null;
                        nearestAddress = null;
                    } finally {
                        lock.unlock();
                    }
                    nearestRssi = -100;
                    int count = 0;
                    try {
                        // The wait ends when the scanner stops, when a strong device is found,
                        // when the reader state changes, or after 8000 one-millisecond sleeps (at
                        // least about 8 s).
                        while (scanner.isScanning() && count < scanTimeout && foundDevice == null && reader.getState() == NfcReader.STATE_DISCONNECTED) {
                            count++;
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        scanning = false;
                        Logger.logInfo("BleMainActivity", "搜索结束");
                        // If the scanner has already stopped or the reader state has changed,
                        // nothing is connected and no status message is sent.
                        if (scanner.isScanning() && reader.getState() == NfcReader.STATE_DISCONNECTED) {
                            // Makes up to three stop attempts, ending early once the scanner
                            // reports it has stopped.
                            for(int i = 0; i < 3 && scanner.isScanning(); i++) {
                                scanner.stopScan();
                                Log.i("BleMainActivity", "stopScan" + i);
                            }
                            lock.lock();
                            try {
                                // A strong device is preferred and the strongest weak device is
                                // the fallback; with neither, the no-device message 2 is sent.
                                if (foundDevice != null) {
                                    Logger.logInfo("BleMainActivity", "连接中");
                                    reader.connect(foundDevice.getAddress());
                                    handler.sendEmptyMessage(4);
                                } else {
                                    if(nearestAddress == null){
                                        Logger.logInfo("BleMainActivity", "未找到设备");
                                        handler.sendEmptyMessage(2);
                                    }else{
                                        Logger.logInfo("BleMainActivity", "连接中");
                                        reader.connect(nearestAddress);
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            } finally {
                                lock.unlock();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("BleMainActivity", "searchNearestDevice: " + e.getMessage());
                        handler.sendEmptyMessage(5);
                    } finally {
                        // Cleared again here so ProgressTask stops pacing even after an exception.
                        scanning = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Drives loadingBar from 1 to 100 while the scan runs, sleeping scanTimeout / 100 ms per step.
     */
    class ProgressTask extends AsyncTask<Void, Integer, Void> {

        ProgressTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 1; i <= 100; i++) {
                try {
                    // Once scanning is false, each remaining step publishes 100 at once. If the
                    // scan ends during step 30's sleep, that step still publishes 30, and steps 31
                    // to 100 each set the bar full.
                    if (scanning) {
                        Thread.sleep(scanTimeout / 100);
                        publishProgress(i);
                    } else {
                        publishProgress(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread, so setting the bar here is allowed.
            loadingBar.setProgress(values[0]);
        }
    }

    private class DetectClickListener implements View.OnClickListener {
        private DetectClickListener() {
        }

        @Override
        public void onClick(View v) {
            try {
                // A scan starts only while none runs and the reader is disconnected. Before the
                // service binds, the null scanner throws and the exception is caught below.
                if (!scanner.isScanning() && reader.getState() == NfcReader.STATE_DISCONNECTED) {
                    new ProgressTask().execute(new Void[0]);
                    startScan();
                    detectLayout.setVisibility(View.GONE);
                    // FLAG_NOT_TOUCHABLE is set here and cleared by StatusHandler messages 0, 1,
                    // 2 and 5.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * fragmentManager must be assigned before showPage, which begins a transaction with it;
     * loadingBar is bound later but is not used by showPage.
     */
    private void initViews() {
        detectLayout = (RelativeLayout) findViewById(R.id.layout_detect_ble);
        detectLayout.setOnClickListener(new DetectClickListener());
        contentLayout = (FrameLayout) findViewById(R.id.fragment_content_ble);
        bottomPanel = (BleBottomControlPanel) findViewById(R.id.bottom_layout_ble);
        if (bottomPanel != null) {
            bottomPanel.resetItems();
            bottomPanel.setBleBottomCallback(this);
        }
        headPanel = (HeadControlPanel) findViewById(R.id.head_layout_ble);
        if (headPanel != null) {
            headPanel.setMiddleTitle(AppConfig.identifyBleFlag);
        }
        fragmentManager = getSupportFragmentManager();
        showPage(AppConfig.identifyBleFlag);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
    }

    public void setAutoSearching(boolean autoSearching) {
        this.autoSearching = autoSearching;
    }

    public boolean isAutoSearching() {
        return this.autoSearching;
    }

    /**
     * Retries until the reader reports success, calling it at most 11 times: counts 0 to 10 each
     * make one call, and the count check after the eleventh call ends the loop. An exception stops
     * retrying and returns false, since an earlier success would already have ended the loop.
     */
    public boolean startAutoSearchCard() {
        boolean success = false;
        int count = 0;
        try {
            do {
                success = reader.startAutoSearch((byte) 20, (byte) 2);
                if (count >= 10) {
                    break;
                }
                count++;
            } while (!success);
        } catch (Exception e) {
            Log.e("BleMainActivity", "startAutoSearchCard: " + e.getMessage());
        }
        return success;
    }

    /**
     * Returns false when the reader throws, including when it is null.
     */
    public boolean stopAutoSearchCard() {
        boolean stop = false;
        try {
            stop = reader.stopAutoSearch();
        } catch (Exception e) {
            Log.e("BleMainActivity", "stopAutoSearchCard: " + e.getMessage());
        }
        return stop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views and the fragment manager exist before the first page is shown,
        // and the service is bound last, after the views its callbacks update exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ble);
        initViews();
        loadBuzzerSetting();
        bindNfcService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanner != null) {
            scanner.stopScan();
        }
        // reader is non-null only after onServiceConnected has run, so unbinding happens only in
        // that case; the static reference is cleared for other screens.
        if (reader != null) {
            reader.disconnect();
            reader = null;
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // A granted result lets binding proceed. Otherwise the screen shows
            // a toast and closes.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bindService(new Intent(this, BleNfcDeviceService.class), serviceConnection, BIND_AUTO_CREATE);
            } else {
                Toast.makeText(this, AppConfig.getString(R.string.toast_permission_location), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Maps status codes to UI states on the main thread: 0 connected, 1 disconnected, 2 no device
     * found, 3 searching, 4 connecting, 5 search failed. Each known code ends with a toast, while
     * unknown codes return without one.
     */
    class StatusHandler extends Handler {
        StatusHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String tip = "";
            switch (msg.what) {
                case 0:
                    detectLayout.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    headPanel.hideLoading();
                    headPanel.setStatus("connect");
                    tip = AppConfig.getString(R.string.toast_ble_connect);
                    break;
                case 1:
                    detectLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    headPanel.hideLoading();
                    headPanel.setStatus("disconnect");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    tip = AppConfig.getString(R.string.toast_ble_disconnect);
                    break;
                case 2:
                    headPanel.hideLoading();
                    headPanel.setStatus("no device");
                    loadingBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    detectLayout.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    tip = AppConfig.getString(R.string.toast_ble_noDevice);
                    break;
                // Codes 3 and 4 leave the window untouchable while the search and connect proceed.
                case 3:
                    headPanel.showLoading();
                    loadingBar.setVisibility(View.VISIBLE);
                    tip = AppConfig.getString(R.string.toast_ble_searching);
                    break;
                case 4:
                    tip = AppConfig.getString(R.string.toast_ble_connecting);
                    break;
                case 5:
                    headPanel.hideLoading();
                    loadingBar.setVisibility(View.GONE);
                    detectLayout.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    tip = AppConfig.getString(R.string.toast_ble_stopSearching);
                    break;
                default:
                    return;
            }
            Toast.makeText(BleMainActivity.this, tip, Toast.LENGTH_SHORT).show();
        }
    }
}
