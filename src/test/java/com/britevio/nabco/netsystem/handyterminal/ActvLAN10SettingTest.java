package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The LAN module settings show the mode the module reports, send a new mode with the device
 * name they show (the connection's), and show the written mode when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvLAN10SettingTest {
    @Test
    public void showsTheModuleModeAndSendsTheName() {
        ActvModelMonitorTest.connect();
        ActvLAN10Setting lan = Robolectric.buildActivity(ActvLAN10Setting.class).setup().get();
        Spinner mode = lan.findViewById(R.id.lan10set_mode_spinner);
        // The stand-in's module answers mode 1, peer-to-peer: two choices, the second picked.
        await(() -> mode.getAdapter() != null && mode.getSelectedItemPosition() == 1);
        assertEquals(2, mode.getAdapter().getCount());
        assertEquals(lan.getString(R.string.lan_cboPermanentMode2), mode.getSelectedItem());

        // a name over the module's 8 characters is refused; after the error's OK the screen is
        // usable, and a shorter name is written with a new mode
        EditText name = lan.findViewById(R.id.lan10set_name_editText);
        name.setText("LONGNAME9");
        lan.findViewById(R.id.lan10set_ok).performClick();
        await(() -> shows(lan.getString(R.string.launch_SystemErrorCannotbeConnected)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        name.setText("GATE1");
        mode.setSelection(0);
        lan.findViewById(R.id.lan10set_ok).performClick();
        await(() -> shows(lan.getString(R.string.lan_labSuccess)));
        ShadowDialog.getLatestDialog().dismiss();

        // Opened again, the screen reads the written mode, easy connection, back from the module.
        Spinner again = Robolectric.buildActivity(ActvLAN10Setting.class).setup().get()
                .findViewById(R.id.lan10set_mode_spinner);
        await(() -> again.getAdapter() != null && StandInTestSupport.idle());
        assertEquals(lan.getString(R.string.lan_cboPermanentMode1), again.getSelectedItem());
    }

    private static boolean shows(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString());
    }
}
