/*
 * Starts ActvURLscheme with the extras of a URL-scheme launch, then checks what it leaves in the
 * AppState singleton and where it goes next. The assertions trace each extra. "LOC42" from
 * locationcode comes back as the version text, with location-code mode off. "site1" from pathname
 * comes back as the software-update path. Collaborator "XC-GATE" goes with XC-gate mode on and
 * file-name input off. Mode "qrcode" opens ActvQRReader, after which the scheme activity is
 * finishing.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActvURLschemeTest {

    @Test
    public void schemeExtrasAreStoredAndTheChosenScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The same permissions and location state as in ActvSplashTest are set before the activity
        // is built.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Intent intent = new Intent(app, ActvURLscheme.class).putExtra("mode", "qrcode")
                .putExtra("collaborator", "XC-GATE").putExtra("locationcode", "LOC42")
                .putExtra("pathname", "site1").putExtra("csvfilename", "gate.csv");

        ActvURLscheme scheme = Robolectric.buildActivity(ActvURLscheme.class, intent).setup().get();

        AppState state = AppState.getInstance();
        assertTrue(state.isExternalLaunch());
        assertEquals("LOC42", state.getVersionText());
        assertFalse(state.isLocationCodeMode());
        assertEquals("site1", state.getSwUpdatePath());
        assertTrue(state.loadXcgateMode(app));
        assertFalse(state.canInputFileName(app));
        assertEquals(ActvQRReader.class.getName(),
                shadowOf(scheme).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scheme.isFinishing());
    }
}
