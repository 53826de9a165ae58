package com.talnolix.bh04;

import static com.talnolix.bh04.Bh04Rig.await;
import static com.talnolix.bh04.Bh04Rig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
        BleMainActivity activity = rig.connect();
        RecyclerView list = activity.findViewById(R.id.list_uid);
        Button identify = activity.findViewById(R.id.btn_identify_ble);

        rig.reader.placeCard(rig.reader.ntag213);
        identify.performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(text(R.string.btn_hf_identify_stop), identify.getText().toString());
        assertRow(list, 0, rig.reader.ntag213.uidHex(), "NXP", "NTAG213", "ISO14443A");

        rig.reader.placeCard(rig.reader.iso15693);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertRow(list, 1, rig.reader.iso15693.uidHex(), "STMicroelectronics", "ST25DV64K", "ISO15693");

        rig.reader.placeCard(rig.reader.ntag213);
        await(() -> highlighted(list, 0));
        assertFalse(highlighted(list, 1));
        assertEquals(2, list.getAdapter().getItemCount());

        identify.performClick();
        await(() -> identify.getText().toString().equals(text(R.string.btn_hf_identify_start)));
        assertFalse(rig.reader.isAutoSearching());

        activity.findViewById(R.id.btn_clear_ble).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static void assertRow(RecyclerView list, int position, String uid, String manufacturer, String type,
            String protocol) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(uid, ((TextView) row.findViewById(R.id.chip_uid)).getText().toString());
        assertEquals(manufacturer, ((TextView) row.findViewById(R.id.chip_manufacturer)).getText().toString());
        assertEquals(type, ((TextView) row.findViewById(R.id.chip_type)).getText().toString());
        assertEquals(protocol, ((TextView) row.findViewById(R.id.chip_protocol)).getText().toString());
        assertEquals(true, highlighted(list, position));
    }

    private static boolean highlighted(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null && ((ColorDrawable) holder.itemView.findViewById(R.id.uid_layout).getBackground()).getColor()
                == ContextCompat.getColor(list.getContext(), R.color.listClicked);
    }
}
