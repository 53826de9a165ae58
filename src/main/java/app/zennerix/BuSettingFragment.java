/*
 * Fragment showing and changing a connected reader's settings: battery level, buzzer, three
 * indicator lights, firmware version, serial number and device name, plus a list of error-code
 * help texts. Each button or check box click goes through onClick to one routine. That routine
 * disables every control, sends one request to the reader and handles the reply in a listener,
 * where result 0 means success. It then re-enables the controls. Views are bound in onCreateView,
 * so every control field is null until the view has been inflated.
 */
package app.zennerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.comm.Session.BuzzerListener;
import app.comm.Session.SerialNumberListener;
import app.comm.Session.LightsListener;
import app.comm.Session.BatteryListener;
import app.comm.Session.SetLightsListener;
import app.comm.Session.SetBuzzerListener;
import app.comm.Session.VersionListener;
import app.comm.Session.SetNameListener;
import app.util.AppConfig;

import com.talnolix.bu01.activity.BUSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.Locale;

public class BuSettingFragment extends BaseReaderFragment implements View.OnClickListener {

    private TextView batteryText;
    private Button buzzerButton;
    private CheckBox leftLightCheckBox, middleLightCheckBox, rightLightCheckBox;
    private Button statusButton;
    private TextView versionText;
    private TextView serialNumberText;
    private Button infoButton;
    private Button nameButton;
    private Button errorCodeButton;

    /**
     * Host activity, cast in onCreateView; it is the context for dialogs, the name field and
     * toasts.
     */
    private BUSettingActivity activity;
    private View rootView;

    /**
     * Buzzer state as last confirmed by the reader. It starts false until readStatus reports the
     * real value, and it only changes when the reader reports success.
     */
    private boolean buzzerOn = false;

    /**
     * Requests the version and, only if that succeeds, the serial number as a second request
     * chained inside the first reply. The fields are cleared first so a failed read leaves them
     * empty rather than showing old values.
     */
    private void readInfo() {
        if (reader != null) {
            setControlsEnabled(false);

            versionText.setText("");
            serialNumberText.setText("");

            reader.getVersion(new VersionListener() {
                @Override
                public void onVersion(int result, String version) {

                    if (result == 0) {

                        versionText.setText(version);

                        reader.getSerialNumber(new SerialNumberListener() {
                            @Override
                            public void onSerialNumber(int result, long serialNumber) {
                                if (result == 0) {
                                    // Pads to ten digits, e.g. 12345 is shown as "0000012345".
                                    serialNumberText.setText(String.format(Locale.getDefault(), "%010d", serialNumber));
                                    showToast(activity, AppConfig.getString(R.string.toast_success_get));
                                } else {
                                    serialNumberText.setText("");
                                    showToast(activity, AppConfig.getString(R.string.toast_error_status));
                                }
                            }
                        });

                    } else {
                        versionText.setText("");
                        showToast(activity, AppConfig.getString(R.string.toast_error_status));
                    }

                    // Runs as soon as the version reply is handled, after the serial-number
                    // request has been sent but without waiting for its reply.
                    setControlsEnabled(true);
                }
            });
        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * Sends all three light states at once as 1 or 0 bytes. The last argument is 0, 1 or 2 and
     * names which box the user clicked (left, middle, right), so a failed write can undo only that
     * box.
     */
    private void setLights(final boolean ledLeft, final boolean ledMiddle, final boolean ledRight, final int checkBox) {
        if (reader != null) {
            setControlsEnabled(false);

            reader.setLights(new SetLightsListener() {
                @Override
                public void onLightsSet(int result) {
                    if (result == 0) {
                        showToast(activity, AppConfig.getString(R.string.toast_success_set));
                    } else {
                        // revert the check box the user just toggled
                        switch (checkBox) {
                            case 0:
                                leftLightCheckBox.setChecked(!ledLeft);
                                break;
                            case 1:
                                middleLightCheckBox.setChecked(!ledMiddle);
                                break;
                            case 2:
                                rightLightCheckBox.setChecked(!ledRight);
                                break;
                        }
                    }

                    setControlsEnabled(true);
                }
            }, ledLeft ? (byte) 1 : (byte) 0, ledMiddle ? (byte) 1 : (byte) 0, ledRight ? (byte) 1 : (byte) 0);

        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * Reads battery, then buzzer, then lights, each request sent only from the previous one's
     * success branch. A failure at any step shows an error and stops the chain.
     */
    private void readStatus() {
        if (reader != null) {
            setControlsEnabled(false);

            batteryText.setText("");

            reader.getBattery(new BatteryListener() {
                @Override
                public void onBattery(int result, int battery) {
                    if (result == 0) {
                        // Appends a percent sign, e.g. 87 is shown as "87%".
                        batteryText.setText(String.format("%s%%", battery));

                        reader.getBuzzer(new BuzzerListener() {
                            @Override
                            public void onBuzzer(int result, byte buzzer) {
                                if (result == 0) {

                                    // Only a byte of exactly 1 counts as on; any other value shows
                                    // the closed toggle.
                                    buzzerButton.setBackgroundResource(buzzer == 1 ? R.mipmap.toggle_open : R.mipmap.toggle_close);
                                    buzzerOn = buzzer == 1;

                                    reader.getLights(new LightsListener() {
                                        @Override
                                        public void onLights(int result, byte keyLeft, byte keyMiddle, byte keyRight) {
                                            if (result == 0) {

                                                leftLightCheckBox.setChecked(keyLeft == 1);
                                                middleLightCheckBox.setChecked(keyMiddle == 1);
                                                rightLightCheckBox.setChecked(keyRight == 1);

                                                showToast(activity, AppConfig.getString(R.string.toast_success_get));
                                            } else {
                                                showToast(activity, AppConfig.getString(R.string.toast_error_status));
                                            }
                                        }
                                    });

                                } else {
                                    showToast(activity, AppConfig.getString(R.string.toast_error_status));
                                }
                            }
                        });

                    } else {
                        batteryText.setText("");
                        showToast(activity, AppConfig.getString(R.string.toast_error_status));
                    }

                    // Re-enables the controls once the battery reply is handled, while the buzzer
                    // and light requests may still be pending.
                    setControlsEnabled(true);
                }
            });
        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * Asks the reader for the opposite of buzzerOn. The flag and the toggle image change only
     * after the reader confirms, so a failed write leaves both as they were.
     */
    private void toggleBuzzer() {
        if (reader != null) {
            setControlsEnabled(false);

            reader.setBuzzer(new SetBuzzerListener() {
                @Override
                public void onBuzzerSet(int result) {

                    if (result == 0) {
                        buzzerOn = !buzzerOn;
                        buzzerButton.setBackgroundResource(buzzerOn ? R.mipmap.toggle_open : R.mipmap.toggle_close);

                        showToast(activity, AppConfig.getString(R.string.toast_success_set));
                    } else {
                        showToast(activity, AppConfig.getString(R.string.toast_error_setBuzzer));
                    }

                    setControlsEnabled(true);
                }
            }, !buzzerOn ? (byte) 1 : (byte) 0);
        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * Shows a text-entry dialog. On OK it converts the text with toNameBytes and sends the bytes
     * as the new device name. Cancel closes the dialog without sending anything.
     */
    private void showNameDialog() {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(AppConfig.getString(R.string.alert_title_changName)).setView(input)
                .setPositiveButton(AppConfig.getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        byte[] data = null;
                        // toNameBytes signals an empty name with a NumberFormatException carrying
                        // a localized message, which is shown as a toast and ends the handler
                        // before any request is sent.
                        try {
                            data = toNameBytes(input.getText().toString());
                        } catch (NumberFormatException e) {
                            showToast(activity, e.getMessage());
                            return;
                        }

                        // The reader is checked when OK is pressed, not when the dialog opens,
                        // because the connection may be lost while the dialog is up.
                        if (reader != null) {
                            setControlsEnabled(false);

                            reader.setName(new SetNameListener() {
                                @Override
                                public void onNameSet(int result) {
                                    if (result == 0) {
                                        showToast(activity, AppConfig.getString(R.string.toast_ble_changNameSuccess));
                                    } else {
                                        showToast(activity, AppConfig.getString(R.string.toast_ble_changNameFailed));
                                    }

                                    setControlsEnabled(true);
                                }
                            }, data);

                        } else {
                            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
                        }
                    }
                })
                .setNegativeButton(AppConfig.getString(R.string.alert_btn_cancel), null)
                .show();
    }

    /**
     * Needs rootView to be inflated already. Every clickable control registers this fragment as
     * its listener, and onClick tells them apart by view id.
     */
    private void bindViews() {
        batteryText = (TextView) rootView.findViewById(R.id.text_battery);

        buzzerButton = (Button) rootView.findViewById(R.id.btn_setBuzzer);
        buzzerButton.setOnClickListener(this);
        leftLightCheckBox = (CheckBox) rootView.findViewById(R.id.cb_light_left);
        leftLightCheckBox.setOnClickListener(this);
        middleLightCheckBox = (CheckBox) rootView.findViewById(R.id.cb_light_middle);
        middleLightCheckBox.setOnClickListener(this);
        rightLightCheckBox = (CheckBox) rootView.findViewById(R.id.cb_light_right);
        rightLightCheckBox.setOnClickListener(this);
        statusButton = (Button) rootView.findViewById(R.id.btn_getStatus);
        statusButton.setOnClickListener(this);

        versionText = (TextView) rootView.findViewById(R.id.text_version);
        serialNumberText = (TextView) rootView.findViewById(R.id.text_serial_number);
        infoButton = (Button) rootView.findViewById(R.id.btn_getInfo);
        infoButton.setOnClickListener(this);
        nameButton = (Button) rootView.findViewById(R.id.btn_setName);
        nameButton.setOnClickListener(this);
        errorCodeButton = (Button) rootView.findViewById(R.id.btn_errorCode);
        errorCodeButton.setOnClickListener(this);
    }

    /**
     * Shows the help strings as a plain list with no item listener; the close button only
     * dismisses the dialog.
     */
    private void showErrorCodeHelp() {
        String[] errorCodes = {
                AppConfig.getString(R.string.help_setting_first),
                AppConfig.getString(R.string.help_setting_second),
                AppConfig.getString(R.string.help_setting_third),
                AppConfig.getString(R.string.help_setting_fourth),
                AppConfig.getString(R.string.help_setting_fifth),
                AppConfig.getString(R.string.help_setting_sixth),
                AppConfig.getString(R.string.help_setting_eighth),
                AppConfig.getString(R.string.help_setting_ninth),
                AppConfig.getString(R.string.help_setting_tenth)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(AppConfig.getString(R.string.alert_title_errorCode));
        builder.setItems(errorCodes, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must exist before bindViews runs, since bindViews looks every control up in
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_setting_bu_reader, container, false);

        // Casts the host activity, so this fragment only works inside BUSettingActivity; any other
        // host throws ClassCastException.
        activity = (BUSettingActivity) getActivity();
        // Takes the reader from the application. It may be null when no device is connected, which
        // every action checks before sending.
        reader = ((UHFApplication) activity.getApplication()).getHelper();

        bindViews();

        return rootView;
    }

    /**
     * Converts the entered name to bytes, one per character.
     *
     * @throws java.lang.NumberFormatException with a readable message when the name is empty
     */
    byte[] toNameBytes(String name) {
        // The empty case throws inside the try so the catch below replaces the bare exception with
        // one carrying the localized invalid-name message. TextUtils.isEmpty treats both null and
        // "" as empty.
        try {
            if (TextUtils.isEmpty(name)) {
                throw new NumberFormatException();
            }

            byte[] ret = new byte[name.length()];
            for (int i = 0; i < name.length(); i++) {
                ret[i] = (byte) (name.charAt(i) & 0xff);
            }

            return ret;
        } catch (NumberFormatException e) {
            throw new NumberFormatException(getResources().getString(R.string.toast_err_invalid_name));
        }
    }

    /**
     * Disables or enables all eight interactive controls together, so no second request can start
     * while one is in flight. Calling this before bindViews would throw a NullPointerException.
     */
    public void setControlsEnabled(boolean enabled) {
        buzzerButton.setEnabled(enabled);
        leftLightCheckBox.setEnabled(enabled);
        middleLightCheckBox.setEnabled(enabled);
        rightLightCheckBox.setEnabled(enabled);
        statusButton.setEnabled(enabled);
        infoButton.setEnabled(enabled);
        nameButton.setEnabled(enabled);
        errorCodeButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Each case id must match one registered in bindViews; clicks from any other view fall
        // through and do nothing.
        switch (v.getId()) {
            case R.id.btn_setBuzzer:
                toggleBuzzer();
                break;
            // The three light cases pass the current state of all boxes, so one request always
            // sets all three lights. Only the index differs, telling setLights which box to revert
            // on failure.
            case R.id.cb_light_left:
                setLights(leftLightCheckBox.isChecked(), middleLightCheckBox.isChecked(), rightLightCheckBox.isChecked(), 0);
                break;
            case R.id.cb_light_middle:
                setLights(leftLightCheckBox.isChecked(), middleLightCheckBox.isChecked(), rightLightCheckBox.isChecked(), 1);
                break;
            case R.id.cb_light_right:
                setLights(leftLightCheckBox.isChecked(), middleLightCheckBox.isChecked(), rightLightCheckBox.isChecked(), 2);
                break;
            case R.id.btn_getStatus:
                readStatus();
                break;
            case R.id.btn_getInfo:
                readInfo();
                break;
            case R.id.btn_setName:
                showNameDialog();
                break;
            case R.id.btn_errorCode:
                showErrorCodeHelp();
                break;
        }
    }
}
