/*
 * Shows reader settings and runs reader calls for battery status, buzzer toggling and model
 * version. Each of these buttons disables the reader buttons and starts a Runnable on a new thread
 * that calls MainActivity.reader. That Runnable posts its result back to the main looper, where
 * the views are updated and the buttons enabled again. buzzerOn is shared between the tasks:
 * BatteryTask sets it from the status bytes, and BuzzerTask flips it after a successful write. A
 * successful battery read is also sent as a local broadcast, and the default access password is
 * kept in the "data" shared preferences.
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
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import service.IvrJackService;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private Button btnVersion;
    private Button btnBattery;
    private Button btnErrorCode;
    private EditText passwordEdit;
    private Button btnPassword;
    private Button btnBuzzer;
    /**
     * Last known buzzer state. It is written on the main thread from a status read or a successful
     * toggle, and BuzzerTask reads it on its worker thread to choose which command to send.
     */
    private boolean buzzerOn;
    private TextView versionText;
    private TextView batteryText;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, SettingActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Disables or enables the four reader buttons together, so no second reader call can be
     * started from them while one is pending. btnErrorCode is left out because it only opens a
     * dialog.
     */
    private void setButtonsEnabled(boolean enable) {
        btnBattery.setEnabled(enable);
        btnBuzzer.setEnabled(enable);
        btnVersion.setEnabled(enable);
        btnPassword.setEnabled(enable);
    }

    /**
     * Must run after initViews, which assigns the buttons and passwordEdit used here. Starts a
     * battery read at once and shows "00000000" when no password has been saved.
     */
    private void loadSettings() {
        setButtonsEnabled(false);
        new Thread(new SettingActivity.BatteryTask()).start();
        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        String defaultAccpwd = sharedPreferences.getString("defaultAccpwd", "00000000");
        passwordEdit.setText(defaultAccpwd);
    }

    private void initViews() {
        showTitle(AppConfig.getString(R.string.title_setting));
        batteryText = (TextView) findViewById(R.id.text_battery);
        batteryText.setText("");
        versionText = (TextView) findViewById(R.id.text_version);
        versionText.setText("");
        btnBattery = (Button) findViewById(R.id.btn_getBattery);
        btnBattery.setOnClickListener(this);
        btnBuzzer = (Button) findViewById(R.id.btn_setBuzzer);
        btnBuzzer.setOnClickListener(this);
        btnBuzzer.setBackgroundResource(0);
        btnVersion = (Button) findViewById(R.id.btn_getVersion);
        btnVersion.setOnClickListener(this);
        btnPassword = (Button) findViewById(R.id.btn_setPassword);
        btnPassword.setOnClickListener(this);
        btnErrorCode = (Button) findViewById(R.id.btn_errorCode);
        btnErrorCode.setOnClickListener(this);
        passwordEdit = (EditText) findViewById(R.id.edit_defaultPassword);
    }

    /**
     * Lists the ten help strings as dialog items with no item listener. The OK button's empty
     * listener leaves closing to the dialog's default button behaviour.
     */
    private void showErrorCodes() {
        String errorTitle;
        String[] errorCodes = new String[] {
                AppConfig.getString(R.string.help_setting_first),
                AppConfig.getString(R.string.help_setting_second),
                AppConfig.getString(R.string.help_setting_third),
                AppConfig.getString(R.string.help_setting_fourth),
                AppConfig.getString(R.string.help_setting_fifth),
                AppConfig.getString(R.string.help_setting_sixth),
                AppConfig.getString(R.string.help_setting_seventh),
                AppConfig.getString(R.string.help_setting_eighth),
                AppConfig.getString(R.string.help_setting_ninth),
                AppConfig.getString(R.string.help_setting_tenth)
        };
        errorTitle = AppConfig.getString(R.string.alert_title_errorCode);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(errorTitle);
        builder.setItems(errorCodes, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Reader buttons are disabled before the worker thread starts and are enabled again only
        // in the posted result handler, whatever the result code.
        switch (v.getId()) {
            case R.id.btn_errorCode:
                showErrorCodes();
                break;
            case R.id.btn_getBattery:
                setButtonsEnabled(false);
                batteryText.setText("");
                // The toggle is hidden until buzzerOn has been refreshed from the new status
                // bytes. It is shown again only on a successful read, so after a failed read it
                // stays hidden.
                btnBuzzer.setVisibility(View.GONE);
                new Thread(new SettingActivity.BatteryTask()).start();
                break;
            case R.id.btn_setBuzzer:
                setButtonsEnabled(false);
                new Thread(new SettingActivity.BuzzerTask()).start();
                break;
            case R.id.btn_getVersion:
                setButtonsEnabled(false);
                versionText.setText("");
                new Thread(new SettingActivity.VersionTask()).start();
                break;
            case R.id.btn_setPassword: {
                SharedPreferences prefs = getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stored as typed under the same "data"/"defaultAccpwd" key that loadSettings reads
                // on the next opening.
                editor.putString("defaultAccpwd", passwordEdit.getText().toString());
                editor.apply();

                Toast.makeText(this, AppConfig.getString(R.string.toast_success_save), Toast.LENGTH_SHORT).show();
            }
            break;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initViews binds the views that loadSettings then disables and fills.
        initViews();
        loadSettings();
        // Assigned after loadSettings has started BatteryTask. That task uses it only inside a
        // runnable posted to the main looper, and that runnable cannot run before this onCreate
        // returns.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the model info. readModel fills modelInfo, whose name is shown on success. -206 gives
     * a toast, -303 puts the no-version text into the field, and any other nonzero code is
     * appended to the error text, so -5 gives that text followed by "-5".
     */
    class VersionTask implements Runnable {
        @Override
        public void run() {
            IvrJackService.ModelInfo modelInfo = new IvrJackService.ModelInfo();
            final int result = MainActivity.reader.readModel(modelInfo);
            // Views may only be changed on the main thread, so the result is posted to a Handler
            // on the main looper. The final result and modelInfo are captured for that runnable.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String text;
                    if (result == 0) {
                        String version = modelInfo.name;
                        versionText.setText(version);
                    } else if (result == -206) {
                        text = AppConfig.getString(R.string.toast_notru0x);
                        Toast.makeText(SettingActivity.this, text, Toast.LENGTH_SHORT).show();
                    } else if (result == -303) {
                        versionText.setText(AppConfig.getString(R.string.text_noVersion));
                    } else {
                        text = AppConfig.getString(R.string.toast_error_getVersion) + result;
                        Toast.makeText(SettingActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                    setButtonsEnabled(true);
                }
            });
        }
    }

    class BuzzerTask implements Runnable {
        @Override
        public void run() {
            // Sends 0x01 while buzzerOn is false and 0x00 while it is true. buzzerOn and the icon
            // flip only when the write returns 0, so a failed write leaves the shown state
            // unchanged.
            int cmd = buzzerOn ? 0x00 : 0x01;
            final int result = MainActivity.reader.writeCommand((byte) cmd);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        buzzerOn = !buzzerOn;
                        btnBuzzer.setBackgroundResource(buzzerOn ? R.mipmap.toggle_open : R.mipmap.toggle_close);
                    } else {
                        String text = AppConfig.getString(R.string.toast_error_setBuzzer) + result;
                        Toast.makeText(SettingActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                    setButtonsEnabled(true);
                }
            });
        }
    }

    /**
     * Reads status bytes. battery is shown as a percentage, and buzzer == 1 means the buzzer
     * is on.
     */
    class BatteryTask implements Runnable {
        @Override
        public void run() {
            IvrJackService.StatusBytes statusBytes = new IvrJackService.StatusBytes();
            final int result = MainActivity.reader.readStatusBytes(statusBytes);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String text;
                    if (result == 0) {
                        // For example, battery 7 becomes "07%", 85 stays "85%", and 100 gives
                        // "100%", since %02d only pads.
                        text = String.format("%02d%%", statusBytes.battery);
                        batteryText.setText(text);

                        // Keeps buzzerOn in step with the device, so the next BuzzerTask sends the
                        // opposite command. The toggle also gets its icon here, because initViews
                        // cleared its background.
                        buzzerOn = statusBytes.buzzer == 1;
                        btnBuzzer.setVisibility(View.VISIBLE);
                        btnBuzzer.setBackgroundResource(buzzerOn ? R.mipmap.toggle_open : R.mipmap.toggle_close);

                        text = AppConfig.getString(R.string.toast_success_status);
                        Toast.makeText(SettingActivity.this, text, Toast.LENGTH_SHORT).show();

                        // 更新当前剩余电量
                        Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.CurrentBattery");
                        // The text is formatted again because the toast string above overwrote it.
                        // Receivers of this action get the same percentage as the label.
                        text = String.format("%02d%%", statusBytes.battery);
                        intent.putExtra("currentBattery", text);
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        text = AppConfig.getString(R.string.toast_error_status) + result;
                        Toast.makeText(SettingActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                    setButtonsEnabled(true);
                }
            });
        }
    }
}
