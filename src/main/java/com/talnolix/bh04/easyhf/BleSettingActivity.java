/*
 * Runs a settings screen for the reader held in BleMainActivity.reader. The screen turns the
 * buzzer on or off, renames the device, and reads back the device name and battery voltage. Each
 * device call runs on a new background thread and reports only by sending a numbered code to
 * SettingHandler, which changes the text views or shows a toast on the handler's own thread.
 * Device info is read on every resume and on the info button. The buzzer choice is saved in
 * preferences and also copied into a static field of BleMainActivity.
 */
package com.talnolix.bh04.easyhf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;

import com.talnolix.xiaojingling.easyuhf.R;

public class BleSettingActivity extends BleBackActivity
{
    /**
     * Built by the field initializer, so it binds to the looper of the thread that creates the
     * activity; worker threads post codes here, and the views are only touched inside
     * handleMessage.
     */
    private SettingHandler handler=new SettingHandler();
    private Button openBuzzerButton,closeBuzzerButton;
    private Button changeNameButton;
    private Button infoButton;
    private TextView nameText;
    private TextView powerText;

    public static void startBleSettingActivity(Context context)
    {
        Intent intent=new Intent(context, BleSettingActivity.class);
        context.startActivity(intent);
    }

    private void showToast(String message)
    {
        Toast.makeText(this,message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The OK button starts a rename of the device to the typed text. The reader call returns its
     * result directly, so it runs on a new thread and reports back through the handler: code 0 on
     * success, code 4 on a false result or any exception. Cancel only closes the dialog.
     */
    private void showRenameDialog()
    {
        final EditText nameInput=new EditText(this);
        AlertDialog.Builder inputDialog=new AlertDialog.Builder(this);
        inputDialog.setTitle(AppConfig.getString(R.string.alert_title_changName)).setMessage(AppConfig.getString(R.string.alert_msg_inputName)).setView(nameInput);
        inputDialog.setPositiveButton(AppConfig.getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // The text is read on the dialog's click thread, before the worker starts, and the
                // final copy is what the worker passes to the reader.
                final String userName=nameInput.getText().toString();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            boolean setSuccess=BleMainActivity.reader.changeDeviceName(userName);

                            // A false result and a thrown exception both end in code 4, so the
                            // user sees the same rename-failed toast either way.
                            if(setSuccess)
                                handler.sendEmptyMessage(0);
                            else
                                handler.sendEmptyMessage(4);
                        }
                        catch(Exception ex)
                        {
                            handler.sendEmptyMessage(4);
                        }
                    }
                }).start();
            }
        }).setNegativeButton(AppConfig.getString(R.string.alert_btn_cancel),null).show();
    }

    /**
     * Asks for the name first and then the voltage, and each sends its own code: 6 with the name
     * or 7 when it is null or empty, then 1 with the formatted voltage or 5 when it is 0. For
     * example, a good name and a voltage of 0 send 6 and then 5, with no 8.
     */
    private void refreshDeviceInfo()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    boolean hasName=false,hasPower=false;
                    String currentName=BleMainActivity.reader.getDeviceName();

                    if(!TextUtils.isEmpty(currentName))
                    {
                        handler.obtainMessage(6,currentName).sendToTarget();
                        hasName=true;
                    }
                    else
                        handler.sendEmptyMessage(7);

                    // An exception from this call comes after the name code has already been sent,
                    // so that result stays on screen and code 9 follows it.
                    double currentPower=BleMainActivity.reader.getBatteryVoltage();

                    // A reading of exactly 0 counts as no reading and sends code 5.
                    if(currentPower!=0)
                    {
                        // Above 4.2 the charging text is added. For example, 4.25 gives "4.25V  "
                        // plus that text, and 3.7 gives "3.70V". String.format uses the default
                        // locale, so the decimal mark follows the device language.
                        if(currentPower>4.2)
                            handler.obtainMessage(1, String.format("%.2f",currentPower)+"V  "+AppConfig.getString(R.string.text_ble_setting_charging)).sendToTarget();
                        else
                            handler.obtainMessage(1, String.format("%.2f",currentPower)+"V").sendToTarget();

                        hasPower=true;
                    }
                    else
                        handler.sendEmptyMessage(5);

                    // The summary success toast needs both reads to have worked, so a single
                    // failure shows only its own failure toast.
                    if(hasName&&hasPower)
                        handler.sendEmptyMessage(8);
                }
                catch(Exception ex)
                {
                    // Any exception from either reader call lands here. If getDeviceName throws,
                    // no name or power code is sent, only 9.
                    handler.sendEmptyMessage(9);
                }
            }
        }).start();
    }

    /**
     * Empties the name and power fields so that no old text shows before the first refresh. All
     * four buttons use this activity as their listener, and onClick sorts the clicks by view id.
     */
    private void initViews()
    {
        setPageTitle(AppConfig.getString(R.string.title_setting));

        nameText=findViewById(R.id.text_name);
        nameText.setText("");
        powerText=findViewById(R.id.text_power);
        powerText.setText("");

        openBuzzerButton=findViewById(R.id.btn_openBuzzer);
        openBuzzerButton.setOnClickListener(this);
        closeBuzzerButton=findViewById(R.id.btn_closeBuzzer);
        closeBuzzerButton.setOnClickListener(this);

        changeNameButton=findViewById(R.id.btn_changeName);
        changeNameButton.setOnClickListener(this);

        infoButton=findViewById(R.id.btn_getInfo);
        infoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // The base class sees each click first, before the ids of this screen are checked.
        super.onClick(view);

        switch(view.getId())
        {
            case R.id.btn_openBuzzer:
                // Preference file "data" is opened in private mode. apply() writes in the
                // background. The static flag is also set so the change takes effect without
                // rereading the preference.
                SharedPreferences.Editor editor=getSharedPreferences("data",MODE_PRIVATE).edit();
                editor.putBoolean("buzzer",true);
                editor.apply();
                BleMainActivity.buzzerEnabled=true;
                handler.sendEmptyMessage(2);
                break;
            // Mirrors the case above with false, and sends code 3 for the buzzer-off toast.
            case R.id.btn_closeBuzzer:
                SharedPreferences.Editor editor2=getSharedPreferences("data",MODE_PRIVATE).edit();
                editor2.putBoolean("buzzer",false);
                editor2.apply();
                BleMainActivity.buzzerEnabled=false;
                handler.sendEmptyMessage(3);
                break;
            case R.id.btn_changeName:
                showRenameDialog();
                break;
            case R.id.btn_getInfo:
                refreshDeviceInfo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before initViews, because that method looks up its views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_ble);
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first showing after onCreate, so the fields are
        // filled again each time the screen comes back.
        refreshDeviceInfo();
    }

    /**
     * Turns codes into UI changes. Codes 1 and 6 write the text they carry into the power and name
     * fields. Codes 0, 2, 3, 4, 5, 7, 8 and 9 show the rename, buzzer-on, buzzer-off,
     * rename-failed, power-failed, name-failed, info-success and info-failed toasts. Any other
     * code is ignored.
     */
    class SettingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Empty messages carry a null obj, which the cast lets through; only codes 1 and 6 use
            // the text.
            String content=(String)msg.obj;

            switch(msg.what)
            {
                case 0:
                    showToast(AppConfig.getString(R.string.toast_ble_changNameSuccess));
                    break;
                case 1:
                    powerText.setText(content);
                    break;
                case 2:
                    showToast(AppConfig.getString(R.string.toast_ble_enableBuzzer));
                    break;
                case 3:
                    showToast(AppConfig.getString(R.string.toast_ble_disableBuzzer));
                    break;
                case 4:
                    showToast(AppConfig.getString(R.string.toast_ble_changNameFailed));
                    break;
                case 5:
                    showToast(AppConfig.getString(R.string.toast_ble_getPowerFailed));
                    break;
                case 6:
                    nameText.setText(content);
                    break;
                case 7:
                    showToast(AppConfig.getString(R.string.toast_ble_getNameFailed));
                    break;
                case 8:
                    showToast(AppConfig.getString(R.string.toast_ble_getInfoSuccess));
                    break;
                case 9:
                    showToast(AppConfig.getString(R.string.toast_ble_getInfoFail));
                    break;
                default:
                    break;
            }
        }
    }
}
