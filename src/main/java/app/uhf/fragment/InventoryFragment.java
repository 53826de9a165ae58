/*
 * Runs a continuous tag inventory from one start/stop button and lists the tags reported while it
 * runs. A click starts a worker thread that calls MainActivity.reader.sendFlag with 1 to start or
 * 0 to stop. The reply comes back as a message to InventoryHandler on the main looper, which sets
 * inventoryRunning and the button text. Tag results arrive separately as broadcasts to
 * InventoryReceiver, which updates the tags list the adapter was built on. The receiver exists
 * only from onResume() to onPause(), and onPause() also stops a running inventory.
 */
package app.uhf.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.tagview.InventoryAdapter;
import app.util.AppConfig;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class InventoryFragment extends DemoFragment {

    private MainActivity activity;
    private Button startStopButton, clearButton;
    private RecyclerView inventoryList;
    private View bottomLine, rootView;
    private LinearLayoutManager layoutManager;
    private InventoryAdapter adapter;
    /**
     * The same list object is handed to InventoryAdapter in initViews(). The receiver and the
     * clear button both change it in place and then notify the adapter, so this field must not be
     * pointed at a new list.
     */
    private List<InventoryItem> tags = new ArrayList<>();
    /**
     * Only InventoryHandler sets this, and only after the reader returns 0. It stays false while a
     * start request is pending and true while a stop request is pending.
     */
    private boolean inventoryRunning;
    private Handler handler;
    private InventoryReceiver receiver;
    /**
     * Carries the clear button's visibility from onPause() to onResume(): GONE when the list is empty, VISIBLE
     * otherwise.
     */
    private int clearVisibility = View.GONE;

    private void initViews() {
        startStopButton = (Button) rootView.findViewById(R.id.btn_inventory);
        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        inventoryList = (RecyclerView) rootView.findViewById(R.id.list_inventoryOfReadWrite);
        layoutManager = new LinearLayoutManager(activity);
        inventoryList.setLayoutManager(layoutManager);
        adapter = new InventoryAdapter(tags, WorkMode.NORMAL);
        inventoryList.setAdapter(adapter);

        bottomLine = rootView.findViewById(R.id.bottomLine);

        handler = new InventoryHandler();
        // 设置按键事件
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread thread;
                // 如果在清点，则停止清点标签
                if (inventoryRunning) {
                    startStopButton.setText(
                            AppConfig.getString(R.string.btn_uhf_inventory_stopping));
                    thread = new Thread(new StopInventoryTask());
                } else {
                    // 开始清点标签
                    startStopButton.setText(
                            AppConfig.getString(R.string.btn_uhf_inventory_starting));
                    thread = new Thread(new StartInventoryTask());
                }
                thread.start();
                // Both buttons stay disabled until InventoryHandler handles the reply, so a second
                // start, stop or clear can't be issued while a request is in flight. The starting
                // or stopping text set above is replaced there.
                setButtonsEnabled(false);
                clearButton.setVisibility(View.VISIBLE);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tags.clear();
                adapter.notifyDataSetChanged();
                // While an inventory runs the clear button stays visible, because tags keep
                // arriving. bottomLine is hidden either way and comes back with the next received
                // tag.
                if (!inventoryRunning) clearButton.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 设置按钮是否可用
     */
    private void setButtonsEnabled(boolean enabled) {
        startStopButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    @Override
    public void onPause() {
        // The stop below is asynchronous: the fragment pauses before the reader answers, and
        // InventoryHandler applies the reply later on the main thread.
        super.onPause();
        // 如果是在清点，
        if (inventoryRunning) {
            // 先暂停清点
            new Thread(new StopInventoryTask()).start();
        }
        // Unregisters the receiver instance created by the latest onResume(). Each onResume() makes a new one,
        // so every onResume() must be matched by this call.
        activity.localBroadcast.unregisterReceiver(receiver);
        // For example, 3 listed tags give VISIBLE and an empty list gives GONE.
        clearVisibility = tags.size() == 0 ? View.GONE : View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach InventoryReceiver, which reads the "epc" and
        // "rssi" extras from them.
        intentFilter.addAction("com.talnolix.xiaojingling.easyuhf.InventoryResult");
        receiver = new InventoryReceiver();
        activity.localBroadcast.registerReceiver(receiver, intentFilter);
        clearButton.setVisibility(clearVisibility);
        if (tags.size() != 0) bottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readwrite, container, false);
        // activity must be set before initViews(), which builds the layout manager with it. The
        // cast also requires the fragment to be hosted by MainActivity.
        activity = (MainActivity) getActivity();
        initViews();
        return rootView;
    }

    class StopInventoryTask implements Runnable {
        @Override
        public void run() {
            // Runs on a worker thread. The reader's return code is posted as message what=1, and
            // InventoryHandler treats 0 as success.
            int result = MainActivity.reader.sendFlag((byte) 0);
            handler.obtainMessage(1, Integer.valueOf(result)).sendToTarget();
        }
    }

    class StartInventoryTask implements Runnable {
        @Override
        public void run() {
            int result = MainActivity.reader.sendFlag((byte) 1);
            handler.obtainMessage(0, Integer.valueOf(result)).sendToTarget();

        }
    }

    class InventoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tags.size() == 0) bottomLine.setVisibility(View.VISIBLE);
            String epc = intent.getStringExtra("epc");
            double rssi = intent.getDoubleExtra("rssi", 0d);
            // The epc and rssi go to InventoryItem.addOrUpdateRssi with the shared list; rssi is 0
            // when the extra is missing. The whole list is then redrawn.
            InventoryItem.addOrUpdateRssi(tags, epc, rssi);
            adapter.notifyDataSetChanged();
        }
    }

    class InventoryHandler extends Handler {
        public InventoryHandler() {
            // 设置handler依附在主线程上
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int result;
            // what 0 is the start reply and what 1 the stop reply; obj holds the Integer code. A
            // non-zero code shows a toast, leaves inventoryRunning unchanged and restores the text
            // for the current state. For example, a failed stop keeps showing the stop label.
            switch (msg.what) {

                case 0: // 开始扫描标签
                    result = (Integer) msg.obj;
                    if (result != 0) {
                        Toast.makeText(activity,
                                AppConfig.getString(R.string.toast_error_inventoryStart)
                                        + result, Toast.LENGTH_SHORT).show();
                        startStopButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                    } else {
                        startStopButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stop));
                        inventoryRunning = true;
                    }
                    break;

                case 1: // 停止扫描标签
                    result = (Integer) msg.obj;
                    if (result != 0) {
                        Toast.makeText(activity,
                                AppConfig.getString(R.string.toast_error_inventoryStop)
                                        + result, Toast.LENGTH_SHORT).show();
                        startStopButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stop));
                    } else {
                        startStopButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                        inventoryRunning = false;
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            // This runs for every reply, success or failure, and ends the disabled state set by
            // the click.
            setButtonsEnabled(true);
        }
    }

}
