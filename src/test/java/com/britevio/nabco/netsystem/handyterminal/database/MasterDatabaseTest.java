/*
 * Loads the door controller model 120801010 from the master database, binds it in AppState, and
 * checks that its menus, items and value lists arrive with the expected texts. It also checks that
 * a data array pushed through AppState ends up as item values. Both tests share the singleton
 * database and AppState, so setup reinitialises both before each test.
 */
package com.britevio.nabco.netsystem.handyterminal.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The master database opens from the shipped asset Setting.zip, and a model's menus, items and
 * value lists load the way the settings screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDatabaseTest {
    /**
     * A singleton, so every test works on the same instance, and the setup reinitialises it each
     * time.
     */
    private final MasterDatabase db = MasterDatabase.getInstance();

    @Before
    public void openShippedDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        db.initDatabase(app);
        AppState.getInstance().loadModelData(app);
    }

    @Test
    public void aDoorControllersMenusLoadWithItemsAndValueLists() {
        UnitInfo unit = db.loadModelInfo(120801010);
        assertEquals("DC-100", unit.getLabel());
        assertEquals(32, unit.getDataLength());
        // The unit is bound to AppState before its slot map is read.
        AppState.getInstance().bindUnit(unit);

        CodeTable basic = unit.getSlotMapA().get(1);
        assertEquals("Basic settings", basic.getNames().get(1));
        MeasurementRecord timer = basic.getChildren().get(3);
        assertEquals("Hold-open timer", timer.getValues().get(1));
        // Details are keyed by value, so the entry for 30 carries the label "30".
        assertEquals("30", timer.getDetails().get(30).getLabels().get(1));
        // the stroke editor's menu holds the items it reads
        assertNotNull(unit.getSlotMapA().get(10).getChildren().get(4));
    }

    @Test
    public void unitDataPacksIntoAndOutOfTheMenuItems() {
        UnitInfo unit = db.loadModelInfo(120801010);
        AppState state = AppState.getInstance();
        state.bindUnit(unit);
        state.selectUnit(unit);
        // The data array is looked up by the model's label, not by its code.
        int[] data = db.loadDataArray("DC-100");
        // After the bits are applied, items 1 and 4 of menu 10 are expected to carry 2000 and 900
        // as their end times.
        state.applyCurrentBits(data, (byte) 0x05, false);
        assertEquals(2000, unit.getSlotMapA().get(10).getChildren().get(1).getEndTime());
        assertEquals(900, unit.getSlotMapA().get(10).getChildren().get(4).getEndTime());
        // An unknown model code gives null rather than an empty unit.
        assertNull(db.loadModelInfo(1));
    }
}
