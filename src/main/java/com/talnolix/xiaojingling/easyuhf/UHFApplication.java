/*
 * Holds process-wide state: a Session set and read through setHelper and getHelper, and the
 * application context in a static field, which getAppContext returns as null until onCreate has
 * run. onCreate stores that context before LitePal is initialized with it.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.app.Application;
import android.content.Context;

import app.comm.Session;

import org.litepal.LitePal;

public class UHFApplication extends Application {
    private Session helper;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public Session getHelper() {
        return helper;
    }

    public void setHelper(Session helper) {
        this.helper = helper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        b.c.a.c.a_2.a(getApplicationContext(), "YOUR_APP_ID", false);
        appContext = getApplicationContext();
        LitePal.initialize(appContext);
    }
}
