/*
 * Exercises the three tabs of the Read/Write page, BleMifareFragment, BleUltralightFragment and
 * Ble15693Fragment, against the Bh04Reader's cards. Each test takes a tab's view from rig.tab,
 * enters the start address, count, key and data as hex text, taps a button and reads the resulting
 * toast through toastAfter. It then checks the card's own memory, so a success toast without a
 * real write still fails. Data goes in as groups of eight hex digits, and reads fill the field the
 * same way, each group followed by a space.
 */
package com.talnolix.bh04;

import static com.talnolix.bh04.Bh04Rig.toastAfter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testing.Screens.enter;
import static testing.Screens.text;

import android.view.View;
import android.widget.RadioGroup;

import app.ble.fragment.Ble15693Fragment;
import app.ble.fragment.BleMifareFragment;
import app.ble.fragment.BleUltralightFragment;
import app.util.HexUtils;

import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Read/Write page's tabs with the stand-in reader's cards. */
@RunWith(RobolectricTestRunner.class)
public class Bh04ReadWriteTest {
    private final Bh04Rig rig = new Bh04Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void mifareBlockIsWrittenWithKeyBAndReadWithKeyA() {
        View mifare = rig.tab(BleMifareFragment.class);
        rig.reader.placeCard(rig.reader.mifareClassic);
        enter(mifare, R.id.edit_blockNo, "04");
        enter(mifare, R.id.edit_password, "B0B1B2B3B4B5");
        // Four spaced groups of eight digits make one 16-byte block; the check against block 4
        // shows the spaces are dropped.
        enter(mifare, R.id.edit_data, "00112233 44556677 8899AABB CCDDEEFF");
        assertEquals(text(R.string.toast_ble_writeSuccess), toastAfter(mifare.findViewById(R.id.btn_writeBlock)));
        assertArrayEquals(HexUtils.parseHex("00112233445566778899AABBCCDDEEFF"), rig.reader.mifareClassic.block(4));

        ((RadioGroup) mifare.findViewById(R.id.radios)).check(R.id.radio_keyA);
        // The data field is cleared first, so the later check sees only what the read fills in.
        enter(mifare, R.id.edit_data, "");
        // Switching to key A while the field still holds the key used for the write makes the read
        // fail verification.
        assertEquals(text(R.string.toast_ble_verifyFail), toastAfter(mifare.findViewById(R.id.btn_readBlock)));
        enter(mifare, R.id.edit_password, "FFFFFFFFFFFF");
        assertEquals(text(R.string.toast_ble_readSuccess), toastAfter(mifare.findViewById(R.id.btn_readBlock)));
        // The block comes back as four groups of eight digits, each followed by a space, including
        // the last.
        assertEquals("00112233 44556677 8899AABB CCDDEEFF ", text(mifare, R.id.edit_data));
        assertEquals(rig.reader.mifareClassic.uidHex(), text(mifare, R.id.text_uid));
    }

    @Test
    public void mifareTabTellsOfAnotherCardAndOfNoCard() {
        View mifare = rig.tab(BleMifareFragment.class);
        // The block number is entered before any card is present, so only the card's kind decides
        // the outcome.
        enter(mifare, R.id.edit_blockNo, "04");
        rig.reader.placeCard(rig.reader.ntag213);
        assertEquals(text(R.string.toast_ble_nonMifare), toastAfter(mifare.findViewById(R.id.btn_readBlock)));
        // placeCard(null) empties the reader, and the same tap now reports that no tag is present.
        rig.reader.placeCard(null);
        assertEquals(text(R.string.toast_ble_notag), toastAfter(mifare.findViewById(R.id.btn_readBlock)));
    }

    @Test
    public void ultralightPagesAreWrittenAndReadFromAStartPage() {
        View ultralight = rig.tab(BleUltralightFragment.class);
        rig.reader.placeCard(rig.reader.ntag213);
        // Start page 4 and length 2 send the two groups to pages 4 and 5, so page 5 holds the
        // second group.
        enter(ultralight, R.id.edit_blockNo, "4");
        enter(ultralight, R.id.edit_length, "2");
        enter(ultralight, R.id.edit_data, "11223344 55667788");
        assertEquals(text(R.string.toast_ble_writeSuccess), toastAfter(ultralight.findViewById(R.id.btn_writeBlock)));
        assertArrayEquals(HexUtils.parseHex("55667788"), rig.reader.ntag213.page(5));

        // Reading three pages from page 3 covers pages 3, 4 and 5: the card's existing page 3,
        // then the two pages just written.
        enter(ultralight, R.id.edit_blockNo, "3");
        enter(ultralight, R.id.edit_length, "3");
        assertEquals(text(R.string.toast_ble_readSuccess), toastAfter(ultralight.findViewById(R.id.btn_readBlock)));
        assertEquals("E1101200 11223344 55667788 ", text(ultralight, R.id.edit_data));
        assertEquals(rig.reader.ntag213.uidHex(), text(ultralight, R.id.text_uid));
    }

    /** Page 1 (serial number) takes no WRITE; page 3 would, but the write stops at the failure. */
    @Test
    public void ultralightWriteReportsAFailedPageBeforeTheLast() {
        View ultralight = rig.tab(BleUltralightFragment.class);
        rig.reader.placeCard(rig.reader.ntag213);
        // Pages 1 to 3 are written in order. Page 3 keeps E1101200 instead of taking the third
        // group, 00000001.
        enter(ultralight, R.id.edit_blockNo, "1");
        enter(ultralight, R.id.edit_length, "3");
        enter(ultralight, R.id.edit_data, "00000000 00000000 00000001");
        assertEquals(text(R.string.toast_ble_writeFail), toastAfter(ultralight.findViewById(R.id.btn_writeBlock)));
        assertArrayEquals(HexUtils.parseHex("E1101200"), rig.reader.ntag213.page(3));
    }

    @Test
    public void iso15693BlocksAreWrittenAndReadFromAStartBlock() {
        View iso15693 = rig.tab(Ble15693Fragment.class);
        rig.reader.placeCard(rig.reader.iso15693);
        // The block is hex, so "10" with quantity 2 writes blocks 0x10 and 0x11.
        enter(iso15693, R.id.edit_blockNo, "10");
        enter(iso15693, R.id.edit_quantity, "2");
        enter(iso15693, R.id.edit_data, "0A0B0C0D 01020304");
        assertEquals(text(R.string.toast_ble_writeSuccess), toastAfter(iso15693.findViewById(R.id.btn_writeBlock)));
        assertArrayEquals(HexUtils.parseHex("01020304"), rig.reader.iso15693.block(0x11));

        // Start "F" with quantity 3 reads blocks 0x0F, 0x10 and 0x11; 0x0F was never written and
        // reads as zeros.
        enter(iso15693, R.id.edit_blockNo, "F");
        enter(iso15693, R.id.edit_quantity, "3");
        assertEquals(text(R.string.toast_ble_readSuccess), toastAfter(iso15693.findViewById(R.id.btn_readBlock)));
        assertEquals("00000000 0A0B0C0D 01020304 ", text(iso15693, R.id.edit_data));
        assertEquals(rig.reader.iso15693.uidHex(), text(iso15693, R.id.text_uid));
    }
}
