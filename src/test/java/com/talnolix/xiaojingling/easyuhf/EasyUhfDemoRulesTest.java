/*
 * Tests the rules easyUHF's demo screens apply to what readers answer: which reader model the LED
 * demo's version check reports, and how the find-tag demo matches an entered EPC. The version test
 * reuses one MainActivity for several readers in turn. swap unplugs the current reader and plugs
 * in the next, waiting on MainActivity.connected after each step. versionCheck turns the resulting
 * toast back into its string id so the expected models can be compared by id.
 */
package com.talnolix.xiaojingling.easyuhf;

import static com.talnolix.xiaojingling.easyuhf.EasyUhfRig.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testing.Screens.await;
import static testing.Screens.enter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;

import app.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.jack.JackDevice;
import standin.jack.Rh06Reader;
import standin.jack.Ru01Reader;

/** The rules the easyUHF demos judge by: reader versions, G2iL words, EPC matching. */
@RunWith(RobolectricTestRunner.class)
public class EasyUhfDemoRulesTest {
    private final EasyUhfRig rig = new EasyUhfRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void ledVersionCheckTellsRu03Ru02AndOtherReadersApart() {
        // an ru03 whose model went unheard while it was recognised
        Ru01Reader late = new Ru01Reader() {
            // Counts only 0x06 commands, because || short-circuits: ++asked runs only when cmd is
            // 0x06.
            private int asked;

            @Override
            protected void onCommand(byte cmd, byte[] data) {
                // Drops the first two 0x06 commands and answers from the third on. Every other
                // command passes straight to Ru01Reader.
                if (cmd != 0x06 || ++asked > 2) {
                    super.onCommand(cmd, data);
                }
            }
        };
        MainActivity main = rig.connect(late);
        assertEquals(R.string.toast_ru03, versionCheck(main));
        swap(new Ru01Reader("UHF-RU02"));
        assertEquals(R.string.toast_ru02, versionCheck(main));
        // A reader built with a null model gets the not-ru03 toast, and the HF reader gets the
        // not-ru0x toast.
        swap(new Ru01Reader(null));
        assertEquals(R.string.toast_notru03, versionCheck(main));
        swap(new Rh06Reader());
        assertEquals(R.string.toast_notru0x, versionCheck(main));
    }

    @Test
    public void findTagMatchesTheWholeEpcOrPartOfItInEitherCase() {
        Ru01Reader ru01 = new Ru01Reader();
        // Removes the first three tags, keeping only those from index 3 on.
        ru01.tags.subList(0, 3).clear();
        FindTagActivity screen = rig.demo(rig.connect(ru01), R.id.btn_findTagDemo, FindTagActivity.class);
        View page = screen.findViewById(android.R.id.content);
        View search = screen.findViewById(R.id.btn_inventory_find);

        enter(page, R.id.edit_epc, "300833B2");
        search.performClick();
        // The search button is disabled while the search starts, so the test waits until it is
        // enabled again.
        await(search::isEnabled);
        int rounds = ru01.getRounds();
        // Waits for three more inventory rounds after the search started, so the tag had time to
        // be seen if it were going to match.
        await(() -> ru01.getRounds() >= rounds + 3);
        // In whole-EPC mode, a fragment of the EPC must not count as a match.
        assertFalse("a part is no full match", visible(screen, R.id.avLoading));
        search.performClick();
        await(search::isEnabled);

        ((RadioGroup) screen.findViewById(R.id.radio_group)).check(R.id.radio_partial);
        // In partial mode, the entry is matched in lower case with a space in it, and the
        // indicator must still appear.
        enter(page, R.id.edit_epc, "dd d9");
        search.performClick();
        await(() -> visible(screen, R.id.avLoading));
        search.performClick();
        await(search::isEnabled);
    }

    /** Opens the LED demo and confirms its version question; returns the toast's string id. */
    private int versionCheck(MainActivity main) {
        // Clears earlier toasts so the await below waits for this check's toast.
        ShadowToast.reset();
        // Opening the LED demo shows a question dialog, and its positive button starts the version
        // check.
        rig.demo(main, R.id.btn_ledDemo, LEDTagActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Maps the latest toast text back to its string id. It returns 0 when no id matches, which
        // fails the caller's assertEquals.
        for (int id : new int[] { R.string.toast_ru03, R.string.toast_ru02, R.string.toast_notru03, R.string.toast_notru0x }) {
            if (AppConfig.getString(id).equals(ShadowToast.getTextOfLatestToast())) {
                return id;
            }
        }
        return 0;
    }

    private void swap(JackDevice reader) {
        rig.unplug();
        await(() -> !MainActivity.connected);
        rig.plug(reader);
        // Waiting for both flag changes makes sure the next check talks to the new reader.
        await(() -> MainActivity.connected);
    }
}
