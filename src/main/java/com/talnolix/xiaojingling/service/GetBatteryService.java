/*
 * Polls the reader's battery level every three minutes and publishes it as a local broadcast. Each
 * onStartCommand arms a one-shot wakeup alarm aimed at AlarmReceiver, which starts this service
 * again, so the cycle repeats until onDestroy cancels the alarm. The first start after creation
 * only arms the alarm. Later starts run a BatteryTask on a new thread unless the shared reader is
 * busy, and the task posts its result back to the main looper.
 */
package com.talnolix.xiaojingling.service;

import android.support.v4.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import service.IvrJackService;

import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

public class GetBatteryService extends Service {
    /**
     * Counts start commands since onCreate; zero marks the first start, which skips the battery
     * read.
     */
    private int startCount = 0;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    private LocalBroadcastManager localBroadcaster;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        startCount = 0;
        localBroadcaster = LocalBroadcastManager.getInstance(UHFApplication.getAppContext());
        Log.i("GetBatteryService","createService");
    }

    @Override
    public void onDestroy() {
        alarmManager.cancel(alarmIntent);
        startCount = 0;
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("GetBatteryService","startCommand");
        String s;
        if (startCount != 0) {
            if (!MainActivity.reader.isBusy()) {
                s = "onStartCommand: work";
                new Thread(new BatteryTask()).start();
            } else {
                s = "onStartCommand: isBusy";
            }
            Log.i("GetBatteryService", s);
        }
        startCount++;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + 3*60*1000; // 在3分钟后重启Service
        Intent alarmIntentService = new Intent(this, AlarmReceiver.class);
        // Request code 0 and an equal intent yield the same PendingIntent on every start, so
        // re-arming replaces the earlier alarm instead of adding one, and onDestroy cancels
        // whichever is current.
        alarmIntent = PendingIntent.getBroadcast(this, 0, alarmIntentService, 0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, alarmIntent); // 设置定时任务
        return super.onStartCommand(intent, flags, startId);
    }

    class BatteryTask implements Runnable{
        @Override
        public void run(){
            IvrJackService.StatusBytes statusBytes = new IvrJackService.StatusBytes();
            // A zero result means the read succeeded; the result and the filled status bytes go to
            // the main looper so the broadcast is sent from the UI thread.
            final int result = MainActivity.reader.readStatusBytes(statusBytes);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String s;
                    if (result == 0) {
                        Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.CurrentBattery");
                        int power = statusBytes.battery;
                        // %02d pads to two digits, so a battery value of 7 becomes "07%" and 85
                        // becomes "85%".
                        String currentBattery = String.format("%02d%%", power);
                        intent.putExtra("currentBattery", currentBattery);
                        //发送本地广播
                        localBroadcaster.sendBroadcast(intent);
                        s = "run: getbattery";
                    } else s = "run: failed";
                    Log.i("GetBatteryService", s);
                }
            });
        }
    }

}
