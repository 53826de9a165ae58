/*
 * Taps each entry of the main screen's bottom panel in turn. Each time it checks that the fragment
 * registered under that page's AppConfig flag tag has the expected type and is visible, and that
 * the head panel's middle title shows the same flag string. The last tap returns to Identify,
 * showing that a page already created is shown again.
 */
package com.talnolix.bh04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import app.ble.fragment.BleDemoFragment;
import app.ble.fragment.BleIdentifyFragment;
import app.ble.fragment.BleTabsFragment;
import app.util.AppConfig;

import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Bh04PagesTest {
    private final Bh04Rig rig = new Bh04Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void bottomPanelShowsThePageItNamesWithItsTitle() {
        BleMainActivity activity = rig.connect();
        assertShown(activity, AppConfig.identifyBleFlag, BleIdentifyFragment.class);

        activity.findViewById(R.id.bottom_demonstrate).performClick();
        assertShown(activity, AppConfig.demonstrationBleFlag, BleDemoFragment.class);

        activity.findViewById(R.id.bottom_readwrite).performClick();
        assertShown(activity, AppConfig.readWriteBleFlag, BleTabsFragment.class);

        activity.findViewById(R.id.bottom_identify).performClick();
        assertShown(activity, AppConfig.identifyBleFlag, BleIdentifyFragment.class);
    }

    private static void assertShown(BleMainActivity activity, String flag, Class<? extends Fragment> page) {
        // Fragment transactions from the tap are queued on the main looper; idling it first lets
        // them commit before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(flag);
        // isInstance is false for null, so a missing fragment fails the assertion here, and the &&
        // keeps isVisible from being called on it.
        assertTrue(page.isInstance(shown) && shown.isVisible());
        // The title text is the flag string itself, not a separate label.
        assertEquals(flag, ((TextView) activity.findViewById(R.id.title_middle)).getText().toString());
    }
}
