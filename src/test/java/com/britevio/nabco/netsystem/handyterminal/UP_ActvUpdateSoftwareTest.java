package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.connect;
import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.NswMessage;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The door controller chosen in the model list gets the blocks of an .nsw file for its model;
 * opened again after the restart, the unit reads the uploaded version; the file button hands the
 * unit to the companion chooser app when it is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class UP_ActvUpdateSoftwareTest {

    private static String hex(int[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * An .nsw file for model 120801010, version 1.0100: a header line, then 30 frames of 10 bytes
     * (command 0x12).
     * The app's key table is the all-zero placeholder, so a frame line is its plain bytes with the
     * command byte at index 2, scheme 0 and the byte sum last.
     */
    private static File nswFile() throws Exception {
        List<String> lines = new ArrayList<>();
        int[] head = {0x01, 16, 0x07, 0x25, 0, 0x07, 0x33, 0x46, 0xF2, 0, 1, 0, 100, 0, 0, 0, 31, 0};
        for (int i = 0; i < 17; i++) {
            head[17] = (head[17] + head[i]) & 0xFF;
        }
        lines.add(hex(head));
        for (int n = 0; n < 30; n++) {
            // the record at address 0 carries the image's version, 1.0100 as the header says
            int[] raw = n == 0 ? new int[]{0x12, 8, 0, 0, 0, 0, 0, 1, 0, 100, 0, 0}
                    : new int[]{0x12, 8, 0, n, 1, 2, 3, 4, 5, 6, 0, 0};
            for (int i = 1; i < 10; i++) {
                raw[2] = i == 2 ? raw[2] : (raw[2] + raw[i]) & 0xFF;
            }
            for (int i = 0; i < 11; i++) {
                raw[11] = (raw[11] + raw[i]) & 0xFF;
            }
            lines.add(hex(raw));
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dc100.nsw");
        Files.write(file.toPath(), lines);
        return file;
    }

    private static void answerYes() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsTheFilesBlocksToTheChosenUnit() throws Exception {
        File nsw = nswFile();
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("swupdate_file_path", nsw.getPath()).commit();
        connect();
        DoorDeviceStandIn standIn = ReflectionHelpers.callStaticMethod(DoorDeviceStandIn.class, "find",
                ReflectionHelpers.ClassParameter.from(String.class, DoorDeviceStandIn.ADDRESS));

        UP_ActvModelSelect select = Robolectric.buildActivity(UP_ActvModelSelect.class).setup().get();
        ListView units = select.findViewById(R.id.lv_devie);
        // gate 0's three units, gate 1's two and the LTE relay unit on line 1 (sub-units are listed here too)
        await(() -> units.getAdapter().getCount() == 6 && idle());
        for (int i = 0; i < units.getCount(); i++) {
            UnitInfo unit = (UnitInfo) units.getAdapter().getItem(i);
            if (unit.getPartCount() == 12 && unit.getExtraCounter() == 0) {
                units.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(UP_ActvUpdateSoftware.class.getName(), next.getComponent().getClassName());

        UP_ActvUpdateSoftware update = Robolectric.buildActivity(UP_ActvUpdateSoftware.class, next).setup().get();
        await(() -> update.findViewById(R.id.btnStartUpdate).isEnabled() && idle());
        update.findViewById(R.id.btnStartUpdate).performClick();
        answerYes();
        List<int[]> sent = ReflectionHelpers.getField(standIn, "firmware");
        List<int[]> blocks = new NswMessage(nsw.getPath()).getFrames();
        await(() -> sent.size() == blocks.size());
        assertEquals(2, blocks.size());
        for (int i = 0; i < blocks.size(); i++) {
            assertArrayEquals(blocks.get(i), java.util.Arrays.copyOf(sent.get(i), blocks.get(i).length));
        }
        // the reboot prompt follows the success toast
        await(() -> update.getString(R.string.swupdate_toast_upsuccess).equals(ShadowToast.getTextOfLatestToast()));
        answerYes();
        await(() -> update.isFinishing() && idle());
        // opened again, the restarted unit reads the uploaded version
        UP_ActvUpdateSoftware again = Robolectric.buildActivity(UP_ActvUpdateSoftware.class, next).setup().get();
        await(() -> again.findViewById(R.id.btnStartUpdate).isEnabled() && idle());
        assertEquals("DC. 1.0100", ((TextView) again.findViewById(R.id.tvBfSwRev)).getText().toString());

        PackageInfo library = new PackageInfo();
        library.packageName = "com.britevio.nabco.netsystem.handylibrary";
        library.applicationInfo = new android.content.pm.ApplicationInfo();
        library.applicationInfo.packageName = library.packageName;
        shadowOf(update.getPackageManager()).installPackage(library);
        update.findViewById(R.id.btnFileSelect).performClick();
        Intent chooser = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals("com.britevio.nabco.netsystem.handylibrary.ActvLaunch", chooser.getComponent().getClassName());
        assertEquals(120801010, chooser.getIntExtra("modelId", 0));
    }
}
