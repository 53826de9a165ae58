/*
 * Shows a panel of demo buttons, each of which opens its own activity by passing the host activity
 * to that activity's static start or launch method. onCreateView inflates the layout, keeps the
 * host as a BUMainActivity and registers this fragment as the click listener on every shown
 * button, while two buttons are hidden and get no listener. onClick then routes each click by view
 * id to the matching launcher. Because onClick reads the activity field, it depends on
 * onCreateView having run first, which holds because the buttons only exist after inflation.
 */
package app.zennerix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnolix.bu01.activity.BUFindTagActivity;
import com.talnolix.bu01.activity.BUHumidityEM4152Activity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUMonitorEM4423TActivity;
import com.talnolix.bu01.activity.BUMonitorG2iLActivity;
import com.talnolix.bu01.activity.BUMonitorG2iLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorKilowayActivity;
import com.talnolix.bu01.activity.BUMonitorTruthVBLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorVBLActivity;
import com.talnolix.bu01.activity.BUMonitorVBLOfflineActivity;
import com.talnolix.bu01.activity.BUPassiveLEDVBLActivity;
import com.talnolix.bu01.activity.BUPassiveLedTagActivity;
import com.talnolix.bu01.activity.BUPassiveTemperatureTagActivity;
import com.talnolix.bu01.activity.BUSoundAndLightTagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

/**
 * UHF 演示功能界面.
 */
public class DemoFragment extends BaseReaderFragment implements View.OnClickListener{
    private View rootView;
    private BUMainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_demonstration, container, false);
        // The cast throws ClassCastException if this fragment is hosted by any other activity
        // type; the stored reference is what every launcher below receives.
        this.activity = (BUMainActivity) getActivity();

        Button doubleFreDemo = (Button) rootView.findViewById(R.id.btn_doubleFreDemo);
        // Hidden and given no listener, so this button has no case in onClick.
        doubleFreDemo.setVisibility(View.GONE);

        Button monitorG2iLButton = (Button) rootView.findViewById(R.id.btn_monitorG2iLDemo);
        monitorG2iLButton.setOnClickListener(this);

        Button monitorG2iLOfflineButton = (Button) rootView.findViewById(R.id.btn_monitorG2iLDemo_offline);
        monitorG2iLOfflineButton.setOnClickListener(this);

        Button monitorVBLOfflineButton = (Button) rootView.findViewById(R.id.btn_monitorTruthVBLDemo_offline);
        monitorVBLOfflineButton.setOnClickListener(this);

        Button monitorVBLButton = (Button) rootView.findViewById(R.id.btn_monitorVBLDemo);
        monitorVBLButton.setOnClickListener(this);

        Button monitorVByOffLineButton = (Button) rootView.findViewById(R.id.btn_monitorVBLDemo_offline);
        monitorVByOffLineButton.setOnClickListener(this);

        Button monitorKilowayDemoButton = (Button) rootView.findViewById(R.id.btn_monitorKilowayDemo);
        monitorKilowayDemoButton.setOnClickListener(this);

        Button monitorEM4423TDemoButton = (Button) rootView.findViewById(R.id.btn_monitorEM4423TDemo);
        monitorEM4423TDemoButton.setOnClickListener(this);

        Button demoAddKNob = (Button) rootView.findViewById(R.id.btn_ledDemo);
        // Also hidden with no listener; its id has no case in onClick.
        demoAddKNob.setVisibility(View.GONE);

        Button demoFindTag = (Button) rootView.findViewById(R.id.btn_findTagDemo);
        demoFindTag.setOnClickListener(this);

        Button demoPassiveTemperatureTag = (Button) rootView.findViewById(R.id.btn_passiveTemperatureTagDemo);
        demoPassiveTemperatureTag.setOnClickListener(this);
        // Visibility is set explicitly, so the button shows whatever the layout's default
        // visibility is.
        demoPassiveTemperatureTag.setVisibility(View.VISIBLE);

        Button demoPassiveLEDVBL = (Button) rootView.findViewById(R.id.btn_passiveVBLLedTagDemo);
        demoPassiveLEDVBL.setOnClickListener(this);

        Button demoSoundAndLightTag = (Button) rootView.findViewById(R.id.btn_soundAndLightTagDemo);
        demoSoundAndLightTag.setOnClickListener(this);
        demoSoundAndLightTag.setVisibility(View.VISIBLE);

        Button demoPassiveLedTag = (Button) rootView.findViewById(R.id.btn_passiveLedTagDemo);
        demoPassiveLedTag.setOnClickListener(this);
        demoPassiveLedTag.setVisibility(View.VISIBLE);
        
        Button demoHumidityTag = (Button) rootView.findViewById(R.id.btn_humidityTagDemo);
        demoHumidityTag.setOnClickListener(this);
        // Like the other tag demos, the humidity button is forced visible and routed through
        // onClick.
        demoHumidityTag.setVisibility(View.VISIBLE);

        return this.rootView;
    }

    @Override
    public void onClick(View view) {
        // The listener is shared, so the view id picks the target; an id without a case matches
        // nothing in the switch and does nothing.
        switch (view.getId()){
            case R.id.btn_findTagDemo:{
                // The braces only scope each case; the break after them ends it, and removing one
                // would run the next case's launcher too.
                BUFindTagActivity.start(activity);
            }
            break;
            case R.id.btn_monitorG2iLDemo:{
                // This target and the EM4423T one expose launch rather than start; both receive
                // the same host activity.
                BUMonitorG2iLActivity.launch(activity);
            }
            break;
            case R.id.btn_monitorVBLDemo:{
                BUMonitorVBLActivity.start(activity);
            }
            break;
            // Online and offline variants of a monitor are separate activities reached from
            // separate buttons.
            case R.id.btn_monitorVBLDemo_offline:{
                BUMonitorVBLOfflineActivity.start(activity);
            }
            break;
            case R.id.btn_monitorG2iLDemo_offline:{
                BUMonitorG2iLOfflineActivity.start(activity);
            }
            break;
            case R.id.btn_monitorKilowayDemo:{
                BUMonitorKilowayActivity.start(activity);
            }
            break;
            case R.id.btn_monitorEM4423TDemo:{
                BUMonitorEM4423TActivity.launch(activity);
            }
            break;
            // This button id is the one bound to the field named monitorVBLOfflineButton in
            // onCreateView.
            case R.id.btn_monitorTruthVBLDemo_offline:{
                BUMonitorTruthVBLOfflineActivity.start(activity);
            }
            break;
            case R.id.btn_passiveVBLLedTagDemo:{
                BUPassiveLEDVBLActivity.start(activity);
            }
            break;
            case R.id.btn_passiveTemperatureTagDemo:{
                BUPassiveTemperatureTagActivity.start(activity);
            }
            break;
            case R.id.btn_soundAndLightTagDemo:{
                BUSoundAndLightTagActivity.start(activity);
            }
            break;
            case R.id.btn_passiveLedTagDemo:{
                BUPassiveLedTagActivity.start(activity);
            }
            break;
            case R.id.btn_humidityTagDemo:{
                BUHumidityEM4152Activity.start(activity);
            }
            break;
        }

    }
}
