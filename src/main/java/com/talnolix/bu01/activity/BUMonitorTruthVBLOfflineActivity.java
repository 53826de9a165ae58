/*
 * Runs an offline check on the first tag an inventory finds and shows its EPC, its tamper bytes
 * and a verdict with an icon and a colour. If the EPC's hex lacks the expected prefix, the tag is
 * judged fake at once. Otherwise the chain runs select, then readWithLed, whose last four hex
 * digits form the trailer, then a read, whose last four hex digits form the state. The trailer and
 * state together pick a TamperState, and showState displays it. Every path through the nested
 * callbacks calls onScanFinished once, at its last step, and that call restores the button and the
 * running flag.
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

public class BUMonitorTruthVBLOfflineActivity extends BUBaseActivity {

    /**
     * Launches this screen from any context; no extras are put on the intent.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, BUMonitorTruthVBLOfflineActivity.class);
        context.startActivity(starter);
    }

    private Button monitorButton;
    private TextView epcText;
    private TextView tamperText;
    private ImageView resultIcon;
    private TextView resultText;

    /**
     * True from startScan until onScanFinished; kept on the activity so a fresh OfflineTagScanner
     * per click still sees a scan in progress.
     */
    private boolean running;

    private void setButtonEnabled(boolean enabled) {
        monitorButton.setEnabled(enabled);
    }

    private void initViews() {
        setActionBarTitle(AppConfig.getString(R.string.title_monitorTagTruthVBLOffline));
        findViewById(R.id.topLine).setVisibility(View.VISIBLE);

        monitorButton = (Button) findViewById(R.id.btn_monitor);
        monitorButton.setOnClickListener(this);
        epcText = (TextView) findViewById(R.id.tv_epc);
        tamperText = (TextView) findViewById(R.id.tv_tamper);
        resultIcon = (ImageView) findViewById(R.id.iv_result);
        resultText = (TextView) findViewById(R.id.tv_result);
    }

    @Override
    public void onClick(View view) {
        // Base click handling runs first. Then the monitor id starts a scan, and other ids do
        // nothing further here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_monitor: {
                setButtonEnabled(false);
                monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                // The scanner holds only fixed read parameters; scan progress is tracked by the
                // activity's running flag.
                new OfflineTagScanner().startScan();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_tag_offline);
        initViews();
        new Handler(getMainLooper());
    }

    @Override
    protected void enableControls() {
        super.enableControls();
        monitorButton.setEnabled(true);
    }

    @Override
    protected void disableControls() {
        super.disableControls();
        monitorButton.setEnabled(false);
    }

    class OfflineTagScanner {

        /**
         * sector, keyIndex, keyType and keyMode go to readWithLed. startBlock and keyIndex go
         * to the later read.
         */
        short sector = (short) 5;
        short startBlock = (short) 6;
        short keyIndex = (short) 1;
        byte keyType = (byte) 1;
        byte keyMode = (byte) 0;

        final void showToast(String message) {
            Toast.makeText(BUMonitorTruthVBLOfflineActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Always writes the EPC line and shows the icon, then picks the icon, message and colour
         * resource from the state. The colour id is resolved through ContextCompat only after the
         * switch, so each case just sets the id.
         */
        private void showState(String epc, TamperState state) {
            epcText.setText(String.format("EPC: %s", epc));

            int color = R.color.red;
            resultIcon.setVisibility(View.VISIBLE);
            switch (state) {
                case FAKE: {
                    resultIcon.setImageResource(R.drawable.ic_check_fake);
                    resultText.setText("PRODUCT NOT AUTHENTICATED");
                    color = R.color.red;
                }
                break;
                case UNLOCKED: {
                    resultIcon.setImageResource(R.drawable.ic_check_unlocked);
                    resultText.setText("PRODUCT IS UNLOCKED");
                    // Unlocked uses the normal text colour rather than green or red.
                    color = R.color.textColor;
                }
                break;
                case LOCKED: {
                    resultIcon.setImageResource(R.drawable.ic_check_locked);
                    resultText.setText("PRODUCT IS LOCKED");
                    color = R.color.green;
                }
                break;
                case TAMPERED: {
                    resultIcon.setImageResource(R.drawable.ic_check_tampered);
                    resultText.setText("PRODUCT IS TAMPERED");
                    color = R.color.red;
                }
                break;
                case TAMPERED_TRIES: {
                    resultIcon.setImageResource(R.drawable.ic_check_tampered_tries);
                    resultText.setText("PRODUCT IS TAMPERED-TRIES");
                    color = R.color.red;
                }
                break;
                default:
                    return;
            }
            resultText.setTextColor(ContextCompat.getColor(BUMonitorTruthVBLOfflineActivity.this, color));
        }

        /**
         * Shows the raw trailer and state hex; when the trailer has an unexpected ending, it is
         * passed with an empty state.
         */
        private void showTamper(String trailer, String state) {
            tamperText.setText(String.format("Tamper: %s  TamperBit: %s", trailer, state));
        }

        /**
         * Must run exactly once per scan, at the last callback reached, so that the button comes
         * back and running clears for the next click.
         */
        final void onScanFinished() {
            monitorButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
            setButtonEnabled(true);
            running = false;
        }

        /**
         * Resets the previous result before a new scan; INVISIBLE keeps the icon's layout space so
         * the screen does not shift.
         */
        private void clearDisplay() {
            epcText.setText("");
            tamperText.setText("");
            resultIcon.setVisibility(View.INVISIBLE);
            resultText.setText("");
        }

        public void startScan() {
            if (!running) {
                running = true;

                // Clearing runs before the inventory, so a failed scan leaves an empty display
                // instead of the last tag's verdict.
                clearDisplay();

                reader.inventory(new Session.InventoryListener() {
                    @Override
                    public void onRecords(int result, List<Reading> records) {
                        if (result == 0) {
                            if (records.size() > 0) {
                                final byte[] epc = records.get(0).getData();
                                // Unspaced hex used for the prefix test; the spaced form built
                                // below is only for display.
                                final String epcStr = HexUtils.toHex(epc);

                                // hex EPC, a space after every four bytes
                                StringBuilder sb = new StringBuilder();
                                // Example: a 12-byte EPC becomes three eight-digit groups each
                                // followed by a space, so showEPC ends in a space.
                                for (int i = 0; i < epc.length; i++) {
                                    sb.append(String.format("%02X", epc[i]));
                                    if ((i + 1) % 4 == 0) {
                                        sb.append(" ");
                                    }
                                }
                                final String showEPC = sb.toString();

                                // EPCs without the 6688 prefix are reported as fake
                                if (epcStr.startsWith("6688")) {
                                    // The select call returns at once; its listener carries the
                                    // rest of the chain and calls onScanFinished itself.
                                    reader.select(new Session.SelectListener() {
                                        @Override
                                        public void onSelect(int result) {
                                            if (result == 0) {
                                                // Reads using the sector, key index, key type and
                                                // key mode fields; the returned bytes supply the
                                                // trailer.
                                                reader.readWithLed(new Session.DataListener() {
                                                    @Override
                                                    public void onData(int result, byte[] data) {
                                                        if (result == 0) {
                                                            String temp = HexUtils.toHex(data);
                                                            // Keeps the last four hex digits, i.e. the last two
                                                            // bytes: a hex result ending 7F07B000 gives trailer
                                                            // B000, while a result of four digits or fewer is
                                                            // used whole.
                                                            final String trailer = temp.length() > 4 ? temp.substring(temp.length() - 4) : temp;

                                                            // Only these two trailer endings go on to the state
                                                            // read. Any other trailer ends the scan with an
                                                            // invalid-data toast, and the trailer is shown with
                                                            // an empty state.
                                                            if (trailer.endsWith("B000") || trailer.endsWith("B0FF")) {
                                                                reader.read(new Session.ReadListener() {
                                                                    @Override
                                                                    public void onBlock(int result, byte[] block) {
                                                                        if (result == 0) {
                                                                            // State is trimmed to its last four hex digits the
                                                                            // same way as the trailer.
                                                                            String state = HexUtils.toHex(block);
                                                                            if (state.length() > 4)
                                                                                state = state.substring(state.length() - 4);
                                                                            showTamper(trailer, state);

                                                                            // B000 with 0000 is unlocked, B000 with 0003 locked,
                                                                            // and B0FF with either 0000 or 0003 tampered. Any
                                                                            // other state gives an invalid-data toast and leaves
                                                                            // the verdict blank.
                                                                            if (trailer.endsWith("B000")) {
                                                                                if (TextUtils.equals("0000", state)) {
                                                                                    // UNLOCKED
                                                                                    showState(showEPC, TamperState.UNLOCKED);
                                                                                } else if (TextUtils.equals("0003", state)) {
                                                                                    // LOCKED
                                                                                    showState(showEPC, TamperState.LOCKED);
                                                                                } else {
                                                                                    showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                                                                }
                                                                            } else if (trailer.endsWith("B0FF")) {
                                                                                if (TextUtils.equals("0000", state) ||
                                                                                        TextUtils.equals("0003", state)) {
                                                                                    // TAMPERED
                                                                                    showState(showEPC, TamperState.TAMPERED);
                                                                                } else {
                                                                                    showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                                                                }
                                                                            } else {
                                                                                showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                                                            }
                                                                        } else {
                                                                            showToast(AppConfig.getString(R.string.toast_error_identify) + result);
                                                                        }
                                                                        // Ends the scan for every outcome of the state read,
                                                                        // including a read error.
                                                                        onScanFinished();
                                                                    }
                                                                }, new byte[4], epc, (byte) 0, startBlock, keyIndex);
                                                                // Returning skips the onScanFinished below, which
                                                                // would otherwise re-enable the button before
                                                                // onBlock has run.
                                                                return;
                                                            } else {
                                                                showToast(AppConfig.getString(R.string.toast_error_invalidData));
                                                                showTamper(trailer, "");
                                                            }
                                                        } else {
                                                            showToast(AppConfig.getString(R.string.toast_error_identify) + result);
                                                        }

                                                        onScanFinished();
                                                    }
                                                }, new byte[4], epc, (byte) 0, sector, keyIndex, keyType, keyMode);

                                                // For the same reason, onData's own handler finishes
                                                // the scan on this branch.
                                                return;
                                            } else {
                                                showToast(AppConfig.getString(R.string.toast_error_identify) + result);
                                            }
                                            onScanFinished();
                                        }
                                    }, epc);
                                    // Returns so onScanFinished waits for onSelect.
                                    return;
                                } else {
                                    // A fake tag needs no further reads, so the scan ends right
                                    // after the verdict is shown.
                                    showState(showEPC, TamperState.FAKE);
                                }
                            } else {
                                showToast(AppConfig.getString(R.string.toast_error_notag));
                            }
                        } else {
                            showToast(AppConfig.getString(R.string.toast_error_readEPC) + result);
                        }

                        // Reached for inventory errors, an empty result and fake tags; branches
                        // that issued a further reader call returned earlier.
                        onScanFinished();
                    }
                });
            }
        }
    }

    /**
     * Verdicts rendered by showState; each value has its own icon, message and colour there.
     */
    enum TamperState {
        FAKE, UNLOCKED, LOCKED, TAMPERED, TAMPERED_TRIES,
    }
}
