/*
 * Builds the app's easyHF screens under Robolectric around a Bh04Reader and hands tests ready-made
 * screens. The constructor prepares what the app needs from the phone, and start builds the main
 * activity. connect powers the reader and taps the detect area until the content shows; tab, demo
 * and settings build on connect to reach a Read/Write tab, a demonstration screen or the settings
 * screen. logAfter and toastAfter turn a tap into the text it ends with, by waiting on a counter
 * read before the tap. close must run after each test.
 */
package com.talnolix.bh04;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.awaitLive;
import static testing.Screens.copyChipDatabase;
import static testing.Screens.idle;
import static testing.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;

import app.util.AppConfig;

import com.evdazo.bleNfc.BleNfcDeviceService;
import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bh04.easyhf.BleSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.bh04.Bh04Reader;

/** The easyHF screen over the stand-in BH04 reader, and the ways the tests reach it. */
class Bh04Rig {
    /**
     * Shared with the tests, which place and remove its cards and inspect their memory.
     */
    final Bh04Reader reader = new Bh04Reader();
    /**
     * Null until start runs; connect builds it on first use and reuses it after that.
     */
    private ActivityController<BleMainActivity> main;
    private ActivityController<BleSettingActivity> settings;
    /**
     * Every demonstration screen opened, kept so that close can destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final ServiceController<BleNfcDeviceService> service;

    /**
     * What the phone provides: the permissions, Bluetooth LE, the chip database HomeActivity copies,
     * and the bound service.
     */
    Bh04Rig() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        copyChipDatabase();
        // The service is created directly and its binder registered for its component, so the
        // activity's bindService gets this binder.
        service = Robolectric.buildService(BleNfcDeviceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleNfcDeviceService.class),
                service.get().onBind(null));
    }

    BleMainActivity start() {
        // setup takes the activity through create, start and resume, and idle then runs the work
        // those steps queued.
        main = Robolectric.buildActivity(BleMainActivity.class).setup();
        idle();
        return main.get();
    }

    /** Switches the reader on, taps the detect area and waits until the content shows (it advertises meanwhile). */
    BleMainActivity connect() {
        // A test that already called start keeps its activity; otherwise one is built here.
        BleMainActivity activity = main == null ? start() : main.get();
        // The reader must be powered before the tap, or the detect area has nothing to find.
        reader.powerOn();
        activity.findViewById(R.id.layout_detect_ble).performClick();
        awaitLive(() -> activity.findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE);
        return activity;
    }

    BleMainActivity main() {
        return main.get();
    }

    /** Connects, then opens the settings through the head panel's set button. */
    BleSettingActivity settings() {
        BleMainActivity activity = connect();
        activity.findViewById(R.id.set_button).performClick();
        // The settings screen is built from the very intent the main activity started, so whatever
        // that intent carries reaches it.
        settings = Robolectric.buildActivity(BleSettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    /** Connects, opens the Read/Write page and gives the view of one of its tabs. */
    View tab(Class<? extends Fragment> page) {
        BleMainActivity activity = connect();
        activity.findViewById(R.id.bottom_readwrite).performClick();
        idle();
        // The Read/Write page holds its tabs as child fragments. The first one of the requested
        // class is returned, and a missing tab fails with an error naming it.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentByTag(AppConfig.readWriteBleFlag);
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(page.getSimpleName() + " is not on the page");
    }

    /** Connects, opens the Demonstrate page, taps the button and gives the screen it opens. */
    View demo(int button, Class<? extends Activity> screen) {
        BleMainActivity activity = connect();
        activity.findViewById(R.id.bottom_demonstrate).performClick();
        idle();
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails here if the button started another screen, rather than later on a view that is not
        // found.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Recorded so close can destroy it; the decor view lets tests find any view on the screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get().getWindow().getDecorView();
    }

    /** Taps a demonstration's button and gives its log once the card operation has ended. */
    String logAfter(View screen, int button) {
        // Read before the tap, so only a field switch-off caused by this tap ends the wait.
        int fieldOffs = reader.getFieldOffCount();
        screen.findViewById(button).performClick();
        // An operation ends by switching the field off, after its log is complete.
        await(() -> reader.getFieldOffCount() > fieldOffs);
        // Runs what the screen posts after the field goes off, so the returned log is complete.
        idle();
        return text(screen, R.id.edit_msg);
    }

    /** Taps the control and waits for the toast the tap leads to; its text. */
    static String toastAfter(View control) {
        // Same counter pattern; if the tap leads to several toasts, the text returned is the
        // latest one.
        int shown = ShadowToast.shownToastCount();
        control.performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    void close() {
        // Destroys in reverse order of creation: the screens started from the main activity, then
        // the main activity, then the service they bind to.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        service.destroy();
        // Runs what the destroys posted before the reader goes off.
        idle();
        reader.powerOff();
        // These static flags outlive the activity, so resetting them keeps one test's connection
        // or buzzer state from reaching the next.
        BleMainActivity.connected = false;
        BleMainActivity.buzzerEnabled = false;
    }
}
