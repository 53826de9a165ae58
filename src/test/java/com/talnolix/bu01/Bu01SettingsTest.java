/*
 * Tests the BU01 settings screen against the Bu01Reader. Each test taps a settings control and
 * waits on a toast, view state or reader value that marks the exchange as finished. It then checks
 * both what the screen shows and what the reader now holds. setUp connects and opens settings
 * through Bu01Rig, and tearDown closes every screen and powers the reader off. The values the get
 * buttons return, such as 80% battery, 25 dBm, session 0 and Q 4, are the reader's starting state.
 */
package com.talnolix.bu01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.idle;
import static testing.Screens.resId;
import static testing.Screens.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnolix.bu01.activity.BUSettingActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Bu01SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh rig, and settings
     * changed in one test never reach the next.
     */
    private final Bu01Rig rig = new Bu01Rig();
    private BUSettingActivity settings;

    @Before
    public void setUp() {
        settings = rig.settings();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void statusShowsBatteryBuzzerAndLights() {
        click(R.id.btn_getStatus);
        // The success toast signals that the status reply has been applied, so the views are read
        // only after it appears.
        await(() -> text(R.string.toast_success_get).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("80%", text(settings, R.id.text_battery));
        // resId gives the drawable's resource, so toggle_open means the status reply reported the
        // buzzer as on.
        assertEquals(R.mipmap.toggle_open, resId(settings.findViewById(R.id.btn_setBuzzer).getBackground()));
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_light_left)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_light_middle)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_light_right)).isChecked());
    }

    @Test
    public void buzzerToggleAndLightsReachTheReader() {
        click(R.id.btn_getStatus);
        await(() -> text(R.string.toast_success_get).equals(ShadowToast.getTextOfLatestToast()));

        // The buzzer starts on, so one tap turns it off and the reader must record 0. The wait on
        // the middle light box being enabled is taken as the end of that exchange.
        click(R.id.btn_setBuzzer);
        await(() -> settings.findViewById(R.id.cb_light_middle).isEnabled());
        assertEquals(0, rig.reader.getBuzzer());
        assertEquals(R.mipmap.toggle_close, resId(settings.findViewById(R.id.btn_setBuzzer).getBackground()));

        // Unchecking the middle box must leave left and right on at the reader, giving {1, 0, 1}.
        click(R.id.cb_light_middle);
        await(() -> settings.findViewById(R.id.cb_light_middle).isEnabled());
        assertArrayEquals(new int[] { 1, 0, 1 }, rig.reader.getLights());
        assertEquals(text(R.string.toast_success_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionAndSerial() {
        // the version reply is 23 bytes: it arrives split over two 20-byte notifications
        click(R.id.btn_getInfo);
        // A non-empty serial shows that both notifications were joined and parsed. The version
        // field is checked only after that.
        await(() -> ((TextView) settings.findViewById(R.id.text_serial_number)).length() > 0);
        assertEquals("V2.3.1 BU01 UHF", text(settings, R.id.text_version));
        assertEquals("1903050017", text(settings, R.id.text_serial_number));
    }

    @Test
    public void renameChangesWhatTheReaderAdvertises() {
        click(R.id.btn_setName);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.toast_err_invalid_name), ShadowToast.getTextOfLatestToast());

        click(R.id.btn_setName);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("BU01-Lab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(R.string.toast_ble_changNameSuccess).equals(ShadowToast.getTextOfLatestToast()));
        // Checks both the reader's own name and the name the Bluetooth adapter reports for its
        // address, so the rename has to show up in what is advertised.
        assertEquals("BU01-Lab", rig.reader.getName());
        assertEquals("BU01-Lab", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Bu01Rig.MAC).getName());
    }

    @Test
    public void errorCodeHelpListsTheCodes() {
        click(R.id.btn_errorCode);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The help is a support AlertDialog whose list view holds the codes, and its first entry
        // must be help_setting_first.
        assertEquals(text(R.string.help_setting_first), ((android.support.v7.app.AlertDialog) help).getListView().getAdapter().getItem(0));
    }

    @Test
    public void bandIsReadAndSet() {
        RadioGroup band = settings.findViewById(R.id.rg_band);
        click(R.id.btn_get_band);
        // The reader starts on the band that the screen shows as rb_china2.
        await(() -> band.getCheckedRadioButtonId() == R.id.rb_china2);

        band.check(R.id.rb_europe);
        click(R.id.btn_set_band);
        // rb_europe must reach the reader as 0x31.
        await(() -> rig.reader.getBand() == 0x31);
    }

    @Test
    public void powerIsReadAndSet() {
        click(R.id.btn_get_power);
        await(() -> "25dBm".equals(text(settings, R.id.tv_power)));

        ((SeekBar) settings.findViewById(R.id.seekBar_power)).setProgress(5);
        click(R.id.btn_set_power);
        await(() -> rig.reader.getPower() == 20);
    }

    @Test
    public void sessionTargetAndQAreReadAndSet() {
        click(R.id.btn_get_param);
        // Starting values: session 0, target A and Q 4.
        await(() -> ((RadioGroup) settings.findViewById(R.id.rg_session)).getCheckedRadioButtonId() == R.id.rb_session0);
        assertEquals(R.id.rb_targetA, ((RadioGroup) settings.findViewById(R.id.rg_target)).getCheckedRadioButtonId());
        assertEquals("4", text(settings, R.id.tv_Q));

        ((RadioGroup) settings.findViewById(R.id.rg_session)).check(R.id.rb_session2);
        ((RadioGroup) settings.findViewById(R.id.rg_target)).check(R.id.rb_targetB);
        ((SeekBar) settings.findViewById(R.id.seekBar_Q)).setProgress(7);
        click(R.id.btn_set_param);
        // Waits on the session value alone, then checks all three values: session 2, target B
        // stored as 1, and Q 7.
        await(() -> rig.reader.getQuery()[0] == 2);
        assertArrayEquals(new int[] { 2, 1, 7 }, rig.reader.getQuery());
    }

    @Test
    public void resetClosesItsDialogWhenAllFourStepsAreDone() {
        ((RadioGroup) settings.findViewById(R.id.rg_band)).check(R.id.rb_us1);
        click(R.id.btn_set_band);
        await(() -> rig.reader.getBand() == 0x21);
        await(() -> settings.findViewById(R.id.btn_set_power).isEnabled());
        ((SeekBar) settings.findViewById(R.id.seekBar_power)).setProgress(0);
        click(R.id.btn_set_power);
        await(() -> rig.reader.getPower() == 15);
        await(() -> settings.findViewById(R.id.btn_reset).isEnabled());

        click(R.id.btn_reset);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog closing is the signal that every reset step has finished.
        await(() -> !progress.isShowing());

        // Progress 4 means all four steps ran. The band, power, buzzer and lights must be back at
        // the values the reader started with.
        assertEquals(4, progress.getProgress());
        assertEquals(0x52, rig.reader.getBand());
        assertEquals(25, rig.reader.getPower());
        assertEquals(1, rig.reader.getBuzzer());
        assertArrayEquals(new int[] { 1, 1, 1 }, rig.reader.getLights());
        assertTrue(settings.findViewById(R.id.btn_reset).isEnabled());
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
    }
}
