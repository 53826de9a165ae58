/*
 * Checks how the BU01 main screen finds, connects to and loses the Bu01Rig reader over Bluetooth
 * LE. Tests cover the scan dialog opened from the detect area, connecting by tapping the listed
 * reader, and reconnecting to the address saved under "mac" in the "data" preferences. They also
 * cover the options menu's connect item, a link dropped by the reader, the home icon while
 * disconnected and the reader's trigger key. Where scanning must have stopped, they check that
 * Robolectric's Bluetooth adapter holds no LE scan callbacks.
 */
package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.deviceList;
import static com.talnolix.bu01.Bu01Rig.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.awaitLive;
import static testing.Screens.text;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Bu01ConnectTest {
    private final Bu01Rig rig = new Bu01Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void detectAreaListsTheReaderRefreshesAndCancels() {
        BUMainActivity activity = rig.start();
        activity.findViewById(R.id.layout_detect_ble).performClick();
        idleFor(600);

        RecyclerView list = deviceList();
        // The dialog lists the one reader with its name, address and signal strength, the last
        // written with a dB suffix.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("BU01-0017", text(row, R.id.name));
        assertEquals(Bu01Rig.MAC, text(row, R.id.mac));
        assertEquals("-58dB", text(row, R.id.rssi));

        // Refresh empties the list at once; the next scan fills it again with one entry, not two.
        ShadowDialog.getLatestDialog().findViewById(R.id.image_refresh).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        idleFor(600);
        assertEquals(1, list.getAdapter().getItemCount());

        // Cancel both closes the dialog and stops the LE scan.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // A second scan is left running and the rig is closed without cancelling it; the adapter
        // must then hold no scan callback.
        activity.findViewById(R.id.layout_detect_ble).performClick();
        idleFor(600);
        rig.close();
        assertTrue("closing the screen ends the scan", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingTheReaderConnectsAndSavesItsAddress() {
        BUMainActivity activity = rig.connect();

        // A connection hides the detect area, links the reader, saves its address under "mac" and
        // ends the scan.
        assertEquals(text(R.string.toast_ble_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_detect_ble).getVisibility());
        assertTrue(rig.reader.isLinked());
        assertEquals(Bu01Rig.MAC, activity.getSharedPreferences("data", Context.MODE_PRIVATE).getString("mac", ""));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectLastReconnectsToTheSavedReader() {
        BUMainActivity activity = rig.start();
        Button connectLast = activity.findViewById(R.id.btn_connect_last);
        // With nothing saved under "mac", the button only shows the no-device toast.
        connectLast.performClick();
        assertEquals(text(R.string.toast_no_device), ShadowToast.getTextOfLatestToast());

        // commit writes synchronously, so the next tap already reads the saved address.
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("mac", Bu01Rig.MAC).commit();
        connectLast.performClick();
        await(() -> rig.reader.isLinked() && activity.findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.toast_ble_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuDisconnectsAndConnects() {
        BUMainActivity activity = rig.connect();

        // A fresh menu is built each time, so its title reflects the current connection state:
        // disconnect while linked.
        Menu menu = optionsMenu(activity);
        assertEquals(text(R.string.disconnect), menu.findItem(R.id.connect).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.connect));
        await(() -> activity.findViewById(R.id.layout_detect_ble).getVisibility() == View.VISIBLE);
        assertFalse(rig.reader.isLinked());

        // After disconnecting, the same item offers connect and relinks the reader.
        menu = optionsMenu(activity);
        assertEquals(text(R.string.connect), menu.findItem(R.id.connect).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.connect));
        await(() -> activity.findViewById(R.id.fragment_content_ble).getVisibility() == View.VISIBLE);
        assertTrue(rig.reader.isLinked());
    }

    @Test
    public void droppedLinkShowsTheDetectViewAgain() {
        BUMainActivity activity = rig.connect();

        // The link is dropped from the reader's side; the screen shows the detect view and the
        // error toast, and hides the content.
        rig.reader.dropLink();
        await(() -> activity.findViewById(R.id.layout_detect_ble).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.toast_err_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_content_ble).getVisibility());
    }

    @Test
    public void homeIconRefusesTheSettingsWhileDisconnected() {
        BUMainActivity activity = rig.start();
        // Without a connection the home icon starts nothing and shows the reconnect toast.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(text(R.string.toast_err_reconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void triggerKeyRunsTheInventoryWhileHeld() {
        View tab = rig.readWriteTab();
        Button inventory = tab.findViewById(R.id.btn_inventory);
        RecyclerView tags = tab.findViewById(R.id.list_inventoryOfReadWrite);

        // Holding the key disables the Inventory button and fills the list until it holds every
        // tag the reader reports.
        rig.reader.pressKey();
        await(() -> !inventory.isEnabled());
        awaitLive(() -> tags.getAdapter().getItemCount() == rig.reader.tags().size());

        // Releasing the key enables the button again.
        rig.reader.releaseKey();
        await(inventory::isEnabled);
    }

    /**
     * PopupMenu supplies an empty Menu that is passed to onCreateOptionsMenu, so the item read is
     * the one the activity builds for its current state.
     */
    private static Menu optionsMenu(BUMainActivity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.layout_detect_ble)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
