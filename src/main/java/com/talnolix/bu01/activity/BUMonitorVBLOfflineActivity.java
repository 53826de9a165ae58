/*
 * Drives a single offline check of a UHF tag and shows whether the product is authentic, locked,
 * unlocked or tampered. A button click starts an IdentifyTask, which chains reader callbacks in
 * order: inventory, check the EPC prefix, select the tag, read the user word, then read the tamper
 * word. Some combinations then need a new tamper value written. That write runs through RetryTask
 * on the main-thread Handler, is read back to confirm it, and is tried up to three times. The
 * activity-level identifying flag and the task's retryCount are the shared state, and every exit
 * path ends in finishIdentify.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.comm.Session;
import app.bluetooth.protocol.Reading;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

/**
 * The screen holds one button and four result views. Each click builds a new IdentifyTask, so
 * per-run state lives in the task and only the identifying flag lives on the activity.
 */
public class BUMonitorVBLOfflineActivity extends BUBaseActivity {
    /**
     * An EPC whose hex text starts with this prefix is checked further. Any other EPC is reported
     * as FAKE without being read.
     */
    private static final String VBL_USERMEMORY_HEADER = "6688";
    /**
     * The user word must end in one of these two values. Any other value stops the run as invalid
     * data.
     */
    private static final String VBL_USERMEMORY_UNLOCKED = "B000";
    private static final String VBL_USERMEMORY_LOCKED = "B0FF";

    /**
     * Tamper words are compared as exact four-character hex strings.
     */
    private static final String VBL_TAMPER_N0 = "0000";
    private static final String VBL_TAMPER_YES = "0001";
    private static final String VBL_TAMPER_TRIES = "0002";

    private Handler handler;

    private Button monitorButton;
    private TextView epcText, tamperText;
    private ImageView resultImage;
    private TextView resultText;

    private boolean identifying;

    /**
     * The five outcomes that showTagState can display.
     */
    enum LockState {
        FAKE,
        UNLOCKED,
        LOCKED,
        TAMPERED,
        TAMPERED_TRIES
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Only the monitor button starts a run. The button is disabled and relabelled first, so it
        // cannot be clicked again until finishIdentify re-enables it.
        int id = v.getId();
        if (id == R.id.btn_monitor) {
            setButtonEnabled(false);
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
            new IdentifyTask().startIdentify();
        }
    }


    /**
     * 启动Activity
     *
     * @param context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BUMonitorVBLOfflineActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_tag_offline);

        initViews();
        // The Handler is bound to the main looper, so retries posted through scheduleRetry run on
        // the UI thread.
        handler = new Handler(getMainLooper());
    }

    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_monitorTagVBLOffline));

        findViewById(R.id.topLine).setVisibility(View.VISIBLE);
        monitorButton = (Button) findViewById(R.id.btn_monitor);
        monitorButton.setOnClickListener(this);

        epcText = (TextView) findViewById(R.id.tv_epc);
        tamperText = (TextView) findViewById(R.id.tv_tamper);
        resultImage = (ImageView) findViewById(R.id.iv_result);
        resultText = (TextView) findViewById(R.id.tv_result);
    }

    private void setButtonEnabled(boolean value) {
        monitorButton.setEnabled(value);
    }

    class IdentifyTask {
        /**
         * readOffset, wordCount, memoryBank and startWord are passed unchanged to readWithLed for
         * the first memory read. wordCount is also reused for the tamper read, write and verify.
         */
        short readOffset = 5;//读取Memroy的偏移量
        short wordCount = 1;//读取Memroy的长度 , word数量

        byte memoryBank = (byte) 1;//Tag Memroy Bank编号
        byte startWord = (byte) 0;//Tag Memroy 起始地址

        /**
         * The same pointer is used for reading, writing and verifying the tamper word, so the
         * verify step rereads exactly what was written.
         */
        short writePointer = (short) 8;//重写Tamper 偏移量
        /**
         * clearDisplay sets this to zero at the start of each run, and scheduleRetry increments it
         * once for each write attempt.
         */
        int retryCount = 0;//重试次数 , 默认3次


        final void showToast(String message) {
            Toast.makeText(BUMonitorVBLOfflineActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Sets the EPC text, makes the result image visible and chooses an icon, message and
         * colour. FAKE, TAMPERED and TAMPERED_TRIES are red, LOCKED is green and UNLOCKED uses the
         * normal text colour.
         */
        private void showTagState(String epc, LockState lockState) {
            epcText.setText(String.format("EPC: %s", epc));
            resultImage.setVisibility(View.VISIBLE);

            // Every LockState constant has a case, so each call updates both the image and the
            // text.
            switch (lockState) {
                case FAKE:
                    resultImage.setImageResource(R.drawable.ic_check_fake);
                    resultText.setText("PRODUCT NOT AUTHENTICATED");
                    resultText.setTextColor(ContextCompat.getColor(BUMonitorVBLOfflineActivity.this, R.color.red));
                    break;
                case UNLOCKED:
                    resultImage.setImageResource(R.drawable.ic_check_unlocked);
                    resultText.setText("PRODUCT IS UNLOCKED");
                    resultText.setTextColor(ContextCompat.getColor(BUMonitorVBLOfflineActivity.this, R.color.textColor));
                    break;
                case LOCKED:
                    resultImage.setImageResource(R.drawable.ic_check_locked);
                    resultText.setText("PRODUCT IS LOCKED");
                    resultText.setTextColor(ContextCompat.getColor(BUMonitorVBLOfflineActivity.this, R.color.green));
                    break;
                case TAMPERED:
                    resultImage.setImageResource(R.drawable.ic_check_tampered);
                    resultText.setText("PRODUCT IS TAMPERED");
                    resultText.setTextColor(ContextCompat.getColor(BUMonitorVBLOfflineActivity.this, R.color.red));
                    break;
                case TAMPERED_TRIES:
                    resultImage.setImageResource(R.drawable.ic_check_tampered_tries);
                    resultText.setText("PRODUCT IS TAMPERED-TRIES");
                    resultText.setTextColor(ContextCompat.getColor(BUMonitorVBLOfflineActivity.this, R.color.red));
                    break;
            }
        }

        /**
         * 显示Tamper Bit 确认信息
         *
         * @param userMemory
         * @param data
         */
        private void showTamper(String userMemory, String data) {
            // When the user word was invalid, data is passed as an empty string, so only the raw
            // user word appears.
            tamperText.setText(String.format("Tamper: %s  TamperBit: %s", userMemory, data));
        }

        /**
         * 重试
         *
         * @param epc      - EPC
         * @param code     - TamperBit code to write
         * @param code2    - EPC hex text to show
         * @param lockState
         */
        final void scheduleRetry(byte[] epc, String code, String code2,
                                 LockState lockState) {
            // The first write is itself scheduled here, so retryCount caps the total number of
            // writes. Trace: 0→1 gives the first write, a failure takes 1→2 for the second, 2→3
            // for the third, and a third failure finds 3 and ends the run. At that point no result
            // state is shown.
            if (retryCount >= 3) {
                finishIdentify();
                return;
            }
            // The write runs 200 ms later on the main looper, not directly inside the reader
            // callback.
            retryCount++;

            // schedule to retry by a UI clock
            handler.postDelayed(new RetryTask(this, code, code2, lockState, epc), 200);
        }

        final void finishIdentify() {
            // Restores the button and clears identifying so that a later click can start a new
            // run.
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
            setButtonEnabled(true);
            identifying = false;
        }

        /**
         * Clears the previous result and resets retryCount, so each run gets its own three write
         * attempts.
         */
        private void clearDisplay() {
            epcText.setText("");
            tamperText.setText("");
            resultImage.setVisibility(View.INVISIBLE);
            resultText.setText("");
            retryCount = 0;
        }

        public void startIdentify() {
            // identifying belongs to the activity, not the task. It is therefore the guard that
            // stops a second IdentifyTask from overlapping a run that is still active.
            if (identifying) {
                return;
            }
            identifying = true;
            clearDisplay();
            // The rest of the run continues in TagListCallback once the inventory returns.
            reader.inventory(new TagListCallback(this));
        }

        /**
         * Holds the task so that every nested callback can report errors and end the run through
         * it.
         */
        class TagListCallback implements Session.InventoryListener {

            final IdentifyTask identifyTask;

            TagListCallback(IdentifyTask identifyTask) {
                this.identifyTask = identifyTask;
            }

            @Override
            public void onRecords(int error, List<Reading> readings) {
                // A non-zero error is appended to the toast text and ends the run before the
                // readings are examined.
                if (error != 0) {
                    identifyTask
                            .showToast(AppConfig.getString(R.string.toast_error_readEPC) + error);
                    identifyTask.finishIdentify();
                    return;
                }
                // With no tag in range there is nothing to check, so the run ends with a toast.
                if (readings.size() <= 0) {
                    identifyTask
                            .showToast(AppConfig.getString(R.string.toast_error_notag));
                    identifyTask.finishIdentify();
                    return;
                }
                // Only the first reading is checked, even if the inventory returned several tags.
                byte[] epc = readings.get(0).getData();
                String epcString = HexUtils.toHex(epc);

                StringBuilder sb = new StringBuilder();
                // Builds the display form with a space after every fourth byte, trailing one
                // included. Example: for 12 bytes 66 88 01 02 03 04 05 06 07 08 09 0A, i hits 4, 8
                // and 12, giving "66880102 03040506 0708090A ".
                for (int i = 0; i < epc.length; ) {
                    sb.append(String.format("%02X", epc[i]));
                    i++;
                    if (i % 4 == 0) {
                        sb.append(" ");
                    }
                }
                final String epcHex = sb.toString();

                // check EPC header
                if (epcString.startsWith(VBL_USERMEMORY_HEADER)) {
                    // The tag is selected by its EPC before any memory access. AccessCallback
                    // carries both the raw EPC, used for reads and writes, and the spaced text,
                    // used for display.
                    reader.select(new AccessCallback(this, epc, epcHex), epc);
                } else {// fake
                    // A failed prefix check is final: no memory is read and the run ends at once.
                    identifyTask.showTagState(epcHex, LockState.FAKE);
                    identifyTask.finishIdentify();
                }
            }

            /**
             * Runs after the select and starts the first memory read through readWithLed.
             */
            class AccessCallback implements Session.SelectListener {
                final TagListCallback tagListCallback;
                final byte[] epc;
                final String epcHex;

                AccessCallback(TagListCallback tagListCallback,
                               byte[] epc,
                               String epcHex) {
                    this.tagListCallback = tagListCallback;
                    this.epc = epc;
                    this.epcHex = epcHex;
                }

                @Override
                public void onSelect(int error) {
                    // A select error ends the run. Otherwise the task's read parameters go to
                    // readWithLed, and ReadBankCallback receives the result.
                    if (error != 0) {
                        tagListCallback.identifyTask
                                .showToast(AppConfig.getString(R.string.toast_error_identify)
                                        + error);
                        tagListCallback.identifyTask.finishIdentify();
                        return;
                    }
                    // begin to read memory bank
                    reader.readWithLed(
                            new ReadBankCallback(this),
                            new byte[4],                //password
                            epc,                        //epc
                            (byte) 0,
                            tagListCallback.identifyTask.readOffset,
                            tagListCallback.identifyTask.wordCount,
                            tagListCallback.identifyTask.memoryBank,
                            tagListCallback.identifyTask.startWord
                    );
                }

                /**
                 * Checks the user word read after the select and decides whether the tamper word
                 * is worth reading.
                 */
                class ReadBankCallback implements Session.DataListener {
                    final AccessCallback accessCallback;

                    ReadBankCallback(AccessCallback accessCallback) {
                        this.accessCallback = accessCallback;
                    }

                    @Override
                    public void onData(int error, byte[] data) {
                        if (error != 0) {
                            tagListCallback.identifyTask
                                    .showToast(AppConfig.getString(R.string.toast_error_identify)
                                            + error);
                            accessCallback.tagListCallback.identifyTask.finishIdentify();
                            return;
                        }
                        // Only the last four hex characters are kept. Example: bytes 12 34 B0 00
                        // give "1234B000", trimmed to "B000". Shorter results are kept whole.
                        String userMemory = HexUtils.toHex(data);
                        if (userMemory.length() > 4) {
                            userMemory = userMemory.substring(userMemory.length() - 4);
                        }
                        // endsWith is case-sensitive, so the match depends on toHex producing the
                        // same letter case as the constants.
                        if (userMemory.endsWith(VBL_USERMEMORY_UNLOCKED)
                                || userMemory.endsWith(VBL_USERMEMORY_LOCKED)) {

                            // read the tamper bit
                            reader.read(
                                    new LockCheckCallback(this, userMemory),
                                    new byte[4],                // password
                                    epc,                // epc
                                    (byte) 1,
                                    accessCallback.tagListCallback.identifyTask.writePointer,
                                    accessCallback.tagListCallback.identifyTask.wordCount
                            );
                        } else {
                            // Any other user word is shown raw with an empty tamper bit, and the
                            // run ends with an invalid-data toast.
                            accessCallback.tagListCallback.identifyTask
                                    .showToast(AppConfig.getString(R.string.toast_error_invalidData));
                            accessCallback.tagListCallback.identifyTask.showTamper(userMemory, "");
                            accessCallback.tagListCallback.identifyTask.finishIdentify();
                        }

                    }

                    /**
                     * bankHex keeps the trimmed user word, so the tamper decision can branch on it
                     * after the second read.
                     */
                    class LockCheckCallback implements Session.ReadListener {
                        final ReadBankCallback readBankCallback;
                        final String bankHex;

                        LockCheckCallback(ReadBankCallback readBankCallback, String bankHex) {
                            this.readBankCallback = readBankCallback;
                            this.bankHex = bankHex;
                        }

                        @Override
                        public void onBlock(int error, byte[] data) {
                            if (error != 0) {
                                readBankCallback.accessCallback.tagListCallback.identifyTask
                                        .showToast(AppConfig.getString(R.string.toast_error_identify)
                                                + error);
                                readBankCallback.accessCallback.tagListCallback.identifyTask.finishIdentify();
                                return;
                            }
                            // The tamper word is shown next to the user word before any decision
                            // is made, including on the invalid paths.
                            String tamperBit = HexUtils.toHex(data);
                            accessCallback.tagListCallback.identifyTask.showTamper(bankHex,
                                    tamperBit);
                            // For user word B000: tamper 0000 writes 0001 and reports LOCKED, 0001
                            // reports LOCKED, and 0002 reports TAMPERED_TRIES. Any other value is
                            // rejected as invalid.
                            if (bankHex.endsWith(VBL_USERMEMORY_UNLOCKED)) {
                                if (TextUtils.equals(VBL_TAMPER_N0, tamperBit)) {
                                    // write 0001 as tamper bit, then report locked
                                    accessCallback.tagListCallback.identifyTask.scheduleRetry(
                                            accessCallback.epc,
                                            VBL_TAMPER_YES, accessCallback.epcHex,
                                            LockState.LOCKED);
                                } else if (TextUtils.equals(VBL_TAMPER_YES, tamperBit)) {
                                    // Nothing needs writing here, so the result is shown and the
                                    // run ends straight away.
                                    accessCallback.tagListCallback.identifyTask.showTagState(
                                            accessCallback.epcHex,
                                            LockState.LOCKED);
                                    accessCallback.tagListCallback.identifyTask.finishIdentify();
                                } else if (TextUtils.equals(VBL_TAMPER_TRIES, tamperBit)) {
                                    // With 0002 already present, nothing is written.
                                    accessCallback.tagListCallback.identifyTask.showTagState(
                                            accessCallback.epcHex,
                                            LockState.TAMPERED_TRIES);
                                    accessCallback.tagListCallback.identifyTask.finishIdentify();
                                } else {// invalid tamper bit
                                    // An unknown tamper word ends the run with a toast and no
                                    // result state.
                                    accessCallback.tagListCallback.identifyTask
                                            .showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                    accessCallback.tagListCallback.identifyTask.finishIdentify();
                                }
                            } else {
                                // For user word B0FF: tamper 0000 reports UNLOCKED, 0001 writes
                                // 0002 and reports TAMPERED, and 0002 reports TAMPERED. Any other
                                // value is rejected as invalid.
                                if (TextUtils.equals(VBL_TAMPER_N0, tamperBit)) {
                                    accessCallback.tagListCallback.identifyTask.showTagState(
                                            accessCallback.epcHex,
                                            LockState.UNLOCKED);
                                    accessCallback.tagListCallback.identifyTask.finishIdentify();
                                } else if (TextUtils.equals(VBL_TAMPER_YES, tamperBit)) {
                                    // write 0002 as tamper bit, then report tampered
                                    accessCallback.tagListCallback.identifyTask.scheduleRetry(
                                            accessCallback.epc,
                                            VBL_TAMPER_TRIES, accessCallback.epcHex, LockState.TAMPERED);
                                } else if (TextUtils.equals(VBL_TAMPER_TRIES, tamperBit)) {
                                    // With 0002 already written, TAMPERED is shown without another
                                    // write.
                                    accessCallback.tagListCallback.identifyTask.showTagState(
                                            accessCallback.epcHex,
                                            LockState.TAMPERED);
                                    accessCallback.tagListCallback.identifyTask.finishIdentify();
                                } else {// invalid tamper bit
                                    // This mirrors the B000 branch: an unrecognised tamper word
                                    // shows no state.
                                    accessCallback.tagListCallback.identifyTask
                                            .showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                    accessCallback.tagListCallback.identifyTask.finishIdentify();
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * One write attempt. It stores the hex value to write, the display EPC and the state to
         * show if the readback matches. scheduleRetry builds a new instance for each attempt.
         */
        class RetryTask implements Runnable {
            final IdentifyTask identifyTask;
            final String expectedHex;
            final String epcHex;
            final LockState state;
            final byte[] epc;

            RetryTask(IdentifyTask identifyTask,
                      String expectedHex,
                      String epcHex,
                      LockState state,
                      byte[] epc) {
                this.identifyTask = identifyTask;
                this.expectedHex = expectedHex;
                this.epcHex = epcHex;
                this.state = state;
                this.epc = epc;
            }

            @Override
            public void run() {
                // Turns the hex text back into bytes, so "0001" becomes the two bytes 00 01,
                // filling the one word at writePointer.
                byte[] expectedBuf = HexUtils.parseHex(expectedHex);
                // start writing tamper bit
                reader.write(
                        new WriteCallback(this),
                        new byte[4],                    //password
                        epc,                            //epc
                        (byte) 1,
                        identifyTask.writePointer,
                        identifyTask.wordCount,
                        expectedBuf
                );
            }

            /**
             * Handles the write result by either verifying the value or scheduling another
             * attempt.
             */
            class WriteCallback implements Session.WriteListener {
                final RetryTask retryTask;

                WriteCallback(RetryTask retryTask) {
                    this.retryTask = retryTask;
                }

                @Override
                public void onWrite(int writeError) {
                    // A successful write is still not trusted until it is read back. The verify
                    // read uses the same pointer and word count.
                    if (writeError == 0) {
                        // begin to verify write OK
                        reader.read(
                                new VerifyWriteCallback(this),
                                new byte[4],            //password
                                epc,            //epc
                                (byte) 1,
                                identifyTask.writePointer,
                                identifyTask.wordCount
                        );
                    } else {
                        // The toast appears only when retryCount has reached 3. At that point the
                        // scheduleRetry call below ends the run instead of retrying, so the user
                        // sees one message for the final failure.
                        if (identifyTask.retryCount >= 3) {
                            identifyTask.showToast(
                                    AppConfig.getString(R.string.toast_ble_writeFail)
                                            + writeError);
                        }
                        identifyTask
                                .scheduleRetry(epc, expectedHex, epcHex,
                                        state);
                    }
                }

                /**
                 * Compares the stored tamper word with the value that was written.
                 */
                class VerifyWriteCallback implements Session.ReadListener {
                    final WriteCallback writeCallback;

                    VerifyWriteCallback(WriteCallback writeCallback) {
                        this.writeCallback = writeCallback;
                    }

                    @Override
                    public void onBlock(int verifyError, byte[] data) {
                        if (verifyError == 0) {
                            String tamperBit = HexUtils.toHex(data);
                            // A result is shown only when the readback equals the expected hex
                            // exactly. Otherwise the attempt counts as failed.
                            if (TextUtils.equals(expectedHex, tamperBit)) {
                                writeCallback.retryTask.identifyTask.showTagState(
                                        writeCallback.retryTask.epcHex, writeCallback.retryTask.state);
                                writeCallback.retryTask.identifyTask.finishIdentify();
                            } else {
                                // write fail, retry
                                if (identifyTask.retryCount >= 3) {
                                    // A mismatch has no reader error code, so a fixed number is
                                    // appended to the write-fail text instead.
                                    identifyTask.showToast(
                                            AppConfig.getString(R.string.toast_ble_writeFail)
                                                    + (-204));
                                }
                                writeCallback.retryTask.identifyTask.
                                        scheduleRetry(epc, expectedHex, epcHex,
                                                state);
                            }
                        } else {
                            // A failed verify read is handled like a failed write. It uses another
                            // attempt, and the read-fail toast appears only on the last one.
                            if (identifyTask.retryCount >= 3) {
                                identifyTask.showToast(
                                        AppConfig.getString(R.string.toast_ble_readFail)
                                                + verifyError);
                            }
                            writeCallback.retryTask.identifyTask.
                                    scheduleRetry(epc, expectedHex, epcHex, state);
                        }
                    }
                }
            }

        }
    }

    /**
     * Adds the monitor button to whatever the base class enables.
     */
    @Override
    protected void enableControls() {
        super.enableControls();
        monitorButton.setEnabled(true);
    }

    /**
     * Adds the monitor button to whatever the base class disables.
     */
    @Override
    protected void disableControls() {
        super.disableControls();
        monitorButton.setEnabled(false);
    }
}
