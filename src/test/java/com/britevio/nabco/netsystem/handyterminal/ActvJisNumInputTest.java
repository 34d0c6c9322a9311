/*
 * Drives ActvJisNumInput through Robolectric, starting it with an empty six-int code and dac 2 and
 * clicking its keys one at a time. After each step the test checks which keys are enabled, then
 * reads the code and dac from the result intent. Every click acts on the next empty cell, so the
 * order of the clicks sets where each character lands.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The JIS code pad of the LTE settings: X/Y/Z only in the third cell (where 0 is barred), OK only with all
 * twelve cells, the code handed back as bytes with the dac it came for.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvJisNumInputTest {
    @Test
    public void padKeepsTheThirdCellRuleAndReturnsTheCode() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ActvJisNumInput.class)
                .putExtra("jis_no", new int[6]).putExtra("jis_dac", 2);
        ActvJisNumInput pad = Robolectric.buildActivity(ActvJisNumInput.class, in).setup().get();
        View x = pad.findViewById(R.id.btnNumTblX);
        View zero = pad.findViewById(R.id.btnNumTbl0);
        // No key has been pressed, so the cursor is on cell one and X stays disabled there.
        assertFalse(x.isEnabled());

        // The test presses 0 and then 1. That moves the cursor to the third cell, where X enables
        // and 0 disables.
        zero.performClick();
        pad.findViewById(R.id.btnNumTbl1).performClick();
        assertTrue(x.isEnabled());
        assertFalse(zero.isEnabled());
        // X fills the third cell, so on cell four X is disabled again.
        x.performClick();
        assertFalse(x.isEnabled());
        // These eight digits fill cells four to eleven, which makes eleven cells in all.
        int[] digits = {R.id.btnNumTbl1, R.id.btnNumTbl2, R.id.btnNumTbl3, R.id.btnNumTbl4,
                R.id.btnNumTbl5, R.id.btnNumTbl6, R.id.btnNumTbl7, R.id.btnNumTbl8};
        for (int id : digits) {
            pad.findViewById(id).performClick();
        }
        View ok = pad.findViewById(R.id.btnOk);
        // With one cell still empty, OK only shows the lteset_WrongValue toast and the pad stays
        // open.
        ok.performClick();
        assertEquals(pad.getString(R.string.lteset_WrongValue), ShadowToast.getTextOfLatestToast());

        // The ninth digit fills cell twelve, so the same OK now finishes the pad with RESULT_OK.
        pad.findViewById(R.id.btnNumTbl9).performClick();
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Intent out = shadowOf(pad).getResultIntent();
        // The code comes back as parseIdBytes makes it from "01X123456789", the twelve characters
        // in the order they were typed. The dac comes back as the 2 it was started with, and -1
        // only marks an extra that is missing.
        assertArrayEquals(DisplayText.parseIdBytes("01X123456789"), out.getIntArrayExtra("jis_no"));
        assertEquals(2, out.getIntExtra("jis_dac", -1));
    }
}
