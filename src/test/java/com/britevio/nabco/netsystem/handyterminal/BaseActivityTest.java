/*
 * A back-key press sent through dispatchKeyEvent to ActvLiscenseCommId must end in an alert dialog
 * whose message is the Auth_cmnkey_Auth_E01 string, which shows that the key reaches that screen's
 * own back handling.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void backKeyRunsTheScreensOwnBackStep() {
        ActvLiscenseCommId screen = Robolectric.buildActivity(ActvLiscenseCommId.class).setup().get();

        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(screen.getString(R.string.Auth_cmnkey_Auth_E01),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
