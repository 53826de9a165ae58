/*
 * Locates one UHF tag by its EPC. The user types an EPC or reads one into the field, then a
 * repeating inventory compares each reported EPC with that filter, either exactly or as a
 * substring, and shows a loading indicator while matches keep arriving. Two self-reposting
 * runnables drive the inventory: one is started and stopped by the inventory button, the other
 * runs while the hardware trigger is held. Each reposts itself on the shared Handler 100 ms after
 * every callback while its flag, inventoryRunning or resumeRunning, is true. A match starts
 * FindTagTask, or sets tagFound if a task is already counting down. partialMatch and filterEpc
 * must be set before a loop starts, which onClick and onTriggerPressed do.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.bluetooth.protocol.Reading;
import app.comm.Session.InventoryListener;
import app.util.AppConfig;
import app.util.HexUtils;
import app.util.Logger;

import com.wang.avi.AVLoadingIndicatorView;
import com.talnolix.bu01.ui.LowPowerAlert;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.List;

public class BUFindTagActivity extends BUBaseActivity implements View.OnClickListener {

    /**
     * Opens this screen with an explicit Intent that carries no extras.
     */
    public static void start(Context context)
    {
        Intent starter = new Intent(context, BUFindTagActivity.class);
        context.startActivity(starter);
    }

    private RadioGroup radioGroup;

    private RadioButton fullRadio;
    private RadioButton partialRadio;
    private EditText epcInput;
    private Button readEpcButton;
    private Button inventoryButton;
    private AVLoadingIndicatorView loadingView;
    /**
     * Set by applyRadioFilter: true means a record matches when its hex EPC contains filterEpc,
     * false means the hex EPC must equal filterEpc.
     */
    private boolean partialMatch = false;
    /**
     * True from FindTagTask.onPreExecute until onPostExecute, so a match starts a new task only
     * when no countdown is in progress.
     */
    private boolean taskRunning = false;
    /**
     * Set by a match while a countdown is running; FindTagTask reads and clears it to restart its
     * count instead of a second task being started.
     */
    private boolean tagFound = false;
    /**
     * Holds the EPC field with spaces removed and letters upper-cased, e.g. "e2801160 6000"
     * becomes "E28011606000".
     */
    private String filterEpc = "";
    /**
     * Created in onCreate, so every post runs on the looper of the thread that created the
     * activity.
     */
    private Handler handler;
    private boolean inventoryRunning = false;
    /**
     * Runs one inventory round per call; the listener reposts this runnable, so the loop continues
     * until inventoryRunning is cleared or the reader reports an error.
     */
    private Runnable inventoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            reader.inventory(new InventoryListener() {
                @Override
                public void onRecords(int error, List<Reading> records)
                {
                    if (error == 0)
                    {
                        for (Reading record : records)
                        {
                            // Each record's EPC bytes are hex-encoded before they are compared
                            // with the upper-cased filter.
                            String epc = HexUtils.toHex(record.getData());
                            if(partialMatch)
                            {
                                // Substring match: with filter "6000", the EPC "E28011606000"
                                // matches.
                                if (!TextUtils.isEmpty(epc) && epc.contains(filterEpc))
                                {
                                    // execute() runs onPreExecute on the calling thread before it
                                    // returns, so a later record in the same batch already sees
                                    // taskRunning true and only sets tagFound.
                                    if(!taskRunning)
                                    {
                                        new FindTagTask().execute();
                                    }
                                    else
                                    {
                                        tagFound = true;
                                    }
                                }
                            }
                            else
                            {
                                // Exact match: the whole hex EPC must equal the filter.
                                if(TextUtils.equals(epc, filterEpc))
                                {
                                    if(!taskRunning)
                                    {
                                        new FindTagTask().execute();
                                    }
                                    else
                                    {
                                        tagFound = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Any nonzero error ends the search, clears both loop flags and restores
                        // the start label; the button is re-enabled only if the reader is still
                        // connected.
                        handler.removeCallbacks(inventoryRunnable);
                        inventoryRunning = false;
                        resumeRunning = false;
                        inventoryButton.setText(getResources().getString(R.string.btn_uhf_findtag_find_start));
                        if(reader.isConnected())
                        {
                            inventoryButton.setEnabled(true);
                        }
                        // Error -205 opens LowPowerAlert; any other code is shown in a toast.
                        if(error == -205)
                        {
                            LowPowerAlert.show(BUFindTagActivity.this);
                        }else
                        {
                            showToast(String.format(getResources().getString(R.string.toast_err_start_inventory), error));
                        }
                        // Brings back the read-EPC button that onClick hid when the search
                        // started.
                        setButtonsVisibility(View.VISIBLE);
                    }

                    // The next round is scheduled from the callback, 100 ms after each result
                    // arrives, so clearing the flag elsewhere ends the loop at this point.
                    if(inventoryRunning)
                    {
                        handler.postDelayed(inventoryRunnable, 100);
                    }
                }
            });
        }
    };

    /**
     * True while the trigger-driven loop should keep polling; onTriggerPressed sets it, and
     * onTriggerReleased, onDestroy and reader errors clear it.
     */
    private boolean resumeRunning = false;
    /**
     * Same matching as inventoryRunnable, but gated by resumeRunning and started from
     * onTriggerPressed.
     */
    private Runnable resumeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            reader.inventory(new InventoryListener() {
                @Override
                public void onRecords(int error, List<Reading> records)
                {
                    if (error == 0)
                    {
                        for (Reading record : records)
                        {
                            String epc = HexUtils.toHex(record.getData());
                            if(partialMatch)
                            {
                                if (!TextUtils.isEmpty(epc) && epc.contains(filterEpc))
                                {
                                    if(!taskRunning)
                                    {
                                        new FindTagTask().execute();
                                    }
                                    else
                                    {
                                        tagFound = true;
                                    }
                                }
                            }
                            else
                            {
                                if(TextUtils.equals(epc, filterEpc))
                                {
                                    if(!taskRunning)
                                    {
                                        new FindTagTask().execute();
                                    }
                                    else
                                    {
                                        tagFound = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        handler.removeCallbacks(inventoryRunnable);
                        inventoryRunning = false;
                        resumeRunning = false;
                        inventoryButton.setText(getResources().getString(R.string.btn_uhf_findtag_find_start));
                        if(reader.isConnected())
                        {
                            inventoryButton.setEnabled(true);
                        }
                        if(error == -205)
                        {
                            LowPowerAlert.show(BUFindTagActivity.this);
                        }else
                        {
                            showToast(String.format(getResources().getString(R.string.toast_err_start_inventory), error));
                        }
                        setButtonsVisibility(View.VISIBLE);
                    }

                    // onTriggerReleased clears the flag, so a callback that is already in flight
                    // ends the loop here instead of rescheduling.
                    if(resumeRunning)
                    {
                        handler.postDelayed(resumeRunnable, 100);
                    }
                }
            });
        }
    };

    /**
     * Locks or unlocks both buttons and both match-mode radios together, so the mode cannot change
     * during a read or while the trigger loop runs.
     */
    private void setControlsEnabled(boolean enable)
    {
        readEpcButton.setEnabled(enable);
        inventoryButton.setEnabled(enable);
        fullRadio.setEnabled(enable);
        partialRadio.setEnabled(enable);
    }

    /**
     * Changes only the two buttons; the radios and the EPC field keep their state.
     */
    private void setButtonsVisibility(int visibility)
    {
        readEpcButton.setVisibility(visibility);
        inventoryButton.setVisibility(visibility);
    }

    /**
     * Requires one or more hex digits, so an empty field is rejected; spaces must be removed
     * first, which onClick does.
     */
    private boolean isHexEpc(String epc)
    {
        String regex = "[0-9a-fA-F]+";
        return epc.matches(regex);
    }

    /**
     * If neither known id is checked, partialMatch keeps its previous value; initViews checks
     * radio_full, so exact matching is the default.
     */
    private void applyRadioFilter()
    {
        switch (radioGroup.getCheckedRadioButtonId())
        {
            case R.id.radio_full:
                partialMatch = false;
                break;
            case R.id.radio_partial:
                partialMatch = true;
                break;
        }
    }

    /**
     * Keeps loadingView visible while matches keep arriving and hides it about one second after
     * the last one.
     */
    class FindTagTask extends AsyncTask<Void, Integer, Void>
    {
        // Keeps the indicator visible; every new match restarts the 20-step countdown
        @Override
        protected Void doInBackground(Void... params)
        {
            // Counts from 1 to 20 in 50 ms steps, about 1000 ms in all; a tagFound seen at the
            // start of a step sets the count back to 1.
            int counter = 1;
            try
            {
                while(counter <= 20)
                {
                    if(tagFound)
                    {
                        tagFound = false;
                        counter = 1;
                    }
                    publishProgress(counter);
                    Thread.sleep(50);
                    counter++;
                }
            }
            catch (Exception e)
            {
                // An interrupted sleep ends the loop; the message is logged and doInBackground
                // still returns normally, so onPostExecute runs.
                Logger.logError("BUFindTagActivity","doInBackground: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the countdown, so the next match starts a fresh task.
            taskRunning = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // Only the final step, 20, hides the indicator, and steps 1 to 19 show it, so a count
            // that keeps being reset keeps it visible.
            loadingView.setVisibility(values[0] == 20 ? View.GONE : View.VISIBLE);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            taskRunning = true;
        }
    }

    /**
     * One-shot inventory that copies the first reported tag's EPC into the input field.
     */
    class ReadEpcAction
    {
        public void readEpc()
        {
            // The controls stay disabled until the listener re-enables them, which it does on
            // every outcome.
            setControlsEnabled(false);
            reader.inventory(new InventoryListener() {
                @Override
                public void onRecords(int error, List<Reading> records)
                {
                    if(error == 0)
                    {
                        if(records.size() > 0)
                        {
                            StringBuilder builder = new StringBuilder();
                            // Only the first record is used when several tags answer.
                            byte[] epc = records.get(0).getData();
                            // Groups the hex in 4-byte blocks: a 12-byte EPC becomes 24 digits in
                            // three 8-digit groups, each followed by a space; the filter later
                            // removes the spaces, so the text can be used directly as a search
                            // filter.
                            for(int i=0;i<epc.length;i++)
                            {
                                builder.append(String.format("%02X", epc[i]));
                                if((i + 1)%4 == 0)
                                {
                                    builder.append(" ");
                                }
                            }
                            epcInput.setText(builder.toString());
                            showToast(AppConfig.getString(R.string.toast_success_readEPC));
                        }
                        else
                        {
                            showToast(AppConfig.getString(R.string.toast_error_notag));
                        }
                    }
                    else
                    {
                        showToast(String.format(AppConfig.getString(R.string.text_fail_readEPC), error));
                    }
                    setControlsEnabled(true);
                }
            });
        }
    }

    private void initViews()
    {
        this.setActionBarTitle(AppConfig.getString(R.string.title_findTag));

        View topLine = findViewById(R.id.topLine);
        topLine.setVisibility(View.VISIBLE);
        readEpcButton = findViewById(R.id.btn_readEpc_find);
        readEpcButton.setOnClickListener(this);
        inventoryButton = findViewById(R.id.btn_inventory_find);
        inventoryButton.setOnClickListener(this);
        radioGroup = findViewById(R.id.radio_group);
        // Sets exact matching as the default before applyRadioFilter first runs.
        radioGroup.check(R.id.radio_full);

        fullRadio = findViewById(R.id.radio_full);
        partialRadio = findViewById(R.id.radio_partial);
        epcInput = findViewById(R.id.edit_epc);
        loadingView = findViewById(R.id.avLoading);

    }

    /**
     * Hands the search from the button loop to the trigger loop. It stops inventoryRunnable first
     * so that only trigger-driven rounds continue, reloads the mode and the filter, locks the
     * controls, and then starts resumeRunnable after 200 ms.
     */
    @Override
    protected void onTriggerPressed() {
        super.onTriggerPressed();
        if(inventoryRunning)
        {
            handler.removeCallbacks(inventoryRunnable);
            inventoryRunning = false;
        }
        applyRadioFilter();
        // Unlike onClick, this path does not pass the filter through isHexEpc.
        filterEpc = epcInput.getText().toString().replace(" ","").toUpperCase();
        inventoryButton.setText(getResources().getString(R.string.btn_uhf_findtag_find_start));
        setControlsEnabled(false);
        handler.postDelayed(resumeRunnable, 200);
        // The flag is set long before the 200 ms delay ends, so the first round's callback already
        // sees it and reschedules.
        resumeRunning = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id)
        {
            case R.id.btn_inventory_find :
                // The button's current label serves as the state: the start label means idle, and
                // any other label means a search is running.
                if(AppConfig.getString(R.string.btn_uhf_findtag_find_start).equals(inventoryButton.getText().toString()))
                {
                    filterEpc = epcInput.getText().toString().replace(" ","").toUpperCase();
                    if(!isHexEpc(filterEpc))
                    {
                        showToast(AppConfig.getString(R.string.toast_error_epcFormat));
                        return;
                    }
                    // Hides the read-EPC button, then makes the inventory button visible again so
                    // it can stop the search.
                    setButtonsVisibility(View.INVISIBLE);
                    inventoryButton.setVisibility(View.VISIBLE);
                    applyRadioFilter();
                    // The first round runs at once; later rounds are rescheduled from the
                    // listener.
                    handler.post(inventoryRunnable);
                    inventoryRunning = true;
                    inventoryButton.setText(getResources().getString(R.string.btn_uhf_inventory_stop));
                }
                else
                {
                    // Stopping removes any pending round; a callback already in flight sees
                    // inventoryRunning false and does not repost.
                    handler.removeCallbacks(inventoryRunnable);
                    inventoryRunning = false;
                    inventoryButton.setText(getResources().getString(R.string.btn_uhf_findtag_find_start));
                    setButtonsVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_readEpc_find:
                ReadEpcAction action = new ReadEpcAction();
                action.readEpc();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findtag);
        // Created before initViews, so the Handler exists before any click can post to it.
        handler = new Handler();
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pending rounds of either loop are removed only when the helper exists and reports a
        // connection; otherwise the flags stay as they are.
        reader = ((UHFApplication)getApplication()).getHelper();
        if(reader != null)
        {
            if(reader.isConnected())
            {
                if(inventoryRunning)
                {
                    handler.removeCallbacks(inventoryRunnable);
                    inventoryRunning = false;
                }

                if(resumeRunning)
                {
                    handler.removeCallbacks(resumeRunnable);
                    resumeRunning = false;
                }
            }
        }
    }

    @Override
    protected void onTriggerReleased()
    {
        super.onTriggerReleased();
        // Removes a pending trigger round and clears the flag, so a callback already in flight
        // stops; the button label and the controls return to the idle state.
        handler.removeCallbacks(resumeRunnable);
        resumeRunning = false;
        inventoryButton.setText(getResources().getString(R.string.btn_uhf_findtag_find_start));
        setControlsEnabled(true);
    }

    /**
     * Extends the base enable step to this screen's buttons and radios.
     */
    @Override
    protected void enableControls() {
        super.enableControls();
        setControlsEnabled(true);
    }

    /**
     * Extends the base disable step to the same four controls.
     */
    @Override
    protected void disableControls() {
        super.disableControls();
        setControlsEnabled(false);
    }
}
