package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The unit settings menu: opened after ActvModelList's unit sequence, it lists the unit's menus;
 * a menu with items expands and each transit menu opens its editing screen on its own table.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvMenuContentsListTest {

    @Test
    public void menusExpandAndTransitMenusOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        MasterDatabase.getInstance().initDatabase(app);
        AppState as = AppState.getInstance();
        as.loadSettings(app);
        as.loadModelData(app);
        // the calls ActvModelList makes for a tapped unit
        UnitInfo unit = MasterDatabase.getInstance().loadModelInfo(120801010);
        as.selectUnit(unit);
        as.bindUnit(unit);
        as.setUnitFlags(unit);
        as.setUnitLabel(unit.getLabel());
        as.setLastUnit(unit);

        ActivityController<ActvMenuContentsList> controller =
                Robolectric.buildActivity(ActvMenuContentsList.class).setup();
        ActvMenuContentsList screen = controller.get();
        assertEquals("DC-100", screen.getActionBar().getTitle());
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.elv_menucontents);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(unit.getSlotMapA().size(), adapter.getGroupCount());

        Class<?>[] expected = { null, ActvStrokeSetting.class, ActvMaintenance.class,
                ActvWriteData.class, ActvSelfErrCheck.class };
        for (int group = expected.length - 1; group >= 0; group--) {
            CodeTable menu = (CodeTable) adapter.getGroup(group);
            list.performItemClick(adapter.getGroupView(group, false, null, list),
                    list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
            if (expected[group] == null) {
                assertTrue(list.isGroupExpanded(group));
                assertFalse(menu.isEnabled());
            } else {
                assertFalse(list.isGroupExpanded(group));
                assertEquals(expected[group].getName(),
                        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                assertEquals(menu.getCode(), as.getScreenIndex());
                controller.pause().resume();
            }
        }
    }
}
