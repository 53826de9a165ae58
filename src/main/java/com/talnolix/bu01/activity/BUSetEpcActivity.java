/*
 * Collects a starting EPC as four-character groups, checks them as hex or decimal according to the
 * chosen mode, and opens the serial writing screen with the result, start position, quantity and
 * increment. The "type" extra, "12" or "16", decides which group fields are bound and shown: six
 * for type 12, skipping the fourth and eighth, and all eight for type 16. Mode and increment come
 * from two spinners whose listeners update the fields buildEpc reads, and buildEpc sets
 * beginPosition and quantity as its checks pass. A single-write button opens the other writing
 * screen without any validation.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;

import com.talnolix.xiaojingling.easyuhf.R;

public class BUSetEpcActivity extends BUBaseActivity implements View.OnClickListener{

    private EditText firstEdit;
    private EditText secondEdit;
    private EditText thirdEdit;
    private EditText forthEdit;
    private EditText fifthEdit;
    private EditText sixthEdit;
    private EditText seventhEdit;
    private EditText eighthEdit;

    private TextView firstGroupText;
    private TextView secondGroupText;

    private EditText beginPositionEdit;
    private EditText numberEdit;

    private LinearLayout forthLayout;
    private LinearLayout eighthLayout;

    private Button serialButton;
    private Button singleButton;

    private Spinner modeSpinner;
    private Spinner growSpinner;

    /**
     * Kept current by the spinner listeners. buildEpc uses it both to pick the group pattern in
     * validateEpcParts and to decide whether to check the increment.
     */
    private String mode;
    private String growValue;

    private String epcType;

    private String beginPosition;
    private String quantity;


    public static void start(Context context, String epcType) {
        Intent intent = new Intent(context, BUSetEpcActivity.class);
        intent.putExtra("type",epcType);
        context.startActivity(intent);
    }

    /**
     * Runs the checks in order and returns count plus one at the first failure, after showing its
     * toast. Only when all of them pass does it return count unchanged, with initialEpc,
     * beginPosition and quantity filled. Groups are appended to initialEpc before the later
     * checks, so onClick uses the builder only when the result is 0.
     */
    private int buildEpc(StringBuilder initialEpc,int count){

        // Type 12 skips the fourth and eighth fields, whose rows are hidden. For example, six
        // groups "0001" to "0006" become "00010002 00030004 00050006 ": each group is upper-cased
        // and a space follows each pair.
        if (TextUtils.equals(epcType,"12")){
            String first = firstEdit.getText().toString();
            String second = secondEdit.getText().toString();
            String third = thirdEdit.getText().toString();
            String fifth = fifthEdit.getText().toString();
            String sixth = sixthEdit.getText().toString();
            String seventh = seventhEdit.getText().toString();
            String[] epcString = new String[]{first,second,third,fifth,sixth,seventh};
            if (validateEpcParts(epcString,mode)){
                initialEpc.append(epcString[0].toUpperCase())
                        .append((epcString[1].toUpperCase())).append(" ")
                        .append(epcString[2].toUpperCase())
                        .append(epcString[3].toUpperCase()).append(" ")
                        .append(epcString[4].toUpperCase())
                        .append(epcString[5].toUpperCase()).append(" ");
            }else {
                String toastErrorInitialEPC = AppConfig.getString(R.string.toast_error_initialEPC);
                Toast.makeText(this, toastErrorInitialEPC, Toast.LENGTH_SHORT).show();
                return ++count;
            }
        }else {
            // Type 16 reads all eight groups into four space-terminated pairs. For example,
            // "aaaa", "bbbb", "cccc", "dddd", "0000", "1111", "2222", "3333" give "AAAABBBB
            // CCCCDDDD 00001111 22223333 ".
            String first = firstEdit.getText().toString();
            String second = secondEdit.getText().toString();
            String third = thirdEdit.getText().toString();
            String forth = forthEdit.getText().toString();
            String fifth = fifthEdit.getText().toString();
            String sixth = sixthEdit.getText().toString();
            String seventh = seventhEdit.getText().toString();
            String eighth = eighthEdit.getText().toString();
            String[] epcString = new String[]{first,second,third,forth,fifth,sixth,seventh,eighth};
            if (validateEpcParts(epcString,mode)){
                initialEpc.append(epcString[0].toUpperCase())
                        .append((epcString[1].toUpperCase())).append(" ")
                        .append(epcString[2].toUpperCase())
                        .append(epcString[3].toUpperCase()).append(" ")
                        .append(epcString[4].toUpperCase())
                        .append(epcString[5].toUpperCase()).append(" ")
                        .append(epcString[6].toUpperCase())
                        .append(epcString[7].toUpperCase()).append(" ");
            }else {
                String toastErrorInitialEPC = AppConfig.getString(R.string.toast_error_initialEPC);
                Toast.makeText(this, toastErrorInitialEPC, Toast.LENGTH_SHORT).show();
                return ++count;
            }
        }


        // The start position must be from 1 to twice the type: 1 to 24 for type 12 and 1 to 32 for
        // type 16. isDigits runs first, so parseInt only sees one to nine digits and cannot
        // overflow.
        if (!isDigits(beginPositionEdit.getText().toString())) {
            String toastErrorBeginIndex = AppConfig.getString(R.string.toast_error_beginIndex);
            Toast.makeText(this, toastErrorBeginIndex, Toast.LENGTH_SHORT).show();
            return ++count;
        }else if (Integer.parseInt(beginPositionEdit.getText().toString())<=0 ||
                Integer.parseInt(beginPositionEdit.getText().toString())> Integer.parseInt(epcType) *2){
            String toastErrorOutBeginIndex = AppConfig.getString(R.string.toast_error_outBeginIndex);
            Toast.makeText(this, toastErrorOutBeginIndex, Toast.LENGTH_SHORT).show();
            return ++count;
        } else {
            beginPosition = beginPositionEdit.getText().toString();
        }

        // The short-circuit keeps parseInt away from rejected input. A quantity of "0" passes
        // isDigits but fails the second test.
        if (!isDigits(numberEdit.getText().toString())||(Integer.parseInt(numberEdit.getText().toString())<=0)) {
            String toastErrorQuantity = AppConfig.getString(R.string.toast_error_quantity);
            Toast.makeText(this, toastErrorQuantity, Toast.LENGTH_SHORT).show();
            return ++count;
        } else {
            quantity = numberEdit.getText().toString();
        }

        // The increment is checked for digits only in mode "10". In mode "16" it is passed on
        // unchecked.
        if ((TextUtils.equals(mode,"10"))&&(!growValue.matches("[0-9]+"))){
            String toastErrorIncrementDec = AppConfig.getString(R.string.toast_error_incrementDec);
            Toast.makeText(this,toastErrorIncrementDec,Toast.LENGTH_SHORT).show();
            return ++count;
        }

        return count;
    }

    /**
     * Mode "16" requires four hex digits per group and mode "10" four decimal digits. For example,
     * "00AF" passes in mode "16" but fails in mode "10". The loop stops at the first failing
     * group.
     */
    private boolean validateEpcParts(String[] parts, String mode) {
        boolean result = true;
        String regex = "";
        if (TextUtils.equals(mode,"16")){
            regex = "[0-9a-fA-F]{4}";
        }else if (TextUtils.equals(mode,"10")){
            regex = "[0-9]{4}";
        }
        for (String part : parts) {
            if (!part.matches(regex)) {
                result = false;
                break;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Accepts one to nine digits, so an empty field fails and any accepted value fits in an int.
     */
    private boolean isDigits(String input) {
        return input.matches("[0-9]{1,9}");
    }

    private void loadType() {
        epcType = getIntent().getStringExtra("type");
    }

    private void initViews() {

        findViewById(R.id.topLine).setVisibility(View.VISIBLE);

        firstEdit = (EditText) findViewById(R.id.edit_epcFirst);
        secondEdit = (EditText) findViewById(R.id.edit_epcSecond);
        thirdEdit = (EditText) findViewById(R.id.edit_epcThird);
        fifthEdit = (EditText) findViewById(R.id.edit_epcFifth);
        sixthEdit = (EditText) findViewById(R.id.edit_epcSixth);
        seventhEdit = (EditText) findViewById(R.id.edit_epcSeventh);

        beginPositionEdit = (EditText) findViewById(R.id.edit_epc_beginPosition);
        modeSpinner = (Spinner) findViewById(R.id.edit_epc_mode);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mode = (String)modeSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the mode defaults to "16", which selects the hex pattern for
                // the groups.
                mode = "16";
            }
        });

        growSpinner = (Spinner) findViewById(R.id.edit_epc_growValue);
        growSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                growValue = (String) growSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                growValue = "1";
            }
        });

        numberEdit = (EditText) findViewById(R.id.edit_epc_number);

        serialButton = (Button) findViewById(R.id.btn_writeEpc_serial);
        serialButton.setOnClickListener(this);
        singleButton = (Button) findViewById(R.id.btn_writeEpc_single);
        // Unlike the ASCII screen, this screen leaves the single-write button visible.
        singleButton.setOnClickListener(this);

        // Type 12 hides the fourth and eighth rows, and pre-fills the seventh group with "0001"
        // and the start position with "24", the top of its 1 to 24 range.
        if (TextUtils.equals(epcType,"12")){
            setActionBarTitle(AppConfig.getString(R.string.title_set12Configuration));

            forthLayout = (LinearLayout) findViewById(R.id.layout_forthEpc);
            eighthLayout = (LinearLayout) findViewById(R.id.layout_eighthEpc);
            forthLayout.setVisibility(View.GONE);
            eighthLayout.setVisibility(View.GONE);

            seventhEdit.setText("0001");

            firstGroupText = (TextView) findViewById(R.id.text_firstGroup);
            secondGroupText = (TextView) findViewById(R.id.text_secondGroup);
            firstGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_first_12));
            secondGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_second_12));

            beginPositionEdit.setText("24");
        }else if (TextUtils.equals(epcType,"16")){
            setActionBarTitle(AppConfig.getString(R.string.title_set16Configuration));

            // The fourth and eighth fields are bound only for type 16, matching buildEpc's non-12
            // branch, which reads them.
            forthEdit = (EditText)findViewById(R.id.edit_epcForth);
            eighthEdit = (EditText)findViewById(R.id.edit_epcEighth);
        }

    }

    @Override
    public void onClick(View v) {
        StringBuilder epcBuilder;

        int errCount = 0;

        switch (v.getId()) {
            // The serial write screen opens only when buildEpc returns 0, with false as the last
            // argument where the ASCII screen passes true.
            case R.id.btn_writeEpc_serial:
                epcBuilder = new StringBuilder();
                errCount = buildEpc(epcBuilder,errCount);
                if (errCount == 0)
                    BUWriteEpcSerialActivity.start(this,epcBuilder.toString(),mode,growValue,
                            beginPosition,quantity,epcType,false);
                break;
            case R.id.btn_writeEpc_single:
                // Opens the single-write screen with an empty EPC and the type, without running
                // buildEpc.
                BUWriteEpcSingleActivity.start(this,"",epcType);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setepc);
        // loadType precedes initViews, which branches on epcType.
        loadType();
        initViews();
    }
}
