/*
 * Builds a numbered series of EPC values to write and shows them in a list, with a button that
 * runs one inventory and displays the first tag's EPC. The launch extras give the starting EPC,
 * the base ("16" or "10"), the step, a 1-based digit position and the count.
 * parseIntentAndBuildList adds the current EPC to the list and then advances it by the step at
 * that position, carrying into higher digits, once per entry. A carry out of the first character
 * wraps around, because the overflow marker returned by the increment helpers is stripped. Parsing
 * must finish before initViews, since the adapter takes the finished list and the EPC type.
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

import com.talnolix.xiaojingling.datastruct.NamedStatus;
import com.talnolix.xiaojingling.easyuhf.R;
import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.inventory.EncodeAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import java.util.ArrayList;
import java.util.List;

public class BUWriteEpcSerialActivity extends BUBaseActivity implements View.OnClickListener {

    private Button readEpcButton;  //读EPC
    private RecyclerView epcList;   //EPC列表
    private LinearLayoutManager layoutManager;
    private EncodeAdapter adapter;

    //intent
    private String modeValue;//进制
    private String growValue;//步长值
    private String beginPosition;//开始位
    private String number;//数量
    private String epcType;
    private boolean isAscii;  //是否是ASCII码
    private String initialEpc;//初始EPC
    private List<NamedStatus> encodeItems = new ArrayList<>();


    /**
     * Every setting except isAscii is passed as a string extra. The keys must match those read in
     * parseIntentAndBuildList, including the spelling initalEpc.
     */
    public static void start(Context context, String initalEpc, String modeValue, String growValue, String beginPosition, String number, String epcType, boolean isAscii) {
        Intent intent = new Intent(context, BUWriteEpcSerialActivity.class);
        intent.putExtra("initalEpc", initalEpc);
        intent.putExtra("modeValue", modeValue);
        intent.putExtra("growValue", growValue);
        intent.putExtra("beginPosition", beginPosition);
        intent.putExtra("number", number);
        intent.putExtra("type", epcType);
        intent.putExtra("isAscii", isAscii);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writeepc_serial);

        parseIntentAndBuildList();
        initViews();
    }

    private void parseIntentAndBuildList() {
        Intent intent = getIntent();
        initialEpc = intent.getStringExtra("initalEpc");
        modeValue = intent.getStringExtra("modeValue");
        growValue = intent.getStringExtra("growValue");
        beginPosition = intent.getStringExtra("beginPosition");
        number = intent.getStringExtra("number");
        epcType = intent.getStringExtra("type");
        isAscii = intent.getBooleanExtra("isAscii", false);


        // The count must be a decimal integer string; a null or non-numeric extra makes parseInt
        // throw inside onCreate. A zero or negative count gives an empty list.
        int epcNumber = Integer.parseInt(number);

        for (int i = 0; i < epcNumber; i++) {

            // In ASCII mode each non-space character becomes its two-digit uppercase hex code, and
            // HexUtils then regroups the result; for example "AB 1" gives 414231. The step is
            // still applied to the ASCII text itself, not to the hex.
            if (isAscii) {
                StringBuilder builder = new StringBuilder();
                  for(int strCount=0;strCount<initialEpc.length();strCount++){
                      if(initialEpc.charAt(strCount)!=' ') {
                          String hexString = String.format("%02X", (int) initialEpc.charAt(strCount));
                          builder.append(hexString);
                      }
                  }

                //把ASCII码转换成十六进制数
                NamedStatus namedStatus = new NamedStatus(HexUtils.toHexGrouped(HexUtils.parseHex(builder.toString())));
                  encodeItems.add(namedStatus);
            } else {

                NamedStatus namedStatus = new NamedStatus(initialEpc);
                encodeItems.add(namedStatus);
            }

            // Any base other than "16" or "10" leaves initialEpc unchanged, so every entry is the
            // same.
            if (TextUtils.equals(modeValue, "16")) initialEpc = incrementHexEpc(initialEpc, beginPosition, growValue);
            else if (TextUtils.equals(modeValue, "10")) initialEpc = incrementDecimalEpc(initialEpc, beginPosition, growValue);
            // Removes the eight-character marker "overflow", so the series continues from the
            // wrapped value.
            if (initialEpc.startsWith("overflow")) initialEpc = initialEpc.substring(8);
        }
    }
    //EPC在某位相加，返回相加之后的EPC
    private String incrementHexEpc(String originalEpc,String epcBitPosition,String epcBitInc) {
        // Adds a hex step to one digit. Positions count digits only, and the text is taken to have
        // a one-character separator after every 8 digits, so position p maps to index p-1+(p-1)/8.
        // For example p=9 gives index 9, skipping the separator at index 8.
        StringBuilder sb = new StringBuilder(originalEpc);
        int string = Integer.parseInt(epcBitPosition);
        int inc = Integer.parseInt(epcBitInc,16);   //把步长值按照16进制数处理
        int integer = (string-1)/8;  //求整数
        int temp = string+integer-1;//这里要考虑从1开始。比如向第16位相加，这时实际上是第17位相加

        int result = inc + Integer.parseInt(""+sb.charAt(temp), 16);
        // A sum above F keeps only its low digit and recurses with position p-1 and step "1". For
        // example F+1 = 0x10 writes 0 and carries into the previous digit; from p=9 that is index
        // 7, before the separator.
        if(result > 15) {
            sb.replace(temp, temp+1, Integer.toString(result,16).substring(1).toUpperCase());
            // At index 0 there is no higher digit, so "overflow" is prepended and returned. A
            // recursive call that overflows returns its marked string, which replaces sb, so the
            // outer caller sees the marker too.
            if(temp == 0) {
                sb.insert(0,"overflow");
                return sb.toString();
            } else {
                String addedEpc = incrementHexEpc(sb.toString(),Integer.toString(string-1), "1");
                sb.delete(0,sb.length());
                sb.append(addedEpc);
            }
        } else {
            // Integer.toString produces lowercase hex, so the digit is upper-cased before it is
            // written.
            sb.replace(temp, temp+1, Integer.toString(result,16).toUpperCase());
        }
        return sb.toString();
    }
    //EPC在某位相加，返回相加之后的EPC
    private String incrementDecimalEpc(String originalEpc,String epcBitPosition,String epcBitInc) {
        // Same digit mapping and carry as the hex version, but in base 10 with the step parsed as
        // decimal. For example digit 7 plus step 5 gives 12, which writes 2 and carries 1. A
        // non-digit at the target index makes parseInt throw.
        StringBuilder sb = new StringBuilder(originalEpc);
        int string = Integer.parseInt(epcBitPosition);
        int inc = Integer.parseInt(epcBitInc);   //把步长值按照10进制数处理
        int integer = (string-1)/8;  //求整数
        int temp = string+integer-1;//这里要考虑从1开始。比如向第16位相加，这时实际上是第17位相加

        int result = inc + Integer.parseInt(""+sb.charAt(temp));
        if(result > 9) {
            sb.replace(temp, temp+1, Integer.toString(result).substring(1).toUpperCase());
            if(temp == 0) {
                sb.insert(0,"overflow");
                return sb.toString();
            } else {
                String addedEpc = incrementDecimalEpc(sb.toString(),Integer.toString(string-1), "1");
                sb.delete(0,sb.length());
                sb.append(addedEpc);
            }
        } else {
            sb.replace(temp, temp+1, Integer.toString(result).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Shows a busy label and disables the button until the single inventory reply arrives; every
     * outcome restores the label or shows the EPC, then re-enables the button.
     */
    private void readEpc() {
        readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readingEPC));
        readEpcButton.setEnabled(false);
        reader.inventory(new Session.InventoryListener() {
            @Override
            public void onRecords(int status, List<Reading> records) {
                if (status == 0) {
                    if (records.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(AppConfig.getString(R.string.btn_uhf_readEPC));
                        sb.append("\n");
                        // Only the first record is shown, as uppercase hex with a space after
                        // every 4 bytes; for example 12 bytes become three 8-digit groups, each
                        // followed by a space.
                        for (int i = 0; i < records.get(0).getData().length; i++) {
                            sb.append(String.format("%02X", records.get(0).getData()[i]));
                            if ((i + 1) % 4 == 0) {
                                sb.append(" ");
                            }
                        }
                        readEpcButton.setText(sb.toString());
                    } else {
                        showToast(AppConfig.getString(R.string.toast_error_notag));
                        readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readEPC));
                    }
                } else {
                    // The status code is appended to the error text.
                    showToast(AppConfig.getString(R.string.toast_error_readEPC) + status);
                    readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readEPC));

                }
                readEpcButton.setEnabled(true);
            }
        });

    }

    private void initViews() {
        findViewById(R.id.topLine).setVisibility(View.VISIBLE);
        // Only type "12" or "16" sets an action bar title here; any other type sets none.
        if (TextUtils.equals(epcType, "12")) {
            setActionBarTitle(AppConfig.getString(R.string.title_write12EPC));
        } else if (TextUtils.equals(epcType, "16")) {
            setActionBarTitle(AppConfig.getString(R.string.title_write16EPC));
        }
        readEpcButton = (Button) findViewById(R.id.btn_readEPC);
        readEpcButton.setOnClickListener(this);
        epcList = (RecyclerView) findViewById(R.id.list_encodeEpc);
        layoutManager = new LinearLayoutManager(this);
        epcList.setLayoutManager(layoutManager);
        adapter = new EncodeAdapter(this, encodeItems, epcType);
        epcList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_readEPC) {
            readEpc();
        }

    }

    @Override
    protected void enableControls() {
        super.enableControls();
        // Keeps the read button in step with the base class's control state.
        readEpcButton.setEnabled(true);
    }

    @Override
    protected void disableControls() {
        super.disableControls();
        readEpcButton.setEnabled(false);
    }
}
