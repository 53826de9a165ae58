/*
 * Lists tags found by repeated inventory rounds on the reader, each with its signal value rounded
 * to one decimal, and lets the user start or stop the rounds or clear the list. Two Runnables on
 * one Handler run the rounds. inventoryLoop is driven by the inventory button and
 * inventoryRunning, and resumeInventoryLoop is started by the hardware trigger and driven by
 * resumeInventoryRunning. Each round waits for its records before posting the next one 100 ms
 * later, and an error in either loop stops both. Both loops write into the shared tags list that
 * backs the adapter.
 */
package com.talnolix.bu01.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.inventory.InventoryAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.bu01.ui.LowPowerAlert;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BULEDTagActivity extends BUBaseActivity implements View.OnClickListener {
    private Button inventoryButton,clearButton;
    private RecyclerView tagList;
    private LinearLayoutManager layoutManager;
    private InventoryAdapter adapter;
    /**
     * The adapter is built over this list, which is changed in place, so the adapter shows updates
     * once notifyDataSetChanged is called.
     */
    private List<InventoryItem> tags = new ArrayList<>();
    private Handler handler;
    private View bottomLine;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledtag);
        // The Handler is created in onCreate on the main thread, so both loops and all their
        // re-posts run on the main looper alongside the view code.
        handler = new Handler();
        initViews();
    }


    private void initViews(){
        setActionBarTitle(AppConfig.getString(R.string.title_ledTag));
        inventoryButton = (Button)findViewById(R.id.btn_inventory_led);
        inventoryButton.setOnClickListener(this);

        clearButton = (Button)findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.VISIBLE);

        tagList = (RecyclerView)findViewById(R.id.list_inventory_led);
        layoutManager = new LinearLayoutManager(this);
        tagList.setLayoutManager(layoutManager);
        adapter = new InventoryAdapter(tags, WorkMode.LED);
        tagList.setAdapter(adapter);
        bottomLine = (View)findViewById(R.id.bottomLine);

        TextView help = (TextView)findViewById(R.id.text_help);
        help.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_inventory_led:
                // The button's label doubles as the running state. The start label means idle, so
                // a click starts the loop, and any other label stops it.
                if (AppConfig.getString(R.string.btn_uhf_inventory_start).equals(inventoryButton.getText().toString())){
                    handler.post(inventoryLoop);
                    inventoryRunning = true;
                    inventoryButton.setText(getResources().getString(R.string.btn_uhf_inventory_stop));
                }else {
                    // Removing pending posts cannot cancel a round already waiting on the reader,
                    // so the flag is cleared too. That round's listener then sees the flag false
                    // and does not post again.
                    handler.removeCallbacks(inventoryLoop);
                    inventoryRunning = false;
                    inventoryButton.setText(getResources().getString(R.string.btn_uhf_inventory_start));
                }
                break;
            case R.id.btn_inventory_clear:
                tags.clear();
                adapter.notifyDataSetChanged();
                // bottomLine is shown again only after a later round finds at least one tag.
                bottomLine.setVisibility(View.GONE);
                break;
        }
    }

    private boolean inventoryRunning = false;
    private Runnable inventoryLoop = new Runnable() {
        @Override
        public void run() {
            // The reader is fetched again for every round. With no reader, a toast is shown and no
            // next round is scheduled.
            reader = ((UHFApplication)getApplication()).getHelper();
            if(reader == null) {
                showToast(AppConfig.getString(R.string.toast_err_reconnect));
                return;
            }
            reader.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int error, List<Reading> records) {
                    if(error == 0) {
                        for (Reading record : records) {
                            // The value is rounded to one decimal with ties rounded away from
                            // zero, so -61.25 becomes -61.3.
                            double rssi = BigDecimal.valueOf(record.getValue()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            InventoryItem.addOrUpdateRssi(tags, HexUtils.toHexGrouped(record.getData()), rssi);
                        }
                        adapter.notifyDataSetChanged();
                        if (tags.size() > 0){
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Clearing both flags stops whichever loop is running, because each loop
                        // re-posts only while its own flag is set.
                        handler.removeCallbacks(inventoryLoop);
                        inventoryRunning = false;
                        resumeInventoryRunning = false;
                        inventoryButton.setText(getResources().getString(R.string.btn_uhf_inventory_start));
                        // The button is re-enabled only while the reader reports it is still
                        // connected.
                        if(reader.isConnected()) {
                            inventoryButton.setEnabled(true);
                        }
                        // Error -205 shows LowPowerAlert. Every other code is formatted into the
                        // start-inventory error message.
                        if (error == -205) {
                            LowPowerAlert.show(BULEDTagActivity.this);
                        } else {
                            showToast(String.format(getResources().getString(R.string.toast_err_start_inventory), error));
                        }
                    }
                    if (inventoryRunning){
                        // Posting from the listener, not at the end of run, means the 100 ms gap
                        // counts from the arrival of the records, so rounds never overlap.
                        handler.postDelayed(inventoryLoop, 100);
                    }
                }
            });
        }
    };



    @Override
    protected void onTriggerPressed() {
        super.onTriggerPressed();
        if (inventoryRunning){
            handler.removeCallbacks(inventoryLoop);
            inventoryRunning = false;
        }
        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
        inventoryButton.setEnabled(false);
        handler.postDelayed(resumeInventoryLoop, 200);
        // Setting the flag after postDelayed works because the Runnable runs later on this same
        // looper, so the flag is already true when the first round begins.
        resumeInventoryRunning = true;
    }

    @Override
    protected void enableControls(){
        super.enableControls();
        inventoryButton.setEnabled(true);
    }

    @Override
    protected void disableControls(){
        super.disableControls();
        inventoryButton.setEnabled(false);
        // The label is reset to start, so the first click after controls return begins a loop.
        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both loops are stopped only when a connected reader is found. Cancelling the pending
        // post and clearing the flag also keeps an in-flight round from posting another.
        reader = ((UHFApplication)getApplication()).getHelper();
        if (reader != null && reader.isConnected()){
            if (inventoryRunning){
                handler.removeCallbacks(inventoryLoop);
                inventoryRunning = false;
                inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
            }
            if (resumeInventoryRunning){
                handler.removeCallbacks(resumeInventoryLoop);
                resumeInventoryRunning = false;
                inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
            }
        }
    }


    @Override
    protected void onTriggerReleased(){
        super.onTriggerReleased();
        // Clearing the flag also stops a round still waiting on the reader from re-posting when
        // its records arrive.
        handler.removeCallbacks(resumeInventoryLoop);
        resumeInventoryRunning = false;
        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_start));
        inventoryButton.setEnabled(true);
    }

    private boolean resumeInventoryRunning = false;
    /**
     * Same round logic as inventoryLoop, but it is controlled by resumeInventoryRunning. It is
     * started only from onTriggerPressed.
     */
    private Runnable resumeInventoryLoop = new Runnable() {
        @Override
        public void run() {
            reader = ((UHFApplication)getApplication()).getHelper();
            if(reader == null) {
                showToast(AppConfig.getString(R.string.toast_err_reconnect));
                return;
            }

            reader.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int error, List<Reading> records) {
                    if(error == 0) {
                        for (Reading record : records) {
                            double rssi = BigDecimal.valueOf(record.getValue()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                            InventoryItem.addOrUpdateRssi(tags, HexUtils.toHexGrouped(record.getData()), rssi);
                        }
                        adapter.notifyDataSetChanged();
                        if (tags.size() > 0){
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        handler.removeCallbacks(inventoryLoop);
                        inventoryRunning = false;
                        resumeInventoryRunning = false;
                        inventoryButton.setText(getResources().getString(R.string.btn_uhf_inventory_start));
                        if(reader.isConnected()) {
                            inventoryButton.setEnabled(true);
                        }
                        if (error == -205) {
                            LowPowerAlert.show(BULEDTagActivity.this);
                        } else {
                            showToast(String.format(getResources().getString(R.string.toast_err_start_inventory), error));
                        }
                    }
                    if (resumeInventoryRunning){
                        handler.postDelayed(resumeInventoryLoop, 100);
                    }
                }
            });
        }
    };
}
