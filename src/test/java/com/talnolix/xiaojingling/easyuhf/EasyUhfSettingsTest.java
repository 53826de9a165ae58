/*
 * Drives SettingActivity from a connected MainActivity and checks what it reads from an Ru01Reader
 * and what it changes on it. Each test reaches the screen through settings, which connects through
 * the rig, taps the set button and opens the started activity. The version button becoming enabled
 * again is the sign that reader work has finished, and the tests wait on it after every tap that
 * talks to the reader. tearDown closes all screens and unplugs, so no screen, plug or connected
 * flag carries into the next test.
 */
package com.talnolix.xiaojingling.easyuhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.idle;
import static testing.Screens.resId;
import static testing.Screens.text;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import app.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.jack.Ru01Reader;

@RunWith(RobolectricTestRunner.class)
public class EasyUhfSettingsTest {
    /**
     * A new rig for each test instance, so screens never leak between tests.
     */
    private final EasyUhfRig rig = new EasyUhfRig();

    @After
    public void tearDown() {
        rig.close();
    }

    /** Taps the head set button of a connected MainActivity and waits for the first battery read. */
    private SettingActivity settings(Ru01Reader ru01) {
        MainActivity main = rig.connect(ru01);
        main.findViewById(R.id.set_button).performClick();
        SettingActivity settings = rig.next(main, SettingActivity.class);
        // Waits until the version button is usable, which here means the opening battery and
        // buzzer reads are done.
        await(() -> settings.findViewById(R.id.btn_getVersion).isEnabled());
        return settings;
    }

    @Test
    public void setButtonWithoutReaderAsksToPlugIn() {
        MainActivity main = rig.start(null);
        main.findViewById(R.id.set_button).performClick();
        // With nothing plugged in, no activity is started; the only response is the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(AppConfig.getString(R.string.toast_plugin_UHF), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingReadsBatteryAndBuzzer() {
        SettingActivity settings = settings(new Ru01Reader());
        // The battery level a default Ru01Reader reports appears as this percentage.
        assertEquals("80%", text(settings, R.id.text_battery));
        // resId maps the background back to its resource, and toggle_open means the buzzer is on.
        assertEquals(R.mipmap.toggle_open, resId(settings.findViewById(R.id.btn_setBuzzer).getBackground()));
    }

    @Test
    public void buzzerToggleSwitchesTheReader() {
        Ru01Reader ru01 = new Ru01Reader();
        SettingActivity settings = settings(ru01);
        settings.findViewById(R.id.btn_setBuzzer).performClick();
        // Waits the same way before checking the reader, so the buzzer command has already reached
        // it.
        await(() -> settings.findViewById(R.id.btn_getVersion).isEnabled());
        // The tap turned the reader's buzzer off, and the toggle image follows it.
        assertFalse(ru01.isBuzzerOn());
        assertEquals(R.mipmap.toggle_close, resId(settings.findViewById(R.id.btn_setBuzzer).getBackground()));
    }

    @Test
    public void versionShowsTheReaderModel() {
        SettingActivity settings = settings(new Ru01Reader());
        settings.findViewById(R.id.btn_getVersion).performClick();
        await(() -> settings.findViewById(R.id.btn_getVersion).isEnabled());
        assertEquals("UHF-RU03", text(settings, R.id.text_version));
    }

    @Test
    public void readerWithoutModelShowsNoVersion() {
        // An Ru01Reader built with null has no model, so the screen falls back to the no-version
        // text.
        SettingActivity settings = settings(new Ru01Reader(null));
        settings.findViewById(R.id.btn_getVersion).performClick();
        await(() -> settings.findViewById(R.id.btn_getVersion).isEnabled());
        assertEquals(AppConfig.getString(R.string.text_noVersion), text(settings, R.id.text_version));
    }

    @Test
    public void savedPasswordPrefillsPasswordFields() {
        SettingActivity settings = settings(new Ru01Reader());
        ((EditText) settings.findViewById(R.id.edit_defaultPassword)).setText("1234ABCD");
        settings.findViewById(R.id.btn_setPassword).performClick();
        // Saving does not use the reader, so the toast is checked without waiting.
        assertEquals(AppConfig.getString(R.string.toast_success_save), ShadowToast.getTextOfLatestToast());

        // A second SettingActivity opened directly shows that the saved password outlives the
        // first screen.
        SettingActivity again = rig.open(SettingActivity.class, new Intent(rig.app, SettingActivity.class));
        assertEquals("1234ABCD", text(again, R.id.edit_defaultPassword));
        ReadWriteActivity readWrite = rig.open(ReadWriteActivity.class,
                new Intent(rig.app, ReadWriteActivity.class).putExtra("epc", "E20068070000000000000011"));
        // Lets the fragments attach before they are listed.
        idle();
        // The first fragment is the read tab, whose password field is filled from the same saved
        // value.
        Fragment read = readWrite.getSupportFragmentManager().getFragments().get(0);
        assertEquals("1234ABCD", text(read.getView(), R.id.edit_password));
    }

    @Test
    public void errorCodeHelpListsTheCodes() {
        SettingActivity settings = settings(new Ru01Reader());
        settings.findViewById(R.id.btn_errorCode).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The help dialog's list starts with the help_setting_first entry.
        assertEquals(AppConfig.getString(R.string.help_setting_first), help.getListView().getAdapter().getItem(0));
    }
}
