/*
 * Runs one tag identification round per press of the identify button and lists each tag's outcome.
 * A worker thread reads the EPC and TID, selects the tag and sends a transmit request, then posts
 * the outcome to the main looper. There it is judged POSITIVE, NEGATIVE or Fail and appended to
 * the list. The tags list, the adapter, the mode field and the identifying flag are shared between
 * the worker and the main thread; the clear button empties the list.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import service.IvrJackService;
import app.tagview.InventoryAdapter;
import app.util.AppConfig;
import app.util.HexUtils;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.datastruct.WorkMode;

import java.util.ArrayList;
import java.util.List;

public class MonitorTagActivity extends BaseActivity {
	Button identifyButton;
	View bottomLine;
	private InventoryAdapter adapter;
	private LinearLayoutManager layoutManager;
	private RecyclerView tagList;
	private Button clearButton;
	/**
	 * Backing list handed to the adapter in findViews; entries are appended only by addTag and
	 * removed only by the clear button.
	 */
	List<InventoryItem> tags = new ArrayList<InventoryItem>();
	/**
	 * Set on the worker thread and cleared on the main thread after the round's last reply. An
	 * IdentifyTask that finds it set returns at once.
	 */
	boolean identifying;
	/**
	 * Set to 0 or 1 on the worker in ReadResultTask, then read by ProcessTagTask on the worker and
	 * by ShowResultTask on the main thread.
	 */
	int mode;
	
	public static void start(Context context){
		Intent intent = new Intent(context, MonitorTagActivity.class);
		context.startActivity(intent);
	}
	/**
	 * Disabled when a round starts and re-enabled by the runnable ReadResultTask posts at the end
	 * of the round.
	 */
	private void setButtonsEnabled(boolean enabled)
	{
		identifyButton.setEnabled(enabled);
		clearButton.setEnabled(enabled);
	}
	private void findViews()
	{
		showTitle(AppConfig.getString(R.string.title_monitorTag));
		identifyButton = (Button) findViewById(R.id.btn_inventory_monitor);
		identifyButton.setOnClickListener(this);
		clearButton = (Button) findViewById(R.id.btn_inventory_clear);
		clearButton.setOnClickListener(this);
		
		tagList = (RecyclerView) findViewById(R.id.list_inventory_monitor);
		layoutManager = new LinearLayoutManager(this);
		tagList.setLayoutManager(layoutManager);
		// The adapter is given the same list object, so additions to tags show once the notify
		// calls below are made.
		adapter = new InventoryAdapter(tags, WorkMode.MONITOR);
		tagList.setAdapter(adapter);
		
		bottomLine = findViewById(R.id.bottomLine);		
	}
	
	@Override public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_inventory_monitor:
				// Disabling both buttons keeps a second round from being started from the UI while
				// one is running.
				setButtonsEnabled(false);
				identifyButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
				clearButton.setVisibility(View.VISIBLE);
				// readEpcTid, the write and the transmit run on this worker thread, and their
				// results are handed back to the main looper.
				new Thread(new IdentifyTask()).start();
				break;
			case R.id.btn_inventory_clear:
				// bottomLine is hidden here and shown again by ShowResultTask when a result
				// arrives while the list is empty.
				tags.clear();
				adapter.notifyDataSetChanged();
				clearButton.setVisibility(View.GONE);
				bottomLine.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Steps are chained: run, ReadResultTask and ProcessTagTask on the worker, then ShowResultTask
	 * posted to the main looper. offset, bank, count and action are the reader arguments.
	 */
	class IdentifyTask implements Runnable{
		/**
		 * offset goes to readEpcTid and selectTag; bank, count and action go to
		 * transmitWithResult.
		 */
		int offset = 0;
		byte bank = 0;
		short count = 32;
		byte action = 1;
		
		/**
		 * Posts to the main looper because callers on the worker thread may not touch the UI
		 * directly.
		 */
		final void showToast(final String message) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MonitorTagActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		/**
		 * Touches the adapter and RecyclerView, so it is only called from ShowResultTask on the
		 * main thread; tags.size() - 1 is the index of the item just added.
		 */
		final void addTag(String tag, OperationResult result) {
			tags.add(new InventoryItem(tag, result));
			adapter.notifyItemInserted(tags.size() - 1);
			tagList.scrollToPosition(tags.size() - 1);
		}


		@Override
		public void run() {
			// judge identify is running
			if (identifying) return;
			identifying = true;
			
			final IvrJackService.EpcTid epcTid = new IvrJackService.EpcTid();
			final int resultCode = MainActivity.reader.readEpcTid(offset, epcTid);
			// Called directly rather than posted, so the read result is handled on this worker
			// thread.
			new ReadResultTask(this, resultCode, epcTid).run();
		}
		
		class ReadResultTask implements Runnable {
			final IdentifyTask identifyTask; 
			final int resultCode;
			final IvrJackService.EpcTid epcTid;
			ReadResultTask(IdentifyTask task, int resultCode, IvrJackService.EpcTid epcTid) {
				this.identifyTask = task;
				this.resultCode = resultCode;
				this.epcTid = epcTid;
			}
			
			@Override
			public void run() {
				// A nonzero code or an empty EPC means no tag. The code is appended to the
				// toast text.
				if (resultCode != 0 || epcTid.epc.length <= 0){
					identifyTask.showToast(AppConfig.getString(R.string.toast_error_notag) + resultCode);
				}
				else {
					StringBuilder epcText = new StringBuilder();
					for (int i = 0; i < epcTid.epc.length; i++) {
						// %02X on a byte prints the unsigned value, so 0xE2 gives "E2"; a space
						// follows every fourth byte, so bytes E2 00 12 34 56 give "E2001234 56".
						epcText.append(String.format("%02X", epcTid.epc[i]));
						if ((i+1) % 4 == 0)
							epcText.append(" ");
					}
					
					String tid = HexUtils.toHex(epcTid.tid);
					// Any of these three prefixes on the TID switches mode to 1;
					// every other tag is judged in mode 0.
					mode = 0;
					if (tid.startsWith("E2006807") || tid.startsWith("E2006907") || tid.startsWith("E2006B07"))
						mode = 1;
					// The select result is handed to ProcessTagTask, which also runs inline on the
					// worker.
					final int resultCode = MainActivity.reader.selectTag(offset, epcTid.epc);
					new ProcessTagTask(this, resultCode, epcText).run();
				}
				// This runs on both paths and after ProcessTagTask's write and transmit, so the
				// buttons and the flag are reset once the reader is free again.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						identifyButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
						setButtonsEnabled(true);
						identifying = false;
					}
				});
			}
			class ProcessTagTask implements Runnable {
				final ReadResultTask readTask;
				final int resultCode;
				final StringBuilder builder;
				ProcessTagTask(ReadResultTask task, int resultCode, StringBuilder builder) {
					this.readTask = task;
					this.resultCode = resultCode;
					this.builder = builder;
				}
				@Override
				public void run() {
					// A failed select only shows a toast; nothing is added to the list.
					if (resultCode != 0) {
						readTask.identifyTask.showToast(AppConfig.getString(R.string.toast_error_select) + resultCode);
					} else {
						final IvrJackService.Payload payload = new IvrJackService.Payload();
						// For mode 1 the transmit uses a count of 32; otherwise it uses the count
						// field as it stands.
						if (mode == 1)
							readTask.identifyTask.count = 32;
						final int resultCode = MainActivity.reader.transmitWithResult(readTask.identifyTask.bank, readTask.identifyTask.count, 
								readTask.identifyTask.action, payload);
						// Posted because ShowResultTask changes the list and its views.
						new Handler(Looper.getMainLooper()).post(new ShowResultTask(this, resultCode, payload));
					}
				}				
				class ShowResultTask implements Runnable {
					final ProcessTagTask processTask;
					final int resultCode;
					final IvrJackService.Payload payload;
					
					ShowResultTask(ProcessTagTask task, int resultCode, IvrJackService.Payload payload) {
						this.processTask = task;
						this.resultCode = resultCode;
						this.payload = payload;
					}
					
					@Override
					public void run() {
						// The first result added to an empty list makes the bottom line visible.
						if (tags.size() == 0) {
							bottomLine.setVisibility(View.VISIBLE);
						}
						if (resultCode == 0) {
							byte[] w1 = payload.bytes;
							boolean nonco_monitor = false;
							if(mode == 1) {
								// In mode 1 a payload whose hex text is "4040", "8040" or "C040"
								// ends as POSITIVE and "0040" as NEGATIVE. Any other value is
								// recorded as Fail with an invalid-data toast and returns before
								// the POSITIVE/NEGATIVE step.
								if (TextUtils.equals(HexUtils.toHex(w1), "4040")|| TextUtils.equals(HexUtils.toHex(w1), "8040") || TextUtils.equals(HexUtils.toHex(w1), "C040"))
									nonco_monitor = true;
								 else if (TextUtils.equals(HexUtils.toHex(w1), "0040"))
									 nonco_monitor = false;
								 else {
									 processTask.readTask.identifyTask.addTag(processTask.builder.toString(), OperationResult.Fail);
									 processTask.readTask.identifyTask.showToast(AppConfig.getString(R.string.toast_error_invalidData));
									 return;
								 }
						}
							else if (mode == 2) {
							     // A first byte of 0x40 has bit 3 clear and counts as positive;
							     // 0x48 has it set and counts as negative.
							     Log.i("MonitorTagActivity",  "XPC_W1:" + HexUtils.toHex(w1));
							     // bit 3 of the first byte cleared means positive
							     nonco_monitor = ((w1[0] >> 3) & 0x01) == 0;
							}
							else {
								// Any other mode, including mode 0, records Fail without a toast.
								processTask.readTask.identifyTask.addTag(processTask.builder.toString(), OperationResult.Fail);
								return;
							}
							if (nonco_monitor) {
								processTask.readTask.identifyTask.addTag(processTask.builder.toString(), OperationResult.POSITIVE);
							} else {
								processTask.readTask.identifyTask.addTag(processTask.builder.toString(), OperationResult.NEGATIVE);
							}
						} else {
							// A nonzero transmit code records Fail and shows the code in the
							// toast.
							processTask.readTask.identifyTask.addTag(processTask.builder.toString(), OperationResult.Fail);
							processTask.readTask.identifyTask.showToast(AppConfig.getString(R.string.toast_error_identify) + resultCode);
						}
					}
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitortag);

		// Runs after setContentView, since findViews looks the views up in that layout.
		findViews();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
