package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.connect;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Licence screens, terminal settings, text size, developer mode, check-diff, crash recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSettingsTest {

    /**
     * Fetched again before each test, so every test sees Robolectric's fresh application and empty
     * preferences.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the count under the preference name and key that the licence screens read; commit()
     * stores it synchronously, before the next screen is built.
     */
    private void setCount(int count) {
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", count).commit();
    }

    /**
     * Casts the most recent dialog, so it throws ClassCastException if that dialog is not an
     * AlertDialog.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click runs the work the click posts, such as the next
     * dialog or started activity, before the caller asserts.
     */
    private static void answerYes() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** An area sensor of the master database made the current unit, as its menu screen leaves it. */
    private ActvVecSensorAreaSetting vectorScreen() {
        // The database must be initialised before loadModelInfo can return the unit for model
        // 200348010.
        MasterDatabase.getInstance().initDatabase(app);
        AppState as = AppState.getInstance();
        as.loadSettings(app);
        as.loadModelData(app);
        UnitInfo unit = MasterDatabase.getInstance().loadModelInfo(200348010);
        as.selectUnit(unit);
        as.bindUnit(unit);
        as.setUnitFlags(unit);
        as.setLastUnit(unit);
        // An all-zero current-data array sized to the unit's data length, so the editor has values
        // to list.
        as.applyCurrentBits(new int[unit.getDataLength()], (byte) 0x05, false);
        as.setScreenIndex(30);
        as.setMenuCode(30);
        // AppState is complete before setup(), so the editor is created with a current unit, as
        // its Javadoc describes.
        return Robolectric.buildActivity(ActvVecSensorAreaSetting.class).setup().get();
    }

    @Test
    public void commonKeyLeadsToTheKeyScreenWhichRefusesAnInvalidKey() {
        ActvLiscenseCommId commId = Robolectric.buildActivity(ActvLiscenseCommId.class).setup().get();
        ((Spinner) commId.findViewById(R.id.common_key_id_spinner)).setSelection(2);
        commId.findViewById(R.id.common_key_id_next).performClick();
        Intent next = shadowOf(commId).getNextStartedActivity();
        assertEquals(ActvLiscenseKeyId.class.getName(), next.getComponent().getClassName());

        ActvLiscenseKeyId keyId = Robolectric.buildActivity(ActvLiscenseKeyId.class, next).setup().get();
        // Spinner position 2 is expected to show as "(3)" on the key screen.
        assertTrue(((TextView) keyId.findViewById(R.id.liscensekeyid_str1)).getText().toString().endsWith("(3)"));
        ((EditText) keyId.findViewById(R.id.liscensekeyid_liscense)).setText("0123456789ABCDEF");
        keyId.findViewById(R.id.liscensekeyid_ok).performClick();
        assertEquals(keyId.getString(R.string.Auth_Auth_E12), message(latest()));
        // Nothing set a count in this test, so it is still 0 after the key is refused.
        assertEquals(0, LicenseManager.getInstance().getRemainCount());
    }

    @Test
    public void terminalSettingsShowTheCountTakeTheServiceKeyAndRenew() {
        setCount(500);
        ActvLaunch launch = Robolectric.buildActivity(ActvLaunch.class).setup().get();
        assertTrue(shadowOf(launch).clickMenuItem(R.id.htsetting_menuSetting));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(ActvHTSetting.class.getName(), next.getComponent().getClassName());

        ActvHTSetting setting = Robolectric.buildActivity(ActvHTSetting.class, next).setup().get();
        assertEquals("500", ((TextView) setting.findViewById(R.id.htSet_Cnt)).getText().toString());
        setting.findViewById(R.id.htsetting_RegetLiscence).performClick();
        // The first confirmation resets the shown count from 500 to 1; the second confirmation
        // opens the key screen.
        answerYes();
        assertEquals("1", ((TextView) setting.findViewById(R.id.htSet_Cnt)).getText().toString());
        answerYes();
        assertEquals(ActvLiscenseKeyId.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        ((EditText) setting.findViewById(R.id.htsetting_ServiceKey)).setText("0725270");
        setting.findViewById(R.id.htsetting_CommonKey).performClick();
        // The accepted service key sets flag Q at once, but the screen only finishes after delayed
        // work, so the looper clock is advanced by 400 ms first.
        assertTrue(AppState.getInstance().isFlagQ());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void textSizeChoiceIsStoredAndResizesTheListRows() {
        connect();
        // visible() attaches and lays out the screen, so the list has child rows to measure with
        // getChildAt(0).
        ActvGateList screen = Robolectric.buildActivity(ActvGateList.class).setup().visible().get();
        await(() -> AppState.getInstance().getUserInfo().getFlags()[0] && idle());
        ListView rows = screen.findViewById(R.id.lv_gate_set);
        float before = ((TextView) rows.getChildAt(0).findViewById(R.id.gate_name)).getTextSize();
        // Always picks a size that differs from the current one: index 2 gives 0, and any other
        // index gives 2.
        int other = AppState.getInstance().getTextSizeIndex() == 2 ? 0 : 2;
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_changetextsize));
        ListView sizes = latest().findViewById(R.id.lv_item_size);
        shadowOf(sizes).performItemClick(other);
        // The default of -1 makes the check fail if nothing was stored.
        assertEquals(other, app.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("text_size_index", -1));
        // The rows can be resized after the click returns, so the test waits for the change
        // instead of asserting at once.
        await(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.gate_name)).getTextSize() != before);
    }

    @Test
    public void textSizeChoiceResizesTheVectorEditorsRows() {
        ActvVecSensorAreaSetting screen = vectorScreen();
        ListView rows = screen.findViewById(R.id.lv_contents);
        // Each measurement builds a fresh row through the adapter with getView(0, null, rows), so
        // no layout pass is needed and the check can follow the click directly.
        float before = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_value)).getTextSize();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_text_size));
        shadowOf((ListView) latest().findViewById(R.id.lv_item_size)).performItemClick(AppState.getInstance().getTextSizeIndex() == 2 ? 0 : 2);
        assertTrue(((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_value)).getTextSize() != before);
    }

    @Test
    public void footerLongPressEntersAndLeavesDeveloperMode() {
        ActvVecSensorAreaSetting screen = vectorScreen();
        View footer = screen.findViewById(R.id.ll_footer_exp);
        // Two long presses open the password dialog; after the password, a third long press leaves
        // developer mode again.
        footer.performLongClick();
        footer.performLongClick();
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.ed_password)).setText("0725270");
        dialog.findViewById(R.id.btn_input_ok).performClick();
        assertTrue(AppState.getInstance().isFlagQ());
        assertEquals(screen.getString(R.string.cmn_in_develop), ShadowToast.getTextOfLatestToast());

        footer.performLongClick();
        assertFalse(AppState.getInstance().isFlagQ());
        assertEquals(screen.getString(R.string.cmn_out_develop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkDiffMenuTogglesTheStoredFlagAndItsMark() {
        ActvVecSensorAreaSetting screen = vectorScreen();
        boolean before = AppState.getInstance().isCheckDiff();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_check_diff));
        // Using the old value as the default makes the check fail when the key was never written.
        assertEquals(!before, app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("check_diff", before));
        // A fresh menu is passed through onCreateOptionsMenu and onPrepareOptionsMenu to read the
        // check mark the screen would show.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertEquals(!before, menu.findItem(R.id.menu_check_diff).isChecked());
    }

    @Test
    public void aCrashOpensTheErrorScreenWhichRestartsAtTheSplash() {
        ActvLiscenseCommId screen = Robolectric.buildActivity(ActvLiscenseCommId.class).setup().get();
        // Calling the installed default handler directly simulates a crash on this thread without
        // throwing from the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("x"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActvException.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        ActvException error = Robolectric.buildActivity(ActvException.class, next).setup().get();
        assertEquals(error.getString(R.string.com_dlg_SystemError), message(latest()));
        answerYes();
        assertEquals(ActvSplash.class.getName(),
                shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }
}
