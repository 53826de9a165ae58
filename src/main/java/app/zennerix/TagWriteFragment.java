/*
 * Write screen for the tag whose EPC the hosting activity holds: the user picks a bank, a hex word
 * offset and a hex word length and enters hex data, and writeTag selects the tag by EPC and then
 * writes. validateInput must pass before WriteParams parses the fields, and each click builds new
 * params from the current epcHex. After a successful write to the EPC bank, the written words that
 * fall inside the EPC are copied into the local EPC bytes. The new grouped EPC is then shown and
 * handed back to the activity, so later writes select the tag by it.
 */
package app.zennerix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.comm.Session;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.bu01.activity.BUReadWriteActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

/**
 * epcHex and epcLength describe the EPC read at view creation; only epcHex changes afterwards,
 * when an EPC write succeeds.
 */
public class TagWriteFragment extends BaseReaderFragment implements View.OnClickListener {
    private View rootView;
    // 父级活动
    private BUReadWriteActivity activity;
    // 写入按钮
    private Button writeButton;
    // 帮助按钮
    private Button helpButton;
    // EPC显示框
    private TextView epcText;
    // 访问密码
    private EditText passwordEdit;
    // 起始字地址
    private EditText offsetEdit;
    // 数据区
    private RadioGroup memBankGroup;
    // 写入字长
    private EditText lengthEdit;
    // 写入数据
    private EditText dataEdit;
    // 写入结果
    private TextView resultText;
    // 写入长度
    private TextView lengthText;


    // EPC
    private String epcHex;
    // EPC长度
    private int epcLength;

    /**
     * Maps the checked radio to the bank byte passed to write: EPC 1, USER 3, RFU 0, and 1 when
     * none of these is checked.
     */
    private byte getMemBank() {
        byte mem_bank;
        switch (memBankGroup.getCheckedRadioButtonId()) {
            case R.id.radio_EPC:
                mem_bank = 1;
                break;
            case R.id.radio_USER:
                mem_bank = 3;
                break;
            case R.id.radio_RFU:
                mem_bank = 0;
                break;
            default:
                mem_bank = 1;
        }
        return mem_bank;
    }

    // 初始化界面
    private void initViews() {
        // 初始化标签信息
        epcHex = activity.getEpc();
        epcText = rootView.findViewById(R.id.text_epc);
        epcText.setText(epcHex);
        // EPC字节长度，十六进制再除二
        epcLength = epcHex.replace(" ", "").length() / 2;

        // 初始化写入按钮
        writeButton = rootView.findViewById(R.id.btn_writeTag);
        writeButton.setOnClickListener(this);

        // 初始化帮助按钮
        helpButton = rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);

        // 初始化访问密码
        passwordEdit = rootView.findViewById(R.id.edit_password);
        // 初始化起始字地址
        offsetEdit = rootView.findViewById(R.id.edit_offset);
        // 初始化数据区
        memBankGroup = rootView.findViewById(R.id.radio_group);
        // Checked before the listener is attached at the end of initViews, so the presets there do
        // not run now; only the length is preset below.
        memBankGroup.check(R.id.radio_EPC);
        // 初始化写入字长
        lengthEdit = rootView.findViewById(R.id.edit_length);
        // 16 bytes is 8 words; a 12-byte EPC gets no length preset here.
        if (epcLength == 16) {
            lengthEdit.setText("8");
        }
        // 初始化数据输入
        dataEdit = rootView.findViewById(R.id.text_send);
        dataEdit.setText("");
        // 初始化结果显示
        resultText = rootView.findViewById(R.id.text_sendResult);
        resultText.setText("");
        // 初始化长度显示
        lengthText = rootView.findViewById(R.id.text_sendLength);
        lengthText.setText("");

        // Presets offset and length, both read later as hex: a 12-byte EPC gives offset 2 and
        // length 6 words, the whole EPC after word 2; other EPC sizes leave the fields unchanged.
        memBankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_EPC:
                        // 选中EPC区域
                        if (epcLength == 12) {
                            offsetEdit.setText("2");
                            lengthEdit.setText("6");
                        } else if (epcLength == 16) {
                            offsetEdit.setText("2");
                            lengthEdit.setText("8");
                        }
                        break;
                    case R.id.radio_RFU:
                        // 选中RFU区域
                        offsetEdit.setText("2");
                        lengthEdit.setText("2");
                        break;
                    case R.id.radio_USER:
                        // 选中User区域
                        offsetEdit.setText("0");
                        lengthEdit.setText("1");
                        break;
                }
            }
        });
    }

    private void showHelpDialog() {
        String[] messages = {
                AppConfig.getString(R.string.help_writeTag_first),
                AppConfig.getString(R.string.help_writeTag_second),
                AppConfig.getString(R.string.help_writeTag_third),
                AppConfig.getString(R.string.help_writeTag_fourth),
                AppConfig.getString(R.string.help_writeTag_fifth),
                AppConfig.getString(R.string.help_writeTag_sixth),
                AppConfig.getString(R.string.help_writeTag_seventh),
                AppConfig.getString(R.string.help_writeTag_eighth),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        builder.setItems(messages, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    /**
     * Checks run in field order and stop at the first failure with its own toast; the length is
     * parsed as hex only after all format checks.
     */
    private boolean validateInput() {
        if (!isHexString(passwordEdit.getText().toString())) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_accPwd), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isHexString(offsetEdit.getText().toString())) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_offset), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isHexString(lengthEdit.getText().toString())) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_length), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isHexString(dataEdit.getText().toString().replace(" ", ""))) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_data), Toast.LENGTH_SHORT).show();
            return false;
        }
        int length = Integer.parseInt(lengthEdit.getText().toString(), 16);
        int textlength = dataEdit.getText().toString().replace(" ", "").length();
        // Each 16-bit word is four hex characters: length "6" needs 24 data characters and "A" (10
        // words) needs 40, with spaces not counted.
        if (length * 4 != textlength) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_dataLength), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void setWriteButtonState(boolean enabled) {
        // Set the text properly.
        int textRes = enabled ? R.string.btn_uhf_writetag_write : R.string.btn_uhf_writetag_writing;
        writeButton.setText(AppConfig.getString(textRes));

        // Set the button state.
        writeButton.setEnabled(enabled);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_writetag, container, false);
        activity = (BUReadWriteActivity) getActivity();

        initViews();

        return rootView;
    }

    /**
     * Toggles enabled only; the label is set by setWriteButtonState.
     */
    public void setWriteEnabled(boolean enabled) {
        writeButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_help:
                showHelpDialog();
                break;
            case R.id.btn_writeTag:
                // Validation runs before resultText is cleared, so rejected input leaves the
                // previous result visible.
                if (!validateInput())
                    return;

                resultText.setText("");
                WriteParams params = new WriteParams();
                params.setEpc(epcHex);
                params.setPassword(passwordEdit.getText().toString());
                params.setOffset(offsetEdit.getText().toString());
                params.setMemBank(getMemBank());
                params.setLength(lengthEdit.getText().toString());
                params.setData(dataEdit.getText().toString());
                // Shows data.length, the number of parsed data bytes, not the word count.
                lengthText.setText(String.format(
                        AppConfig.getString(R.string.text_uhf_uhf_sendLength), params.data.length));
                params.writeTag();
                break;
        }
    }

    /**
     * One write request: the setters parse the text fields, and writeTag sends select and then
     * write with these values.
     */
    class WriteParams {
        byte memBank;
        byte[] password;
        short offset;
        short length;
        byte[] data;
        byte[] epc;

        public void setMemBank(byte memBank) {
            this.memBank = memBank;
        }

        public void setPassword(String passwordStr) {
            // Left-pads to eight hex characters: "12AB" becomes "000012AB".
            String padded = "00000000".substring(0, 8 - passwordStr.length()) + passwordStr;
            password = HexUtils.parseHexUnchecked(padded);
        }

        public void setOffset(String offsetStr) {
            // Word offset parsed as hex: "10" gives 16.
            offset = Short.parseShort(offsetStr, 16);
        }

        public void setData(String dateStr) {
            data = HexUtils.parseHex(dateStr);
        }

        public void setEpc(String epcStr) {
            epc = HexUtils.parseHex(epcStr);
        }

        public void setLength(String lengthStr) {
            // Parsed as hex like the offset: "A" gives 10 words.
            length = (short) Integer.parseInt(lengthStr, 16);
        }

        /**
         * Sends select for the current EPC first, then on code 0 sends write with
         * the write itself. The button is re-enabled on every reply path. If there is no reader,
         * nothing is sent and the button stays as it was.
         */
        public void writeTag() {
            // 装载读写器对象
            reader = ((UHFApplication) (activity.getApplication())).getHelper();
            if (reader != null) {
                setWriteButtonState(false);
                reader.select(new Session.SelectListener() {
                    @Override
                    public void onSelect(int errCode) {
                        if (errCode == 0) {
                            // Write is sent only from a successful select reply, with the same epc
                            // array used for the select.
                            reader.write(new Session.WriteListener() {
                                @Override
                                public void onWrite(int errCode) {
                                    if (errCode == 0) {
                                        resultText.setText(AppConfig.getString(R.string.text_success_write));
                                        // 更新主界面的显示数据
                                        if (memBankGroup.getCheckedRadioButtonId() == R.id.radio_EPC) {
                                            // 截取 EPC 区域相应的字节
                                            // EPC从第二个字开始
                                            if (offset >= 2 && (offset < epc.length / 2 + 2)) {
                                                // 截取的长度不能超越 EPC区域的最大长度
                                                int sendLength = data.length;
                                                // Clamps the copy to the words left in the EPC: with
                                                // a 12-byte EPC (words 2 to 7) and offset 6, 8 data
                                                // bytes would reach word 10, so only (8 - 6) * 2 = 4
                                                // bytes are copied, starting at byte (6 - 2) * 2 =
                                                // 8.
                                                if (data.length / 2 + offset > epc.length / 2 + 2) {
                                                    sendLength = (epc.length / 2 + 2 - offset) * 2;
                                                }
                                                // 写入内存
                                                System.arraycopy(data, 0, epc, (offset - 2) * 2, sendLength);
                                                epcHex = HexUtils.toHexGrouped(epc);
                                                epcText.setText(epcHex);
                                                // Later clicks build WriteParams from epcHex, so the
                                                // next select uses the rewritten EPC.
                                                activity.setEpc(epcHex);
                                            }
                                        }

                                    } else {
                                        // A write failure reports the write code; the button is
                                        // restored below for both outcomes.
                                        resultText.setText(String.format(
                                                AppConfig.getString(R.string.text_fail_write), errCode));
                                    }
                                    setWriteButtonState(true);
                                }
                            }, password, epc, memBank, offset, length, data);
                        } else {
                            // A nonzero select code skips the write and is reported with the same
                            // write-failure text.
                            resultText.setText(String.format(
                                    AppConfig.getString(R.string.text_fail_write), errCode));
                            setWriteButtonState(true);
                        }
                    }
                }, epc);
            }
        }
    }
}
