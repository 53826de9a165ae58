/*
 * Runs each demo on easyUHF's demonstrations tab against the jack readers: double frequency with
 * its UHF and HF tabs, LED control, the G2iL and EM4423T monitors, and find-tag. A shared
 * EasyUhfRig.WatchedRu03 holds four tags, and the first three are kept in fields by position. It
 * counts commands sent from the main thread in fromMainThread, which several tests require to stay
 * 0. Tests change tag memory with UhfTag's word and lock, drive screens with EasyUhfRig's demo,
 * next, tab and run, then check both the screen and the tag. inventory and toast wrap the
 * start-wait-stop and click-wait-read patterns.
 */
package com.talnolix.xiaojingling.easyuhf;

import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.run;
import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.tab;
import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static testing.Screens.await;
import static testing.Screens.enter;
import static testing.Screens.icon;
import static testing.Screens.resId;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.util.AppConfig;
import app.util.HexUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.jack.Rh06Reader;
import standin.jack.UhfTag;

/** The demonstrations tab of easyUHF, each demo through its screens with the stand-in readers. */
@RunWith(RobolectricTestRunner.class)
public class EasyUhfDemoTest {
    private final EasyUhfRig rig = new EasyUhfRig();
    private final EasyUhfRig.WatchedRu03 ru01 = new EasyUhfRig.WatchedRu03();
    /**
     * The fields are taken by index when the test object is built, so a test that clears ru01.tags
     * can still add them back.
     */
    private final UhfTag g2il = ru01.tags.get(0), em4423 = ru01.tags.get(1), led = ru01.tags.get(2);

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void doubleFrequencyListsTagsAndItsUhfTabReadsAndWritesTheBank() throws Exception {
        // The value given to lock, 0x89ABCDEF, is the one entered as the password below.
        g2il.word(2, 2, 0x89AB).word(2, 3, 0xCDEF).lock(0, 1, 0x89ABCDEF);
        DoubleFreqTagActivity screen = rig.demo(rig.connect(ru01), R.id.btn_doubleFreDemo, DoubleFreqTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_doubleFreq);
        // One row per tag, so four rows.
        inventory(screen, R.id.btn_inventory_doubleFreq, list, 4);

        row(list, 0).performClick();
        View uhf = tab(rig.next(screen, DoubleFreqPageActivity.class), 0);
        enter(uhf, R.id.edit_password, "89ABCDEF");
        enter(uhf, R.id.edit_address, "4");
        enter(uhf, R.id.edit_length, "1");
        // Address 4 is the third EPC word, because the EPC starts at word 2. ABCD therefore
        // replaces bytes 4–5: E2006807 becomes E2006807ABCD….
        enter(uhf, R.id.text_data, "ABCD");
        run(uhf, R.id.btn_writeOperate);
        assertEquals(AppConfig.getString(R.string.text_success_write), text(uhf, R.id.text_dataLength));
        assertEquals("E2006807ABCD000000000011", text(uhf, R.id.text_epc));
        assertArrayEquals(HexUtils.parseHex("E2006807ABCD000000000011"), g2il.epc());
        enter(uhf, R.id.edit_address, "1");
        enter(uhf, R.id.text_data, "3000");
        run(uhf, R.id.btn_writeOperate);
        // Writing at address 1 reports success, but the EPC shown must stay the same.
        assertEquals("the PC word is outside the EPC", AppConfig.getString(R.string.text_success_write), text(uhf, R.id.text_dataLength));
        assertEquals("E2006807ABCD000000000011", text(uhf, R.id.text_epc));

        enter(uhf, R.id.edit_address, "2");
        enter(uhf, R.id.edit_length, "6");
        // Six words from address 2 give 12 bytes, the whole EPC, shown as spaced hex.
        run(uhf, R.id.btn_readOperate);
        assertEquals("E2 00 68 07 AB CD 00 00 00 00 00 11", text(uhf, R.id.text_data));
        assertEquals("commands sent from the main thread", 0, ru01.fromMainThread);

        screen.findViewById(R.id.btn_inventory_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        // Clear empties the list and hides its own button.
        assertFalse(visible(screen, R.id.btn_inventory_clear));
    }

    @Test
    public void doubleFrequencyHfTabReadsTheCardWithTheHfReader() {
        DoubleFreqTagActivity screen = rig.demo(rig.connect(ru01), R.id.btn_doubleFreDemo, DoubleFreqTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_doubleFreq);
        inventory(screen, R.id.btn_inventory_doubleFreq, list, 4);
        row(list, 0).performClick();
        DoubleFreqPageActivity page = rig.next(screen, DoubleFreqPageActivity.class);
        View hf = tab(page, 1);
        run(hf, R.id.btn_readOperate);
        // With the UHF reader plugged in, the HF tab's read reports the wrong-reader error.
        assertEquals(AppConfig.getString(R.string.text_uhf_hf_errorHFReader), text(hf, R.id.text_dataLength));

        rig.unplug();
        await(() -> !MainActivity.connected);
        // compareAndSet acts only while the value is false. A single command heard on the main
        // thread therefore sets it for good and fails the final check.
        AtomicBoolean heardFromTheMainThread = new AtomicBoolean();
        Rh06Reader rh06 = new Rh06Reader() {
            @Override
            protected void onCommand(byte cmd, byte[] data) {
                // a command is heard on the thread that plays it
                heardFromTheMainThread.compareAndSet(false, Looper.getMainLooper().isCurrentThread());
                super.onCommand(cmd, data);
            }
        };
        rig.plug(rh06);
        await(() -> MainActivity.connected);
        View uhf = tab(page, 0);
        run(uhf, R.id.btn_readOperate);
        // Now that the HF reader is plugged in, the UHF tab reports the wrong-reader error.
        assertEquals(AppConfig.getString(R.string.text_uhf_hf_errorUHFReader), text(uhf, R.id.text_dataLength));

        enter(hf, R.id.edit_address, "12345678901");
        // A plain click, not run, because the 11-digit address is rejected with a toast before any
        // command is sent.
        hf.findViewById(R.id.btn_readOperate).performClick();
        assertEquals(AppConfig.getString(R.string.toast_error_pageFormat), ShadowToast.getTextOfLatestToast());
        enter(hf, R.id.edit_address, "4");
        run(hf, R.id.btn_readOperate);
        assertEquals("04 5A 3C 12 7B 66 80", text(hf, R.id.text_uid));
        assertEquals("03 0B D1 01", text(hf, R.id.text_data));
        // The four data bytes shown above match the count reported here.
        assertEquals("Received 4 bytes", text(hf, R.id.text_dataLength));
        assertFalse(heardFromTheMainThread.get());

        // After switching the card type, the UID shown has 4 bytes and the read reports the tag
        // error.
        rh06.type = Rh06Reader.CLASSIC;
        run(hf, R.id.btn_readOperate);
        assertEquals("04 5A 3C 12", text(hf, R.id.text_uid));
        assertEquals(AppConfig.getString(R.string.text_uhf_hf_errorTag), text(hf, R.id.text_dataLength));
    }

    @Test
    public void ledDemoListsTagsAndItsPageSwitchesTheLedAndBap() throws Exception {
        LEDTagActivity screen = rig.demo(rig.connect(ru01), R.id.btn_ledDemo, LEDTagActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView list = screen.findViewById(R.id.list_inventory_led);
        inventory(screen, R.id.btn_inventory_led, list, 4);

        row(list, 2).performClick();
        LEDControlPageActivity page = rig.next(screen, LEDControlPageActivity.class);
        // Each row holds the get button, the set button, the address read back with led.read, and
        // the value that address must hold after the set, compared as four hex digits.
        int[][] registers = { { R.id.btn_getLED, R.id.btn_setLED, 0xF0, 0xE600 },
                { R.id.btn_getBAPControl, R.id.btn_setBAPControl, 0xF2, 0x8001 },
                { R.id.btn_getBAPMode, R.id.btn_setBAPMode, 0x10D, 0x0001 } };
        for (int[] register : registers) {
            assertEquals(AppConfig.getString(R.string.toast_success_get), toast(page, register[0]));
            assertEquals(R.mipmap.toggle_close, resId(page.findViewById(register[1]).getBackground()));
            assertEquals(AppConfig.getString(R.string.toast_success_set), toast(page, register[1]));
            // A successful set flips the toggle's background from closed to open.
            assertEquals(R.mipmap.toggle_open, resId(page.findViewById(register[1]).getBackground()));
            assertEquals(String.format("%04X", register[3]), HexUtils.toHex(led.read(1, register[2], 1, 0)));
        }
        assertEquals("commands sent from the main thread", 0, ru01.fromMainThread);
    }

    @Test
    public void g2ilMonitorJudgesTheWordOfTheG2ilTidsAndFailsOtherTags() {
        ru01.tags.clear();
        // Keeps g2il and adds four tags whose EPCs differ only in the last digit.
        ru01.tags.add(g2il);
        // the last an Impinj Monza R6 whose EPC-bank word 0x20 happens to read like a G2iL's
        String[][] tags = { { "E2006907", "C040" }, { "E2006B07", "0040" }, { "E2006807", "4041" }, { "E2801160", "4040" } };
        for (int i = 0; i < tags.length; i++) {
            // Appending i gives a 24-digit EPC for i from 0 to 3. The TID is the table prefix
            // followed by 00000001, and word 0x20 is set from the table.
            ru01.tags.add(new UhfTag("E2006807000000000000010" + i, tags[i][0] + "00000001", 0x21, 0)
                    .word(0, 0x20, Integer.parseInt(tags[i][1], 16)));
        }
        MonitorTagActivity screen = rig.demo(rig.connect(ru01), R.id.btn_monitorG2iLDemo, MonitorTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);
        // The five verdicts follow the inventory order: g2il first, then the four table tags.
        int[] judged = { R.mipmap.check_blue, R.mipmap.check_blue, R.mipmap.wrong_red, R.mipmap.question_red, R.mipmap.question_red };
        for (int i = 0; i < judged.length; i++) {
            screen.findViewById(R.id.btn_inventory_monitor).performClick();
            // Each click adds one row, so the test waits for i + 1 rows before reading row i.
            int rows = i + 1;
            await(() -> list.getAdapter().getItemCount() == rows);
            assertEquals(judged[i], icon(row(list, i), R.id.inventory_state));
        }
        assertEquals("E2006807 00000000 00000011", text(row(list, 0), R.id.inventory_epc).trim());
        assertEquals("the word 4041 only", AppConfig.getString(R.string.toast_error_invalidData), ShadowToast.getTextOfLatestToast());
        assertEquals("commands sent from the main thread", 0, ru01.fromMainThread);
    }

    @Test
    public void em4423tMonitorMarksThe14ByteEpcNegativeAndOthersPositive() {
        MonitorEM4423TActivity screen = rig.demo(rig.connect(ru01), R.id.btn_monitorEM4423TDemo, MonitorEM4423TActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);
        inventory(screen, R.id.btn_inventory_monitor, list, 4);

        // The monitor list groups the EPC with two spaces; the find-tag field below uses one.
        assertEquals("E280B0A0  00000000  00000000  00C2", text(row(list, 1), R.id.inventory_epc));
        assertEquals(R.mipmap.wrong_red, icon(row(list, 1), R.id.inventory_state));
        for (int i : new int[] { 0, 2, 3 }) {
            assertEquals(R.mipmap.check_blue, icon(row(list, i), R.id.inventory_state));
        }
    }

    @Test
    public void findTagShowsTheIndicatorWhileTheReadTagAnswers() {
        ru01.tags.clear();
        ru01.tags.add(em4423);
        FindTagActivity screen = rig.demo(rig.connect(ru01), R.id.btn_findTagDemo, FindTagActivity.class);
        View search = screen.findViewById(R.id.btn_inventory_find);
        // Reads the only tag's EPC into the search field.
        run(screen.findViewById(android.R.id.content), R.id.btn_readEpc_find);
        assertEquals("E280B0A0 00000000 00000000 00C2", text(screen.findViewById(android.R.id.content), R.id.edit_epc).trim());

        search.performClick();
        await(() -> visible(screen, R.id.avLoading));
        assertEquals(AppConfig.getString(R.string.btn_uhf_findtag_find_stop), ((TextView) search).getText().toString());
        // Removing the tag while the search runs must hide the indicator once the tag stops
        // answering.
        ru01.tags.clear();
        await(() -> !visible(screen, R.id.avLoading));

        search.performClick();
        await(search::isEnabled);
        assertEquals(AppConfig.getString(R.string.btn_uhf_findtag_find_start), ((TextView) search).getText().toString());
    }

    /** Starts inventory, waits for count rows, stops it. */
    private static void inventory(Activity screen, int button, RecyclerView list, int count) {
        // A TextView, because its label is checked as it switches.
        TextView start = screen.findViewById(button);
        start.performClick();
        await(() -> list.getAdapter().getItemCount() == count);
        // While inventory runs, the same button is labelled Stop.
        assertEquals("Stop", start.getText().toString());
        start.performClick();
        // Stopping may leave the button disabled until the inventory ends, so the test waits for
        // it before checking the Start label.
        await(start::isEnabled);
        assertEquals("Start", start.getText().toString());
    }

    private static String toast(Activity page, int button) {
        // Clears earlier toasts so an old one cannot end the wait early.
        ShadowToast.reset();
        page.findViewById(button).performClick();
        // Also waits for the button to be enabled again, so the operation has finished before its
        // toast is read.
        await(() -> ShadowToast.getTextOfLatestToast() != null && page.findViewById(button).isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }
}
