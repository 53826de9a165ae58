/*
 * Checks the input rules that the easyUHF tag jobs rest on: how EPC serials count up, the offset
 * and length each bank sets, which fields are refused, and how a failed select or read is
 * reported. serial fills SetEpcActivity through setEpc, opens the serial list and returns the
 * second row. setEpc spreads the groups over the form's fields, skipping two of them for 12-byte
 * EPCs. refused types one value, taps, and expects a toast with the button left usable. Only the
 * last two tests connect a reader.
 */
package com.talnolix.xiaojingling.easyuhf;

import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.run;
import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.enter;
import static testing.Screens.idle;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.jack.Ru01Reader;

/** The rules the easyUHF tag jobs rest on: EPC serials, bank defaults, refused fields, failed selects. */
@RunWith(RobolectricTestRunner.class)
public class EasyUhfTagRulesTest {
    /**
     * The eight group fields in order; a 12-byte EPC uses six of them.
     */
    private static final int[] GROUPS = { R.id.edit_epcFirst, R.id.edit_epcSecond, R.id.edit_epcThird,
            R.id.edit_epcForth, R.id.edit_epcFifth, R.id.edit_epcSixth, R.id.edit_epcSeventh, R.id.edit_epcEighth };
    private final EasyUhfRig rig = new EasyUhfRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void serialEpcsAddTheIncrementAndCarry() {
        // 00FE plus hex A gives 0108. With begin 24 the count runs up to the 24th digit, the last
        // one, and carries leftward.
        assertEquals("30001111 22223333 44440108 ", serial("12", 0, "A", "24", "3000 1111 2222 3333 4444 00FE"));
        // FFFF FFFF plus one carries across three groups: DDDF becomes DDE0 and the rest roll to
        // zero.
        assertEquals("AAAABBBB CCCCDDE0 00000000 ", serial("12", 0, "1", "24", "AAAA BBBB CCCC DDDF FFFF FFFF"));
        // Decimal mode carries at 9999, so 5555 9999 plus one gives 5556 0000.
        assertEquals("11112222 33334444 55560000 ", serial("12", 1, "1", "24", "1111 2222 3333 4444 5555 9999"));
        // All F plus one wraps to all zero with no error.
        assertEquals("00000000 00000000 00000000 ", serial("12", 0, "1", "24", "FFFF FFFF FFFF FFFF FFFF FFFF"));
        // In a 16-byte EPC, begin 16 makes the 16th digit the last one counted: 000F plus one
        // gives 0010, and the groups after it are unchanged.
        assertEquals("00000000 00000010 00000000 00000000 ",
                serial("16", 0, "1", "16", "0000 0000 0000 000F 0000 0000 0000 0000"));
    }

    @Test
    public void epcSetupRefusesABadField() {
        // Each row holds mode, increment, begin, quantity and groups, and is paired by index with
        // a toast below.
        String[][] cases = { { "0", "1", "24", "1", "30G0 1111 2222 3333 4444 0001" },
                { "1", "1", "24", "1", "3000 1111 2222 33A3 4444 0001" },
                { "0", "1", "x", "1", "3000 1111 2222 3333 4444 0001" },
                { "0", "1", "0", "1", "3000 1111 2222 3333 4444 0001" },
                { "0", "1", "25", "1", "3000 1111 2222 3333 4444 0001" },
                { "0", "1", "24", "0", "3000 1111 2222 3333 4444 0001" },
                { "1", "A", "24", "1", "3000 1111 2222 3333 4444 0001" } };
        // The order is: a non-hex digit, a non-decimal digit in decimal mode, a begin that is not
        // a number, begins 0 and 25 outside 1 to 24, quantity 0, and increment A in decimal mode.
        int[] toasts = { R.string.toast_error_initialEPC, R.string.toast_error_initialEPC,
                R.string.toast_error_beginIndex, R.string.toast_error_outBeginIndex,
                R.string.toast_error_outBeginIndex, R.string.toast_error_quantity, R.string.toast_error_incrementDec };
        for (int i = 0; i < cases.length; i++) {
            SetEpcActivity setEpc = setEpc("12", Integer.parseInt(cases[i][0]), cases[i][1], cases[i][2], cases[i][3],
                    cases[i][4]);
            // A refused form starts no serial screen.
            assertNull(shadowOf(setEpc).getNextStartedActivity());
            assertEquals(AppConfig.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void bankChoiceSetsOffsetAndLength() {
        // No reader is needed; choosing a bank only changes the offset and length fields.
        ReadWriteActivity readWrite = readWrite("E2006807  00000000  00000011");
        for (View page : new View[] { tab(readWrite, 0), tab(readWrite, 1) }) {
            assertBank(page, R.id.radio_USER, "0", "1");
            assertBank(page, R.id.radio_RFU, "2", "2");
            assertBank(page, R.id.radio_EPC, "2", "6");
        }
        // Only the read tab is checked with TID.
        assertBank(tab(readWrite, 0), R.id.radio_TID, "0", "4");

        // A 32-digit EPC makes the default length 8 words instead of 6.
        View read16 = tab(readWrite("30000000  00000000  00000000  00000001"), 0);
        assertEquals("8", text(read16, R.id.edit_length));
        assertBank(read16, R.id.radio_USER, "0", "1");
        assertBank(read16, R.id.radio_EPC, "2", "8");
    }

    @Test
    public void tagScreensRefuseABadField() {
        ReadWriteActivity readWrite = readWrite("E2006807  00000000  00000011");
        View read = tab(readWrite, 0), write = tab(readWrite, 1), lock = tab(readWrite, 2), kill = tab(readWrite, 3);
        refused(read, R.id.edit_offset, "2G", R.id.btn_readTag, R.string.toast_error_offset);
        refused(write, R.id.text_send, "3000 1111", R.id.btn_writeTag, R.string.toast_error_dataLength);
        refused(lock, R.id.edit_password, "pass", R.id.btn_lockTag, R.string.toast_error_lockPwd);
        refused(kill, R.id.edit_killPassword, "", R.id.btn_killTag, R.string.toast_error_killPwd);

        EncodeTextActivity encode = rig.open(EncodeTextActivity.class, new Intent(rig.app, EncodeTextActivity.class));
        View screen = encode.findViewById(android.R.id.content);
        refused(screen, R.id.text_data, "", R.id.btn_writeTag, R.string.toast_error_textNull);
        refused(screen, R.id.edit_length, "1G", R.id.btn_readTag, R.string.toast_error_length);
        // Offset 10000 is refused even though 10000 is all digits.
        refused(screen, R.id.edit_offset, "10000", R.id.btn_readTag, R.string.toast_error_offset);
    }

    @Test
    public void aTagOutOfTheFieldFailsTheSelectOnEveryTagScreen() {
        // The reader's field has no tag with the ...0099 EPC, so every job's select fails.
        rig.connect(new Ru01Reader());
        ReadWriteActivity readWrite = readWrite("E2006807  00000000  00000099");
        // Each tab must show the select-failure text formatted with -204.
        String failed = String.format(AppConfig.getString(R.string.text_uhf_selectTagtFail), -204);
        View read = tab(readWrite, 0), write = tab(readWrite, 1), lock = tab(readWrite, 2), kill = tab(readWrite, 3);
        run(read, R.id.btn_readTag);
        assertEquals(failed, text(read, R.id.text_receiveResult));
        enter(write, R.id.text_send, "300011112222333344445555");
        run(write, R.id.btn_writeTag);
        assertEquals(failed, text(write, R.id.text_sendResult));
        run(lock, R.id.btn_lockTag);
        assertEquals(failed, text(lock, R.id.text_lockResult));
        enter(kill, R.id.edit_killPassword, "11223344");
        kill.findViewById(R.id.btn_killTag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> kill.findViewById(R.id.btn_killTag).isEnabled());
        assertEquals(failed, text(kill, R.id.text_killResult));
    }

    @Test
    public void aReadRefusedWithTheTagsErrorCodeZeroFails() {
        rig.connect(new Ru01Reader() {
            @Override
            protected void answer(byte cmd, byte[] payload) {
                // the tag answers each read with the Gen2 error code 00, "other error"
                super.answer(cmd, cmd == 0x07 ? new byte[] { (byte) 0xFF, 0 } : payload);
            }
        });
        View read = tab(readWrite("E2006807  00000000  00000011"), 0);
        run(read, R.id.btn_readTag);
        // The read reports the read-failure text with -204, not success.
        assertEquals(String.format(AppConfig.getString(R.string.text_fail_readTag), -204), text(read, R.id.text_receiveResult));
    }

    /** The last EPC of a two-row serial list made on the set-up screen. */
    private String serial(String type, int mode, String grow, String begin, String groups) {
        // Quantity 2, so row 1 is the typed EPC plus one increment.
        SetEpcActivity setEpc = setEpc(type, mode, grow, begin, "2", groups);
        WriteEpcSerialActivity serial = rig.next(setEpc, WriteEpcSerialActivity.class);
        return text(row((RecyclerView) serial.findViewById(R.id.list_encodeEpc), 1), R.id.encode_epc);
    }

    /** The set-up screen filled in (mode 0 hex, 1 decimal) after its serial button was tapped. */
    private SetEpcActivity setEpc(String type, int mode, String grow, String begin, String quantity, String groups) {
        SetEpcActivity setEpc = rig.open(SetEpcActivity.class, new Intent(rig.app, SetEpcActivity.class).putExtra("type", type));
        String[] values = groups.split(" ");
        // g is the field index; for type 12 it skips 3 and 7, so the fourth value (i = 3) goes to
        // the fifth field.
        for (int i = 0, g = 0; i < values.length; i++, g++) {
            if (type.equals("12") && (g == 3 || g == 7)) {
                g++;
            }
            enter(setEpc, GROUPS[g], values[i]);
        }
        ((Spinner) setEpc.findViewById(R.id.edit_epc_mode)).setSelection(mode);
        Spinner growValues = setEpc.findViewById(R.id.edit_epc_growValue);
        // Picks the item whose text equals grow; without a match the spinner keeps its selection.
        for (int i = 0; i < growValues.getCount(); i++) {
            if (growValues.getItemAtPosition(i).equals(grow)) {
                growValues.setSelection(i);
            }
        }
        enter(setEpc, R.id.edit_epc_beginPosition, begin);
        enter(setEpc, R.id.edit_epc_number, quantity);
        idle();
        setEpc.findViewById(R.id.btn_writeEpc_serial).performClick();
        return setEpc;
    }

    private ReadWriteActivity readWrite(String epc) {
        return rig.open(ReadWriteActivity.class, new Intent(rig.app, ReadWriteActivity.class).putExtra("epc", epc));
    }

    private static void assertBank(View page, int bank, String offset, String length) {
        ((RadioGroup) page.findViewById(R.id.radio_group)).check(bank);
        // Compared as offset/length, so a failure shows both values.
        assertEquals(offset + "/" + length, text(page, R.id.edit_offset) + "/" + text(page, R.id.edit_length));
    }

    /** Types value into field, taps the button: the toast names the field and the button stays usable. */
    private static void refused(View page, int field, String value, int button, int toast) {
        enter(page, field, value);
        page.findViewById(button).performClick();
        assertEquals(AppConfig.getString(toast), ShadowToast.getTextOfLatestToast());
        // A refused input starts no work, so the button is never disabled.
        assertEquals(true, page.findViewById(button).isEnabled());
    }
}
