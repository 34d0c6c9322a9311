/*
 * Checks ActvLaunch's connect, licence, clock-sync and link-loss flows against the in-process
 * DoorDeviceStandIn. Each test writes the licence count into the LICENSE_COMMON_PREF preferences
 * first, so the screen reads that count when it is created. connected() runs the whole pick: it
 * taps connect, builds the device list the tap started, clicks a paired row and passes the list's
 * result back to ActvLaunch. Answers from the device come in over time, so every wait goes through
 * pumpUntil, which runs the main looper until a condition holds. The @After method closes
 * MessageDispatcher's shared session so that no link is left over for the next test.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.ScannedDevice;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the home screen: connect through the device list to the door device stand-in,
 * refuse at no licence count, set the device clock, disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvLaunchTest {

    /**
     * Set by each call to launch(). Tests reach its private "link" and "time" fields by reflection
     * to cut the link or read the clock it was sent.
     */
    private DoorDeviceStandIn standIn;

    /**
     * Idles the main looper and sleeps 5 ms on each pass until done holds or millis have gone by.
     * It then asserts done once more, so a timeout fails the test instead of returning quietly.
     * With millis 10000 that is about ten seconds of polling.
     */
    private static void pumpUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * After the positive click, the looper is idled so that work the click posts, such as starting
     * the next screen, has run before the caller checks.
     */
    private static void answerYes() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * commit() writes the count before buildActivity, so the screen already sees it when setup()
     * creates it.
     */
    private ActvLaunch launch(int count) {
        RuntimeEnvironment.getApplication().getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE)
                .edit().putInt("LicenseRemainCount", count).commit();
        standIn = DoorDeviceStandIn.install();
        return Robolectric.buildActivity(ActvLaunch.class).setup().get();
    }

    /** Taps connect, picks the stand-in in the paired list and hands the list's result back. */
    private ActvLaunch connected() throws InterruptedException {
        // 500 licences are left, so the connect is allowed to go ahead.
        ActvLaunch launch = launch(500);
        launch.findViewById(R.id.btn_connect_dest).performClick();
        Intent pick = shadowOf(launch).getNextStartedActivity();
        assertEquals(ActvBluetoothDeviceList.class.getName(), pick.getComponent().getClassName());
        // The pick intent from ActvLaunch is passed to the list activity, so the list runs as it
        // would when started by that tap.
        ActvBluetoothDeviceList list = Robolectric.buildActivity(ActvBluetoothDeviceList.class, pick).setup().get();
        ListView paired = list.findViewById(R.id.discover_lv_paired_devices);
        // The test clicks row 0 of the paired list. The later name check expects this row to be
        // DoorDeviceStandIn.
        paired.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        // The two activities are built separately, so the list's result code and intent are handed
        // to ActvLaunch by hand as the answer to the pick intent.
        shadowOf(launch).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TextView state = launch.findViewById(R.id.lv_connect_state);
        // Waits up to ten seconds for lv_connect_state to show launch_Connected.
        pumpUntil(() -> launch.getString(R.string.launch_Connected).equals(state.getText().toString()), 10000);
        return launch;
    }

    @After
    public void close() throws InterruptedException {
        // Without this, an open session would stay in the MessageDispatcher instance and carry
        // into the next test.
        MessageDispatcher.getInstance().closeSession();
    }

    @Test
    public void connectThroughTheDeviceListUsesOneLicence() throws Exception {
        ActvLaunch launch = connected();
        assertEquals(DoorDeviceStandIn.NAME, ((TextView) launch.findViewById(R.id.lv_connect_dest_name)).getText().toString());
        // The count goes from 500 to 499, so one successful connect uses one licence.
        assertEquals(499, LicenseManager.getInstance().getRemainCount());
        // the device list now offers it among the recent devices
        ActvBluetoothDeviceList list = Robolectric.buildActivity(ActvBluetoothDeviceList.class).setup().get();
        ListView recent = list.findViewById(R.id.discover_lv_connected_diveces);
        // The device just connected is the first row of the recent-devices list.
        assertEquals(DoorDeviceStandIn.ADDRESS, ((ScannedDevice) recent.getAdapter().getItem(0)).getAddress());
    }

    @Test
    public void connectToAnAbsentDeviceShowsTheFailureToast() throws Exception {
        ActvLaunch launch = launch(500);
        launch.findViewById(R.id.btn_connect_dest).performClick();
        // The result names an address and the name GONE that the test uses for a device that is
        // not there, so the connect attempt fails.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("device_address", "00:09:DD:00:00:01").putExtra("device_name", "GONE"));
        pumpUntil(() -> launch.getString(R.string.launch_confail).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The count is still 500, so a failed connect uses no licence.
        assertEquals(500, LicenseManager.getInstance().getRemainCount());
    }

    @Test
    public void connectWithoutLicenceCountIsRefusedWithTheLicencePrompt() {
        ActvLaunch launch = launch(0);
        // Earlier starts are cleared, so the next started activity read below is the one that
        // follows the prompt.
        shadowOf(launch).clearNextStartedActivities();
        launch.findViewById(R.id.btn_connect_dest).performClick();
        answerYes();
        // Idling for 10 ms lets delayed work run as well as work posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(ActvLiscenseCommId.class.getName(), next.getComponent().getClassName());
        // No second screen is started: the refusal leads to ActvLiscenseCommId and nothing else.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void launchPromptsOnceBetween51And100AndShowsTheCount() {
        ActivityController<ActvLaunch> controller = Robolectric.buildActivity(ActvLaunch.class);
        // The count is written after buildActivity but before setup(). buildActivity does not
        // create the screen yet, so onCreate still reads 80.
        RuntimeEnvironment.getApplication().getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE)
                .edit().putInt("LicenseRemainCount", 80).commit();
        ActvLaunch launch = controller.setup().get();
        // the launch screen prompts when it resumes after itself (AppState.getCurrentScreen()
        // gives the screen before), e.g. back from the system's Bluetooth settings
        controller.pause().resume();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Both the prompt's message and tv_license_count carry the 80 that was written.
        assertTrue(shadowOf(prompt).getMessage().toString().contains("80"));
        TextView count = launch.findViewById(R.id.tv_license_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertTrue(count.getText().toString().endsWith("80"));
        controller.pause().resume();
        // A second pause and resume leaves the same dialog as the latest one, so the prompt
        // appears only once.
        assertSame(prompt, ShadowAlertDialog.getLatestDialog());
        answerYes();
        // Yes on this prompt opens ActvLiscenseKeyId, while the zero-count refusal opened
        // ActvLiscenseCommId.
        assertEquals(ActvLiscenseKeyId.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkLossShowsTheLossDialogThenReturnsToLaunch() throws Exception {
        ActvLaunch launch = connected();
        // A second screen is built on top, so the return to ActvLaunch shows up as an activity
        // started from this screen.
        ActvHTSetting other = Robolectric.buildActivity(ActvHTSetting.class).setup().get();
        // Closes the device's private link by reflection, so the loss starts from the device's
        // side.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(standIn, "link"), "close");
        String lost = launch.getString(R.string.launch_CommPortSignalDisappeared);
        // Waits up to eight seconds for a latest dialog whose title is
        // launch_CommPortSignalDisappeared.
        pumpUntil(() -> ShadowAlertDialog.getLatestDialog() != null
                && lost.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())), 8000);
        answerYes();
        assertEquals(ActvLaunch.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncTimeSendsTheClockThenDisconnectEndsTheSession() throws Exception {
        ActvLaunch launch = connected();
        // Toaster.nowTime() is read before the menu tap. The device's "time" field reaching at
        // least this value shows that the sync sent a clock no earlier than the tap.
        long before = Toaster.nowTime();
        assertTrue(shadowOf(launch).clickMenuItem(R.id.menu_synchronize));
        answerYes();
        pumpUntil(() -> (long) ReflectionHelpers.getField(standIn, "time") >= before, 5000);

        launch.findViewById(R.id.btn_disconnect_dest).performClick();
        TextView state = launch.findViewById(R.id.lv_connect_state);
        // The test waits for the state text to change before checking the dispatcher, so the
        // disconnect has had time to close the session.
        pumpUntil(() -> launch.getString(R.string.launch_Disconnected).equals(state.getText().toString()), 5000);
        assertTrue(!MessageDispatcher.getInstance().isEnabled());
    }
}
