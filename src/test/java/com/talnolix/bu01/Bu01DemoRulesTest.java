package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.G2IL;
import static com.talnolix.bu01.Bu01Rig.G2IL_0040;
import static com.talnolix.bu01.Bu01Rig.KILOWAY;
import static com.talnolix.bu01.Bu01Rig.PLAIN;
import static com.talnolix.bu01.Bu01Rig.TEMPERATURE;
import static com.talnolix.bu01.Bu01Rig.VBL;
import static com.talnolix.bu01.Bu01Rig.VBL_B0FF;
import static com.talnolix.bu01.Bu01Rig.VBL_TRIES;
import static com.talnolix.bu01.Bu01Rig.click;
import static com.talnolix.bu01.Bu01Rig.monitor;
import static com.talnolix.bu01.Bu01Rig.offline;
import static com.talnolix.bu01.Bu01Rig.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testing.Screens.awaitLive;
import static testing.Screens.enter;
import static testing.Screens.text;

import com.talnolix.bu01.activity.BUMonitorG2iLActivity;
import com.talnolix.bu01.activity.BUMonitorG2iLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorKilowayActivity;
import com.talnolix.bu01.activity.BUMonitorTruthVBLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorVBLActivity;
import com.talnolix.bu01.activity.BUMonitorVBLOfflineActivity;
import com.talnolix.bu01.activity.BUPassiveTemperatureTagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.bu01.Bu01Tag;

/** How the monitors judge their words, and the temperature conversion. */
@RunWith(RobolectricTestRunner.class)
public class Bu01DemoRulesTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own rig.
     */
    private final Bu01Rig rig = new Bu01Rig();

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the rig is always closed.
        rig.close();
    }

    @Test
    public void onlineMonitorsTellNegativeAndFail() {
        // Each online monitor first gets a tampered tag of its own kind, which must show the wrong
        // icon, and then a plain tag, which must show the question icon, a toast and no page.
        BUMonitorG2iLActivity g2il = rig.demo(R.id.btn_monitorG2iLDemo, BUMonitorG2iLActivity.class);
        rig.inRange(G2IL_0040);
        assertEquals(R.mipmap.wrong_red, monitor(g2il, 0));
        // The page query carries the tag's TID and the tamper word it read: B0FF here, against
        // B000 for the untampered G2IL tag in Bu01MonitorTest.
        assertEquals("https://lookup.verify-service.example/index.php?TID=668802000000000000000002&Tamper=B0FF", page(g2il));
        rig.inRange(PLAIN);
        assertEquals(R.mipmap.question_red, monitor(g2il, 1));
        assertEquals(text(R.string.toast_error_invalidData), ShadowToast.getTextOfLatestToast());
        assertNull(page(g2il));

        BUMonitorVBLActivity vbl = rig.demo(R.id.btn_monitorVBLDemo, BUMonitorVBLActivity.class);
        rig.inRange(VBL_B0FF);
        assertEquals(R.mipmap.wrong_red, monitor(vbl, 0));
        assertEquals("https://check.verify.example/index.php?TID=668801000000000000000002&Tamper=B0FF", page(vbl));
        rig.inRange(PLAIN);
        assertEquals(R.mipmap.question_red, monitor(vbl, 1));
        // Unlike the G2iL screen's invalid-data toast, the VBL screen's toast ends with the
        // reader's -204 code.
        assertEquals(text(R.string.toast_error_identify) + "-204", ShadowToast.getTextOfLatestToast());
        assertNull(page(vbl));

        BUMonitorKilowayActivity kiloway = rig.demo(R.id.btn_monitorKilowayDemo, BUMonitorKilowayActivity.class);
        // The Kiloway check rests on reserved word 127. word(bank, address, value) returns the
        // tag, and zeroing that word is enough to turn the check into the wrong icon.
        rig.inRange(KILOWAY).get(0).word(Bu01Tag.RESERVED, 127, 0x0000);
        assertEquals(R.mipmap.wrong_red, monitor(kiloway, 0));
        rig.inRange(PLAIN);
        assertEquals(R.mipmap.question_red, monitor(kiloway, 1));
    }

    @Test
    public void vblOfflineWritesTheTamperWordOnceAndTellsEachState() {
        // On the first read the fresh VBL tag reports LOCKED and gets 0x0001 written to EPC word
        // 8. The second read still reports LOCKED and leaves the word as it is, so the write
        // happens once.
        BUMonitorVBLOfflineActivity screen = rig.demo(R.id.btn_monitorVBLDemo_offline, BUMonitorVBLOfflineActivity.class);
        Bu01Tag tag = rig.inRange(VBL).get(0);
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        assertEquals("Tamper: B000  TamperBit: 0001", text(screen, R.id.tv_tamper));
        assertEquals(0x0001, tag.word(Bu01Tag.EPC, 8));

        // The tampered VBL tag reports TAMPERED and gets 0x0002 in EPC word 8. Once that word is
        // cleared by hand, the same tag reads as UNLOCKED, so the stored state word decides later
        // verdicts.
        tag = rig.inRange(VBL_B0FF).get(0);
        assertEquals("PRODUCT IS TAMPERED", offline(screen));
        assertEquals(0x0002, tag.word(Bu01Tag.EPC, 8));
        assertEquals("PRODUCT IS TAMPERED", offline(screen));
        tag.word(Bu01Tag.EPC, 8, 0x0000);
        assertEquals("PRODUCT IS UNLOCKED", offline(screen));

        rig.inRange(VBL_TRIES);
        assertEquals("PRODUCT IS TAMPERED-TRIES", offline(screen));
        rig.inRange(PLAIN);
        assertEquals("PRODUCT NOT AUTHENTICATED", offline(screen));
        rig.inRange(G2IL);
        // A G2iL tag on the VBL offline screen gives an empty verdict, and the -204 toast is the
        // only sign of the failed read.
        assertEquals("", offline(screen));
        assertEquals(text(R.string.toast_error_identify) + "-204", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void g2ilOfflineWritesTheTamperWordOnceAndTellsEachState() {
        BUMonitorG2iLOfflineActivity screen = rig.demo(R.id.btn_monitorG2iLDemo_offline, BUMonitorG2iLOfflineActivity.class);
        Bu01Tag tag = rig.inRange(G2IL).get(0);
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        assertEquals("Tamper: 4040  TamperBit: 0000", text(screen, R.id.tv_tamper));
        assertEquals("EPC: 66880200 00000000 00000001 ", text(screen, R.id.tv_epc));
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        assertEquals(0x0001, tag.word(Bu01Tag.EPC, 8));
        // With the tamper word still untampered, a state word of 0x0002 reads as TAMPERED-TRIES
        // rather than TAMPERED. The VBL screen reaches that state only through a separate tag.
        tag.word(Bu01Tag.EPC, 8, 0x0002);
        assertEquals("PRODUCT IS TAMPERED-TRIES", offline(screen));

        tag = rig.inRange(G2IL_0040).get(0);
        assertEquals("PRODUCT IS TAMPERED", offline(screen));
        assertEquals(0x0002, tag.word(Bu01Tag.EPC, 8));
        assertEquals("PRODUCT IS TAMPERED", offline(screen));
        tag.word(Bu01Tag.EPC, 8, 0x0000);
        assertEquals("PRODUCT IS UNLOCKED", offline(screen));

        rig.inRange(PLAIN);
        assertEquals("PRODUCT NOT AUTHENTICATED", offline(screen));
        rig.inRange(VBL);
        // A VBL tag on the G2iL offline screen leaves the verdict empty and shows tamper 0000 with
        // an empty TamperBit.
        assertEquals("", offline(screen));
        assertEquals("Tamper: 0000  TamperBit: ", text(screen, R.id.tv_tamper));
        assertEquals(text(R.string.toast_error_invalidData), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void truthVblPairsTheMarkerWithTheStateWord() {
        // The same VBL_TRIES tag that the VBL offline screen calls TAMPERED-TRIES reads as LOCKED
        // here. Setting reserved word 6 to 0x0001 on an untampered VBL tag makes the pair invalid,
        // which gives an empty verdict and the invalid-data toast.
        BUMonitorTruthVBLOfflineActivity screen = rig.demo(R.id.btn_monitorTruthVBLDemo_offline, BUMonitorTruthVBLOfflineActivity.class);
        rig.inRange(VBL_TRIES);
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        rig.inRange(VBL_B0FF);
        assertEquals("PRODUCT IS TAMPERED", offline(screen));
        rig.inRange(VBL).get(0).word(Bu01Tag.RESERVED, 6, 0x0001);
        assertEquals("", offline(screen));
        assertEquals(text(R.string.toast_error_invalidData), ShadowToast.getTextOfLatestToast());
        rig.inRange(PLAIN);
        assertEquals("PRODUCT NOT AUTHENTICATED", offline(screen));
    }

    @Test
    public void temperatureOffsetFormulaWhenTheFirstCalibrationWordsAreZero() {
        BUPassiveTemperatureTagActivity screen = rig.demo(R.id.btn_passiveTemperatureTagDemo, BUPassiveTemperatureTagActivity.class);
        // A tolerance of 0 makes the shown value the bare result of the conversion.
        enter(screen, R.id.edit_tolerance, "0");
        // USER word 30 is zero, USER word 31 and reserved word 8 vary, and the expected strings
        // are the screen's formula applied to these words. 545 with 0x000A gives 34.9℃, and 545
        // with 0x010A gives 31.3℃.
        Bu01Tag tag = rig.inRange(TEMPERATURE).get(0)
                .word(Bu01Tag.USER, 30, 0).word(Bu01Tag.USER, 31, 0x000A).word(Bu01Tag.RESERVED, 8, 545);
        assertEquals("34.9℃", temperature(screen));
        tag.word(Bu01Tag.USER, 31, 0x010A);
        assertEquals("31.3℃", temperature(screen));
        // A sensor word of 0xF22A is rejected: the text is cleared and the invalid-data toast
        // shows.
        tag.word(Bu01Tag.RESERVED, 8, 0xF22A);
        assertEquals("", temperature(screen));
        assertEquals(text(R.string.toast_error_invalidData), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks read and waits on the live looper until the button is enabled again, which marks the
     * read as finished, then returns the shown temperature (empty after a rejected read).
     */
    private static String temperature(BUPassiveTemperatureTagActivity screen) {
        click(screen, R.id.btn_read_temperature);
        awaitLive(() -> screen.findViewById(R.id.btn_read_temperature).isEnabled());
        return text(screen, R.id.text_temperature);
    }
}
