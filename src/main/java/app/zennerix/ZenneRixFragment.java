/*
 * Reads and writes a reader's RF settings from a settings screen: the band, the output power and
 * the query parameters (session, target, Q), plus a reset that restores a fixed set of values.
 * Each button click goes through onClick to a get or set method. That method disables the buttons
 * and sends one asynchronous request through reader with a listener. The listener updates the
 * radio groups, seek bars or labels, shows a success or error toast and re-enables the buttons.
 * Paired check/selected helpers translate radio selections to and from protocol bytes, and
 * onCreateView must run first because it binds every view field and fetches reader.
 */
package app.zennerix;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.comm.Session;
import app.util.AppConfig;
import com.talnolix.bu01.activity.BUSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

public class ZenneRixFragment extends BaseReaderFragment implements View.OnClickListener{

    /**
     * Inflated layout; every view lookup in initViews goes through it, so it must be set before
     * initViews runs.
     */
    private View rootView;

    /**
     * Host activity, used as the context for every toast and dialog on this screen.
     */
    private BUSettingActivity activity;

    private RadioGroup bandGroup;

    private Button setBandButton, getBandButton;

    /**
     * Its position is the power value minus 15, both when reading from and when writing to the
     * reader.
     */
    private SeekBar powerSeekBar;

    private TextView powerText;

    private Button setPowerButton, getPowerButton;

    private RadioGroup sessionGroup, targetGroup;

    /**
     * Its progress is sent unchanged as the Q byte and set unchanged from the Q byte that is read
     * back.
     */
    private SeekBar qSeekBar;

    private TextView qText;

    private Button setParamButton, getParamButton;

    private Button resetButton;


    /**
     * Requests the current band code and selects the matching radio button. The buttons stay
     * disabled until the callback runs, so no second request can be started from this screen
     * meanwhile. When reader is null, only a reconnect toast is shown and the buttons are left as
     * they are.
     */
    private void getBand() {
        if (reader != null) {
            setControlsEnabled(false);
            reader.getBand(new Session.BandListener() {
                @Override
                public void onBand(final int result, final byte level) {
                    if (result == 0) {//成功的
                        // checkBand also clears the group for a code it does not know, so the
                        // screen never keeps showing a band from an earlier read.
                        checkBand(level);
                        showToast(activity, AppConfig.getString(R.string.toast_success_get));
                    } else {
                        showToast(activity,AppConfig.getString(R.string.toast_error_get));
                    }
                    setControlsEnabled(true);

                }
            });

        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * 根据波段制式选中不同的按钮
     * @param band 波段制式
     */
    private void checkBand(byte band) {
        //最后都要去check哪一个
        switch(band) {
            case 0x11://韩国
                bandGroup.check(R.id.rb_korea);
                break;
            case 0x31://欧洲
                bandGroup.check(R.id.rb_europe);
                break;
            case 0x41://日本
                bandGroup.check(R.id.rb_japan);
                break;
            case 0x21://美国1
                bandGroup.check(R.id.rb_us1);
                break;
            case 0x22://美国2
                bandGroup.check(R.id.rb_us2);
                break;
            case 0x51://中国1
                bandGroup.check(R.id.rb_china1);
                break;
            case 0x52://中国2
                bandGroup.check(R.id.rb_china2);
                break;
            // Any code outside the seven listed leaves no button checked instead of keeping the
            // previous selection.
            default:
                bandGroup.clearCheck();//清除已近选中的
                break;
        }

    }

    /**
     * 获得选中的波段制式
     */
    private byte selectedBand() {

        // Stays 0x00 when no radio button is checked, and setBand then sends 0x00 as the band.
        byte band = 0x00;
        switch(bandGroup.getCheckedRadioButtonId()){
            case R.id.rb_korea:
                band = 0x11;
                break;
            case R.id.rb_europe:
                band = 0x31;
                break;
            case R.id.rb_japan:
                band = 0x41;
                break;
            case R.id.rb_us1:
                band = 0x21;
                break;
            case R.id.rb_us2:
                band = 0x22;
                break;
            case R.id.rb_china1:
                band = 0x51;
                break;
            case R.id.rb_china2:
                band = 0x52;
                break;
            default:
                break;
        }
        return band;
    }

    /**
     * Maps session bytes 0x00 to 0x03 onto the four session buttons; any other value clears the
     * group.
     */
    private void checkSession(byte session) {

        switch(session) {
            case 0x00://S0
                sessionGroup.check(R.id.rb_session0);
                break;
            case 0x01://S1
                sessionGroup.check(R.id.rb_session1);
                break;
            case 0x02://S2
                sessionGroup.check(R.id.rb_session2);
                break;
            case 0x03://S3
                sessionGroup.check(R.id.rb_session3);
                break;
            default:
                sessionGroup.clearCheck();//清除已近选中的
                break;
        }
    }

    /**
     * 获取参数
     */
    private void getParams() {
        // One query returns session, target and Q together, so all three controls are refreshed
        // from a single callback.
        if(reader!=null){
            setControlsEnabled(false);
            reader.getQuery(new Session.QueryListener() {
                @Override
                public void onQuery(int result, byte session, byte tgt, byte qValue) {
                    if(result ==0){//成功
                        checkSession(session);
                        checkTarget(tgt);
                        // The label is set here as well as through the seek bar listener, because
                        // setProgress does not call onProgressChanged when the progress is already
                        // at that value.
                        qText.setText(String.format("%s",qValue));
                        // The byte widens to int, e.g. qValue 4 gives progress 4; a negative byte
                        // would give a negative progress.
                        qSeekBar.setProgress(qValue);
                        showToast(activity, AppConfig.getString(R.string.toast_success_get));
                    }else{
                        showToast(activity,AppConfig.getString(R.string.toast_error_get));
                    }
                    setControlsEnabled(true);
                }
            });
        }else{
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }

    }

    /**
     * Maps 0x00 and 0x01 onto the A and B target buttons; any other value clears the group.
     */
    private void checkTarget(byte tgt) {

        switch(tgt) {
            case 0x00://tgtA
                targetGroup.check(R.id.rb_targetA);
                break;
            case 0x01://tgtB
                targetGroup.check(R.id.rb_targetB);
                break;
            default:
                targetGroup.clearCheck();//清除已近选中的
                break;
        }

    }





    /**
     * 获取功率
     */
    private void getPower() {
        // Reads the output power and shows it both as a dBm label and as the seek bar position.
        if(reader!=null){
            setControlsEnabled(false);
            // Clears the old value while the request is pending; on failure the label stays empty.
            powerText.setText("");
            reader.getPower(new Session.PowerListener() {
                @Override
                public void onPower(int result, byte output) {
                    if(result ==0){//成功
                        // For example, output 30 shows "30dBm" and sets progress 15. setProgress
                        // then calls the seek bar listener, which writes the same text again.
                        powerText.setText(String.format("%sdBm",output));
                        powerSeekBar.setProgress(output-15);
                        showToast(activity, AppConfig.getString(R.string.toast_success_get));
                    }else{
                        showToast(activity,AppConfig.getString(R.string.toast_error_get));
                    }
                    setControlsEnabled(true);

                }
            });

        }else{
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * 获取当前选中的session
     */
    private byte selectedSession() {
        // Returns 0x00 both for S0 and for no selection, so an empty group is sent as S0.
        byte session = 0x00;
        switch(sessionGroup.getCheckedRadioButtonId()){
            case R.id.rb_session0:
                session = 0x00;
                break;
            case R.id.rb_session1:
                session = 0x01;
                break;
            case R.id.rb_session2:
                session = 0x02;
                break;
            case R.id.rb_session3:
                session = 0x03;
                break;
            default:
                break;
        }
        return  session;
    }

    /**
     * 获得选中的target
     */
    private byte selectedTarget() {
        // As with the session, an empty group yields 0x00, the same byte as target A.
        byte tgt = 0x00;
        switch(targetGroup.getCheckedRadioButtonId()){
            case R.id.rb_targetA:
                tgt = 0x00;
                break;
            case R.id.rb_targetB:
                tgt = 0x01;
                break;
            default:
                break;
        }

        return tgt;
    }

    /**
     * 重置设备
     */
    private void resetDevice() {
        // Asks for confirmation, then runs four set requests strictly in sequence: buzzer, band,
        // lights, power. Each request is issued only from the success branch of the previous
        // callback. The first failure stops the chain, shows an error toast, closes the progress
        // dialog and re-enables the buttons.
        if(reader!=null){
            AlertDialog.Builder  builder = new AlertDialog.Builder(activity);
            builder.setMessage(getResources().getString(R.string.text_dialog_reset_message));
            builder.setPositiveButton(getResources().getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Max 4 matches the four steps; each success advances the bar by one, so the
                    // value shows how far the chain got.
                    progressDialog.setMax(4);
                    progressDialog.setMessage(getResources().getString(R.string.text_dialog_resetting_message));
                    // Not cancelable, so the dialog can only close through one of the dismiss
                    // calls in the callback chain.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    setControlsEnabled(false);
                    // Buttons are disabled only after the user confirms; cancelling the first
                    // dialog leaves them enabled.
                    reader.setBuzzer(new Session.SetBuzzerListener() {
                        @Override
                        public void onBuzzerSet(int result) {
                            if (result == 0) {
                                progressDialog.setProgress(1);
                                // Sent with the fixed band byte 0x52, the same code selectedBand
                                // produces for rb_china2.
                                reader.setBand(new Session.SetBandListener() {

                                    @Override
                                    public void onBandSet(int result) {
                                        if (result == 0) {
                                            progressDialog.setProgress(2);
                                            reader.setLights(new Session.SetLightsListener() {
                                                @Override
                                                public void onLightsSet(int result) {
                                                    if (result == 0) {
                                                        progressDialog.setProgress(3);
                                                        // The last step sends a fixed power byte, so the
                                                        // power seek bar is not read and is not updated by
                                                        // the reset.
                                                        reader.setPower(new Session.SetPowerListener() {
                                                            @Override
                                                            public void onPowerSet(int result) {
                                                                //彈出成功失敗
                                                                if (result == 0) {
                                                                    progressDialog.setProgress(4);
                                                                    showToast(activity, getResources().getString(R.string.toast_success_set));
                                                                } else {
                                                                    showToast(activity, getResources().getString(R.string.toast_error_set));
                                                                }
                                                                // Dismiss and re-enable run after both outcomes of
                                                                // the last step, ending the chain in every case.
                                                                progressDialog.dismiss();
                                                                setControlsEnabled(true);
                                                            }
                                                        }, (byte) 0x19);

                                                    } else {//設置失敗
                                                        // Failure of the lights step ends the chain here;
                                                        // the bar stays at 2.
                                                        showToast(activity, getResources().getString(R.string.toast_error_set));
                                                        progressDialog.dismiss();
                                                        setControlsEnabled(true);
                                                    }
                                                }
                                            }, (byte) 0x01, (byte) 0x01, (byte) 0x01);

                                        } else {
                                            // Failure of the band step ends the chain with the bar
                                            // at 1.
                                            showToast(activity, getResources().getString(R.string.toast_error_set));
                                            progressDialog.dismiss();
                                            setControlsEnabled(true);
                                        }
                                    }
                                }, (byte) 0x52);//中国2

                            } else {
                                // Failure of the buzzer step ends the chain before the bar moves.
                                showToast(activity, getResources().getString(R.string.toast_error_set));
                                progressDialog.dismiss();
                                setControlsEnabled(true);
                            }
                        }
                    }, (byte) 0x01);
                }
            });
            // The cancel listener does nothing; the AlertDialog closes itself on a button click.
            builder.setNegativeButton(getResources().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();

        }else{
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }

    }

    /**
     * 设置波段制式
     */
    private void setBand() {
        // Sends whatever band is checked at click time; with nothing checked this is 0x00.
        if (reader != null) {
            setControlsEnabled(false);
            reader.setBand(new Session.SetBandListener() {
                @Override
                public void onBandSet(int result) {
                    if (result == 0) {
                        showToast(activity, AppConfig.getString(R.string.toast_success_set));
                    } else {
                        showToast(activity, AppConfig.getString(R.string.toast_error_set));
                    }
                    setControlsEnabled(true);
                }
            }, selectedBand());
        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * 设置param
     */
    private void setParams() {
        // Reads the session, target and Q controls at the moment of the click and sends them in
        // one request.
        if(reader!=null){
            setControlsEnabled(false);
            reader.setQuery(new Session.SetQueryListener() {
                @Override
                public void onQuerySet(int result) {
                    if(result ==0){//成功
                        showToast(activity, AppConfig.getString(R.string.toast_success_set));
                    }else{
                        showToast(activity,AppConfig.getString(R.string.toast_error_set));
                    }
                    setControlsEnabled(true);
                }
            },selectedSession(),selectedTarget(),(byte) qSeekBar.getProgress());

        }else{
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * 设置功率
     */
    private void setPower() {
        // Sends the seek bar progress plus 15, e.g. progress 10 sends 25, matching the offset used
        // in getPower and the label.
        if (reader != null) {
            setControlsEnabled(false);
            // The sum is cast to byte, so values above 127 would wrap to negative.
            reader.setPower(new Session.SetPowerListener() {
                @Override
                public void onPowerSet(int result) {
                    if (result == 0) {
                        showToast(activity,AppConfig.getString(R.string.toast_success_set));
                    } else {
                        showToast(activity,AppConfig.getString(R.string.toast_error_set));
                    }
                    setControlsEnabled(true);
                }
            }, (byte) (powerSeekBar.getProgress() + 15));
        } else {
            showToast(activity,AppConfig.getString(R.string.toast_err_reconnect));
        }
    }

    /**
     * Binds every view field and routes all seven buttons to this fragment's onClick; the radio
     * groups have no listeners and are only read when a set button is pressed.
     */
    private void initViews(){

        bandGroup = (RadioGroup) rootView.findViewById(R.id.rg_band);
        setBandButton = (Button) rootView.findViewById(R.id.btn_set_band);
        setBandButton.setOnClickListener(this);
        getBandButton = (Button) rootView.findViewById(R.id.btn_get_band);
        getBandButton.setOnClickListener(this);

        powerSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_power);
        powerText = (TextView) rootView.findViewById(R.id.tv_power);

        setPowerButton = (Button) rootView.findViewById(R.id.btn_set_power);
        setPowerButton.setOnClickListener(this);
        getPowerButton = (Button) rootView.findViewById(R.id.btn_get_power);
        getPowerButton.setOnClickListener(this);

        sessionGroup = (RadioGroup) rootView.findViewById(R.id.rg_session);
        targetGroup = (RadioGroup) rootView.findViewById(R.id.rg_target);
        qSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_Q);
        qText = (TextView) rootView.findViewById(R.id.tv_Q);
        setParamButton = (Button) rootView.findViewById(R.id.btn_set_param);
        setParamButton.setOnClickListener(this);
        getParamButton = (Button) rootView.findViewById(R.id.btn_get_param);
        getParamButton.setOnClickListener(this);

        resetButton =  (Button) rootView.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this);

        // Keeps the label in step with the same +15 offset, e.g. position 0 shows "15dBm".
        powerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                powerText.setText(String.format("%sdBm",i+15));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Shows the Q value as the raw progress number, with no offset.
        qSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                qText.setText(String.format("%s",i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //导入布局
        rootView = inflater.inflate(R.layout.fragment_setting_bu_rf, container, false);
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (BUSettingActivity) getActivity();
        // reader may be null, and each action checks it before use, falling back to a reconnect
        // toast.
        reader = ((UHFApplication) activity.getApplication()).getHelper();

        //初始化控件
        initViews();

        return rootView;
    }


    /**
     *所有子控件生效或者失效
     */
    public void setControlsEnabled(boolean state) {
        // Only the seven buttons are toggled; the radio groups and seek bars stay editable while a
        // request is pending.
        setBandButton.setEnabled(state);
        getBandButton.setEnabled(state);

        setPowerButton.setEnabled(state);
        getPowerButton.setEnabled(state);

        setParamButton.setEnabled(state);
        getParamButton.setEnabled(state);

        resetButton.setEnabled(state);

    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; any id not listed is ignored.
        switch (view.getId()) {
            case R.id.btn_get_band:
                getBand();
                break;
            case R.id.btn_get_power:
                getPower();
                break;
            case R.id.btn_set_band:
                setBand();
                break;
            case R.id.btn_reset:
                resetDevice();
                break;
            case R.id.btn_set_power:
                setPower();
                break;
            case R.id.btn_get_param:
                getParams();
                break;
            case R.id.btn_set_param:
                setParams();
                break;
            default:
                break;
        }
    }
}
