/*
 * Builds and shows a series of EPC strings for writing. start passes the settings as intent
 * extras, readExtras turns them into number entries by repeatedly adding growValue at one digit
 * position in hex or decimal, and initViews hands that list to an EncodeAdapter. The increment
 * helpers work on the text directly: they carry into the digit to the left, and they mark a carry
 * out of the first digit with an "overflow" prefix. The read button runs ReadEpcTask on a new
 * thread and shows the returned EPC on the button itself.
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
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.tagview.EncodeAdapter;
import app.util.AppConfig;
import com.talnolix.xiaojingling.datastruct.NamedStatus;
import service.IvrJackService;

import java.util.ArrayList;
import java.util.List;

public class WriteEpcSerialActivity extends BaseActivity {
    private Button readEpcButton;
    private RecyclerView epcList;
    private LinearLayoutManager layoutManager;
    private EncodeAdapter epcAdapter;
    private List<NamedStatus> epcItems = new ArrayList<>();
    /**
     * All settings stay as strings, and each increment call parses them again.
     */
    private String modeValue;
    private String initialEpc;
    private String growValue;
    private String beginPosition;
    private String number;
    private String type;

    /**
     * Adds growValue, read as hex, to the digit at the 1-based position beginPosition. totalStart
     * skips one character after every eight digits, so position 1 is index 0, position 9 is index
     * 9 and position 17 is index 18. For example, digit E plus growValue 3 gives 0x11, so "1" is
     * written and 1 is carried left.
     */
    private String increaseHexEpc(String initialEpc, String beginPosition, String growValue) {
        StringBuilder stringBuilder = new StringBuilder(initialEpc);
        int start = Integer.parseInt(beginPosition);
        int grow = Integer.parseInt(growValue, 16);
        int totalStart = (start + (start - 1) / 8) - 1;

        int digit = Integer.parseInt(stringBuilder.charAt(totalStart) + "", 16);
        int resultEpc = grow + digit;

        if (resultEpc > 0x0f) {
            String substrEpc = Integer.toString(resultEpc, 16).substring(1).toUpperCase();
            stringBuilder.replace(totalStart, totalStart + 1, substrEpc);
            // A carry out of the first digit has nowhere to go. The "overflow" prefix marks it,
            // and readExtras strips it, so the value wraps.
            if (totalStart == 0) {
                stringBuilder.insert(0, "overflow");
            } else {
                // The carry goes to position start-1 through a recursive call that returns the
                // whole new string. From position 9 that is index 7, so the character at index 8
                // between groups is skipped. If that digit also overflows, the carry moves further
                // left.
                String higher = increaseHexEpc(stringBuilder.toString(), Integer.toString(start - 1), "1");
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(higher);
            }
        } else {
            String epc = Integer.toString(resultEpc, 16).toUpperCase();
            stringBuilder.replace(totalStart, totalStart + 1, epc);
        }
        return stringBuilder.toString();
    }

    /**
     * Decimal counterpart of increaseHexEpc, with the same index mapping. For example, digit 7
     * plus growValue 5 gives 12, so "2" is written and 1 is carried left. Each character touched
     * must be a decimal digit, or Integer.parseInt throws NumberFormatException.
     */
    private String increaseDecimalEpc(String initialEpc, String beginPosition, String growValue) {
        StringBuilder stringBuilder = new StringBuilder(initialEpc);
        int start = Integer.parseInt(beginPosition);
        int grow = Integer.parseInt(growValue);
        int totalStart = (start + (start - 1) / 8) - 1;

        int digit = Integer.parseInt(stringBuilder.charAt(totalStart) + "");
        int resultEpc = grow + digit;

        if (resultEpc > 9) {
            String substrEpc = Integer.toString(resultEpc).substring(1).toUpperCase();
            stringBuilder.replace(totalStart, totalStart + 1, substrEpc);
            if (totalStart == 0) {
                stringBuilder.insert(0, "overflow");
            } else {
                String higher = increaseDecimalEpc(stringBuilder.toString(), Integer.toString(start - 1), "1");
                stringBuilder.delete(0, stringBuilder.length());
                stringBuilder.append(higher);
            }
        } else {
            String epc = Integer.toString(resultEpc).toUpperCase();
            stringBuilder.replace(totalStart, totalStart + 1, epc);
        }
        return stringBuilder.toString();
    }

    public static void start(Context ctx, String initalEpc, String modeValue,
                             String growValue, String beginPosition, String number, String type) {
        Intent intent = new Intent(ctx, WriteEpcSerialActivity.class);

        // The key spelling "initalEpc" must match the one readExtras reads.
        intent.putExtra("initalEpc", initalEpc);
        intent.putExtra("modeValue", modeValue);
        intent.putExtra("growValue", growValue);
        intent.putExtra("beginPosition", beginPosition);
        intent.putExtra("number", number);
        intent.putExtra("type", type);

        ctx.startActivity(intent);
    }

    /**
     * Fills epcItems before the views exist. Each pass adds the current EPC and then advances it,
     * so the first item is the initial EPC unchanged. In mode "10" with "0009", position 4,
     * growValue "1" and number "3", the items are 0009, 0010 and 0011. Any other mode repeats the
     * same EPC number times, and a missing or non-numeric number throws NumberFormatException.
     */
    private void readExtras() {
        // 获取Intent传递过来的数据
        Intent intent = getIntent();

        initialEpc = intent.getStringExtra("initalEpc");
        modeValue = intent.getStringExtra("modeValue");
        growValue = intent.getStringExtra("growValue");
        beginPosition = intent.getStringExtra("beginPosition");
        number = intent.getStringExtra("number");
        type = intent.getStringExtra("type");

        // 填充epcItems
        for (int i = 0; i < Integer.parseInt(number); i++) {
            epcItems.add(new NamedStatus(initialEpc));
            if (TextUtils.equals(modeValue, "16")) {
                initialEpc = this.increaseHexEpc(initialEpc, beginPosition, growValue);
            } else if (TextUtils.equals(modeValue, "10")) {
                initialEpc = this.increaseDecimalEpc(initialEpc, beginPosition, growValue);
            }
            // 当进位有溢出时，将首位的overflow去除
            if (initialEpc.startsWith("overflow")) {
                // 8 is the length of "overflow", so only the wrapped digits remain: "FFFF" plus 1
                // at position 4 ends as "0000".
                initialEpc = initialEpc.substring(8);
            }
        }
    }

    /**
     * Only type "12" or "16" sets a title. type is also passed to EncodeAdapter along with the
     * list.
     */
    private void initViews() {
        String epcTitle;
        if (TextUtils.equals(type, "12")) {
            epcTitle = AppConfig.getString(R.string.title_write12EPC);
            showTitle(epcTitle);
        } else if (TextUtils.equals(type, "16")) {
            epcTitle = AppConfig.getString(R.string.title_write16EPC);
            showTitle(epcTitle);
        }

        readEpcButton = (Button) findViewById(R.id.btn_readEPC);
        readEpcButton.setOnClickListener(this);
        epcList = (RecyclerView) findViewById(R.id.list_encodeEpc);
        layoutManager = new LinearLayoutManager(this);
        epcList.setLayoutManager(layoutManager);
        epcAdapter = new EncodeAdapter(epcItems, type);
        epcList.setAdapter(epcAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_readEPC:
                readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readingEPC));
                // The button stays disabled until ReadEpcTask's posted handler enables it again,
                // so a second read cannot be started from it meanwhile.
                readEpcButton.setEnabled(false);
                new Thread(new ReadEpcTask()).start();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writeepc_serial);

        // readExtras must run first. initViews needs type, and the adapter is given epcItems
        // with no later change notification.
        readExtras();

        initViews();
    }

    /**
     * Reads one tag's EPC with mode 0. Success needs result 0 and a non-empty epc, and the bytes
     * are then shown on the button in %02X form with a space after every fourth, so 12 bytes give
     * three groups of eight hex digits, each followed by a space. Otherwise a toast shows the
     * error text plus the code, and the button label is reset.
     */
    class ReadEpcTask implements Runnable {
        int mode = 0;

        @Override
        public void run() {
            IvrJackService.EpcTid epcTid = new IvrJackService.EpcTid();
            final int result = MainActivity.reader.readEpcTid(mode, epcTid);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result == 0 && epcTid.epc.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(AppConfig.getString(R.string.btn_uhf_readEPC));
                        sb.append("\n");
                        for (int i = 0; i < epcTid.epc.length; i++) {
                            sb.append(String.format("%02X", epcTid.epc[i]));
                            if ((i + 1) % 4 == 0) sb.append(" ");
                        }
                        readEpcButton.setText(sb.toString());
                    } else {
                        String text = AppConfig.getString(R.string.toast_error_readEPC) + result;
                        Toast.makeText(WriteEpcSerialActivity.this, text, Toast.LENGTH_SHORT).show();
                        readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readEPC));
                    }
                    readEpcButton.setEnabled(true);
                }
            });
        }
    }
}
