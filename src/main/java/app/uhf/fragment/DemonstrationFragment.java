package app.uhf.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnolix.xiaojingling.easyuhf.DoubleFreqTagActivity;
import com.talnolix.xiaojingling.easyuhf.FindTagActivity;
import com.talnolix.xiaojingling.easyuhf.LEDTagActivity;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.MonitorEM4423TActivity;
import com.talnolix.xiaojingling.easyuhf.MonitorTagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

/**
 * Menu of tag demos. This fragment is the single click listener for all five buttons, and each
 * button opens one activity.
 */
public class DemonstrationFragment extends DemoFragment implements View.OnClickListener{

    private View rootView;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_demonstration,container,false);
        // The result of getActivity() is cast to MainActivity and stored. Any other host throws
        // ClassCastException here, and every button starts its activity from this reference.
        activity=(MainActivity)getActivity();
        Button btndoubleFreDemo = (Button) rootView.findViewById(R.id.btn_doubleFreDemo);
        btndoubleFreDemo.setOnClickListener(this);
        Button monitorTagDemo = (Button) rootView.findViewById(R.id.btn_monitorG2iLDemo);
        monitorTagDemo.setOnClickListener(this);
        Button monitorTagDemo4423T = (Button) rootView.findViewById(R.id.btn_monitorEM4423TDemo);
        monitorTagDemo4423T.setOnClickListener(this);
        Button ledDemo= (Button) rootView.findViewById(R.id.btn_ledDemo);
        ledDemo.setOnClickListener(this);
        Button findTagDemo= (Button) rootView.findViewById(R.id.btn_findTagDemo);
        findTagDemo.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The button id picks the activity, and unlisted ids do nothing. The G2iL and EM4423T
        // monitor demos open different activities. A new button needs both a listener in onCreateView() and a
        // case here.
        switch (v.getId()) {
            case R.id.btn_doubleFreDemo:// 双频
                DoubleFreqTagActivity.start(activity);
                break;
            case R.id.btn_findTagDemo:// 寻标签
                FindTagActivity.start(activity);
                break;
            case R.id.btn_ledDemo:// led
                LEDTagActivity.start(activity);
                break;
            case R.id.btn_monitorEM4423TDemo: // 4423T盘点监控
                MonitorEM4423TActivity.start(activity);
                break;
            case R.id.btn_monitorG2iLDemo:// g2il盘点监控
                MonitorTagActivity.start(activity);
                break;
        }
    }
}
