package com.talnolix.bh04;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.util.ChipInfoDatabase;

import com.evdazo.bleNfc.BleNfcDeviceService;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bh04.easyhf.BleSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.bh04.Bh04Reader;

/** The easyHF screen over the stand-in BH04 reader, and the ways the tests reach it. */
class Bh04Rig {
    final Bh04Reader reader = new Bh04Reader();
    private ActivityController<BleMainActivity> main;
    private ActivityController<BleSettingActivity> settings;

    /**
     * What the phone provides: the permissions, Bluetooth LE, the chip database HomeActivity copies,
     * and the bound service.
     */
    Bh04Rig() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        try {
            new ChipInfoDatabase(app).copyDatabase();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        BleNfcDeviceService service = Robolectric.setupService(BleNfcDeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleNfcDeviceService.class),
                service.onBind(null));
    }

    BleMainActivity start() {
        main = Robolectric.buildActivity(BleMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Switches the reader on, taps the detect area and waits until the content shows. */
    BleMainActivity connect() {
        BleMainActivity activity = main == null ? start() : main.get();
        reader.powerOn();
        activity.findViewById(R.id.layout_detect_ble).performClick();
        await(() -> activity.findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE);
        return activity;
    }

    BleMainActivity main() {
        return main.get();
    }

    /** Connects, then opens the settings through the head panel's set button. */
    BleSettingActivity settings() {
        BleMainActivity activity = connect();
        activity.findViewById(R.id.set_button).performClick();
        settings = Robolectric.buildActivity(BleSettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    /** Runs the main looper until done holds; the reader answers from its own thread. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("not done in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
        reader.shutdown();
    }
}
