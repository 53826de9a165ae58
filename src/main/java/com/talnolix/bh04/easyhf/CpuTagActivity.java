/*
 * Reads records from a contactless bank card through the shared reader. A button press starts a
 * card search, and when a card is found a worker thread runs readCpuCard between
 * beginCardOperation and endCardOperation, then beeps with the result. readCpuCard works out the
 * card kind, reads ten records, and builds the text in outputBuffer, sending codes to
 * CpuTagHandler. The handler copies that text into the message box and sets the UID label.
 * outputBuffer and cardUid are written on the worker thread and read on the handler's thread;
 * StringBuffer locks each single call.
 */
package com.talnolix.bh04.easyhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.card.BankCardApdu;
import app.util.AppConfig;
import app.util.Logger;

import com.talnolix.xiaojingling.easyuhf.R;
import com.evdazo.bleNfc.command.RawCommand;
import com.evdazo.bleNfc.device.CardReader;
import com.evdazo.bleNfc.device.DeviceCallbacks;
import com.evdazo.bleNfc.error.CommandException;
import com.evdazo.bleNfc.error.ResponseException;

public class CpuTagActivity extends BleBackActivity
{
    /**
     * Written by the worker before it sends code 2, and read by the handler for that code.
     */
    private String cardUid="";
    private TextView uidText;
    private Button readRecordButton;
    private EditText messageEdit;
    /**
     * Copies the static reader once, when the activity is built; a later change to
     * BleMainActivity.reader does not reach this field.
     */
    private CardReader bleDevice=BleMainActivity.reader;
    private CpuTagHandler handler=new CpuTagHandler();
    private StringBuffer outputBuffer=new StringBuffer();

    public static void startCpuTagActivity(Context context)
    {
        Intent intent=new Intent(context, CpuTagActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only card type 1 is read. Any other type, or no card object, ends in code 0, the non-CPU
     * message. Returns whether the records were read.
     */
    private boolean readCpuCard(int cardType)
    {
        if(cardType==1)
        {
            // For type 1, the reader's current card is used as a RawCommand that sends commands
            // and waits for replies.
            RawCommand rawCommand=(RawCommand)bleDevice.getCard();

            if(rawCommand!=null)
            {
                cardUid=rawCommand.toHexString();
                // The buffer is emptied for each new card so that the last card's text is gone,
                // then code 2 shows the new UID.
                outputBuffer.delete(0,outputBuffer.length());
                handler.sendEmptyMessage(2);

                try
                {
                    //卡片类型
                    byte[] response=rawCommand.sendAndWait(BankCardApdu.selectPrimaryApplication());

                    // A reply of two bytes or fewer counts as a failed selection; anything longer
                    // is taken as a debit card.
                    if(response.length>2)
                    {
                        //储蓄卡
                        outputBuffer.append(AppConfig.getString(R.string.text_ble_cpu_debitCard)).append("\r\n");
                    }
                    else
                    {
                        //借记卡
                        Logger.logInfo("CpuTagActivity","不是储蓄卡，当成借记卡处理！");

                        // The second application is tried only when the first selection fails.
                        response=rawCommand.sendAndWait(BankCardApdu.selectAlternateApplication());

                        if(response.length>2)
                            outputBuffer.append(AppConfig.getString(R.string.text_ble_cpu_savingCard)).append("\r\n");
                        else
                        {
                            //未知卡
                            outputBuffer.append(AppConfig.getString(R.string.text_ble_cpu_unknow));
                            // Code 3 shows the buffer ending in the unknown-card text, and no
                            // records are read.
                            handler.sendEmptyMessage(3);
                            return false;
                        }
                    }

                    //发送 APDU 指令
                    outputBuffer.append(AppConfig.getString(R.string.text_ble_cpu_sendAPDU)).append("\r\n");

                    // Always sends ten read commands for records 1 to 10 in turn. After each
                    // record it sends code 3, so the message box grows as each parsed record is
                    // added.
                    for(int i=1;i<=10;i++)
                    {
                        response=rawCommand.sendAndWait(BankCardApdu.readRecord((byte)i));
                        outputBuffer.append(BankCardApdu.parseRecord(response));
                        handler.sendEmptyMessage(3);
                    }

                    return true;
                }
                catch(CommandException ex)
                {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(4);
                    return false;
                }
            }
        }

        // Reached for any card type other than 1, or when the reader has no card object, and shows
        // the non-CPU text.
        handler.sendEmptyMessage(0);
        return false;
    }

    private void readRecords()
    {
        // Search mode 2. A failed search or card type 0 shows the no-card message.
        bleDevice.searchCard((byte)2,new DeviceCallbacks.SearchCardCallback()
        {
            @Override
            public void onSearchResult(boolean success,final int cardType,byte[] uid,byte[]ats)
            {
                if(!success||cardType==0)
                {
                    handler.sendEmptyMessage(1);
                    return;
                }

                // The card read runs on its own thread, so the ten command exchanges do not run
                // inside the search callback.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            bleDevice.beginCardOperation();
                            boolean found=readCpuCard(cardType);
                            // The beep is true only when all ten records were read, and false for
                            // an unknown or non-CPU card or a failed exchange.
                            BleMainActivity.beep(found);
                            bleDevice.endCardOperation();
                        }
                        catch(ResponseException ex)
                        {
                            Logger.logError("CpuTagActivity","run: "+ex.getMessage());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Clears the UID label and sends the read button's clicks to onClick; the message box receives
     * text only from the handler.
     */
    private void initViews()
    {
        setPageTitle(AppConfig.getString(R.string.title_ble_cpuTag));

        uidText=findViewById(R.id.text_uid);
        uidText.setText(null);

        readRecordButton=findViewById(R.id.btn_readFinancialRecord);
        readRecordButton.setOnClickListener(this);

        messageEdit=findViewById(R.id.edit_msg);
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);

        switch(view.getId())
        {
            case R.id.btn_readFinancialRecord:
                readRecords();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cputag);
        initViews();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The reader is shared through BleMainActivity, so its card listener field is cleared
        // whenever this screen leaves the foreground.
        bleDevice.cardListener=null;
    }

    /**
     * Codes 0 and 1 replace the buffer with the non-CPU or no-card text and clear the UID label.
     * Code 2 shows the UID. Codes 3 and 4 both copy the current buffer into the message box.
     */
    class CpuTagHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch(msg.what)
            {
                case 0:
                    outputBuffer.delete(0,outputBuffer.length());
                    outputBuffer.append(AppConfig.getString(R.string.text_ble_cpu_noncpu));
                    messageEdit.setText(outputBuffer.toString());
                    uidText.setText("");
                    break;
                case 1:
                    outputBuffer.delete(0,outputBuffer.length());
                    outputBuffer.append(AppConfig.getString(R.string.text_ble_cpu_nocard));
                    messageEdit.setText(outputBuffer.toString());
                    uidText.setText("");
                    break;
                case 2:
                    uidText.setText(cardUid);
                    break;
                case 3:
                case 4:
                    messageEdit.setText(outputBuffer.toString());
                    break;
                default:
                    break;
            }
        }
    }
}
