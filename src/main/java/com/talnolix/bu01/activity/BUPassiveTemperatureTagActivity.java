/*
 * Reads a temperature from the first tag found and shows the decoded value, that value plus a
 * user-set tolerance, and the raw bytes. readTemperature validates and saves the tolerance,
 * disables the read button and then nests four reader callbacks, each starting the next only on a
 * zero code. The calibration words and the sensor word are decoded by parseRawValue and then by
 * either decodeFloatTemperature or decodeSensorTemperature, chosen by whether the first two
 * calibration words are zero. Each failure branch and each finished decode re-enables the read
 * button, and the tolerance text is kept in the private "data" preferences between visits.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnolix.xiaojingling.easyuhf.R;
import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.util.HexUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * Reads one tag's temperature. The chain is inventory, then select on the first EPC, then
 * three words of bank 3 from word 29 as calibration, then one word of bank 0 from word 8 as the
 * raw sensor value.
 */
public class BUPassiveTemperatureTagActivity extends BUBaseActivity {
    private TextView epcText;
    private TextView temperatureText;
    private TextView realTemperatureText;
    private TextView rawDataText;
    /**
     * Offset added to the decoded temperature; its text is saved under "tolerance" on each read
     * and restored when the views are set up.
     */
    private EditText toleranceInput;
    private Button readButton;

    /**
     * Walks the data as big-endian 16-bit words from the last to the first and returns the first
     * whose top four bits are zero, as a 12-bit value; for {0xF0, 0x00, 0x07, 0xD0} the last word
     * gives (0x7 << 8) | 0xD0 = 2000. An odd trailing byte is ignored.
     */
    private int parseRawValue(byte[] data) {
        // Fewer than two bytes, a zero result, or no word with a clear top nibble all raise
        // NumberFormatException with the invalid-data text, which the caller shows as a toast.
        if (data.length < 2) {
            throw new NumberFormatException(getResources().getString(R.string.toast_error_invalidData));
        }
        int i;
        for (i = (data.length / 2) - 1; i >= 0; i--) {
            if ((byte)(data[i * 2] & 0xf0) == 0) {
                int newRawValue = ((int)(data[i * 2] & 0xf) << 8) | (int)(data[i * 2 + 1] & 0xff);
                // A matching word of zero ends the scan with an error instead of trying earlier
                // words.
                if (newRawValue == 0) {
                    throw new NumberFormatException(getResources().getString(R.string.toast_error_invalidData));
                }
                return newRawValue;
            }
        }
        throw new NumberFormatException(getResources().getString(R.string.toast_error_invalidData));
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BUPassiveTemperatureTagActivity.class));
    }

    /**
     * Only checks that the text parses as a double; readTemperature parses it again to use the
     * value.
     */
    private boolean isToleranceValid() {
        try {
            Double.parseDouble(toleranceInput.getText().toString());
        } catch (Exception e) {
            showToast(getResources().getString(R.string.toast_err_tolerance));
            return false;
        }
        return true;
    }

    private void loadTolerance() {
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        // With nothing saved yet, the field starts at "0.0".
        String tol = sp.getString("tolerance", "0.0");
        toleranceInput.setText(tol);
    }

    private void initViews() {
        epcText = (TextView) findViewById(R.id.text_epc);
        temperatureText = (TextView) findViewById(R.id.text_temperature);
        toleranceInput = (EditText) findViewById(R.id.edit_tolerance);
        realTemperatureText = (TextView) findViewById(R.id.text_realTemperature);
        rawDataText = (TextView) findViewById(R.id.text_original_data);
        readButton = (Button) findViewById(R.id.btn_read_temperature);
        readButton.setOnClickListener(this);
        setActionBarTitle(getResources().getString(R.string.title_passive_temperature));
        loadTolerance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("debugLog", "BUPassiveTemperatureTag");
        setContentView(R.layout.activity_temperature_tag);
        initViews();
    }

    private void readTemperature() {
        // Old results are cleared before validation, so a rejected tolerance leaves all four
        // fields empty.
        epcText.setText("");
        temperatureText.setText("");
        realTemperatureText.setText("");
        rawDataText.setText("");
        if (!isToleranceValid()) {
            return;
        }
        try {
            // The text is saved as typed, before rounding, so 1.25 is stored as 1.25 but applied
            // as 1.3.
            saveTolerance();
            double tol = Double.parseDouble(toleranceInput.getText().toString());
            // Text such as NaN or Infinity passes isToleranceValid but makes BigDecimal.valueOf
            // throw NumberFormatException; the outer catch shows it before the button is disabled.
            tol = BigDecimal.valueOf(tol).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            final double tolerance = tol;
            // From here the button stays disabled until one of the callback branches below
            // re-enables it.
            readButton.setEnabled(false);
            reader.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int err, List<Reading> records) {
                    if (err == 0) {
                        if (records.size() == 0) {
                            showToast(getResources().getString(R.string.toast_ble_notag));
                            readButton.setEnabled(true);
                            return;
                        }

                        // Only the first record is used; its hex form is shown, while select and
                        // both reads take its raw bytes.
                        String epc = HexUtils.toHexGrouped(records.get(0).getData());
                        epcText.setText(epc);
                        reader.select(new Session.SelectListener() {
                            @Override
                            public void onSelect(int err) {
                                if (err == 0) {
                                    reader.read(new Session.ReadListener() {
                                        @Override
                                        public void onBlock(int err, byte[] block) {
                                            if (err == 0) {
                                                reader.readWithLed(new Session.DataListener() {
                                                    @Override
                                                    public void onData(int err, byte[] data) {
                                                        if (err == 0) {
                                                            // block holds the three calibration words and data
                                                            // the one sensor word; both are shown as hex before
                                                            // decoding, so they stay visible if decoding fails.
                                                            rawDataText.setText(String.format("User Data: %s\r\nReserve Data: %s", HexUtils.toHex(block), HexUtils.toHex(data)));
                                                            int originalData;
                                                            try {
                                                                originalData = parseRawValue(data);
                                                            } catch (NumberFormatException e) {
                                                                showToast(e.getMessage());
                                                                readButton.setEnabled(true);
                                                                return;
                                                            }
                                                            // A nonzero byte in either of the first two
                                                            // calibration words selects the polynomial decode;
                                                            // if all four are zero, the offset decode uses only
                                                            // the third word.
                                                            if (block[0] != 0 || block[1] != 0 || block[2] != 0 || block[3] != 0) {
                                                                float temperature = decodeFloatTemperature(block, originalData);
                                                                temperatureText.setText(String.format(Locale.getDefault(),"%.1f℃", temperature));
                                                                // The corrected value is the decoded temperature
                                                                // plus the rounded tolerance, so 25.3 + 1.3 prints
                                                                // 26.6; formatting follows the default locale, so
                                                                // the decimal mark can be a comma.
                                                                realTemperatureText.setText(String.format(Locale.getDefault(),"%.1f℃", temperature + tolerance));
                                                                readButton.setEnabled(true);
                                                            } else {
                                                                double temperature = decodeSensorTemperature(block, originalData);
                                                                temperatureText.setText(String.format(Locale.getDefault(),"%.1f℃", temperature));
                                                                realTemperatureText.setText(String.format(Locale.getDefault(),"%.1f℃", temperature + tolerance));
                                                                readButton.setEnabled(true);
                                                            }
                                                        } else {
                                                            showToast(getResources().getString(R.string.text_uhf_hf_readFail, String.valueOf(err)));
                                                            readButton.setEnabled(true);
                                                        }
                                                    }
                                                }, new byte[]{0, 0, 0, 0}, records.get(0).getData(), (byte) 0, (short) 8, (short) 1, (byte) 0, (byte) 0);
                                            } else {
                                                showToast(getResources().getString(R.string.text_uhf_hf_readFail, String.valueOf(err)));
                                                readButton.setEnabled(true);
                                            }
                                        }
                                    }, new byte[]{0, 0, 0, 0}, records.get(0).getData(), (byte) 3, (short) 29, (short) 3);
                                } else {
                                    showToast(getResources().getString(R.string.text_uhf_hf_readFail, String.valueOf(err)));
                                    readButton.setEnabled(true);
                                }
                            }
                        }, records.get(0).getData());
                    } else {
                        showToast(getResources().getString(R.string.text_uhf_hf_readFail, String.valueOf(err)));
                        readButton.setEnabled(true);
                    }
                }
            });
        } catch (NumberFormatException e) {
            showToast(e.getMessage());
        }
    }

    private void saveTolerance() {
        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("tolerance", toleranceInput.getText().toString());
        editor.apply();
    }

    /**
     * Treats the three calibration words as unsigned 16-bit values a, b and c, evaluates
     * -a·1e-8·raw² + b·1e-5·raw - c·1e-2 and rounds it half-up to one decimal. For a = 100, b =
     * 1000, c = 2000 and raw = 1000 this gives -1.0 + 10.0 - 20.0 = -11.0. block must hold at
     * least six bytes.
     */
    float decodeFloatTemperature(byte[] block, int raw) {
        int a = ((block[0] & 0xff) << 8) | (block[1] & 0xff);
        int b = ((block[2] & 0xff) << 8) | (block[3] & 0xff);
        int c = ((block[4] & 0xff) << 8) | (block[5] & 0xff);
        return new BigDecimal(-(a * Math.pow(10, -8) * raw * raw) + b * Math.pow(10, -5) * raw - c * Math.pow(10, -2)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Uses the third calibration word as a signed offset: a zero first byte adds the second byte's
     * unsigned value, and any other first byte subtracts it. The result is 24.9 + (raw + offset -
     * 500) / 5.4817, rounded half-up to one decimal; raw 600 with bytes 0x00 and 0x0A gives 24.9 +
     * 110 / 5.4817 ≈ 44.97, shown as 45.0.
     */
    double decodeSensorTemperature(byte[] block, int raw) {
        int increment = 0;
        if (block[4] == 0) {
            increment = block[5] & 0xff;
        } else {
            increment = -(block[5] & 0xff);
        }
        increment = raw + increment - 500;
        return BigDecimal.valueOf(24.9 + (increment) / 5.4817).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public void onClick(View v) {
        // Only the read button is handled here.
        switch(v.getId()) {
            case R.id.btn_read_temperature:
                readTemperature();
                break;
        }
    }

    @Override
    protected void enableControls() {
        super.enableControls();
        readButton.setEnabled(true);
    }

    /**
     * Only the button is disabled; a read chain already started keeps running, and its callbacks
     * set the button enabled again when they finish.
     */
    @Override
    protected void disableControls() {
        super.disableControls();
        readButton.setEnabled(false);
    }
}
