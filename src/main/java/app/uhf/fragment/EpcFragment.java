/*
 * Shows buttons that open the EPC-setting and text-encoding screens, and reads the tag's EPC in
 * place. A read click clears both text views, disables the button and runs ReadEpcTask on a new
 * thread. The task calls MainActivity.reader.readEpcTid, then posts back to the main thread, which
 * shows the EPC as hex or a failure text and enables the button again. The disabled button keeps a
 * second read from starting while one is running.
 */
package app.uhf.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppConfig;
import com.talnolix.xiaojingling.easyuhf.EncodeTextActivity;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.SetEpcActivity;
import service.IvrJackService;

public class EpcFragment extends DemoFragment {

    private View rootView;
    private MainActivity activity;
    private Button epcBtn12, epcBtn16, encodeTextBtn, readEpcBtn;
    private TextView epcText, epcLengthText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_encode, container, false);
        // As in DemonstrationFragment, any host other than MainActivity throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();
        // setupViews reads rootView, so it must run after the inflate above.
        setupViews();
        return rootView;
    }

    private void setupViews() {

        //设置12EPC
        epcBtn12 = (Button) rootView.findViewById(R.id.btn_12epc);
        epcBtn12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is passed as the text "12"; the next button passes "16".
                SetEpcActivity.start(activity,"12");
            }
        });

        //设置16EPC
        epcBtn16 = (Button) rootView.findViewById(R.id.btn_16epc);
        epcBtn16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetEpcActivity.start(activity,"16");
            }
        });

        //字符编码
        encodeTextBtn = (Button) rootView.findViewById(R.id.btn_encodeText);
        encodeTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EncodeTextActivity.start(activity);
            }
        });

        //读取EPC
        readEpcBtn = (Button) rootView.findViewById(R.id.btn_readEPC);
        readEpcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are cleared and the button is disabled before the thread starts.
                // Only the posted callback enables it again, and it does so in both the success
                // and failure branches.
                epcText.setText("");
                epcLengthText.setText("");
                readEpcBtn.setText(AppConfig.getString(R.string.btn_uhf_readingEPC));
                readEpcBtn.setEnabled(false);

                new Thread(new ReadEpcTask()).start();
            }
        });

        // These views are assigned after the listeners are built, but before any click can run
        // those listeners.
        epcText = (TextView) rootView.findViewById(R.id.text_epc);
        epcLengthText = (TextView) rootView.findViewById(R.id.text_epcLength);
        epcText.setText("");
        epcLengthText.setText("");

    }

    class ReadEpcTask implements Runnable {
        /**
         * The address is 0 and is never changed.
         */
        int address = 0;

        @Override
        public void run() {
            final IvrJackService.EpcTid epcTid = new IvrJackService.EpcTid();
            final int result = MainActivity.reader.readEpcTid(address, epcTid);

            // View updates must run on the main thread, so result and epcTid are captured as
            // finals and handled in this posted Runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A result of 0 with an empty EPC goes to the failure branch, which shows code
                    // 0 and length 0.
                    if (result == 0 && epcTid.epc.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        // hex bytes, grouped by four
                        for (int i = 0; i < epcTid.epc.length;) {
                            // i is incremented inside the append, and a space follows every fourth
                            // byte. For example, bytes 30 08 33 B2 DD give "300833B2 DD", and
                            // eight bytes leave a trailing space.
                            sb.append(String.format("%02X", (epcTid.epc[i++])));
                            if (i % 4 == 0)
                                sb.append(" ");
                        }
                        epcText.setText(sb.toString());

                        String text = AppConfig.getString(R.string.text_epcLength);
                        // The length is counted in bytes, not in hex digits.
                        epcLengthText.setText(String.format(text, epcTid.epc.length));
                    } else {
                        String text = AppConfig.getString(R.string.text_fail_readEPC);
                        epcText.setText(String.format(text, result));

                        text = AppConfig.getString(R.string.text_epcLength);
                        epcLengthText.setText(String.format(text, 0));
                    }
                    readEpcBtn.setText(AppConfig.getString(R.string.btn_uhf_readEPC));
                    readEpcBtn.setEnabled(true);
                }
            });
        }
    }
}
