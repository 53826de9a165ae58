/*
 * Shows the EPC handed over by the host activity, a password field and two radio groups for area
 * and action, and runs a tag lock when the lock button is pressed. A click validates the password
 * and copies the inputs into a LockTask. That task sends select and then lock through the
 * application's reader helper, and the button stays disabled until an answer arrives. Results land
 * in resultText, and every answer path re-enables the button. refreshEpc must be called after the
 * activity's EPC changes, since the fragment keeps its own copy.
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

import com.talnolix.bu01.activity.BUReadWriteActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import app.comm.Session;
import app.util.AppConfig;
import app.util.HexUtils;

/**
 * Locks or unlocks one memory area of the tag whose EPC comes from the activity. It selects by
 * EPC, then calls lock with the access password, area and action. No confirmation
 * dialog is shown.
 */
public class TagLockFragment extends BaseReaderFragment implements View.OnClickListener {

    /**
     * 原始视图
     */
    private View rootView;

    /**
     * 当前操作UI
     */
    private BUReadWriteActivity activity;

    /**
     * EPC文本框、锁标签按钮、帮助按钮
     */
    private TextView epcText;
    /** 结果提示 */
    private TextView resultText;
    /**
     * lockButton also shows the operating label while a task runs; see setLockButtonState.
     */
    private Button lockButton, helpButton;
    /**
     * 密码输入框
     */
    private EditText passwordInput;
    /** 要锁定的集合 */
    private RadioGroup accessGroup, lockGroup;

    /**
     * EPC数据
     */
    private String epc;

    /**
     * ----------------------- 创建UI -----------------------
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_locktag, container, false);
        // The cast ties this fragment to BUReadWriteActivity as its host; any other activity
        // throws ClassCastException here.
        activity = (BUReadWriteActivity) getActivity();
        // Views are bound before returning, so setLockEnabled and refreshEpc work only after
        // onCreateView.
        bindViews();
        return rootView;
    }

    /**
     * ----------------------- 视图初始化 -----------------------
     */
    private void bindViews() {
        // The EPC is read once here. Later changes in the activity reach this fragment only
        // through refreshEpc.
        epc = activity.getEpc();
        epcText = (TextView) rootView.findViewById(R.id.text_epc);
        epcText.setText(epc);
        lockButton = (Button) rootView.findViewById(R.id.btn_lockTag);
        lockButton.setOnClickListener(this);
        helpButton = (Button) rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        passwordInput = (EditText) rootView.findViewById(R.id.edit_password);
        accessGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        // The defaults are the EPC area and unlock. These match the default branches of
        // getSelectedBank and getSelectedLockAction.
        accessGroup.check(R.id.radio_EPC);
        lockGroup = (RadioGroup) rootView.findViewById(R.id.radio_group2);
        lockGroup.check(R.id.radio_UNLOCK);
        resultText = (TextView) rootView.findViewById(R.id.text_lockResult);
        resultText.setText("");
    }

    /**
     * 设置是否可用Lock按钮
     */
    public void setLockEnabled(boolean enabled) {
        lockButton.setEnabled(enabled);
    }

    /**
     * Updates both the stored EPC used by the next LockTask and its display. A task already
     * running keeps the EPC it copied.
     */
    public void refreshEpc() {
        epc = activity.getEpc();
        epcText.setText(epc);
    }

    /**
     * ----------------------- 点击事件 -----------------------
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_lockTag:
                // The result text is cleared only after validation, so a rejected password leaves
                // the previous result visible.
                if (validatePassword()) {
                    resultText.setText("");
                    // All inputs are copied into the task at click time. Radio or text changes
                    // while the request runs do not affect it.
                    LockTask task = new LockTask();
                    task.setEpc(epc);
                    task.setPassword(passwordInput.getText().toString());
                    task.setBank(getSelectedBank());
                    task.setAction(getSelectedLockAction());
                    // executeLock returns at once; the answer arrives later through the listeners.
                    task.executeLock();
                }
                break;
            case R.id.btn_help:
                showHelpDialog();
                break;
        }
    }

    /**
     * 显示帮助信息对话框
     */
    private void showHelpDialog() {
        // The six help lines are shown as list items. setItems gets no listener, and the close
        // button does nothing beyond closing the dialog.
        String[] text = {
                AppConfig.getString(R.string.help_lockTag_first), AppConfig.getString(R.string.help_lockTag_second),
                AppConfig.getString(R.string.help_lockTag_third), AppConfig.getString(R.string.help_lockTag_fourth),
                AppConfig.getString(R.string.help_lockTag_fifth), AppConfig.getString(R.string.help_lockTag_sixth)};
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        builder.setItems(text, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击关闭后不做任何事情
            }
        });
        builder.show();
    }

    /**
     * 校验密码格式
     * @return 密码是否有效
     */
    private boolean validatePassword() {
        // The check depends entirely on isHexString. A failure shows a toast and leaves the inputs
        // as typed.
        String pwd = passwordInput.getText().toString();
        if (!isHexString(pwd)) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_lockPwd), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 获取数据区域
     * @return 选中标志（0:EPC 1:USER 2:访问密码 3:灭活密码）
     */
    private byte getSelectedBank() {
        byte result;
        // radio_EPC has no case of its own. It falls to default and gives 0, as does having no
        // selection.
        switch (accessGroup.getCheckedRadioButtonId()) {
            case R.id.radio_AccessPassword:
                result = 2;
                break;
            case R.id.radio_KillPassword:
                result = 3;
                break;
            case R.id.radio_USER:
                result = 1;
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * 获取锁定动作
     * @return 选中标志（0:解锁 1:锁定 2:永久）
     */
    private byte getSelectedLockAction() {
        byte result;
        // radio_UNLOCK and having no selection both give 0.
        switch (lockGroup.getCheckedRadioButtonId()) {
            case R.id.radio_LOCK:
                result = 1;
                break;
            case R.id.radio_PERM:
                result = 2;
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * 修改Lock按钮的状态
     * @param enabled 是否可操作（false表示正在操作中）
     */
    private void setLockButtonState(boolean enabled) {
        // Text and enabled state change together, so the disabled state during a task comes with
        // the operating label.
        lockButton.setText(AppConfig.getString(enabled ?
                R.string.btn_uhf_locktag_operate : R.string.btn_uhf_locktag_operating));
        setLockEnabled(enabled);
    }

    /**
     * ----------------------- 任务类，锁标签 -----------------------
     */
    class LockTask {

        /**
         * bank is 0 to 3 and action is 0 to 2, as produced by getSelectedBank and
         * getSelectedLockAction. Both are passed unchanged to lock.
         */
        private byte bank, action;

        /** 访问密码值 */
        private byte[] passwordBytes;
        /** 选择标签的EPC值 */
        private byte[] epcBytes;

        /**
         * 设置要操作的数据区
         */
        public void setBank(byte bank) {
            this.bank = bank;
        }

        /**
         * 设置锁定动作
         */
        public void setAction(byte action) {
            this.action = action;
        }

        /**
         * 设置要操作标签的EPC编号（16进制的值）
         */
        public void setEpc(String epcHex) {
            // The parsed bytes are used twice: to select the tag and as the data argument of lock.
            epcBytes = HexUtils.parseHex(epcHex);
        }

        /**
         * 设置操作密码（16进制的值），不足8位时左侧补0
         */
        public void setPassword(String pwdHex) {
            // Left-pads to exactly 8 hex characters (4 bytes), so "1A2B" becomes "00001A2B". Input
            // longer than 8 characters makes the substring end negative and throws.
            String value = "00000000";
            pwdHex = value.substring(0, 8 - pwdHex.length()) + pwdHex;
            passwordBytes = HexUtils.parseHexUnchecked(pwdHex);
        }
        
        /**
         * 执行Lock的处理
         */
        public void executeLock() {
            // Fetches the helper from the application on each run and keeps it in the inherited
            // reader field, which the nested listeners read again when they answer.
            reader = ((UHFApplication)activity.getApplication()).getHelper();
            // With no reader helper nothing is sent, and the button keeps its current state.
            if (reader != null) {
                // 禁用lock按钮
                setLockButtonState(false);
                // Session answers on the main thread, so these listeners update views directly.
                // The EPC selects the tag that the following lock acts on.
                reader.select(new Session.SelectListener() {
                    @Override
                    public void onSelect(int status) {
                        // The lock is sent only after the select succeeds. If the select fails,
                        // its status is reported instead.
                        if (status == 0) {
                            // Select On
                            reader.lock(new Session.LockListener() {
                                @Override
                                public void onLock(int status) {
                                    // A nonzero status, such as -204, is formatted into the
                                    // failure text.
                                    if (status == 0) {
                                        resultText.setText(AppConfig.getString(R.string.text_success_operate));
                                    } else {
                                        resultText.setText(String.format(AppConfig.getString(R.string.text_fail_operate), status));
                                    }
                                    // The button is re-enabled after both outcomes of lock.
                                    setLockButtonState(true);
                                }
                            }, passwordBytes, epcBytes, bank, action);
                        } else {
                            resultText.setText(String.format(AppConfig.getString(R.string.text_fail_operate), status));
                            // A failed select also re-enables the button, so no answer path leaves
                            // it disabled.
                            setLockButtonState(true);
                        }
                    }
                }, epcBytes);
            }
        }
    }
}
