/*
 * Reads an HF tag's UID and then one memory page from it through the shared MainActivity.reader,
 * and shows both as spaced hex. A read click validates the page field, clears old output, disables
 * the button and runs ReadTagTask on a new thread. The task makes both reader calls off the main
 * thread, reading the page only for a tag of type 68. It then posts one runnable to the main
 * looper, which fills the views and restores the button. The help button opens a list of help
 * strings.
 */
package app.uhf.fragment;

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
import com.talnolix.xiaojingling.easyuhf.DoubleFreqPageActivity;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import service.IvrJackService.Payload;
import service.IvrJackService.ReadResult;

public class HfReadFragment extends DemoFragment implements View.OnClickListener {
    private TextView uidText;
    private EditText addressInput;
    private EditText dataInput;
    private TextView dataLengthText;
    private Button readButton;
    private Button helpButton;

    /**
     * Set in onCreateView from getActivity(). The cast means the fragment works only inside a
     * DoubleFreqPageActivity, and the field serves as the context for toasts and the help dialog.
     */
    private DoubleFreqPageActivity activity;
    private View rootView;

    /**
     * Must run after rootView is inflated. Each call empties the UID, data and length fields, sets
     * the page field to 77 and routes both buttons to onClick.
     */
    private void bindViews() {
        uidText = (TextView) rootView.findViewById(R.id.text_uid);
        uidText.setText("");
        addressInput = (EditText) rootView.findViewById(R.id.edit_address);
        addressInput.setText("77");
        dataInput = (EditText) rootView.findViewById(R.id.text_data);
        dataInput.setText("");
        dataLengthText = (TextView) rootView.findViewById(R.id.text_dataLength);
        dataLengthText.setText("");
        readButton = (Button) rootView.findViewById(R.id.btn_readOperate);
        readButton.setOnClickListener(this);
        helpButton = (Button) rootView.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
    }

    private void showHelpDialog() {
        String[] helpItems = {
                AppConfig.getString(R.string.help_hf_first),
                AppConfig.getString(R.string.help_hf_second),
                AppConfig.getString(R.string.help_hf_third),
                AppConfig.getString(R.string.help_hf_fourth),
                AppConfig.getString(R.string.help_hf_fifth),
                AppConfig.getString(R.string.help_hf_sixth),
                AppConfig.getString(R.string.help_hf_seventh)
        };
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(activity);
        dialog.setTitle(AppConfig.getString(R.string.alert_title_help));
        // A null item listener leaves the list as read-only help text, and the empty positive
        // listener only lets the button close the dialog.
        dialog.setItems(helpItems, null);
        dialog.setPositiveButton(AppConfig.getString(R.string.alert_ok_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    private boolean isAddressValid() {
        // Accepts one to three unsigned decimal digits, as many as a one-byte page needs, and
        // rejects an empty field, so setAddress never sees a sign, hex letters or a number past
        // an int.
        if (!addressInput.getText().toString().matches("[0-9]{1,3}")) {
            Toast.makeText(activity, AppConfig.getString(R.string.toast_error_pageFormat), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void setReadEnabled(boolean enabled) {
        readButton.setEnabled(enabled);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Inflates before calling bindViews, because bindViews looks up every view through rootView.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_hf, container, false);
        this.activity = (DoubleFreqPageActivity) getActivity();
        bindViews();
        return this.rootView;
    }

    public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_readOperate:
                    if (isAddressValid()) {
                        // Old output is cleared and the button disabled before the thread starts,
                        // so a second read cannot start until the posted result re-enables it.
                        dataInput.setText("");
                        dataLengthText.setText("");
                        readButton.setText(AppConfig.getString(R.string.btn_uhf_readtag_reading));
                        setReadEnabled(false);
                        ReadTagTask readTagTask = new ReadTagTask();
                        // The text has just passed isAddressValid, so parseInt in setAddress only
                        // ever gets one to three digits.
                        readTagTask.setAddress(addressInput.getText().toString());
                        new Thread(readTagTask).start();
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

    class ReadTagTask implements Runnable {
        /**
         * Page number passed to sendRh06Command, holding only the low eight bits of the parsed
         * value.
         */
        byte address;

        public void setAddress(String address) {
            // The narrowing cast keeps the low eight bits: "77" gives 77, "200" gives -56 and
            // "300" gives 44.
            this.address = (byte) Integer.parseInt(address);
        }

        public void run() {
            final Payload payload = new Payload();
            final ReadResult result = new ReadResult();
            // Fills result with the tag's UID in data and its type in status. The returned code
            // picks the message shown later: 0 goes on to the UID, -206 and any other value are
            // reported as errors.
            final int status = MainActivity.reader.readRh06Result(result);
            // Only tags reporting type 68 can be read as HF tags. The page read runs here too, off
            // the main thread; sendRh06Command fills payload, and payload.bytes is read only when
            // pageStatus is 0.
            final int pageStatus = status == 0 && result.data != null && result.status == 68
                    ? MainActivity.reader.sendRh06Command(address, (byte) 1, payload) : 0;
            // Every outcome, failures included, is shown through this one post, which also
            // restores the read button's label and enabled state.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (status == 0) {
                        if (result.data == null) {
                            dataLengthText.setText(AppConfig.getString(R.string.toast_error_notag));
                        } else {
                            uidText.setText(HexUtils.toHexSpaced(result.data));
                            // Only tags reporting type 68 can be read as HF tags
                            if (result.status == 68) {
                                // The page result goes out as a further message on the same
                                // looper, so it is shown after the button restore at the end of
                                // the outer runnable has already run.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        if (pageStatus == 0) {
                                            dataInput.setText(HexUtils.toHexSpaced(payload.bytes));
                                            // The count is the number of bytes sendRh06Command put
                                            // in payload.bytes, not a fixed page size.
                                            dataLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_hf_receiveLength), payload.bytes.length));
                                            return;
                                        }
                                        // pageStatus here is the nonzero code returned by
                                        // sendRh06Command, formatted into the failure text.
                                        dataLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_hf_readFail), pageStatus));
                                    }
                                });
                            } else {
                                dataLengthText.setText(AppConfig.getString(R.string.text_uhf_hf_errorTag));
                            }
                        }
                    } else if (status == -206) {
                        // The connected reader has no HF support
                        dataLengthText.setText(AppConfig.getString(R.string.text_uhf_hf_errorHFReader));
                    } else {
                        // Any nonzero code other than -206 is formatted into the select-failure
                        // text.
                        dataLengthText.setText(String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), status));
                    }
                    readButton.setText(AppConfig.getString(R.string.btn_uhf_readtag_read));
                    setReadEnabled(true);
                }
            });
        }
    }
}
