/*
 * Shows a screen that reads the first tag found by an inventory, selects it, reads a block from it
 * and lists the tag's EPC with a positive, negative or failed outcome. Each click on the monitor
 * button creates a TagScanner. Its nested listener callbacks chain inventory, select and read on
 * the shared reader. Results go into the items list that the RecyclerView adapter displays, and
 * the clear button empties that list. The scanning flag on the activity blocks overlapping
 * inventories and is reset inside the inventory callback.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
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

public class BUMonitorKilowayActivity extends BUBaseActivity {


	/**
	 * Launches this screen from any context; no extras are put on the intent.
	 */
	public static void start(Context context) {
		Intent starter = new Intent(context, BUMonitorKilowayActivity.class);
		context.startActivity(starter);
	}

	Button monitorButton;
	/**
	 * Lives on the activity, so every new TagScanner sees it, and a second click cannot start
	 * another inventory until onRecords clears it.
	 */
	boolean scanning;

	/**
	 * Toggles both buttons together so neither can be pressed while an inventory is pending.
	 */
	private void setButtonsEnabled(boolean enabled) {
		monitorButton.setEnabled(enabled);
		clearButton.setEnabled(enabled);
	}

	private RecyclerView tagList;
	private LinearLayoutManager layoutManager;
	private InventoryAdapter adapter;
	/**
	 * The adapter is handed this same list, so every change to it must be followed by an adapter
	 * notify call, as addResult and the clear branch do.
	 */
	private List<InventoryItem> items = new ArrayList<InventoryItem>();
	private Button clearButton;
	private View bottomLine;

	private void initViews() {
		setActionBarTitle(AppConfig.getString(R.string.title_monitorTag));
		findViewById(R.id.topLine).setVisibility(View.VISIBLE);

		monitorButton = (Button) findViewById(R.id.btn_inventory_monitor);
		monitorButton.setOnClickListener(this);
		clearButton = (Button) findViewById(R.id.btn_inventory_clear);
		clearButton.setOnClickListener(this);

		tagList = (RecyclerView) findViewById(R.id.list_inventory_monitor);
		layoutManager = new LinearLayoutManager(this);
		tagList.setLayoutManager(layoutManager);
		adapter = new InventoryAdapter(items, WorkMode.MONITOR);
		tagList.setAdapter(adapter);

		bottomLine = findViewById(R.id.bottomLine);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_inventory_monitor: {
				setButtonsEnabled(false);
				monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
				// The clear button only appears once a scan has been started, and a clear hides it
				// again.
				clearButton.setVisibility(View.VISIBLE);
				new TagScanner().startIdentify();
			} break;
			case R.id.btn_inventory_clear: {
				// A whole-set notify is used because every row goes at once; bottomLine is hidden
				// to match the empty list, and addResult shows it again for the next first row.
				items.clear();
				adapter.notifyDataSetChanged();
				clearButton.setVisibility(View.GONE);
				bottomLine.setVisibility(View.GONE);
			} break;
		}
	}

	class TagScanner {

		/**
		 * Passed as the last two arguments of reader.read, after the zero byte.
		 */
		short power = (short) 127;
		short antenna = (short) 1;

		final void showToast(String message) {
			Toast.makeText(BUMonitorKilowayActivity.this, message, Toast.LENGTH_SHORT).show();
		}

		final void addResult(String epc, OperationResult result) {
			// Checking the size before the add makes bottomLine appear only for the first row
			// after an empty list.
			if (items.size() == 0) {
				bottomLine.setVisibility(View.VISIBLE);
			}
			items.add(new InventoryItem(epc, result));
			// The index is size minus one after the add, e.g. the third tag lands at position 2,
			// which is both notified and scrolled to.
			adapter.notifyItemInserted(items.size() - 1);
			tagList.scrollToPosition(items.size() - 1);
		}

		public void startIdentify() {
			if (!scanning) {
				scanning = true;

				reader.inventory(new Session.InventoryListener() {
					@Override
					public void onRecords(int result, List<Reading> records) {
						// Only the first reading is used when the inventory reports several tags.
						if (result == 0) {
							if (records.size() > 0) {
								final byte[] epc = records.get(0).getData();
								// hex EPC, a space after every four bytes
								StringBuilder sb = new StringBuilder();
								// Example: a 12-byte EPC gives three groups of eight hex digits,
								// each followed by a space, so the text keeps a trailing space.
								for (int i = 0; i < epc.length; i++) {
									sb.append(String.format("%02X", epc[i]));
									if ((i + 1) % 4 == 0) {
										sb.append(" ");
									}
								}
								// Effectively final copy so the anonymous listeners below can
								// capture the formatted EPC.
								final StringBuilder builder = sb;
								reader.select(new Session.SelectListener() {
									@Override
									public void onSelect(int result) {
										if (result == 0) {
											reader.read(new Session.ReadListener() {
												@Override
												public void onBlock(int result, byte[] block) {
													if (result == 0) {
														// The block's hex text decides the outcome: 0202 is
														// positive, 0000 negative, and any other value is
														// stored as a failure with an invalid-data toast.
														if (TextUtils.equals(HexUtils.toHex(block), "0202")) {
															addResult(builder.toString(), OperationResult.POSITIVE);
														} else if (TextUtils.equals(HexUtils.toHex(block), "0000")) {
															addResult(builder.toString(), OperationResult.NEGATIVE);
														} else {
															addResult(builder.toString(), OperationResult.Fail);
															showToast(AppConfig.getString(R.string.toast_error_invalidData));
														}
													} else {
														// Select failures, read failures and successful
														// reads each add one row, so every tag that reaches
														// select leaves one entry.
														addResult(builder.toString(), OperationResult.Fail);
														showToast(AppConfig.getString(R.string.toast_error_identify) + result);
													}
												}
											}, new byte[4], epc, (byte) 0, power, antenna);
										} else {
											addResult(builder.toString(), OperationResult.Fail);
											showToast(AppConfig.getString(R.string.toast_error_identify) + result);
										}
									}
								}, epc);
							} else {
								showToast(AppConfig.getString(R.string.toast_error_notag));
							}
						} else {
							showToast(AppConfig.getString(R.string.toast_error_readEPC) + result);
						}
						// These lines run as soon as select has been issued, without waiting for
						// onSelect or onBlock, so the buttons return and scanning clears while
						// those callbacks may still add a row.
						monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
						setButtonsEnabled(true);
						scanning = false;
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitortag);
		initViews();
	}

	@Override
	protected void enableControls() {
		super.enableControls();
		// Only the monitor button is toggled here; the clear button keeps whatever state it had.
		monitorButton.setEnabled(true);
	}

	@Override
	protected void disableControls() {
		super.disableControls();
		monitorButton.setEnabled(false);
	}

}
