/*
 * Checks the Identify page of the main screen. While the search runs, each new card placed on the
 * Bh04Reader adds one row of UID, manufacturer, type and protocol. A card seen again moves the
 * highlight back to its existing row instead of adding another. Stopping the search ends the
 * reader's automatic searching, and Clear then empties the list.
 */
package com.talnolix.bh04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testing.Screens.await;
import static testing.Screens.highlighted;
import static testing.Screens.row;
import static testing.Screens.text;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Bh04IdentifyTest {
    private final Bh04Rig rig = new Bh04Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void identifyListsEachCardOnceAndHighlightsTheCurrentOne() {
        // Returns the main activity once its content is showing, with the reader on.
        BleMainActivity activity = rig.connect();
        RecyclerView list = activity.findViewById(R.id.list_uid);
        Button identify = activity.findViewById(R.id.btn_identify_ble);

        rig.reader.placeCard(rig.reader.ntag213);
        identify.performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        // While the search runs, the button offers stop.
        assertEquals(text(R.string.btn_hf_identify_stop), identify.getText().toString());
        assertRow(list, 0, rig.reader.ntag213.uidHex(), "NXP", "NTAG213", "ISO14443A");

        // Swapping cards without tapping anything shows the search keeps running on its own.
        rig.reader.placeCard(rig.reader.iso15693);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertRow(list, 1, rig.reader.iso15693.uidHex(), "STMicroelectronics", "ST25DV64K", "ISO15693");

        // Placing the first card again adds no row; only row 0 is highlighted, and the count stays
        // at 2.
        rig.reader.placeCard(rig.reader.ntag213);
        await(() -> highlighted(list, 0, R.id.uid_layout));
        assertFalse(highlighted(list, 1, R.id.uid_layout));
        assertEquals(2, list.getAdapter().getItemCount());

        identify.performClick();
        await(() -> identify.getText().toString().equals(text(R.string.btn_hf_identify_start)));
        // Stopping from the screen also stops the reader's automatic searching.
        assertFalse(rig.reader.isAutoSearching());

        activity.findViewById(R.id.btn_clear_ble).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Joins the four chip texts with spaces, so a mismatch shows every field in one message. It
     * also requires the row to be highlighted; each call follows its card's placement, so that
     * card is the current one.
     */
    private static void assertRow(RecyclerView list, int position, String uid, String manufacturer, String type,
            String protocol) {
        View row = row(list, position);
        assertEquals(uid + " " + manufacturer + " " + type + " " + protocol, text(row, R.id.chip_uid) + " "
                + text(row, R.id.chip_manufacturer) + " " + text(row, R.id.chip_type) + " " + text(row, R.id.chip_protocol));
        assertEquals(true, highlighted(row.findViewById(R.id.uid_layout)));
    }
}
