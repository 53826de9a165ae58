package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.G2IL;
import static com.talnolix.bu01.Bu01Rig.HUMIDITY;
import static com.talnolix.bu01.Bu01Rig.LED;
import static com.talnolix.bu01.Bu01Rig.PLAIN;
import static com.talnolix.bu01.Bu01Rig.TEMPERATURE;
import static com.talnolix.bu01.Bu01Rig.VBL;
import static com.talnolix.bu01.Bu01Rig.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Screens.awaitLive;
import static testing.Screens.enter;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talnolix.bu01.activity.BUFindTagActivity;
import com.talnolix.bu01.activity.BUHumidityEM4152Activity;
import com.talnolix.bu01.activity.BUPassiveLEDVBLActivity;
import com.talnolix.bu01.activity.BUPassiveLedTagActivity;
import com.talnolix.bu01.activity.BUPassiveTemperatureTagActivity;
import com.talnolix.bu01.activity.BUSoundAndLightTagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.bu01.Bu01Tag;

/** The demonstration tab's find, LED, sound-and-light, temperature and humidity screens with the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class Bu01DemoTest {
    /**
     * A new rig for every test method, closed in tearDown.
     */
    private final Bu01Rig rig = new Bu01Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void findTagByFullOrPartialEpcAndByTheTriggerKey() {
        // The tag must be in range before the screen opens, because the first button reads the EPC
        // from whatever tag the reader answers with.
        rig.inRange(G2IL);
        BUFindTagActivity find = rig.demo(R.id.btn_findTagDemo, BUFindTagActivity.class);
        EditText epc = find.findViewById(R.id.edit_epc);
        View indicator = find.findViewById(R.id.avLoading);

        // Read EPC fills the field with the EPC in groups of eight hex digits, each followed by a
        // space.
        click(find, R.id.btn_readEpc_find);
        awaitLive(() -> epc.length() > 0);
        assertEquals("66880200 00000000 00000001 ", epc.getText().toString());

        // The inventory button toggles: the first click starts the find loop, and the indicator
        // shows once the target matches. The second click stops the loop and hides it.
        click(find, R.id.btn_inventory_find);
        awaitLive(() -> indicator.getVisibility() == View.VISIBLE);
        click(find, R.id.btn_inventory_find);
        awaitLive(() -> indicator.getVisibility() == View.GONE);

        // In the default full-match mode, a fragment of the EPC must not match.
        epc.setText("0200");
        click(find, R.id.btn_inventory_find);
        // The request count is taken before waiting, so the three extra requests prove the loop
        // kept polling while the indicator stayed hidden.
        int asked = rig.reader.getRequests();
        awaitLive(() -> rig.reader.getRequests() >= asked + 3);
        assertEquals("a part is no full match", View.GONE, indicator.getVisibility());
        click(find, R.id.btn_inventory_find);
        rig.settle();

        ((RadioGroup) find.findViewById(R.id.radio_group)).check(R.id.radio_partial);
        rig.reader.pressKey();
        awaitLive(() -> indicator.getVisibility() == View.VISIBLE);
        rig.reader.releaseKey();
        awaitLive(() -> find.findViewById(R.id.btn_inventory_find).isEnabled());
        awaitLive(() -> indicator.getVisibility() == View.GONE);
        assertEquals(text(R.string.btn_uhf_findtag_find_start), text(find, R.id.btn_inventory_find));
    }

    @Test
    public void findTagMatchesATargetTypedInLowerCaseByTheButtonAndByTheTriggerKey() {
        rig.inRange(PLAIN);
        BUFindTagActivity find = rig.demo(R.id.btn_findTagDemo, BUFindTagActivity.class);
        View indicator = find.findViewById(R.id.avLoading);
        // The target is typed in lower case, yet it matches the upper-case EPC both from the
        // button and from the key.
        enter(find, R.id.edit_epc, PLAIN.toLowerCase());

        click(find, R.id.btn_inventory_find);
        awaitLive(() -> indicator.getVisibility() == View.VISIBLE);
        click(find, R.id.btn_inventory_find);
        awaitLive(() -> indicator.getVisibility() == View.GONE);

        rig.reader.pressKey();
        awaitLive(() -> indicator.getVisibility() == View.VISIBLE);
        rig.reader.releaseKey();
        awaitLive(() -> find.findViewById(R.id.btn_inventory_find).isEnabled());
    }

    @Test
    public void passiveLedVblBlinksTheTappedTagUntilTappedAgain() {
        // Rows follow the order the tags were put in range: row 0 is the VBL tag and row 1 is the
        // plain tag.
        rig.inRange(VBL, PLAIN);
        BUPassiveLEDVBLActivity screen = rig.demo(R.id.btn_passiveVBLLedTagDemo, BUPassiveLEDVBLActivity.class);
        RecyclerView list = inventory(screen, R.id.btn_inventory, 2);

        row(list, 0).performClick();
        awaitLive(() -> shown(list, 0, R.id.iv_light_success));
        // At least four more requests after the success icon show that the blink keeps polling the
        // tag. The icon stays, and inventory stays disabled until the row is tapped again.
        int asked = rig.reader.getRequests();
        awaitLive(() -> rig.reader.getRequests() >= asked + 4);
        rig.settle();
        assertTrue("still polled", shown(list, 0, R.id.iv_light_success));
        assertFalse(screen.findViewById(R.id.btn_inventory).isEnabled());
        row(list, 0).performClick();
        awaitLive(() -> screen.findViewById(R.id.btn_inventory).isEnabled() && !shown(list, 0, R.id.iv_light_success));

        // a tag without the VBL's reserved word 5 cannot light up
        row(list, 1).performClick();
        awaitLive(() -> shown(list, 1, R.id.iv_light_failed));
        row(list, 1).performClick();
        // The clear button is enabled again only after the failed blink is stopped by the second
        // tap.
        awaitLive(() -> screen.findViewById(R.id.btn_clear).isEnabled());

        click(screen, R.id.btn_clear);
        // Clear empties the list at once, with no reader round trip.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void passiveLedTagBlinksOnlyTheLedTag() {
        rig.inRange(LED, PLAIN);
        BUPassiveLedTagActivity screen = rig.demo(R.id.btn_passiveLedTagDemo, BUPassiveLedTagActivity.class);
        RecyclerView list = inventory(screen, R.id.btn_inventory, 2);

        row(list, 0).performClick();
        awaitLive(() -> shown(list, 0, R.id.iv_light_success));
        int asked = rig.reader.getRequests();
        // Any new request after the success icon shows the LED loop is still running.
        awaitLive(() -> rig.reader.getRequests() > asked);
        assertFalse("still polled", screen.findViewById(R.id.btn_inventory).isEnabled());
        row(list, 0).performClick();
        awaitLive(() -> screen.findViewById(R.id.btn_inventory).isEnabled() && !shown(list, 0, R.id.iv_light_success));

        // Tapping the plain tag ends in the unsupported-feature toast, and the screen gives
        // inventory back.
        row(list, 1).performClick();
        awaitLive(() -> text(R.string.toast_err_device_not_support_feature).equals(ShadowToast.getTextOfLatestToast()));
        awaitLive(() -> screen.findViewById(R.id.btn_inventory).isEnabled());
    }

    @Test
    public void soundAndLightInventoriesTargetAOrBSoundsTheTappedTagAndRestoresTheQuery() {
        rig.inRange(VBL, PLAIN);
        BUSoundAndLightTagActivity screen = rig.demo(R.id.btn_soundAndLightTagDemo, BUSoundAndLightTagActivity.class);
        // Inventory with target B leaves the reader query at {0, 1, 4}. Closing the screen must
        // put the second value back to 0, which the test waits for on the live looper.
        inventory(screen, R.id.btn_inventory_target_b, 2);
        assertArrayEquals(new int[] { 0, 1, 4 }, rig.reader.getQuery());
        rig.closeDemo();
        awaitLive(() -> rig.reader.getQuery()[1] == 0);

        BUSoundAndLightTagActivity again = rig.demo(R.id.btn_soundAndLightTagDemo, BUSoundAndLightTagActivity.class);
        RecyclerView list = inventory(again, R.id.btn_inventory_target_a, 2);
        row(list, 0).performClick();
        awaitLive(() -> shown(list, 0, R.id.iv_light_success));
        // While the tapped tag sounds, clear stays disabled. A second tap on the same row stops it
        // and enables clear again.
        assertFalse(again.findViewById(R.id.btn_clear).isEnabled());
        row(list, 0).performClick();
        awaitLive(() -> again.findViewById(R.id.btn_clear).isEnabled() && !shown(list, 0, R.id.iv_light_success));
    }

    @Test
    public void temperatureFromCalibrationAndSensorWordsWithTheSavedTolerance() {
        rig.inRange(TEMPERATURE);
        BUPassiveTemperatureTagActivity screen = rig.demo(R.id.btn_passiveTemperatureTagDemo, BUPassiveTemperatureTagActivity.class);
        // The saved tolerance is added to the converted value: 25.5℃ plus 1.5 gives the 27.0℃
        // shown as real temperature.
        enter(screen, R.id.edit_tolerance, "1.5");
        click(screen, R.id.btn_read_temperature);
        awaitLive(() -> screen.findViewById(R.id.btn_read_temperature).isEnabled());

        assertEquals("7E400000  00000000  00000001", text(screen, R.id.text_epc));
        assertEquals("25.5℃", text(screen, R.id.text_temperature));
        assertEquals("27.0℃", text(screen, R.id.text_realTemperature));
        // The raw words are shown as one hex string per bank, with CR LF between the user and
        // reserved lines.
        assertEquals("User Data: 0000138805DC\r\nReserve Data: 032A", text(screen, R.id.text_original_data));

        // A new screen restores the tolerance, which is kept as the string "1.5" under the key
        // "tolerance" in the "data" preferences.
        BUPassiveTemperatureTagActivity again = rig.demo(R.id.btn_passiveTemperatureTagDemo, BUPassiveTemperatureTagActivity.class);
        assertEquals("1.5", text(again, R.id.edit_tolerance));
        assertEquals("1.5", RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).getString("tolerance", null));
    }

    @Test
    public void humidityFromTenRawBitsAndASignedCalibrationByteAndTheButtonBackAfterAnError() {
        // The raw humidity word sits in USER word 292 and the calibration word in USER word 290.
        // Those two words give the expected 74.704.
        Bu01Tag tag = rig.inRange(HUMIDITY).get(0).word(Bu01Tag.USER, 292, 0xFE40).word(Bu01Tag.USER, 290, 0x00F0);
        BUHumidityEM4152Activity screen = rig.demo(R.id.btn_humidityTagDemo, BUHumidityEM4152Activity.class);

        // At battery level 5 the read fails with -205. The toast carries the code, and the button
        // must still come back.
        rig.reader.setBattery(5);
        click(screen, R.id.btn_read_humidity);
        awaitLive(() -> screen.findViewById(R.id.btn_read_humidity).isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_fail_operate, "-205"), ShadowToast.getTextOfLatestToast());

        rig.reader.setBattery(80);
        click(screen, R.id.btn_read_humidity);
        awaitLive(() -> text(screen, R.id.text_humidity).length() > 0);
        assertEquals("74.704", text(screen, R.id.text_humidity));
        assertEquals("Raw Data: FE40\r\nCalibration: 00F0", text(screen, R.id.text_original_data));
        // A successful read also leaves 0xE000 in USER word 291 and 0x1000 in EPC word 34 on the
        // tag.
        assertEquals(0xE000, tag.word(Bu01Tag.USER, 291));
        assertEquals(0x1000, tag.word(Bu01Tag.EPC, 34));
        assertTrue(screen.findViewById(R.id.btn_read_humidity).isEnabled());
    }

    /** Taps the inventory button and waits for the rows. */
    private static RecyclerView inventory(Activity screen, int button, int rows) {
        // The list is looked up before the click so the wait can watch its adapter. The wait needs
        // the exact row count, not a minimum.
        RecyclerView list = screen.findViewById(R.id.rv_tags);
        click(screen, button);
        awaitLive(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static boolean shown(RecyclerView list, int position, int icon) {
        // The holder is null when the row is not laid out. That case counts as not shown instead
        // of throwing.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null && holder.itemView.findViewById(icon).getVisibility() == View.VISIBLE;
    }
}
