package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.connect;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.SparseArray;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The unit settings menu: opened after ActvModelList's unit sequence, it lists the unit's menus;
 * a menu with items expands and each transit menu opens its editing screen on its own table (the
 * NSW sensor's area editor, the maintenance counters cleared on the device); the migration menu
 * converts the unit's settings into another model's file.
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
        SparseArray<Class<?>> screens = new SparseArray<>();
        screens.put(10, ActvStrokeSetting.class);
        screens.put(20, ActvSensorAreaSetting.class);
        screens.put(30, ActvVecSensorAreaSetting.class);
        screens.put(40, ActvVecNswSensorAreaSetting.class);
        screens.put(50, ActvMaintenance.class);
        screens.put(60, ActvWriteData.class);
        screens.put(61, ActvWriteMigrationData.class);
        screens.put(62, SP_ActvCustomerSuggest.class);
        screens.put(90, ActvSelfErrCheck.class);
        screens.put(91, ActvSelfErrCheck.class);
        // door controller, area sensor, NSW sensor of the master database
        for (int model : new int[] {120801010, 200348010, 120806010}) {
            // the calls ActvModelList makes for a tapped unit
            UnitInfo unit = MasterDatabase.getInstance().loadModelInfo(model);
            as.selectUnit(unit);
            as.bindUnit(unit);
            as.setUnitFlags(unit);
            as.setUnitLabel(unit.getLabel());
            as.setLastUnit(unit);

            ActivityController<ActvMenuContentsList> controller =
                    Robolectric.buildActivity(ActvMenuContentsList.class).setup();
            ActvMenuContentsList screen = controller.get();
            assertEquals(unit.getLabel(), screen.getActionBar().getTitle());
            ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.elv_menucontents);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            assertEquals(unit.getSlotMapA().size(), adapter.getGroupCount());

            // from the last group back, so an expanded group moves no later row
            for (int group = adapter.getGroupCount() - 1; group >= 0; group--) {
                CodeTable menu = (CodeTable) adapter.getGroup(group);
                Class<?> expected = screens.get(menu.getCode());
                list.performItemClick(adapter.getGroupView(group, false, null, list),
                        list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
                if (expected == null) {
                    assertTrue(list.isGroupExpanded(group));
                    assertFalse(menu.isEnabled());
                    if (menu.getChildren().size() > 0) {
                        // an item row shows the item's name
                        TextView name = (TextView) adapter.getChildView(group, 0, false, null, list)
                                .findViewById(R.id.item_name);
                        assertEquals(menu.getChildren().valueAt(0).getValues().get(as.getMode()),
                                name.getText().toString());
                    }
                } else {
                    assertFalse(list.isGroupExpanded(group));
                    if (menu.getCode() == 61) {
                        // the target model is chosen first
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                    }
                    assertEquals(expected.getName(),
                            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
                    assertEquals(menu.getCode(), as.getScreenIndex());
                    controller.pause().resume();
                }
            }
        }
    }

    /** Opens the door controller's menu list the way the app does, the stand-in connected. */
    private static ActvMenuContentsList openDoorMenus() {
        return openMenus(0, 3, 12);
    }

    /** Opens the menu list of unit smac in gate row gate (of count units), as the app does. */
    private static ActvMenuContentsList openMenus(int gate, int count, int smac) {
        ActvGateList gates = Robolectric.buildActivity(ActvGateList.class).setup().get();
        await(() -> AppState.getInstance().getUserInfo().getFlags()[gate] && idle());
        ((ListView) gates.findViewById(R.id.lv_gate_set)).performItemClick(null, gate, gate);
        ActvModelList models = Robolectric.buildActivity(ActvModelList.class,
                shadowOf(gates).getNextStartedActivity()).setup().get();
        ListView units = models.findViewById(R.id.lv_devie);
        await(() -> units.getAdapter().getCount() == count && idle());
        for (int i = 0; i < units.getCount(); i++) {
            if (((UnitInfo) units.getAdapter().getItem(i)).getPartCount() == smac) {
                units.performItemClick(null, i, i);
            }
        }
        ActvMenuContentsList menu = Robolectric.buildActivity(ActvMenuContentsList.class,
                shadowOf(models).getNextStartedActivity()).setup().get();
        await(() -> AppState.getInstance().getMenuState().isActive() && idle());
        return menu;
    }

    /**
     * Taps the buzzer row of the basic settings menu (code 1; the buzzer, type 5, Off/On, shares
     * byte 3 with the reverse item, type 6), picks On and confirms; returns the value text of the
     * row shown once the wait has closed.
     */
    private static String setBuzzerOn(ActvMenuContentsList menu) {
        ExpandableListView list = menu.findViewById(R.id.elv_menucontents);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int group = AppState.getInstance().getMenuState().getSlotMapA().indexOfKey(1);
        list.expandGroup(group);
        int child = ((CodeTable) adapter.getGroup(group)).getChildren().indexOfKey(5);
        // the row scrolled into view, as the user does
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(row);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, child);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView values = dialog.findViewById(R.id.lv_item_value);
        assertEquals("On", values.getAdapter().getItem(1));
        values.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementRecord buzzer = AppState.getInstance().getMenuState().getSlotMapA().get(1).getChildren().get(5);
        await(() -> buzzer.getEndTime() == 1 && idle());
        return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.item_value))
                .getText().toString();
    }

    @Test
    public void offlineEditOnlyAppliesTheValue() {
        Application app = RuntimeEnvironment.getApplication();
        MasterDatabase.getInstance().initDatabase(app);
        AppState as = AppState.getInstance();
        as.loadSettings(app);
        as.loadModelData(app);
        as.setActiveMenu(1);
        // the calls ActvReadData makes for a file opened with no device
        UnitInfo unit = MasterDatabase.getInstance().loadModelInfo(120801010);
        as.selectUnit(unit);
        as.bindUnit(unit);
        as.setUnitFlags(unit);
        as.setUnitLabel(unit.getLabel());
        as.setLastUnit(unit);
        as.applyCurrentBits(new int[unit.getDataLength()], (byte) 5, false);
        ActvMenuContentsList menu = Robolectric.buildActivity(ActvMenuContentsList.class).setup().get();
        assertEquals("On", setBuzzerOn(menu));
        assertEquals(1, unit.getDataCopy()[3]);
    }

    @Test
    public void editedValueIsWrittenToTheDeviceAndReadBack() {
        connect();
        // as ActvLaunch's setting button does: the connected home
        AppState.getInstance().setActiveMenu(2);

        ActvMenuContentsList menu = openDoorMenus();
        assertEquals("On", setBuzzerOn(menu));
        MeasurementRecord timer = AppState.getInstance().getMenuState().getSlotMapA().get(1).getChildren().get(3);
        // the unit's initial values (InitValue) are what a row compares with
        assertEquals(5, timer.getDuration());

        // read back: the unit is read afresh from the device
        openDoorMenus();
        UnitInfo read = AppState.getInstance().getMenuState();
        assertEquals(1, read.getSlotMapA().get(1).getChildren().get(5).getEndTime());
        assertEquals(0, read.getSlotMapA().get(1).getChildren().get(6).getEndTime());
        assertEquals(5, read.getSlotMapA().get(1).getChildren().get(3).getEndTime());
    }

    @Test
    public void migrationWritesTheTickedItemsIntoTheTargetModelsFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DoorDeviceStandIn standIn = connect();
        AppState.getInstance().setActiveMenu(2);
        // area sensor 1 (AS-200) is set to sensitivity 7 (byte 0) and hold time 9 (byte 1)
        Map<String, int[]> tables = ReflectionHelpers.getField(standIn, "tables");
        tables.put("0/1", Arrays.copyOf(new int[]{7, 9, 0, 0, 0, 0, 0x12}, 52));
        ActvMenuContentsList menu = openMenus(0, 3, 1);

        openMenu(menu, 61);
        AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NS-300", targets.getListView().getAdapter().getItem(0));
        shadowOf(targets).clickOnItem(0);
        ActvWriteMigrationData write = Robolectric.buildActivity(ActvWriteMigrationData.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // every item starts ticked; the hold time is unticked
        ListView items = write.findViewById(R.id.migrationItemList);
        assertTrue(items.isItemChecked(0));
        shadowOf(items).performItemClick(1);
        assertFalse(items.isItemChecked(1));
        ((EditText) write.findViewById(R.id.filenameeditText)).setText("migrated");
        write.findViewById(R.id.btn_write).performClick();

        File file = new File(Environment.getExternalStorageDirectory(), "ht/data_en/NS-300/migrated.nab");
        assertTrue(file.exists());
        SerialFrame saved = new SerialFrame(Files.readAllBytes(file.toPath()), "migrated.nab", file.getParent());
        SerialFrame template;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open("NAB/data_en/NS-300/NS-300_standard.nab")) {
            template = new SerialFrame(in.readAllBytes(), "t.nab", "NAB");
        }
        assertEquals(template.getFrameId(), saved.getFrameId());
        assertEquals(7, saved.getValues()[0]);
        assertEquals(template.getValues()[1], saved.getValues()[1]);
        // the target model's settings menu opens on the converted values
        assertEquals(ActvMenuContentsList.class.getName(),
                shadowOf(write).getNextStartedActivity().getComponent().getClassName());
        assertEquals("NS-300", AppState.getInstance().getMenuState().getLabel());
        // back: the AS-200 menus show again, with its migration menu
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(menu);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(menu);
        assertEquals("AS-200", AppState.getInstance().getMenuState().getLabel());
        ExpandableListView list = menu.findViewById(R.id.elv_menucontents);
        SparseArray<CodeTable> menus = AppState.getInstance().getMenuState().getSlotMapA();
        assertEquals(menus.size(), list.getExpandableListAdapter().getGroupCount());
        assertEquals(menus.get(61), list.getExpandableListAdapter().getGroup(menus.indexOfKey(61)));
        // the link is closed for the tests that follow
        MessageDispatcher.getInstance().closeSession();
        await(() -> !MessageDispatcher.getInstance().isEnabled());
    }

    /** Taps the transit menu of the given code and returns the screen it starts. */
    private static Intent openMenu(ActvMenuContentsList menu, int code) {
        ExpandableListView list = menu.findViewById(R.id.elv_menucontents);
        int group = AppState.getInstance().getMenuState().getSlotMapA().indexOfKey(code);
        list.performItemClick(list.getExpandableListAdapter().getGroupView(group, false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void nswSensorOfGate1OpensItsAreaEditorWithTheDevicesValues() {
        connect();
        AppState.getInstance().setActiveMenu(2);
        // gate 1: the door controller DC-500 and the NSW sensor NS-300 (unit 3)
        ActvMenuContentsList menu = openMenus(1, 2, 3);
        assertEquals("NS-300", menu.getActionBar().getTitle());
        Intent next = openMenu(menu, 40);
        assertEquals(ActvVecNswSensorAreaSetting.class.getName(), next.getComponent().getClassName());
        ActvVecNswSensorAreaSetting editor = Robolectric.buildActivity(ActvVecNswSensorAreaSetting.class, next)
                .setup().get();
        assertEquals(12, ((ListView) editor.findViewById(R.id.lv_contents_nsw)).getAdapter().getCount());
        // the area size (menu 40 from byte 4, item 78 at its byte 3) as the stand-in's NS-300 holds it
        assertEquals(10, AppState.getInstance().getMenuState().getSlotMapA().get(40).getChildren().get(78).getEndTime());
    }

    @Test
    public void clearedCounterIsGoneWhenTheUnitIsReadAgain() {
        connect();
        AppState.getInstance().setActiveMenu(2);
        ActvMenuContentsList menu = openDoorMenus();
        // the stand-in's DC-100 has counted 12345 open/close cycles (maintenance, menu 50)
        assertEquals(12345, AppState.getInstance().getMenuState().getSlotMapA().get(50).getChildren().get(1).getEndTime());
        ActvMaintenance maintenance = Robolectric.buildActivity(ActvMaintenance.class, openMenu(menu, 50))
                .setup().get();
        ListView rows = maintenance.findViewById(R.id.lv_maintenace);
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        maintenance.findViewById(R.id.maintenance_btn_clr).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> idle());
        // read again from the device: the counter is gone
        openDoorMenus();
        assertEquals(0, AppState.getInstance().getMenuState().getSlotMapA().get(50).getChildren().get(1).getEndTime());
    }
}
