/*
 * Robolectric tests that start whatever activity the manifest's launch intent names, check that it
 * is ActvSplash, let the main looper run and return the class of the next activity it starts. A
 * @Before step gives each test the storage, fine-location and camera permissions and turns
 * location on. The screen chosen follows the "LicenseRemainCount" integer in the
 * "LICENSE_COMMON_PREF" preferences. With none stored the start leads to ActvLiscenseCommId; with
 * 500 stored it leads to ActvLaunch.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: once permissions are granted ActvCheckPermission hands on to the splash, whose
 * licence check picks the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvSplashTest {
    private Application app;

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Starts the manifest's launcher activity as the host does. */
    private String nextScreen() throws ClassNotFoundException {
        // Resolving the launch intent through the package manager tests the manifest's launcher
        // entry rather than a class named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(ActvSplash.class, splash.getClass());
        // Advances the main looper by three seconds, so any task the splash posts with a delay of
        // up to that long runs before the check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Null when nothing was started, and then the next line throws and fails the test.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutLicenceCountTheStartLeadsToTheLicenceScreen() throws Exception {
        assertEquals(ActvLiscenseCommId.class.getName(), nextScreen());
    }

    @Test
    public void withLicenceCountTheStartLeadsToLaunch() throws Exception {
        // commit() writes synchronously, so the count is stored before nextScreen() builds the
        // splash.
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", 500).commit();
        assertEquals(ActvLaunch.class.getName(), nextScreen());
    }
}
