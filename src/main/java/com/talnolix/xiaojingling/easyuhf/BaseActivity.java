/*
 * Supplies a shared frame for screens: a base layout with a back button, a title and one status
 * icon, into which each subclass's own layout is placed by the overridden setContentView methods.
 * While the activity is resumed, three local broadcast receivers listen for connection,
 * reader-status and battery intents, and all of them drive that single icon: a spinning load image
 * while detecting, a red mark when disconnected, or a battery image picked from a percentage
 * string. The battery level and the low-power alert flag are kept in static members of
 * MainActivity, so every screen shows the same level and the alert appears once. Subclasses must
 * call super.onCreate before their own setContentView, because the content area is looked up
 * there.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.util.AppConfig;

public class BaseActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    /**
     * Container inside the base layout that holds the subclass page; each setContentView override
     * replaces its children.
     */
    private LinearLayout contentLayout;
    /**
     * Single icon shared by connection, loading and battery display, so whichever receiver or
     * lifecycle call runs last decides what it shows.
     */
    private ImageView stateIcon;

    private ImageView backButton;
    private TextView titleView;
    private android.support.v4.content.LocalBroadcastManager receiverRegistry;
    private ConnectionReceiver connectionReceiver;
    private StatusReceiver statusReceiver;
    private BatteryReceiver batteryReceiver;

    /**
     * Last battery string received; the initial "00%" would parse to 0 if it were drawn.
     */
    private String batteryLevel = "00%";

    /**
     * A connect of type "rh06" shows an acknowledge-only dialog and a connect of type "ru01" shows
     * a short toast; both then restore the battery icon and return early. Any other connect type,
     * and any disconnect, shows a toast and marks the icon red. An action that is neither connect
     * nor disconnect leaves toast null and changes nothing.
     */
    class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("connectAction"); //action = connect, disconnect
            String type = intent.getStringExtra(("type"));
            Toast toast = null;
            if (TextUtils.equals(action, "connect")) {
                if (TextUtils.equals(type, "rh06")) {
                    // The dialog is built on the activity rather than the application context,
                    // because an AlertDialog needs an activity window.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BaseActivity.this);
                    builder.setTitle(AppConfig.getString(R.string.alert_title_hint));
                    builder.setMessage(AppConfig.getString(R.string.alert_msg_hf));
                    // The positive button's listener is empty, so pressing it only closes the
                    // dialog.
                    builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_know),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    builder.show();
                    showConnectionState(true);
                    return;
                } else if (TextUtils.equals(type, "ru01")) {
                    Toast.makeText(UHFApplication.getAppContext(),
                            AppConfig.getString(R.string.toast_reconnected), Toast.LENGTH_SHORT).show();
                    showConnectionState(true);
                    return;
                } else {
                    toast = Toast.makeText(UHFApplication.getAppContext(),
                            AppConfig.getString(R.string.toast_unknown), Toast.LENGTH_SHORT);
                }
            } else if (TextUtils.equals(action, "disconnect")) {
                toast = Toast.makeText(UHFApplication.getAppContext(),
                        AppConfig.getString(R.string.toast_disconnected), Toast.LENGTH_LONG);
            }

            // Only the unknown-type and disconnect branches reach here, so a shown toast always
            // comes with the red icon.
            if (toast != null) {
                toast.show();
                showConnectionState(false);
            }
        }
    }

    /**
     * Receives a percentage string such as "72%" and publishes it to MainActivity, so other
     * screens can show it when they resume; it then checks for low power and updates the icon.
     */
    class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getStringExtra("currentBattery");
            Log.i("GetBatteryService", "backActivity onReceive: battery" + batteryLevel);
            MainActivity.setBatteryLevel(batteryLevel);

            checkLowPower(batteryLevel);
            showBatteryLevel(batteryLevel);
        }
    }

    /**
     * "ijsDetecting" starts the spinner; any other status stops it, and the unrecognized or
     * unplugged statuses also mark the icon red.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            if (TextUtils.equals(status, "ijsDetecting")) {
                startLoading();
            } else {
                stopLoading();
                if (TextUtils.equals(status, "ijsUnRecognized") ||
                        TextUtils.equals(status, "ijsPlugout")) {
                    showConnectionState(false);
                }
            }
        }
    }

    /**
     * When connected, draws the level held by MainActivity rather than this activity's own field,
     * so a screen that has not yet received a battery broadcast still shows the shared level.
     */
    private void showConnectionState(boolean isPlugin) {
        if (isPlugin) {
            showBatteryLevel(MainActivity.getBatteryLevel());
        } else {
            stateIcon.setImageResource(R.mipmap.wrong_red);
        }
    }

    /**
     * Drops the last character (the percent sign) and parses the rest. At 30 or below the dialog
     * is shown only while MainActivity.lowPowerAlerted is false, so it appears once: "25%" gives
     * 25 and alerts, while "31%" does not. A string that does not parse, such as "%" which leaves
     * "", gives the check-power toast instead. Empty input and "N/A" are ignored.
     */
    private void checkLowPower(String batteryLevel) {
        if (TextUtils.isEmpty(batteryLevel)) {
            return;
        }

        if (!TextUtils.equals(batteryLevel, "N/A")) {
            int levelParsed = 0;
            String mV = batteryLevel.substring(0, batteryLevel.length() - 1);
            try {
                levelParsed = Integer.parseInt(mV);
                if (levelParsed <= 30) {
                    if (!MainActivity.lowPowerAlerted) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BaseActivity.this);
                        builder.setTitle(AppConfig.getString(R.string.alert_title_hint));
                        builder.setMessage(AppConfig.getString(R.string.alert_msg_lowpower));
                        builder.setPositiveButton(AppConfig.getString(R.string.alert_ok_know),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                        builder.show();
                    }
                    MainActivity.lowPowerAlerted = true;
                }

            } catch (NumberFormatException e) {
                Toast.makeText(BaseActivity.this, AppConfig.getString(R.string.toast_checkPower), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps the parsed percentage to an icon: the ranges 0–10, 11–30, 31–65, 66–85 and 86–100 each
     * pick a battery image, so "72%" gives 72 and battery_75. Empty, "N/A", out-of-range or
     * unparseable input clears the icon with resource 0.
     */
    private void showBatteryLevel(String batteryLevel) {
        if (TextUtils.isEmpty(batteryLevel)) {
            stateIcon.setImageResource(0);
            return;
        }

        if (!TextUtils.equals(batteryLevel, "N/A")) {
            int levelParsed = 0;
            String mV = batteryLevel.substring(0, batteryLevel.length() - 1);
            try {
                levelParsed = Integer.parseInt(mV);
                if (levelParsed >= 0 && levelParsed <= 10) {
                    stateIcon.setImageResource(R.mipmap.battery_0);
                } else if (levelParsed > 10 && levelParsed <= 30) {
                    stateIcon.setImageResource(R.mipmap.battery_25);
                } else if (levelParsed > 30 && levelParsed <= 65) {
                    stateIcon.setImageResource(R.mipmap.battery_50);
                } else if (levelParsed > 65 && levelParsed <= 85) {
                    stateIcon.setImageResource(R.mipmap.battery_75);
                } else if (levelParsed > 85 && levelParsed <= 100) {
                    stateIcon.setImageResource(R.mipmap.battery_100);
                } else {
                    stateIcon.setImageResource(0);
                }

            } catch (NumberFormatException e) {
                stateIcon.setImageResource(0);
            }
        } else {
            stateIcon.setImageResource(0);
        }
    }

    /**
     * Must run after the base layout is set, because it binds the views that the receivers and the
     * setContentView overrides use.
     */
    private void findViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        stateIcon = (ImageView) findViewById(R.id.state);
    }

    /**
     * Spins the load image about its own centre, one full turn every 2000 ms at constant speed,
     * repeating until stopLoading clears it.
     */
    private void startLoading() {
        stateIcon.setImageResource(R.mipmap.load);
        RotateAnimation anim = new RotateAnimation(0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        stateIcon.startAnimation(anim);
    }

    private void stopLoading() {
        stateIcon.clearAnimation();
    }

    public void showTitle(String title) {
        // setTextSize(float) takes scaled pixels, so the size 20 follows the user's font setting.
        titleView.setText(title);
        titleView.setTextSize(20);
    }

    /**
     * Subclasses can override this to change what the back button does.
     */
    protected void goBack() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super.setContentView directly, because the overridden version needs contentLayout,
        // which findViews only binds afterwards.
        super.setContentView(R.layout.activity_base);
        findViews();
        receiverRegistry = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are registered in onResume and removed here, so broadcasts are handled only
        // while the screen is in front.
        receiverRegistry.unregisterReceiver(connectionReceiver);
        receiverRegistry.unregisterReceiver(statusReceiver);
        receiverRegistry.unregisterReceiver(batteryReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter connectionStateFilter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.ConnectionChange");
        // A new receiver object is created on every resume and paired with the unregister calls in
        // onPause.
        connectionReceiver = new ConnectionReceiver();
        receiverRegistry.registerReceiver(connectionReceiver, connectionStateFilter);

        IntentFilter uiStatusFilter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.StatusChange");
        statusReceiver = new StatusReceiver();
        receiverRegistry.registerReceiver(statusReceiver, uiStatusFilter);

        IntentFilter batteryFilter = new IntentFilter("com.talnolix.xiaojingling.easyuhf.CurrentBattery");
        batteryReceiver = new BatteryReceiver();
        receiverRegistry.registerReceiver(batteryReceiver, batteryFilter);

        // Sets the icon from the stored connection flag; later broadcasts then override it.
        showConnectionState(MainActivity.connected);
    }

    // Page layouts go into the content area of the base layout
    @Override
    public void setContentView(int layoutResID) {
        // Clearing first means a second call replaces the page instead of stacking it.
        // onContentChanged is called by hand because the window's own content view does not
        // change.
        contentLayout.removeAllViews();
        View.inflate(this, layoutResID, contentLayout);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
        onContentChanged();
    }
}
