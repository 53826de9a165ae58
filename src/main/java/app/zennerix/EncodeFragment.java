/*
 * Builds the tag encoding screen: buttons that open EPC editing activities with a length argument,
 * and a read button that runs one inventory and shows the first tag's EPC. onCreateView inflates
 * the layout, keeps the host activity and calls bindViews, which wires every button and clears
 * both text views. A read click resets the texts, switches the button label, then calls readEpc,
 * whose callback fills the texts and restores the label.
 */
package app.zennerix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.comm.Session;
import app.bluetooth.protocol.Reading;
import app.util.AppConfig;
import com.talnolix.bu01.activity.BUEncodeTextActivity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUSetAsciiEpcActivity;
import com.talnolix.bu01.activity.BUSetEpcActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.List;

/**
 * 标签编码界面.
 */
public class EncodeFragment extends BaseReaderFragment {
    private View rootView;
    private BUMainActivity activity;
    private Button setEpc12Button;

    private Button setEpc16Button;

    private Button asciiEpcButton;

    private Button encodeTextButton;

    private Button readEpcButton;
    private TextView epcText;
    private TextView epcLengthText;

    // Uhf芯片读EPC.
    private void readEpc(){
        // The session is fetched from the application on every read and stored in the inherited
        // reader field; when it is null no inventory is started and the button stays enabled.
        this.reader = ((UHFApplication) activity.getApplication()).getHelper();
        if(reader != null){
            // Disabled while the inventory runs so that a second press cannot start another; every
            // callback branch re-enables it.
            readEpcButton.setEnabled(false);
            reader.inventory(new Session.InventoryListener() {
                @Override
                public void onRecords(int results, List<Reading> records) {
                    // A result of zero counts as success; any other value is shown as a failure
                    // code.
                    if (results == 0) {
                        if (records.size() > 0) {
                            // Only the first record is shown, even if the inventory returned
                            // several tags.
                            byte[] epcData = records.get(0).getData();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < epcData.length; i ++) {
                                // %02X on a byte prints two uppercase hex digits, negative bytes
                                // included: (byte) 0xE2 prints E2. A space follows every fourth
                                // byte, so a 12-byte EPC prints as three 8-digit groups, each
                                // followed by a space.
                                sb.append(String.format("%02X", epcData[i]));
                                if ((i + 1) % 4 == 0) {
                                    sb.append(" ");
                                }
                            }
                            epcText.setText(sb.toString());
                            // The reported length is the byte count, not the number of hex digits:
                            // 12 bytes show as 12.
                            epcLengthText.setText(String.format(AppConfig.getString(R.string.text_epcLength), epcData.length));
                        } else {
                            epcText.setText(AppConfig.getString(R.string.toast_error_notag));
                            epcLengthText.setText(String.format(AppConfig.getString(R.string.text_epcLength), 0));
                        }
                    } else {
                        epcText.setText(String.format(AppConfig.getString(R.string.text_fail_readEPC), results));
                        epcLengthText.setText(String.format(AppConfig.getString(R.string.text_epcLength), 0));
                    }
                    readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readEPC));
                    readEpcButton.setEnabled(true);
                }
            });
        }
    }


    private void bindViews() {
        setEpc12Button = (Button) rootView.findViewById(R.id.btn_12epc);
        setEpc12Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The string argument is passed straight to the edit activity; this button sends
                // 12 and the next sends 16.
                BUSetEpcActivity.start(activity, "12");
            }

        });
        setEpc16Button = (Button) rootView.findViewById(R.id.btn_16epc);
        setEpc16Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BUSetEpcActivity.start(activity, "16");
            }

        });
        asciiEpcButton =(Button) rootView.findViewById(R.id.btn_12epc_ascii);
        asciiEpcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BUSetAsciiEpcActivity.start(activity, "12");
            }
        });
        // The ASCII button is wired but hidden, so it cannot be clicked.
        asciiEpcButton.setVisibility(View.GONE);
        encodeTextButton = (Button) rootView.findViewById(R.id.btn_encodeText);
        encodeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BUEncodeTextActivity.start(activity);
            }
        });
        readEpcButton = (Button) rootView.findViewById(R.id.btn_readEPC);
        readEpcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The texts are cleared and the label changed before readEpc, so the old result
                // never shows beside the reading label.
                epcText.setText("");
                epcLengthText.setText("");
                readEpcButton.setText(AppConfig.getString(R.string.btn_uhf_readingEPC));
                readEpc();
            }
        });
        epcText = (TextView) rootView.findViewById(R.id.text_epc);
        epcLengthText = (TextView) rootView.findViewById(R.id.text_epcLength);
        epcText.setText("");
        epcLengthText.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_encode, container, false);
        this.activity = (BUMainActivity) getActivity();

        bindViews();

        return rootView;
    }
}
