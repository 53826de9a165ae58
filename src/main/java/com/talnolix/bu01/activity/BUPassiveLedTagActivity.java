/*
 * Fills a tag list from inventory and, for a tapped row, repeatedly asks the reader to flash the
 * LED of the tag with that EPC. onRecords merges readings into the shared tags list behind the
 * LightAdapter, whose click listener calls TagPoller.select. select either starts the loop by
 * posting the single poller on the handler, retargets it to a new EPC, or stops it when the
 * current row is tapped again. Each run sends one flashLed and, on success, re-posts itself after
 * 1000 ms while the scanning flag is still set; disableControls and onDestroy clear the flag and
 * any pending post.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talnolix.bu01.ui.LowPowerAlert;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.easyuhf.R;
import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.inventory.LightAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists tags found by inventory. Tapping a row repeatedly sends flashLed to that tag's EPC
 * until the same row is tapped again or the device reports an error.
 */
public class BUPassiveLedTagActivity extends BUBaseActivity {
    private List<InventoryItem> tags;
    private RecyclerView tagList;
    private View bottomLine;
    private Button inventoryButton;
    private Button clearButton;
    private Context context;
    private boolean scanning;

    /**
     * Created with no Looper argument, so every flash pass and delayed re-post runs on the thread
     * that constructs the activity.
     */
    private Handler handler = new Handler();
    /**
     * A single shared runnable, so removeCallbacks(poller) cancels whichever pass is waiting.
     */
    private TagPoller poller = new TagPoller();
    private LightAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BUPassiveLedTagActivity.class));
    }

    private void initViews() {
        inventoryButton = (Button) findViewById(R.id.btn_inventory);
        inventoryButton.setOnClickListener(this);
        clearButton = (Button) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        tagList = (RecyclerView) findViewById(R.id.rv_tags);
        bottomLine = findViewById(R.id.bottomLine);
        setActionBarTitle(getResources().getString(R.string.title_passiveLED));
    }

    private void initTagList() {
        // Kept so the inventory listener can pass the activity to LowPowerAlert.show, where this
        // would be the listener.
        context = this;
        tags = new ArrayList<>();
        adapter = new LightAdapter(tags);
        tagList.setAdapter(adapter);
        tagList.setLayoutManager(new LinearLayoutManager(context));
        adapter.setListener(new LightAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                poller.select(position);
            }
        });
        scanning = false;
    }

    private void setButtonsEnabled(boolean enabled) {
        inventoryButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("debugLog", "BUPassiveLedTagActivity");
        setContentView(R.layout.activity_passive_led_tag);
        initViews();
        initTagList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending post stops a waiting pass, and clearing scanning stops a reply
        // already in flight from re-posting.
        handler.removeCallbacks(poller);
        scanning = false;
        adapter.clearSelection();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()) {
            case R.id.btn_inventory:
                startInventory();
                break;
            case R.id.btn_clear:
                // Cleared in place because the adapter wraps this same list object.
                tags.clear();
                adapter.notifyDataSetChanged();
                clearButton.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void enableControls() {
        super.enableControls();
        setButtonsEnabled(true);
    }

    @Override
    protected void disableControls() {
        super.disableControls();
        setButtonsEnabled(false);
        // Losing controls ends any flash loop and removes the row highlight.
        handler.removeCallbacks(poller);
        scanning = false;
        adapter.clearSelection();
    }

    private void startInventory() {
        // The buttons stay disabled until onRecords runs, which re-enables them before checking
        // the result.
        setButtonsEnabled(false);
        reader.inventory(new Session.InventoryListener() {
            /**
             * Indicates the execution status of inventory operation.
             * @param err
             *         <b>0</b> - The inventory operation finished successfully.
             * @param records
             *         The tags read using inventory command.
             */
            @Override
            public void onRecords(int err, List<Reading> records) {
                setButtonsEnabled(true);
                if (err == 0) {
                    if (records.size() == 0) {
                        showToast(getResources().getString(R.string.toast_error_notag));
                    } else {
                        for (Reading reading : records) {
                            // The value is rounded half-up to one decimal, so -47.05 becomes
                            // -47.1; the grouped hex string is what TagPoller later compares and
                            // parses back to bytes.
                            InventoryItem.addOrUpdateRssi(tags, HexUtils.toHexGrouped(reading.getData()), BigDecimal.valueOf(reading.getValue()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        }
                        adapter.notifyDataSetChanged();
                        clearButton.setVisibility(View.VISIBLE);
                        bottomLine.setVisibility(View.VISIBLE);
                    }
                } else if (err == -205) {
                    LowPowerAlert.show(context);
                } else {
                    showToast(getResources().getString(R.string.toast_err_start_inventory, err));
                }
            }
        });
    }

    class TagPoller implements Runnable {
        /**
         * The tag EPC.
         */
        String epc = "";
        /**
         * Row marked by selectSuccess after each successful flash; -1 until the first tap.
         */
        int index = -1;

        public void select(int position) {
            // Set before the branch, so a retarget marks the new row from the next successful
            // flash.
            index = position;
            if (scanning) {
                // Tapping the row whose EPC is the current target stops the loop; any other row
                // only swaps the target for the next pass.
                if (epc.equals(tags.get(position).getEpc())) {
                    handler.removeCallbacks(poller);
                    adapter.clearSelection();
                    setButtonsEnabled(true);
                    scanning = false;
                } else {
                    setEpc(tags.get(position).getEpc());
                }
            } else {
                // Not scanning: set the target and post the first pass at once, keeping both
                // buttons disabled while it runs.
                setEpc(tags.get(position).getEpc());
                handler.post(poller);
                setButtonsEnabled(false);
            }
        }

        public void setEpc(String epc) {
            this.epc = epc;
        }

        @Override
        public void run() {
            // Set on each pass, so the flag is true only once a flash has actually been sent.
            scanning = true;
            reader.flashLed(new Session.LedListener() {
                @Override
                public void onLed(int code) {
                    if (code == 0) {
                        adapter.selectSuccess(index);
                        if (scanning) {
                            // Re-post only while scanning is still true; a stop that arrived
                            // during the flash clears the row highlight instead.
                            handler.postDelayed(poller, 1000);
                        } else {
                            adapter.clearSelection();
                        }
                    } else {
                        // Any nonzero code ends the loop at once: the same unsupported-feature
                        // toast appears whatever the code, and because scanning is cleared the
                        // next tap takes the start branch of select.
                        showToast(AppConfig.getString(R.string.toast_err_device_not_support_feature));
                        scanning = false;
                        setButtonsEnabled(true);
                    }
                }
            }, new byte[4], HexUtils.parseHexUnchecked(epc));
        }
    }
}
