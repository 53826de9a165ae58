/*
 * Shows one tag's EPC, passed in through the intent, and lets the user read or flip three on/off
 * settings on it: the LED, BAP control and BAP mode. Each get or set button disables the six
 * action buttons, builds a QueryTask or SetTask for that setting and runs it on a new thread. The
 * task talks to the shared MainActivity.reader, then posts back to the main looper to update the
 * toggle icon, the matching state field and a toast, and to re-enable the buttons. The three
 * boolean fields hold the last state read or written, and each set button writes the opposite of
 * it.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.HexUtils;
import service.IvrJackService;

/**
 * LED标签控制页面
 */
public class LEDControlPageActivity extends BaseActivity {

    private Button getLedButton;
    private Button setLedButton;
    /**
     * Last known LED state, updated only on the main thread by a successful query or set; it
     * starts false, so pressing set before any read asks to turn the LED on.
     */
    private boolean ledState;
    private Button getBapControlButton;
    private Button setBapControlButton;
    /**
     * Same role as ledState, for BAP control.
     */
    private boolean bapControlState;
    private Button getBapModeButton;
    private Button setBapModeButton;
    /**
     * Same role as ledState, for BAP mode.
     */
    private boolean bapModeState;
    private Button helpButton;
    /**
     * Hex EPC string from the intent extra; each task parses it to bytes to select the tag.
     */
    private String epc;
    private TextView epcView;

    /**
     * The "epc" extra key used here must match the one read in findViews.
     */
    public static void start(Context context, String epc) {
        Intent starter = new Intent(context, LEDControlPageActivity.class);
        starter.putExtra("epc", epc);
        context.startActivity(starter);
    }

    /**
     * Blocks a second command while one task is running; the help button is left enabled.
     */
    private void setButtonsEnabled(boolean flag) {
        getLedButton.setEnabled(flag);
        setLedButton.setEnabled(flag);
        getBapControlButton.setEnabled(flag);
        setBapControlButton.setEnabled(flag);
        getBapModeButton.setEnabled(flag);
        setBapModeButton.setEnabled(flag);
    }

    /**
     * Must run after setContentView, since it looks up views in that layout.
     */
    private void findViews() {
        showTitle(AppConfig.getString(R.string.title_ledTag));
        // Null if the activity was started without the extra.
        epc = getIntent().getStringExtra("epc");
        epcView = findViewById(R.id.text_epc);
        epcView.setText(epc);
        getLedButton = findViewById(R.id.btn_getLED);
        getLedButton.setOnClickListener(this);
        setLedButton = findViewById(R.id.btn_setLED);
        setLedButton.setOnClickListener(this);
        // The set toggles start with no icon until a read or set reports the tag's state.
        setLedButton.setBackgroundResource(0);
        getBapControlButton = findViewById(R.id.btn_getBAPControl);
        getBapControlButton.setOnClickListener(this);
        setBapControlButton = findViewById(R.id.btn_setBAPControl);
        setBapControlButton.setOnClickListener(this);
        setBapControlButton.setBackgroundResource(0);
        getBapModeButton = findViewById(R.id.btn_getBAPMode);
        getBapModeButton.setOnClickListener(this);
        setBapModeButton = findViewById(R.id.btn_setBAPMode);
        setBapModeButton.setOnClickListener(this);
        setBapModeButton.setBackgroundResource(0);
        helpButton = findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
    }

    /**
     * The four help lines are shown as list items with no click handler; the close button only
     * dismisses the dialog.
     */
    private void showHelpDialog() {
        String[] resultStringArr = new String[]{AppConfig.getString(R.string.help_led_first), AppConfig.getString(R.string.help_led_second),
                AppConfig.getString(R.string.help_led_third), AppConfig.getString(R.string.help_led_fourth)};
        android.support.v7.app.AlertDialog.Builder resultDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        resultDialogBuilder.setTitle(AppConfig.getString(R.string.alert_title_help));
        resultDialogBuilder.setItems(resultStringArr, null);
        resultDialogBuilder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        resultDialogBuilder.show();
    }

    /**
     * Runs on the main thread; every command branch assigns thread, and help and unknown views
     * return before thread.start(), so no task is started for them.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        Thread thread;
        switch (view.getId()) {
            case R.id.btn_getLED: {
                // Buttons stay disabled until the task's main-thread callback re-enables them.
                setButtonsEnabled(false);
                QueryTask queryTask = new QueryTask();
                queryTask.setEpc(epc);
                queryTask.selectLedState();
                thread = new Thread(queryTask);
                break;
            }
            case R.id.btn_setLED: {
                setButtonsEnabled(false);
                SetTask setTask = new SetTask();
                setTask.setEpc(epc);
                // Writes the opposite of the last known state, e.g. ledState false gives
                // setLed(true) and the on payload.
                setTask.setLed(!ledState);
                thread = new Thread(setTask);
                break;
            }
            case R.id.btn_getBAPControl: {
                setButtonsEnabled(false);
                QueryTask queryTask = new QueryTask();
                queryTask.setEpc(epc);
                queryTask.selectBapControl();
                thread = new Thread(queryTask);
                break;
            }
            case R.id.btn_setBAPControl: {
                setButtonsEnabled(false);
                SetTask setTask = new SetTask();
                setTask.setEpc(epc);
                // 反向设置，例如当前为true，应设置为false
                setTask.setBapControl(!bapControlState);
                thread = new Thread(setTask);
                break;
            }
            case R.id.btn_getBAPMode: {
                setButtonsEnabled(false);
                QueryTask queryTask = new QueryTask();
                queryTask.setEpc(epc);
                queryTask.selectBapMode();
                thread = new Thread(queryTask);
                break;
            }
            case R.id.btn_setBAPMode: {
                setButtonsEnabled(false);
                SetTask setTask = new SetTask();
                setTask.setEpc(epc);
                setTask.setBapMode(!bapModeState);
                thread = new Thread(setTask);
                break;
            }
            case R.id.btn_help:
                showHelpDialog();
                return;
            default:
                return;
        }
        // The task runs on its own thread, and its results reach the UI only through the runnables
        // it posts to the main looper.
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledpage);
        findViews();
    }

    /**
     * Selects the tag by its EPC with access password 0, then sends one read command. A nonzero
     * select code shows the select error and skips the command.
     */
    class QueryTask implements Runnable {

        /**
         * Tag EPC as bytes, from HexUtils.parseHex on the intent's EPC string.
         */
        byte[] epcBytes;
        int password = 0;
        /**
         * Command code chosen by one select method before run: 0xF0 reads LED state, 0xF2 BAP
         * control and 0x010D BAP mode; run's switch matches the same codes.
         */
        short command;

        public void setEpc(String epc) {
            epcBytes = HexUtils.parseHex(epc);
        }

        public void selectLedState() {
            command = 0xF0;
        }

        public void selectBapControl() {
            command = 0xF2;
        }

        public void selectBapMode() {
            command = 0x010D;
        }

        @Override
        public void run() {
            // Runs on the worker thread; a code of 0 is treated as a successful select.
            final int code = MainActivity.reader.selectTag(password, epcBytes);
            final IvrJackService.Payload receivePayload = new IvrJackService.Payload();
            // The command is sent from this worker too, only after a successful select.
            final int code2 = code == 0 ? MainActivity.reader.transmitWithResult((byte) 1, command, (byte) 1, receivePayload) : 0;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On success a second runnable is posted to the same looper, so
                    // setButtonsEnabled(true) below runs before the result is shown.
                    if (code == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String msg;
                                if (code2 == 0) {
                                    switch (command) {
                                        // 读取LED状态
                                        case 0xF0: {
                                            // 返回0xE6或0xC6表示LED为打开状态
                                            if (receivePayload.bytes[0] == (byte) 0xE6 || receivePayload.bytes[0] == (byte) 0xC6) {
                                                setLedButton.setBackgroundResource(R.mipmap.toggle_open);
                                                ledState = true;
                                            } else {
                                                setLedButton.setBackgroundResource(R.mipmap.toggle_close);
                                                ledState = false;
                                            }
                                            break;
                                        }
                                        // 读取BAP控制状态
                                        case 0xF2:
                                            // Only the low bit of the second reply byte counts,
                                            // e.g. 0x03 & 0x01 = 1 gives on, while 0x02 gives off.
                                            if ((byte) (receivePayload.bytes[1] & 0x01) == 1) {
                                                setBapControlButton.setBackgroundResource(R.mipmap.toggle_open);
                                                bapControlState = true;
                                            } else {
                                                setBapControlButton.setBackgroundResource(R.mipmap.toggle_close);
                                                bapControlState = false;
                                            }
                                            break;
                                        // 读取BAP模式
                                        case 0x010D:
                                            if ((byte) (receivePayload.bytes[1] & 0x01) == 1) {
                                                setBapModeButton.setBackgroundResource(R.mipmap.toggle_open);
                                                bapModeState = true;
                                            } else {
                                                setBapModeButton.setBackgroundResource(R.mipmap.toggle_close);
                                                bapModeState = false;
                                            }
                                            break;
                                    }
                                    msg = AppConfig.getString(R.string.toast_success_get);
                                } else {
                                    // The reader's nonzero result code is appended to the message.
                                    msg = AppConfig.getString(R.string.toast_error_get) + code2;
                                }
                                Toast.makeText(LEDControlPageActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Select failed, so no command was sent; the select code is shown instead.
                        Toast.makeText(LEDControlPageActivity.this, AppConfig.getString(R.string.toast_error_select) + code, Toast.LENGTH_SHORT).show();
                    }
                    setButtonsEnabled(true);
                }
            });
        }
    }

    /**
     * Same select-then-send flow as QueryTask, but writes a two-byte payload with
     * transmitWithBuffer; on success the state field and icon are set from the payload that was
     * sent, not from a reply.
     */
    class SetTask implements Runnable {

        byte[] epcBytes;
        int password = 0;
        short command;
        /**
         * Two-byte value written for the chosen setting; one of the three setters fills it
         * together with command, and one of them must be called before run.
         */
        byte[] payload;

        public void setEpc(String epc) {
            epcBytes = HexUtils.parseHex(epc);
        }

        /**
         * Only byte 0 differs between on and off; run later compares it with "E6" to set ledState.
         */
        public void setLed(boolean flag) {
            command = 0xF0;
            if (flag) {
                payload = new byte[]{(byte) 0xE6, 0};  // 打开LED
            } else {
                payload = new byte[]{(byte) 0xE0, 0};  // 关闭LED
            }
        }

        /**
         * Byte 0 stays 0x80 and byte 1 is 1 for on or 0 for off; run reads byte 1 back.
         */
        public void setBapControl(boolean flag) {
            command = 0xF2;
            if (flag) {
                payload = new byte[]{(byte) 0x80, 1};
            } else {
                payload = new byte[]{(byte) 0x80, 0};
            }
        }

        /**
         * As for BAP control, byte 1 alone holds the flag, here with byte 0 set to 0.
         */
        public void setBapMode(boolean flag) {
            command = 0x010D;
            if (flag) {
                payload = new byte[]{0, 1};
            } else {
                payload = new byte[]{0, 0};
            }
        }

        @Override
        public void run() {
            final int code = MainActivity.reader.selectTag(password, epcBytes);
            // Sent only after a successful select; otherwise code2 is left at 0 and the select
            // error is reported instead.
            final int code2 = code == 0 ? MainActivity.reader.transmitWithBuffer((byte) 1, command, (byte) 1, payload) : 0;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (code == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                String msg;
                                if (code2 == 0) {
                                    switch (command) {
                                        case 0xF0:
                                            // String.format with %02X prints a negative byte as
                                            // unsigned, so (byte) 0xE6 gives "E6" and ledState
                                            // becomes true, while 0xE0 gives "E0" and false.
                                            ledState = TextUtils.equals(String.format("%02X", payload[0]), "E6");
                                            setLedButton.setBackgroundResource(ledState ? R.mipmap.toggle_open : R.mipmap.toggle_close);
                                            break;
                                        case 0xF2:
                                            // Byte 1 formats as "01" only when it is 1, so payload
                                            // {0x80, 1} sets bapControlState to true.
                                            bapControlState = TextUtils.equals(String.format("%02X", payload[1]), "01");
                                            setBapControlButton.setBackgroundResource(bapControlState ? R.mipmap.toggle_open : R.mipmap.toggle_close);
                                            break;
                                        case 0x010D:
                                            bapModeState = TextUtils.equals(String.format("%02X", payload[1]), "01");
                                            setBapModeButton.setBackgroundResource(bapModeState ? R.mipmap.toggle_open : R.mipmap.toggle_close);
                                            break;
                                    }
                                    msg = AppConfig.getString(R.string.toast_success_set);
                                } else {
                                    msg = AppConfig.getString(R.string.toast_error_set) + code2;
                                }
                                Toast.makeText(LEDControlPageActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(LEDControlPageActivity.this, AppConfig.getString(R.string.toast_error_select) + code, Toast.LENGTH_SHORT).show();
                    }
                    setButtonsEnabled(true);
                }
            });
        }
    }
}
