/*
 * Sets the licence count straight into the LICENSE_COMMON_PREF preferences and reads it back
 * through LicenseManager, checking the fresh-install, use and clear rules. It then starts
 * ActvSplash at chosen counts to see whether it moves on or stops. Each setCount commits
 * synchronously, so the manager's next read sees the new value.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.britevio.nabco.netsystem.handyterminal.ActvSplash;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The remaining licence count: a fresh install has none, each use takes one down to zero, a clear
 * leaves one, and the start warns at exactly 100 and at 50 or fewer.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private Application app;
    private LicenseManager licence;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager is a singleton, so it gets this test's application each time before any
        // count call.
        licence = LicenseManager.getInstance();
        licence.setContext(app);
    }

    private void setCount(int count) {
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", count).commit();
    }

    @Test
    public void aFreshInstallHasNoCountAndUseStopsAtZero() {
        // With no stored key the count reads 0.
        assertEquals(0, licence.getRemainCount());
        setCount(2);
        licence.useLicenseCount();
        assertEquals(1, licence.getRemainCount());
        licence.useLicenseCount();
        // The third use is made at 0, and the count stays at 0 rather than going negative.
        licence.useLicenseCount();
        assertEquals(0, licence.getRemainCount());
    }

    @Test
    public void clearLeavesOneUseAndNeverGrantsOne() {
        setCount(0);
        licence.clearLicenseCount();
        assertEquals(0, licence.getRemainCount());
        // A clear at 0 keeps 0, while a clear at 250 leaves exactly 1.
        setCount(250);
        licence.clearLicenseCount();
        assertEquals(1, licence.getRemainCount());
    }

    /** True when the splash goes straight on to the next screen, false when it stops to warn. */
    private boolean startsWithoutWarning(int count) {
        setCount(count);
        // The permissions and location are granted up front, so the outcome depends on the count.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ActvSplash splash = Robolectric.buildActivity(ActvSplash.class).setup().get();
        // Idling the main looper for 3 s lets the splash's delayed steps run before the check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A started next activity means the splash went on without stopping to warn.
        return shadowOf(splash).getNextStartedActivity() != null;
    }

    @Test
    public void theStartWarnsAtExactly100AndAt50OrFewer() {
        // 100 warns, 99 and 51 go straight on, and 50 warns again.
        assertEquals(false, startsWithoutWarning(100));
        assertEquals(true, startsWithoutWarning(99));
        assertEquals(true, startsWithoutWarning(51));
        assertEquals(false, startsWithoutWarning(50));
    }
}
