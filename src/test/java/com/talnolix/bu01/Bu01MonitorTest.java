/*
 * Opens each monitor screen of the demonstration tab with tags of its own kind in range and checks
 * the positive path. The checks cover the verdict icon, the EPC shown in the list row, the lookup
 * page the G2iL and VBL screens build from the TID and tamper word, and the offline state text of
 * the truth VBL screen. The EM4423T case also runs the inventory loop from the button and from the
 * reader's trigger key. Reads go through the Bu01Rig helpers, and rowText reads a row's EPC from
 * the monitor list.
 */
package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.EM4423T;
import static com.talnolix.bu01.Bu01Rig.G2IL;
import static com.talnolix.bu01.Bu01Rig.KILOWAY;
import static com.talnolix.bu01.Bu01Rig.PLAIN;
import static com.talnolix.bu01.Bu01Rig.VBL;
import static com.talnolix.bu01.Bu01Rig.click;
import static com.talnolix.bu01.Bu01Rig.monitor;
import static com.talnolix.bu01.Bu01Rig.offline;
import static com.talnolix.bu01.Bu01Rig.page;
import static org.junit.Assert.assertEquals;
import static testing.Screens.awaitLive;
import static testing.Screens.icon;
import static testing.Screens.row;
import static testing.Screens.text;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.talnolix.bu01.activity.BUMonitorEM4423TActivity;
import com.talnolix.bu01.activity.BUMonitorG2iLActivity;
import com.talnolix.bu01.activity.BUMonitorKilowayActivity;
import com.talnolix.bu01.activity.BUMonitorTruthVBLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorVBLActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The demonstration tab's monitor screens, each judging a stand-in tag of its kind (the offline G2iL and VBL ones in Bu01DemoRulesTest). */
@RunWith(RobolectricTestRunner.class)
public class Bu01MonitorTest {
    /**
     * A new rig for every test method, closed in tearDown.
     */
    private final Bu01Rig rig = new Bu01Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void g2ilJudgesWord20AndOpensTheLookupPage() {
        rig.inRange(G2IL);
        BUMonitorG2iLActivity screen = rig.demo(R.id.btn_monitorG2iLDemo, BUMonitorG2iLActivity.class);
        assertEquals(R.mipmap.check_blue, monitor(screen, 0));
        assertEquals("66880200 00000000 00000001 ", rowText(screen, 0));
        // An untampered G2IL tag yields tamper B000 in the page query, against B0FF for the
        // tampered tag in Bu01DemoRulesTest.
        assertEquals("https://lookup.verify-service.example/index.php?TID=668802000000000000000001&Tamper=B000", page(screen));
    }

    @Test
    public void vblJudgesTheMarkerAndOpensTheLookupPage() {
        rig.inRange(VBL);
        BUMonitorVBLActivity screen = rig.demo(R.id.btn_monitorVBLDemo, BUMonitorVBLActivity.class);
        assertEquals(R.mipmap.check_blue, monitor(screen, 0));
        assertEquals("https://check.verify.example/index.php?TID=668801000000000000000001&Tamper=B000", page(screen));
    }

    @Test
    public void truthVblOfflineReadsTheStateWord() {
        rig.inRange(VBL);
        BUMonitorTruthVBLOfflineActivity screen = rig.demo(R.id.btn_monitorTruthVBLDemo_offline, BUMonitorTruthVBLOfflineActivity.class);
        // The same untampered VBL tag that the VBL offline screen reports as LOCKED reads as
        // UNLOCKED here, with TamperBit 0000 and the unlocked icon.
        assertEquals("PRODUCT IS UNLOCKED", offline(screen));
        assertEquals("Tamper: B000  TamperBit: 0000", text(screen, R.id.tv_tamper));
        assertEquals(R.drawable.ic_check_unlocked, icon(screen, R.id.iv_result));
    }

    @Test
    public void kilowayJudgesWord127() {
        rig.inRange(KILOWAY);
        BUMonitorKilowayActivity screen = rig.demo(R.id.btn_monitorKilowayDemo, BUMonitorKilowayActivity.class);
        assertEquals(R.mipmap.check_blue, monitor(screen, 0));
        // The Kiloway EPC is shown in groups of eight hex digits, each followed by a space.
        assertEquals("11270000 00000000 00000001 ", rowText(screen, 0));
    }

    @Test
    public void em4423tTellsItsLongEpcWhileTheLoopOrTheKeyRuns() {
        rig.inRange(EM4423T, PLAIN);
        BUMonitorEM4423TActivity screen = rig.demo(R.id.btn_monitorEM4423TDemo, BUMonitorEM4423TActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);
        click(screen, R.id.btn_inventory_monitor);
        // The button label switches to the stop text as soon as the loop starts.
        assertEquals(text(R.string.btn_uhf_identify_stop), text(screen, R.id.btn_inventory_monitor));
        awaitLive(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(R.mipmap.wrong_red, icon(row(list, 0), R.id.inventory_state));
        // Row 0, the EM4423T tag, shows its longer EPC in groups separated by two spaces and the
        // wrong icon. Row 1, the plain tag, gets the check icon.
        assertEquals("E280B0A0  44230000  00000000  0001", text(row(list, 0), R.id.inventory_epc));
        assertEquals(R.mipmap.check_blue, icon(row(list, 1), R.id.inventory_state));
        click(screen, R.id.btn_inventory_monitor);
        // Stop, settle, then clear: the list must be empty before the key-driven run starts.
        rig.settle();
        click(screen, R.id.btn_inventory_clear);
        assertEquals(0, list.getAdapter().getItemCount());

        rig.reader.pressKey();
        // Holding the trigger key disables the button while the loop refills both rows. Releasing
        // the key enables it again.
        awaitLive(() -> !screen.findViewById(R.id.btn_inventory_monitor).isEnabled());
        awaitLive(() -> list.getAdapter().getItemCount() == 2);
        rig.reader.releaseKey();
        awaitLive(() -> screen.findViewById(R.id.btn_inventory_monitor).isEnabled());
    }

    private static String rowText(Activity screen, int i) {
        // Reads the EPC text of row i in the monitor list.
        return text(row(screen.findViewById(R.id.list_inventory_monitor), i), R.id.inventory_epc);
    }
}
