/*
 * Checks tags of one card type, using two header bytes and one range command reply, and lists each
 * result. A press of the monitor button disables both buttons and starts a card search. When a
 * card is found, a worker thread runs readTag between beginCardOperation and endCardOperation,
 * then beeps. readTag adds InventoryItem rows to tagList, the same list the adapter shows, and
 * sends a code to EM4423THandler. That handler enables the buttons again on any code and then
 * tells the adapter about the change. The clear button empties the list.
 */
package com.talnolix.bh04.easyhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.tagview.InventoryAdapter;
import app.util.AppConfig;
import app.util.Logger;

import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.SectorCommand;
import com.evdazo.bleNfc.device.CardReader;
import com.evdazo.bleNfc.device.DeviceCallbacks;
import com.evdazo.bleNfc.error.CommandException;

import java.util.ArrayList;
import java.util.List;

public class EM4423TTagActivity extends BleBackActivity
{
    /**
     * Sent as the search mode on each searchCard call.
     */
    private byte searchMode=0x01;
    private Button monitorButton;
    private Button clearButton;
    private TextView identifierText;
    private View bottomLine;
    /**
     * Reset at the start of each search and set to the hex UID of the tag being read.
     */
    private String lastUid="";
    private CardReader bleDevice=BleMainActivity.reader;
    private EM4423THandler handler=new EM4423THandler();
    /**
     * Shared with tagAdapter as the same list instance, so a row added here appears once the
     * adapter is notified; replacing the list would cut off the adapter.
     */
    private List<InventoryItem> tagList=new ArrayList<>();
    private InventoryAdapter tagAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;


    public static void startEM4423TTagActivity(Context context)
    {
        Intent intent=new Intent(context, EM4423TTagActivity.class);
        context.startActivity(intent);
    }

    /**
     * Drops the low two bits and accepts only 26. For example, 0x68 (104) and 0x6B (107) both
     * shift to 26, so the range 0x68 to 0x6B passes. A negative byte stays negative after the
     * shift, so it never passes.
     */
    private boolean isValidTagType(byte tagTypeDetailByte)
    {
        int tagType=tagTypeDetailByte>>2;
        return tagType==26;
    }

    private void setButtonsEnabled(boolean enabled)
    {
        monitorButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    private void showToast(String message)
    {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Only card type 6 is read; other types give code 0, no card object code 1. Returns true when
     * a result was listed.
     */
    private boolean readTag(int cardType)
    {
        // Only card type 6 is read. Any other type sends code 0 with no row added, and a missing
        // card object sends code 1.
        if(cardType==6)
        {
            SectorCommand command=(SectorCommand)bleDevice.getCard();

            if(command!=null)
            {
                lastUid=command.toHexString();
                byte[]payload=command.payload;

                byte tagTypeDetailByte=payload[1];

                // The first header byte must be 0x16 and the second must pass the type check;
                // otherwise a Fail row is added and code 0 shows the wrong-type toast.
                if(payload[0]!=0x16||!isValidTagType(tagTypeDetailByte))
                {
                    tagList.add(new InventoryItem(lastUid, OperationResult.Fail));
                    handler.sendEmptyMessage(0);
                    return false;
                }

                try
                {
                    // Sends the range command with 0x4F as both arguments. A one-byte reply is
                    // taken as a failure, adds a Fail row, and sends code 4.
                    byte[]rangeResponse=command.sendRangeSync((byte)0x4F,(byte)0x4F);

                    if(rangeResponse.length==1)
                    {
                        tagList.add(new InventoryItem(lastUid, OperationResult.Fail));
                        handler.sendEmptyMessage(4);
                        return false;
                    }

                    byte reserveByte=rangeResponse[1];

                    // the lowest bit of the second response byte decides the result
                    if((reserveByte&0x01)==0x01)
                    {
                        tagList.add(new InventoryItem(lastUid, OperationResult.NEGATIVE));
                        handler.sendEmptyMessage(3);
                    }
                    else
                    {
                        tagList.add(new InventoryItem(lastUid, OperationResult.POSITIVE));
                        handler.sendEmptyMessage(2);
                    }

                    return true;
                }
                catch(CommandException ex)
                {
                    // A failed command adds no row and shows the no-tag toast through code 1.
                    handler.sendEmptyMessage(1);
                    return false;
                }
            }

            // Reached when a type 6 card has no card object; no row is added.
            handler.sendEmptyMessage(1);
            return false;
        }
        else
            handler.sendEmptyMessage(0);

        return false;
    }

    /**
     * Sets up the list view with a linear layout and an InventoryAdapter in monitor mode over
     * tagList. The bottom line stays hidden until the handler finds rows in the list.
     */
    private void bindViews()
    {
        setPageTitle(AppConfig.getString(R.string.title_ble_EM4423TTag));

        identifierText=findViewById(R.id.text_identifier);
        identifierText.setText(AppConfig.getString(R.string.text_identifier_uid));

        monitorButton=findViewById(R.id.btn_inventory_monitor);
        monitorButton.setOnClickListener(this);

        clearButton=findViewById(R.id.btn_inventory_clear);
        clearButton.setOnClickListener(this);

        recyclerView=findViewById(R.id.list_inventory_monitor);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        tagAdapter=new InventoryAdapter(tagList, WorkMode.MONITOR);
        recyclerView.setAdapter(tagAdapter);

        bottomLine=findViewById(R.id.bottomLine);
    }

    /**
     * A failed search or card type 0 sends code 1, which also enables the buttons that the monitor
     * click disabled.
     */
    private void startInventory()
    {
        lastUid="";
        bleDevice.searchCard(searchMode,new DeviceCallbacks.SearchCardCallback()
        {
            @Override
            public void onSearchResult(boolean success,final int cardType,byte[]uid,byte[]ats)
            {
                if(!success||cardType==0)
                {
                    handler.sendEmptyMessage(1);
                    return;
                }

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            bleDevice.beginCardOperation();
                            boolean found=readTag(cardType);
                            // Here the card operation ends before the beep, and the beep is true
                            // only when a POSITIVE or NEGATIVE row was added.
                            bleDevice.endCardOperation();
                            BleMainActivity.beep(found);
                        }
                        catch(Exception ex)
                        {
                            Logger.logError("EM4423TTagActivity","run: "+ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onCardReceived(int cardType)
    {
        // After the base class handles it, the type of the received card is only logged here.
        super.onCardReceived(cardType);
        Logger.logInfo("EM4423TTagActivity","onReceiveCard: "+cardType);
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        switch(view.getId())
        {
            case R.id.btn_inventory_monitor:
                // Both buttons stay disabled until the handler receives its next code, so a second
                // search cannot start while one is running.
                setButtonsEnabled(false);
                monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                clearButton.setVisibility(View.VISIBLE);
                startInventory();
                break;
            case R.id.btn_inventory_clear:
                // The adapter is told about the empty list, then the clear button and bottom line
                // are hidden until the next monitor press.
                tagList.clear();
                tagAdapter.notifyDataSetChanged();
                clearButton.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitortag);
        bindViews();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the shared reader's card listener field whenever this screen leaves the
        // foreground.
        bleDevice.cardListener=null;
    }

    class EM4423THandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Runs before the code is checked, so every result, success or failure, restores the
            // button text and enables both buttons again.
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
            setButtonsEnabled(true);

            // The bottom line is shown once the list has any row, and hidden again only by the
            // clear button.
            if(tagList.size()>0)
                bottomLine.setVisibility(View.VISIBLE);

            switch(msg.what)
            {
                case 0:
                    // A failed type check has appended its row.
                    tagAdapter.notifyDataSetChanged();
                    showToast(AppConfig.getString(R.string.toast_ble_nonEM4423T));
                    break;
                case 1:
                    showToast(AppConfig.getString(R.string.toast_ble_notag));
                    break;
                // Each of these codes follows exactly one added row, so the last index is the new
                // row. For example, a list that has grown to 3 inserts and scrolls to position 2.
                case 2:
                case 3:
                case 4:
                    tagAdapter.notifyItemInserted(tagList.size()-1);

                    recyclerView.scrollToPosition(tagList.size()-1);
                    break;
                default:
                    break;
            }
        }
    }
}
