/*
 * Runs the main screen: it binds the head and bottom panels, swaps tab pages inside one fragment
 * container, and starts the IvrJackService reader, after the record-audio permission on API 23 and
 * up. Reader callbacks from ServiceListener become local broadcasts (ConnectionChange,
 * StatusChange, CurrentBattery, InventoryResult), which this activity's receivers and other
 * screens consume. The static reader, connected and lowPowerAlerted fields are read by other
 * activities, such as MonitorEM4423TActivity. A page switch builds one pending FragmentTransaction
 * held in a field: showFragment opens it, the hide and show helpers queue into it, and
 * commitTransaction commits it and records currentPage.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.uhf.fragment.DemoFragment;
import app.util.AppConfig;

import com.talnolix.xiaojingling.service.GetBatteryService;
import com.talnolix.xiaojingling.ui.BottomControlPanel;
import com.talnolix.xiaojingling.ui.HeadControlPanel;

import service.IvrJackService;
import service.JackEvent;
import service.ServiceListener;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements BottomControlPanel.BottomCallback, ServiceListener {

    /**
     * Set by startReader or onRequestPermissionsResult, and released and nulled in onDestroy;
     * other screens send commands through MainActivity.reader.
     */
    public static IvrJackService reader;
    public LocalBroadcastManager localBroadcast;
    /**
     * Becomes true at the first reading of 30 or below and blocks further low-battery dialogs;
     * onResult clears it on each new connection.
     */
    public static boolean lowPowerAlerted;
    /**
     * True after onResult and false after onPlugout; MonitorEM4423TActivity checks it before
     * sending commands.
     */
    public static boolean connected;
    private ProgressBar volumeBar;
    private BroadcastReceiver volumeReceiver;
    private RelativeLayout detectLayout;
    private FrameLayout contentLayout;
    /**
     * Static so getBatteryLevel can read it without an instance; showLowPowerAlert drops its last
     * character before parsing the number.
     */
    private static String batteryLevel = "";
    private HeadControlPanel headPanel = null;
    private BottomControlPanel bottomPanel = null;
    private FragmentManager fragmentManager = null;
    /**
     * The pending page-switch transaction, or null when none is open; ensureTransaction and
     * commitTransaction keep that rule.
     */
    private FragmentTransaction transaction = null;
    /**
     * Tag of the page now shown; the empty string means no page yet, and onDestroy resets it to
     * that.
     */
    private String currentPage = "";
    private BatteryReceiver batteryReceiver;
    private ConnectionReceiver connectionReceiver;
    /**
     * True only between onResume and onPause; ConnectionReceiver shows the rh06 dialog only while
     * it is true.
     */
    private boolean resumed = false;
    /**
     * Lets the volume dialog appear at most once for each activity instance.
     */
    private boolean volumeAlertShown = false;

    /**
     * A null page is ignored. When isHidden() is true, only the page is passed to the transaction. Otherwise
     * the container id and tag are passed, unless isAdded() is true.
     */
    private void showOrAddFragment(int containerId, Fragment fragment, String fragmentTag) {
        if (fragment == null) return;
        if (fragment.isHidden()) {
            ensureTransaction();
            transaction.show(fragment);
        } else if(!fragment.isAdded()) {
            ensureTransaction();
            transaction.add(containerId, fragment, fragmentTag);
        }
    }
    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    /**
     * Queues a hide only for a page that exists and is not hidden yet, opening the shared
     * transaction if needed.
     */
    private void hideFragment(Fragment fragment) {
        if(fragment == null) return;
        if (fragment.isHidden()) return;
        ensureTransaction();
        transaction.hide(fragment);
    }

    private void showLowPowerAlert(String currentBattery) {
        if (TextUtils.isEmpty(currentBattery)) {
            return;
        }
        if (TextUtils.equals(currentBattery, "N/A")) {
            return;
        }
        // Drops the last character and parses the rest: "25%" gives 25, which is at most 30, so a
        // dialog shows unless one was shown already; text that does not parse reaches the catch
        // below.
        String tmp = currentBattery.substring(0, currentBattery.length() - 1);
        try {
            int level = Integer.parseInt(tmp);
            if (level <= 30) {
                if(!lowPowerAlerted) {
                    // alert box
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(AppConfig.getString(R.string.alert_title_hint));
                    builder.setMessage(AppConfig.getString(R.string.alert_msg_lowpower));
                    builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                }
                // Set even when the dialog was skipped, so later low readings stay silent until
                // onResult clears it.
                lowPowerAlerted = true;
            }
        } catch (NumberFormatException ex) {
            // Shown on every reading that fails to parse, because this path never sets
            // lowPowerAlerted.
            Toast.makeText(MainActivity.this, AppConfig.getString(R.string.toast_checkPower), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No-op when there is no transaction or isEmpty() is true. currentPage changes only here, after the
     * transaction call, and the transaction is dropped so ensureTransaction builds a fresh one.
     */
    private void commitTransaction(String fragmentTag) {
        if (this.transaction == null || this.transaction.isEmpty()) return;
        this.transaction.commit();
        this.currentPage = fragmentTag;
        this.transaction = null;
    }

    /**
     * Falls back to DemoFragment.createForKey when fragmentManager finds no fragment for the tag.
     */
    private Fragment findPage(String fragmentTag) {
        Fragment fragment = this.fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null)
            fragment = DemoFragment.createForKey(fragmentTag);
        return fragment;
    }

    public static void setBatteryLevel(String batteryLevel1) {
        batteryLevel = batteryLevel1;
    }

    /**
     * Always selects the identify tab in the bottom panel, whatever tag is passed; bindViews calls
     * it with identifyFlag.
     */
    private void showPage(String fragmentTag) {
        showFragment(fragmentTag);
        bottomPanel.selectIdentify();
    }

    /**
     * Builds a transaction only when none exists, so repeated calls during one page switch share it.
     */
    private void ensureTransaction() {
        if (this.transaction == null) {
            this.transaction = this.fragmentManager.beginTransaction();
            // The fade applies to every hide, show and add queued in this transaction.
            this.transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
    }

    public static String getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * show the volume, then start the reader, asking for the record permission first if needed
     */
    private void startReader() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Registered before the permission check, so it exists on both paths; onDestroy
        // unregisters it.
        volumeReceiver = new VolumeReceiver();
        registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permissionGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                reader = new IvrJackService(this, this, 1);
            } else {
                // Request code 1 is matched in onRequestPermissionsResult, which builds the reader
                // and registers its plug receiver once access is granted.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                // Returns so that registerPlugReceiver is not called here; the permission callback
                // calls it.
                return;
            }
        } else {
            reader = new IvrJackService(this, this, 1);
        }
        reader.registerPlugReceiver();

    }

    /**
     * bind ui views
     */
    private void bindViews() {
        volumeBar = (ProgressBar) findViewById(R.id.volume);
        ImageView detectUsb = (ImageView) findViewById(R.id.image_detect);
        detectLayout = (RelativeLayout) findViewById(R.id.layout_detect);
        contentLayout = (FrameLayout) findViewById(R.id.fragment_content);

        bottomPanel = (BottomControlPanel) findViewById(R.id.bottom_layout);
        // Both panels are null-checked here, though later methods such as onTabSelected and
        // onStatus call them without a check.
        if (bottomPanel != null) {
            bottomPanel.refreshItems();
            bottomPanel.setmBottomCallback(this);
        }

        headPanel = (HeadControlPanel) findViewById(R.id.head_layout);
        if(headPanel != null)
            headPanel.setMiddleTitle(AppConfig.identifyFlag);  // set default main page in head control panel

        // fragmentManager must be set before showPage, which goes through findPage and showFragment.
        fragmentManager = getSupportFragmentManager();
        showPage(AppConfig.identifyFlag);   // show main page

    }

    /**
     * register the receiver for connection changes
     */
    private void registerConnectionReceiver() {
        // localBroadcast is assigned only here, and onCreate calls this last; onResume, onPause,
        // onDestroy and every reader callback use it.
        localBroadcast = LocalBroadcastManager.getInstance(MainActivity.this);
        // The same action is sent by onPlugout and onResult, with connectAction "disconnect" or
        // "connect".
        IntentFilter filter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.ConnectionChange");
        connectionReceiver = new ConnectionReceiver();
        localBroadcast.registerReceiver(connectionReceiver, filter);
    }

    /**
     * BottomPanel call back listener
     *
     * @param index selected tab, from 1 to 4
     */
    @Override
    public void onTabSelected(int index) {
        // An index outside 1 to 4 leaves this empty, and the empty tag is still passed to
        // showFragment and the head panel.
        String fragmentTag = "";
        switch (index) {
            case 1:
                fragmentTag = AppConfig.identifyFlag;
                break;
            case 2:
                fragmentTag = AppConfig.demonstrationFlag;
                break;
            case 3:
                fragmentTag = AppConfig.encodeFlag;
                break;
            case 4:
                fragmentTag = AppConfig.readWriteFlag;
                break;
            default:
                break;
        }
        showFragment(fragmentTag);
        headPanel.setMiddleTitle(fragmentTag);
    }

    /*
    the following is ServiceListener override functions
     */
    @Override
    public void onPlugout() {
        // The disconnect broadcast reaches ConnectionReceiver, which hides the content and shows
        // the detect layout.
        Log.i("MainActivity", "onDisconnect: ");
        Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.ConnectionChange");
        intent.putExtra("connectAction", "disconnect");
        localBroadcast.sendBroadcast(intent);
        connected = false;
    }

    @Override
    public void onStatus(JackEvent event) {
        Log.i("MainActivity", "onStatusChange: " + event);
        // Sent for every event; an event outside the four cases below goes out with no status
        // extra.
        Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.StatusChange");
        String status = "";
        switch (event) {
            case ijsPlugout:
                status = "ijsPlugout";
                intent.putExtra("status", status);
                headPanel.hideLoading();
                // Only plugout and unrecognized write the head status; for a recognized device the
                // status comes later through ConnectionReceiver after onResult.
                headPanel.setStatus(status);
                break;
            case ijsRecognized:
                intent.putExtra("status", "ijsRecognized");
                headPanel.hideLoading();
                break;
            case ijsDetecting:
                intent.putExtra("status", "ijsDetecting");
                headPanel.showLoading();
                break;
            case ijsUnRecognized:
                status = "ijsUnRecognized";
                intent.putExtra("status", status);
                headPanel.hideLoading();
                headPanel.setStatus(status);
                break;
            default:
                break;
        }
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public void onResult(String version) {
        Log.i("MainActivity", "onConnect: ");
        Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.ConnectionChange");
        intent.putExtra("connectAction", "connect");
        // The device name sent here is the "type" that ConnectionReceiver compares with "rh06".
        intent.putExtra("type", reader.getDeviceName());
        localBroadcast.sendBroadcast(intent);
        connected = true;
        // Cleared on each connect, so a low battery on the new connection can show the dialog
        // again.
        lowPowerAlerted = false;
        setBatteryLevel(reader.getBatteryLevel());
        Intent batteryIntent = new Intent("com.talnolix.xiaojingling.easyuhf.CurrentBattery");
        batteryIntent.putExtra("currentBattery", reader.getBatteryLevel());
        // BatteryReceiver is registered only while the activity is resumed, so it gets this
        // broadcast only then; the static setter above stores the level regardless.
        localBroadcast.sendBroadcast(batteryIntent);
        // onDestroy stops this service.
        startService(new Intent(this, GetBatteryService.class));
    }

    /**
     * Hex-encodes the EPC with two spaces after every fourth byte. E.g. 01 02 03 04 05
     * gives "01020304  05", and exactly four bytes leave trailing spaces. rssi travels as the
     * "rssi" extra.
     */
    @Override
    public void onTag(byte[] epc, double rssi) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < epc.length; ) {
            buffer.append(String.format("%02X", epc[i]));
            // The pre-increment makes the test count bytes already written, so the separator
            // follows bytes 4, 8, 12 and so on.
            if ((++i) % 4 == 0) buffer.append("  ");
        }
        Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.InventoryResult");
        intent.putExtra("epc", buffer.toString());
        intent.putExtra("rssi", rssi);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * swap show different fragment
     *
     * @param fragmentTag fragment identified by tag--fragmentTag
     */
    public void showFragment(String fragmentTag) {
        // The transaction is replaced on every call, even when the tag equals currentPage and the
        // method returns early.
        this.transaction = this.fragmentManager.beginTransaction();
        if (TextUtils.equals(fragmentTag, this.currentPage))
            return;
        // The old page's hide and the new page's show or add go into the same transaction and are
        // committed together.
        if (!this.currentPage.isEmpty() && this.currentPage != null)
            this.hideFragment(findPage(this.currentPage));
        Fragment fragment = findPage(fragmentTag);
        showOrAddFragment(R.id.fragment_content, fragment, fragmentTag);
        this.commitTransaction(fragmentTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // bindViews must come first: it sets fragmentManager and shows the first page, and
        // startReader needs volumeBar from it.
        bindViews();
        startReader();

        registerConnectionReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a new instance does not start with a stale page tag.
        currentPage = "";
        stopService(new Intent(this, GetBatteryService.class));
        localBroadcast.unregisterReceiver(connectionReceiver);
        if (reader != null) {
            // Releases the shared reader and nulls it, so other screens can no longer reach a
            // released instance through MainActivity.reader.
            reader.release();
            reader = null;
        }
        unregisterReceiver(volumeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Pairs with the registration in onResume, so battery broadcasts are handled only while
        // the activity is in the foreground.
        localBroadcast.unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] gantResults) {
        // Code 1 is the request from startReader; the first result is the one for RECORD_AUDIO.
        if (requestCode == 1) {
            // If request is cancelled, the gantResults arrays are empty.
            if (gantResults.length > 0 && gantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reader = new IvrJackService(this, this, 1);
                reader.registerPlugReceiver();
            } else {
                Toast.makeText(this, AppConfig.getString(R.string.toast_permission_record), Toast.LENGTH_SHORT).show();
                // When access is refused or cancelled, the user gets a toast and the activity
                // closes with no reader.
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, gantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Battery broadcasts sent while the activity was paused were not received, so the icon is
        // refreshed from the stored level.
        headPanel.refreshBatteryIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        IntentFilter filter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.CurrentBattery");
        // A new receiver is made on each resume, and onPause unregisters that same one.
        batteryReceiver = new BatteryReceiver();
        localBroadcast.registerReceiver(batteryReceiver, filter);
    }

    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Writes the shared static level first, so showLowPowerAlert and the head panel both
            // use the new value.
            batteryLevel = intent.getStringExtra("currentBattery");
            showLowPowerAlert(batteryLevel);
            headPanel.refreshBatteryIcon();
            Log.i("GetBatteryService", "mainActivity onReceive: battery" + batteryLevel);
        }
    }

    /**
     * Keeps the volume bar in line with the music stream, and shows a dialog the first time the
     * volume is found below its maximum.
     */
    class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    && !volumeAlertShown) {
                // set alert box
                volumeAlertShown = true;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                builder.setTitle(AppConfig.getString(R.string.alert_title_hint));
                builder.setMessage(AppConfig.getString(R.string.alert_msg_volume));
                builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_know), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * "connect" swaps the detect layout for the page content and, for an rh06 device while
     * resumed, shows a dialog; "disconnect" reverses the swap.
     */
    class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String connectAction = intent.getStringExtra("connectAction");
            String deviceType = intent.getStringExtra("type");
            // The raw action string goes to the head panel before either branch, so any other
            // value still reaches setStatus.
            headPanel.setStatus(connectAction);
            if (TextUtils.equals(connectAction, "connect")) {
                detectLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                if (TextUtils.equals(deviceType, "rh06") && resumed) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(AppConfig.getString(R.string.alert_title_hint));
                    builder.setMessage(AppConfig.getString(R.string.alert_msg_hf));
                    builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_know), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                }
            } else if (TextUtils.equals(connectAction, "disconnect")) {
                contentLayout.setVisibility(View.GONE);
                detectLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
