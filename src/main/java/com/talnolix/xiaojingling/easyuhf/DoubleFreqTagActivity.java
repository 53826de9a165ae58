/*
 * Runs an inventory of double-frequency tags and lists each EPC seen, with its count and latest
 * RSSI. When the reader is connected, the start button runs a start or stop command on a worker
 * thread. UiHandler receives the result on the main thread, flips running, updates the labels and
 * re-enables the buttons. While the page is resumed, InventoryReceiver merges broadcast EPC and
 * RSSI values into tagList, which the adapter shows. onPause stops a running inventory and
 * unregisters the receiver.
 */
package com.talnolix.xiaojingling.easyuhf;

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

import android.support.v4.content.LocalBroadcastManager;

import app.tagview.InventoryAdapter;
import app.util.AppConfig;

import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;

import java.util.ArrayList;
import java.util.List;

public class DoubleFreqTagActivity extends BaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, DoubleFreqTagActivity.class));
    }

    private Button startButton;
    private Button clearButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InventoryAdapter adapter;
    private View bottomLine;

    private Handler uiHandler;
    private InventoryReceiver receiver;
    /**
     * True from a start command that returned 0 until a stop command that returns 0; it decides
     * which command the start button sends.
     */
    private boolean running = false;
    private LocalBroadcastManager readerManager;

    /**
     * Shared with the adapter by reference, so every change must be followed by
     * notifyDataSetChanged. Both the receiver and the clear button change it on the main thread.
     */
    private List<InventoryItem> tagList = new ArrayList<>();


    /**
     * Both buttons are disabled while a command is pending, so no second start or stop can be
     * queued before UiHandler answers.
     */
    private void setButtonsEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    private void findViews() {
        showTitle(AppConfig.getString(R.string.title_doubleFreqTag));
        startButton = (Button) findViewById(R.id.btn_inventory_doubleFreq);
        startButton.setOnClickListener(this);
        clearButton = (Button) findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);
        bottomLine = findViewById(R.id.bottomLine);

        recyclerView = (RecyclerView) findViewById(R.id.list_inventory_doubleFreq);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new InventoryAdapter(tagList, WorkMode.DOUBLEFREQ);
        recyclerView.setAdapter(adapter);
        uiHandler = new UiHandler();

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_inventory_doubleFreq:
                if (MainActivity.connected) {
                    Thread thread;
                    // The label switches to a transitional text at once; the final label waits for
                    // the command's result.
                    if (running) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stopping));
                        thread = new Thread(new InventoryStopTask());
                    } else {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_starting));
                        thread = new Thread(new InventoryStartTask());
                    }
                    thread.start();
                    setButtonsEnabled(false);
                } else {
                    Toast.makeText(this, AppConfig.getString(R.string.toast_notConnected), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_inventory_clear:
                // Clearing while running keeps the button and separator, because new tags keep
                // arriving. When stopped, both are hidden, and the separator returns with the next
                // first tag.
                tagList.clear();
                adapter.notifyDataSetChanged();
                if (!running) {
                    clearButton.setVisibility(View.GONE);
                    bottomLine.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 启动盘存的进程。
     */
    class InventoryStartTask implements Runnable {
        @Override
        public void run() {
            // The start task sends flag 1 and the stop task sends flag 0; UiHandler treats a
            // return value of 0 as success.
            int result = MainActivity.reader.sendFlag((byte) 1);
            uiHandler.obtainMessage(0, result).sendToTarget();
        }
    }

    /**
     * 停止盘存的进程。
     */
    class InventoryStopTask implements Runnable {
        @Override
        public void run() {
            int result = MainActivity.reader.sendFlag((byte) 0);
            uiHandler.obtainMessage(1, result).sendToTarget();
        }
    }

    /**
     * 启动盘存和停止盘存后UI的更新。
     */
    class UiHandler extends Handler {
        public UiHandler() {
            // Bound to the main looper, so handleMessage can touch views even though the tasks
            // post from worker threads.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int result;
            switch (msg.what) {
                case 0:
                    // Example: a start that returns 0 shows the stop label and the clear button
                    // and sets running. Any other code, such as 3, is appended to the error toast
                    // text, and the button goes back to the start label.
                    result = (Integer) msg.obj;
                    if (result == 0) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stop));
                        clearButton.setVisibility(View.VISIBLE);
                        running = true;
                    } else {
                        Toast.makeText(DoubleFreqTagActivity.this,
                                AppConfig.getString(R.string.toast_error_inventoryStart) + result, Toast.LENGTH_SHORT).show();
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                    }
                    break;
                case 1:
                    result = (Integer) msg.obj;
                    // A successful stop refreshes the list once more so that the final counts are
                    // shown.
                    if (result == 0) {
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                        running = false;
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(DoubleFreqTagActivity.this,
                                AppConfig.getString(R.string.toast_error_inventoryStop) + result, Toast.LENGTH_SHORT).show();
                        startButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stop));
                    }
                    break;
                default:
                    break;
            }
            // Runs for every message, failures included, so the buttons never stay disabled after
            // a reply.
            setButtonsEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doublefreqtag);
        findViews();
        readerManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running inventory when the page leaves the foreground; the result still arrives
        // through UiHandler, which resets running.
        if (running) {
            new Thread(new DoubleFreqTagActivity.InventoryStopTask()).start();
        }
        // Pairs with the registration in onResume, so broadcasts are handled only while the page
        // is visible.
        readerManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnolix.xiaojingling.easyuhf.InventoryResult");
        receiver = new InventoryReceiver();
        readerManager.registerReceiver(receiver, filter);
    }

    class InventoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The separator appears when the first tag of an empty list arrives.
            if (tagList.size() == 0) {
                bottomLine.setVisibility(View.VISIBLE);
            }
            String epc = intent.getStringExtra("epc");
            // A missing rssi extra reads as 0.
            double rssi = intent.getDoubleExtra("rssi", 0);
            InventoryItem.addOrUpdateRssi(tagList, epc, rssi);
            adapter.notifyDataSetChanged();

        }
    }
}
