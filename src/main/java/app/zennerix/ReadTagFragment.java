/*
 * Reads a block of words from one tag, using the EPC supplied by the hosting activity and the
 * bank, offset, length and password entered on screen. A read first selects the tag by its EPC.
 * The read is issued only after the select reports zero, and both results are written into the
 * receive box and the result line. ReadTagRequest converts the text fields into the byte and short
 * values the session expects. The read button stays disabled with the reading label until a
 * callback arrives. Changing the bank radio fills in a default offset and length, which depend on
 * the EPC's byte length.
 */
package app.zennerix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.HexUtils;
import app.comm.Session;
import com.talnolix.bu01.activity.BUReadWriteActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

public class ReadTagFragment extends BaseReaderFragment implements View.OnClickListener {

    private Button readButton;
    private Button helpButton;
    private TextView epcText;
    private EditText passwordEdit;
    private EditText offsetEdit;
    private EditText lengthEdit;
    private EditText receiveEdit;
    private RadioGroup memoryBankGroup;
    private TextView receiveResultText;

    private BUReadWriteActivity activity;

    /**
     * Byte count of the EPC: half its hex digit count after spaces are removed. Only the values 12
     * and 16 get EPC bank defaults.
     */
    private int epcByteLength;
    private String epcHex;
    private View rootView;

    /**
     * 得到电子标签Bank值
     *
     * @return Bank值
     */
    private byte getMemoryBank() {
        // Maps the checked radio to bank number 0 to 3 in RFU, EPC, TID, USER order; if no listed
        // button is checked it falls back to 1, the EPC bank.
        int checkedId = memoryBankGroup.getCheckedRadioButtonId();
        byte memoryBank;
        switch (checkedId) {
            case R.id.radio_RFU:
                memoryBank = 0;
                break;
            case R.id.radio_EPC:
                memoryBank = 1;
                break;
            case R.id.radio_TID:
                memoryBank = 2;
                break;
            case R.id.radio_USER:
                memoryBank = 3;
                break;
            default:
                memoryBank = 1;
                break;
        }
        return memoryBank;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readtag, container, false);
        activity = (BUReadWriteActivity) getActivity();
        initViews();
        return rootView;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        epcHex = activity.getEpc();
        epcText = rootView.findViewById(R.id.text_epc);
        epcText.setText(epcHex);
        // Example: "E200 3412 0123 4567 89AB CDEF" has 24 hex digits after spaces are removed,
        // giving 12 bytes.
        epcByteLength = epcHex.replace(" ", "").length() / 2;
        // 读标签按钮
        readButton = rootView.findViewById(R.id.btn_readTag);
        readButton.setOnClickListener(this);
        // 帮助按钮
        helpButton = rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        // 访问密码Edit
        passwordEdit = rootView.findViewById(R.id.edit_password);
        // 偏移量Edit
        offsetEdit = rootView.findViewById(R.id.edit_offset);
        // BankRadio组
        memoryBankGroup = rootView.findViewById(R.id.radio_group);
        // EPC is checked before the change listener is set, so the listener's defaults are not
        // applied; only the 16-byte case gets a length preset below.
        memoryBankGroup.check(R.id.radio_EPC);
        // 长度
        lengthEdit = rootView.findViewById(R.id.edit_length);
        if (epcByteLength == 16) {
            lengthEdit.setText("8");
        }
        // 接收数据Edit
        receiveEdit = rootView.findViewById(R.id.text_receive);
        receiveEdit.setText("");
        // 接收结果
        receiveResultText = rootView.findViewById(R.id.text_receiveResult);
        receiveResultText.setText("");
        // Bank切换监听器，更改偏移量和长度的编辑框中的数据
        memoryBankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Offset and length are counted in words and parsed as hex later, so "2" and "8"
                // mean word 2 and eight words.
                int checkedRadioButtonId = group.getCheckedRadioButtonId();
                switch (checkedRadioButtonId) {
                    case R.id.radio_RFU:
                        offsetEdit.setText("2");
                        lengthEdit.setText("2");
                        break;
                    case R.id.radio_EPC:
                        // Offset 2 skips the two leading words of the EPC bank. A 12-byte EPC is
                        // six 16-bit words and a 16-byte EPC is eight. Any other EPC size leaves
                        // both fields unchanged.
                        if (epcByteLength == 12) {
                            offsetEdit.setText("2");
                            lengthEdit.setText("6");
                        } else if (epcByteLength == 16) {
                            offsetEdit.setText("2");
                            lengthEdit.setText("8");
                        }
                        break;
                    case R.id.radio_TID:
                        offsetEdit.setText("0");
                        lengthEdit.setText("4");
                        break;
                    case R.id.radio_USER:
                        offsetEdit.setText("0");
                        lengthEdit.setText("1");
                        break;
                }
            }
        });
    }

    /**
     * 显示帮助对话框
     */
    private void showHelpDialog() {
        String[] item = {AppConfig.getString(R.string.help_readTag_first),
                AppConfig.getString(R.string.help_readTag_second),
                AppConfig.getString(R.string.help_readTag_third),
                AppConfig.getString(R.string.help_readTag_fourth),
                AppConfig.getString(R.string.help_readTag_fifth),
                AppConfig.getString(R.string.help_readTag_sixth),
                AppConfig.getString(R.string.help_readTag_seventh)};
        android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(activity);
        ab.setTitle(AppConfig.getString(R.string.alert_title_help));
        ab.setItems(item, null);
        ab.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ab.show();
    }

    /**
     * 校验访问密码、偏移量和长度是否为16进制字符串，不合法时提示
     * @return true-全部合法，false-存在不合法的输入
     */
    private boolean validateInput() {
        // Checks run in the order password, offset, length; the first failure shows its own toast
        // and returns, so only one message appears per tap.
        if (!isHexString(passwordEdit.getText().toString())) {
            Toast.makeText(activity,
                    AppConfig.getString(R.string.toast_error_accPwd),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isHexString(offsetEdit.getText().toString())) {
            Toast.makeText(activity,
                    AppConfig.getString(R.string.toast_error_offset),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isHexString(lengthEdit.getText().toString())) {
            Toast.makeText(activity,
                    AppConfig.getString(R.string.toast_error_length),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 设置读按钮的使能状态
     */
    private void setReadButtonState(boolean state) {
        // While disabled the button shows the reading label so the user can see a request is
        // pending; true restores the read label.
        this.readButton.setText(state
                ? AppConfig.getString(R.string.btn_uhf_readtag_read)
                : AppConfig.getString(R.string.btn_uhf_readtag_reading));
        this.readButton.setEnabled(state);
    }

    /**
     * 刷新EPC
     */
    public void refreshEpc() {
        // Only the hex string and its label are refreshed; epcByteLength keeps the value computed
        // in initViews, so bank defaults still follow the first EPC.
        this.epcHex = activity.getEpc();
        this.epcText.setText(this.epcHex);
    }

    /**
     * 设置是否能使用读取按钮
     * @param readEnabled 是否能用
     */
    public void setReadEnabled(boolean readEnabled) {
        this.readButton.setEnabled(readEnabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_help:
                this.showHelpDialog();
                break;
            case R.id.btn_readTag:
                if (this.validateInput()) {
                    receiveEdit.setText("");
                    receiveResultText.setText("");

                    // Every field is read once at tap time, so edits made while the request runs
                    // do not affect it.
                    ReadTagRequest readTagRequest = new ReadTagRequest();
                    readTagRequest.setEpcData(epcHex);
                    readTagRequest.setAccessPassword(passwordEdit.getText().toString());
                    readTagRequest.setStartOffset(offsetEdit.getText().toString());
                    readTagRequest.setMemoryBank(getMemoryBank());
                    readTagRequest.setWordCount(lengthEdit.getText().toString());
                    readTagRequest.execute();
                }
            default:
                break;
        }
    }

    // 读请求类
    class ReadTagRequest {

        /**
         * These hold the converted values; they must be filled through the setters before execute,
         * which passes them on to select and read.
         */
        byte memoryBank;
        byte[] accessPassword;
        byte[] epcData;
        short startOffset;
        short wordCount;

        /**
         * 执行读标签请求
         */
        public void execute() {
            // The session is fetched again on each request; if there is none, nothing is sent and
            // the button is left as it was.
            reader = ((UHFApplication) activity.getApplication()).getHelper();
            if (reader != null) {

                // Disabled before select so repeated taps cannot start a second request; every
                // callback path below re-enables it.
                setReadButtonState(false);

                // The select callback gates the read: a non-zero select status is reported as a
                // read failure with that code, and no read is sent.
                reader.select(new Session.SelectListener() {
                    @Override
                    public void onSelect(int deviceError) {
                        if (deviceError == 0) {
                            reader.read(new Session.ReadListener() {
                                @Override
                                public void onBlock(int error, byte[] data) {
                                    // On success the data is shown as spaced hex together with its
                                    // byte count; for example, reading two words gives four bytes.
                                    if (error == 0) {
                                        receiveEdit.setText(HexUtils.toHexSpaced(data));
                                        receiveResultText.setText(String.format(
                                                AppConfig.getString(R.string.text_uhf_hf_receiveLength),
                                                data.length));
                                    } else {
                                        receiveEdit.setText("");
                                        receiveResultText.setText(
                                                String.format(
                                                        AppConfig.getString(R.string.text_fail_readTag),
                                                        error));
                                    }
                                    // Re-enabled after both read outcomes, including a non-zero
                                    // error.
                                    setReadButtonState(true);
                                }
                            }, accessPassword, epcData, memoryBank, startOffset, wordCount);
                        } else {
                            receiveEdit.setText("");
                            receiveResultText.setText(
                                    String.format(
                                            AppConfig.getString(R.string.text_fail_readTag),
                                            deviceError));
                            setReadButtonState(true);
                        }
                    }
                }, epcData);
            }
        }

        public void setMemoryBank(byte memoryBank) {
            this.memoryBank = memoryBank;
        }

        public void setAccessPassword(String accessPasswordStr) {
            // Left-pads the entered hex with zeros to eight digits before converting it to bytes;
            // for example, "1A" becomes "0000001A".
            String tmpPwd = "00000000";
            accessPasswordStr = tmpPwd.substring(0, 8 - accessPasswordStr.length()) + accessPasswordStr;
            this.accessPassword = HexUtils.parseHexUnchecked(accessPasswordStr);
        }

        public void setStartOffset(String startOffsetStr) {
            // Parsed as hex, so "10" gives word offset 16, not 10.
            this.startOffset = Short.parseShort(startOffsetStr, 16);
        }

        public void setEpcData(String epcStr) {
            this.epcData = HexUtils.parseHex(epcStr);
        }

        public void setWordCount(String wordCountStr) {
            // Also parsed as hex: "A" requests ten words.
            this.wordCount = (short) (Integer.parseInt(wordCountStr, 16));
        }

    }

}
