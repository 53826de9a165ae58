/*
 * Checks the BLE main screen's connect flow on the rig. A connection hides the detect area. A
 * dropped link shows the detect area again, hides the content and clears
 * BleMainActivity.connected. With no reader in range, only a toast appears.
 */
package com.talnolix.bh04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;
import static testing.Screens.text;

import android.view.View;

import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Bh04ConnectTest {
    private final Bh04Rig rig = new Bh04Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void detectAreaConnectsAndADroppedLinkBringsItBack() {
        BleMainActivity activity = rig.connect();
        await(() -> text(R.string.toast_ble_connect).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_detect_ble).getVisibility());
        assertTrue(BleMainActivity.connected);
        assertTrue(rig.reader.isLinked());

        // A drop the app did not ask for must bring back the detect area and the disconnect toast.
        rig.reader.dropLink();
        await(() -> activity.findViewById(R.id.layout_detect_ble).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_content_ble).getVisibility());
        assertEquals(text(R.string.toast_ble_disconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(BleMainActivity.connected);
    }

    @Test
    public void noReaderInRangeShowsItsToast() {
        BleMainActivity activity = rig.start();
        // Clicking the detect area with no reader around leaves it visible and the flag false.
        activity.findViewById(R.id.layout_detect_ble).performClick();
        await(() -> text(R.string.toast_ble_noDevice).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_detect_ble).getVisibility());
        assertFalse(BleMainActivity.connected);
    }
}
