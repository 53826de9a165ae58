/*
 * Reads a chosen range of tag memory from the tag whose EPC the host ReadWriteActivity reports,
 * and shows the bytes as spaced hex. Choosing a bank fills offset and length defaults. The read
 * button checks the password, offset and length with isHexString and runs a ReadTagTask holding
 * parsed copies of them on a new thread. The task selects the tag with
 * MainActivity.reader.selectTag, calls transmitWithResult only when selection returned 0, and
 * posts the data or an error code to the main thread. The read button is re-enabled there.
 * refreshEpc() updates the EPC and its byte length after the view exists.
 */
package app.uhf.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.ReadWriteActivity;
import service.IvrJackService;

public class ReadTagFragment extends DemoFragment implements View.OnClickListener {

    private ReadWriteActivity activity;
    private View rootView;
    private Button readButton, helpButton;
    private EditText passwordEdit, offsetEdit, lengthEdit, receiveEdit;
    private RadioGroup bankGroup;
    private TextView epcText, receiveResultText;
    private String epc;
    /**
     * Byte count of the EPC: half the number of hex digits once spaces are removed. For example, a
     * 24-digit EPC gives 12 and a 32-digit one gives 16. Only 12 and 16 get EPC-bank defaults.
     */
    private int epcLength;

    /**
     * 获取选中的bank
     */
    private String getBank() {
        // The codes are hex digit strings parsed in ReadTagTask.setBank: RFU 2, TID 3, USER 1.
        // EPC, or no match, gives 0.
        String bank = "0";
        switch (bankGroup.getCheckedRadioButtonId()) {
            case R.id.radio_RFU:
                bank = "2";
                break;
            case R.id.radio_TID:
                bank = "3";
                break;
            case R.id.radio_USER:
                bank = "1";
                break;
            case R.id.radio_EPC:
                break;
        }
        return bank;
    }

    private void initViews() {
        // 获取选中的EPC
        epc = activity.getEpc();
        // epc
        epcText = (TextView) rootView.findViewById(R.id.text_epc);
        epcText.setText(epc);
        // 去掉空白符后的EPC长度
        epcLength = epc.replace(" ", "").length() / 2;
        // 读取按钮
        readButton = (Button) rootView.findViewById(R.id.btn_readTag);
        readButton.setOnClickListener(this);
        // 帮助按钮
        helpButton = (Button) rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        // 访问密码edit
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
        // 偏移量edit
        offsetEdit = (EditText) rootView.findViewById(R.id.edit_offset);
        // bank
        bankGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        bankGroup.check(R.id.radio_EPC);
        // 长度Edit
        lengthEdit = (EditText) rootView.findViewById(R.id.edit_length);
        // The bank listener is attached only further down, so the EPC check above fills nothing.
        // Here length is preset to 8 for a 16-byte EPC, and other sizes leave the field unchanged.
        if (epcLength == 16) {
            lengthEdit.setText("8");
        }
        // 显示接收到的数据的edit
        receiveEdit = (EditText) rootView.findViewById(R.id.text_receive);
        receiveEdit.setText("");
        // 显示操作的结果的TextView
        receiveResultText = (TextView) rootView.findViewById(R.id.text_receiveResult);
        receiveResultText.setText("");

        bankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A bank switch overwrites offset and length with fixed hex text, the same form
                // the user types. For example, TID gives offset 0 and length 4. For EPC, a 12-byte
                // EPC gives 2 and 6, a 16-byte one gives 2 and 8, and any other size leaves both
                // fields as they were.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_EPC:
                        if (epcLength == 12) {
                            offsetEdit.setText("2");
                            lengthEdit.setText("6");
                        } else if (epcLength == 16) {
                            offsetEdit.setText("2");
                            lengthEdit.setText("8");
                        }
                        break;
                    case R.id.radio_RFU:
                        offsetEdit.setText("2");
                        lengthEdit.setText("2");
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

        // 获取已保存的数据
        SharedPreferences preferences = activity.getSharedPreferences(
                "data", Activity.MODE_PRIVATE);
        // 默认访问密码
        String defaultPassword = preferences.getString("defaultAccpwd", "00000000");
        // Falls back to 00000000 when "data" holds no "defaultAccpwd".
        passwordEdit.setText(defaultPassword);// 设置默认访问密码
    }

    /**
     * 展示帮助信息对话框
     */
    private void showHelpDialog() {
        // Seven help lines, shown as a display-only list with a close button that only dismisses
        // the dialog.
        final String[] items = new String[]{
                AppConfig.getString(R.string.help_readTag_first),
                AppConfig.getString(R.string.help_readTag_second),
                AppConfig.getString(R.string.help_readTag_third),
                AppConfig.getString(R.string.help_readTag_fourth),
                AppConfig.getString(R.string.help_readTag_fifth),
                AppConfig.getString(R.string.help_readTag_sixth),
                AppConfig.getString(R.string.help_readTag_seventh)
        };
        // 生成对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        // 绑定到对话框中的item列表
        builder.setItems(items, null);
        // 为对话框添加一个按钮和事件
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * 校验需要输入的值
     */
    private boolean validateInputs() {
        // 输入的密码无效
        if (!isHexString(passwordEdit.getText().toString())) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_accPwd),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // 偏移量无效
        if (!isHexString(offsetEdit.getText().toString())) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_offset),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // 长度值无效
        if (!isHexString(lengthEdit.getText().toString())) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_length),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // Checks stop at the first failing field with its own toast, in the order password,
        // offset, length. Reaching here means all three passed isHexString before ReadTagTask
        // parses them in base 16.
        return true;
    }

    /**
     * 设置读取按键状态
     *
     * @param enabled 是否可用
     */
    private void setReadButtonState(boolean enabled) {
        // false shows the reading text and disables the button; true restores the read text and
        // enables it.
        readButton.setText(AppConfig.getString(enabled ? R.string.btn_uhf_readtag_read
                : R.string.btn_uhf_readtag_reading));
        readButton.setEnabled(enabled);
    }

    public void refreshEpc(){
        epc = activity.getEpc();
        // epcLength is recomputed, but the offset and length fields keep their values until the
        // bank selection changes. Callable only after onCreateView() has set epcText.
        epcLength = epc.replace(" ", "").length() / 2;
        // epc
        epcText.setText(epc);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_readtag, container, false);
        activity = (ReadWriteActivity) getActivity();
        initViews();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_help:
                showHelpDialog();
                break;

            case R.id.btn_readTag:
                if (!validateInputs()) {
                    break;
                }
                // 重置Edit和TextView
                receiveEdit.setText("");
                // Clearing both outputs first keeps data from an earlier read from sitting next to
                // a new request.
                receiveResultText.setText("");
                // 启动
                ReadTagTask task = new ReadTagTask();
                task.setEpc(epc);
                task.setPassword(passwordEdit.getText().toString());
                task.setOffset(offsetEdit.getText().toString());
                task.setBank(getBank());
                task.setLength(lengthEdit.getText().toString());
                // The button is disabled right after the thread starts and is re-enabled only by
                // the Runnable the task posts, on either branch.
                new Thread(task).start();
                setReadButtonState(false);
                break;
        }
    }

    class ReadTagTask implements Runnable {
        int accessPassword;
        short offset;
        byte length;
        byte bank;
        byte[] epcBytes;
        byte[] received;

        public void setPassword(String password) {
            // The cast to int keeps the low 32 bits; "FFFFFFFF" becomes -1.
            accessPassword = (int) Long.parseLong(password, 16);
        }

        public void setOffset(String offset) {
            // Short.parseShort in base 16 accepts values only up to 7FFF; "10" gives offset 16,
            // and larger text throws NumberFormatException.
            this.offset = Short.parseShort(offset, 16);
        }

        public void setBank(String bank) {
            this.bank = (byte) Integer.parseInt(bank, 16);
        }

        public void setEpc(String epc) {
            epcBytes = HexUtils.parseHex(epc);
        }

        public void setLength(String lenth) {
            // The cast keeps the low 8 bits: "8" gives 8, and "80" gives -128.
            length = (byte) Integer.parseInt(lenth, 16);
        }

        @Override
        public void run() {
            // Selection picks the tag the following transmitWithResult reads, so its code decides
            // which branch runs.
            final int selectResult = MainActivity.reader.selectTag(accessPassword, epcBytes);
            if (selectResult == 0) {
                // transmitWithResult fills the payload, and payload.bytes is read only on the main
                // thread after a result of 0.
                final IvrJackService.Payload payload = new IvrJackService.Payload();
                final int result = MainActivity.reader.transmitWithResult(
                        bank, offset, length, payload);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // 读取数据成功
                        if (result == 0) {
                            // The bytes are kept on the task and shown with HexUtils.toHexSpaced.
                            // Their count goes into text_uhf_hf_receiveLength; for example, a read
                            // returning 8 bytes reports 8.
                            received = payload.bytes;
                            // 显示返回的数据
                            receiveEdit.setText(HexUtils.toHexSpaced(received));
                            // 读取数据的长度
                            String text = String.format(AppConfig.getString(R.string.text_uhf_hf_receiveLength), received.length);
                            receiveResultText.setText(text);

                        } else {
                            // 读取数据失败
                            receiveEdit.setText("");
                            // A non-zero read code clears the data field and is formatted into
                            // text_fail_readTag.
                            receiveResultText.setText(String.format(
                                    AppConfig.getString(R.string.text_fail_readTag), result));
                        }
                        // 设置读取按键
                        setReadButtonState(true);
                    }
                });

            } else {

                // On a selection failure transmitWithResult is skipped. The select code is shown
                // with text_uhf_selectTagtFail, and the button is re-enabled as on the read path.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        receiveEdit.setText("");
                        receiveResultText.setText(String.format(
                                AppConfig.getString(R.string.text_uhf_selectTagtFail),
                                selectResult));
                        setReadButtonState(true);
                    }
                });
            }
        }
    }
}
