/*
 * Runs one tag check per press of the monitor button and lists each result. The check is a chain
 * of reader calls: an inventory, then a select of the first tag found, then a one-word read from
 * that tag. Each step's callback holds a reference to the object that created it, so the last
 * callback can reach the task's read parameters and the activity's list. The word read decides
 * whether the tag is recorded as POSITIVE, NEGATIVE or Fail, and a POSITIVE or NEGATIVE result
 * also opens a web page. Every callback branch that makes no further reader call ends in
 * onIdentifyFinished, which restores the buttons and clears the identifying flag.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.tagview.InventoryAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class BUMonitorVBLActivity extends BUBaseActivity {



    //region Properties
    //按钮
    private Button monitorButton, clearButton;
    //列表
    private RecyclerView tagList;
    private LinearLayoutManager layoutManager;
    private InventoryAdapter tagAdapter;
    /**
     * The adapter holds this same list, so every add or clear must be followed by a notify call,
     * or the RecyclerView goes out of step with the data.
     */
    private List<InventoryItem> tags = new ArrayList<>();
    private View bottomLine;


    /**
     * Set in IdentifyTask.start and cleared only in onIdentifyFinished, so a second chain cannot
     * begin while callbacks from the first are still pending.
     */
    private boolean identifying;
    //endregion

    //region Static Methods
    public static void start(Context context){
        Intent intent = new Intent(context, BUMonitorVBLActivity.class);
        context.startActivity(intent);
    }
    //endregion

    //region Methods
    private void setButtonsEnabled(boolean yes) {
        monitorButton.setEnabled(yes);
        clearButton.setEnabled(yes);
    }
    //初始化视图
    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_monitorTagVBL));
        findViewById(R.id.topLine).setVisibility(View.VISIBLE);
        monitorButton = (Button)findViewById(R.id.btn_inventory_monitor);
        monitorButton.setOnClickListener(this);
        clearButton = (Button)findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);
        tagList = (RecyclerView)findViewById(R.id.list_inventory_monitor);
        layoutManager = new LinearLayoutManager(this);
        tagList.setLayoutManager(layoutManager);
        // Passing the list itself rather than a copy is what lets addTagRecord and the clear
        // button update the display.
        tagAdapter = new InventoryAdapter(tags, WorkMode.MONITOR);
        tagList.setAdapter(tagAdapter);
        bottomLine = findViewById(R.id.bottomLine);
    }
    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btn_inventory_monitor:
                // Both buttons stay disabled until onIdentifyFinished runs, so the list cannot be
                // cleared while a record is about to be added.
                setButtonsEnabled(false);
                monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                clearButton.setVisibility(View.VISIBLE);
                new IdentifyTask().start();
                break;
            case R.id.btn_inventory_clear:
                // Clearing empties the list, so the divider is hidden; addTagRecord shows it again
                // when the next first record arrives.
                tags.clear();
                tagAdapter.notifyDataSetChanged();
                clearButton.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                break;
        }
    }
    //endregion

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitortag);
        initViews();
    }
    //endregion

    //region Override
    @Override
    protected void enableControls(){
        super.enableControls();
        // Only the monitor button is toggled here; the clear button keeps whatever state onClick
        // or setButtonsEnabled last gave it.
        monitorButton.setEnabled(true);
    }

    @Override
    protected void disableControls() {
        super.disableControls();
        monitorButton.setEnabled(false);
    }
    //endregion

    //region Inner Class
    class IdentifyTask{
        short startAddress;
        short wordCount;
        byte memBank;
        byte passwordIndex;
        {
            // These fields are the read parameters for every chain: memory bank 1, starting at
            // word 5, one word, password index 0. One word gives two bytes, which is four hex
            // digits for the check in onData.
            startAddress=5;
            wordCount=1;
            memBank=1;
            passwordIndex=0;
        }
        final void showToast(String message){
            Toast toast = Toast.makeText(BUMonitorVBLActivity.this,message, Toast.LENGTH_SHORT);
            toast.show();
        }
        private void addTagRecord(String tag, OperationResult operationResult){
            // Checked before the add, so the divider becomes visible only when the first record
            // goes in.
            if(tags.size()==0){
                bottomLine.setVisibility(View.VISIBLE);
            }
            tags.add(new InventoryItem(tag,operationResult));
            // The new item is always at the last index, so the list notifies that single position
            // and scrolls to it.
            tagAdapter.notifyItemInserted(tags.size() - 1);
            tagList.scrollToPosition(tags.size() - 1);
        }
        private void openTagWebsite(String tid, String tamper){
            // The two values are put into the query unencoded; the only caller passes hex strings.
            String url = String.format("https://check.verify.example/index.php?TID=%s&Tamper=%s", tid, tamper);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        final void onIdentifyFinished(){
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
            setButtonsEnabled(true);
            identifying = false;
        }
        public void start(){
            // A call made while a chain is running is ignored.
            if(identifying)
                return;
            identifying=true;
            reader.inventory(new EpcListCallback(this));

        }
        //EPC list callback
        class EpcListCallback implements Session.InventoryListener{
            final IdentifyTask identifyTask;
            EpcListCallback(IdentifyTask identifyTask){
                this.identifyTask =identifyTask;
            }

            @Override
            public void onRecords(int i, List<Reading> list) {
                // A status of 0 means success; any other code is added to the end of the toast
                // text.
                if (i == 0) {
                    if(list.size() > 0){
                        // Only the first reading is used, even if the inventory returns several
                        // tags.
                        byte[] epc = list.get(0).getData();
                        StringBuilder builder = new StringBuilder();
                        // Builds the display string by putting a space after every fourth byte.
                        // For example, the bytes 30 08 33 B2 DD give "300833B2 DD", and a 12-byte
                        // EPC gives three groups of eight digits with a trailing space.
                        for (int j = 0; j < epc.length; j++) {
                            builder.append(String.format("%02X",epc[j]));
                            if((j + 1) % 4 == 0)
                                builder.append(" ");
                        }
                        AccessCallback accessCallback = new AccessCallback(this,epc,builder);
                        reader.select(accessCallback,epc);
                    }else {
                        identifyTask.showToast(AppConfig.getString(R.string.toast_error_notag));
                        identifyTask.onIdentifyFinished();
                    }

                }else{
                    identifyTask.showToast(AppConfig.getString(R.string.toast_error_readEPC)+i);
                    identifyTask.onIdentifyFinished();
                }
            }
            //Error with data callback
            class AccessCallback implements Session.SelectListener{
                final EpcListCallback epcCallback;
                final byte[] epc;
                final StringBuilder builder;
                AccessCallback(EpcListCallback callback, byte[] epc, StringBuilder builder){
                    epcCallback = callback;
                    this.epc = epc;
                    this.builder = builder;
                }

                @Override
                public void onSelect(int i) {
                    if (i == 0) {
                        DataReadCallback dataReadCallback = new DataReadCallback(this);
                        // The select succeeded, so the task's parameters are used to read from the
                        // same EPC.
                        reader.readWithLed(dataReadCallback,new byte[4],epc,(byte)0,epcCallback.identifyTask.startAddress, epcCallback.identifyTask.wordCount, epcCallback.identifyTask.memBank, epcCallback.identifyTask.passwordIndex);
                    }
                    else {
                        // A failed select is still recorded, under the EPC display string, before
                        // the chain ends.
                        epcCallback.identifyTask.addTagRecord(builder.toString(), OperationResult.Fail);
                        epcCallback.identifyTask.showToast(AppConfig.getString(R.string.toast_error_identify)+i);
                        epcCallback.identifyTask.onIdentifyFinished();
                    }
                }
                //Data read callback
                class DataReadCallback implements Session.DataListener{
                    final AccessCallback accessCallback;
                    DataReadCallback(AccessCallback accessCallback){
                        this.accessCallback = accessCallback;
                    }

                    @Override
                    public void onData(int i, byte[] data) {
                        // The task is reached through the chain of callback references, not
                        // through a field of this callback.
                        IdentifyTask identifyTask = accessCallback.epcCallback.identifyTask;
                        if (i == 0) {
                            String epc = HexUtils.toHex(accessCallback.epc);
                            String tamper = HexUtils.toHex(data);
                            // Only the last four characters are kept, for example "12B000" becomes
                            // "B000". A result shorter than four characters stays as it is and
                            // cannot match either pattern below.
                            if (tamper.length() > 4) {
                                tamper = tamper.substring(tamper.length() - 4);
                            }
                            // The label shown in the list is the grouped EPC string built in
                            // onRecords, while the web page receives the plain hex of the EPC.
                            String tid = accessCallback.builder.toString();
                            // The string has at most four characters by now, so endsWith works
                            // here as an exact match on the read word.
                            if (tamper.endsWith("B000")) {
                                identifyTask.addTagRecord(tid, OperationResult.POSITIVE);
                                identifyTask.openTagWebsite(epc, tamper);
                            } else if (tamper.endsWith("B0FF")) {
                                identifyTask.addTagRecord(tid, OperationResult.NEGATIVE);
                                identifyTask.openTagWebsite(epc, tamper);
                            } else {

                                // Any other word is recorded as Fail, and no page is opened.
                                identifyTask.addTagRecord(tid, OperationResult.Fail);
                                identifyTask.showToast(AppConfig.getString(R.string.toast_error_invalidData));
                            }
                        }else{
                            identifyTask.addTagRecord(accessCallback.builder.toString(), OperationResult.Fail);
                            identifyTask.showToast(AppConfig.getString(R.string.toast_error_identify)+i);
                        }
                        // Runs after every outcome of the read, so the buttons and the flag are
                        // restored whether the read succeeded or failed.
                        identifyTask.onIdentifyFinished();
                    }
                }
            }
        }

    }


    //endregion



}
