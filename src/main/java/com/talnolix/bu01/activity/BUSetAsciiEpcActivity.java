/*
 * Collects a starting EPC as three or four four-character text groups, plus a start position,
 * quantity, mode and increment, validates them, and opens the serial EPC writing screen with them.
 * The "type" intent extra, "12" or "16", decides how many group fields initViews binds and shows,
 * which branch buildEpc takes, and the upper bound of the start position. Spinner listeners keep
 * mode and growValue current, while buildEpc fills beginPosition and quantity only as each of its
 * checks passes. The third group is restored from the "data" preferences in initViews and written
 * back in onDestroy.
 */
package com.talnolix.bu01.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class BUSetAsciiEpcActivity extends BUBaseActivity implements View.OnClickListener{

    private EditText firstEdit;
    private EditText secondEdit;
    private EditText thirdEdit;
    private EditText forthEdit;
    private TextView firstGroupText;

    private EditText beginPositionEdit;
    private EditText numberEdit;

    private LinearLayout forthLayout;

    private Button serialButton;
    private Button singleButton;

    private Spinner modeSpinner;
    private Spinner growSpinner;

    private String epcType;

    /**
     * Set only by the spinner listeners. buildEpc and onClick read whatever was last selected.
     */
    private String mode;
    private String growValue;
    private String beginPosition;
    private String quantity;


    /**
     * Callers pass "12" or "16". initViews and buildEpc branch only on those two values.
     */
    public static void start(Context context, String epcType) {
        Intent intent = new Intent(context, BUSetAsciiEpcActivity.class);
        intent.putExtra("type",epcType);
        context.startActivity(intent);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing that check's toast
     * and returning count plus one. When every check passes it returns count unchanged, with
     * initialEpc filled and beginPosition and quantity set. onClick passes 0, so a result of 0
     * means the input passed. Groups are appended before the later checks run, which is why
     * onClick only uses the builder when the result is 0.
     */
    private int buildEpc(StringBuilder initialEpc,int count){

        // Type 12 uses three groups. For example, "abcd", "ef12" and "0001" become "ABCDEF12
        // 0001": each group is upper-cased and a space follows the first pair.
        if (TextUtils.equals(epcType,"12")){
            String first = firstEdit.getText().toString();
            String second = secondEdit.getText().toString();
            String third = thirdEdit.getText().toString();
            String[] epcString = new String[]{first,second,third};
            if (validateEpcParts(epcString,mode)){
                initialEpc.append(epcString[0].toUpperCase())
                        .append((epcString[1].toUpperCase())).append(" ")
                        .append(epcString[2].toUpperCase());
            }else {
                String toastErrorInitialEPC = AppConfig.getString(R.string.toast_error_initialEPC);
                Toast.makeText(this, toastErrorInitialEPC, Toast.LENGTH_SHORT).show();
                return ++count;
            }
        }else {
            // Type 16 also reads the fourth group. For example, "abcd", "ef12", "0001" and "0002"
            // become "ABCDEF12 00010002 ", ending in a space.
            String first = firstEdit.getText().toString();
            String second = secondEdit.getText().toString();
            String third = thirdEdit.getText().toString();
            String forth = forthEdit.getText().toString();
            String[] epcString = new String[]{first,second,third,forth};
            if (validateEpcParts(epcString,mode)){
                initialEpc.append(epcString[0].toUpperCase())
                        .append((epcString[1].toUpperCase())).append(" ")
                        .append(epcString[2].toUpperCase())
                        .append(epcString[3].toUpperCase()).append(" ");
            }else {
                String toastErrorInitialEPC = AppConfig.getString(R.string.toast_error_initialEPC);
                Toast.makeText(this, toastErrorInitialEPC, Toast.LENGTH_SHORT).show();
                return ++count;
            }
        }


        // The start position must lie from 1 to twice the type: 1 to 24 for type 12 and 1 to 32
        // for type 16. isDigits runs first, so both parseInt calls get at most nine digits.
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

        // The || short-circuits, so parseInt only runs on input that isDigits has accepted. An
        // entry of "0" passes isDigits but fails the second test.
        if (!isDigits(numberEdit.getText().toString())||(Integer.parseInt(numberEdit.getText().toString())<=0)) {
            String toastErrorQuantity = AppConfig.getString(R.string.toast_error_quantity);
            Toast.makeText(this, toastErrorQuantity, Toast.LENGTH_SHORT).show();
            return ++count;
        } else {
            quantity = numberEdit.getText().toString();
        }

        // In mode "10" the increment must be all digits. In any other mode growValue is passed on
        // without this check.
        if ((TextUtils.equals(mode,"10"))&&(!growValue.matches("[0-9]+"))){
            String toastErrorIncrementDec = AppConfig.getString(R.string.toast_error_incrementDec);
            Toast.makeText(this,toastErrorIncrementDec,Toast.LENGTH_SHORT).show();
            return ++count;
        }

        return count;
    }

    /**
     * Returns false at the first part that is not exactly four characters from the pattern's
     * class, and true when every part matches.
     */
    private boolean validateEpcParts(String[] parts, String mode) {
        boolean result = true;
        for (String part : parts) {
            if (!part.matches("[0-9|a-z|A-Z]{4}")) {
                result = false;
                break;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * The empty string fails, and at most nine digits pass, so parseInt cannot overflow.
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
        //第三组默认取上次保存的值
        SharedPreferences sharedPreferences = getSharedPreferences("data", Activity.MODE_PRIVATE);
        // Falls back to "0001" when nothing has been saved under this key yet.
        String keyThirdPart = sharedPreferences.getString("keyThirdPart", "0001");
        thirdEdit.setText(keyThirdPart);

        beginPositionEdit = (EditText) findViewById(R.id.edit_epc_beginPosition);
        modeSpinner = (Spinner) findViewById(R.id.edit_epc_mode);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the spinner's text as the mode string that buildEpc compares against "10".
            mode = (String) modeSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the mode defaults to "10", which turns on the digit check for
                // the increment in buildEpc.
                mode = "10";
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
        // Hidden on this screen, though its click branch in onClick stays wired.
        singleButton.setVisibility(View.GONE);
        singleButton.setOnClickListener(this);

        // Type 12 hides the fourth group's row and pre-fills a start position of 12, inside the 1
        // to 24 range buildEpc allows for this type.
        if (TextUtils.equals(epcType,"12")){
            setActionBarTitle(AppConfig.getString(R.string.title_set12Configuration));

            forthLayout = (LinearLayout) findViewById(R.id.layout_forthEpc);
            forthLayout.setVisibility(View.GONE);

            firstGroupText = (TextView) findViewById(R.id.text_firstGroup);
            firstGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_first_12));

            beginPositionEdit.setText("12");
        }else if (TextUtils.equals(epcType,"16")){
            setActionBarTitle(AppConfig.getString(R.string.title_set16Configuration));

            // forthEdit is bound only here, for type 16, the type whose buildEpc branch reads it.
            forthEdit = (EditText)findViewById(R.id.edit_epcForth);

        }

    }

    @Override
    public void onClick(View v) {
        StringBuilder epcBuilder;

        int errCount = 0;

        switch (v.getId()) {
            // The serial write screen opens only when buildEpc returns 0. The final true is this
            // screen's flag to BUWriteEpcSerialActivity, where BUSetEpcActivity passes false.
            case R.id.btn_writeEpc_serial:
                epcBuilder = new StringBuilder();
                errCount = buildEpc(epcBuilder,errCount);
                if (errCount == 0)
                    BUWriteEpcSerialActivity.start(this,epcBuilder.toString(),mode,growValue,
                            beginPosition,quantity,epcType,true);
                break;
            // Opens the single-write screen with an empty EPC and the current type, without
            // running buildEpc.
            case R.id.btn_writeEpc_single:
                BUWriteEpcSingleActivity.start(this,"",epcType);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_epc_ascii);
        // loadType must run first, because initViews branches on epcType.
        loadType();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //保存第三组的值
        if (thirdEdit.getText() != null && thirdEdit.getText().toString().length() == 4) {
            SharedPreferences.Editor sharedPreferences = getSharedPreferences("data", Activity.MODE_PRIVATE).edit();
            sharedPreferences.putString("keyThirdPart", thirdEdit.getText().toString());
            sharedPreferences.apply();
        }
    }
}
