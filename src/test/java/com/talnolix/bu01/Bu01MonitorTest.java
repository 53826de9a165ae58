package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01DemoTest.click;
import static com.talnolix.bu01.Bu01DemoTest.textOf;
import static com.talnolix.bu01.Bu01Rig.EM4423T;
import static com.talnolix.bu01.Bu01Rig.G2IL;
import static com.talnolix.bu01.Bu01Rig.KILOWAY;
import static com.talnolix.bu01.Bu01Rig.PLAIN;
import static com.talnolix.bu01.Bu01Rig.VBL;
import static com.talnolix.bu01.Bu01Rig.awaitLive;
import static com.talnolix.bu01.Bu01Rig.row;
import static com.talnolix.bu01.Bu01Rig.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnolix.bu01.activity.BUMonitorEM4423TActivity;
import com.talnolix.bu01.activity.BUMonitorG2iLActivity;
import com.talnolix.bu01.activity.BUMonitorG2iLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorKilowayActivity;
import com.talnolix.bu01.activity.BUMonitorTruthVBLOfflineActivity;
import com.talnolix.bu01.activity.BUMonitorVBLActivity;
import com.talnolix.bu01.activity.BUMonitorVBLOfflineActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.bu01.Bu01Tag;

/** The demonstration tab's seven monitor screens, each judging a stand-in tag of its kind. */
@RunWith(RobolectricTestRunner.class)
public class Bu01MonitorTest {
    private final Bu01Rig rig = new Bu01Rig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void g2ilJudgesWord20AndOpensTheLookupPage() {
        rig.inRange(G2IL);
        BUMonitorG2iLActivity screen = rig.demo(R.id.btn_monitorG2iLDemo, BUMonitorG2iLActivity.class);
        assertEquals(R.mipmap.question_red, monitor(screen, 0));
        assertEquals("66880200 00000000 00000001 ", rowText(screen, 0));
        assertEquals("https://lookup.verify-service.example/index.php?TID=668802000000000000000001&Tamper=B000", page(screen));
    }

    @Test
    public void g2ilOfflineLocksAnUntouchedTag() {
        List<Bu01Tag> tags = rig.inRange(G2IL);
        BUMonitorG2iLOfflineActivity screen = rig.demo(R.id.btn_monitorG2iLDemo_offline, BUMonitorG2iLOfflineActivity.class);
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        assertEquals("Tamper: 4040  TamperBit: 0000", textOf(screen, R.id.tv_tamper));
        assertEquals("EPC: 66880200 00000000 00000001 ", textOf(screen, R.id.tv_epc));
        assertEquals(0x0001, tags.get(0).word(Bu01Tag.EPC, 8));
    }

    @Test
    public void vblJudgesTheMarkerAndOpensTheLookupPage() {
        rig.inRange(VBL);
        BUMonitorVBLActivity screen = rig.demo(R.id.btn_monitorVBLDemo, BUMonitorVBLActivity.class);
        assertEquals(R.mipmap.question_red, monitor(screen, 0));
        assertEquals("https://check.verify.example/index.php?TID=668801000000000000000001&Tamper=B000", page(screen));
    }

    @Test
    public void vblOfflineLocksAnUntouchedTag() {
        List<Bu01Tag> tags = rig.inRange(VBL);
        BUMonitorVBLOfflineActivity screen = rig.demo(R.id.btn_monitorVBLDemo_offline, BUMonitorVBLOfflineActivity.class);
        assertEquals("PRODUCT IS LOCKED", offline(screen));
        assertEquals("Tamper: B000  TamperBit: 0000", textOf(screen, R.id.tv_tamper));
        assertEquals(0x0001, tags.get(0).word(Bu01Tag.EPC, 8));
    }

    @Test
    public void truthVblOfflineReadsTheStateWord() {
        rig.inRange(VBL);
        BUMonitorTruthVBLOfflineActivity screen = rig.demo(R.id.btn_monitorTruthVBLDemo_offline, BUMonitorTruthVBLOfflineActivity.class);
        assertEquals("PRODUCT IS UNLOCKED", offline(screen));
        assertEquals("Tamper: B000  TamperBit: 0000", textOf(screen, R.id.tv_tamper));
        assertEquals(R.drawable.ic_check_unlocked, shadowOf(((ImageView) screen.findViewById(R.id.iv_result)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void kilowayJudgesWord127() {
        rig.inRange(KILOWAY);
        BUMonitorKilowayActivity screen = rig.demo(R.id.btn_monitorKilowayDemo, BUMonitorKilowayActivity.class);
        assertEquals(R.mipmap.question_red, monitor(screen, 0));
        assertEquals("11270000 00000000 00000001 ", rowText(screen, 0));
    }

    @Test
    public void em4423tTellsItsLongEpcWhileTheLoopOrTheKeyRuns() {
        rig.inRange(EM4423T, PLAIN);
        BUMonitorEM4423TActivity screen = rig.demo(R.id.btn_monitorEM4423TDemo, BUMonitorEM4423TActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);
        click(screen, R.id.btn_inventory_monitor);
        assertEquals(text(R.string.btn_uhf_identify_stop), textOf(screen, R.id.btn_inventory_monitor));
        awaitLive(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(R.mipmap.check_blue, icon(row(list, 0)));
        assertEquals("E280B0A0  44230000  00000000  0001", ((TextView) row(list, 0).findViewById(R.id.inventory_epc)).getText().toString());
        assertEquals(R.mipmap.question_red, icon(row(list, 1)));
        click(screen, R.id.btn_inventory_monitor);
        Bu01DemoTest.runFor(300);
        click(screen, R.id.btn_inventory_clear);
        assertEquals(0, list.getAdapter().getItemCount());

        rig.reader.pressKey();
        awaitLive(() -> !screen.findViewById(R.id.btn_inventory_monitor).isEnabled());
        awaitLive(() -> list.getAdapter().getItemCount() == 2);
        rig.reader.releaseKey();
        awaitLive(() -> screen.findViewById(R.id.btn_inventory_monitor).isEnabled());
    }

    /** Taps a list monitor's button and returns the icon of row i once the run is over. */
    static int monitor(Activity screen, int i) {
        click(screen, R.id.btn_inventory_monitor);
        awaitLive(() -> screen.findViewById(R.id.btn_inventory_monitor).isEnabled());
        return icon(row(screen.findViewById(R.id.list_inventory_monitor), i));
    }

    static String rowText(Activity screen, int i) {
        return ((TextView) row(screen.findViewById(R.id.list_inventory_monitor), i).findViewById(R.id.inventory_epc)).getText().toString();
    }

    static int icon(View row) {
        ImageView state = row.findViewById(R.id.inventory_state);
        return state.getDrawable() == null ? 0 : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /** The lookup page the screen opened, or null. */
    static String page(Activity screen) {
        Intent view = shadowOf(screen).getNextStartedActivity();
        if (view == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** Taps an offline monitor's button and returns its verdict once the run is over. */
    static String offline(Activity screen) {
        click(screen, R.id.btn_monitor);
        awaitLive(() -> screen.findViewById(R.id.btn_monitor).isEnabled());
        return textOf(screen, R.id.tv_result);
    }
}
