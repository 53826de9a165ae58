/*
 * Runs the BU01 tag jobs end to end through the app's screens against a Bu01Reader whose tags in
 * range each test sets with inRange. Each test reaches its screen through Bu01Rig, taps a button,
 * and waits until the button is enabled again or a result text fills. It then checks both the
 * screen and the tag's memory, EPC or lock state. The helpers at the end supply the shared steps.
 * readWrite inventories one tag and opens the read/write screen for it, page selects a tab's page,
 * click waits for a job to finish, and fill types values into several fields.
 */
package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.PLAIN;
import static com.talnolix.bu01.Bu01Rig.PLAIN16;
import static com.talnolix.bu01.Bu01Rig.fresh;
import static com.talnolix.bu01.Bu01Rig.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.awaitLive;
import static testing.Screens.enter;
import static testing.Screens.highlighted;
import static testing.Screens.icon;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talnolix.bu01.activity.BUEncodeTextActivity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUReadWriteActivity;
import com.talnolix.bu01.activity.BUSetEpcActivity;
import com.talnolix.bu01.activity.BUWriteEpcSerialActivity;
import com.talnolix.bu01.activity.BUWriteEpcSingleActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import app.inventory.EncodeAdapter;
import app.util.HexUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.bu01.Bu01Tag;

/** The BU01 tag jobs (identify, encode, inventory, read/write/lock/kill) through the screens with the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class Bu01TagJobsTest {
    /**
     * One rig per test instance, so tag memory changed by one test is gone in the next.
     */
    private final Bu01Rig rig = new Bu01Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void identifyListsEachTagOnceWithItsChipAndHighlightsTheCurrentOne() {
        // PLAIN comes first, so the first identify adds its row. Moving PLAIN16 to the front makes
        // it the tag the next two runs see. Those runs must add only its row, leaving two rows in
        // first-seen order, with the highlight on the tag identified last.
        List<Bu01Tag> tags = rig.inRange(PLAIN, PLAIN16);
        BUMainActivity main = rig.connect();
        RecyclerView list = main.findViewById(R.id.list_tid);

        identify(main);
        tags.add(0, tags.remove(1));
        identify(main);
        identify(main);

        assertEquals(2, list.getAdapter().getItemCount());
        // boundRow is used because these rows are taller than the screen, so row 1 might not be
        // laid out.
        View first = boundRow(list, 0);
        assertEquals("E2801105  20007A4B  1C3D0E0F", text(first, R.id.chip_tid));
        assertEquals("Monza 4QT", text(first, R.id.chip_type));
        assertEquals("Impinj", text(first, R.id.chip_manufacturer));
        assertEquals("Higgs-3", text(boundRow(list, 1), R.id.chip_type));
        assertFalse(highlighted(first.findViewById(R.id.tid_layout)));
        assertTrue(highlighted(boundRow(list, 1).findViewById(R.id.tid_layout)));

        // Clear empties the list and hides its own button. One more identify adds a single row
        // again.
        main.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.btn_clear).getVisibility());
        identify(main);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void identifyWithNoTagInTheFieldSaysSo() {
        // With no arguments the reader has no tags, so identify must end with the no-tag toast and
        // an empty list.
        rig.inRange();
        BUMainActivity main = rig.connect();
        identify(main);
        assertEquals(text(R.string.toast_error_notag), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.list_tid)).getAdapter().getItemCount());
    }

    @Test
    public void encodeTabReadsTheEpc() {
        BUMainActivity main = rig.encodeTab();
        Button read = main.findViewById(R.id.btn_readEPC);
        read.performClick();
        await(read::isEnabled);
        // The EPC is shown in groups of 8 hex digits, each followed by a space. 24 digits make 12
        // bytes.
        assertEquals("300833B2 DDD90140 00000001 ", text(main, R.id.text_epc));
        assertEquals("12 bytes", text(main, R.id.text_epcLength));

        // At battery 5 the read fails, and the screen shows the code -205 taken from the reply.
        rig.reader.setBattery(5);
        read.performClick();
        await(read::isEnabled);
        assertEquals("Could not read the EPC: -205", text(main, R.id.text_epc));
    }

    @Test
    public void serialListWritesItsRowsToATagOfTheRightLength() {
        List<Bu01Tag> tags = rig.inRange(PLAIN);
        BUMainActivity main = rig.encodeTab();
        // The serial setup's last filled group starts at 0009 and the count is 40. Rows count up
        // by one, so row 1 ends in 000A and row 2 in 000B.
        main.findViewById(R.id.btn_12epc).performClick();
        BUSetEpcActivity setup = rig.next(main, BUSetEpcActivity.class);
        fill(setup, new int[] { R.id.edit_epcFirst, R.id.edit_epcSecond, R.id.edit_epcThird, R.id.edit_epcFifth,
                R.id.edit_epcSixth, R.id.edit_epcSeventh, R.id.edit_epc_number }, "E280", "0000", "0000", "0000", "0000", "0009", "40");
        setup.findViewById(R.id.btn_writeEpc_serial).performClick();
        BUWriteEpcSerialActivity serial = rig.next(setup, BUWriteEpcSerialActivity.class);
        RecyclerView list = serial.findViewById(R.id.list_encodeEpc);
        assertEquals("E2800000 00000000 0000000B ", text(row(list, 2), R.id.encode_epc));
        Button read = serial.findViewById(R.id.btn_readEPC);
        read.performClick();
        await(read::isEnabled);
        // The read button's own text shows the EPC it last read, under its label.
        assertEquals("Read EPC\n300833B2 DDD90140 00000001 ", read.getText().toString());

        // frames only as the clock moves: a row's spinning icon would otherwise run the clock
        // past the reader's reply timeout before the reply is in
        ShadowChoreographer.setPaused(true);
        // Tapping row 1 writes its value to the tag in range.
        row(list, 1).findViewById(R.id.encode_epc).performClick();
        // scrolled away while the tag is written: the row's holder goes to another row
        list.scrollToPosition(39);
        // Checked through the adapter rather than a view, because after the scroll row 1's holder
        // shows another position.
        awaitLive(() -> ((EncodeAdapter) list.getAdapter()).getStatusIcon(1) == R.mipmap.check_blue);
        // Row 1's value, ending in 000A, is now the tag's EPC.
        assertEquals("E2800000000000000000000A", HexUtils.toHex(tags.get(0).getEpc()));
        list.scrollToPosition(0);
        // Scrolling back must rebind row 1 with the recorded check icon, so the status is kept per
        // position, not per holder.
        await(() -> icon(row(list, 1), R.id.encode_result) == R.mipmap.check_blue);

        // A 16-byte tag placed first is the one the write meets, so writing the 12-byte row 2 is
        // refused. The expected result is the red question icon, the not-equal toast and the tag's
        // EPC unchanged.
        Bu01Tag longer = fresh(PLAIN16);
        tags.add(0, longer);
        row(list, 2).findViewById(R.id.encode_epc).performClick();
        awaitLive(() -> icon(row(list, 2), R.id.encode_result) == R.mipmap.question_red);
        assertEquals(text(R.string.toast_error_epcEncode_notEqual), ShadowToast.getTextOfLatestToast());
        assertEquals("30142A5B000000000000000000000002", HexUtils.toHex(longer.getEpc()));

        // The row's enter button opens the single-write screen filled with that row's value, so
        // its seventh field shows 000B.
        row(list, 2).findViewById(R.id.encode_enter).performClick();
        BUWriteEpcSingleActivity single = rig.next(serial, BUWriteEpcSingleActivity.class);
        assertEquals("000B", text(single, R.id.edit_epcSeventh));
    }

    @Test
    public void singleScreenWritesReadsAndLocksTheEpc() {
        Bu01Tag tag = rig.inRange(PLAIN16).get(0);
        BUMainActivity main = rig.encodeTab();
        main.findViewById(R.id.btn_16epc).performClick();
        BUSetEpcActivity setup = rig.next(main, BUSetEpcActivity.class);
        setup.findViewById(R.id.btn_writeEpc_single).performClick();
        BUWriteEpcSingleActivity single = rig.next(setup, BUWriteEpcSingleActivity.class);

        // The length text fills last, so waiting on it means both result views are set.
        single.findViewById(R.id.btn_readEpc_single).performClick();
        await(() -> text(single, R.id.text_readEpcLength).length() > 0);
        assertEquals("30142A5B 00000000 00000000 00000002 ", text(single, R.id.text_readEpcResult));
        assertEquals("16 bytes", text(single, R.id.text_readEpcLength));

        // Eight 4-digit fields make the 16-byte EPC. The write changes only the last word, to
        // 00FF.
        fill(single, new int[] { R.id.edit_epcFirst, R.id.edit_epcSecond, R.id.edit_epcThird, R.id.edit_epcForth,
                R.id.edit_epcFifth, R.id.edit_epcSixth, R.id.edit_epcSeventh, R.id.edit_epcEighth },
                "3014", "2A5B", "0000", "0000", "0000", "0000", "0000", "00FF");
        single.findViewById(R.id.btn_writeEpc_single).performClick();
        await(() -> text(single, R.id.text_writeEpcResult).length() > 0);
        assertEquals(text(R.string.text_success_writeEPC), text(single, R.id.text_writeEpcResult));
        assertEquals("30142A5B0000000000000000000000FF", HexUtils.toHex(tag.getEpc()));

        // With a 12-byte tag first in range, the 16-byte write is refused with a length message
        // instead of being sent as written.
        rig.reader.tags().add(0, fresh(PLAIN));
        single.findViewById(R.id.btn_writeEpc_single).performClick();
        await(() -> text(single, R.id.text_writeEpcResult).length() > 0);
        assertEquals("The tag's EPC is not 16 bytes long", text(single, R.id.text_writeEpcResult));

        // Locking with password 1234ABCD must also store it in reserved words 2 and 3 of the
        // 16-byte tag, high half first. The EPC area's lock state must then read 2.
        enter(single, R.id.edit_password, "1234ABCD");
        single.findViewById(R.id.btn_lockEpc_single).performClick();
        await(() -> text(single, R.id.text_lockEpcResult).length() > 0);
        assertEquals(text(R.string.text_success_operate), text(single, R.id.text_lockEpcResult));
        assertEquals(0x1234, tag.word(Bu01Tag.RESERVED, 2));
        assertEquals(0xABCD, tag.word(Bu01Tag.RESERVED, 3));
        assertEquals(2, tag.getLock(Bu01Tag.AREA_EPC));
    }

    @Test
    public void encodeTextWritesAndReadsBackInUserAndEpcBanks() {
        Bu01Tag tag = rig.inRange(PLAIN).get(0);
        BUMainActivity main = rig.encodeTab();
        main.findViewById(R.id.btn_encodeText).performClick();
        BUEncodeTextActivity screen = rig.next(main, BUEncodeTextActivity.class);

        // Hello with length 5 goes to the default bank, the user bank. Its first word is 0x0048,
        // the letter H in a word of its own, so each character takes one 16-bit word.
        fill(screen, new int[] { R.id.text_data, R.id.edit_length }, "Hello", "5");
        assertEquals("Hello", writeThenRead(screen));
        assertEquals(0x0048, tag.word(Bu01Tag.USER, 0));
        // The screen reports the sent length in characters, not bytes or words.
        assertEquals("5 characters", text(screen, R.id.text_sendLength));

        ((RadioGroup) screen.findViewById(R.id.radio_group)).check(R.id.radio_EPC);
        // In Gen2 EPC memory, word 2 is the first EPC word after CRC and PC. So at offset 2, H and
        // i replace the first two EPC words, and 300833B2 becomes 00480069.
        fill(screen, new int[] { R.id.edit_offset, R.id.text_data, R.id.edit_length }, "2", "Hi", "2");
        assertEquals("Hi", writeThenRead(screen));
        assertEquals("00480069DDD9014000000001", HexUtils.toHex(tag.getEpc()));

        // This screen has no page view, so the help button is looked up from the activity's
        // content view.
        helpOpens(screen.findViewById(android.R.id.content));
    }

    @Test
    public void inventoryMergesRowsByEpcUntilStoppedAndClears() {
        rig.inRange(PLAIN, PLAIN16);
        View tab = rig.readWriteTab();
        Button start = tab.findViewById(R.id.btn_inventory);
        RecyclerView list = tab.findViewById(R.id.list_inventoryOfReadWrite);

        start.performClick();
        // Besides two rows, the wait asks for row 0 to have been counted at least three times, so
        // several inventory rounds have run and merged by EPC.
        awaitLive(() -> list.getAdapter().getItemCount() == 2 && Integer.parseInt(text(row(list, 0), R.id.inventory_count)) >= 3);
        View first = row(list, 0);
        // The observer fires on the next full refresh and removes itself so it runs once. It posts
        // the tap to run after the refresh, and tapped records performClick's result.
        boolean[] tapped = { false };
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // the tap comes after a round's refresh, before the list is laid out again
                list.getAdapter().unregisterAdapterDataObserver(this);
                new Handler(Looper.getMainLooper()).post(() -> tapped[0] = first.performClick());
            }
        });
        awaitLive(() -> tapped[0]);
        assertNull("a tap while a round refreshes the list opens nothing", shadowOf((Activity) tab.getContext()).getNextStartedActivity());
        // A second tap stops the inventory, and the button text goes back to the start label.
        start.performClick();
        assertEquals(text(R.string.btn_uhf_inventory_start), start.getText().toString());
        assertEquals("300833B2  DDD90140  00000001", text(row(list, 0), R.id.inventory_epc));
        // Each row keeps its own tag's RSSI, one decimal place.
        assertEquals("-38.2", text(row(list, 0), R.id.inventory_rssi));
        assertEquals("-42.5", text(row(list, 1), R.id.inventory_rssi));
        // The count is read after the reader has answered everything sent. After 500 ms more and
        // another settle it must not have changed, which shows that no round ran after stop.
        rig.settle();
        String count = text(row(list, 0), R.id.inventory_count);
        idleFor(500);
        rig.settle();
        assertEquals("stopped", count, text(row(list, 0), R.id.inventory_count));

        // Clear empties the merged rows.
        tab.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void inventoryOnLowPowerShowsTheAlert() {
        View tab = rig.readWriteTab();
        // The low battery is set after connecting. The inventory must then show the low-power
        // alert and leave the button on its start label.
        rig.reader.setBattery(5);
        tab.findViewById(R.id.btn_inventory).performClick();
        awaitLive(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(text(R.string.alert_low_power), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(text(R.string.btn_uhf_inventory_start), text(tab, R.id.btn_inventory));
    }

    @Test
    public void readTabReadsABankOfTheTappedRow() {
        BUReadWriteActivity rw = readWrite();
        View read = page(rw, 0);
        // The read page shows the tapped row's EPC in spaced groups.
        assertEquals("300833B2  DDD90140  00000001", text(read, R.id.text_epc));

        ((RadioGroup) read.findViewById(R.id.radio_group)).check(R.id.radio_TID);
        click(read, R.id.btn_readTag);
        assertEquals("E2 80 11 05 20 00 7A 4B", text(read, R.id.text_receive));
        assertEquals("Received 8 bytes", text(read, R.id.text_receiveResult));

        // Length 40 is refused by the reader, and the screen shows the returned code -204.
        enter(read, R.id.edit_length, "40");
        click(read, R.id.btn_readTag);
        assertEquals("Read failed: -204", text(read, R.id.text_receiveResult));
        // A length that is not a number is caught on the screen with the length toast.
        enter(read, R.id.edit_length, "4|");
        click(read, R.id.btn_readTag);
        assertEquals(text(R.string.toast_error_length), ShadowToast.getTextOfLatestToast());

        helpOpens(read);
    }

    @Test
    public void writeTabWritesAndAnEpcWriteUpdatesTheEpcShown() {
        BUReadWriteActivity rw = readWrite();
        View write = page(rw, 1);
        // Offset 6 in the EPC bank is the fifth EPC word, since the EPC starts at word 2. Length 2
        // therefore replaces 0000 0001 with ABCD 1234, the last two words of the 12-byte EPC.
        fill(write, new int[] { R.id.edit_offset, R.id.edit_length, R.id.text_send }, "6", "2", "ABCD 1234");
        click(write, R.id.btn_writeTag);
        assertEquals(text(R.string.text_success_write), text(write, R.id.text_sendResult));
        assertEquals("300833B2DDD90140ABCD1234", HexUtils.toHex(rig.reader.tags().get(0).getEpc()));
        assertEquals("300833B2  DDD90140  ABCD1234", text(write, R.id.text_epc));
        // The lock page, tab index 2, must show the new EPC too, so an EPC write updates every
        // page.
        assertEquals("300833B2  DDD90140  ABCD1234", text(page(rw, 2), R.id.text_epc));

        // Length 2 calls for 8 hex digits and ABCD has 4, so the data-length toast appears.
        enter(write, R.id.text_send, "ABCD");
        write.findViewById(R.id.btn_writeTag).performClick();
        assertEquals(text(R.string.toast_error_dataLength), ShadowToast.getTextOfLatestToast());
        helpOpens(write);
    }

    @Test
    public void lockTabLocksWithTheAccessPassword() {
        BUReadWriteActivity rw = readWrite();
        // No password is entered, and the tag's access password is still unset, so locking the
        // user area must succeed with lock state 1.
        Bu01Tag tag = rig.reader.tags().get(0);
        View lock = page(rw, 2);
        ((RadioGroup) lock.findViewById(R.id.radio_group)).check(R.id.radio_USER);
        ((RadioGroup) lock.findViewById(R.id.radio_group2)).check(R.id.radio_LOCK);
        click(lock, R.id.btn_lockTag);
        assertEquals(text(R.string.text_success_operate), text(lock, R.id.text_lockResult));
        assertEquals(1, tag.getLock(Bu01Tag.AREA_USER));

        // Setting reserved word 3 to 0x0001 gives the tag access password 00000001. The unlock
        // without a password then fails with -204, and the entered password 1 unlocks.
        tag.word(Bu01Tag.RESERVED, 3, 0x0001);
        ((RadioGroup) lock.findViewById(R.id.radio_group2)).check(R.id.radio_UNLOCK);
        click(lock, R.id.btn_lockTag);
        assertEquals("Operation failed: -204", text(lock, R.id.text_lockResult));
        enter(lock, R.id.edit_password, "1");
        click(lock, R.id.btn_lockTag);
        assertEquals(0, tag.getLock(Bu01Tag.AREA_USER));

        helpOpens(lock);
    }

    @Test
    public void killTabKillsAfterItsConfirmation() {
        BUReadWriteActivity rw = readWrite();
        // word returns the tag, so the calls chain. Reserved words 0 and 1 set the kill password
        // to 12345678.
        Bu01Tag tag = rig.reader.tags().get(0).word(Bu01Tag.RESERVED, 0, 0x1234).word(Bu01Tag.RESERVED, 1, 0x5678);
        View kill = page(rw, 3);
        EditText password = kill.findViewById(R.id.edit_killPassword);

        // Password 1 does not match, so the kill fails with -204.
        password.setText("1");
        confirmKill(kill);
        assertEquals("Kill failed: -204", text(kill, R.id.text_killResult));
        password.setText("12345678");
        // Dismissing the confirmation instead of confirming must leave the tag alive.
        kill.findViewById(R.id.btn_killTag).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse("not before the confirmation", tag.isKilled());
        confirmKill(kill);
        assertEquals(text(R.string.text_success_killTag), text(kill, R.id.text_killResult));
        assertTrue(tag.isKilled());

        helpOpens(kill);
    }

    // ---- the ways in ------------------------------------------------------------------------

    /** Runs the inventory on the read/write tab and taps the first row. */
    private BUReadWriteActivity readWrite() {
        // Puts only PLAIN in range, starts the inventory, waits for its single row, stops with a
        // second tap, then taps the row. next builds the read/write screen from the intent the tap
        // recorded.
        rig.inRange(PLAIN);
        View tab = rig.readWriteTab();
        RecyclerView list = tab.findViewById(R.id.list_inventoryOfReadWrite);
        tab.findViewById(R.id.btn_inventory).performClick();
        awaitLive(() -> list.getAdapter().getItemCount() == 1);
        tab.findViewById(R.id.btn_inventory).performClick();
        row(list, 0).performClick();
        return rig.next((BUMainActivity) tab.getContext(), BUReadWriteActivity.class);
    }

    private static void identify(BUMainActivity main) {
        Button identify = main.findViewById(R.id.btn_identify);
        identify.performClick();
        // The button is disabled while identify runs, so the wait ends when the job is over.
        await(identify::isEnabled);
    }

    /** Selects the tab as a tap on it does and returns its page. */
    private static View page(BUReadWriteActivity rw, int index) {
        ((TabLayout) rw.findViewById(R.id.tabs)).getTabAt(index).select();
        idleFor(10);
        return rw.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + index).getView();
    }

    /** Taps a tag-access button and waits until it is enabled again. */
    private static void click(View page, int button) {
        // The wait relies on the button being enabled again once the tag job answers.
        page.findViewById(button).performClick();
        await(() -> page.findViewById(button).isEnabled());
    }

    /**
     * Taps kill and confirms. idleFor(0) runs what the positive button posted without moving the
     * clock, then the wait lasts until the kill button is enabled again.
     */
    private static void confirmKill(View kill) {
        kill.findViewById(R.id.btn_killTag).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        await(() -> kill.findViewById(R.id.btn_killTag).isEnabled());
    }

    /** Writes the text, then reads it back; returns what the screen shows. */
    private static String writeThenRead(BUEncodeTextActivity screen) {
        // Fails unless the write reports success. It then reads back and strips the Text: prefix
        // from the shown content.
        screen.findViewById(R.id.btn_writeTag).performClick();
        await(() -> text(screen, R.id.text_sendResult).length() > 0);
        assertEquals(text(R.string.text_success_write), text(screen, R.id.text_sendResult));
        screen.findViewById(R.id.btn_readTag).performClick();
        await(() -> text(screen, R.id.text_readContent).length() > 0);
        return text(screen, R.id.text_readContent).replace("Text: ", "");
    }

    /** The job's help: a dialog with its list. */
    private static void helpOpens(View page) {
        // Passes only if the dialog is showing and its list has at least one entry.
        page.findViewById(R.id.btn_help).performClick();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing() && help.getListView().getCount() > 0);
    }

    /** Row position as the list binds it (the rows are taller than the screen). */
    private static View boundRow(RecyclerView list, int position) {
        // Creates and binds a holder of view type 0 outside the list, so a row that is not laid
        // out can still be read. It shows the adapter's data, not what is on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static void fill(Object root, int[] ids, String... values) {
        // Accepts a page view or an activity, which is searched through its decor view. ids and
        // values pair by index, so values needs at least as many entries as ids.
        View view = root instanceof View ? (View) root : ((Activity) root).getWindow().getDecorView();
        for (int i = 0; i < ids.length; i++) {
            enter(view, ids[i], values[i]);
        }
    }
}
