package com.talnolix.bu01;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.comm.Connector;
import app.comm.Session;
import app.util.ChipInfoDatabase;

import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.bu01.Bu01Reader;
import standin.bu01.Bu01Tag;

/** The stand-in BU01 reader, switched on, and the ways the tests reach it through the app. */
class Bu01Rig {
    static final String MAC = "C0:B0:01:00:00:17";
    /** Positions in Bu01Tag.defaultTags(). */
    static final int PLAIN = 0, VBL = 2, VBL_B0FF = 3, VBL_TRIES = 4, G2IL = 5, G2IL_0040 = 6, KILOWAY = 7,
            EM4423T = 8, HUMIDITY = 9, TEMPERATURE = 10, LED = 11;

    final Bu01Reader reader = new Bu01Reader(MAC, "BU01-0017");
    private ActivityController<BUMainActivity> main;
    private ActivityController<BUSettingActivity> settings;
    private ActivityController<? extends Activity> demo;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    Bu01Rig() {
        reader.powerOn();
    }

    /** The BU01 screen, with the location permission the scan needs and the chip database HomeActivity copies. */
    BUMainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            new ChipInfoDatabase(app).copyDatabase();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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

    /** Connects (once), opens the demonstration tab, taps its button and returns the screen it starts. */
    <T extends Activity> T demo(int button, Class<T> screen) {
        closeDemo();
        BUMainActivity activity = main != null && main.get().findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE ? main.get() : connect();
        activity.findViewById(R.id.bottom_demonstrate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (!started.getComponent().getClassName().equals(screen.getName())) {
            fail("started " + started.getComponent().getClassName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        demo = controller;
        return controller.get();
    }

    /** Closes the demo screen, as the back key does. */
    void closeDemo() {
        if (demo != null) {
            demo.pause().stop().destroy();
            demo = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen from last started (as a tap there opens it), closed again by close(). */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null || !started.getComponent().getClassName().equals(screen.getName())) {
            fail("started " + started);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        opened.add(0, controller);
        return controller.get();
    }

    /** A session over the real transport to the stand-in, without a screen. */
    Session link() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = Connector.connect(app, MAC);
        session.init(app, null);
        await(session::isBusy);
        return session;
    }

    /** Only these default tags (fresh ones) are in the reader's range; returns them. */
    List<Bu01Tag> inRange(int... defaults) {
        List<Bu01Tag> all = Bu01Tag.defaultTags();
        reader.tags().clear();
        for (int i : defaults) {
            reader.tags().add(all.get(i));
        }
        return reader.tags();
    }

    /** The view of a list row, once the list has laid it out. */
    static View row(RecyclerView list, int position) {
        awaitLive(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView deviceList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.list_ble_device);
    }

    /** Runs the main looper until done holds; the reader answers from its own thread. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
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

    /**
     * Runs the main looper with its clock in step with real time until done holds, so the screens'
     * repeating loops and the reply timeouts run as on a phone.
     */
    static void awaitLive(BooleanSupplier done) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now - start > 15000) {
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
        closeDemo();
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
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
