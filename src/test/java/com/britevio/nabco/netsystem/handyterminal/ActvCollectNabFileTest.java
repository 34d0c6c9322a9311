package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.connect;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Refresh, collect and save write a zip holding one .nab file per unit the door device
 * stand-in reports, with the settings read from it; back asks before it leaves the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvCollectNabFileTest {

    @Test
    public void collectAndSaveWriteAZipOfTheUnitsSettings() throws Exception {
        // External storage is reported as mounted, so the storage root walked below is available
        // for the saved zip.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connect();
        ActvCollectNabFile screen = Robolectric.buildActivity(ActvCollectNabFile.class).setup().get();
        ListView rows = screen.findViewById(R.id.lv_devices);
        await(() -> rows.getAdapter().getCount() == 5 && idle());

        screen.findViewById(R.id.collect).performClick();
        UnitInfo door = null;
        for (UnitInfo unit : AppState.getInstance().getUserInfo().getAllItems()) {
            // Part count 12 with extra counter 0 picks the door unit; the loop keeps the last
            // match.
            if (unit.getPartCount() == 12 && unit.getExtraCounter() == 0) {
                door = unit;
            }
        }
        // door is reassigned in the loop, so this effectively final copy is what the lambdas below
        // can capture.
        UnitInfo read = door;
        // the stroke value of the stand-in's DC-100 table (bytes 4-5: D0 07)
        await(() -> read.getDataCopy()[4] == 0xD0 && idle());
        await(() -> screen.findViewById(R.id.save).isEnabled());
        // back asks before the collected rows are left: Cancel keeps the screen and its rows
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.coset_backMessage), shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // (the device's answer to a resumed session would come within 3 s)
        for (int i = 0; i < 60; i++) {
            // Sixty rounds of 50 ms of looper time plus 50 ms of real sleep give about 3 s in both
            // clocks, so a late device answer would be handled before the asserts.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertFalse(screen.isFinishing());
        assertEquals(5, rows.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.editMemo)).setText("gate");
        screen.findViewById(R.id.save).performClick();
        File root = Environment.getExternalStorageDirectory();
        List<File> zips = new ArrayList<>();
        // Each poll walks the whole tree again and clears the list first, so only the latest walk
        // counts; an I/O error returns false and await polls again.
        await(() -> {
            try (Stream<java.nio.file.Path> all = Files.walk(root.toPath())) {
                zips.clear();
                zips.addAll(all.map(java.nio.file.Path::toFile)
                        .filter(f -> f.getName().endsWith(".zip")).collect(Collectors.toList()));
            } catch (Exception e) {
                return false;
            }
            // the zip is read once the screen says it is saved
            return zips.size() == 1 && screen.getString(R.string.menu_filesaved).equals(ShadowToast.getTextOfLatestToast())
                    && idle();
        });
        File zip = zips.get(0);
        // The zip must sit in a folder named ZIP and take the memo text as its name prefix.
        assertEquals("ZIP", zip.getParentFile().getName());
        assertTrue(zip.getName().startsWith("gate"));
        try (ZipFile file = new ZipFile(zip)) {
            List<String> nab = Collections.list(file.entries()).stream().map(e -> e.getName())
                    .filter(n -> n.endsWith(".nab")).collect(Collectors.toList());
            // One .nab entry is expected for each of the five rows listed earlier.
            assertEquals(5, nab.size());
            // The expected bytes are a frame built from the unit's code, its name for the current
            // mode, its collected data and the entry stem "gate_1_12".
            byte[] expected = new com.britevio.nabco.netsystem.handyterminal.core.SerialFrame(
                    read.getCode(), (String) read.getNameTable().get(AppState.getInstance().getMode()),
                    read.getDataCopy(), "gate_1_12").getFrame();
            // findFirst().get() throws when no entry name holds "_1_12", which fails the test
            // instead of comparing.
            String doorEntry = nab.stream().filter(n -> n.contains("_1_12")).findFirst().get();
            assertArrayEquals(expected, file.getInputStream(file.getEntry(doorEntry)).readAllBytes());
        }
    }
}
