/*
 * Checks the settings screen reached from the main screen's head panel. It refuses to open before
 * a connection, then shows the reader's name and battery voltage, renames the reader, and switches
 * its buzzer. The buzzer setting decides whether the reader beeps after Identify lists a card.
 * Each step waits for the toast it ends with, because the reader answers asynchronously, and
 * results are read back from the Bh04Reader itself.
 */
package com.talnolix.bh04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bh04.easyhf.BleSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.bh04.Card;

@RunWith(RobolectricTestRunner.class)
public class Bh04SettingsTest {
    private final Bh04Rig rig = new Bh04Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void setButtonAsksToConnectFirst() {
        // Only start, no connect: the tap gives the connect toast and starts no activity.
        BleMainActivity activity = rig.start();
        activity.findViewById(R.id.set_button).performClick();
        assertEquals(text(R.string.toast_connect_ble), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsShowNameAndVoltageAndRenameTheReader() {
        // Set before the screen opens, because opening it already reads the info, as the wait for
        // the success toast shows.
        rig.reader.setBatteryMillivolts(4310);
        BleSettingActivity settings = rig.settings();
        TextView name = settings.findViewById(R.id.text_name);
        TextView power = settings.findViewById(R.id.text_power);
        await(() -> text(R.string.toast_ble_getInfoSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("BH04", name.getText().toString());
        // 4310 mV shows as 4.31V, with two decimals, followed by two spaces and the charging text.
        assertEquals("4.31V  " + text(R.string.text_ble_setting_charging), power.getText().toString());

        // 3987 mV rounds to 3.99V, and this time nothing follows the voltage.
        rig.reader.setBatteryMillivolts(3987);
        settings.findViewById(R.id.btn_getInfo).performClick();
        await(() -> power.getText().toString().equals("3.99V"));

        settings.findViewById(R.id.btn_changeName).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Lab reader");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(R.string.toast_ble_changNameSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // Confirming sends the new name, and the reader's own name changes to it.
        assertEquals("Lab reader", rig.reader.getName());
    }

    @Test
    public void buzzerSettingDecidesTheBeepAfterACardIsIdentified() {
        BleSettingActivity settings = rig.settings();
        await(() -> text(R.string.toast_ble_getInfoSuccess).equals(ShadowToast.getTextOfLatestToast()));
        settings.findViewById(R.id.btn_closeBuzzer).performClick();
        await(() -> text(R.string.toast_ble_disableBuzzer).equals(ShadowToast.getTextOfLatestToast()));
        // The beep count is checked only after identify has seen the card listed and the search
        // resume.
        identify(rig.reader.ntag213);
        assertEquals(0, rig.reader.getBeepCount());

        settings.findViewById(R.id.btn_openBuzzer).performClick();
        await(() -> text(R.string.toast_ble_enableBuzzer).equals(ShadowToast.getTextOfLatestToast()));
        // A different card is used, so Identify adds a new row rather than highlighting the listed
        // one. The beep is awaited because it may be counted after the row appears.
        identify(rig.reader.mifareClassic);
        await(() -> rig.reader.getBeepCount() > 0);
    }

    /** Lets Identify list the card, then takes it away and waits until the search runs again. */
    private void identify(Card card) {
        BleMainActivity activity = rig.main();
        RecyclerView list = activity.findViewById(R.id.list_uid);
        Button identify = activity.findViewById(R.id.btn_identify_ble);
        // Counted before the card goes down, so the wait expects exactly one new row.
        int rows = list.getAdapter().getItemCount();
        rig.reader.placeCard(card);
        // The search keeps running between calls, so the button is tapped only while it offers
        // start; tapping it again would stop the search.
        if (identify.getText().toString().equals(text(R.string.btn_hf_identify_start))) {
            identify.performClick();
        }
        await(() -> list.getAdapter().getItemCount() == rows + 1);
        // Removing the card and waiting for automatic searching to resume leaves the reader ready
        // for the next card.
        rig.reader.placeCard(null);
        await(rig.reader::isAutoSearching);
    }
}
