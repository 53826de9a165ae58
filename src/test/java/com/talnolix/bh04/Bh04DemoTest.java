/*
 * Drives the Demonstrate page's three demonstration screens against the Bh04Reader's cards,
 * checking both what each screen logs or lists and what ends up stored on the card. Each test
 * opens a screen with rig.demo, places a card, fills fields through enter and taps buttons.
 * rig.logAfter waits until the operation has switched the field off and returns the whole message
 * box text. The rig is closed after every test, so screens and the static flags on BleMainActivity
 * do not carry into the next one.
 */
package com.talnolix.bh04;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.await;
import static testing.Screens.enter;
import static testing.Screens.icon;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;

import app.util.HexUtils;

import com.evdazo.bleNfc.hex.HexUtil;
import com.talnolix.bh04.easyhf.CpuTagActivity;
import com.talnolix.bh04.easyhf.EM4423TTagActivity;
import com.talnolix.bh04.easyhf.Ntag213TagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The demonstrations opened from the Demonstrate page, with the stand-in reader's cards. */
@RunWith(RobolectricTestRunner.class)
public class Bh04DemoTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * reader, cards and screens.
     */
    private final Bh04Rig rig = new Bh04Rig();

    /**
     * Runs after every test, even a failing one, so the screens a test opened are destroyed before
     * the next rig is built.
     */
    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void ntag213PageIsWrittenAndReadAndAnotherCardIsRefused() {
        View screen = ntag213();
        rig.reader.placeCard(rig.reader.ntag213);
        // The address is typed as "6" but the log shows "06", so the screen prints the page as two
        // hex digits; the bytes land in page 6.
        enter(screen, R.id.edit_address, "6");
        enter(screen, R.id.edit_data, "CAFEBABE");
        // Comparing the whole log shows the box is cleared before each operation: it holds only
        // the write line and the success line, each ending in \r\n.
        assertEquals(String.format(text(R.string.text_ble_213_writeData), "06", "CAFEBABE") + "\r\n"
                + text(R.string.text_ble_213_writeDataSuccess) + "\r\n", rig.logAfter(screen, R.id.btn_writeData));
        assertArrayEquals(HexUtils.parseHex("CAFEBABE"), rig.reader.ntag213.page(6));
        assertEquals(String.format(text(R.string.text_ble_213_readBlockData), "06") + "\r\n"
                + text(R.string.text_ble_213_return) + "CAFEBABE\r\n", rig.logAfter(screen, R.id.btn_readData));
        // The UID field is filled from the card the operation touched.
        assertEquals(rig.reader.ntag213.uidHex(), text(screen, R.id.text_uid));

        // With a card of another kind on the reader, the read logs only the refusal text, with no
        // read line before it and no line ending.
        rig.reader.placeCard(rig.reader.em4423t);
        assertEquals(text(R.string.text_ble_213_non213), rig.logAfter(screen, R.id.btn_readData));
    }

    @Test
    public void ntag213ProtectionIsSetAndThePasswordVerified() {
        View screen = ntag213();
        rig.reader.placeCard(rig.reader.ntag213);
        // The address is hex: "10" is page 0x10, where the verified write below lands.
        enter(screen, R.id.edit_address, "10");
        enter(screen, R.id.edit_password, "1A2B3C4D");
        ((RadioGroup) screen.findViewById(R.id.radios)).check(R.id.readwriteProtect);
        // endsWith is used because the log also holds the lines written before the success line.
        assertTrue(rig.logAfter(screen, R.id.btn_writePwd).endsWith(text(R.string.text_ble_213_encryptSuccess) + "\r\n"));
        assertArrayEquals(HexUtils.parseHex("0400001080000000"), concat(rig.reader.ntag213.page(0x29), rig.reader.ntag213.page(0x2A)));

        // With the right password the verify writes the data and the log echoes it back after the
        // return text.
        enter(screen, R.id.edit_data, "00C0FFEE");
        assertTrue(rig.logAfter(screen, R.id.btn_pwdVerify).endsWith(text(R.string.text_ble_213_return) + "00C0FFEE\r\n"));
        enter(screen, R.id.edit_password, "FFFFFFFF");
        // A wrong password logs the failure, and page 0x10 still holds 00C0FFEE, so the failed
        // verify wrote nothing over it.
        assertTrue(rig.logAfter(screen, R.id.btn_pwdVerify).endsWith(text(R.string.text_ble_213_verifyFail) + "\r\n"));
        assertArrayEquals(HexUtils.parseHex("00C0FFEE"), rig.reader.ntag213.page(0x10));
    }

    @Test
    public void ntag213PasswordProtectionAndStartPageAreChanged() {
        View screen = ntag213();
        rig.reader.placeCard(rig.reader.ntag213);
        enter(screen, R.id.edit_address, "20");
        // The change succeeds with FFFFFFFF as the old password. Every later step authenticates
        // with the new one, CAFE0001, so they depend on this change succeeding.
        enter(screen, R.id.edit_password, "FFFFFFFF");
        enter(screen, R.id.edit_newPassword, "CAFE0001");
        assertTrue(rig.logAfter(screen, R.id.btn_changePassword).endsWith(text(R.string.text_ble_213_writeNewPwdSuccess) + "\r\n"));

        enter(screen, R.id.edit_password, "CAFE0001");
        ((RadioGroup) screen.findViewById(R.id.radios)).check(R.id.readwriteProtect);
        assertTrue(rig.logAfter(screen, R.id.btn_changeEncryption).endsWith(text(R.string.text_ble_213_writeNewProSuccess) + "\r\n"));
        // After the protection change, page 0x2A holds 80000000, the same value as the second half
        // of the run set in the protection test.
        assertArrayEquals(HexUtils.parseHex("80000000"), rig.reader.ntag213.page(0x2A));

        // contains is used because the request line and the success line sit among other log
        // lines. The start page "20" then appears as the last byte of page 0x29, 04000020.
        assertTrue(rig.logAfter(screen, R.id.btn_changeAddress).contains(String.format(text(R.string.text_ble_213_writeNewAddr), "20")
                + "\r\n" + text(R.string.text_ble_213_writeNewAddrSuccess)));
        assertArrayEquals(HexUtils.parseHex("04000020"), rig.reader.ntag213.page(0x29));
    }

    @Test
    public void ntag213SignatureIsReadAndHelpShown() {
        View screen = ntag213();
        rig.reader.placeCard(rig.reader.ntag213);
        // The signature is logged as hex after the return text, matching the card's own signature
        // bytes.
        assertEquals(text(R.string.text_ble_213_readSig) + "\r\n" + text(R.string.text_ble_213_return)
                + HexUtil.bytesToHex(rig.reader.ntag213.signature()) + "\r\n", rig.logAfter(screen, R.id.btn_readSig));

        // The help button opens a list dialog; only its first entry is checked.
        screen.findViewById(R.id.btn_help).performClick();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(text(R.string.help_ntag213_first), help.getListView().getAdapter().getItem(0));
    }

    @Test
    public void bankCardRecordsAreEachShownAsALine() {
        View screen = rig.demo(R.id.btn_cpuCardDemo, CpuTagActivity.class);
        rig.reader.placeCard(rig.reader.bankCard);
        // The screen is not driven through logAfter here. The wait instead ends once all three
        // records have reached the log.
        screen.findViewById(R.id.btn_readFinancialRecord).performClick();
        String records = "2024-03-18 12:30:05  25.80 (0156)  Coffee House\r\n"
                + "2024-03-17 08:15:42  3.00 (0156)  Metro Line 2\r\n"
                + "2024-03-15 19:02:11  128.50 (0156)  Supermarket\r\n";
        await(() -> text(screen, R.id.edit_msg).endsWith(records));
        // The full log is two header lines and then one line per record: a time, an amount, a
        // parenthesised code and a place, separated by two spaces.
        assertEquals(text(R.string.text_ble_cpu_debitCard) + "\r\n" + text(R.string.text_ble_cpu_sendAPDU) + "\r\n"
                + records, text(screen, R.id.edit_msg));
        assertEquals(rig.reader.bankCard.uidHex(), text(screen, R.id.text_uid));
    }

    @Test
    public void em4423tTamperIsJudgedFromItsPageAnotherCardListedAndTheListCleared() {
        View screen = rig.demo(R.id.btn_tamperDetectionDemo, EM4423TTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);
        View monitor = screen.findViewById(R.id.btn_inventory_monitor);
        rig.reader.placeCard(rig.reader.em4423t);
        monitor.performClick();
        // Right after the tap the button reads as starting. It returns to the start text when the
        // pass ends, which is what each await below waits for.
        assertEquals(text(R.string.btn_uhf_identify_starting), text(screen, R.id.btn_inventory_monitor));
        await(() -> text(screen, R.id.btn_inventory_monitor).equals(text(R.string.btn_uhf_identify_start)));
        // Opening the tamper makes the second pass of the same card add a new row rather than
        // update the first. Row 0 keeps the check icon from the closed pass, and row 1 gets the
        // wrong icon.
        rig.reader.em4423t.setTamperOpen(true);
        monitor.performClick();
        await(() -> text(screen, R.id.btn_inventory_monitor).equals(text(R.string.btn_uhf_identify_start)));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(R.mipmap.check_blue, icon(row(list, 0), R.id.inventory_state));
        assertEquals(R.mipmap.wrong_red, icon(row(list, 1), R.id.inventory_state));
        assertEquals(rig.reader.em4423t.uidHex(), text(row(list, 1), R.id.inventory_epc));
        // A card of another kind is appended as row 2 and listed by its own UID.
        rig.reader.placeCard(rig.reader.ntag213);
        monitor.performClick();
        await(() -> text(screen, R.id.btn_inventory_monitor).equals(text(R.string.btn_uhf_identify_start)));
        assertEquals(rig.reader.ntag213.uidHex(), text(row(list, 2), R.id.inventory_epc));

        // Clear empties the list at once and hides its own button.
        screen.findViewById(R.id.btn_inventory_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_inventory_clear).getVisibility());
    }

    /**
     * Opens the NTAG213 demonstration; rig.demo also fails the test if another screen is started.
     */
    private View ntag213() {
        return rig.demo(R.id.btn_ntag213Demo, Ntag213TagActivity.class);
    }

    /**
     * Joins the two arrays in order, so two four-byte pages compare as one eight-byte value. The
     * lengths come from the arrays themselves.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
