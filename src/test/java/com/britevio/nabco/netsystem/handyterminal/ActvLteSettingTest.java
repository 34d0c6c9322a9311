/*
 * Covers the LTE relay screen from the gate list's menu through a JIS code write and a second
 * read. openAndRead builds ActvLteSetting and waits until it shows one relay unit, five gate
 * devices and StandInTestSupport.idle(). The code pad runs as its own activity while the setting
 * screen is paused, and its result is handed back before resume, in the same order as a real
 * return. The write is checked inside the device's private "tables" map, read by reflection, and
 * then a fresh screen must show the code.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The LTE relay settings read the stand-in's relay unit and the gate's devices, take a JIS
 * code from the code pad and write it with the device rows into the relay, which reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvLteSettingTest {

    /**
     * Returns the controller rather than the activity, so the caller can pause and resume the
     * screen around the code pad.
     */
    private static ActivityController<ActvLteSetting> openAndRead(Intent intent) {
        ActivityController<ActvLteSetting> controller =
                Robolectric.buildActivity(ActvLteSetting.class, intent).setup();
        ActvLteSetting lte = controller.get();
        ListView relays = lte.findViewById(R.id.lvLteDevList);
        ListView devices = lte.findViewById(R.id.lvNedDevList);
        // Both lists must have loaded, one relay row and five device rows, and idle() must hold
        // before anything is read from the screen.
        await(() -> relays.getAdapter().getCount() == 1 && devices.getAdapter().getCount() == 5
                && StandInTestSupport.idle());
        return controller;
    }

    @Test
    public void readsEntersAndWritesTheRelaysJisCode() {
        DoorDeviceStandIn device = ActvModelMonitorTest.connect();
        ActvGateList gates = Robolectric.buildActivity(ActvGateList.class).setup().get();
        // The menu is used only once the first user-info flag is set and idle() holds.
        await(() -> AppState.getInstance().getUserInfo().getFlags()[0] && StandInTestSupport.idle());
        shadowOf(gates).clickMenuItem(R.id.menu_ltusetting);
        Intent next = shadowOf(gates).getNextStartedActivity();
        assertEquals(ActvLteSetting.class.getName(), next.getComponent().getClassName());

        ActivityController<ActvLteSetting> controller = openAndRead(next);
        ActvLteSetting lte = controller.get();
        // No JIS code on the relay yet: gate 1 (with the devices) shows "-" and writing waits.
        assertEquals("-", ((TextView) lte.findViewById(R.id.tvLte_Jis1)).getText().toString());
        assertFalse(lte.findViewById(R.id.btn_write).isEnabled());
        // Nothing edited yet: no "Changed" mark.
        assertEquals(lte.getString(R.string.menu_Comment1),
                ((TextView) lte.findViewById(R.id.tv_explain)).getText().toString());

        // Tapping gate 1's JIS row starts the pad. The setting screen is paused first, as it would
        // be behind a newly opened activity.
        lte.findViewById(R.id.llJisNo1).performClick();
        Intent padIntent = shadowOf(lte).getNextStartedActivity();
        controller.pause();
        ActvJisNumInput pad = Robolectric.buildActivity(ActvJisNumInput.class, padIntent).setup().get();
        // This is 0, 1, X and then nine digits: twelve cells, with X in the third cell, the only
        // place the pad accepts it.
        int[] keys = {R.id.btnNumTbl0, R.id.btnNumTbl1, R.id.btnNumTblX, R.id.btnNumTbl1,
                R.id.btnNumTbl2, R.id.btnNumTbl3, R.id.btnNumTbl4, R.id.btnNumTbl5, R.id.btnNumTbl6,
                R.id.btnNumTbl7, R.id.btnNumTbl8, R.id.btnNumTbl9};
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
        pad.findViewById(R.id.btnOk).performClick();
        // The result is delivered while the screen is paused and resume comes after, the same
        // order Android uses: onActivityResult runs before onResume.
        shadowOf(lte).receiveResult(padIntent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        controller.resume();

        // This is the same conversion the pad applied to the typed text, so it is the value
        // expected in the relay.
        int[] code = DisplayText.parseIdBytes("01X123456789");
        lte.findViewById(R.id.btn_write).performClick();
        // Waits for the menu_filesaved toast before looking at the device's tables.
        await(() -> lte.getString(R.string.menu_filesaved).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, int[]> tables = ReflectionHelpers.getField(device, "tables");
        // JIS header of gate 1 at 5-10, then one device row per unit from 29 (dac << 5 | unit):
        // gate 1's units 1, 2, 12, then the second gate's 3 and 12.
        assertArrayEquals(code, Arrays.copyOfRange(tables.get("1/1"), 5, 11));
        int[] relay = tables.get("1/1");
        // Rows begin every ten ints, at 29, 39 and on to 79. The fourth row holds 35 = (1 << 5) |
        // 3 and the fifth holds 44 = (1 << 5) | 12. The 0 at 79 shows there is no sixth row for
        // five devices.
        assertArrayEquals(new int[]{1, 2, 12, 35, 44, 0},
                new int[]{relay[29], relay[39], relay[49], relay[59], relay[69], relay[79]});

        // The write ends with the door area clear; a new read shows the written code.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the door-area dialog finishes the screen. The test waits for that and for
        // idle() so the second read starts with no traffic in flight.
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> lte.isFinishing() && StandInTestSupport.idle());
        ActvLteSetting again = openAndRead(new Intent(lte, ActvLteSetting.class)).get();
        // The fresh screen has to show the code as formatIdCode(code, true) formats it, read back
        // from the relay instead of carried over from the first screen.
        assertEquals(DisplayText.formatIdCode(code, true),
                ((TextView) again.findViewById(R.id.tvLte_Jis1)).getText().toString());
    }
}
