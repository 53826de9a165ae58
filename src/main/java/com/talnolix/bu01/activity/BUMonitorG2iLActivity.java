/*
 * Runs a single-tag check screen. Pressing the monitor button starts an inventory on the inherited
 * reader. The first returned tag's data is used to select that tag and then read it. Each outcome
 * is appended to tagList, which the RecyclerView adapter displays. For recognised read results, a
 * browser page is opened with the tag hex and a code. The scanning flag and the disabled buttons
 * stop a second run from starting until resetButton runs at the end of each outcome branch. The
 * clear button empties the list.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.comm.Session;
import app.bluetooth.protocol.Reading;
import app.tagview.InventoryAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class BUMonitorG2iLActivity extends BUBaseActivity implements View.OnClickListener {
    /**
     * Static entry point that starts this screen from any Context with a plain explicit intent and
     * no extras.
     */
    public static void launch(Context context) {
        Intent starter = new Intent(context, BUMonitorG2iLActivity.class);
        context.startActivity(starter);
    }

    /**
     * Set when an inventory starts and cleared only by resetButton, so startInventory ignores
     * calls while a run is in progress.
     */
    private boolean scanning;

    /**
     * Used in pairs: disabled when a run starts, and re-enabled by resetButton when the run ends.
     */
    private void setButtonsEnabled(boolean enabled) {
        monitorButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    private Button monitorButton, clearButton;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InventoryAdapter adapter;

    private View bottomLine;

    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_monitorTagG2iL));
        findViewById(R.id.topLine).setVisibility(View.VISIBLE);

        monitorButton = findViewById(R.id.btn_inventory_monitor);
        monitorButton.setOnClickListener(this);

        clearButton = findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.list_inventory_monitor);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is built on the same tagList instance, so list edits elsewhere only need the
        // matching notify call to reach the screen.
        adapter = new InventoryAdapter(tagList, WorkMode.MONITOR);
        recyclerView.setAdapter(adapter);

        bottomLine = findViewById(R.id.bottomLine);
    }

    /**
     * Initialised at construction, before onCreate, so the list already exists when initViews
     * hands it to the adapter.
     */
    private List<InventoryItem> tagList = new ArrayList<>();

    @Override
    public void onClick(View v) {
        // Starting a run disables both buttons and shows the starting label until resetButton
        // restores it. Clearing removes every row and hides the clear button and the bottom line,
        // which addTag shows again when a new first row is added.
        switch (v.getId()) {
            case R.id.btn_inventory_monitor:
                setButtonsEnabled(false);
                monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                clearButton.setVisibility(View.VISIBLE);
                new InventoryTask().startInventory();

                break;
            case R.id.btn_inventory_clear:
                tagList.clear();
                adapter.notifyDataSetChanged();
                clearButton.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitortag);

        initViews();
    }

    /**
     * Adds the monitor button to whatever the base class enables; the clear button is not touched
     * here.
     */
    @Override
    protected void enableControls() {
        super.enableControls();
        monitorButton.setEnabled(true);
    }

    /**
     * Mirrors enableControls, disabling the monitor button on top of the base behaviour.
     */
    @Override
    protected void disableControls() {
        super.disableControls();
        monitorButton.setEnabled(false);
    }

    /**
     * Holds the per-run arguments for the tag read and chains the inventory, select and read
     * callbacks. It writes results into the outer activity's list and views.
     */
    class InventoryTask {
        /**
         * These four values are passed unchanged as the last arguments of readWithLed.
         */
        short wordPointer = 0x20, wordCount = 1;
        byte matchMode = 0, flags = 0;

        final void showToast(String msg) {
            Toast.makeText(BUMonitorG2iLActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        private void addTag(String epcData, OperationResult result) {
            // Checked before the add, so the bottom line becomes visible only when the list goes
            // from empty to one row.
            if (tagList.size() == 0) {
                bottomLine.setVisibility(View.VISIBLE);
            }
            tagList.add(new InventoryItem(epcData, result));

            // The new row is always at the end, so only that index is announced and scrolled to,
            // rather than redrawing the whole list.
            adapter.notifyItemInserted(tagList.size() - 1);
            recyclerView.scrollToPosition(tagList.size() - 1);
        }

        private void openTagPage(String tid, String tamper) {
            // The tag hex and the code are inserted into the query string exactly as passed.
            String url = String.format("https://lookup.verify-service.example/index.php?TID=%s&Tamper=%s", tid, tamper);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

        /**
         * Every outcome branch of startInventory ends here, which is what allows the next run to
         * start.
         */
        final void resetButton() {
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
            setButtonsEnabled(true);
            scanning = false;
        }

        public void startInventory() {
            // Guards against overlapping runs; a call made while scanning is true does nothing.
            if (!scanning) {
                scanning = true;
                reader.inventory(new Session.InventoryListener() {
                    @Override
                    public void onRecords(int result, List<Reading> recs) {
                        // A non-zero result is appended to the read-error toast so the code is
                        // visible to the user.
                        if (result == 0) {
                            if (recs.size() > 0) {
                                // Only the first record is used, even when the inventory returns
                                // several tags.
                                byte[] data = recs.get(0).getData();
                                // Hex text of the tag data, a space after every four bytes
                                StringBuilder sb = new StringBuilder();
                                // For example, the bytes E2 80 11 05 6A give "E2801105 6A". A
                                // space follows every fourth byte, so data with a length that is a
                                // multiple of four ends with a trailing space.
                                for (int i = 0; i < data.length; i++) {
                                    sb.append(String.format("%02X", data[i]));
                                    if ((i + 1) % 4 == 0) {
                                        sb.append(" ");
                                    }
                                }
                                String tagData = sb.toString();

                                // The same raw bytes are passed to select, so the later read
                                // targets the tag that was just inventoried.
                                reader.select(new Session.SelectListener() {
                                    @Override
                                    public void onSelect(int result) {
                                        if (result == 0) {
                                            // The inventoried bytes go in again as the second
                                            // argument, together with a fresh four-byte zero array
                                            // and the InventoryTask values.
                                            reader.readWithLed(new Session.DataListener() {
                                                @Override
                                                public void onData(int result, byte[] rd) {
                                                    if (result == 0) {
                                                        // tid is built from the original inventory bytes,
                                                        // not from the read reply, and has none of the
                                                        // spacing used in tagData.
                                                        String tid = HexUtils.toHex(data);
                                                        // Only the last four hex digits of the read data decide the result
                                                        String header = HexUtils.toHex(rd);
                                                        // For example, a reply whose hex is 0000C040 is cut
                                                        // to C040. A reply of four hex digits or fewer is
                                                        // compared whole.
                                                        if (header.length() > 4) {
                                                            header = header.substring(header.length() - 4);
                                                        }

                                                        // Three endings count as POSITIVE and open the page
                                                        // with one code. 0040 counts as NEGATIVE and opens
                                                        // it with the other code. Any other ending is
                                                        // recorded as Fail, with an invalid-data toast and
                                                        // no page.
                                                        if (!(TextUtils.equals(header, "4040") || TextUtils.equals(header, "8040") || TextUtils.equals(header, "C040"))) {
                                                            if (TextUtils.equals(header, "0040")) {
                                                                addTag(tagData, OperationResult.NEGATIVE);
                                                                openTagPage(tid, "B0FF");
                                                            } else {
                                                                addTag(tagData, OperationResult.Fail);
                                                                showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                                            }
                                                        } else {
                                                            addTag(tagData, OperationResult.POSITIVE);
                                                            openTagPage(tid, "B000");
                                                        }
                                                    } else {
                                                        addTag(tagData, OperationResult.Fail);
                                                        showToast(AppConfig.getString(R.string.toast_error_identify) + result);
                                                    }

                                                    // Runs for every read outcome, whether success or
                                                    // error, so the scanning flag and the buttons are
                                                    // always restored once the read callback arrives.
                                                    resetButton();
                                                }
                                            }, new byte[4], data, (byte) 1, wordPointer, wordCount, matchMode, flags);
                                        } else {
                                            // A failed select still records a Fail row with the
                                            // spaced hex, so the attempt stays visible in the
                                            // list.
                                            addTag(tagData, OperationResult.Fail);
                                            showToast(AppConfig.getString(R.string.toast_error_identify) + result);

                                            resetButton();
                                        }
                                    }
                                }, data);
                            } else {
                                // An empty record list adds no row and only shows a toast.
                                showToast(AppConfig.getString(R.string.toast_error_notag));
                                resetButton();
                            }
                        } else {
                            showToast(AppConfig.getString(R.string.toast_error_readEPC) + result);
                            resetButton();
                        }
                    }
                });
            }
        }
    }
}
