/*
 * Shows a control page for one tag, whose EPC hex string is passed in by launch, with get and set
 * buttons for three settings: LED, BAP control and BAP mode. Each click builds a ReadRequest or
 * WriteRequest. The request converts the EPC to bytes, picks a command code and hands itself to
 * reader. The result comes back in a listener that redraws the matching toggle and stores the
 * state in ledOn, bapControlOn or bapModeOn. Set buttons always request the opposite of that
 * stored state, and the six get/set buttons stay disabled while a request is outstanding.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.comm.Session;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

public class BULEDControlPageActivity extends BUBaseActivity implements View.OnClickListener {
    /**
     * The three set buttons also act as on/off indicators through their background image, while
     * the get buttons only query.
     */
    private Button getLedButton,setLedButton,getBapControlButton,setBapControlButton,getBapModeButton,setBapModeButton;
    private TextView epcText;
    private Button helpButton;
    private String epc;
    /**
     * These hold the last state reported by a successful read or write. All three start false, so
     * a set click before any get asks to turn the setting on.
     */
    private boolean ledOn,bapControlOn,bapModeOn;


    /**
     * The EPC travels under the "epc" extra, which initViews reads back. It must be a hex string,
     * because both request types parse it with HexUtils.parseHex.
     */
    public static void launch(Context context, String epc){
        Intent intent = new Intent(context,BULEDControlPageActivity.class);
        intent.putExtra("epc",epc);
        context.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledpage);

        initViews();

    }

    /**
     * Only the six get/set buttons are covered, so the help button stays usable while a request is
     * pending.
     */
    private void setButtonsEnabled(boolean value){
        getLedButton.setEnabled(value);
        setLedButton.setEnabled(value);
        getBapControlButton.setEnabled(value);
        setBapControlButton.setEnabled(value);
        getBapModeButton.setEnabled(value);
        setBapModeButton.setEnabled(value);
    }

    @Override
    protected void enableControls(){
        // Keeps the six request buttons in step with the base class's control state.
        super.enableControls();
        setButtonsEnabled(true);
    }

    @Override
    protected void disableControls(){
        super.disableControls();
        setButtonsEnabled(false);
    }

    private void initViews(){
        setActionBarTitle(AppConfig.getString(R.string.title_ledTag));
        Intent intent = getIntent();
        epc = intent.getStringExtra("epc");
        epcText = (TextView)findViewById(R.id.text_epc);
        epcText.setText(epc);

        getLedButton = (Button)findViewById(R.id.btn_getLED);
        getLedButton.setOnClickListener(this);
        setLedButton = (Button)findViewById(R.id.btn_setLED);
        setLedButton.setOnClickListener(this);
        // Clearing the background hides any on/off image until a read or write reports the
        // setting's state. The same is done for the other two set buttons.
        setLedButton.setBackgroundResource(0);
        getBapControlButton = (Button)findViewById(R.id.btn_getBAPControl);
        getBapControlButton.setOnClickListener(this);
        setBapControlButton = (Button)findViewById(R.id.btn_setBAPControl);
        setBapControlButton.setOnClickListener(this);
        setBapControlButton.setBackgroundResource(0);
        getBapModeButton = (Button)findViewById(R.id.btn_getBAPMode);
        getBapModeButton.setOnClickListener(this);
        setBapModeButton = (Button)findViewById(R.id.btn_setBAPMode);
        setBapModeButton.setOnClickListener(this);
        setBapModeButton.setBackgroundResource(0);
        helpButton = (Button)findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);

    }

    private void showHelpDialog(){
        String[] items;
        items = new String[]{
                AppConfig.getString(R.string.help_led_first),
                AppConfig.getString(R.string.help_led_second),
                AppConfig.getString(R.string.help_led_third),
                AppConfig.getString(R.string.help_led_fourth)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        // The help lines are shown as a plain list, and with a null listener tapping an item has
        // no action.
        builder.setItems(items, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the button closes the dialog by itself
                    }
                });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Example: with ledOn false, setLed(true) sends command 0xF0 with data {0xE6, 0x00}.
            // After that write succeeds ledOn is true, so the next click sends {0xE0, 0x00}.
            case R.id.btn_setLED:
                WriteRequest led = new WriteRequest();
                led.setEpc(this.epc);
                led.setLed(!ledOn);
                led.send();
                break;
            case R.id.btn_getLED:
                ReadRequest ledGet = new ReadRequest();
                ledGet.setEpc(this.epc);
                ledGet.selectLed();
                ledGet.send();
                break;
            case R.id.btn_setBAPControl:
                WriteRequest setBapControl = new WriteRequest();
                setBapControl.setEpc(this.epc);
                setBapControl.setBapControl(!bapControlOn);
                setBapControl.send();
                break;
            case R.id.btn_getBAPControl:
                ReadRequest bapControlGet = new ReadRequest();
                bapControlGet.setEpc(this.epc);
                bapControlGet.selectBapControl();
                bapControlGet.send();
                break;
            case R.id.btn_setBAPMode:
                WriteRequest setBapMode = new WriteRequest();
                setBapMode.setEpc(this.epc);
                setBapMode.setBapMode(!bapModeOn);
                setBapMode.send();
                break;
            case R.id.btn_getBAPMode:
                ReadRequest bapModeGet = new ReadRequest();
                bapModeGet.setEpc(this.epc);
                bapModeGet.selectBapMode();
                bapModeGet.send();
                break;
            case R.id.btn_help:
                showHelpDialog();
                break;
        }

    }

    // Reads one tag register (LED, BAP control or BAP mode) and updates the matching toggle.
    class ReadRequest {
        short command;
        byte[] epcBytes;
        byte[] payload = new byte[4];

        /**
         * Command codes set here drive both the request and the switch in send's listener, so any
         * new select method needs a matching case there.
         */
        public void selectBapControl() {
            this.command = (short) 0xF2;
        }

        public void setEpc(String epc) {
            this.epcBytes = HexUtils.parseHex(epc);
        }

        public void selectBapMode() {
            this.command = (short) 0x010D;
        }

        public void selectLed() {
            this.command = (short) 0xF0;
        }

        final BULEDControlPageActivity getActivity() {
            return BULEDControlPageActivity.this;
        }

        public void send() {
            // The buttons are re-enabled only inside the listener, so no second request can start
            // before this one answers, whether it succeeds or fails.
            setButtonsEnabled(false);
            reader.read(new Session.ReadListener() {
                public void onBlock(int error, byte[] data) {
                    Toast toast;
                    if (error == 0) {
                        // The switch compares the int value of command, and 0x010D fits in a
                        // short, so it matches its case unchanged.
                        switch (command) {
                            case 0xf0:
                                // Either 0xE6 or 0xC6 in the first byte counts as on. Any other
                                // value, for example 0xE0, counts as off.
                                if (data[0] == (byte)0xe6 || data[0] == (byte)0xc6){
                                    setLedButton.setBackgroundResource(R.mipmap.toggle_open);
                                    ledOn = true;
                                } else {
                                    getActivity().setLedButton.setBackgroundResource(R.mipmap.toggle_close);
                                    ledOn = false;
                                }
                                break;
                            case 0xf2:
                                // Only the low bit of the second byte matters, so 0x03 gives 1
                                // (on) and 0x02 gives 0 (off).
                                byte bapControlBit = (byte) (data[1] & 1);
                                Button bapControlButton = getActivity().setBapControlButton;
                                if (bapControlBit == 1) {
                                    bapControlButton.setBackgroundResource(R.mipmap.toggle_open);
                                    bapControlOn = true;
                                } else {
                                    bapControlButton.setBackgroundResource(R.mipmap.toggle_close);
                                    bapControlOn = false;
                                }
                                break;
                            case 0x010D:
                                byte bapModeBit = (byte) (data[1] & 1);
                                Button bapModeButton = getActivity().setBapModeButton;
                                if (bapModeBit == 1) {
                                    bapModeButton.setBackgroundResource(R.mipmap.toggle_open);
                                    bapModeOn = true;
                                } else {
                                    bapModeButton.setBackgroundResource(R.mipmap.toggle_close);
                                    bapModeOn = false;
                                }
                                break;
                        }
                        toast = Toast.makeText(BULEDControlPageActivity.this, AppConfig.getString(R.string.toast_success_get), Toast.LENGTH_SHORT);
                    }else {
                        toast = Toast.makeText(BULEDControlPageActivity.this, AppConfig.getString(R.string.toast_error_select)+ error, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    setButtonsEnabled(true);
                }
            }, this.payload, this.epcBytes, (byte) 3, this.command, (short) 1);
        }
    }

    // Writes one tag register (LED, BAP control or BAP mode) and updates the matching toggle.
    class WriteRequest {
        /**
         * The two bytes to write come from setLed, setBapControl or setBapMode. One of these must
         * run before send so that data and command are both set.
         */
        byte[] data;
        short command;
        byte[] epcBytes;
        byte[] payload = new byte[4];

        final BULEDControlPageActivity getActivity() {
            return BULEDControlPageActivity.this;
        }

        public void send() {
            setButtonsEnabled(false);
            reader.write(new Session.WriteListener() {
                public void onWrite(int error) {
                    Toast t;
                    if (error == 0) {
                        switch (command) {
                            case 0xF0:
                                // The new state is taken from the bytes that were sent, not read
                                // back from the tag. %02X prints a negative byte unsigned, so 0xE6
                                // becomes "E6" and gives true, while 0xE0 becomes "E0" and gives
                                // false.
                                getActivity().ledOn = TextUtils.equals(String.format("%02X", data[0]), "E6");
                                setLedButton.setBackgroundResource(ledOn ?R.mipmap.toggle_open:R.mipmap.toggle_close);
                                break;
                            case 242:
                                // data[1] is 1 or 0 from setBapControl, formatted as "01" or "00",
                                // so the flag mirrors the requested value.
                                getActivity().bapControlOn = TextUtils.equals(String.format("%02X", data[1]), "01");
                                setBapControlButton.setBackgroundResource(bapControlOn ?R.mipmap.toggle_open:R.mipmap.toggle_close);
                                break;
                            case 0x010D:
                                getActivity().bapModeOn = TextUtils.equals(String.format("%02X", data[1]), "01");
                                setBapModeButton.setBackgroundResource(bapModeOn ?R.mipmap.toggle_open:R.mipmap.toggle_close);
                                break;
                        }
                        t = Toast.makeText(BULEDControlPageActivity.this, AppConfig.getString(R.string.toast_success_set), Toast.LENGTH_SHORT);
                    } else {
                        t = Toast.makeText(BULEDControlPageActivity.this, AppConfig.getString(R.string.toast_error_get) + error, Toast.LENGTH_SHORT);
                    }
                    t.show();
                    setButtonsEnabled(true);
                }

            }, this.payload, this.epcBytes, (byte) 3, this.command, (short) 1, this.data);
        }

        public void setEpc(String epc) {
            this.epcBytes = HexUtils.parseHex(epc);
        }

        /**
         * Only the first byte differs between on (0xE6) and off (0xE0), and the write listener's
         * 0xF0 case checks exactly that byte.
         */
        public void setLed(boolean led) {
            this.command = (short) 0xF0;
            if (led) {
                this.data = new byte[]{(byte)0xe6, 0x00};
            } else {
                this.data = new byte[]{(byte)0xe0, 0x00};
            }
        }

        public void setBapControl(boolean Control) {
            this.command = (short) 0xF2;
            if (Control) {
                // The first byte is 0x80 in both cases. The second byte, 1 or 0, is what the write
                // listener reads as the new state.
                this.data = new byte[]{(byte) 0x80, 1};
            } else {
                this.data = new byte[]{(byte) 0x80, 0};
            }
        }

        public void setBapMode(boolean Mode) {
            this.command = (short) 0x010D;
            // The first byte is always 0, and the second byte carries the requested state, which
            // the write listener reads back the same way.
            if (Mode) {
                this.data = new byte[]{0, 1};
            } else {
                this.data = new byte[]{0, 0};
            }
        }
    }
}
