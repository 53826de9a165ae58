/*
 * Checks a scanned UHF tag and shows a verdict. A tap on the monitor button takes the first tag
 * from an inventory. Only tags whose EPC hex starts with 6688 go further: the tag is selected, a
 * four-digit lock code is read, then the word at pointer 8, and the pair is mapped to a TagStatus.
 * Each step is a nested listener that starts the next reader call. The activity's scanning flag
 * and button are shared with a new TagOperator per tap, and every ending path must call
 * finishOperation to reset them. Some combinations rewrite the word and read it back, with up to
 * three attempts 200 ms apart.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;
import app.comm.Session;
import app.bluetooth.protocol.Reading;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

/**
 * Screen for the offline check, whose button starts one TagOperator run at a time.
 */
public class BUMonitorG2iLOfflineActivity extends BUBaseActivity {

    /**
     * Bound to the main looper in onCreate, so the delayed write retries always run on the UI
     * thread.
     */
    private Handler uiHandler;
    private Button monitorButton;
    private TextView epcText;
    private TextView tamperText;
    private ImageView resultImage;
    private TextView resultText;
    /**
     * Lives on the activity, not on TagOperator, because each click makes a new TagOperator; this
     * flag is what stops a second scan starting while one is in flight.
     */
    private boolean scanning;

    /**
     * Final verdicts shown by showResult; FAKE is the only one given without reading the tag's
     * memory.
     */
    enum TagStatus {
        FAKE, UNLOCKED, LOCKED, TAMPERED, TAMPERED_TRIES
    }

    /**
     * Launches this screen from any context; it adds no extras, since the screen needs no input.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, BUMonitorG2iLOfflineActivity.class);
        context.startActivity(starter);
    }

    private void setButtonEnabled(boolean enable) {
        monitorButton.setEnabled(enable);
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout; the
     * button's clicks go to this activity's onClick.
     */
    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_monitorTagG2iLOffline));

        findViewById(R.id.topLine).setVisibility(View.VISIBLE);
        monitorButton = findViewById(R.id.btn_monitor);
        monitorButton.setOnClickListener(this);
        epcText = findViewById(R.id.tv_epc);
        tamperText = findViewById(R.id.tv_tamper);
        resultImage = findViewById(R.id.iv_result);
        resultText = findViewById(R.id.tv_result);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The button is disabled and relabelled before the scan starts, and only
            // finishOperation restores it.
            case R.id.btn_monitor:
                setButtonEnabled(false);
                monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                new TagOperator().startScan();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_tag_offline);
        initViews();
        // Created after initViews; retries posted through it are the only delayed work here.
        uiHandler = new Handler(getMainLooper());
    }

    /**
     * One chained tag check; its fields are reused by every reader call in the chain, and
     * retryCount is private to this run.
     */
    class TagOperator {

        /**
         * Only readWithLed receives qValue and target; session goes to every read and write.
         */
        short qValue = 32;
        short session = 1;
        byte target = 0;
        byte bank = 0;
        /**
         * Word address of the status word; the same pointer is used by the first read, by each
         * write and by the read that checks the write.
         */
        short wordPointer = 8; // 0x08
        int retryCount = 0;

        /**
         * Does nothing while a scan is running; otherwise it clears the last result and retry
         * count before asking for an inventory.
         */
        public void startScan() {
            if (!scanning) {
                scanning = true;

                resetViews();

                reader.inventory(new InventoryCallback());
            }
        }

        class InventoryCallback implements Session.InventoryListener {

            /**
             * Only the first record is used, even when several tags answer; errors and empty lists
             * end the run with a toast.
             */
            public void onRecords(int error, List<Reading> tags) {
                if (error == 0) {
                    if (tags.size() > 0) {
                        byte[] epc = tags.get(0).getData();

                        String epcString = HexUtils.toHex(epc);
                        // EPC as hex, with a space after every four bytes
                        StringBuilder hexByteString = new StringBuilder();

                        // %02X on a byte gives two digits even for negative values, so a 12-byte
                        // EPC becomes three groups of eight hex digits, each followed by a space.
                        for (int i = 0; i < epc.length; i++) {
                            String hexByte = String.format("%02X", epc[i]);
                            hexByteString.append(hexByte);

                            if ((i + 1) % 4 == 0) {
                                hexByteString.append(" ");
                            }
                        }

                        final String sb = hexByteString.toString();

                        // only tags whose EPC starts with 6688 are checked further
                        if (epcString.startsWith("6688")) {
                            // Returns at once because the select callback owns the rest of the
                            // chain and ends it; falling through would re-enable the button
                            // mid-operation.
                            reader.select(new SelectCallback(epc, sb), epc);
                            return;
                        } else {
                            showResult(sb, TagStatus.FAKE);
                        }
                    } else {
                        showToast(AppConfig.getString(R.string.toast_error_notag));
                    }
                } else {
                    showToast(AppConfig.getString(R.string.toast_error_readEPC) + error);
                }

                // Reached by the fake, no-tag and error branches, each of which ends the run here.
                finishOperation();
            }

            /**
             * Carries the raw EPC for later reads and writes, and the spaced EPC text for display.
             */
            class SelectCallback implements Session.SelectListener {

                final byte[] data;
                final String spaced;

                SelectCallback(byte[] data, String spaced) {
                    this.data = data;
                    this.spaced = spaced;
                }

                /**
                 * On success it reads from the selected tag with the LED variant; on failure the
                 * chain stops here.
                 */
                public void onSelect(int error) {
                    if (error == 0) {
                        reader.readWithLed(new ReadDataCallback(), new byte[4], data, (byte) 1, qValue, session, target, bank);
                    } else {
                        showToast(AppConfig.getString(R.string.toast_error_identify) + error);
                        finishOperation();
                    }
                }

                /**
                 * Turns the reply into a lock code and reads the status word only for one of the
                 * four accepted codes.
                 */
                class ReadDataCallback implements Session.DataListener {
                    public void onData(final int error, final byte[] epc) {
                        if (error == 0) {
                            String lockHex = HexUtils.toHex(epc);

                            // Only the last four hex digits count: a reply of "0000C040" gives
                            // "C040", and a reply of four or fewer digits is used whole.
                            if (lockHex.length() > 4) {
                                lockHex = lockHex.substring(lockHex.length() - 4);
                            }

                            if (TextUtils.equals(lockHex, "4040") || TextUtils.equals(lockHex, "8040") || TextUtils.equals(lockHex, "C040") || TextUtils.equals(lockHex, "0040")) {
                                reader.read(new LockResultCallback(lockHex), new byte[4], data, (byte) 1, wordPointer, session);
                            } else {
                                showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                // Shows the rejected lock code with an empty status word so the
                                // user can see what was read.
                                showTamper(lockHex, "");
                                finishOperation();
                            }
                        } else {
                            showToast(AppConfig.getString(R.string.toast_error_identify) + error);
                            finishOperation();
                        }
                    }

                    /**
                     * Maps the lock code and status word to a verdict; lockStatus is the
                     * four-digit code that passed the check above.
                     */
                    class LockResultCallback implements Session.ReadListener {

                        final String lockStatus;

                        LockResultCallback(String lockStatus) {
                            this.lockStatus = lockStatus;
                        }

                        public void onBlock(int error, byte[] block) {
                            if (error == 0) {
                                String blockString = HexUtils.toHex(block);

                                // Shown before classifying, so the raw values stay visible even
                                // when the word is not recognised.
                                showTamper(lockStatus, blockString);

                                // For 4040, 8040 or C040, 0000 is rewritten to 0001 and reported
                                // LOCKED, 0001 is LOCKED and 0002 is TAMPERED_TRIES.
                                if (TextUtils.equals(lockStatus, "4040") || TextUtils.equals(lockStatus, "8040") || TextUtils.equals(lockStatus, "C040")) {
                                    if (TextUtils.equals("0000", blockString)) {
                                        // writes the new value and verifies it; that path finishes the operation
                                        retryOperation(data, "0001", spaced, TagStatus.LOCKED);// LOCKED
                                        return;
                                    } else if (TextUtils.equals("0001", blockString)) {
                                        showResult(spaced, TagStatus.LOCKED);// LOCKED
                                    } else if (TextUtils.equals("0002", blockString)) {
                                        showResult(spaced, TagStatus.TAMPERED_TRIES);
                                    } else {
                                        showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                    }
                                } else {
                                    // Only 0040 reaches here: 0000 is UNLOCKED, 0001 is rewritten
                                    // to 0002 and reported TAMPERED, and 0002 is TAMPERED.
                                    if (TextUtils.equals("0000", blockString)) {
                                        showResult(spaced, TagStatus.UNLOCKED);
                                    } else if (TextUtils.equals("0001", blockString)) {
                                        retryOperation(data, "0002", spaced, TagStatus.TAMPERED);//TAMPERED
                                        return;
                                    } else if (TextUtils.equals("0002", blockString)) {
                                        showResult(spaced, TagStatus.TAMPERED);//TAMPERED
                                    } else {
                                        showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                    }
                                }
                            } else {
                                showToast(AppConfig.getString(R.string.toast_error_identify) + error);

                            }
                            // Skipped only by the two write branches, which return early and
                            // finish through the write and verify callbacks.
                            finishOperation();

                        }
                    }
                }
            }
        }

        /**
         * One write attempt, posted by retryOperation; it holds the target word, the verdict to
         * show once the write is confirmed, and the EPC used to address the tag.
         */
        class WriteTask implements Runnable {
            final String hex;
            final String spaced;
            final TagStatus status;
            final byte[] data;

            WriteTask(String hex, String spaced, TagStatus status, byte[] data) {
                this.hex = hex;
                this.spaced = spaced;
                this.status = status;
                this.data = data;
            }

            @Override
            public void run() {

                // The four-digit hex word becomes the bytes passed as the last argument of the
                // write, for example "0001" gives two bytes.
                byte[] password = HexUtils.parseHex(hex);

                WriteStartCallback writeStartCallback = new WriteStartCallback();

                reader.write(writeStartCallback,
                        new byte[4],
                        data,
                        (byte) 1,
                        wordPointer,
                        session,
                        password);

            }

            /**
             * A successful write is never trusted alone; it is followed by a read of the same
             * word.
             */
            class WriteStartCallback implements Session.WriteListener {
                @Override
                public void onWrite(int error) {
                    if (error == 0) {
                        WriteVerifyCallback writeVerifyCallback = new WriteVerifyCallback();

                        reader.read(writeVerifyCallback, new byte[4], data, (byte) 1, wordPointer, session);
                    } else {
                        // The toast shows only on the last failure, when retryOperation will
                        // finish instead of posting again.
                        if (retryCount >= 3) {
                            showToast(AppConfig.getString(R.string.toast_ble_writeFail) + error);
                        }

                        retryOperation(data, hex, spaced, status);
                    }
                }

                /**
                 * Compares the word read back with the hex that was written; only a match shows
                 * the verdict.
                 */
                class WriteVerifyCallback implements Session.ReadListener {
                    @Override
                    public void onBlock(int error, byte[] block) {
                        if (error == 0) {
                            String lockTags = HexUtils.toHex(block);

                            if (TextUtils.equals(hex, lockTags)) {
                                showResult(spaced, status);
                                finishOperation();
                            } else {
                                // The read succeeded but held the wrong value, so a fixed code is
                                // shown instead of a reader error.
                                if (retryCount >= 3) {
                                    showToast(AppConfig.getString(R.string.toast_ble_writeFail) + (-204));
                                }

                                retryOperation(data, hex, spaced, status);
                            }
                        } else {
                            if (retryCount >= 3) {
                                showToast(AppConfig.getString(R.string.toast_ble_readFail) + error);
                            }

                            retryOperation(data, hex, spaced, status);
                        }
                    }
                }
            }
        }

        /**
         * Ends a run: restores the button label, re-enables it and clears the scanning flag so the
         * next tap can start a scan.
         */
        final void finishOperation() {
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
            setButtonEnabled(true);
            scanning = false;
        }

        /**
         * Sets the EPC line, icon, message and message colour for a verdict; color holds a
         * resource id that is resolved below.
         */
        private void showResult(String epc, TagStatus status) {
            epcText.setText(String.format("EPC: %s", epc));
            resultImage.setVisibility(View.VISIBLE);

            int color;

            switch (status) {
                case FAKE:
                    resultImage.setImageResource(R.drawable.ic_check_fake);
                    resultText.setText("PRODUCT NOT AUTHENTICATED");
                    color = R.color.red;
                    break;
                case UNLOCKED:
                    resultImage.setImageResource(R.drawable.ic_check_unlocked);
                    resultText.setText("PRODUCT IS UNLOCKED");
                    color = R.color.textColor;
                    break;
                case LOCKED:
                    resultImage.setImageResource(R.drawable.ic_check_locked);
                    resultText.setText("PRODUCT IS LOCKED");
                    color = R.color.green;
                    break;
                case TAMPERED:
                    resultImage.setImageResource(R.drawable.ic_check_tampered);
                    resultText.setText("PRODUCT IS TAMPERED");
                    color = R.color.red;
                    break;
                case TAMPERED_TRIES:
                    resultImage.setImageResource(R.drawable.ic_check_tampered_tries);
                    resultText.setText("PRODUCT IS TAMPERED-TRIES");
                    color = R.color.red;
                    break;
                // Every TagStatus constant has a case, so this branch is reached by none of them;
                // it lets color be definitely assigned.
                default:
                    return;
            }

            resultText.setTextColor(ContextCompat.getColor(BUMonitorG2iLOfflineActivity.this, color));
        }

        /**
         * Clears the last result; resetting retryCount here gives each scan a fresh budget of
         * write attempts.
         */
        private void resetViews() {
            epcText.setText("");
            tamperText.setText("");

            resultImage.setVisibility(View.INVISIBLE);
            resultText.setText("");

            retryCount = 0;
        }

        /**
         * Shows the lock code and the raw status word side by side.
         */
        private void showTamper(String lockTags, String blockHex) {
            tamperText.setText(String.format("Tamper: %s  TamperBit: %s", lockTags, blockHex));
        }

        /**
         * Also makes the first write, so the limit counts all attempts: calls with retryCount at
         * 0, 1 and 2 each post a write, and a call at 3 ends the run, giving at most three writes.
         */
        final void retryOperation(byte[] data, String hex, String spaced, TagStatus status) {
            if (retryCount < 3) {
                retryCount++;
                // The 200 ms delay spaces out attempts, and posting to the main looper runs each
                // attempt on the UI thread.
                uiHandler.postDelayed(new WriteTask(hex, spaced, status, data), 200);
            } else {
                finishOperation();
            }
        }

        /**
         * Short toast tied to the activity; used for reader errors and rejected data.
         */
        final void showToast(String message) {
            Toast.makeText(BUMonitorG2iLOfflineActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores the monitor button along with the base controls.
     */
    @Override
    protected void enableControls() {
        super.enableControls();
        monitorButton.setEnabled(true);
    }

    /**
     * Disables the monitor button too, so no scan can start while the base class holds the
     * controls off.
     */
    @Override
    protected void disableControls() {
        super.disableControls();
        monitorButton.setEnabled(false);
    }
}
