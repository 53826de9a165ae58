/*
 * Kills the tag whose EPC the host ReadWriteActivity supplies. A kill click checks both password
 * fields as hex and asks for confirmation. It then runs KillTagTask on a new thread with the EPC
 * as bytes and both passwords as ints. The task selects the tag with the access password and kills
 * it with the kill password only when the select returns 0. The outcome is posted to the main
 * thread, which shows it and re-enables the kill button, and refreshEpc lets the host change the
 * target EPC after the view is built.
 */
package app.uhf.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;
import app.util.HexUtils;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.ReadWriteActivity;

public class KillTagFragment extends DemoFragment implements View.OnClickListener {

    private Button killButton;
    private TextView epcText;
    private EditText accessPasswordInput;
    private EditText killPasswordInput;
    private TextView resultText;

    private ReadWriteActivity activity;
    /**
     * EPC as hex text from the host. setEpc parses it only when a kill is confirmed, so a
     * refreshEpc before confirmation changes the target.
     */
    private String epc;
    private View rootView;
    private Button helpButton;

    private void bindViews() {
        // The EPC comes from the host's getEpc() and is shown as given.
        this.epc = this.activity.getEpc();
        this.epcText = (TextView) this.rootView.findViewById(R.id.text_epc);
        this.epcText.setText(this.epc);
        this.killButton = (Button) this.rootView.findViewById(R.id.btn_killTag);
        this.killButton.setOnClickListener(this);
        this.helpButton = (Button) this.rootView.findViewById(R.id.btn_help);
        this.helpButton.setOnClickListener(this);
        this.accessPasswordInput = (EditText) this.rootView.findViewById(R.id.edit_accessPassword);
        this.killPasswordInput = (EditText) this.rootView.findViewById(R.id.edit_killPassword);
        this.resultText = (TextView) this.rootView.findViewById(R.id.text_killResult);
        this.resultText.setText("");
        // The access password defaults to the "defaultAccpwd" entry of the private "data"
        // preferences, or to "00000000" when that entry is absent.
        this.accessPasswordInput.setText(this.activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("defaultAccpwd", "00000000"));
    }

    private void showHelpDialog() {
        String[] helpItems = {
                AppConfig.getString(R.string.help_killTag_first),
                AppConfig.getString(R.string.help_killTag_second)
        };
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this.activity);
        dialog.setTitle(AppConfig.getString(R.string.alert_title_help));
        dialog.setItems(helpItems, null);
        dialog.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Checks the access password first, so when both fields fail only the access-password toast
     * appears. Returns true only when both pass isHexString.
     */
    private boolean validatePasswords() {
        int msgId;
        if (!isHexString(this.accessPasswordInput.getText().toString())) {
            msgId = R.string.toast_error_accPwd;
        } else if (isHexString(this.killPasswordInput.getText().toString())) {
            return true;
        } else {
            msgId = R.string.toast_error_killPwd;
        }
        Toast.makeText(this.activity, AppConfig.getString(msgId), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * true restores the kill label and enables the button; false shows the in-progress label and
     * disables it.
     */
    private void setKillEnabled(boolean b) {
        int resId;
        if (b) {
            resId = R.string.btn_uhf_killtag_kill;
        } else {
            resId = R.string.btn_uhf_killtag_killing;
        }
        this.killButton.setText(AppConfig.getString(resId));
        this.killButton.setEnabled(b);
    }

    /**
     * Re-reads the host's EPC into the field and the label; any kill confirmed afterwards uses the
     * new value.
     */
    public void refreshEpc() {
        this.epc = this.activity.getEpc();
        this.epcText.setText(this.epc);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_killtag, container, false);
        this.activity = (ReadWriteActivity) getActivity();
        bindViews();
        return this.rootView;
    }

    public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_killTag:
                    // The previous result is cleared even when validation then fails.
                    this.resultText.setText("");
                    if (validatePasswords()) {
                        // The kill starts only from the dialog's confirm button; the back button's
                        // empty listener just closes the dialog.
                        new AlertDialog.Builder(this.activity).setTitle(AppConfig.getString(R.string.alert_title_hint)).setMessage(AppConfig.getString(R.string.alert_msg_killTag)).setPositiveButton(AppConfig.getString(R.string.alert_ok_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                KillTagTask killTagTask = new KillTagTask();
                                killTagTask.setEpc(KillTagFragment.this.epc);
                                killTagTask.setAccessPassword(KillTagFragment.this.accessPasswordInput.getText().toString());
                                killTagTask.setKillPassword(KillTagFragment.this.killPasswordInput.getText().toString());
                                new Thread(killTagTask).start();
                                // The button is disabled right after the thread starts and is
                                // re-enabled only by a posted result, on success or on failure.
                                KillTagFragment.this.setKillEnabled(false);
                            }
                        }).setNegativeButton(AppConfig.getString(R.string.alert_ok_back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                        return;
                    }
                    return;
                case R.id.btn_help:
                    showHelpDialog();
                    return;
                default:
                    return;
            }
        }

    class KillTagTask implements Runnable {
        int accessPassword;
        byte[] epcBytes;
        int killPassword;

        // Passwords are 32-bit values, so parse via long to accept the full hex range
        public void setAccessPassword(String accessPassword) {
            // For example, "FFFFFFFF" parses to 4294967295L and the cast keeps its 32 bits, giving
            // -1, while "00000000" gives 0.
            this.accessPassword = (int) Long.parseLong(accessPassword, 16);
        }

        public void setEpc(String epc) {
            // HexUtils.parseHex turns the EPC text into the bytes that selectTag uses to pick the
            // tag.
            this.epcBytes = HexUtils.parseHex(epc);
        }

        public void setKillPassword(String killPassword) {
            this.killPassword = (int) Long.parseLong(killPassword, 16);
        }

        public void run() {
            // This call must return 0 before killTag is attempted with the kill password.
            final int status = MainActivity.reader.selectTag(this.accessPassword, this.epcBytes);
            Handler handler = new Handler(Looper.getMainLooper());
            // The kill runs on this worker too, so the main thread never waits for the tag.
            final int killStatus = status == 0 ? MainActivity.reader.killTag(this.killPassword) : 0;
            // killStatus is 0 when the select failed, but it is read only in the status 0 branch.
            handler.post(new Runnable() {
                public void run() {
                    if (status == 0) {
                        // A second post shows the kill result in a later main-thread message. This
                        // branch returns, so setKillEnabled(true) runs exactly once, inside that
                        // message.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (killStatus == 0) {
                                    resultText.setText(AppConfig.getString(R.string.text_success_killTag));
                                } else {
                                    resultText.setText(String.format(AppConfig.getString(R.string.text_fail_killTag), killStatus));
                                }
                                setKillEnabled(true);
                            }
                        });
                        return;
                    }
                    // The first call failed, so killTag is skipped and only its status is shown.
                    resultText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), status));
                    setKillEnabled(true);
                }
            });
        }
    }
}
