package com.talnolix.bu01;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.comm.Connector;
import app.comm.Session;

import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.bu01.Bu01Reader;

/** The stand-in BU01 reader, switched on, and the ways the tests reach it through the app. */
class Bu01Rig {
    static final String MAC = "C0:B0:01:00:00:17";

    final Bu01Reader reader = new Bu01Reader(MAC, "BU01-0017");
    private ActivityController<BUMainActivity> main;
    private ActivityController<BUSettingActivity> settings;

    Bu01Rig() {
        reader.powerOn();
    }

    /** The BU01 screen, with the location permission the scan needs. */
    BUMainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Robolectric.buildActivity(BUMainActivity.class).setup();
        return main.get();
    }

    /** Taps the detect area, then the stand-in in the device list, and waits until it is linked. */
    BUMainActivity connect() {
        BUMainActivity activity = main == null ? start() : main.get();
        activity.findViewById(R.id.layout_detect_ble).performClick();
        idleFor(600);
        deviceList().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> activity.findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Connects, then opens the settings through the home icon. */
    BUSettingActivity settings() {
        BUMainActivity activity = connect();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settings = Robolectric.buildActivity(BUSettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    /** A session over the real transport to the stand-in, without a screen. */
    Session link() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = Connector.connect(app, MAC);
        session.init(app, null);
        await(session::isBusy);
        return session;
    }

    static RecyclerView deviceList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.list_ble_device);
    }

    /** Runs the main looper until done holds; the reader answers from its own thread. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    void close() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        reader.powerOff();
    }
}
