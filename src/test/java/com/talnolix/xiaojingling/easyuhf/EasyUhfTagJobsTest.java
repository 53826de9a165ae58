/*
 * Runs each easyUHF tag job end to end, from the MainActivity tabs through the screens they open,
 * against a WatchedRu03 shared within each test. connect replaces the reader's list of tags before
 * connecting, so a test decides exactly which tags answer. page taps a bottom tab and returns its
 * fragment view. readWrite opens ReadWriteActivity on the first tag's EPC, and run taps a button
 * and waits until it is enabled again. Several jobs also assert fromMainThread is still zero,
 * proving that no reader command was handled on the main thread while the job ran.
 */
package com.talnolix.xiaojingling.easyuhf;

import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.run;
import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;
import static testing.Screens.awaitLive;
import static testing.Screens.copyChipDatabase;
import static testing.Screens.enter;
import static testing.Screens.highlighted;
import static testing.Screens.idle;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.tagview.EncodeAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.jack.UhfTag;

/** The easyUHF tag jobs, each through its screens with the stand-in ru03 and its tags. */
@RunWith(RobolectricTestRunner.class)
public class EasyUhfTagJobsTest {
    /**
     * The EPC as the inventory and identify rows show it: groups of eight hex digits joined by two
     * spaces.
     */
    static final String G2IL_EPC = "E2006807  00000000  00000011";
    private final EasyUhfRig rig = new EasyUhfRig();
    private final EasyUhfRig.WatchedRu03 ru01 = new EasyUhfRig.WatchedRu03();
    /**
     * Taken from the reader's own list before any test clears it. Fields initialise in declaration
     * order, so ru01 already exists here; index 2 is not used.
     */
    private final UhfTag g2il = ru01.tags.get(0), em4423 = ru01.tags.get(1), higgs3 = ru01.tags.get(3);

    @After
    public void tearDown() {
        rig.close();
    }

    /** MainActivity with the reader recognised and only these tags in its field. */
    private MainActivity connect(UhfTag... field) {
        // Clearing first makes the field exactly the given tags, in that order.
        ru01.tags.clear();
        ru01.tags.addAll(Arrays.asList(field));
        return rig.connect(ru01);
    }

    @Test
    public void identifyNamesTheChipOrItsMakerOneRowPerTag() {
        // Copied before connecting, since the maker and chip names asserted below come from the
        // identify results.
        copyChipDatabase();
        // A second tag built from an EPC and a TID, with a TID prefix that differs from the
        // G2iL's.
        MainActivity main = connect(g2il, new UhfTag("300833B2DDD9014000000055", "E2003499000000AA", 8, 0));
        View page = page(main, AppConfig.identifyFlag);
        RecyclerView list = page.findViewById(R.id.list_tid);

        identify(page);
        View row = row(list, 0);
        assertEquals(G2IL_EPC, text(row, R.id.chip_epc));
        assertEquals("E2006807  1A2B3C4D", text(row, R.id.chip_tid));
        assertEquals("NXP", text(row, R.id.chip_manufacturer));
        assertEquals("UCODE G2iL+", text(row, R.id.chip_type));
        // The four size and power fields are joined with spaces so one assertion checks them all.
        assertEquals("128 64 0 -18dBm", text(row, R.id.chip_epcBits) + " " + text(row, R.id.chip_tidBits) + " "
                + text(row, R.id.chip_userBits) + " " + text(row, R.id.chip_readPower));
        assertNotEquals("unknown", text(row, R.id.chip_character));
        // The first identify adds row 0 and highlights it.
        assertTrue(highlighted(list, 0, 0));

        // With two tags in the field, each identify adds a row for a tag not yet listed, and the
        // highlight moves to it.
        identify(page);
        assertEquals("Alien", text(row(list, 1), R.id.chip_manufacturer));
        assertEquals("unknown", text(row(list, 1), R.id.chip_type));
        await(() -> highlighted(list, 1, 0) && !highlighted(list, 0, 0));

        // A third identify finds no new tag: it adds no row and moves the highlight back to row 0.
        identify(page);
        assertEquals(2, list.getAdapter().getItemCount());
        await(() -> highlighted(list, 0, 0) && !highlighted(list, 1, 0));

        page.findViewById(R.id.btn_clear).performClick();
        // Clearing empties the list with no reader call and no wait.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void identifiedRowOpensItsMakersChipsAndTheirDetails() {
        copyChipDatabase();
        MainActivity main = connect(g2il);
        View page = page(main, AppConfig.identifyFlag);
        identify(page);
        row(page.findViewById(R.id.list_tid), 0).performClick();

        ChipInfoActivity chips = rig.next(main, ChipInfoActivity.class);
        RecyclerView list = chips.findViewById(R.id.list_chip);
        // Tapping an identified row lists four chips for its maker, and the G2iL+ is in row 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("NXP", text(row(list, 3), R.id.chipInfo_manufacturer));
        assertEquals("UCODE G2iL+", text(row(list, 3), R.id.chipInfo_type));
        row(list, 3).performClick();

        ChipDetailInfoActivity detail = rig.next(chips, ChipDetailInfoActivity.class);
        // The detail's TID line ends with the TID prefixes the chip covers, the first of which
        // begins the g2il TID shown above.
        assertTrue(text(detail.findViewById(android.R.id.content), R.id.chip_tid).endsWith("E2006807/E2006907/E2006B07"));
        assertTrue(text(detail.findViewById(android.R.id.content), R.id.chip_readPower).endsWith("-18dBm"));
    }

    @Test
    public void inventoryListsTagsWithRssiAndCountAndARowOpensReadWrite() {
        MainActivity main = connect(g2il, higgs3);
        View page = page(main, AppConfig.readWriteFlag);
        RecyclerView list = page.findViewById(R.id.list_inventoryOfReadWrite);
        TextView button = page.findViewById(R.id.btn_inventory);

        button.performClick();
        // Waits for both tags and for a count above 2 on row 1, which shows the inventory keeps
        // running and counting repeat reads.
        await(() -> list.getAdapter().getItemCount() == 2 && Integer.parseInt(text(row(list, 1), R.id.inventory_count)) > 2);
        // While running, the button shows the stop label.
        assertEquals(AppConfig.getString(R.string.btn_uhf_inventory_stop), button.getText().toString());
        assertEquals(G2IL_EPC, text(row(list, 0), R.id.inventory_epc).trim());
        assertTrue(Double.parseDouble(text(row(list, 0), R.id.inventory_rssi)) < 0);

        // The second tap stops the inventory, and the button stays disabled until stopping is
        // done.
        button.performClick();
        await(() -> button.isEnabled());
        assertEquals(AppConfig.getString(R.string.btn_uhf_inventory_start), button.getText().toString());
        // A stopped list's row opens ReadWriteActivity, which carries the row's EPC.
        row(list, 0).findViewById(R.id.inventory_layout).performClick();
        ReadWriteActivity readWrite = rig.next(main, ReadWriteActivity.class);
        assertEquals(G2IL_EPC, readWrite.getEpc().trim());

        page.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void readTagReadsEachBankAtOffsetAndLength() {
        // Seeds the words that the USER and RFU reads below expect; the two words in bank 2 also
        // make the access password typed next.
        higgs3.word(1, 0, 0x1234).word(2, 2, 0x89AB).word(2, 3, 0xCDEF);
        View read = tab(readWrite(higgs3), 0);
        enter(read, R.id.edit_password, "89ABCDEF");

        // The first read uses the default bank, and the 12 bytes received are the higgs3 EPC.
        run(read, R.id.btn_readTag);
        assertEquals("30 08 33 B2 DD D9 01 40 00 00 00 44", text(read, R.id.text_receive));
        assertEquals("Received 12 bytes", text(read, R.id.text_receiveResult));
        // Each row pairs a bank radio with the hex the read must return after choosing it.
        for (Object[] bank : new Object[][] { { R.id.radio_TID, "E2 00 34 12 01 30 FF FF" },
                { R.id.radio_USER, "12 34" }, { R.id.radio_RFU, "89 AB CD EF" } }) {
            ((RadioGroup) read.findViewById(R.id.radio_group)).check((Integer) bank[0]);
            run(read, R.id.btn_readTag);
            assertEquals(bank[1], text(read, R.id.text_receive));
        }
    }

    @Test
    public void writingTheEpcBankShowsTheNewEpc() {
        ReadWriteActivity readWrite = readWrite(g2il);
        View write = tab(readWrite, 1);
        // 24 hex digits give 12 bytes, the length of the EPC bank this tab defaults to.
        enter(write, R.id.text_send, "3000 1111 2222 3333 4444 5555");

        run(write, R.id.btn_writeTag);
        assertEquals(AppConfig.getString(R.string.text_success_write), text(write, R.id.text_sendResult));
        // The new EPC is shown, kept as the activity's EPC and held by the tag, so later jobs on
        // this screen select it by the new value.
        assertEquals("30001111  22223333  44445555", text(write, R.id.text_epc));
        assertEquals("30001111  22223333  44445555", readWrite.getEpc());
        assertArrayEquals(HexUtils.parseHex("300011112222333344445555"), g2il.epc());
    }

    @Test
    public void lockSendsTheChosenTargetAndAction() {
        // These two words form the access password typed below.
        higgs3.word(2, 2, 0x89AB).word(2, 3, 0xCDEF);
        View lock = tab(readWrite(higgs3), 2);
        enter(lock, R.id.edit_password, "89ABCDEF");
        ((RadioGroup) lock.findViewById(R.id.radio_group)).check(R.id.radio_USER);
        ((RadioGroup) lock.findViewById(R.id.radio_group2)).check(R.id.radio_LOCK);

        run(lock, R.id.btn_lockTag);
        assertEquals(AppConfig.getString(R.string.text_success_operate), text(lock, R.id.text_lockResult));
        // Only the lock state at index 1 changed; the one at index 0 is untouched.
        assertEquals(1, higgs3.getLock(1));
        assertEquals(0, higgs3.getLock(0));
        assertEquals("commands sent from the main thread", 0, ru01.fromMainThread);
    }

    @Test
    public void killTakesTheKillPasswordAfterConfirming() {
        // These two words form the kill password typed below.
        g2il.word(2, 0, 0x1122).word(2, 1, 0x3344);
        View kill = tab(readWrite(g2il), 3);
        enter(kill, R.id.edit_killPassword, "11223344");

        // The kill waits for a confirm dialog; nothing is sent until its positive button is
        // tapped.
        kill.findViewById(R.id.btn_killTag).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> kill.findViewById(R.id.btn_killTag).isEnabled());
        assertEquals(AppConfig.getString(R.string.text_success_killTag), text(kill, R.id.text_killResult));
        assertTrue(g2il.isKilled());
        assertEquals("commands sent from the main thread", 0, ru01.fromMainThread);
    }

    @Test
    public void encodeTabReadsTheEpc() {
        View page = page(connect(g2il), AppConfig.encodeFlag);
        run(page, R.id.btn_readEPC);
        // The encode tab groups with single spaces and leaves a trailing space, unlike the
        // inventory rows.
        assertEquals("E2006807 00000000 00000011 ", text(page, R.id.text_epc));
        assertEquals("12 bytes", text(page, R.id.text_epcLength));
    }

    @Test
    public void serialListWritesTheTappedEpcToATagOfThatLength() {
        MainActivity main = connect(higgs3);
        // btn_12epc opens SetEpcActivity for 12-byte EPCs.
        page(main, AppConfig.encodeFlag).findViewById(R.id.btn_12epc).performClick();
        SetEpcActivity setEpc = rig.next(main, SetEpcActivity.class);
        // The 12-byte form uses six of the eight group fields, skipping the fourth and the eighth.
        int[] groups = { R.id.edit_epcFirst, R.id.edit_epcSecond, R.id.edit_epcThird, R.id.edit_epcFifth,
                R.id.edit_epcSixth, R.id.edit_epcSeventh };
        String[] values = { "3000", "1111", "2222", "3333", "4444", "0009" };
        for (int i = 0; i < groups.length; i++) {
            enter(setEpc, groups[i], values[i]);
        }
        // 40 EPCs give enough rows that scrolling to row 39 recycles row 1's holder.
        enter(setEpc, R.id.edit_epc_number, "40");
        idle();
        setEpc.findViewById(R.id.btn_writeEpc_serial).performClick();

        WriteEpcSerialActivity serial = rig.next(setEpc, WriteEpcSerialActivity.class);
        RecyclerView list = serial.findViewById(R.id.list_encodeEpc);
        EncodeAdapter adapter = (EncodeAdapter) list.getAdapter();
        // Row 0 holds the typed EPC ending 0009, and row 1 adds one to give 000A.
        assertEquals("30001111 22223333 4444000A ", text(row(list, 1), R.id.encode_epc));
        row(list, 1).findViewById(R.id.encode_epc).performClick();
        // scrolled away while the tag is written: the row's holder goes to another row
        list.scrollToPosition(39);
        // The status is read from the adapter by position, so it can be checked while row 1 is off
        // screen.
        awaitLive(() -> adapter.getStatusIcon(1) == R.mipmap.check_blue);
        assertArrayEquals(HexUtils.parseHex("30001111222233334444000A"), higgs3.epc());
        list.scrollToPosition(0);

        // Swaps the field's only tag for em4423; writing row 2 to it then fails.
        ru01.tags.set(0, em4423);
        row(list, 2).findViewById(R.id.encode_epc).performClick();
        await(() -> adapter.getStatusIcon(2) == R.mipmap.question_red);
        assertEquals(AppConfig.getString(R.string.toast_error_epcEncode_notEqual), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleSixteenByteEpcIsWrittenAndReadBack() {
        // 32 hex digits give a blank 16-byte EPC.
        UhfTag tag16 = new UhfTag("00000000000000000000000000000000", "E28011052000AABBCCDDEEFF", 10, 0);
        MainActivity main = connect(tag16);
        page(main, AppConfig.encodeFlag).findViewById(R.id.btn_16epc).performClick();
        SetEpcActivity setEpc = rig.next(main, SetEpcActivity.class);
        setEpc.findViewById(R.id.btn_writeEpc_single).performClick();
        WriteEpcSingleActivity single = rig.next(setEpc, WriteEpcSingleActivity.class);
        int[] groups = { R.id.edit_epcFirst, R.id.edit_epcSecond, R.id.edit_epcThird, R.id.edit_epcForth,
                R.id.edit_epcFifth, R.id.edit_epcSixth, R.id.edit_epcSeventh, R.id.edit_epcEighth };
        for (int i = 0; i < groups.length; i++) {
            // Fills the eight groups with A000 through A007.
            enter(single, groups[i], "A00" + i);
        }

        View screen = single.findViewById(android.R.id.content);
        run(screen, R.id.btn_writeEpc_single);
        // The result text can still be empty when the button comes back, so the wait goes on until
        // it is filled.
        await(() -> !text(screen, R.id.text_writeEpcResult).isEmpty());
        assertEquals(AppConfig.getString(R.string.text_success_writeEPC), text(screen, R.id.text_writeEpcResult));
        run(screen, R.id.btn_readEpc_single);
        // Reading back gives the eight groups in order, 16 bytes in all.
        assertEquals("A000A001 A002A003 A004A005 A006A007 ", text(screen, R.id.text_readEpcResult));
        assertEquals("16 bytes", text(screen, R.id.text_readEpcLength));
        assertEquals("commands sent from the main thread", 0, ru01.fromMainThread);
    }

    @Test
    public void textIsWrittenToUserAndEpcBanksAndReadBack() {
        MainActivity main = connect(higgs3);
        page(main, AppConfig.encodeFlag).findViewById(R.id.btn_encodeText).performClick();
        EncodeTextActivity encode = rig.next(main, EncodeTextActivity.class);
        View screen = encode.findViewById(android.R.id.content);
        enter(screen, R.id.text_data, "Hello RFID");
        enter(screen, R.id.edit_password, "F0000000");

        run(screen, R.id.btn_writeTag);
        assertEquals(AppConfig.getString(R.string.text_success_write), text(screen, R.id.text_sendResult));
        // The length 10 matches the ten characters of Hello RFID.
        enter(screen, R.id.edit_length, "10");
        run(screen, R.id.btn_readTag);
        assertEquals("Text: Hello RFID", text(screen, R.id.text_readContent));

        ((RadioGroup) screen.findViewById(R.id.radio_group)).check(R.id.radio_EPC);
        // Offset 2 in the EPC bank lands on the first word that epc() returns, as the assertion
        // below shows.
        enter(screen, R.id.edit_offset, "2");
        enter(screen, R.id.text_data, "EPC");
        run(screen, R.id.btn_writeTag);
        enter(screen, R.id.edit_length, "3");
        run(screen, R.id.btn_readTag);
        assertEquals("Text: EPC", text(screen, R.id.text_readContent));
        // Each character takes one 16-bit word, so E, P and C become 0045 0050 0043 in the first
        // six bytes.
        assertArrayEquals(HexUtils.parseHex("004500500043"), Arrays.copyOf(higgs3.epc(), 6));
    }

    /** The Read/Write screen for the first tag in the field, as an inventory row opens it. */
    private ReadWriteActivity readWrite(UhfTag... field) {
        connect(field);
        // The extra carries the first tag's EPC in grouped hex, the way an inventory row passes
        // it.
        return rig.open(ReadWriteActivity.class, new Intent(rig.app, ReadWriteActivity.class)
                .putExtra("epc", HexUtils.toHexGrouped(field[0].epc())));
    }

    /** Taps a bottom tab of MainActivity and returns its page. */
    static View page(MainActivity main, String flag) {
        // Any flag other than identify or encode opens the read/write tab.
        int tab = flag.equals(AppConfig.identifyFlag) ? R.id.bottom_identify
                : flag.equals(AppConfig.encodeFlag) ? R.id.bottom_encode : R.id.bottom_readwrite;
        main.findViewById(tab).performClick();
        idle();
        // The page is found by the flag, which doubles as the fragment's tag.
        return main.getSupportFragmentManager().findFragmentByTag(flag).getView();
    }

    private static void identify(View page) {
        run(page, R.id.btn_identify);
    }
}
