/*
 * Finds sound-and-light tags. The A and B buttons set the reader query to one of two target values
 * and run one inventory, merging each EPC and its RSSI into the list; the clear button empties the
 * list. Tapping a listed tag posts a Runnable on the shared Handler that reads that tag and
 * re-posts itself 1000 ms after each reply, marking the row as success or failure. Tapping the
 * same tag again stops the loop, and tapping another one retargets it. The inventoryRunning flag
 * is shared by the poller, the tap handler, disableControls and onDestroy; each stop path clears
 * it and removes pending posts.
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
import app.util.HexUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：声光标签找寻
 */

public class BUSoundAndLightTagActivity extends BUBaseActivity {

    /**
     * Backing list for the adapter; both the inventory merge and the clear button change it in
     * place and then call notifyDataSetChanged.
     */
    private List<InventoryItem> tags;
    private LightAdapter adapter;
    private Context context;
    private RecyclerView tagList;
    private Button targetAButton;
    private Button targetBButton;
    private Button clearButton;
    /**
     * Used only to schedule pollTask, so removing its callbacks is how every stop path cancels the
     * next read.
     */
    private Handler handler = new Handler();
    /**
     * The same instance is posted and removed, so removeCallbacks(pollTask) matches whatever was
     * queued.
     */
    private TagPollTask pollTask = new TagPollTask();
    /**
     * Set to true only inside run(), so it stays false between the first tap and the first read.
     */
    private boolean inventoryRunning;
    private View bottomLine;

    public static void start(Context context) {
        Intent starter = new Intent(context, BUSoundAndLightTagActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("debugLog", "BUSoundAndLightTagActivity");
        setContentView(R.layout.activity_sound_and_light_tag);

        // initViews must run first because initList attaches the adapter and layout manager to
        // tagList, which initViews looks up.
        initViews();
        initList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Polling stops before the reader is touched. If the reader is still connected, the query
        // goes back to the values the A button uses, and the reported status is ignored.
        handler.removeCallbacks(pollTask);
        inventoryRunning = false;
        adapter.clearSelection();

        if (reader != null && reader.isConnected()) {
            reader.setQuery(new Session.SetQueryListener() {
                @Override
                public void onQuerySet(int status) {

                }
            }, (byte) 0, (byte) 0, (byte) 4);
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
        // Clearing the flag here stops a running read loop, because the next reply sees it false
        // and does not re-post.
        handler.removeCallbacks(pollTask);
        inventoryRunning = false;
        adapter.clearSelection();
    }

    /**
     * Runs one inventory for target A (second query byte 0) or B (byte 1). The inventory starts
     * only after setQuery reports status 0. The buttons stay disabled for the whole exchange and
     * are re-enabled on every outcome.
     */
    private void startInventory(boolean aTarget) {
        setButtonsEnabled(false);
        // Activity reference used to reach the context field from inside the nested listeners.
        final BUSoundAndLightTagActivity that = this;

        reader.setQuery(
                new Session.SetQueryListener() {
                    @Override
                    public void onQuerySet(int status) {
                        if (status == 0) {
                            reader.inventory(new Session.InventoryListener() {
                                @Override
                                public void onRecords(int status, List<Reading> records) {
                                    setButtonsEnabled(true);
                                    if (status == 0) {
                                        // An empty result only shows a toast and leaves the list
                                        // and the divider unchanged.
                                        if (records.size() == 0) {
                                            showToast(getResources().getString(R.string.toast_error_notag));
                                            return;
                                        }
                                        for (Reading r : records) {
                                            // RSSI is rounded half-up to one decimal before
                                            // merging, keyed by the EPC as grouped hex; for
                                            // example -61.25 becomes -61.3.
                                            InventoryItem.addOrUpdateRssi(tags,
                                                    HexUtils.toHexGrouped(r.getData()),
                                                    BigDecimal.valueOf(r.getValue()).setScale(1, BigDecimal.ROUND_HALF_UP)
                                                            .doubleValue());
                                        }
                                        adapter.notifyDataSetChanged();
                                        bottomLine.setVisibility(View.VISIBLE);
                                    } else if (status == -205) {
                                        LowPowerAlert.show(that.context);
                                    } else {
                                        showToast(getResources().getString(R.string.toast_err_start_inventory, status));
                                    }
                                }
                            });

                        } else {
                            setButtonsEnabled(true);
                            showToast(getResources().getString(R.string.toast_error_status));
                        }

                    }
                },
                (byte) 0,
                aTarget ? (byte) 0 : (byte) 1,
                (byte) 4);
    }

    private void setButtonsEnabled(boolean enabled) {
        targetAButton.setEnabled(enabled);
        targetBButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    private void initList() {

        context = this;
        tags = new ArrayList<>();
        adapter = new LightAdapter(tags);
        tagList.setAdapter(adapter);
        tagList.setLayoutManager(new LinearLayoutManager(context));
        // Row taps go to the poller, which starts, retargets or stops the read loop.
        adapter.setListener(new LightAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                pollTask.toggleReadAt(i);
            }

        });
        inventoryRunning = false;

    }

    private void initViews() {

        targetAButton = (Button) findViewById(R.id.btn_inventory_target_a);
        targetAButton.setOnClickListener(this);
        targetBButton = (Button) findViewById(R.id.btn_inventory_target_b);
        targetBButton.setOnClickListener(this);
        clearButton = (Button) findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        tagList = (RecyclerView) findViewById(R.id.rv_tags);
        bottomLine = findViewById(R.id.bottomLine);

        setActionBarTitle(getResources().getString(R.string.title_soundAndLight));
    }

    private void startTargetA() {
        startInventory(true);
    }

    private void startTargetB() {
        startInventory(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_inventory_target_a:
                startTargetA();
                break;
            case R.id.btn_inventory_target_b:
                startTargetB();
                break;
            case R.id.btn_clear:
                tags.clear();
                adapter.notifyDataSetChanged();
                bottomLine.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Polls one tag by EPC. Each run issues a read and schedules the next run while
     * inventoryRunning is true.
     */
    class TagPollTask implements Runnable {

        /**
         * Grouped hex text taken from the list row; it is parsed back to bytes on every read.
         */
        String epc = "";
        /**
         * Adapter row to mark with each read outcome; it is updated on every tap, including the
         * tap that stops the loop.
         */
        int position = -1;

        public void toggleReadAt(int index) {
            this.position = index;
            // While the loop runs, tapping the same EPC stops it and re-enables the buttons. A
            // different EPC only swaps the target, so the next scheduled run reads the new tag and
            // marks the new row.
            if (inventoryRunning) {
                if (epc.equals(tags.get(index).getEpc())) {
                    inventoryRunning = false;
                    handler.removeCallbacks(pollTask);
                    adapter.clearSelection();
                    setButtonsEnabled(true);
                } else {
                    setEpc(tags.get(index).getEpc());
                }

            } else {
                // From idle, the first read is posted at once and the buttons are disabled while
                // polling.
                setEpc(tags.get(index).getEpc());
                handler.post(pollTask);
                setButtonsEnabled(false);

            }

        }

        public void setEpc(String epcRead) {
            this.epc = epcRead;
        }

        @Override
        public void run() {
            inventoryRunning = true;
            reader.read(
                    new Session.ReadListener() {
                        @Override
                        public void onBlock(int status, byte[] data) {
                            if (status == 0) {
                                adapter.selectSuccess(position);
                            } else {
                                adapter.selectFailed(position);
                            }

                            // The flag is checked only after a reply. A read already in flight
                            // when polling stops still marks its row once, and then the selection
                            // is cleared.
                            if (inventoryRunning)
                                handler.postDelayed(pollTask, 1000);
                            else
                                adapter.clearSelection();
                        }
                    },
                    new byte[]{0x00,0x00,0x00,0x00},
                            HexUtils.parseHexUnchecked(epc),
                    (byte)0,
                            (short) 6,
                            (short)1);
        }
    }
}
