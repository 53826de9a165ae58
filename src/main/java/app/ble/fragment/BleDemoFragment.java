/*
 * Shows a page of demo buttons, each opening a separate tag demo activity through that activity's
 * static launcher, with the host activity passed in. As a BleBaseFragment it also receives
 * card-result broadcasts while resumed, keeping the base logging behavior.
 */
package app.ble.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bh04.easyhf.CpuTagActivity;
import com.talnolix.bh04.easyhf.EM4423TTagActivity;
import com.talnolix.bh04.easyhf.Ntag213TagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

public class BleDemoFragment extends BleBaseFragment implements android.view.View.OnClickListener {
        private BleMainActivity activity;

        private View rootView;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_demonstration_ble, container, false);
            // Kept for onClick, which passes it to the launchers; clicks come only from views
            // inflated here, so it is set by then.
            activity = (BleMainActivity) getActivity();

            ((Button)rootView.findViewById(R.id.btn_ntag213Demo)).setOnClickListener(this);
            ((Button)rootView.findViewById(R.id.btn_cpuCardDemo)).setOnClickListener(this);
            
            ((Button)rootView.findViewById(R.id.btn_tamperDetectionDemo)).setOnClickListener(this);
            return rootView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each of the three button ids maps to one launcher; any other view id returns without
            // starting anything.
            switch (id) {
                case R.id.btn_ntag213Demo:
                    Ntag213TagActivity.launch(activity);
                    break;
                case R.id.btn_tamperDetectionDemo:
                    EM4423TTagActivity.startEM4423TTagActivity(activity);
                    break;
                case R.id.btn_cpuCardDemo:
                    CpuTagActivity.startCpuTagActivity(activity);
                    break;

                default:
                    return;
            }
        }
}
