package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.comm.EventListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BeepPlayer;
import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;
import com.britevio.nabco.netsystem.handyterminal.view.CellGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The unit editors opened from the unit's settings menu: each shows its table of the unit, and a
 * confirmed change goes to the device (the stand-in) through the dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvEditorsTest {

    private DoorDeviceStandIn standIn;
    private String connected;

    private static void pumpUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Closes the link while this test's screen still listens, so no late event reaches it in the next test. */
    @After
    public void closeLink() throws InterruptedException {
        MessageDispatcher.getInstance().closeSession();
        pumpUntil(() -> !MessageDispatcher.getInstance().isEnabled(), 3000);
    }

    /** Connects to the stand-in and makes its unit (0, smac) of the model current, its data read. */
    private UnitInfo connectedUnit(int model, int smac, int screen, int[] data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", 500).commit();
        standIn = DoorDeviceStandIn.install();
        StringBuilder events = new StringBuilder();
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.setEventListener(new EventListener() {
            public void onReady() { events.append("refused"); }
            public void onError() { }
            public void onTimeout() { events.append("failed"); }
            public void onCancel() { events.append("connected"); }
        });
        dispatcher.initSession();
        dispatcher.sendString(DoorDeviceStandIn.ADDRESS);
        pumpUntil(() -> events.length() > 0, 8000);
        connected = events.toString();

        // what the launch screen (a DeviceActivity) set up before
        MasterDatabase.getInstance().initDatabase(app);
        BeepPlayer.getInstance().setContext(app);
        AppState as = AppState.getInstance();
        as.loadSettings(app);
        as.loadModelData(app);
        UnitInfo unit = MasterDatabase.getInstance().loadModelInfo(model);
        unit.setExtraCounter(0);
        unit.setPartCount(smac);
        as.selectUnit(unit);
        as.bindUnit(unit);
        as.setUnitFlags(unit);
        as.setUnitLabel(unit.getLabel());
        as.setLastUnit(unit);
        // the unit's values as read from the device (its table's length)
        as.applyCurrentBits(Arrays.copyOf(data, unit.getDataLength()), (byte) 0x05, false);
        as.setScreenIndex(screen);
        as.setMenuCode(screen);
        return unit;
    }

    /** The host plays the beep: Robolectric holds no media decoder. */
    private static void beepForTheHost() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static MeasurementRecord item(UnitInfo unit, int menu, int key) {
        return ((CodeTable) unit.getSlotMapA().get(menu)).getChildren().get(key);
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int[] deviceTable(int smac) {
        Map<String, int[]> tables = ReflectionHelpers.getField(standIn, "tables");
        return tables.get("0/" + smac);
    }

    /** A finger's tap on the list's row: down and up at its middle, as the list gets it on a handset. */
    private static void touchRow(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void clearTickedRow(Activity screen, int listId, int clearId) {
        touchRow((ListView) screen.findViewById(listId), 0);
        screen.findViewById(clearId).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void maintenanceCounterIsShownAndClearedWhenTicked() throws Exception {
        int[] data = new int[32];
        data[8] = 0x39;
        data[9] = 0x30;
        UnitInfo unit = connectedUnit(120801010, 12, 50, data);
        assertEquals("connected", connected);
        assertEquals(12345L, item(unit, 50, 1).getEndTime());

        ActvMaintenance screen = Robolectric.buildActivity(ActvMaintenance.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_maintenace);
        assertEquals(1, list.getAdapter().getCount());
        clearTickedRow(screen, R.id.lv_maintenace, R.id.maintenance_btn_clr);
        assertEquals(0L, item(unit, 50, 1).getEndTime());
        // the wait closes once the device has cleared it (and before the link closes)
        pumpUntil(StandInTestSupport::idle, 8000);
        assertTrue(idle());
    }

    @Test
    public void selfDiagnosisListsTheErrorsAndClearsThemOnTheDevice() throws Exception {
        int[] data = new int[32];
        data[12] = 2;
        UnitInfo unit = connectedUnit(120801010, 12, 90, data);
        assertEquals("connected", connected);

        ActvSelfErrCheck screen = Robolectric.buildActivity(ActvSelfErrCheck.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_selfcheck);
        assertEquals(1, list.getAdapter().getCount());
        clearTickedRow(screen, R.id.lv_selfcheck, R.id.selfcheck_btn_clr);

        assertEquals(0L, item(unit, 90, 1).getEndTime());
        pumpUntil(() -> deviceTable(12) != null && deviceTable(12)[12] == 0 && list.getAdapter().getCount() == 0, 8000);
        assertEquals(0, deviceTable(12)[12]);
        assertEquals(0, list.getAdapter().getCount());
    }

    /** True when the latest dialog shows and reads message. */
    private static boolean showing(String message) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    }

    @Test
    public void strokeLearningShowsTheMeasurementAndAPickedStrokeIsWrittenAndShown() throws Exception {
        int[] data = new int[32];
        // stroke 2000 mm, door width 900 mm: the stand-in's table
        data[4] = 0xD0;
        data[5] = 0x07;
        data[6] = 0x84;
        data[7] = 0x03;
        connectedUnit(120801010, 12, 10, data);
        assertEquals("connected", connected);
        beepForTheHost();
        ActvStrokeSetting screen = Robolectric.buildActivity(ActvStrokeSetting.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_stroke);
        assertEquals(2, list.getAdapter().getCount());

        Button half = (Button) screen.findViewById(R.id.btn_half_stroke);
        half.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.stroke_btnSetReducedStroke), shadowOf(dialog).getTitle().toString());
        assertEquals(half.getText().toString(), shadowOf(dialog).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, MessageDispatcher.getInstance().getMode());
        // the device takes the learning: the measurement shows until it reports the end
        String measuring = screen.getString(R.string.stroke_StrokeMesure);
        pumpUntil(() -> showing(measuring), 8000);
        assertTrue(showing(measuring));
        pumpUntil(StandInTestSupport::idle, 8000);
        assertTrue(idle());

        // convenient setup: a stroke from its value list is written and shown
        screen.findViewById(R.id.btn_convenient).performClick();
        ListView values = (ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.lv_item_value);
        int row = 0;
        while (((DetailRecord) values.getAdapter().getItem(row)).getTypeCode() != 1500) {
            row++;
        }
        values.performItemClick(values.getAdapter().getView(row, null, values), row, row);
        pumpUntil(() -> idle() && deviceTable(12) != null && deviceTable(12)[4] == 0xDC, 8000);
        assertEquals(1500, deviceTable(12)[4] | deviceTable(12)[5] << 8);
        assertTrue(idle());
        shadowOf(list).populateItems();
        assertEquals("1500 mm", ((TextView) list.getChildAt(0).findViewById(R.id.strok_contents_value)).getText().toString());

        // show changed values: the menu item flips the stored flag
        boolean checkDiff = AppState.getInstance().isCheckDiff();
        shadowOf(screen).clickMenuItem(R.id.menu_check_diff);
        assertEquals(!checkDiff, AppState.getInstance().isCheckDiff());
    }

    @Test
    public void vectorAreaShowsTheSensorTable() throws Exception {
        UnitInfo unit = connectedUnit(200348010, 1, 30, new int[32]);
        ActvVecSensorAreaSetting screen = Robolectric.buildActivity(ActvVecSensorAreaSetting.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_contents);
        assertEquals(7, list.getAdapter().getCount());
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.ll_vecSensorArea)).getChildCount() > 0);
        assertEquals(((CodeTable) unit.getSlotMapA().get(30)).getNames().get(AppState.getInstance().getMode()),
                screen.getActionBar().getTitle());
    }

    @Test
    public void vectorAreaValueChoiceIsWrittenToTheDevice() throws Exception {
        UnitInfo unit = connectedUnit(200348010, 1, 30, new int[32]);
        assertEquals("connected", connected);
        ActvVecSensorAreaSetting screen = Robolectric.buildActivity(ActvVecSensorAreaSetting.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_contents);
        shadowOf(list).populateItems();
        // row 1 is item 21 (output area, Off/On)
        assertEquals(21, ((MeasurementRecord) list.getAdapter().getItem(1)).getTypeCode());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        touchRow((ListView) dialog.findViewById(R.id.lv_item_value), 1);

        assertEquals(1L, item(unit, 30, 21).getEndTime());
        // menu 30 starts at byte 4; item 21 is bit 1
        // the wait closes when the device has taken it
        pumpUntil(() -> idle() && deviceTable(1) != null && (deviceTable(1)[4] & 0x02) != 0, 8000);
        assertEquals(0x02, deviceTable(1)[4] & 0x02);
        assertTrue(idle());
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void sensorAreaPaintedCellsComeBackAsPaintedAfterSaveAndReopen() throws Exception {
        int[] data = new int[32];
        // sensitivity 4 (byte 0)
        data[0] = 4;
        connectedUnit(200348010, 1, 20, data);
        assertEquals("connected", connected);
        ActvSensorAreaSetting screen = Robolectric.buildActivity(ActvSensorAreaSetting.class).setup().get();
        CellGridView grid = (CellGridView) ((ViewGroup) screen.findViewById(R.id.ll_sensorArea)).getChildAt(0);
        // cell 111: top row, first column left of the middle of 12
        assertEquals(111, ReflectionHelpers.<CellGrid>getField(grid, "model").getCells()[0][5].getSequence());

        // A, B, C and unused on cells 111, 112, 113 and 114 (columns 5 to 2 of the top row)
        int[] buttons = {R.id.tog_set_A, R.id.tog_set_B, R.id.tog_set_C, R.id.tog_set_Unuse};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grid.getWidth() * (5.5f - i) / 12, 1, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, grid.getWidth() * (5.5f - i) / 12, 1, 0));
        }
        screen.findViewById(R.id.btn_save).performClick();

        // The device takes it, the wait closes and the screen ends; the other items keep their
        // values (the table's CRC goes to its own bytes, menu 70).
        await(() -> screen.isFinishing() && idle());
        assertEquals(4, deviceTable(1)[0]);
        // re-opened on the table read back from the device: each cell as painted
        AppState.getInstance().applyCurrentBits(deviceTable(1), (byte) 0x05, false);
        ActvSensorAreaSetting reopened = Robolectric.buildActivity(ActvSensorAreaSetting.class).setup().get();
        CellGridView shown = (CellGridView) ((ViewGroup) reopened.findViewById(R.id.ll_sensorArea)).getChildAt(0);
        CellDisplay[] top = ReflectionHelpers.<CellGrid>getField(shown, "model").getCells()[0];
        assertEquals("1 2 3 15", top[5].getCode() + " " + top[4].getCode() + " " + top[3].getCode() + " " + top[2].getCode());
    }

    @Test
    public void sensorAreaPresetIsChosenFromTheShippedOnesAndSaved() throws Exception {
        int[] data = new int[32];
        // preset 1 (standard) in byte 10, as the stand-in's table
        data[10] = 1;
        connectedUnit(200348010, 1, 20, data);
        ActvSensorAreaSetting screen = Robolectric.buildActivity(ActvSensorAreaSetting.class).setup().get();
        Spinner presets = (Spinner) screen.findViewById(R.id.spin_preset);
        assertEquals(2, presets.getCount());
        assertEquals("Standard", presets.getSelectedItem().toString());
        presets.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wide", presets.getSelectedItem().toString());
        // the wide preset's 21 A cells (bytes 12-21 and the low half of 22) each show in the grid
        assertEquals(21, Collections.frequency(cellCodes(screen), 1L));
        screen.findViewById(R.id.btn_save).performClick();

        // the device holds them, and preset 2 in byte 10
        await(() -> screen.isFinishing() && idle());
        for (int i = 12; i <= 21; i++) {
            assertEquals(0x11, deviceTable(1)[i]);
        }
        assertEquals(1, deviceTable(1)[22] & 0x0F);
        assertEquals(2, deviceTable(1)[10]);
    }

    /** The codes the sensor area screen's grid shows, row by row. */
    private static List<Long> cellCodes(Activity screen) {
        List<Long> codes = new ArrayList<>();
        for (CellDisplay[] row : ReflectionHelpers.<CellGrid>getField(
                ((ViewGroup) screen.findViewById(R.id.ll_sensorArea)).getChildAt(0), "model").getCells()) {
            for (CellDisplay cell : row) {
                codes.add(cell.getCode());
            }
        }
        return codes;
    }

    /** Test from the screen's test button: "Testing..." shows. */
    private static AlertDialog startTest(Activity screen) throws Exception {
        screen.findViewById(R.id.testMenu).performClick();
        pumpUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing(), 8000);
        AlertDialog testing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.cmn_Testting), shadowOf(testing).getMessage().toString());
        return testing;
    }

    @Test
    public void operationTestFromTheTestMenuShowsTestingUntilStopped() throws Exception {
        connectedUnit(120801010, 12, 50, new int[32]);
        assertEquals("connected", connected);
        beepForTheHost();
        Activity screen = Robolectric.buildActivity(ActvMaintenance.class).setup().get();
        AlertDialog testing = startTest(screen);
        // the door runs on until Stop; the stop's deadline (10 s) then ends the wait
        pumpUntil(() -> false, 3000);
        assertTrue(testing.isShowing());
        answer(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        pumpUntil(() -> idle(), 8000);
        assertTrue(!testing.isShowing() && idle());
    }

    @Test
    public void operationTestOnTheSensorAreaScreenShowsTestingUntilStoppedAndKeepsTheCells() throws Exception {
        // AS-200, a revision below 10000: the test goes out with the screen's current values,
        // sensitivity 4, hold time 2 s and cells 112 and 121 painted A and B (byte 14)
        int[] data = new int[52];
        data[0] = 4;
        data[1] = 2;
        data[14] = 0x21;
        connectedUnit(200348010, 1, 20, data);
        beepForTheHost();
        ActvSensorAreaSetting screen = Robolectric.buildActivity(ActvSensorAreaSetting.class).setup().get();
        List<Long> painted = cellCodes(screen);
        AlertDialog testing = startTest(screen);
        // the sensor tests until Stop; then it ends its test, the wait closes and the cells show
        // as painted
        answer(DialogInterface.BUTTON_NEGATIVE);
        pumpUntil(() -> idle(), 8000);
        assertTrue(idle());
        assertEquals(painted, cellCodes(screen));
    }

    @Test
    public void nswAreaShowsItsTableAndDrawsTheArea() throws Exception {
        connectedUnit(120806010, 3, 40, new int[32]);
        ActvVecNswSensorAreaSetting screen = Robolectric.buildActivity(ActvVecNswSensorAreaSetting.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_contents_nsw);
        assertEquals(12, list.getAdapter().getCount());
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.ll_vecSensorArea_nsw)).getChildAt(0)
                instanceof com.britevio.nabco.netsystem.handyterminal.view.VecAreaView);
    }
}
