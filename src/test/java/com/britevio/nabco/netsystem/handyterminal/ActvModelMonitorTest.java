package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live monitor of gate 0 and the detail of its door controller (unit ID 12) show the
 * state the door device stand-in streams; sort mode reorders the rows; gate 1's door panel follows
 * its moving door.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvModelMonitorTest {
    private DoorDeviceStandIn device;

    /** Connects as a user does: home screen, connect, pick the stand-in in the device list. */
    static DoorDeviceStandIn connect() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", 500).commit();
        DoorDeviceStandIn device = DoorDeviceStandIn.install();
        ActvLaunch launch = Robolectric.buildActivity(ActvLaunch.class).setup().get();
        launch.findViewById(R.id.btn_connect_dest).performClick();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("device_address", DoorDeviceStandIn.ADDRESS)
                        .putExtra("device_name", DoorDeviceStandIn.NAME));
        // Connected, and the reads the home screen starts after the handshake are over.
        await(() -> MessageDispatcher.getInstance().isEnabled()
                && !ShadowDialog.getLatestDialog().isShowing());
        return device;
    }

    @Before
    public void connectAndPickGate() {
        device = connect();
        // What ActvGateList's monitor row leaves behind for gate 0.
        DataStore gates = AppState.getInstance().getUserInfo();
        gates.setCurrentPage(1);
        gates.setFinished(false);
        gates.setTotalPages(0);
    }

    // Row of the door controller (unit ID 12), -1 while the list does not hold it.
    private static int doorRow(ListView rows) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.item_mac)).getText().toString().equals("ID:12")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void monitorAndDetailFollowTheStreamedDoorState() {
        ActvModelMonitor monitor = Robolectric.buildActivity(ActvModelMonitor.class).setup().get();
        ListView rows = monitor.findViewById(R.id.lv_monitor);
        await(() -> doorRow(rows) >= 0);

        // Input word of the streamed cmd8 reports: bit 0 lights the row's fix1 mark.
        ReflectionHelpers.setField(device, "doorState", 1);
        await(() -> rows.getAdapter().getView(doorRow(rows), null, rows)
                .findViewById(R.id.value_tv_fix1).getVisibility() == View.VISIBLE);

        int door = doorRow(rows);
        rows.performItemClick(null, door, door);
        Intent next = shadowOf(monitor).getNextStartedActivity();
        assertEquals(ActvModelMonitorDetail.class.getName(), next.getComponent().getClassName());

        // Door state of the streamed cmd16 reports, shown by the door controller's detail view.
        ActvModelMonitorDetail detail = Robolectric.buildActivity(ActvModelMonitorDetail.class, next)
                .setup().get();
        ReflectionHelpers.setField(device, "doorState", 2);
        String moving = DisplayText.doorStateText(detail, 2);
        await(() -> moving.equals(((TextView) detail.findViewById(R.id.value_state_text))
                .getText().toString()));
    }

    @Test
    public void sortModeShowsUpDownAndMovesARow() {
        ActvModelMonitor monitor = Robolectric.buildActivity(ActvModelMonitor.class).setup().get();
        ListView rows = monitor.findViewById(R.id.lv_monitor);
        await(() -> rows.getAdapter().getCount() >= 2 && StandInTestSupport.idle());
        shadowOf(monitor).clickMenuItem(R.id.menu_sorting);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, first.findViewById(R.id.llReplacement).getVisibility());
        String id = ((TextView) first.findViewById(R.id.item_mac)).getText().toString();
        first.findViewById(R.id.btnDown).performClick();
        assertEquals(id, ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_mac)).getText().toString());
        shadowOf(monitor).clickMenuItem(R.id.menu_sorting);
        assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.llReplacement).getVisibility());
    }

    @Test
    public void doorPanelFollowsTheMovingDoorOfGate1() {
        // gate 1 holds the door controller DC-500 of group 120, whose door keeps moving
        AppState.getInstance().getUserInfo().setTotalPages(1);
        ActvModelMonitor monitor = Robolectric.buildActivity(ActvModelMonitor.class).setup().get();
        TextView state = monitor.findViewById(R.id.value_sys_state_text);
        ProgressBar position = monitor.findViewById(R.id.value_sys_doorposition);
        String layout = state.getText().toString();
        await(() -> !state.getText().toString().equals(layout));
        String first = state.getText().toString();
        int at = position.getProgress();
        await(() -> position.getProgress() != at);
        await(() -> !state.getText().toString().equals(first));

        // fixed input 1 lights the panel's Fix 1 alone
        ReflectionHelpers.setField(device, "doorInputs", 0x01);
        await(() -> monitor.findViewById(R.id.value_tv_sys_fix1).isEnabled());
        assertFalse(monitor.findViewById(R.id.value_tv_sys_fix6).isEnabled());
    }
}
