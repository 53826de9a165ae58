/*
 * Tests how easyUHF's MainActivity reacts to what is on the headset jack: a UHF reader, an HF
 * reader, earphones that never answer, unplugging, the media volume, and the reader's battery
 * level. EasyUhfRig builds the screen and plugs devices in; it is closed after every test, along
 * with any GetBatteryService a test built. Much of what is checked lives in statics of
 * MainActivity, such as connected, reader and the battery level. Tests wait for those with await
 * because recognition and refreshes finish asynchronously.
 */
package com.talnolix.xiaojingling.easyuhf;

import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.icon;
import static testing.Screens.idle;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppConfig;

import com.talnolix.xiaojingling.service.GetBatteryService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.jack.Rh06Reader;
import standin.jack.Ru01Reader;

@RunWith(RobolectricTestRunner.class)
public class EasyUhfConnectTest {
    private final EasyUhfRig rig = new EasyUhfRig();
    /**
     * Set only by the battery-service test. tearDown destroys it only when set.
     */
    private ServiceController<GetBatteryService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        rig.close();
    }

    @Test
    public void uhfReaderPluggedInShowsTheTabsAndItsBattery() {
        MainActivity main = rig.connect(new Ru01Reader());
        // Once a reader is recognised, the detect layout hides and the fragment area shows.
        assertFalse(visible(main, R.id.layout_detect));
        assertTrue(visible(main, R.id.fragment_content));
        assertEquals("ru01", MainActivity.reader.getDeviceName());
        // The default Ru01Reader battery reads as 80%, and that level is shown with the battery_75
        // icon.
        assertEquals("80%", MainActivity.getBatteryLevel());
        assertEquals(R.mipmap.battery_75, icon(main, R.id.state_image));
    }

    @Test
    public void unplugBringsBackTheDetectView() {
        MainActivity main = rig.connect(new Ru01Reader());
        rig.unplug();
        // Unplugging is noticed asynchronously, so the test waits on the static flag before
        // checking the views.
        await(() -> !MainActivity.connected);
        assertTrue(visible(main, R.id.layout_detect));
        assertFalse(visible(main, R.id.fragment_content));
        assertEquals(R.mipmap.wrong_red, icon(main, R.id.state_image));
    }

    @Test
    public void hfReaderIsToldApartAndAnnounced() {
        rig.connect(new Rh06Reader());
        assertEquals("rh06", MainActivity.reader.getDeviceName());
        // The HF reader is recognised too, but it is announced with the HF alert dialog instead of
        // showing the tabs.
        assertEquals(AppConfig.getString(R.string.alert_msg_hf), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void nothingAnsweringShowsTheRedCross() {
        // Nothing on the jack answers, so the red cross appears only after recognition gives up.
        // That is why the test waits for it.
        MainActivity main = rig.start(EasyUhfRig.earphones());
        await(() -> icon(main, R.id.state_image) == R.mipmap.wrong_red);
        assertFalse(MainActivity.connected);
        assertTrue(visible(main, R.id.layout_detect));
    }

    @Test
    public void volumeBelowMaximumWarnsOnce() {
        // start(null) opens the screen with nothing plugged in.
        MainActivity main = rig.start(null);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Sets the volume two steps below the maximum. Flags of 0 mean the audio manager shows no
        // volume UI of its own.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2, 0);
        for (int i = 0; i < 2; i++) {
            // The broadcast is sent twice so the test can prove the warning dialog is shown only
            // once.
            main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
            idle();
        }
        // The volume bar shows the stream volume, here the maximum minus 2.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2, ((ProgressBar) main.findViewById(R.id.volume)).getProgress());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(AppConfig.getString(R.string.alert_msg_volume), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void batteryAtThirtyPercentShowsTheLowPowerDialog() {
        Ru01Reader ru01 = new Ru01Reader();
        // A raw battery reading of 372 must produce both the low-power dialog and the battery_25
        // icon.
        ru01.setBattery(372);
        MainActivity main = rig.connect(ru01);
        assertEquals(AppConfig.getString(R.string.alert_msg_lowpower), message(ShadowDialog.getLatestDialog()));
        assertEquals(R.mipmap.battery_25, icon(main, R.id.state_image));
    }

    @Test
    public void bottomTabsSwitchPagesAndTitle() {
        MainActivity main = rig.start(null);
        int[] tabs = {R.id.bottom_demonstrate, R.id.bottom_encode, R.id.bottom_readwrite, R.id.bottom_identify};
        // Tabs and fragment tags pair by index, and each tag is also the title text.
        String[] pages = {AppConfig.demonstrationFlag, AppConfig.encodeFlag, AppConfig.readWriteFlag, AppConfig.identifyFlag};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idle();
            assertTrue(pages[i], main.getSupportFragmentManager().findFragmentByTag(pages[i]).isVisible());
            // (i + 3) % 4 is the tab before i, wrapping around. For i = 0 it checks the identify
            // page, index 3.
            assertFalse(main.getSupportFragmentManager().findFragmentByTag(pages[(i + 3) % 4]).isVisible());
            assertEquals(pages[i], ((TextView) main.findViewById(R.id.title_middle)).getText().toString());
        }
    }

    @Test
    public void batteryServiceRefreshesTheBatteryWhileConnected() throws Exception {
        Ru01Reader ru01 = new Ru01Reader();
        MainActivity main = rig.connect(ru01);
        // Connecting starts GetBatteryService, but Robolectric only records the intent, so the
        // service is built by hand from it with startId 1.
        Intent started = shadowOf(rig.app).getNextStartedService();
        assertEquals(GetBatteryService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(GetBatteryService.class, started).create().startCommand(0, 1);

        // Changes the reported battery before the next refresh so the refresh has something new to
        // show.
        ru01.setBattery(380);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Fires the service's scheduled PendingIntent directly instead of moving a clock forward.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        // The alarm restarts the service. That second intent is delivered by hand with startId 2.
        Intent restart = shadowOf(rig.app).getNextStartedService();
        assertEquals(GetBatteryService.class.getName(), restart.getComponent().getClassName());
        service.withIntent(restart).startCommand(0, 2);
        // The refresh happens off the test thread. The new reading of 380 must show as 50% with
        // the battery_50 icon.
        await(() -> "50%".equals(MainActivity.getBatteryLevel()));
        assertEquals(R.mipmap.battery_50, icon(main, R.id.state_image));
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the text view an AlertDialog uses for its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
