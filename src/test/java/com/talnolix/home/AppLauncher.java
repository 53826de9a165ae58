/*
 * Starts the app's launcher activity under Robolectric and prints the visible, non-empty text of
 * its view tree. It can also plug in a jack reader chosen by the jack system property and follow
 * the easyUHF button to MainActivity. start finds the launcher activity through the package
 * manager rather than naming a class, sets it up and drains the main looper before handing each
 * screen to print. The connection wait polls MainActivity.connected, a static flag, so it sees
 * whatever the easyUHF screen sets from any thread.
 */
package com.talnolix.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.jack.Rh06Reader;
import standin.jack.Ru01Reader;

/**
 * The README's start command, not a test: starts the app under Robolectric from the manifest's
 * launcher activity (the manifest's Application is created first) and prints what the screen shows.
 * With -Djack=ru01 or -Djack=rh06 that stand-in reader is plugged in first, easyUHF is opened and
 * its screen printed once the reader is recognised.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Limiting the intent to the app's own package means only this app's launcher activity can
        // match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match. If the manifest declares no launcher activity, the list is empty
        // and get(0) throws, ending the run.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Naming the resolved component gives the activity the same explicit launch intent the
        // system would deliver.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() drives create, start, postCreate, resume and visible. asSubclass fails at once
        // if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Runs whatever the activity posted to the main looper during setup, so the printed screen
        // is its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        print(activity);
        String jack = System.getProperty("jack");
        if (jack != null) {
            // The permission is granted before the reader is plugged in and easyUHF is opened. Any
            // jack value other than "rh06", for example "ru01" or a misspelling, plugs in an
            // Ru01Reader.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ("rh06".equals(jack) ? new Rh06Reader() : new Ru01Reader()).plugIn(activity.getApplication());
            activity.findViewById(R.id.btn_easyUHF).performClick();
            // Under Robolectric the click only records the intent. The recorded intent is taken
            // from the shadow and built by hand, so MainActivity receives exactly what the home
            // screen sent.
            Activity easyUhf = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            // Waits at most 1000 rounds of 20 ms, about 20 seconds, draining the looper each
            // round. If the reader is never recognised, the loop still ends and the output shows
            // connected false.
            for (int i = 0; i < 1000 && !MainActivity.connected; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            print(easyUhf);
            System.out.println("reader: " + MainActivity.reader.getDeviceName() + " connected " + MainActivity.connected);
        }
    }

    static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        // The header line comes first, then the whole window starting at the decor view with a
        // two-space indent.
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children, so content behind them
        // is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses, so their labels print too. Views with
        // empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep their parent's indent, so the output is a flat list in depth-first
                // order rather than an indented tree.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
