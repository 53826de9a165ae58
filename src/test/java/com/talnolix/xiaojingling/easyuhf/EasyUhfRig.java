/*
 * Opens MainActivity and the screens it leads to under Robolectric, with a JackDevice plugged into
 * the application. Every activity opened through open is kept in screens, and close destroys them
 * newest first. close then unplugs whatever plug recorded and clears the static
 * MainActivity.connected flag, so the next test starts unconnected. start grants the record
 * permission before opening, and connect also waits for that flag. next opens whichever activity
 * the previous screen last asked to start, and the static helpers tap views and wait on the looper
 * through idle and await.
 */
package com.talnolix.xiaojingling.easyuhf;

import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.idle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.jack.JackDevice;
import standin.jack.Ru01Reader;

/** easyUHF's screen with a stand-in reader in the audio jack, and the ways the tests reach it. */
class EasyUhfRig {
    /**
     * The application every plug, unplug and test intent is tied to.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in the order they were opened; close walks them backwards.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The device last plugged in, or null; close unplugs only when this is set.
     */
    private JackDevice plugged;

    /** Earphones: a plug in the jack with nothing that answers. */
    static JackDevice earphones() {
        // onCommand ignores every command, so the plug is present but nothing ever answers.
        return new JackDevice(2, 4) {
            @Override
            protected void onCommand(byte cmd, byte[] data) {
            }
        };
    }

    /** An ru03 that counts the commands it hears from the main thread, where waiting for the tag freezes the screen. */
    static class WatchedRu03 extends Ru01Reader {
        int fromMainThread;

        @Override
        protected void onCommand(byte cmd, byte[] data) {
            // Only commands handled on the main looper's thread are counted, so a test can assert
            // this stays zero and the reader was driven from another thread.
            if (Looper.getMainLooper().isCurrentThread()) {
                fromMainThread++;
            }
            // Still answers every command, so the job being watched completes as usual.
            super.onCommand(cmd, data);
        }
    }

    /** MainActivity with the record permission, after plugging in device (null: nothing plugged). */
    MainActivity start(JackDevice device) {
        // Granted before the activity is built, because setup runs onCreate through onResume at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (device != null) {
            plug(device);
        }
        return open(MainActivity.class, null);
    }

    /** MainActivity once the reader in the jack has been recognised. */
    MainActivity connect(JackDevice device) {
        MainActivity main = start(device);
        // Blocks until MainActivity sets its static connected flag; close resets the flag after
        // each test.
        await(() -> MainActivity.connected);
        return main;
    }

    void plug(JackDevice device) {
        // Recorded before plugIn so that close can later unplug this device.
        plugged = device;
        device.plugIn(app);
        idle();
    }

    void unplug() {
        // Needs an earlier plug: with plugged null this throws a NullPointerException.
        plugged.unplug(app);
        plugged = null;
        idle();
    }

    /** Opens the screen the activity asked for last. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        // Robolectric's getNextStartedActivity hands back the latest started intent and removes
        // it, so each intent can be opened only once.
        return open(screen, shadowOf(from).getNextStartedActivity());
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Closes the screens (MainActivity releases the reader) and pulls the plug. */
    void close() {
        // Newest first, so later screens close before the MainActivity that releases the reader.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        if (plugged != null) {
            unplug();
        }
        // The flag is static and would otherwise carry over into the next test.
        MainActivity.connected = false;
    }

    /** Taps the demonstrations tab of MainActivity, then the demo's button; the screen it opens. */
    <T extends Activity> T demo(MainActivity main, int button, Class<T> screen) {
        main.findViewById(R.id.bottom_demonstrate).performClick();
        idle();
        main.findViewById(button).performClick();
        return next(main, screen);
    }

    /** The page of one tab of a screen with tabs. */
    static View tab(FragmentActivity screen, int index) {
        idle();
        // index is the position in the fragment manager's list, not a view id.
        return screen.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /** Taps a button and waits until its work is done and it is enabled again. */
    static void run(View root, int button) {
        root.findViewById(button).performClick();
        idle();
        // If the button never went disabled, the wait ends at once.
        await(() -> root.findViewById(button).isEnabled());
    }

    static boolean visible(Activity activity, int id) {
        // INVISIBLE and GONE both count as not visible.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
