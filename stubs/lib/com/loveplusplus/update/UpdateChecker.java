// Stand-in for the update checker library (com.loveplusplus.update), which no registry serves
// here: the version check. The version file's address is the "url" value of the "update"
// preferences, by default this machine; the file is JSON: {"versionCode": 2, "url": "http://..."}.
package com.loveplusplus.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class UpdateChecker {
    static final String DEFAULT_URL = "http://localhost:8080/version.json";

    /**
     * On a background thread fetches the version file and compares its versionCode with the
     * app's. When newer, the hook registered with UpdateInstaller.setHook gets the package address
     * on the main thread; when it returns true the package is fetched and installed.
     */
    public static void check(Context context) {
        final Context appContext = context.getApplicationContext();
        final String address = appContext.getSharedPreferences("update", Context.MODE_PRIVATE).getString("url", DEFAULT_URL);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject version = new JSONObject(new String(UpdateInstaller.fetch(address), "UTF-8"));
                    int installed = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
                    final String url = version.getString("url");
                    if (version.getInt("versionCode") > installed && UpdateInstaller.hook != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (UpdateInstaller.hook.beforeInstall(url)) {
                                    UpdateInstaller.install(appContext, url);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.i("UpdateChecker", "no update from " + address + ": " + e);
                }
            }
        }).start();
    }
}
