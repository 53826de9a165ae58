/*
 * Drives the BU01 screens under Robolectric against a powered-on Bu01Reader. start builds
 * BUMainActivity. connect scans for the reader and taps the first device listed. encodeTab,
 * readWriteTab, settings and demo all build on connect to reach each part of the app. A screen
 * opened from another is built from the intent that screen recorded, and its controller is kept so
 * close can pause, stop and destroy it before powering the reader off. Tests make one rig each,
 * set the reader's tags with inRange before connecting, and call close in teardown.
 */
package com.talnolix.bu01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.awaitLive;
import static testing.Screens.copyChipDatabase;
import static testing.Screens.icon;
import static testing.Screens.idle;
import static testing.Screens.row;
import static testing.Screens.text;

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
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.bu01.Bu01Reader;
import standin.bu01.Bu01Tag;

/** The stand-in BU01 reader, switched on, and the ways the tests reach it through the app. */
class Bu01Rig {
    /**
     * The address the reader is built with; link and the settings test's advertised-name check
     * look the device up by it.
     */
    static final String MAC = "C0:B0:01:00:00:17";
    /** The EPCs of tags in Bu01Tag.defaultTags(). */
    static final String PLAIN = "300833B2DDD9014000000001", PLAIN16 = "30142A5B000000000000000000000002",
            VBL = "668801000000000000000001", VBL_B0FF = "668801000000000000000002", VBL_TRIES = "668801000000000000000003",
            G2IL = "668802000000000000000001", G2IL_0040 = "668802000000000000000002", KILOWAY = "112700000000000000000001",
            EM4423T = "E280B0A044230000000000000001", HUMIDITY = "415200000000000000000001",
            TEMPERATURE = "7E4000000000000000000001", LED = "1ED000000000000000000001";

    /**
     * Built per rig, so each test gets a reader with its own state. The constructor powers it on
     * and close powers it off.
     */
    final Bu01Reader reader = new Bu01Reader(MAC, "BU01-0017");
    /**
     * Null until start, and set back to null by close. demo reads it to decide whether a link is
     * already up.
     */
    private ActivityController<BUMainActivity> main;
    private ActivityController<BUSettingActivity> settings;
    /**
     * Holds at most one screen: demo closes the previous one before building the next.
     */
    private ActivityController<? extends Activity> demo;
    /**
     * next inserts at the front, so close destroys these screens newest first, before the screens
     * that started them.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    Bu01Rig() {
        reader.powerOn();
    }

    /** The BU01 screen, with the location permission the scan needs and the chip database HomeActivity copies. */
    BUMainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        copyChipDatabase();
        // setup runs create, start and resume and makes the window visible, so views can be looked
        // up right after.
        main = Robolectric.buildActivity(BUMainActivity.class).setup();
        return main.get();
    }

    /** Taps the detect area, then the stand-in in the device list, and waits until it is linked. */
    BUMainActivity connect() {
        // Reuses the screen built by start if there is one. Otherwise start runs first, granting
        // the permission and copying the database.
        BUMainActivity activity = main == null ? start() : main.get();
        activity.findViewById(R.id.layout_detect_ble).performClick();
        // Moves the main looper clock 600 ms so the scan can report the reader before the device
        // list is read. findViewHolderForAdapterPosition gives null when no row is laid out, and
        // the next line would then throw.
        idleFor(600);
        // Always picks position 0, so the reader must be the first device the scan lists.
        deviceList().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The BLE content view turning visible is taken as the sign that the link is up.
        await(() -> activity.findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Connects, then opens the encode tab. */
    BUMainActivity encodeTab() {
        BUMainActivity activity = connect();
        activity.findViewById(R.id.bottom_encode).performClick();
        // 10 ms of looper time lets the tab switch's fragment work run, so the tab's views exist
        // when this returns.
        idleFor(10);
        return activity;
    }

    /** Connects, then opens the read/write tab; its page (the hidden identify page holds views with the same ids). */
    View readWriteTab() {
        BUMainActivity activity = connect();
        activity.findViewById(R.id.bottom_readwrite).performClick();
        idleFor(10);
        // The page is found by its fragment tag because activity.findViewById returns the first
        // match in the hierarchy, which could be the identify page's view.
        return activity.getSupportFragmentManager().findFragmentByTag(AppConfig.readWriteFlag).getView();
    }

    /** Connects, then opens the settings through the home icon. */
    BUSettingActivity settings() {
        BUMainActivity activity = connect();
        // The home item's handler starts BUSettingActivity. Robolectric only records the intent,
        // so the next line builds the screen from it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settings = Robolectric.buildActivity(BUSettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    /** Connects (once), opens the demonstration tab, taps its button and returns the screen it starts. */
    <T extends Activity> T demo(int button, Class<T> screen) {
        closeDemo();
        // Connects only when there is no main screen or its BLE content is hidden, so repeated
        // demo calls in one test reuse the link.
        BUMainActivity activity = main != null && main.get().findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE ? main.get() : connect();
        activity.findViewById(R.id.bottom_demonstrate).performClick();
        idle();
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Fails with the class that was actually started when the button opens a screen other than
        // the one expected.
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
            // Ends the lifecycle as the back key would. The idle afterwards runs callbacks posted
            // during destroy before the test goes on.
            demo.pause().stop().destroy();
            demo = null;
            idle();
        }
    }

    /** The screen from last started (as a tap there opens it), closed again by close(). */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails both when nothing was started and when a different screen was started, printing
        // the intent or null.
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
        // Connector.connect only returns the session; session.connect opens the link, and await
        // polls isConnected until it reports true.
        Session session = Connector.connect(app, MAC);
        session.connect(app, null);
        await(session::isConnected);
        return session;
    }

    /** Only these default tags (fresh ones) are in the reader's range; returns them. */
    List<Bu01Tag> inRange(String... epcs) {
        // Clears the list first, so default tags not named here are out of range, and a call with
        // no arguments leaves the reader with no tags. The order of the arguments becomes the list
        // order. The reader's own list is returned, so a test that reorders or adds to it changes
        // what the reader sees.
        reader.tags().clear();
        for (String epc : epcs) {
            reader.tags().add(fresh(epc));
        }
        return reader.tags();
    }

    /** A fresh default tag with this EPC. */
    static Bu01Tag fresh(String epc) {
        // Compares the tag's EPC as uppercase hex, the form the constants are written in. An EPC
        // missing from the defaults ends the test with an AssertionError.
        for (Bu01Tag tag : Bu01Tag.defaultTags()) {
            if (HexUtils.toHex(tag.getEpc()).equals(epc)) {
                return tag;
            }
        }
        throw new AssertionError("no default tag " + epc);
    }

    /** Lets the reader answer all the app has sent, and the app take the answers in. */
    void settle() {
        // The order matters: the reader answers first, then idle lets the app's main-thread
        // handlers take in those answers.
        reader.sync();
        idle();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Taps a list monitor's button and returns the icon of row i once the run is over. */
    static int monitor(Activity screen, int i) {
        click(screen, R.id.btn_inventory_monitor);
        // The wait treats the button being enabled again as the end of the run. Only then is the
        // inventory_state icon of row i read.
        awaitLive(() -> screen.findViewById(R.id.btn_inventory_monitor).isEnabled());
        return icon(row(screen.findViewById(R.id.list_inventory_monitor), i), R.id.inventory_state);
    }

    /** Taps an offline monitor's button and returns its verdict once the run is over. */
    static String offline(Activity screen) {
        click(screen, R.id.btn_monitor);
        // Same end-of-run signal as monitor, using the offline screen's btn_monitor. The verdict
        // is whatever tv_result shows at that point.
        awaitLive(() -> screen.findViewById(R.id.btn_monitor).isEnabled());
        return text(screen, R.id.tv_result);
    }

    /** The lookup page the screen opened, or null. */
    static String page(Activity screen) {
        // Returns the data URI of a VIEW intent and gives null when nothing was started. Any other
        // action fails the assertion.
        Intent view = shadowOf(screen).getNextStartedActivity();
        if (view == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    static RecyclerView deviceList() {
        // The device list lives in the most recent dialog, which connect's tap on the detect area
        // is expected to have opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.list_ble_device);
    }

    static void idleFor(long millis) {
        // Advances the main looper clock by millis and runs everything falling due. This is for
        // places where a delay, not just pending work, has to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Order: the demo screen and the screens opened by next go first, then settings, then main.
     * idle then drains posted work, and only after that is the reader powered off.
     */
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
            main = null;
        }
        idle();
        reader.powerOff();
    }
}
