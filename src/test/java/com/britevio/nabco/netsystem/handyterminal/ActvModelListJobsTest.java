package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A gate's unit list with the door device stand-in connected: registration, the
 * gate system test (the area sensors AS-200 are of an extended type), leaving the gate through the
 * "clear the door area" confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ActvModelListJobsTest {

    private DoorDeviceStandIn standIn;
    private ActvLaunch launch;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", 500).commit();
        standIn = DoorDeviceStandIn.install();
        // the host plays the beep: Robolectric holds no media decoder
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(60000, 0));
        launch = Robolectric.buildActivity(ActvLaunch.class).setup().get();
        pickTheDevice();
    }

    /** The home screen's connect, the stand-in picked in the device list: connected. */
    private void pickTheDevice() {
        launch.findViewById(R.id.btn_connect_dest).performClick();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("device_address", DoorDeviceStandIn.ADDRESS)
                        .putExtra("device_name", DoorDeviceStandIn.NAME));
        await(() -> MessageDispatcher.getInstance().isEnabled() && idle());
    }

    @After
    public void close() {
        MessageDispatcher.getInstance().closeSession();
    }

    /** Opens the first gate's row of the given tab list and waits for its units (count rows). */
    private static ActvModelList openGate(int listId, int count) {
        ActvGateList gates = Robolectric.buildActivity(ActvGateList.class).setup().get();
        await(() -> AppState.getInstance().getUserInfo().getFlags()[0] && idle());
        ((ListView) gates.findViewById(listId)).performItemClick(null, 0, 0);
        ActvModelList models = Robolectric.buildActivity(ActvModelList.class,
                shadowOf(gates).getNextStartedActivity()).setup().get();
        ListView units = models.findViewById(R.id.lv_devie);
        await(() -> units.getAdapter().getCount() == count && idle());
        return models;
    }

    @Test
    public void registrationConfirmReloadsTheGatesUnitsFromTheDevice() {
        // the registration read (0x31 to every gate) lists each gate's registered units: gate 0's
        // three and gate 1's two; the stand-in's mat ID 3 on gate 0 is not registered yet
        ActvModelList models = openGate(R.id.lv_gate_reg, 5);
        View reg = models.findViewById(R.id.reg);
        assertEquals(View.VISIBLE, reg.getVisibility());
        reg.performClick();
        // the registration names gate 0: the wait closes and the mat shows as a sixth row
        ListView units = models.findViewById(R.id.lv_devie);
        await(() -> AppState.getInstance().getUserInfo().getItems(0).size() == 4
                && units.getAdapter().getCount() == 6 && idle());
        assertEquals(3, AppState.getInstance().getUserInfo().getItems(0).get(2).getPartCount());
    }

    @Test
    public void backConfirmsTheDoorAreaThenLeavesTheGate() {
        ActvModelList models = openGate(R.id.lv_gate_set, 3);
        models.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        String clear = models.getString(R.string.gate_ClearDoorArea);
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && clear.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(models::isFinishing);
    }

    @Test
    public void systemTestWritesTheFramesAndShowsTheMonitorUntilStopped() {
        ActvModelList models = openGate(R.id.lv_gate_set, 3);
        View systemTest = models.findViewById(R.id.system_test);
        assertTrue(systemTest.isEnabled());
        Map<String, int[]> frames = ReflectionHelpers.getField(standIn, "frameTables");
        frames.clear();
        systemTest.performClick();
        String testing = models.getString(R.string.cmn_Testting);
        // "testing" follows the open, close and safe-sensor frames and the begin of the test
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && testing.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertTrue(frames.containsKey("0/12"));
        // the test runs on until it is stopped
        ProgressDialog running = (ProgressDialog) ShadowDialog.getLatestDialog();
        long later = System.currentTimeMillis() + 5000;
        await(() -> System.currentTimeMillis() > later);
        assertTrue(running.isShowing() && (Boolean) ReflectionHelpers.getField(models, "testRunning2"));
        // Reverse, then the monitor information, Reverse there too: the test runs on
        running.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> ShadowDialog.getLatestDialog() != running && ShadowDialog.getLatestDialog().isShowing());
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && ShadowAlertDialog.getLatestDialog().findViewById(R.id.lv_monitor) != null);
        AlertDialog monitor = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        monitor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> ShadowAlertDialog.getLatestDialog() != monitor && ShadowAlertDialog.getLatestDialog().isShowing()
                && ShadowAlertDialog.getLatestDialog().findViewById(R.id.lv_monitor) != null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // stopped: the wait message closes once the device has ended the test, with no error
        String wait = models.getString(R.string.com_dlg_wait_progress);
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && wait.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
        await(() -> !(Boolean) ReflectionHelpers.getField(models, "testRunning2") && idle());
    }

    @Test
    public void aReconnectAfterTheLinkIsLostDuringTheSystemTestLoadsTheGate() {
        ActvModelList models = openGate(R.id.lv_gate_set, 3);
        models.findViewById(R.id.system_test).performClick();
        String testing = models.getString(R.string.cmn_Testting);
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && testing.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
        standIn.switchOff();
        // the test ends on the lost link with its error, then its end
        String error = models.getString(R.string.cmn_menuTest) + " " + models.getString(R.string.com_dlg_CommunicationError);
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && error.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> models.getString(R.string.gate_SystemTest4).equals(ShadowToast.getTextOfLatestToast()));
        pickTheDevice();
        openGate(R.id.lv_gate_set, 3);
    }
}
