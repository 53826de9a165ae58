/*
 * On each broadcast, such as the alarm GetBatteryService schedules, starts GetBatteryService
 * again, which polls the battery and re-arms the next alarm.
 */
package com.talnolix.xiaojingling.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("service", "receive");
        context.startService(new Intent(context, GetBatteryService.class));
    }
}
