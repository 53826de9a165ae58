/*
 * Watches a running UHF inventory for one EPC and briefly shows a loading indicator each time that
 * EPC is seen. The inventory button starts or stops inventory by calling
 * MainActivity.reader.sendFlag on a worker thread. The status comes back to InventoryHandler as
 * message 1 or 2, which updates the buttons and inventoryRunning. Inventory results arrive as
 * local broadcasts; InventoryResultReceiver compares each EPC with targetEpc, fully or in part,
 * and on a match sends message 0, which starts or extends a ScanProgressTask. The receiver is
 * registered in onResume and unregistered in onPause, which also stops a running inventory.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import android.support.v4.content.LocalBroadcastManager;
import app.util.AppConfig;
import app.util.Logger;
import service.IvrJackService;

public class FindTagActivity extends BaseActivity {

    private Button readEpcButton, inventoryButton;
    private LocalBroadcastManager localBroadcaster;

    private InventoryResultReceiver receiver;
    private RadioGroup modeGroup;
    private RadioButton fullRadio, partialRadio;
    private EditText epcEdit;
    /**
     * Changes only in the handler after a reader status of 0, so it follows what the reader
     * confirmed, not what was requested.
     */
    private boolean inventoryRunning = false;
    /**
     * readMatchMode copies this from the radio group on each inventory-button tap, so switching
     * radios while inventory runs takes effect only at the next tap.
     */
    private boolean partialMatch = false;

    /**
     * progressRunning is read and written only on the main thread; progressRestart is volatile
     * because the AsyncTask's background loop reads and clears it.
     */
    private boolean progressRunning = false;
    private volatile boolean progressRestart = false;
    /**
     * Set when inventory starts, with spaces removed and letters upper-cased; isHexString keeps it
     * from being empty.
     */
    private String targetEpc = "";
    private Handler handler;

    private AVLoadingIndicatorView loadingView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FindTagActivity.class));
    }

    /**
     * Listens only between onResume and onPause, for the InventoryResult action, and takes the EPC
     * from the "epc" extra. With target "E200", a partial search matches "E2001234" but a full
     * search does not.
     */
    class InventoryResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // get the EPC
            String epc = intent.getStringExtra("epc").replace(" ", "");
            // compare the EPC
            if (!partialMatch ? TextUtils.equals(epc, targetEpc) : !TextUtils.isEmpty(epc) && epc.contains(targetEpc)) {
                // Message 0 triggers the indicator. Both sides are upper-case hex with spaces
                // removed.
                handler.sendEmptyMessage(0);
            }
        }

    }

    /**
     * Bound to the main looper, so each message is handled on the UI thread even when a worker
     * thread sends it. Code 0 is a match; 1 and 2 carry the boxed start or stop status in obj.
     */
    class InventoryHandler extends Handler {

        InventoryHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    if (!progressRunning) {
                        // The first match starts a new indicator run, and later matches during
                        // that run only set progressRestart so the same run counts again.
                        new ScanProgressTask().execute();
                    } else {
                        progressRestart = true;
                    }
                    break;
                }
                case 1: {
                    int code = (int) msg.obj;
                    // After a failed start the button goes back to its start label and the read
                    // button reappears, while inventoryRunning stays false.
                    if (code != 0) {
                        Toast.makeText(FindTagActivity.this,
                                AppConfig.getString(R.string.toast_error_inventoryStart) + code,
                                Toast.LENGTH_SHORT).show();
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_findtag_find_start));
                        readEpcButton.setVisibility(View.VISIBLE);
                    } else {
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_findtag_find_stop));
                        inventoryRunning = true;
                        readEpcButton.setVisibility(View.INVISIBLE);
                    }
                    setControlsEnabled(true);
                    break;
                }
                case 2: {
                    int code = (int) msg.obj;
                    // A failed stop keeps inventoryRunning true and the stop label, so the next
                    // tap tries to stop again.
                    if (code == 0) {
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_findtag_find_start));
                        inventoryRunning = false;
                        readEpcButton.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(FindTagActivity.this,
                                AppConfig.getString(R.string.toast_error_inventoryStop) + code,
                                Toast.LENGTH_SHORT).show();
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_findtag_find_stop));
                        readEpcButton.setVisibility(View.INVISIBLE);
                    }
                    setControlsEnabled(true);
                    break;
                }
            }
        }

    }

    class StartInventoryTask implements Runnable {

        @Override
        public void run() {
            // Sends flag 1 to start inventory (StopInventoryTask sends 0) and returns the status
            // as message 1.
            int status = MainActivity.reader.sendFlag((byte) 0x01);
            handler.obtainMessage(1, status).sendToTarget();
        }

    }

    class StopInventoryTask implements Runnable {

        @Override
        public void run() {
            int status = MainActivity.reader.sendFlag((byte) 0x00);
            handler.obtainMessage(2, status).sendToTarget();
        }

    }

    /**
     * Keeps the indicator visible for about one second after the last match: 20 steps of 50 ms,
     * each publishing its step number.
     */
    class ScanProgressTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressRunning = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                int progress = 1;
                while (progress <= 20) {
                    if (progressRestart) {
                        progressRestart = false;
                        // A new match resets the count to 1, so steady matches keep the indicator
                        // up: a match at step 15 gives 20 more steps, about another second.
                        progress = 1;
                    }

                    publishProgress(progress++);
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                Logger.logError("FindTagActivity", "doInBackground: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only step 20 hides the view; steps 1 to 19 keep it visible.
            loadingView.setVisibility(values[0] == 20 ? View.GONE : View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressRunning = false;
            // A match that came after the count ended starts the indicator again.
            if (progressRestart) {
                progressRestart = false;
                new ScanProgressTask().execute();
            }
        }

    }

    class ReadEpcTask implements Runnable {
        /**
         * Always 0 here, and passed as the first argument of readEpcTid.
         */
        int readHandle = 0;

        @Override
        public void run() {
            final IvrJackService.EpcTid pair = new IvrJackService.EpcTid();
            final int result = MainActivity.reader.readEpcTid(readHandle, pair);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Prints each byte as two upper-case hex digits with a space after every
                    // fourth byte, so a 12-byte EPC becomes three 8-digit groups and a trailing
                    // space; onClick removes the spaces before matching.
                    if (result == 0 && pair.epc.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < pair.epc.length; ++i) {
                            sb.append(String.format("%02X", pair.epc[i]));
                            if ((i + 1) % 4 == 0) {
                                sb.append(" ");
                            }
                        }
                        Toast.makeText(FindTagActivity.this,
                                AppConfig.getString(R.string.toast_success_readEPC),
                                Toast.LENGTH_SHORT).show();
                        epcEdit.setText(sb.toString());
                    } else {
                        Toast.makeText(FindTagActivity.this,
                                AppConfig.getString(R.string.toast_error_readEPC) + result,
                                Toast.LENGTH_SHORT).show();
                    }
                    setControlsEnabled(true);
                }
            });
        }
    }

    /**
     * Called with false while a reader call is pending and with true from the posted result, so
     * the user can't start another reader call in between.
     */
    private void setControlsEnabled(boolean isEnabled) {
        readEpcButton.setEnabled(isEnabled);
        inventoryButton.setEnabled(isEnabled);
        fullRadio.setEnabled(isEnabled);
        partialRadio.setEnabled(isEnabled);
    }

    private boolean isHexString(String str) {
        return str.matches("[0-9a-fA-F]+");
    }

    private void readMatchMode() {
        // If neither radio is checked, partialMatch keeps its previous value.
        int radioButtonId = modeGroup.getCheckedRadioButtonId();
        switch (radioButtonId) {
            case R.id.radio_full: {
                partialMatch = false;
                break;
            }
            case R.id.radio_partial: {
                partialMatch = true;
                break;
            }
        }
    }

    private void initViews() {
        showTitle(AppConfig.getString(R.string.title_findTag));

        readEpcButton = (Button) findViewById(R.id.btn_readEpc_find);
        // Clicks on both buttons go to this activity's onClick, which first passes them to the
        // base class.
        readEpcButton.setOnClickListener(this);
        inventoryButton = (Button) findViewById(R.id.btn_inventory_find);
        inventoryButton.setOnClickListener(this);

        modeGroup = (RadioGroup) findViewById(R.id.radio_group);
        modeGroup.check(R.id.radio_full);
        fullRadio = (RadioButton) findViewById(R.id.radio_full);
        partialRadio = (RadioButton) findViewById(R.id.radio_partial);
        epcEdit = (EditText) findViewById(R.id.edit_epc);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.avLoading);

        // Created here so it exists before onResume registers the receiver that sends to it.
        handler = new InventoryHandler();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_inventory_find: {
                // The connection is checked only for the inventory button; the read-EPC branch
                // calls the reader without this check.
                if (MainActivity.connected) {
                    readMatchMode();
                    if (inventoryRunning) {
                        // The label change and the disabling happen at once, and the handler
                        // restores them when message 2 arrives.
                        inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_stopping));
                        Thread stopInventoryThread = new Thread(new StopInventoryTask());
                        stopInventoryThread.start();
                        setControlsEnabled(false);
                    } else {
                        targetEpc = epcEdit.getText().toString().replace(" ", "").toUpperCase();
                        // An empty field fails this check, so a blank search never starts
                        // inventory.
                        if (isHexString(targetEpc)) {
                            readEpcButton.setVisibility(View.INVISIBLE);
                            inventoryButton.setText(AppConfig.getString(R.string.btn_uhf_inventory_starting));
                            Thread inventoryThread = new Thread(new StartInventoryTask());
                            inventoryThread.start();
                            setControlsEnabled(false);
                        } else {
                            Toast.makeText(this, AppConfig.getString(R.string.toast_error_epcFormat), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(this, AppConfig.getString(R.string.toast_notConnected), Toast.LENGTH_SHORT).show();
                }

                break;
            }
            case R.id.btn_readEpc_find: {
                setControlsEnabled(false);
                Thread readEpcThread = new Thread(new ReadEpcTask());
                readEpcThread.start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findtag);
        initViews();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stop receiving when paused
        if (inventoryRunning) {
            // The stop status comes back through the handler as message 2, as it does for a button
            // tap.
            new Thread(new StopInventoryTask()).start();
        }

        // A new receiver is registered in each onResume, so broadcasts are matched only while the
        // screen is in front.
        localBroadcaster.unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talnolix.xiaojingling.easyuhf.InventoryResult");
        receiver = new InventoryResultReceiver();
        localBroadcaster.registerReceiver(receiver, intentFilter);
    }

}
