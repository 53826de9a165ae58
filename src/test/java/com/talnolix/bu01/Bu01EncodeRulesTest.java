/*
 * Checks the input rules behind the encode jobs from the encode tab of the main screen. The serial
 * cases fill the 12-byte set-up screen: six groups of four hex digits, a radix, a step, a digit
 * position and a quantity. They then open the serial screen and read back the generated EPC rows.
 * The refusal cases expect a specific toast and no screen started. The text case writes characters
 * to the USER bank of a plain tag and reads them back, trying each read-field check on the way.
 */
package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.PLAIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.enter;
import static testing.Screens.row;
import static testing.Screens.text;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnolix.bu01.activity.BUEncodeTextActivity;
import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.bu01.activity.BUSetEpcActivity;
import com.talnolix.bu01.activity.BUWriteEpcSerialActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.bu01.Bu01Tag;

/** The rules the encode jobs rest on: EPC serial generation, the group checks, text to words. */
@RunWith(RobolectricTestRunner.class)
public class Bu01EncodeRulesTest {
    private final Bu01Rig rig = new Bu01Rig();
    /**
     * Set in setUp from rig.encodeTab. Each set-up helper call opens a new set-up screen from it.
     */
    private BUMainActivity main;

    @Before
    public void setUp() {
        main = rig.encodeTab();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void serialEpcsStepOneDigitAndCarryAcrossGroups() {
        // Position counts hex digits from the left, 1 to 24. Adding 1 at digit 16, the last of the
        // second group, turns FFFFFFFF into 00000000 and carries into the first group.
        assertArrayEquals(new String[] { "00000000 FFFFFFFF 00000001 ", "00000001 00000000 00000001 " },
                serial(0, "1", "16", "2", "0000", "0000", "FFFF", "FFFF", "0000", "0001"));
        // A step of F at the last digit adds 15: 0F + 0F = 1E. The first row is always the start
        // value itself.
        assertArrayEquals(new String[] { "00000000 00000000 0000000F ", "00000000 00000000 0000001E " },
                serial(0, "F", "24", "2", "0000", "0000", "0000", "0000", "0000", "000F"));
        assertArrayEquals("a carry out of the first digit wraps",
                new String[] { "FFFFFFFF FFFFFFFF FFFFFFFF ", "00000000 00000000 00000000 " },
                serial(0, "1", "24", "2", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF", "FFFF"));
        // In decimal mode the digits count in base ten, so 0099 steps to 0100.
        assertArrayEquals("decimal", new String[] { "00000000 00000000 00000099 ", "00000000 00000000 00000100 " },
                serial(1, "1", "24", "2", "0000", "0000", "0000", "0000", "0000", "0099"));
    }

    @Test
    public void setUpRefusesGroupsPositionsAndQuantitiesOutOfRule() {
        // Refused: a non-hex character, a three-digit group, hex letters in decimal mode,
        // positions outside 1 to 24, and a quantity of 0.
        refused(0, "24", "1", R.string.toast_error_initialEPC, "12|4");
        refused(0, "24", "1", R.string.toast_error_initialEPC, "12G4");
        refused(0, "24", "1", R.string.toast_error_initialEPC, "123");
        refused(1, "24", "1", R.string.toast_error_initialEPC, "00AB");
        refused(0, "25", "1", R.string.toast_error_outBeginIndex, "0000");
        refused(0, "0", "1", R.string.toast_error_outBeginIndex, "0000");
        refused(0, "24", "0", R.string.toast_error_quantity, "0000");
    }

    @Test
    public void textIsOneUtf16WordPerCharacter() {
        Bu01Tag tag = rig.inRange(PLAIN).get(0);
        main.findViewById(R.id.btn_encodeText).performClick();
        BUEncodeTextActivity screen = rig.next(main, BUEncodeTextActivity.class);
        TextView result = screen.findViewById(R.id.text_sendResult);

        // Each character becomes one UTF-16 word in USER, from word 0: 'A' 0x0041, 'é' 0x00E9, '€'
        // 0x20AC.
        enter(screen, R.id.text_data, "Aé€");
        screen.findViewById(R.id.btn_writeTag).performClick();
        await(() -> result.length() > 0);
        assertEquals(0x0041, tag.word(Bu01Tag.USER, 0));
        assertEquals(0x00E9, tag.word(Bu01Tag.USER, 1));
        assertEquals(0x20AC, tag.word(Bu01Tag.USER, 2));

        EditText length = screen.findViewById(R.id.edit_length);
        // The screen itself refuses a non-decimal length, an access password with a non-hex
        // character, and offset 10000, all by toast without a read.
        length.setText("A");
        screen.findViewById(R.id.btn_readTag).performClick();
        assertEquals("the length is decimal", text(R.string.toast_error_length), ShadowToast.getTextOfLatestToast());
        length.setText("4");
        enter(screen, R.id.edit_password, "0000000|");
        screen.findViewById(R.id.btn_readTag).performClick();
        assertEquals(text(R.string.toast_error_accPwd), ShadowToast.getTextOfLatestToast());
        enter(screen, R.id.edit_password, "00000000");
        // Offset 8000 passes the screen's check and reaches the reader, which answers -204 in the
        // result line.
        enter(screen, R.id.edit_offset, "8000");
        screen.findViewById(R.id.btn_readTag).performClick();
        await(() -> result.length() > 0);
        assertEquals("a word address past the bank is the reader's to refuse", "Read failed: -204", text(screen, R.id.text_sendResult));
        enter(screen, R.id.edit_offset, "10000");
        screen.findViewById(R.id.btn_readTag).performClick();
        assertEquals(text(R.string.toast_error_offset), ShadowToast.getTextOfLatestToast());
        enter(screen, R.id.edit_offset, "0");
        // Reading four words from offset 0 covers the three written characters plus one empty
        // word, shown as '?'.
        screen.findViewById(R.id.btn_readTag).performClick();
        await(() -> ((TextView) screen.findViewById(R.id.text_readContent)).length() > 0);
        assertEquals("an empty word reads as ?", "Text: Aé€?", text(screen, R.id.text_readContent));
    }

    /** The 12-byte set-up with these six groups, radix (0 hex, 1 decimal), increment, position and quantity; returns the serial rows. */
    private String[] serial(int radix, String step, String position, String quantity, String... groups) {
        // Rows are read through each row view's encode_epc text, in adapter order.
        BUSetEpcActivity setup = setUp12(radix, step, position, quantity, groups);
        setup.findViewById(R.id.btn_writeEpc_serial).performClick();
        RecyclerView list = rig.next(setup, BUWriteEpcSerialActivity.class).findViewById(R.id.list_encodeEpc);
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = text(row(list, i), R.id.encode_epc);
        }
        return rows;
    }

    /** The set-up refuses these inputs (first group given, the others 0000) with the toast and opens nothing. */
    private void refused(int radix, String position, String quantity, int toast, String firstGroup) {
        BUSetEpcActivity setup = setUp12(radix, "1", position, quantity, firstGroup, "0000", "0000", "0000", "0000", "0000");
        setup.findViewById(R.id.btn_writeEpc_serial).performClick();
        // The message carries the inputs, so a failing assertion names the case.
        assertEquals(firstGroup + " " + position + " " + quantity, text(toast), ShadowToast.getTextOfLatestToast());
        // A refused set-up must not start the serial screen.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    private BUSetEpcActivity setUp12(int radix, String step, String position, String quantity, String... groups) {
        main.findViewById(R.id.btn_12epc).performClick();
        BUSetEpcActivity setup = rig.next(main, BUSetEpcActivity.class);
        // The field ids are used as the layout names them. Groups fill them in the order given.
        int[] ids = { R.id.edit_epcFirst, R.id.edit_epcSecond, R.id.edit_epcThird, R.id.edit_epcFifth, R.id.edit_epcSixth,
                R.id.edit_epcSeventh };
        for (int i = 0; i < ids.length; i++) {
            enter(setup, ids[i], groups[i]);
        }
        ((Spinner) setup.findViewById(R.id.edit_epc_mode)).setSelection(radix);
        Spinner steps = setup.findViewById(R.id.edit_epc_growValue);
        // The step spinner lists steps from 1 upward, so its index is the hex step minus 1 (F
        // selects index 14).
        steps.setSelection(Integer.parseInt(step, 16) - 1);
        Bu01Rig.idleFor(10);
        enter(setup, R.id.edit_epc_beginPosition, position);
        enter(setup, R.id.edit_epc_number, quantity);
        return setup;
    }
}
