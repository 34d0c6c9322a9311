/*
 * Drives MessageDispatcher with frames and edits one unit's flags directly, then reads the gate's
 * overlap and contradiction verdicts from the DataStore that AppState holds. Each test starts from
 * an initialised master database and freshly reset user info, so no state carries over from one
 * test to the next.
 */
package com.britevio.nabco.netsystem.handyterminal.screen.gate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The gate rules the dispatcher keeps in DataStore: two units on one ID are an overlap (ID error
 * on ActvModelList / UP_ActvModelSelect), a unit whose safe-sensor flags differ from its scene is a
 * contradiction (ActvModelList warns before leaving).
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * Taken from AppState after the reset, and the assertions expect the dispatcher to report into
     * this same store.
     */
    private DataStore store;

    @Before
    public void newGate() {
        MasterDatabase.getInstance().initDatabase(RuntimeEnvironment.getApplication());
        AppState.getInstance().resetUserInfo();
        store = AppState.getInstance().getUserInfo();
    }

    @Test
    public void twoUnitsOnOneIdAreAnOverlap() {
        MessageDispatcher dsp = MessageDispatcher.getInstance();
        // The second elements differ, 5 and 6, so the first call is expected to leave no failure.
        dsp.applyFramesForIndex(new ArrayList<>(Arrays.asList(
                new int[] {0, 5, 120801010}, new int[] {0, 6, 200348010})), 0);
        assertFalse(store.hasFailure());
        // Both frames now carry 5, which is the overlap that marks index 0 as failed.
        dsp.applyFramesForIndex(new ArrayList<>(Arrays.asList(
                new int[] {0, 5, 120801010}, new int[] {0, 5, 200348010})), 0);
        assertTrue(store.hasFailure());
        assertTrue(store.isFailed(0));
    }

    @Test
    public void safeSensorFlagsOffTheirSceneAreAContradiction() {
        UnitInfo sensor = new UnitInfo();
        sensor.setSectionA(2);
        sensor.setFeature77Flag(true);
        store.addItem(0, sensor, false);
        MessageDispatcher.getInstance().resetPending();
        assertFalse(store.hasSafeSensorContradiction(0));
        // With section A at 2 and feature 77 set, enabling flag A is the one change that turns the
        // check from false to true.
        sensor.setEnabledFlagA(true);
        MessageDispatcher.getInstance().resetPending();
        assertTrue(store.hasSafeSensorContradiction(0));
    }
}
