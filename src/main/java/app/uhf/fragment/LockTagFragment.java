/*
 * Locks or unlocks one memory area of the tag whose EPC the host ReadWriteActivity reports. The
 * lock button checks the password with isHexString, copies the EPC, password, target and action
 * into a new LockTagTask and runs it on its own thread. That task selects the tag with
 * MainActivity.reader.selectTag, calls lockTag only when selection returned 0, and posts the
 * outcome to the main thread. The button stays disabled, showing its operating text, from the
 * click until that outcome is shown.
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

public class LockTagFragment extends DemoFragment implements View.OnClickListener {

    private ReadWriteActivity activity;
    private View rootView;
    private TextView epcText, resultText;
    private Button lockButton, helpButton;
    private EditText passwordEdit;
    private RadioGroup targetGroup, actionGroup;
    /**
     * Hex text from activity.getEpc(), set in initViews() and refreshEpc(). Each click passes the
     * value current at that moment to the task.
     */
    private String epc;

    /**
     * 选中的目标
     */
    private String getLockTarget() {
        // The codes are hex digit strings parsed in LockTagTask.setTarget: kill password 3, access
        // password 2, USER 1. Any other checked button, including the EPC default, gives 0.
        String value = "0";
        switch (targetGroup.getCheckedRadioButtonId()) {
            case R.id.radio_KillPassword:
                value = "3";
                break;
            case R.id.radio_AccessPassword:
                value = "2";
                break;
            case R.id.radio_USER:
                value = "1";
                break;
        }
        return value;
    }

    /**
     * 选中的操作
     */
    private String getLockAction() {
        String value = "0";
        switch (actionGroup.getCheckedRadioButtonId()) {
            // 操作类型:    0(解锁)、1(加锁)、2(永久锁定)。
            case R.id.radio_LOCK:
                value = "1";
                break;
            case R.id.radio_PERM:
                value = "2";
                break;
        }
        return value;
    }

    private void initViews() {
        // 获取选中的EPC
        epc = activity.getEpc();
        // EPC
        epcText = (TextView) rootView.findViewById(R.id.text_epc);
        // 设置EPC值
        epcText.setText(epc);
        // 锁定标签
        lockButton = (Button) rootView.findViewById(R.id.btn_lockTag);
        lockButton.setOnClickListener(this);
        // 帮助
        helpButton = (Button) rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        // 密码
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_password);
        // 加密区
        targetGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        // With the defaults (EPC target, unlock action), a click with no changes sends target 0
        // and action 0.
        targetGroup.check(R.id.radio_EPC);
        // 操作区
        actionGroup = (RadioGroup) rootView.findViewById(R.id.radio_group2);
        actionGroup.check(R.id.radio_UNLOCK);
        // 操作结果
        resultText = (TextView) rootView.findViewById(R.id.text_lockResult);
        resultText.setText("");

        // 设置默认访问密码
        SharedPreferences preferences = activity.getSharedPreferences(
                "data", Activity.MODE_PRIVATE);
        // The field starts with "defaultAccpwd" from the "data" preferences, or 00000000 when
        // nothing is saved.
        String defaultPassword = preferences.getString("defaultAccpwd", "00000000");
        passwordEdit.setText(defaultPassword);
    }

    /**
     * 显示帮助提示对话框
     */
    private void showHelpDialog() {
        // 准备展示的帮助信息
        final String[] items = new String[]{
                AppConfig.getString(R.string.help_lockTag_first),
                AppConfig.getString(R.string.help_lockTag_second),
                AppConfig.getString(R.string.help_lockTag_third),
                AppConfig.getString(R.string.help_lockTag_fourth),
                AppConfig.getString(R.string.help_lockTag_fifth),
                AppConfig.getString(R.string.help_lockTag_sixth),
        };
        // 对话框显示帮助信息
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        // A null item listener makes the help lines display-only; the empty close listener just
        // lets the dialog close.
        builder.setItems(items, null);
        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_close),
                new DialogInterface.OnClickListener() {
                    // 关闭对话框
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Callable only after onCreateView(), because epcText is assigned there. It affects the next
     * click only; a running task keeps its own EPC bytes.
     */
    public void refreshEpc() {
        // 获取选中的EPC
        epc = activity.getEpc();
        // 设置EPC值
        epcText.setText(epc);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_locktag, container, false);
        activity = (ReadWriteActivity) getActivity();
        initViews();
        return rootView;
    }

    /**
     * 验证密码输入值
     */
    private boolean validatePassword() {
        // isHexString is inherited from DemoFragment. Text it rejects never reaches Long.parseLong
        // in LockTagTask, because onClick stops at the toast.
        boolean validPassword = isHexString(passwordEdit.getText().toString());
        if (!validPassword) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_lockPwd),
                    Toast.LENGTH_SHORT).show();
        }
        return validPassword;
    }

    /**
     * 设置锁定按钮的状态
     *
     * @param enabled 是否可用
     */
    private void setLockButtonState(boolean enabled) {
        // Keeps text and enabled state in step: false shows the operating text and disables the
        // button, true restores both.
        lockButton.setText(AppConfig.getString(enabled ? R.string.btn_uhf_locktag_operate
                : R.string.btn_uhf_locktag_operating));
        lockButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_help:
                showHelpDialog();
                break;

            case R.id.btn_lockTag:
                if (!validatePassword()) {
                    break;
                }
                resultText.setText("");
                // 加锁
                LockTagTask lockTagTask = new LockTagTask();
                lockTagTask.setEpc(epc);
                lockTagTask.setPassword(passwordEdit.getText().toString());
                lockTagTask.setTarget(getLockTarget());
                lockTagTask.setAction(getLockAction());
                // Each click makes a fresh task holding parsed copies of the inputs, so later
                // edits to the fields don't change a request in flight.
                new Thread(lockTagTask).start();
                // 禁用锁定按钮
                setLockButtonState(false);
                break;
        }
    }

    class LockTagTask implements Runnable {
        int accessPassword;
        byte[] epcBytes;
        byte target;
        byte action;

        /**
         * The text is parsed as hexadecimal, as a long so that passwords with the top bit set fit.
         */
        public void setPassword(String password) {
            // The cast to int keeps the low 32 bits. For example, "FFFFFFFF" is 4294967295 as a
            // long and -1 as the int sent to the reader.
            accessPassword = (int) Long.parseLong(password, 16);
        }

        public void setEpc(String epcHex) {
            epcBytes = HexUtils.parseHex(epcHex);
        }

        public void setTarget(String target) {
            // The codes are single digits, so base 16 gives the same byte as base 10; "3" becomes
            // 3.
            this.target = (byte) Integer.parseInt(target, 16);
        }

        public void setAction(String action) {
            this.action = (byte) Integer.parseInt(action, 16);
        }

        @Override
        public void run() {
            // Selecting by access password and EPC fixes which tag the following lockTag acts on,
            // so this result gates the lock.
            final int result = MainActivity.reader.selectTag(accessPassword, epcBytes);
            // The lock runs on this worker too, so the main thread never waits for the tag.
            final int lockResult = result == 0 ? MainActivity.reader.lockTag(accessPassword, target, action) : 0;
            // Both codes are final locals so the posted Runnable can read them on the main thread,
            // where the text and button are changed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result == 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // 加锁结果
                                if (lockResult == 0) {
                                    resultText.setText(AppConfig.getString(R.string.text_success_operate));
                                } else {
                                    resultText.setText(String.format(
                                            AppConfig.getString(R.string.text_fail_operate), lockResult));
                                }
                                // 设置锁定按钮
                                setLockButtonState(true);
                            }
                        });

                    } else {
                        // 选择标签失败
                        resultText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail
                        ), result));
                        // The select-failure branch also re-enables the button, so every outcome
                        // ends the disabled state.
                        setLockButtonState(true);
                    }
                }
            });
        }
    }
}
