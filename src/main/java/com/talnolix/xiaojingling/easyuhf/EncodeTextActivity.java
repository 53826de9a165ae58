/*
 * Lets the user read a span of words from the EPC or USER bank of a UHF tag and show it as text,
 * or write typed text there. The click handlers readText and writeText check the fields, copy them
 * into a ReadTextTask or WriteTextTask, start that task on a new thread and then disable both
 * buttons. Each task calls readEpcTid, then selectTag, then the bank read or write, all on
 * MainActivity.reader. It posts its outcome back to the main looper, where the buttons are
 * re-enabled. Text goes to and from the tag as one 16-bit word per character, through textToHex
 * and hexToText.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.HexUtils;
import service.IvrJackService;

/**
 * Reads a range of a tag bank and shows it as text, or writes typed text into it, at four hex
 * digits per character. Both directions first fetch the tag's EPC and pass it to selectTag. The
 * bank is touched only if both of those steps return 0.
 */
public class EncodeTextActivity extends BaseActivity {

    /**
     * initViews sets these once, and getBank reads modeGroup's checked button on every click.
     */
    private RadioGroup modeGroup;
    /**
     * sendResultText holds the status or error of the last operation, sendLengthText a character
     * count, and readContentText the decoded text.
     */
    private TextView sendResultText, sendLengthText, readContentText;
    private EditText passwordEdit, offsetEdit, lengthEdit, dataEdit;
    private Button readButton, writeButton;

    /**
     * Starts this screen with no extras, since all inputs come from its own fields.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, EncodeTextActivity.class));
    }

    /**
     * Runs on a worker thread. Its fields are filled on the UI thread before start, and every exit
     * path posts setReadingState(true) to the main looper so the buttons come back.
     */
    class ReadTextTask implements Runnable {
        /**
         * The setters fill these on the UI thread before the thread starts, and run only reads
         * them, except epc and readData, which it sets from the reader's replies.
         */
        int accessPassword;
        short wordOffset;
        byte bank;
        byte wordLength;
        byte[] epc;
        byte[] readData;

        public void setAccessPassword(String text) {
            // 32-bit password, parsed as long so values with the top bit set fit
            accessPassword = (int) Long.parseLong(text, 16);
        }

        public void setWordOffset(String text) {
            // At most four hex digits pass validation; values above 7FFF are narrowed to the short
            // the reader sends as an unsigned word address.
            wordOffset = (short) Integer.parseInt(text, 16);
        }

        public void setBank(String text) {
            // getBank only ever returns "0" or "1", so bank is 0 for the EPC radio and 1 for USER.
            bank = (byte) Integer.parseInt(text, 16);
        }

        public void setWordLength(String text){
            // Decimal, as the help text says, cut to the low 8 bits, so 300 becomes 44.
            wordLength = (byte) Integer.parseInt(text);
        }

        @Override
        public void run() {
            // The same accessPassword is used to fetch the EPC here and to select the tag below.
            final IvrJackService.EpcTid pair = new IvrJackService.EpcTid();
            final int r = MainActivity.reader.readEpcTid(accessPassword, pair);
            // A zero status with an empty EPC also counts as a failure, since selectTag needs an
            // EPC to pass on.
            if (r != 0 || pair.epc.length <= 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        readContentText.setText("");
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), r));
                        setReadingState(true);
                    }
                });
                return;
            }
            epc = pair.epc;
            final int selectStatus = MainActivity.reader.selectTag(accessPassword, epc);
            if (selectStatus != 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        readContentText.setText("");
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), selectStatus));
                        setReadingState(true);
                    }
                });
                return;
            }

            final IvrJackService.Payload payload = new IvrJackService.Payload();
            // Asks for wordLength words from bank starting at wordOffset, and on success the bytes
            // are in payload.bytes.
            final int result = MainActivity.reader.transmitWithResult(bank, wordOffset, wordLength, payload);
            // All view updates go through this posted runnable because run executes off the main
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        readData = payload.bytes;
                        // Two bytes make one character: the bytes 00 48 00 69 give hex "00480069",
                        // shown as "Hi", with 2 on the length line and 4 as the byte count.
                        readContentText.setText(String.format(AppConfig.getString(R.string.text_uhf_encodeText_readContent),
                                hexToText(HexUtils.toHex(readData))));
                        sendLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_encodeText_dataLength),
                                readData.length / 2));
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_uhf_hf_receiveLength), readData.length));
                    } else {
                        readContentText.setText("");
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readTag), result));
                    }

                    setReadingState(true);
                }
            });
        }
    }


    class WriteTextTask implements Runnable {
        /**
         * These setters match ReadTextTask's, and data holds the text already encoded as bytes.
         */
        int accessPassword;
        short wordOffset;
        byte bank;
        byte[] data;
        byte[] epc;

        public void setAccessPassword(String text) {
            accessPassword = (int) Long.parseLong(text, 16);
        }

        public void setWordOffset(String text) {
            wordOffset = (short) Integer.parseInt(text, 16);
        }

        public void setBank(String text) {
            bank = (byte) Integer.parseInt(text, 16);
        }

        public void setData(String text) {
            // The input is textToHex output, so the hex string has a multiple of four digits and
            // data has an even byte count.
            data = HexUtils.parseHex(text);
        }

        @Override
        public void run() {
            final IvrJackService.EpcTid pair = new IvrJackService.EpcTid();
            final int r = MainActivity.reader.readEpcTid(accessPassword, pair);
            if (r != 0 || pair.epc.length <= 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), r));
                        setWritingState(true);
                    }
                });
                return;
            }
            epc = pair.epc;
            final int selectStatus = MainActivity.reader.selectTag(accessPassword, epc);
            if (selectStatus != 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), selectStatus));
                        setWritingState(true);
                    }
                });
                return;
            }

            // The word count is data.length / 2, one word per character: "Hi" encodes to 4 bytes,
            // so 2 words are written starting at wordOffset.
            final int result = MainActivity.reader.transmitWithBuffer(bank, wordOffset, (byte) (data.length / 2), data);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        sendResultText.setText(AppConfig.getString(R.string.text_success_write));
                    } else {
                        sendResultText.setText(String.format(AppConfig.getString(R.string.text_fail_write), result));
                    }

                    setWritingState(true);
                }
            });
        }
    }

    /**
     * Passing false shows the busy label and disables both buttons so no second task starts while
     * one runs; the task's posted runnable passes true.
     */
    private void setReadingState(boolean isEnabled) {
        readButton.setText(isEnabled ?
                AppConfig.getString(R.string.btn_uhf_encodeText_read) : AppConfig.getString(R.string.btn_uhf_readtag_reading));
        readButton.setEnabled(isEnabled);
        writeButton.setEnabled(isEnabled);
    }

    // Encodes each character as four hex digits.
    private String textToHex(String str){
        // A char is at most FFFF, so toHexString gives one to four digits and the substring pads
        // them on the left with zeros: 'A' (0x41) becomes "0041".
        String strHex = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            int chString = (int) ch;
            strHex = Integer.toHexString(chString);
            sb.append(String.format("%s",
                    "0000".substring(0, 4 - strHex.length()) + strHex));
        }
        return sb.toString();
    }

    /**
     * Mirror of setReadingState, but it relabels the write button.
     */
    private void setWritingState(boolean isEnabled) {
        writeButton.setText(isEnabled ?
                AppConfig.getString(R.string.btn_uhf_encodeText_write) : AppConfig.getString(R.string.btn_uhf_writetag_writing));
        writeButton.setEnabled(isEnabled);
        readButton.setEnabled(isEnabled);
    }

    // Decodes groups of four hex digits into characters, replacing control characters with '?'.
    private String hexToText(String str) {
        StringBuilder output = new StringBuilder();
        // Takes four characters at a time and parses each group as a 16-bit hex value, so "0041"
        // gives 'A'.
        for (int idx = 0; idx < str.length(); ) {
            int end = idx + 4;
            String num = str.substring(idx, end);
            char ch = (char) (short) Integer.parseInt(num, 16);
            output.append(ch);
            idx = end;
        }

        // \p{C} also matches format, private-use, unassigned and surrogate code points, so those
        // show as '?' too.
        return output.toString().replaceAll("\\p{C}", "?");
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private boolean isHexString(String text) {
        // The + needs at least one digit, so an empty field fails.
        return text.matches("[0-9a-fA-F]+");
    }

    private String getBank() {
        // Starts as "0", so with neither radio checked the EPC bank value is used.
        String type = "0";
        int radioButtonId = modeGroup.getCheckedRadioButtonId();
        switch (radioButtonId) {
            case R.id.radio_EPC: {
                type = "0";
                break;
            }
            case R.id.radio_USER: {
                type = "1";
                break;
            }
        }
        return type;
    }

    private void initViews() {
        showTitle(AppConfig.getString(R.string.title_encodeText));

        modeGroup = (RadioGroup) findViewById(R.id.radio_group);
        // USER is preselected, so a read or write goes to bank 1 unless the user picks EPC.
        modeGroup.check(R.id.radio_USER);

        passwordEdit = (EditText) findViewById(R.id.edit_password);
        offsetEdit = (EditText) findViewById(R.id.edit_offset);
        lengthEdit = (EditText) findViewById(R.id.edit_length);
        // The length field starts empty, so checkReadInput rejects a read until a length is typed.
        lengthEdit.setText("");
        dataEdit = (EditText) findViewById(R.id.text_data);

        sendResultText = (TextView) findViewById(R.id.text_sendResult);
        sendResultText.setText("");
        sendLengthText = (TextView) findViewById(R.id.text_sendLength);
        sendLengthText.setText("");
        readContentText = (TextView) findViewById(R.id.text_readContent);
        readContentText.setText("");
        readButton = (Button) findViewById(R.id.btn_readTag);
        writeButton = (Button) findViewById(R.id.btn_writeTag);

        // Fills the password from the key "defaultAccpwd" in the private "data" preferences, or
        // from eight zeros when the key is missing.
        SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
        passwordEdit.setText(preferences.getString("defaultAccpwd", "00000000"));
    }

    private boolean checkReadInput() {
        // The checks run in order, and only the first failure is shown as a toast.
        if (!isHexString(passwordEdit.getText().toString())) {
            showToast(AppConfig.getString(R.string.toast_error_accPwd));
            return false;
        } else if (!offsetEdit.getText().toString().matches("[0-9a-fA-F]{1,4}")) {
            showToast(AppConfig.getString(R.string.toast_error_offset));
            return false;
        } else if (!lengthEdit.getText().toString().matches("[0-9]{1,9}")) {
            showToast(AppConfig.getString(R.string.toast_error_length));
            return false;
        }

        return true;
    }

    private boolean checkWriteInput() {
        if (!isHexString(passwordEdit.getText().toString())) {
            showToast(AppConfig.getString(R.string.toast_error_accPwd));
            return false;
        } else if (!offsetEdit.getText().toString().matches("[0-9a-fA-F]{1,4}")) {
            showToast(AppConfig.getString(R.string.toast_error_offset));
            return false;
        } else if (dataEdit.getText().toString().length() == 0) {
            showToast(AppConfig.getString(R.string.toast_error_textNull));
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encode_text);
        initViews();
    }

    public void openHelp(View view) {
        String[] helpText = {
                AppConfig.getString(R.string.help_encodeText_first),
                AppConfig.getString(R.string.help_encodeText_second),
                AppConfig.getString(R.string.help_encodeText_third),
                AppConfig.getString(R.string.help_encodeText_forth),
                AppConfig.getString(R.string.help_encodeText_fifth)
        };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        // The items are plain lines with no click handler, and the empty positive-button listener
        // only lets the dialog close.
        builder.setItems(helpText, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void readText(View view) {
        if (checkReadInput()) {
            // Clears the old result before starting, so a stale message can't be taken for this
            // read's.
            readContentText.setText("");
            sendResultText.setText("");
            ReadTextTask readTextTask = new ReadTextTask();
            readTextTask.setAccessPassword(passwordEdit.getText().toString());
            readTextTask.setWordOffset(offsetEdit.getText().toString());
            readTextTask.setBank(getBank());
            readTextTask.setWordLength(lengthEdit.getText().toString());
            // The task posts its completion to this same main looper, so it cannot run before
            // setReadingState(false) below, even if the thread finishes at once.
            new Thread(readTextTask).start();
            setReadingState(false);
        }
    }

    public void writeText(View view) {
        if (checkWriteInput()) {
            sendResultText.setText("");
            WriteTextTask writeTextTask = new WriteTextTask();
            writeTextTask.setAccessPassword(passwordEdit.getText().toString());
            writeTextTask.setWordOffset(offsetEdit.getText().toString());
            writeTextTask.setBank(getBank());
            String data = dataEdit.getText().toString();
            writeTextTask.setData(textToHex(data));
            // The count of characters typed is also the count of words sent, since each character
            // is encoded as one word.
            sendLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_encodeText_dataLength), dataEdit.getText().toString().length()));
            new Thread(writeTextTask).start();
            setWritingState(false);
        }
    }

}
