/*
 * Lets the user write a new EPC to one UHF tag and read back the current one. The EPC is typed as
 * four-hex-digit groups: six groups for type "12" and eight for type "16", where the type is the
 * EPC length in bytes passed in the starting intent. onCreate reads the extras before initViews,
 * because the layout and the prefilled fields depend on type. A write first reads the tag's EPC,
 * requires its length to match the type, selects the tag with that EPC and only then sends the new
 * words. Reads and writes run on background threads and post their results to the main thread,
 * with both buttons disabled in the meantime.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import service.IvrJackService;
import app.util.AppConfig;
import app.util.HexUtils;

public class WriteEpcSingleActivity extends BaseActivity {
    /**
     * The field initializer runs at construction, so AppConfig must already resolve strings by
     * then; the value is shown as the unit after "0" when a read fails.
     */
    private String byteUnit = AppConfig.getString(R.string.text_byte);

    /**
     * Layouts for the fourth and eighth groups, bound and hidden only for type "12".
     */
    private LinearLayout layoutForthEpc;
    private LinearLayout layoutEighthEpc;

    private TextView typeText;
    private TextView firstGroupText;
    private TextView secondGroupText;

    private EditText epcFirst;
    private EditText epcSecond;
    private EditText epcThird;
    private EditText epcForth;
    private EditText epcFifth;
    private EditText epcSixth;
    private EditText epcSeventh;
    private EditText epcEighth;

    private TextView writeResult;
    private Button writeButton;
    private Button readButton;
    private TextView readResult;
    private TextView readLength;

    /**
     * Both come from the intent; type is compared as the string "12" or "16" and is also parsed as
     * a byte count.
     */
    private String epc;
    private String type;

    /**
     * Joins the groups for the current type into sb in upper case, so six groups give 24 hex
     * characters (12 bytes). Returns the count unchanged on success, or one more when any group is
     * not four hex digits, after showing the error toast. The caller treats any non-zero return as
     * a stop. For type "12" the fourth and eighth fields are left out because they are hidden.
     */
    private int appendEpc(StringBuilder sb, int epcParsedLength) {
        if (TextUtils.equals(type, "12")) {
            String[] splits = {
                    epcFirst.getText().toString(),
                    epcSecond.getText().toString(),
                    epcThird.getText().toString(),
                    epcFifth.getText().toString(),
                    epcSixth.getText().toString(),
                    epcSeventh.getText().toString(),
            };
            if (isHexGroups(splits)) {
                sb.append(splits[0].toUpperCase()).append(splits[1].toUpperCase())
                        .append(splits[2].toUpperCase()).append(splits[3].toUpperCase())
                        .append(splits[4].toUpperCase()).append(splits[5].toUpperCase());

                return epcParsedLength;
            }
        } else {
            String[] splits = {
                    epcFirst.getText().toString(),
                    epcSecond.getText().toString(),
                    epcThird.getText().toString(),
                    epcForth.getText().toString(),
                    epcFifth.getText().toString(),
                    epcSixth.getText().toString(),
                    epcSeventh.getText().toString(),
                    epcEighth.getText().toString(),
            };
            if (isHexGroups(splits)) {
                sb.append(splits[0].toUpperCase()).append(splits[1].toUpperCase())
                        .append(splits[2].toUpperCase()).append(splits[3].toUpperCase())
                        .append(splits[4].toUpperCase()).append(splits[5].toUpperCase())
                        .append(splits[6].toUpperCase()).append(splits[7].toUpperCase());
                return epcParsedLength;
            }
        }

        Toast.makeText(WriteEpcSingleActivity.this, AppConfig.getString(R.string.toast_error_initialEPC), Toast.LENGTH_SHORT).show();

        return epcParsedLength + 1;
    }

    /**
     * Starts this screen. The epc may contain spaces, which fillEpcFields removes, and type
     * selects the 6-group or 8-group layout.
     */
    public static void start(Context context, String epc, String type) {
        Intent starter = new Intent(context, WriteEpcSingleActivity.class);
        starter.putExtra("epc", epc);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    /**
     * Requires every string to be exactly four hex characters of either case, so "12G4", "123" or
     * an empty field fails; the first failing group ends the loop.
     */
    private boolean isHexGroups(String[] strings) {
        boolean isHexGroup = false;
        for (String str : strings) {
            if (!str.matches("[0-9a-fA-F]{4}")) {
                return isHexGroup;
            }
        }
        isHexGroup = true;
        return isHexGroup;
    }

    /**
     * Only reads the intent extras; views are bound in initViews.
     */
    private void readExtras() {
        Intent intent = getIntent();
        epc = intent.getStringExtra("epc");
        type = intent.getStringExtra("type");
    }

    /**
     * Strips spaces and cuts the EPC into 4-character groups from the left. Type "12" fills groups
     * 1–3 and 5–7 from the first 24 characters; any other type fills all eight groups from 32. The
     * EPC must be at least that long after stripping, otherwise substring throws. With no EPC the
     * fields keep their defaults.
     */
    private void fillEpcFields() {
        if (!TextUtils.isEmpty(epc)) {
            epc = epc.replaceAll(" ", "");

            epcFirst.setText(epc.substring(0, 4));
            epcSecond.setText(epc.substring(4, 8));
            epcThird.setText(epc.substring(8, 12));

            if (TextUtils.equals(type, "12")) {
                epcFifth.setText(epc.substring(12, 16));
                epcSixth.setText(epc.substring(16, 20));
                epcSeventh.setText(epc.substring(20, 24));
            } else {
                epcForth.setText(epc.substring(12, 16));
                epcFifth.setText(epc.substring(16, 20));
                epcSixth.setText(epc.substring(20, 24));
                epcSeventh.setText(epc.substring(24, 28));
                epcEighth.setText(epc.substring(28, 32));
            }
        }

    }

    /**
     * Binds views after readExtras has set type. The fourth and eighth fields are bound only for
     * "16", so the type "12" branch of appendEpc never touches them.
     */
    private void initViews() {
        showTitle(AppConfig.getString(R.string.title_writeEPC));

        typeText = findViewById(R.id.text_type);
        writeButton = findViewById(R.id.btn_writeEpc_single);
        writeButton.setOnClickListener(this);
        readButton = findViewById(R.id.btn_readEpc_single);
        readButton.setOnClickListener(this);

        epcFirst = findViewById(R.id.edit_epcFirst);
        epcSecond = findViewById(R.id.edit_epcSecond);
        epcThird = findViewById(R.id.edit_epcThird);
        epcFifth = findViewById(R.id.edit_epcFifth);
        epcSixth = findViewById(R.id.edit_epcSixth);
        epcSeventh = findViewById(R.id.edit_epcSeventh);

        writeResult = findViewById(R.id.text_writeEpcResult);
        writeResult.setText("");
        readResult = findViewById(R.id.text_readEpcResult);
        readResult.setText("");
        readLength = findViewById(R.id.text_readEpcLength);
        readLength.setText("");

        // A 12-byte EPC uses six groups: the fourth and eighth are hidden
        if (TextUtils.equals(type, "12")) {
            typeText.setText(AppConfig.getString(R.string.text_uhf_setepc_title));
            layoutForthEpc = findViewById(R.id.layout_forthEpc);
            layoutEighthEpc = findViewById(R.id.layout_eighthEpc);

            layoutForthEpc.setVisibility(View.GONE);
            layoutEighthEpc.setVisibility(View.GONE);

            // Default last group. fillEpcFields overwrites it when an EPC was passed in.
            epcSeventh.setText("0001");

            firstGroupText = findViewById(R.id.text_firstGroup);
            secondGroupText = findViewById(R.id.text_secondGroup);

            firstGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_first_12));
            secondGroupText.setText(AppConfig.getString(R.string.text_uhf_setepc_second_12));
        } else if (TextUtils.equals(type, "16")) {
            epcForth = findViewById(R.id.edit_epcForth);
            epcEighth = findViewById(R.id.edit_epcEighth);
        }

        fillEpcFields();
    }

    @Override
    public void onClick(View v) {
        // Calling super.onClick first keeps the inherited back button working.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_writeEpc_single:
                StringBuilder sb = new StringBuilder();
                int epcParsedLength = 0;
                // The count starts at 0, so any non-zero return means the input was rejected and
                // the toast has already been shown.
                if ((epcParsedLength = appendEpc(sb, epcParsedLength)) != 0)
                    return;

                writeResult.setText("");
                writeButton.setText(AppConfig.getString(R.string.btn_uhf_writingEPC));
                // Both buttons stay disabled until WriteEpcTask posts its result, so a second read
                // or write cannot overlap this one.
                writeButton.setEnabled(false);
                readButton.setEnabled(false);

                WriteEpcTask task = new WriteEpcTask();
                // The joined hex string becomes the byte payload; 24 hex characters give 12 bytes.
                task.epcBytes = HexUtils.parseHex(sb.toString());
                new Thread(task).start();
                break;
            case R.id.btn_readEpc_single:
                readResult.setText("");
                readLength.setText("");
                writeButton.setEnabled(false);
                readButton.setText(AppConfig.getString(R.string.btn_uhf_readingEPC));
                readButton.setEnabled(false);

                // ReadEpcTask re-enables both buttons when it posts back.
                new Thread(new WriteEpcSingleActivity.ReadEpcTask()).start();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call goes through BaseActivity's override, which places the layout inside the base
        // frame.
        setContentView(R.layout.activity_writeepc_single);
        readExtras();
        initViews();
    }

    // Reads the tag's current EPC, checks its length and selects the tag before writing
    class WriteEpcTask implements Runnable {
        /**
         * Set by onClick before the thread starts.
         */
        byte[] epcBytes;
        /**
         * Tag index passed to readEpcTid and selectTag; it stays 0 here.
         */
        int index = 0;
        int wordCount = 0;

        WriteEpcTask() {
            try {
                // Each word is two bytes, so type "12" gives 6 words and "16" gives 8. A type that
                // does not parse logs the exception and leaves 0.
                wordCount = Integer.valueOf(WriteEpcSingleActivity.this.type) / 2;
            } catch (Exception e) {
                e.printStackTrace();
                wordCount = 0;
            }
        }

        @Override
        public void run() {
            final IvrJackService.EpcTid pair = new IvrJackService.EpcTid();
            // Runs on the worker thread; a result of 0 means the read succeeded and pair.epc holds
            // the tag's current EPC.
            final int nread = MainActivity.reader.readEpcTid(index, pair);
            // The tag's current EPC, when it has the screen's length, is passed here and the status
            // is treated as the select result. Only zero lets the write go ahead.
            final int selectRet = nread == 0 && pair.epc.length == Integer.valueOf(type)
                    ? MainActivity.reader.selectTag(index, pair.epc) : -1;
            // The write is attempted only after a zero select status; otherwise ret is -1 and the
            // UI shows the select error instead. The word count and the new EPC bytes are passed
            // along with the fixed arguments.
            final int ret = selectRet == 0 ? MainActivity.reader.transmitWithBuffer((byte) 0,
                    (short) 2, (byte) wordCount, epcBytes) : -1;
            // Views may only be touched on the main thread, so all result handling is posted to
            // its Looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The checks run in order: a failed read or an empty EPC first (showing
                    // nread), then a wrong length, then the select and write results. For example,
                    // a 16-byte tag on a type "12" screen reads fine but fails the length check.
                    if (nread != 0 || pair.epc.length <= 0) {
                        writeResult.setText(String.format("%s%s",
                                AppConfig.getString(R.string.toast_error_notag), nread));
                    } else if (pair.epc.length != Integer.valueOf(type)) {
                        // This branch re-enables the buttons inside its own posted runnable and
                        // returns before the shared reset lines below.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                writeResult.setText(String.format(
                                        AppConfig.getString(R.string.text_invalidLength), type));
                                readButton.setEnabled(true);
                                writeButton.setText(AppConfig.getString(R.string.btn_uhf_writeEPC));
                                writeButton.setEnabled(true);
                            }
                        });
                        return;
                    } else {
                        // The result text is set in further posted runnables, which run after the
                        // button reset at the end of this runnable.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (selectRet == 0) {
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A ret of 0 means the write succeeded; any other
                                            // value is shown in the failure message.
                                            if (ret == 0) {
                                                writeResult.setText(AppConfig.getString(
                                                        R.string.text_success_writeEPC));
                                            } else {
                                                writeResult.setText(String.format(AppConfig.getString(
                                                        R.string.text_fail_writeEPC), ret));
                                            }
                                        }
                                    });
                                } else {
                                    writeResult.setText(String.format("%s%s",
                                            AppConfig.getString(R.string.toast_error_select), selectRet));
                                }
                            }
                        });
                    }

                    // Reached by the no-tag branch and by the select-and-write branch.
                    readButton.setEnabled(true);
                    writeButton.setText(AppConfig.getString(R.string.btn_uhf_writeEPC));
                    writeButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Reads the EPC of the tag at index 0 on a worker thread, then shows it as hex together with
     * its byte count.
     */
    class ReadEpcTask implements Runnable {
        int index = 0;

        @Override
        public void run() {
            final IvrJackService.EpcTid pair = new IvrJackService.EpcTid();
            final int ret = MainActivity.reader.readEpcTid(index, pair);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ret == 0 && pair.epc.length > 0) {
                        StringBuilder builder = new StringBuilder();
                        // Each byte becomes two upper-case hex digits, and a space follows every
                        // fourth byte, so a 12-byte EPC shows as three 8-digit groups, each
                        // followed by a space.
                        for (int i = 0; i < pair.epc.length; i++) {
                            builder.append(String.format("%02X",
                                    pair.epc[i]));
                            if ((i + 1) % 4 == 0) {
                                builder.append(" ");
                            }
                        }
                        readResult.setText(builder.toString());
                        readLength.setText(String.format(AppConfig.getString(R.string.text_epcLength),
                                pair.epc.length));
                    } else {
                        // On failure, shows the read status and a length of zero bytes.
                        readResult.setText(String.format(
                                AppConfig.getString(R.string.text_fail_readEPC), ret));
                        readLength.setText(String.format("0%s", byteUnit));
                    }
                    // Restores both buttons after either outcome.
                    readButton.setText(AppConfig.getString(R.string.btn_uhf_readEPC));
                    readButton.setEnabled(true);
                    writeButton.setEnabled(true);
                }
            });
        }
    }
}
