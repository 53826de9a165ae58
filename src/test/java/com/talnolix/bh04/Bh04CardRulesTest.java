/*
 * Drives the app's card screens against the rig's simulated reader and checks what they show or
 * log. Each test places a simulated card, fills fields, clicks a button, and compares the toast,
 * field text or last log line with the expected string resources or text. The bank test calls
 * BankCardApdu.parseRecord directly.
 */
package com.talnolix.bh04;

import static com.talnolix.bh04.Bh04Rig.toastAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Screens.enter;
import static testing.Screens.text;

import android.view.View;
import android.widget.RadioGroup;

import app.ble.fragment.BleMifareFragment;
import app.card.BankCardApdu;
import app.util.HexUtils;

import com.talnolix.bh04.easyhf.Ntag213TagActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the card jobs rest on: trailer layout, NTAG213 protection pages, bank records. */
@RunWith(RobolectricTestRunner.class)
public class Bh04CardRulesTest {
    private final Bh04Rig rig = new Bh04Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    /** Every fourth block is a sector trailer: key A, access bits and key B (keys read as 0). */
    @Test
    public void mifareTrailerIsShownAsKeyAAccessBitsAndKeyB() {
        View mifare = rig.tab(BleMifareFragment.class);
        rig.reader.placeCard(rig.reader.mifareClassic);
        ((RadioGroup) mifare.findViewById(R.id.radios)).check(R.id.radio_keyA);
        // Block 7 is the trailer of sector 1, which holds blocks 4 to 7.
        enter(mifare, R.id.edit_blockNo, "7");
        assertEquals(text(R.string.toast_ble_readSuccess), toastAfter(mifare.findViewById(R.id.btn_readBlock)));
        assertEquals("000000000000\r\n7F078869\r\n000000000000", text(mifare, R.id.edit_data));
    }

    /**
     * Pages from the start page on need the password: to be written under write protection, to be
     * read as well under read/write protection; pages before it never do.
     */
    @Test
    public void ntag213ProtectionCoversThePagesFromItsStartPage() {
        View screen = rig.demo(R.id.btn_ntag213Demo, Ntag213TagActivity.class);
        rig.reader.placeCard(rig.reader.ntag213);
        // Addresses are hex: page 10 is the start page given with the password, and page F, the
        // one before it, stays open.
        enter(screen, R.id.edit_address, "10");
        enter(screen, R.id.edit_password, "1A2B3C4D");
        enter(screen, R.id.edit_data, "12345678");
        assertTrue(rig.logAfter(screen, R.id.btn_writePwd).endsWith(text(R.string.text_ble_213_encryptSuccess) + "\r\n"));

        // Under write protection, page 10 still reads, as 00000000, but cannot be written, while
        // page F can.
        assertTrue(rig.logAfter(screen, R.id.btn_readData).endsWith(text(R.string.text_ble_213_return) + "00000000\r\n"));
        assertTrue(rig.logAfter(screen, R.id.btn_writeData).endsWith(text(R.string.text_ble_213_writeDataFail) + "\r\n"));
        enter(screen, R.id.edit_address, "F");
        assertTrue(rig.logAfter(screen, R.id.btn_writeData).endsWith(text(R.string.text_ble_213_writeDataSuccess) + "\r\n"));

        ((RadioGroup) screen.findViewById(R.id.radios)).check(R.id.readwriteProtect);
        // Once read/write protection is set, page F reads back the 12345678 written to it, but
        // page 10 can no longer be read.
        assertTrue(rig.logAfter(screen, R.id.btn_changeEncryption).endsWith(text(R.string.text_ble_213_writeNewProSuccess) + "\r\n"));
        assertTrue(rig.logAfter(screen, R.id.btn_readData).endsWith(text(R.string.text_ble_213_return) + "12345678\r\n"));
        enter(screen, R.id.edit_address, "10");
        assertTrue(rig.logAfter(screen, R.id.btn_readData).endsWith("command failed\r\n"));
    }

    @Test
    public void bankRecordGivesOneLineAndAStatusWordNone() {
        // Template 70 with a long-form length, padding 00, and a GBK merchant name padded with 00.
        byte[] record = HexUtils.parseHex("708123" + "9A03240318" + "9F2103123005" + "9F0206000000002580" + "5F2A020156"
                + "9F4E06BFA7B7C80000" + "00" + "9000");
        assertEquals("2024-03-18 12:30:05  25.80 (0156)  \u5496\u5561\r\n", BankCardApdu.parseRecord(record));
        // A reply that is only a status word gives an empty string.
        assertEquals("", BankCardApdu.parseRecord(HexUtils.parseHex("6A83")));
    }
}
