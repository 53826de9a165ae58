/*
 * Shows a live list of tags gathered by repeated inventory rounds on the reader held by
 * UHFApplication. Rounds are started either by the on-screen start/stop button or by hardware
 * button broadcasts. Each round is a Runnable posted on the fragment's Handler. Its callback
 * merges the readings into the shared tags list, refreshes the adapter and reposts itself after
 * 100 ms while its flag stays set. The flags inventoryActive and pressActive decide which loop
 * keeps running, and any non-zero status clears both. onCreateView must run first, because it
 * builds the Handler, broadcast manager and views that the loops, onResume and onPause use.
 */
package app.zennerix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.inventory.InventoryAdapter;
import app.util.AppConfig;
import app.util.HexUtils;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.ui.LowPowerAlert;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class InventoryFragment extends BaseReaderFragment {

    /**
     * Runs every inventory round and repost delay; removeCallbacks on it is how each loop is
     * stopped.
     */
    private Handler handler;

    private View rootView;
    private Button inventoryButton;
    private Button clearButton;
    private InventoryAdapter tagAdapter;
    private RecyclerView tagList;
    private LinearLayoutManager layoutManager;

    private BUMainActivity activity;
    private View bottomLine;

    /**
     * The list shared by the adapter and both loops; readings are merged into it and only the
     * clear button empties it.
     */
    private List<InventoryItem> tags = new ArrayList<InventoryItem>();

    /**
     * True while the button-started loop should keep reposting itself; it is checked at the end of
     * each callback.
     */
    private boolean inventoryActive = false;
    /**
     * One inventory round for the button-started mode; it fetches the session again each time, so
     * reader follows the current connection.
     */
    private Runnable inventoryLoop = new Runnable() {
        @Override
        public void run() {// start 超高频单次循环 循环读标签
            final Session session = ((UHFApplication) activity.getApplication()).getHelper();
            InventoryFragment.this.reader = session;
            // With no session a toast is shown and nothing is reposted, so the loop ends here.
            if (session == null) {
                InventoryFragment.this.showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
                return;
            }
            session.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int status, List<Reading> listData) {
                    // Status 0 means readings arrived; any other value ends both modes.
                    if(status == 0) {
                        for (Reading item : listData) {
                            // Each reading's value is rounded half up to one decimal before
                            // merging, e.g. -61.25 becomes -61.3 and 45.04 becomes 45.0; the tag
                            // key passed is the grouped hex of its data.
                            InventoryItem.addOrUpdateRssi(tags, HexUtils.toHexGrouped(item.getData()),
                                    BigDecimal.valueOf(item.getValue()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        }
                        tagAdapter.notifyDataSetChanged();
                        if (tags.size() > 0)
                            bottomLine.setVisibility(View.VISIBLE);
                    } else {
                        // Clearing both flags here means the repost check below does nothing, so
                        // the loop stops after this failed round.
                        handler.removeCallbacks(inventoryLoop);
                        inventoryActive = false;
                        pressActive = false;
                        inventoryButton.setText(InventoryFragment.this.getResources().getString(R.string.btn_uhf_inventory_start));
                        // The button is re-enabled only when the reader still reports a
                        // connection, so a failure on a dropped link leaves it disabled.
                        if(reader.isConnected())
                            inventoryButton.setEnabled(true);
                        // Status -205 shows the low power alert; every other failure status is
                        // formatted into a toast.
                        if(status == -205) {
                            LowPowerAlert.show(activity);
                        } else {
                            InventoryFragment.this.showToast(activity,
                                    String.format(InventoryFragment.this.getResources().getString(R.string.toast_err_start_inventory), status));
                        }
                    }
                    // Reposting from inside the callback means the next round starts 100 ms after
                    // this round's result arrives, not on a fixed timer.
                    if(inventoryActive) {
                        handler.postDelayed(inventoryLoop, 100);
                    }
                }
            });

        }
    };
    private boolean pressActive = false;
    /**
     * Same round as inventoryLoop but governed by pressActive, so a held hardware button can run
     * inventory while the on-screen button is disabled.
     */
    private Runnable pressInventoryLoop = new Runnable() {
        @Override
        public void run() {
            final Session session = ((UHFApplication) activity.getApplication()).getHelper();
            InventoryFragment.this.reader = session;
            if (session == null) {
                InventoryFragment.this.showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
                return;
            }
            session.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int status, List<Reading> listData) {
                    if(status == 0) {
                        for (Reading item : listData) {
                            InventoryItem.addOrUpdateRssi(tags, HexUtils.toHexGrouped(item.getData()),
                                    BigDecimal.valueOf(item.getValue()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        }
                        tagAdapter.notifyDataSetChanged();
                        if (tags.size() > 0)
                            bottomLine.setVisibility(View.VISIBLE);
                    } else {
                        handler.removeCallbacks(pressInventoryLoop);
                        inventoryActive = false;
                        pressActive = false;
                        inventoryButton.setText(InventoryFragment.this.getResources().getString(R.string.btn_uhf_inventory_start));
                        if(reader.isConnected())
                            inventoryButton.setEnabled(true);
                        if(status == -205) {
                            LowPowerAlert.show(activity);
                        } else {
                            InventoryFragment.this.showToast(activity,
                                    String.format(InventoryFragment.this.getResources().getString(R.string.toast_err_start_inventory), status));
                        }
                    }
                    if(pressActive) {
                        handler.postDelayed(pressInventoryLoop, 100);
                    }
                }
            });
        }
    };

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private ButtonAndBleReceiver statusReceiver;

    private void initHelpers() {
        handler = new Handler();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
        statusReceiver = new ButtonAndBleReceiver();
    }

    private void setupViews() {
        inventoryButton = rootView.findViewById(R.id.btn_inventory);
        clearButton = rootView.findViewById(R.id.btn_clear);
        clearButton.setVisibility(View.VISIBLE);

        tagList = rootView.findViewById(R.id.list_inventoryOfReadWrite);
        layoutManager = new LinearLayoutManager(activity);
        tagList.setLayoutManager(layoutManager);
        // The adapter wraps the same tags list object, so notifyDataSetChanged after any merge or
        // clear is enough to redraw it.
        tagAdapter = new InventoryAdapter(tags, WorkMode.NORMAL);
        tagList.setAdapter(tagAdapter);

        bottomLine = rootView.findViewById(R.id.bottomLine);

        inventoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mode is chosen from the button's current label: the start label starts the
                // loop and switches the label to stop, and any other label stops it.
                if (AppConfig.getString(R.string.btn_uhf_inventory_start).equals(inventoryButton.getText().toString())){
                    handler.post(inventoryLoop);
                    inventoryActive = true;
                    inventoryButton.setText(InventoryFragment.this.getResources().getString(R.string.btn_uhf_inventory_stop));
                } else {
                    handler.removeCallbacks(inventoryLoop);
                    inventoryActive = false;
                    inventoryButton.setText(InventoryFragment.this.getResources().getString(R.string.btn_uhf_inventory_start));
                }
            }
        });
        //删除按钮监听事件，删除当前清单列表的所有条目
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the list is emptied; a running loop keeps adding tags on its next round.
                tags.clear();
                tagAdapter.notifyDataSetChanged();
                bottomLine.setVisibility(View.GONE);
            }
        });
    }

    // 停止正在进行的盘点循环，并注销按键和蓝牙状态广播
    @Override
    public void onPause() {
        super.onPause();
        final Session session = ((UHFApplication) activity.getApplication()).getHelper();
        this.reader = session;
        // Loops are stopped only when a connected session exists; otherwise the flags and button
        // label are left as they are.
        if (session != null && session.isConnected()) {
            if(inventoryActive) {
                handler.removeCallbacks(inventoryLoop);
                inventoryActive = false;
                inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
            }
            if(pressActive) {
                handler.removeCallbacks(pressInventoryLoop);
                pressActive = false;
                inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
            }

        }

        // One unregister call removes the receiver for both filters added in onResume.
        broadcastManager.unregisterReceiver(statusReceiver);

    }

    // 注册按键和蓝牙状态广播
    @Override
    public void onResume() {
        super.onResume();

        if(tags.size() != 0) {
            bottomLine.setVisibility(View.VISIBLE);
        }

        // The same receiver is registered for button events and connection events; onReceive tells
        // them apart by which extra is set.
        IntentFilter buttonStatusFilter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.btn_event");
        broadcastManager.registerReceiver(statusReceiver, buttonStatusFilter);
        IntentFilter bleStatusFilter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.ble_connection_event");
        broadcastManager.registerReceiver(statusReceiver, bleStatusFilter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readwrite, container, false);
        activity = (BUMainActivity) getActivity();
        initHelpers();
        setupViews();
        return rootView;
    }

    class ButtonAndBleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String btnStatus = intent.getStringExtra("BtnStatus");
            // A non-empty BtnStatus extra marks a button event; otherwise the intent is read as a
            // connection event.
            if (!TextUtils.isEmpty(btnStatus)) {
                switch (btnStatus) {
                    // A press stops the button-started loop, disables the on-screen button and
                    // starts the press loop after 200 ms.
                    case "BtnPress":
                        if (inventoryActive) {
                            handler.removeCallbacks(inventoryLoop);
                            inventoryActive = false;
                        }
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                        inventoryButton.setEnabled(false);
                        handler.postDelayed(pressInventoryLoop, 200);
                        pressActive = true;
                        break;
                    // Release cancels any pending press round and re-enables the on-screen button;
                    // a round already in flight sees pressActive false and does not repost.
                    case "BtnRelease":
                        handler.removeCallbacks(pressInventoryLoop);
                        pressActive = false;
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
                        inventoryButton.setEnabled(true);
                        break;
                }
            } else {
                // Connection events only enable or disable the start button; they do not stop a
                // running loop.
                String bleStatus = intent.getStringExtra("BleStatus");
                switch (bleStatus) {
                    case "BleConnected":
                        inventoryButton.setEnabled(true);
                        break;
                    case "BleDisconnected":
                        inventoryButton.setEnabled(false);
                        break;
                }
            }
        }
    }


}
