package com.talnolix.xiaojingling.easyuhf;

import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.await;
import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.idle;
import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppConfig;
import app.util.HexUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.jack.Rh06Reader;
import standin.jack.Ru01Reader;
import standin.jack.UhfTag;

/** The demonstrations tab of easyUHF, each demo through its screens with the stand-in readers. */
@RunWith(RobolectricTestRunner.class)
public class EasyUhfDemoTest {
    private final EasyUhfRig rig = new EasyUhfRig();
    private final Ru01Reader ru01 = new Ru01Reader();
    private final UhfTag g2il = ru01.tags.get(0), em4423 = ru01.tags.get(1), led = ru01.tags.get(2);

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void doubleFrequencyListsTagsAndItsUhfTabReadsAndWritesTheBank() throws Exception {
        g2il.word(2, 2, 0x89AB).word(2, 3, 0xCDEF).lock(0, 1, 0x89ABCDEF);
        DoubleFreqTagActivity screen = demo(rig, rig.connect(ru01), R.id.btn_doubleFreDemo, DoubleFreqTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_doubleFreq);
        inventory(screen, R.id.btn_inventory_doubleFreq, list, 4);

        row(list, 0).performClick();
        View uhf = tab(rig.next(screen, DoubleFreqPageActivity.class), 0);
        type(uhf, R.id.edit_password, "89ABCDEF");
        type(uhf, R.id.edit_address, "4");
        type(uhf, R.id.edit_length, "1");
        type(uhf, R.id.text_data, "ABCD");
        run(uhf, R.id.btn_writeOperate);
        assertEquals(AppConfig.getString(R.string.text_success_write), text(uhf, R.id.text_dataLength));
        assertEquals("E2006807ABCD000000000011", text(uhf, R.id.text_epc));
        assertArrayEquals(HexUtils.parseHex("E2006807ABCD000000000011"), g2il.epc());

        type(uhf, R.id.edit_address, "2");
        type(uhf, R.id.edit_length, "6");
        run(uhf, R.id.btn_readOperate);
        assertEquals("E2 00 68 07 AB CD 00 00 00 00 00 11", text(uhf, R.id.text_data));

        screen.findViewById(R.id.btn_inventory_clear).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(visible(screen, R.id.btn_inventory_clear));
    }

    @Test
    public void doubleFrequencyHfTabReadsTheCardWithTheHfReader() {
        DoubleFreqTagActivity screen = demo(rig, rig.connect(ru01), R.id.btn_doubleFreDemo, DoubleFreqTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_doubleFreq);
        inventory(screen, R.id.btn_inventory_doubleFreq, list, 4);
        row(list, 0).performClick();
        DoubleFreqPageActivity page = rig.next(screen, DoubleFreqPageActivity.class);
        View hf = tab(page, 1);
        run(hf, R.id.btn_readOperate);
        assertEquals(AppConfig.getString(R.string.text_uhf_hf_errorHFReader), text(hf, R.id.text_dataLength));

        rig.unplug();
        await(() -> !MainActivity.connected);
        Rh06Reader rh06 = new Rh06Reader();
        rig.plug(rh06);
        await(() -> MainActivity.connected);
        View uhf = tab(page, 0);
        run(uhf, R.id.btn_readOperate);
        assertEquals(AppConfig.getString(R.string.text_uhf_hf_errorUHFReader), text(uhf, R.id.text_dataLength));

        type(hf, R.id.edit_address, "4");
        run(hf, R.id.btn_readOperate);
        assertEquals("04 5A 3C 12 7B 66 80", text(hf, R.id.text_uid));
        assertEquals("03 0B D1 01", text(hf, R.id.text_data));
        assertEquals("Received 4 bytes", text(hf, R.id.text_dataLength));

        rh06.type = Rh06Reader.CLASSIC;
        run(hf, R.id.btn_readOperate);
        assertEquals("04 5A 3C 12", text(hf, R.id.text_uid));
        assertEquals(AppConfig.getString(R.string.text_uhf_hf_errorTag), text(hf, R.id.text_dataLength));
    }

    @Test
    public void ledDemoListsTagsAndItsPageSwitchesTheLedAndBap() throws Exception {
        LEDTagActivity screen = demo(rig, rig.connect(ru01), R.id.btn_ledDemo, LEDTagActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView list = screen.findViewById(R.id.list_inventory_led);
        inventory(screen, R.id.btn_inventory_led, list, 4);

        row(list, 2).performClick();
        LEDControlPageActivity page = rig.next(screen, LEDControlPageActivity.class);
        int[][] registers = { { R.id.btn_getLED, R.id.btn_setLED, 0xF0, 0xE600 },
                { R.id.btn_getBAPControl, R.id.btn_setBAPControl, 0xF2, 0x8001 },
                { R.id.btn_getBAPMode, R.id.btn_setBAPMode, 0x10D, 0x0001 } };
        for (int[] register : registers) {
            assertEquals(AppConfig.getString(R.string.toast_success_get), toast(page, register[0]));
            assertEquals(R.mipmap.toggle_close, resource(page.findViewById(register[1]).getBackground()));
            assertEquals(AppConfig.getString(R.string.toast_success_set), toast(page, register[1]));
            assertEquals(R.mipmap.toggle_open, resource(page.findViewById(register[1]).getBackground()));
            assertEquals(String.format("%04X", register[3]), HexUtils.toHex(led.read(1, register[2], 1, 0)));
        }
    }

    @Test
    public void g2ilMonitorJudgesTheG2ilByItsWordAndAnotherTagAsFailed() {
        ru01.tags.clear();
        // an Impinj Monza R6 whose EPC-bank word 0x20 happens to read like a G2iL's
        ru01.tags.add(g2il);
        ru01.tags.add(new UhfTag("E28011600000000000000055", "E2801160200011223344", 0x21, 0).word(0, 0x20, 0x4040));
        MonitorTagActivity screen = demo(rig, rig.connect(ru01), R.id.btn_monitorG2iLDemo, MonitorTagActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);

        identify(screen, list, 1);
        assertEquals("E2006807 00000000 00000011", text(row(list, 0), R.id.inventory_epc).trim());
        assertEquals(R.mipmap.question_red, state(row(list, 0)));
        identify(screen, list, 2);
        assertEquals(R.mipmap.wrong_red, state(row(list, 1)));
        g2il.word(0, 0x20, 0x0040);
        identify(screen, list, 3);
        assertEquals(R.mipmap.check_blue, state(row(list, 2)));
    }

    @Test
    public void em4423tMonitorMarksThe14ByteEpcNegativeAndOthersPositive() {
        MonitorEM4423TActivity screen = demo(rig, rig.connect(ru01), R.id.btn_monitorEM4423TDemo, MonitorEM4423TActivity.class);
        RecyclerView list = screen.findViewById(R.id.list_inventory_monitor);
        inventory(screen, R.id.btn_inventory_monitor, list, 4);

        assertEquals("E280B0A0  00000000  00000000  00C2", text(row(list, 1), R.id.inventory_epc));
        assertEquals(R.mipmap.check_blue, state(row(list, 1)));
        for (int i : new int[] { 0, 2, 3 }) {
            assertEquals(R.mipmap.question_red, state(row(list, i)));
        }
    }

    @Test
    public void findTagShowsTheIndicatorWhileTheReadTagAnswers() throws Exception {
        ru01.tags.clear();
        ru01.tags.add(em4423);
        FindTagActivity screen = demo(rig, rig.connect(ru01), R.id.btn_findTagDemo, FindTagActivity.class);
        View search = screen.findViewById(R.id.btn_inventory_find);
        run(screen.findViewById(android.R.id.content), R.id.btn_readEpc_find);
        assertEquals("E280B0A0 00000000 00000000 00C2", text(screen.findViewById(android.R.id.content), R.id.edit_epc).trim());

        search.performClick();
        await(() -> visible(screen, R.id.avLoading));
        assertEquals(AppConfig.getString(R.string.btn_uhf_findtag_find_stop), ((TextView) search).getText().toString());
        assertTrue(throughout(screen, true, 1500));
        ru01.tags.clear();
        long gone = System.currentTimeMillis();
        await(() -> !visible(screen, R.id.avLoading));
        assertTrue(System.currentTimeMillis() - gone >= 500);

        search.performClick();
        await(search::isEnabled);
        assertEquals(AppConfig.getString(R.string.btn_uhf_findtag_find_start), ((TextView) search).getText().toString());
    }

    /** Taps the demonstrations tab of MainActivity, then the demo's button. */
    static <T extends Activity> T demo(EasyUhfRig rig, MainActivity main, int button, Class<T> screen) {
        main.findViewById(R.id.bottom_demonstrate).performClick();
        idle();
        main.findViewById(button).performClick();
        return rig.next(main, screen);
    }

    /** Starts inventory, waits for count rows, stops it. */
    static void inventory(Activity screen, int button, RecyclerView list, int count) {
        TextView start = screen.findViewById(button);
        start.performClick();
        await(() -> list.getAdapter().getItemCount() == count);
        assertEquals("Stop", start.getText().toString());
        start.performClick();
        await(start::isEnabled);
        assertEquals("Start", start.getText().toString());
    }

    static void identify(MonitorTagActivity screen, RecyclerView list, int rows) {
        screen.findViewById(R.id.btn_inventory_monitor).performClick();
        await(() -> list.getAdapter().getItemCount() == rows);
    }

    /** Whether the find indicator stays shown (or hidden) for ms while the main looper runs. */
    static boolean throughout(Activity screen, boolean shown, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (visible(screen, R.id.avLoading) != shown) {
                return false;
            }
        }
        return true;
    }

    static View tab(DoubleFreqPageActivity page, int index) {
        idle();
        return page.getSupportFragmentManager().getFragments().get(index).getView();
    }

    static View row(RecyclerView list, int position) {
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void run(View page, int button) {
        page.findViewById(button).performClick();
        await(() -> page.findViewById(button).isEnabled());
    }

    static String toast(Activity page, int button) {
        ShadowToast.reset();
        page.findViewById(button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null && page.findViewById(button).isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static int state(View row) {
        return resource(((ImageView) row.findViewById(R.id.inventory_state)).getDrawable());
    }

    static int resource(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
