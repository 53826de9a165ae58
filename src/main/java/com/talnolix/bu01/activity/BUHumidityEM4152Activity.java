/*
 * Reads a humidity value from one tag through a fixed chain of reader calls. An inventory picks
 * the first tag. A write of readHumidityCommand with arguments (3, 291, 1) is read back from the
 * same arguments and compared. A write of calibrateCommand with (1, 34, 1) follows, and then reads
 * with (3, 292, 1) and (3, 290, 1) return the raw and calibration words. Each step is started from
 * the previous step's listener, so the order is strict, and any nonzero error stops the chain with
 * a toast. The read button stays disabled for the whole chain and is re-enabled on every exit
 * path.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.bluetooth.protocol.Reading;
import app.comm.Session.ReadListener;
import app.comm.Session.WriteListener;
import app.comm.Session.InventoryListener;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;
import java.util.Locale;

public class BUHumidityEM4152Activity extends BUBaseActivity {
    /**
     * Opens this screen with an explicit Intent that carries no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, BUHumidityEM4152Activity.class);
        context.startActivity(starter);
    }

    TextView epcText;
    TextView humidityText;
    TextView rawDataText;
    Button readButton;

    private void initViews(){
        epcText = findViewById(R.id.text_epc);
        humidityText = findViewById(R.id.text_humidity);
        rawDataText = findViewById(R.id.text_original_data);
        readButton = findViewById(R.id.btn_read_humidity);
        // The click is dispatched to this activity's onClick, which acts only on the read button's
        // id.
        readButton.setOnClickListener(this);
        setActionBarTitle(getResources().getString(R.string.title_humidity));
    }

    private void readHumidity() {
        // Clears the previous result and disables the button, so taps cannot start overlapping
        // chains while it stays disabled.
        epcText.setText("");
        humidityText.setText("");
        rawDataText.setText("");
        readButton.setEnabled(false);
        // The byte pair that is written first and must come back unchanged from the read-back at
        // the same arguments.
        final byte[] readHumidityCommand = new byte[]{(byte) 0xE0, 0};
        // The byte pair written with (1, 34) after the read-back check passes.
        final byte[] calibrateCommand = new byte[]{(byte) 0x10, 0};
        reader.inventory(new InventoryListener() {
            @Override
            public void onRecords(int error, List<Reading> records) {
                if (error == 0) {
                    // An empty inventory result ends the chain here with a no-tag toast.
                    if (records.size() == 0) {
                        showToast(getResources().getString(R.string.toast_ble_notag));
                        readButton.setEnabled(true);
                    } else {
                        byte[] epc = records.get(0).getData();
                        // 防止异常数据EPC过长
                        if (epc.length > 12) {
                            byte[] newEPC = new byte[12];
                            // Copies the last 12 bytes, e.g. from offset 2 of a 14-byte EPC; EPCs
                            // of 12 bytes or fewer are used unchanged.
                            System.arraycopy(epc, epc.length - 12, newEPC, 0, newEPC.length);
                            epc = newEPC;
                        }
                        String epcHex = HexUtils.toHexGrouped(epc);
                        epcText.setText(epcHex);
                        // 发送设置命令
                        final byte[] finalEpc = epc;
                        // Every later call addresses the tag by finalEpc and passes a zero-filled
                        // 4-byte array first; the read-back below repeats this write's (3, 291, 1)
                        // arguments.
                        reader.write(new WriteListener() {
                            @Override
                            public void onWrite(int error) {
                                // Each step reports its own nonzero error code with the same toast
                                // and re-enables the button; the chain does not retry.
                                if (error != 0) {
                                    showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(error)));
                                    readButton.setEnabled(true);
                                    return;
                                }

                                // 验证命令是否设置成功
                                reader.read(new ReadListener() {
                                    @Override
                                    public void onBlock(int error, final byte[] response) {
                                        if (error != 0) {
                                            showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(error)));
                                            readButton.setEnabled(true);
                                            return;
                                        }

                                        // Compares the hex text of the read-back with the written
                                        // command; any difference is reported as error -204 and
                                        // ends the chain.
                                        if (!TextUtils.equals(HexUtils.toHex(readHumidityCommand), HexUtils.toHex(response))) {
                                            showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(-204)));
                                            readButton.setEnabled(true);
                                            return;
                                        }

                                        // 发送校准命令
                                        reader.write(new WriteListener() {
                                            @Override
                                            public void onWrite(int error) {
                                                if (error != 0) {
                                                    showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(error)));
                                                    readButton.setEnabled(true);
                                                    return;
                                                }
                                                // 读取原始数据
                                                reader.read(new ReadListener() {
                                                    @Override
                                                    public void onBlock(int error, byte[] response1) {
                                                        if (error != 0) {
                                                            showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(error)));
                                                            readButton.setEnabled(true);
                                                            return;
                                                        }
                                                        // 读取校准数据
                                                        reader.read(new ReadListener() {
                                                            @Override
                                                            public void onBlock(int error, byte[] response2) {
                                                                if (error != 0) {
                                                                    showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(error)));
                                                                    readButton.setEnabled(true);
                                                                    return;
                                                                }
                                                                // Keeps the low 10 bits of response1's first two
                                                                // bytes: {0x03, 0x20} gives 0x300 | 0x20 = 800, and
                                                                // {0xFF, 0x20} also gives 800 because the mask cuts
                                                                // 0xFF00 to 0x300.
                                                                long data = (((response1[0] & 0xFF) << 8) & 0x3FF) | (response1[1] & 0xFF);
                                                                // response2[1] is used as a signed byte without
                                                                // masking: 0x10 with data 800 gives (800 - 16 - 128)
                                                                // * 0.161 = 105.616, while 0x90 counts as -112 and
                                                                // gives (800 + 112 - 128) * 0.161 = 126.224.
                                                                double result = ((double) (0 - response2[1]-128 + data)) * 0.161;
                                                                // Formats to three decimals in the device locale, so
                                                                // the decimal separator can be a comma.
                                                                humidityText.setText(String.format(Locale.getDefault(), "%.3f", result));
                                                                // Shows both responses in full hex so the computed
                                                                // value can be checked by hand.
                                                                rawDataText.setText(String.format("Raw Data: %s\r\nCalibration: %s", HexUtils.toHex(response1), HexUtils.toHex(response2)));
                                                                readButton.setEnabled(true);
                                                            }
                                                        }, new byte[4], finalEpc, (byte) 3, (short) 290, (short) 1);
                                                    }
                                                }, new byte[4], finalEpc, (byte) 3, (short) 292, (short) 1);
                                            }
                                        }, new byte[4], finalEpc, (byte) 1, (short) 34, (short) 1, calibrateCommand);
                                    }
                                }, new byte[4], finalEpc, (byte) 3, (short) 291, (short) 1);
                            }
                        }, new byte[4], finalEpc, (byte) 3, (short) 291, (short) 1, readHumidityCommand);
                    }
                } else {
                    // An inventory failure shows its error code and re-enables the button.
                    showToast(getResources().getString(R.string.text_fail_operate, String.valueOf(error)));
                    readButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_read_humidity) {
            readHumidity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("debugLog","BUHumidityEM4152Activity");
        setContentView(R.layout.activity_humidity_tag);
        initViews();
    }

    /**
     * Keeps the read button in step with the base enable step.
     */
    @Override
    protected void enableControls() {
        super.enableControls();
        readButton.setEnabled(true);
    }

    /**
     * A disable that happens while a chain is running is undone when that chain's listener
     * re-enables the button.
     */
    @Override
    protected void disableControls() {
        super.disableControls();
        readButton.setEnabled(false);
    }
}
