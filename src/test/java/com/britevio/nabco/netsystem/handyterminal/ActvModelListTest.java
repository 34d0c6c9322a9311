/*
 * Walks one connected session through three screens: the gate list, the first gate's unit list,
 * then the settings menu of its 12-part unit. Each activity is built from the intent the previous
 * screen started, so the test follows the real navigation path. Before each next click, await
 * blocks until the shared AppState holds the device's answers and idle() holds.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.connect;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A gate's setting row lists the units the door device stand-in reports, and a unit row
 * opens its settings menu with the values read from the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ActvModelListTest {

    @Test
    public void gateRowListsUnitsAndUnitRowOpensItsMenus() {
        connect();

        ActvGateList gates = Robolectric.buildActivity(ActvGateList.class).setup().get();
        // The first user-info flag must be set and the link idle before row 0 is clicked;
        // otherwise the gate list may still be empty.
        await(() -> AppState.getInstance().getUserInfo().getFlags()[0] && idle());
        ((ListView) gates.findViewById(R.id.lv_gate_set)).performItemClick(null, 0, 0);
        Intent next = shadowOf(gates).getNextStartedActivity();
        assertEquals(ActvModelList.class.getName(), next.getComponent().getClassName());

        ActvModelList models = Robolectric.buildActivity(ActvModelList.class, next).setup().get();
        ListView units = models.findViewById(R.id.lv_devie);
        await(() -> units.getAdapter().getCount() == 3 && idle());
        // Stays -1 if no unit has 12 parts. Because the loop overwrites it, the last matching row
        // wins when several match.
        int door = -1;
        for (int i = 0; i < units.getCount(); i++) {
            if (((UnitInfo) units.getAdapter().getItem(i)).getPartCount() == 12) {
                door = i;
            }
        }
        units.performItemClick(null, door, door);
        next = shadowOf(models).getNextStartedActivity();
        assertEquals(ActvMenuContentsList.class.getName(), next.getComponent().getClassName());

        ActvMenuContentsList menu = Robolectric.buildActivity(ActvMenuContentsList.class, next).setup().get();
        CodeTable stroke = AppState.getInstance().getMenuState().getSlotMapA().get(10);
        // the stroke value of the stand-in's DC-100 table (bytes 4-5: D0 07)
        await(() -> stroke.getChildren().get(1).getEndTime() == 2000 && idle());
        ExpandableListView list = menu.findViewById(R.id.elv_menucontents);
        // The list shows one group per entry in slot map A, so both counts must agree once the
        // read is done.
        assertEquals(AppState.getInstance().getMenuState().getSlotMapA().size(),
                list.getExpandableListAdapter().getGroupCount());
        assertEquals("DC-100", menu.getActionBar().getTitle());
    }
}
