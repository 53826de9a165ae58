/*
 * Kill screen for one tag, whose EPC is a hex string read from the hosting activity when the view
 * is built and again by refreshEpc. Tapping kill clears the result, checks the password with
 * isHexString and asks for confirmation. Confirming builds a KillTask that parses the EPC and
 * left-pads the password, then selects the tag and kills it through the reader helper. The kill
 * button shows its busy label and stays disabled while a request is pending. It is restored when
 * the select fails or the kill replies, and the outcome is written into resultText.
 */
package app.zennerix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolix.bu01.activity.BUReadWriteActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import app.comm.Session;
import app.util.AppConfig;
import app.util.HexUtils;

/**
 * Kills the tag whose EPC comes from the activity. The steps are a confirm dialog, a select by
 * EPC, then kill with the kill password.
 */
public class TagKillFragment extends BaseReaderFragment implements View.OnClickListener {

    /**
     * 原始视图
     */
    private View rootView;

    /**
     * 当前操作UI
     */
    private BUReadWriteActivity activity;

    /**
     * EPC文本框、灭标签按钮、帮助按钮
     */
    private TextView epcText;
    /** 结果提示 */
    private TextView resultText;
    /**
     * Both buttons route to this fragment's onClick, which tells them apart by view id.
     */
    private Button killButton, helpButton;
    /**
     * 密码输入框
     */
    private EditText passwordInput;

    /**
     * EPC数据
     */
    private String epc;

    /**
     * ----------------------- 创建UI -----------------------
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, so the returned view is the one the
        // fragment supplies.
        rootView = inflater.inflate(R.layout.fragment_killtag, container, false);
        // The cast ties this fragment to BUReadWriteActivity, which supplies getEpc; bindViews
        // reads the EPC through this field, so it must be set first.
        activity = (BUReadWriteActivity) getActivity();
        bindViews();
        return rootView;
    }

    /**
     * ----------------------- 视图初始化 -----------------------
     */
    private void bindViews() {
        // The EPC string is cached here and shown unchanged; KillTask later parses this same
        // string, so refreshEpc is needed to pick up a changed EPC.
        epc = activity.getEpc();
        epcText = (TextView) rootView.findViewById(R.id.text_epc);
        epcText.setText(epc);
        killButton = (Button) rootView.findViewById(R.id.btn_killTag);
        killButton.setOnClickListener(this);
        helpButton = (Button) rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        passwordInput = (EditText) rootView.findViewById(R.id.edit_killPassword);
        resultText = (TextView) rootView.findViewById(R.id.text_killResult);
        resultText.setText("");

        // 以下界面需要隐藏
        //访问密码：
        TextView tv1 = (TextView) rootView.findViewById(R.id.text_anchor_password);
        // The access-password label and its input row are hidden because the kill path only sends
        // the kill password.
        tv1.setVisibility(View.GONE);

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.layout_anchor_password);
        ll.setVisibility(View.GONE);
    }

    /**
     * 设置是否可用Kill按钮
     */
    public void setKillEnabled(boolean enabled) {
        // Only toggles enabled; the button label is changed by setKillButtonState.
        killButton.setEnabled(enabled);
    }

    /**
     * Re-reads the EPC from the activity so the next kill selects the tag under its current EPC.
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
            case R.id.btn_killTag:
                // Cleared before validation, so a rejected password also removes the previous
                // outcome.
                resultText.setText("");
                if (validatePassword()) {
                    // 提示确认灭标签操作
                    new AlertDialog.Builder(activity)
                            .setTitle(AppConfig.getString(R.string.alert_title_hint))
                            .setMessage(AppConfig.getString(R.string.alert_msg_killTag))
                            .setPositiveButton(AppConfig.getString(R.string.alert_ok_confirm), new DialogInterface.OnClickListener() {
                                // Runs only on confirm; the EPC field and the password text are
                                // read here, at confirm time, not when the dialog was opened.
                                public void onClick(DialogInterface dialog, int which) {
                                    KillTask task = new KillTask();
                                    task.setEpc(epc);
                                    task.setPassword(passwordInput.getText().toString());
                                    task.executeKill();
                                }
                            })
                            .setNegativeButton(AppConfig.getString(R.string.alert_ok_back), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 点击返回后不做任何事情
                                }
                            }).show();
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
        String[] TEXT = {AppConfig.getString(R.string.help_killTag_first), AppConfig.getString(R.string.help_killTag_second)};
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(AppConfig.getString(R.string.alert_title_help));
        builder.setItems(TEXT, null);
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
        String pwd = passwordInput.getText().toString();
        // Only the hex format is checked here; padding to eight characters happens later in
        // KillTask.setPassword.
        if (!isHexString(pwd)) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_killPwd), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 修改Kill按钮的状态
     * @param enabled 是否可操作（false表示正在操作中）
     */
    private void setKillButtonState(boolean enabled) {
        // The label switches to the busy text while disabled, so a pending request is visible.
        killButton.setText(AppConfig.getString(enabled ?
                R.string.btn_uhf_killtag_kill : R.string.btn_uhf_killtag_killing));
        setKillEnabled(enabled);
    }

    /**
     * ----------------------- 任务类，灭标签 -----------------------
     */
    class KillTask {

        /** 灭活密码值 */
        private byte[] passwordBytes;
        /** 选择标签的EPC值 */
        private byte[] epcBytes;

        /**
         * 设置要操作标签的EPC编号（16进制的值）
         */
        public void setEpc(String epcHex) {
            // Parsed once per task, so the select and the kill both use the same byte array.
            epcBytes = HexUtils.parseHex(epcHex);
        }

        /**
         * 设置操作密码（16进制的值），不足8位时左侧补0
         */
        public void setPassword(String pwdHex) {
            // Left-pads to eight hex characters: "12AB" becomes "0000" + "12AB" = "000012AB"
            // before parsing.
            String value = "00000000";
            pwdHex = value.substring(0, 8 - pwdHex.length()) + pwdHex;
            passwordBytes = HexUtils.parseHexUnchecked(pwdHex);
        }

        /**
         * 执行Kill的处理
         */
        public void executeKill() {
            // The reader helper is fetched from the application on each kill; when it is null
            // nothing is sent, no message is shown and the button keeps its current state.
            reader = ((UHFApplication)activity.getApplication()).getHelper();
            if (reader != null) {
                // 禁用kill按钮
                setKillButtonState(false);
                // The kill is only sent from inside the select reply, so the tag is first selected
                // by epcBytes.
                reader.select(new Session.SelectListener() {
                    @Override
                    public void onSelect(int status) {
                        // A nonzero select status skips the kill and is reported with the
                        // kill-failure text carrying the select status.
                        if (status == 0) {
                            // Select On
                            reader.kill(new Session.KillListener() {
                                @Override
                                public void onKill(int status) {
                                    // Status 0 means success; any other status is formatted into
                                    // the failure text.
                                    if (status == 0) {
                                        resultText.setText(AppConfig.getString(R.string.text_success_killTag));
                                    } else {
                                        resultText.setText(String.format(AppConfig.getString(R.string.text_fail_killTag), status));
                                    }
                                    // Restored for both kill outcomes, as on the select-failure
                                    // branch, so every reply path re-enables the button.
                                    setKillButtonState(true);
                                }
                            }, passwordBytes, epcBytes);
                        } else {
                            resultText.setText(String.format(AppConfig.getString(R.string.text_fail_killTag), status));
                            setKillButtonState(true);
                        }
                    }
                }, epcBytes);
            }
        }
    }
}
