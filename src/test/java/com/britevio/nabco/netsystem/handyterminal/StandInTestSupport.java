package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Waits and the connect shared by the job tests that drive the screens against the door device stand-in. */
final class StandInTestSupport {
    private StandInTestSupport() {
    }

    /** Lets the main looper and the app's threads run until done holds (about 20 s at most). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** True when no dialog (such as the wait message) is showing. */
    static boolean idle() {
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Licence count, stand-in and a connection made from the home screen, as a user does. */
    static DoorDeviceStandIn connect() {
        // a link left from an earlier test in this sandbox is closed first
        MessageDispatcher link = MessageDispatcher.getInstance();
        if (link.isEnabled()) {
            link.closeSession();
            await(() -> !link.isEnabled());
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", 500).commit();
        DoorDeviceStandIn standIn = DoorDeviceStandIn.install();
        ActvLaunch launch = Robolectric.buildActivity(ActvLaunch.class).setup().get();
        launch.findViewById(R.id.btn_connect_dest).performClick();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("device_address", DoorDeviceStandIn.ADDRESS)
                        .putExtra("device_name", DoorDeviceStandIn.NAME));
        await(() -> MessageDispatcher.getInstance().isEnabled() && idle());
        return standIn;
    }
}
