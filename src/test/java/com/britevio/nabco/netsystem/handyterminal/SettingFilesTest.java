/*
 * Robolectric tests of DC-100 settings files on external storage, built from the standard .nab
 * asset that template() reads. The offline tests walk ActvLaunch, ActvEditModelList and
 * ActvReadData through openOfflineReadData(), and listFromStorage() writes a SerialFrame file and
 * switches the load list to storage. The save test uses ActvWriteData on the unit the read step
 * left in AppState. The load test connects to DoorDeviceStandIn through the gate and model lists
 * before sending a file. The last test stages a file that ActvLaunch installs when built.
 */
package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings files of a unit saved, loaded into the device or into the offline
 * settings menu (a file of another length is refused), and staged files installed on the home
 * screen's resume.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFilesTest {

    /**
     * Asset path of the standard DC-100 settings file whose parsed values the tests compare
     * against and alter.
     */
    private static final String TEMPLATE = "NAB/data_en/DC-100/DC-100_standard.nab";

    private static byte[] template() throws Exception {
        // Reads the whole asset on each call; try-with-resources closes the stream even when
        // reading throws.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(TEMPLATE)) {
            return in.readAllBytes();
        }
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Stores a remaining count of 500 with a synchronous commit, so it is in place before
     * ActvLaunch is built.
     */
    private static void licence() {
        RuntimeEnvironment.getApplication().getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE)
                .edit().putInt("LicenseRemainCount", 500).commit();
    }

    /** The offline path: ActvLaunch's edit button, the model list's DC-100 row, ActvReadData. */
    private static ActvReadData openOfflineReadData() {
        licence();
        ActvLaunch launch = Robolectric.buildActivity(ActvLaunch.class).setup().get();
        launch.findViewById(R.id.btn_start_edit_setting).performClick();
        ActvEditModelList models = Robolectric.buildActivity(ActvEditModelList.class,
                shadowOf(launch).getNextStartedActivity()).setup().get();
        ListView list = models.findViewById(R.id.lv_devie);
        // Clicks each row whose adapter item is the string "DC-100"; that click starts
        // ActvReadData, whose intent the next step builds from.
        for (int i = 0; i < list.getCount(); i++) {
            if ("DC-100".equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        ActvReadData read = Robolectric.buildActivity(ActvReadData.class,
                shadowOf(models).getNextStartedActivity()).setup().get();
        // Returns only once the read button is enabled and StandInTestSupport.idle() reports true,
        // so callers click only after the screen has loaded.
        await(() -> read.findViewById(R.id.btn_read).isEnabled() && idle());
        return read;
    }

    /** Saves a DC-100 file on the storage, where Load data's second location lists it alone. */
    private static void listFromStorage(ActvReadData read, String name, int frameId, int[] values, String memo)
            throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ht/data_en/DC-100");
        dir.mkdirs();
        // The file's bytes are the frame SerialFrame builds from the frame ID, model label, values
        // and memo.
        Files.write(new File(dir, name).toPath(),
                new SerialFrame(frameId, "DC-100", values, memo).getFrame());
        ((Spinner) read.findViewById(R.id.loadspinner)).setSelection(1);
        await(() -> ((ListView) read.findViewById(R.id.filelist)).getCount() == 1 && idle());
    }

    @Test
    public void offlineEditLoadsTheTemplateIntoTheSettingsMenu() throws Exception {
        ActvReadData read = openOfflineReadData();
        // the folder the user chose is the one shown
        assertEquals("DC-100", ((TextView) read.findViewById(R.id.tv_model_name)).getText().toString());
        // Reading the template opens ActvMenuContentsList and leaves the DC-100 unit in AppState's
        // menu state, with the template's values as its data.
        read.findViewById(R.id.btn_read).performClick();
        Intent next = shadowOf(read).getNextStartedActivity();
        assertEquals(ActvMenuContentsList.class.getName(), next.getComponent().getClassName());
        UnitInfo unit = AppState.getInstance().getMenuState();
        assertEquals("DC-100", unit.getLabel());
        assertArrayEquals(new SerialFrame(template(), "t.nab", "NAB").getValues(), unit.getDataCopy());
    }

    @Test
    public void aFileOfAnotherLengthOrModelIsListedButRefused() throws Exception {
        SerialFrame standard = new SerialFrame(template(), "t.nab", "NAB");
        // one value short of the model's length, then a model that the master database doesn't hold
        int[] frameIds = {standard.getFrameId(), 999999};
        // Two passes, each on a fresh ActvReadData writing the same "refused.nab". Pass 0 keeps
        // the template's frame ID with valueCount - 1 values; pass 1 uses ID 999999 with all
        // values. Both must end in the loaddlg_lab4 alert.
        int[][] values = {Arrays.copyOf(standard.getValues(), standard.getValueCount() - 1), standard.getValues()};
        for (int i = 0; i < frameIds.length; i++) {
            ActvReadData read = openOfflineReadData();
            listFromStorage(read, "refused.nab", frameIds[i], values[i], "refused");
            read.findViewById(R.id.btn_read).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(read.getString(R.string.loaddlg_lab4),
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
    }

    @Test
    public void saveWritesTheUnitsDataToANabFileInItsLabelFolder() throws Exception {
        ActvReadData read = openOfflineReadData();
        read.findViewById(R.id.btn_read).performClick();
        UnitInfo unit = AppState.getInstance().getMenuState();

        // Built without an intent; it saves the unit the read step left in AppState's menu state.
        ActvWriteData write = Robolectric.buildActivity(ActvWriteData.class).setup().get();
        ((EditText) write.findViewById(R.id.filenameeditText)).setText("door1");
        ((EditText) write.findViewById(R.id.memoeditText)).setText("memo1");
        write.findViewById(R.id.btn_write).performClick();
        // The file name plus ".nab", in the folder named after the unit's label under ht/data_en.
        File file = new File(Environment.getExternalStorageDirectory(), "ht/data_en/DC-100/door1.nab");
        assertTrue(file.exists());
        // Parsing the file back checks all three parts written: the frame ID equals the unit code,
        // the values equal its data and the message equals the memo.
        SerialFrame saved = new SerialFrame(Files.readAllBytes(file.toPath()), "door1.nab", file.getParent());
        assertEquals(unit.getCode(), saved.getFrameId());
        assertArrayEquals(unit.getDataCopy(), saved.getValues());
        assertEquals("memo1", saved.getMessage());
        assertEquals(write.getString(R.string.menu_filesaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadSendsTheFilesValuesToTheConnectedUnit() throws Exception {
        licence();
        DoorDeviceStandIn standIn = DoorDeviceStandIn.install();
        ActvLaunch launch = Robolectric.buildActivity(ActvLaunch.class).setup().get();
        launch.findViewById(R.id.btn_connect_dest).performClick();
        // Answers the device picker that the connect click started with the DoorDeviceStandIn
        // address and name, as a picked device would.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("device_address", DoorDeviceStandIn.ADDRESS)
                        .putExtra("device_name", DoorDeviceStandIn.NAME));
        await(() -> MessageDispatcher.getInstance().isEnabled() && idle());
        launch.findViewById(R.id.btn_start_setting).performClick();
        ActvGateList gates = Robolectric.buildActivity(ActvGateList.class,
                shadowOf(launch).getNextStartedActivity()).setup().get();
        // Waits until the first flag of the user info is set, then opens the first gate's model
        // list.
        await(() -> AppState.getInstance().getUserInfo().getFlags()[0] && idle());
        ((ListView) gates.findViewById(R.id.lv_gate_set)).performItemClick(null, 0, 0);
        ActvModelList models = Robolectric.buildActivity(ActvModelList.class,
                shadowOf(gates).getNextStartedActivity()).setup().get();
        ListView units = models.findViewById(R.id.lv_devie);
        // Three units are listed. The one with part count 12 is clicked and its menu list is
        // built, and the wait ends when that unit's menu state is active.
        await(() -> units.getAdapter().getCount() == 3 && idle());
        for (int i = 0; i < units.getCount(); i++) {
            if (((UnitInfo) units.getAdapter().getItem(i)).getPartCount() == 12) {
                units.performItemClick(null, i, i);
            }
        }
        Robolectric.buildActivity(ActvMenuContentsList.class, shadowOf(models).getNextStartedActivity()).setup();
        await(() -> AppState.getInstance().getMenuState().isActive() && idle());

        // a saved file whose buzzer (byte 3) is on
        SerialFrame standard = new SerialFrame(template(), "t.nab", "NAB");
        int[] values = standard.getValues();
        values[3] = 1;
        ActvReadData read = Robolectric.buildActivity(ActvReadData.class).setup().get();
        listFromStorage(read, "buzzer.nab", standard.getFrameId(), values, "buzzer on");
        read.findViewById(R.id.btn_read).performClick();
        await(read::isFinishing);
        // Reads the private "tables" map of DoorDeviceStandIn by reflection and takes the table
        // held under "0/12" for comparison with the values sent.
        Map<String, int[]> tables = ReflectionHelpers.getField(standIn, "tables");
        int[] held = tables.get("0/12");
        // the self diagnosis (menu 90, bytes 12-13) keeps the unit's error history
        values[12] = 2;
        values[13] = 3;
        // The expected array is the file's values with positions 12 and 13 set to 2 and 3. copyOf
        // cuts the held table to the file's length, or pads it with zeros, and Arrays.toString
        // gives a readable mismatch.
        assertEquals(Arrays.toString(values), Arrays.toString(Arrays.copyOf(held, values.length)));
        // Closes the link so it is not left open for later tests in the same sandbox.
        MessageDispatcher.getInstance().closeSession();
    }

    @Test
    public void resumeOfLaunchInstallsStagedFilesIntoTheModelsFolder() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // A staged file under ht/.install_temp that holds the template bytes.
        File staged = new File(ext, "ht/.install_temp/new.nab");
        staged.getParentFile().mkdirs();
        Files.write(staged.toPath(), template());
        licence();
        // setup() runs create, start and resume; the await below then polls until the install has
        // happened.
        Robolectric.buildActivity(ActvLaunch.class).setup();
        // The target is ht/data/DC-100, not the data_en folder the other tests use; the file keeps
        // its name, and the staged copy is gone once the wait ends.
        File installed = new File(ext, "ht/data/DC-100/new.nab");
        await(() -> installed.exists() && !staged.exists());
        assertArrayEquals(template(), Files.readAllBytes(installed.toPath()));
    }
}
