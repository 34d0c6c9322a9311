package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.connect;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.QrData;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.ItemCodec;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The commissioning export loads the units, collects their settings, runs the completion
 * inspection (pass, and fail for a door that closes too fast), runs a test until Stop and writes
 * the export zip, the device list csv and nab.zip; a long press on a unit asks it to identify
 * itself. With no device list, a cached QR list alone is written to the csv.
 */
@RunWith(RobolectricTestRunner.class)
public class ActvCreateAdlinkZipTest {

    private static List<String> entries(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return Collections.list(file.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
        }
    }

    /** Runs the completion inspection; the lines of the stroke result dialog. */
    private static String[] inspect(ActvCreateAdlinkZip screen) {
        screen.findViewById(R.id.btn_completionInspection).performClick();
        String measured = screen.getString(R.string.stroke_finishMesureStopLengthAfterReversing);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(measured));
        String[] lines = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).split("\n");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(StandInTestSupport::idle);
        return lines;
    }

    @Test
    public void loadCollectAndWriteTheExport() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DoorDeviceStandIn standIn = connect();
        ActvCreateAdlinkZip screen = Robolectric.buildActivity(ActvCreateAdlinkZip.class).setup().get();
        ListView units = screen.findViewById(R.id.lv_setting_list);
        // before a device list, Collect, Completion inspection and Test can't be used
        int[] needList = {R.id.btn_collect, R.id.btn_completionInspection, R.id.testMenu};
        for (int id : needList) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
        assertFalse(screen.findViewById(R.id.btn_write).isEnabled());
        screen.findViewById(R.id.btn_update_dev).performClick();
        await(() -> units.getAdapter().getCount() == 3 && idle());
        for (int id : needList) {
            assertTrue(screen.findViewById(id).isEnabled());
        }

        int door = 0;
        for (int i = 0; i < units.getCount(); i++) {
            if (((UnitInfo) units.getAdapter().getItem(i)).getPartCount() == 12) {
                door = i;
            }
        }
        UnitInfo unit = (UnitInfo) units.getAdapter().getItem(door);
        screen.findViewById(R.id.btn_collect).performClick();
        await(() -> unit.getDataCopy()[4] == 0xD0 && idle());
        // the completion inspection measures the last door controller, gate 2's DC-500 (the host
        // plays its beep): its door closes at 300 mm/s and, reversed half way, stops 56 mm on,
        // within the 250 mm limit, and its last run's speeds and its open timer are within theirs;
        // raised to 700 mm/s it stops 306 mm on, outside
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + screen.getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(60000, 0));
        String pass = screen.getString(R.string.stroke_result_pass);
        String[] lines = inspect(screen);
        assertEquals(screen.getString(R.string.stroke_finishMesureStopLengthAfterReversing) + " 56 mm       " + pass, lines[0]);
        assertEquals(screen.getString(R.string.stroke_averageCloseSpeed) + " 300 mm/s     " + pass, lines[2]);
        assertEquals(screen.getString(R.string.stroke_openTimer) + " 5 s          " + pass, lines[3]);
        ReflectionHelpers.<Map<String, int[]>>getField(standIn, "tables").get("1/12")[1] = 7;
        assertEquals(screen.getString(R.string.stroke_finishMesureStopLengthAfterReversing) + " 306 mm       "
                + screen.getString(R.string.stroke_result_failure), inspect(screen)[0]);

        // Test on the DC-500: its door runs until Stop, and the wait closes once the app's 10 s
        // deadline has ended the run's wait; the screen goes on below
        screen.findViewById(R.id.testMenu).performClick();
        String testing = screen.getString(R.string.cmn_Testting);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && testing.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(StandInTestSupport::idle);

        units.getOnItemLongClickListener().onItemLongClick(units, null, door, door);
        assertEquals(screen.getString(R.string.coset_longTapNetDev, 1, 12,
                unit.getNameTable().get(AppState.getInstance().getMode())), ShadowToast.getTextOfLatestToast());

        await(() -> screen.findViewById(R.id.btn_write).isEnabled());
        screen.findViewById(R.id.btn_write).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        File msis = new File(Environment.getExternalStorageDirectory(), "MSIS");
        File[] dirs = msis.listFiles();
        assertEquals(1, dirs.length);
        File out = dirs[0];
        assertTrue(new File(out, "data.csv").isFile());
        String folder = String.format("G1-ID12[%s][%s]/", unit.getShortName(), unit.formatShortCode());
        List<String> export = entries(new File(out, "data.zip"));
        assertTrue(export.toString(), export.contains("config.csv") && export.contains(folder + "setting.csv"));
        assertEquals(3, entries(new File(out, "nab.zip")).stream().filter(n -> n.endsWith(".nab")).count());
    }

    @Test
    public void aCachedQrListAloneIsWrittenToTheCsv() throws Exception {
        // a QR list cached under the location code of a start from another app, and no device list
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QrData label = new QrData();
        label.parse("013123456701052409000123045");
        // two JIS labels: only the first gives a line
        QrData jis = new QrData();
        jis.parse("913123456701052409123456789");
        QrData jis2 = new QrData();
        jis2.parse("913123456801052409123456780");
        AppState.getInstance().setLocationCode("LOC1");
        FileStore.getInstance().writeBytes(RuntimeEnvironment.getApplication().getCacheDir().getPath(),
                "LOC1." + ItemCodec.getInstance().getTag(), ItemCodec.getInstance().encodeItems(new ArrayList<>(Arrays.asList(label, jis, jis2))));
        ActvCreateAdlinkZip screen = Robolectric.buildActivity(ActvCreateAdlinkZip.class).setup().get();
        AppState.getInstance().setLocationCode("");
        screen.findViewById(R.id.btn_write).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        File out = new File(Environment.getExternalStorageDirectory(), "MSIS").listFiles()[0];
        assertEquals(screen.getString(R.string.coset_savedDefPath, out.getPath()), ShadowToast.getTextOfLatestToast());
        // the header, the first JIS label's line and the label's line, and no zip
        assertEquals(Arrays.asList("00,,,,,1,,", "01,,,,,2491-2345-6789,,", "03,123456701,,,E,E249_0123AS[2409000123045],,"),
                Files.readAllLines(new File(out, "data.csv").toPath(), Charset.forName("SJIS")));
        assertEquals(1, out.list().length);
    }
}
