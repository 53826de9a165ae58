/*
 * A single button toggles monitoring: each press sends flag 1 (start) or 0 (stop) through
 * MainActivity.reader.sendFlag on a new thread, and a main-looper handler gets the result as
 * message 0 or 1. Both buttons stay disabled from the press until that result arrives. Only a zero
 * result changes the scanning field. InventoryReceiver is registered only while the activity is
 * resumed, and it adds or updates entries in tagList, a list the InventoryAdapter shares. onPause
 * also sends a stop when scanning is on.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.support.v4.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.tagview.InventoryAdapter;
import app.util.AppConfig;

import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.datastruct.WorkMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops tag monitoring on the shared MainActivity.reader. It lists results from the
 * InventoryResult broadcasts sent by MainActivity.onTag.
 */
public class MonitorEM4423TActivity extends BaseActivity {

    private Button startButton;
    private Button clearButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InventoryAdapter adapter;
    private View bottomLine;
    /**
     * Made in the constructor and given to the adapter, so changing it followed by
     * notifyDataSetChanged updates the list on screen.
     */
    private List<InventoryItem> tagList;
    /**
     * Changes only in ResultHandler after a zero result; a click reads it to choose between start
     * and stop.
     */
    private boolean scanning = false;
    /**
     * Created with the instance and bound to the main looper, so worker threads can hand results
     * back to the UI.
     */
    private ResultHandler inventoryHandler = new ResultHandler();
    private LocalBroadcastManager localBroadcast;
    private InventoryReceiver receiver;

    public MonitorEM4423TActivity() {
        tagList = new ArrayList<>();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, MonitorEM4423TActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_inventory_monitor:
                // Without a connection no thread starts and the buttons stay enabled; only a toast
                // is shown.
                if (MainActivity.connected) {
                    if (this.scanning) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stopping));
                        Thread newThread = new Thread(new StopInventoryTask());
                        newThread.start();
                    } else {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_starting));
                        Thread newThread = new Thread(new StartInventoryTask());
                        newThread.start();
                        // The clear button appears when the start is requested, before the reader
                        // answers.
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    // Both buttons stay disabled until ResultHandler re-enables them, so a second
                    // press cannot start another command while one is pending.
                    setButtonsEnabled(false);
                } else {
                    Toast.makeText(MonitorEM4423TActivity.this, AppConfig.getString(R.string.toast_notConnected), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_inventory_clear:
                tagList.clear();
                adapter.notifyDataSetChanged();
                // While scanning is on, the clear button and bottom line stay visible even though
                // the list is now empty.
                if (!scanning) {
                    clearButton.setVisibility(View.GONE);
                    bottomLine.setVisibility(View.GONE);
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitortag);

        findViews();

        localBroadcast = LocalBroadcastManager.getInstance(MonitorEM4423TActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.scanning) {
            // The stop result still reaches ResultHandler even though the receiver is unregistered
            // just after.
            Thread newThread = new Thread(new StopInventoryTask());
            newThread.start();
        }

        localBroadcast.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; tags broadcast while the activity is paused are
        // not listed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnolix.xiaojingling.easyuhf.InventoryResult");
        receiver = new InventoryReceiver();
        localBroadcast.registerReceiver(receiver, filter);
    }

    /**
     * enable or disable the monitor and clear buttons
     *
     * @param status true to enable both buttons
     */
    private void setButtonsEnabled(final boolean status) {
        startButton.setEnabled(status);
        clearButton.setEnabled(status);
    }

    /**
     * bind views find by id
     */
    private void findViews() {
        showTitle(AppConfig.getString(R.string.title_monitorTagEM4423T));

        startButton = (Button) findViewById(R.id.btn_inventory_monitor);
        startButton.setOnClickListener(this);

        clearButton = (Button) findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.list_inventory_monitor);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new InventoryAdapter(tagList, WorkMode.MONITOR);
        recyclerView.setAdapter(adapter);

        bottomLine = findViewById(R.id.bottomLine);
    }

    class StopInventoryTask implements Runnable {
        @Override
        public void run() {

            // Runs off the main thread; the handler treats a result of 0 as success and any other
            // value as an error code.
            int result = MainActivity.reader.sendFlag((byte) 0x00);

            // Message 1 means stop; the result is boxed as an Integer in obj.
            inventoryHandler.obtainMessage(1, result).sendToTarget();
        }
    }

    class StartInventoryTask implements Runnable {
        @Override
        public void run() {

            int result = MainActivity.reader.sendFlag((byte) 0x01);

            // Message 0 means start, handled by the first case in ResultHandler.
            inventoryHandler.obtainMessage(0, result).sendToTarget();
        }
    }

    class ResultHandler extends Handler {
        public ResultHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                // start tag monitor message
                case 0:
                    // A nonzero code is appended to the toast, and the button label returns to
                    // start while scanning stays false.
                    int startResult = (int) m.obj;
                    if (startResult == 0x0) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_stop));
                        clearButton.setVisibility(View.VISIBLE);
                        scanning = true;
                    } else {
                        Toast.makeText(MonitorEM4423TActivity.this,
                                AppConfig.getString(R.string.toast_error_identifyStart) + startResult,
                                Toast.LENGTH_SHORT).show();
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
                    }
                    break;

                // stop tag monitor message
                case 1:
                    int stopResult = (int) m.obj;
                    if (stopResult == 0x0) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
                        scanning = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(MonitorEM4423TActivity.this, AppConfig.getString(R.string.toast_error_inventoryStop) + stopResult,
                                Toast.LENGTH_SHORT).show();
                        // When a stop fails, the stop label is restored and scanning stays true,
                        // so the next press tries to stop again.
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_stop));
                    }
                    break;
            }
            // Re-enables both buttons after either outcome, undoing setButtonsEnabled(false)
            // from onClick.
            setButtonsEnabled(true);
        }
    }

    class InventoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first tag in an empty list makes the bottom line visible.
            if (tagList.size() == 0) {
                bottomLine.setVisibility(View.VISIBLE);
            }
            String tagId = intent.getStringExtra("epc");
            // Spaces are removed and the hex length is halved to count bytes: "01020304  05"
            // becomes 10 characters, or 5 bytes, which gives POSITIVE; only exactly 14 bytes give
            // NEGATIVE. The spaced string is still the key passed in.
            InventoryItem.addOrUpdateStatus(tagList, tagId, tagId.replaceAll(" ", "").length() / 2 == 14
            ? OperationResult.NEGATIVE : OperationResult.POSITIVE);
            adapter.notifyDataSetChanged();
        }
    }

}
