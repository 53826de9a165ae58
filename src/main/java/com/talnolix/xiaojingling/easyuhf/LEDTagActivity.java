/*
 * Runs a continuous LED-tag inventory and lists the tags it reports. The start/stop button sends a
 * flag through MainActivity.reader on a worker thread, and InventoryHandler applies the result on
 * the main thread, where inventoryRunning records whether inventory is on. Tag results arrive as
 * local broadcasts, which InventoryReceiver merges into the tags list backing the RecyclerView
 * adapter. The receiver is registered in onResume and removed in onPause, which also asks to stop
 * a running inventory. On create, a reader model other than "3" brings up a dialog that can run a
 * model check.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.tagview.InventoryAdapter;
import app.util.AppConfig;
import service.IvrJackService;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;

import java.util.ArrayList;
import java.util.List;

/**
 * LED标签盘点页面
 */
public class LEDTagActivity extends BaseActivity {

    private Button startButton;
    private Button clearButton;
    private View bottomLine;
    private RecyclerView tagListView;
    private LinearLayoutManager layoutManager;
    /**
     * Shared by reference with the adapter, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<InventoryItem> tags = new ArrayList<>();
    private InventoryAdapter adapter;
    /**
     * Main-looper InventoryHandler that receives START and STOP results from the worker tasks.
     */
    private Handler handler;
    /**
     * Set only by InventoryHandler once the reader accepts a start or stop, not when the button is
     * pressed.
     */
    private boolean inventoryRunning;
    /**
     * Recreated in each onResume and unregistered in onPause.
     */
    private InventoryReceiver receiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public static void start(Context context) {
        Intent starter = new Intent(context, LEDTagActivity.class);
        context.startActivity(starter);
    }

    private void setButtonsEnabled(boolean flag) {
        startButton.setEnabled(flag);
        clearButton.setEnabled(flag);
    }

    private void findViews() {
        showTitle(AppConfig.getString(R.string.title_ledTag));
        startButton = findViewById(R.id.btn_inventory_led);
        startButton.setOnClickListener(this);
        clearButton = findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);
        tagListView = findViewById(R.id.list_inventory_led);
        layoutManager = new LinearLayoutManager(this);
        tagListView.setLayoutManager(layoutManager);
        adapter = new InventoryAdapter(tags, WorkMode.LED);
        tagListView.setAdapter(adapter);
        bottomLine = findViewById(R.id.bottomLine);
        handler = new InventoryHandler();
    }

    /**
     * The positive button runs VersionCheckTask on a new thread; its result appears only as a
     * toast.
     */
    private void showVersionCheckDialog() {
        android.support.v7.app.AlertDialog.Builder hintDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        hintDialogBuilder.setTitle(AppConfig.getString(R.string.alert_title_hint));
        hintDialogBuilder.setMessage(AppConfig.getString(R.string.alert_msg_checkVersion));
        hintDialogBuilder.setPositiveButton(AppConfig.getString(R.string.alert_ok_checkVersion), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new VersionCheckTask()).start();
            }
        });
        hintDialogBuilder.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_inventory_led: {
                // Without a connection nothing is sent and only a toast is shown.
                if (MainActivity.connected) {
                    if (inventoryRunning) {
                        // Shows an in-progress label; InventoryHandler sets the final label from
                        // the reader's result.
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stopping));
                        new Thread(new StopInventoryTask()).start();
                    } else {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_starting));
                        new Thread(new StartInventoryTask()).start();
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    // Both buttons stay disabled until InventoryHandler handles the START or STOP
                    // message.
                    setButtonsEnabled(false);
                } else {
                    Toast.makeText(this, AppConfig.getString(R.string.toast_notConnected), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.btn_inventory_clear: {
                // Clearing is allowed while inventory runs; later broadcasts fill the list again.
                tags.clear();
                adapter.notifyDataSetChanged();
                // When stopped, the emptied list hides clear and the divider; while running, both
                // stay visible for incoming tags.
                if (!inventoryRunning) {
                    clearButton.setVisibility(View.GONE);
                    bottomLine.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledtag);
        findViews();
        // Any model value other than "3", including null, shows the check dialog.
        String model = MainActivity.reader.getModel();
        if (!TextUtils.equals(model, "3")) {
            showVersionCheckDialog();
        }
        // Must be set in onCreate because onResume and onPause use it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stop runs on a worker thread, and its result still reaches InventoryHandler after
        // the page is paused.
        if (inventoryRunning) {
            new Thread(new StopInventoryTask()).start();
        }
        // Removed here so tag broadcasts are not handled while the page is out of the foreground.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // The sender of the inventory results must use this same action string.
        filter.addAction("com.talnolix.xiaojingling.easyuhf.InventoryResult");
        receiver = new InventoryReceiver();
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    class StopInventoryTask implements Runnable {
        @Override
        public void run() {
            // Flag 0 asks the reader to stop; the result code goes to InventoryHandler as a boxed
            // Integer in msg.obj.
            int code = MainActivity.reader.sendFlag((byte) 0);
            handler.obtainMessage(InventoryHandler.STOP, code).sendToTarget();
        }
    }

    class StartInventoryTask implements Runnable {
        @Override
        public void run() {
            // Flag 1 asks the reader to start.
            int code = MainActivity.reader.sendFlag((byte) 1);
            handler.obtainMessage(InventoryHandler.START, code).sendToTarget();
        }
    }

    class VersionCheckTask implements Runnable {
        @Override
        public void run() {
            IvrJackService.ModelInfo info = new IvrJackService.ModelInfo();
            // Fills info from the reader; getModel is then read on the main thread to choose the
            // message.
            int errorCode = MainActivity.reader.readModel(info);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String msg;
                    // Code 0 means the read worked, and model "3" or any other value picks one of
                    // two messages; -303 and -206 each have their own message, and any other code
                    // is appended to a generic error.
                    if (errorCode == 0) {
                        final String model = MainActivity.reader.getModel();
                        if (TextUtils.equals(model, "3")) {
                            msg = AppConfig.getString(R.string.toast_ru03);
                        } else {
                            msg = AppConfig.getString(R.string.toast_ru02);
                        }
                    } else if (errorCode == -303) {
                        msg = AppConfig.getString(R.string.toast_notru03);
                    } else if (errorCode == -206) {
                        msg = AppConfig.getString(R.string.toast_notru0x);
                    } else {
                        msg = AppConfig.getString(R.string.toast_error_getVersion) + errorCode;
                    }
                    Toast.makeText(LEDTagActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    class InventoryHandler extends Handler {
        private static final int START = 0;
        private static final int STOP = 1;

        public InventoryHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START: {
                    // msg.obj is the boxed Integer passed to obtainMessage, unboxed by the cast.
                    int errorCode = (int) msg.obj;
                    if (errorCode == 0) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stop));
                        clearButton.setVisibility(View.VISIBLE);
                        inventoryRunning = true;
                    } else {
                        Toast.makeText(LEDTagActivity.this, AppConfig.getString(R.string.toast_error_inventoryStart) + errorCode, Toast.LENGTH_SHORT).show();
                        // On failure the label goes back to start and inventoryRunning stays
                        // false.
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                    }
                    break;
                }
                case STOP: {
                    int errorCode = (int) msg.obj;
                    if (errorCode == 0) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                        inventoryRunning = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(LEDTagActivity.this, AppConfig.getString(R.string.toast_error_inventoryStop) + errorCode, Toast.LENGTH_SHORT).show();
                        // On a failed stop the label returns to stop, since inventoryRunning stays
                        // true.
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stop));
                    }
                    break;
                }
                default:
                    break;
            }
            // Runs for every message, including unknown ones, ending the disabled period begun in
            // onClick.
            setButtonsEnabled(true);
        }
    }

    class InventoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the divider when the first tag arrives at an empty list.
            if (tags.size() == 0) {
                bottomLine.setVisibility(View.VISIBLE);
            }
            String epcString = intent.getStringExtra("epc");
            // Defaults to 0 when the broadcast carries no rssi extra.
            double rssi = intent.getDoubleExtra("rssi", 0);
            // Passes the list itself, with the EPC and RSSI, to InventoryItem.addOrUpdateRssi; the
            // adapter is refreshed afterwards.
            InventoryItem.addOrUpdateRssi(tags, epcString, rssi);
            adapter.notifyDataSetChanged();
        }
    }
}
