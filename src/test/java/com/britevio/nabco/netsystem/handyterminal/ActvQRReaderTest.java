package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.QrData;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.ItemCodec;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A camera frame showing a device label's QR code inside the scan area adds the parsed label
 * to the list; the same code again is not added twice; the list written to an .nqr file is read
 * back by another reader; a label read back from a file keeps its revision, so Write goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class ActvQRReaderTest {

    /** A 400 x 200 preview frame (Y plane, sensor orientation) with the code in columns 100-299. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[400 * 200 * 3 / 2];
        java.util.Arrays.fill(frame, 0, 400 * 200, (byte) 255);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (code.get(x, y)) {
                    frame[y * 400 + 100 + x] = 0;
                }
            }
        }
        return frame;
    }

    private static void answer(int button) {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aScannedLabelIsParsedIntoTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActvQRReader reader = Robolectric.buildActivity(ActvQRReader.class).setup().get();
        SurfaceView preview = reader.findViewById(R.id.sfv_cam);
        await(() -> preview.getVisibility() == View.VISIBLE);
        Camera camera = ReflectionHelpers.getField(reader, "camera");
        ShadowCamera.ShadowParameters sizes = shadowOf(camera.getParameters());
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(400, 200);
        // the host's part: the preview surface is created once it is shown
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        String label = "013123456701052409000123045";
        ListView rows = reader.findViewById(R.id.clv_qr_dev_list);
        for (int i = 0; i < 2; i++) {
            // the camera thread asks for one frame at a time
            Thread.sleep(1700);
            shadowOf(camera).invokePreviewCallback(frame(label));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, rows.getAdapter().getCount());
        QrData read = (QrData) rows.getAdapter().getItem(0);
        assertEquals(label, read.getRawCode());
        assertEquals("123456701", read.getId());
        assertEquals("E249_0123AS", read.getLabel());
        assertEquals(reader.getString(R.string.qrreader_alreadyScaned), ShadowToast.getTextOfLatestToast());

        // write without a name, then a new reader reads the .nqr file back from the list
        reader.findViewById(R.id.btn_write).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(reader.getString(R.string.qrreader_saved), ShadowToast.getTextOfLatestToast());
        ActvQRReader again = Robolectric.buildActivity(ActvQRReader.class).setup().get();
        ListView list = again.findViewById(R.id.clv_qr_dev_list);
        assertEquals(0, list.getAdapter().getCount());
        again.findViewById(R.id.btn_read).performClick();
        ShadowLooper.idleMainLooper();
        ListView files = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_nqr_file_list);
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(label, ((QrData) list.getAdapter().getItem(0)).getRawCode());
    }

    @Test
    public void aLabelReadBackKeepsItsRevisionSoWriteIsNotBlocked() throws Exception {
        // an .nqr file saved earlier: a label of version 0, with revision B set
        ActvQRReader reader = Robolectric.buildActivity(ActvQRReader.class).setup().get();
        QrData saved = new QrData();
        saved.parse("003123456701052409000123045");
        saved.setSeparator("B");
        FileStore.getInstance().writeBytes(reader.getCacheDir().getPath(), "saved." + ItemCodec.getInstance().getTag(),
                ItemCodec.getInstance().encodeItems(new ArrayList<>(Arrays.asList(saved))));

        reader.findViewById(R.id.btn_read).performClick();
        ShadowLooper.idleMainLooper();
        ListView files = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_nqr_file_list);
        files.performItemClick(null, 0, 0);
        assertEquals(1, ((ListView) reader.findViewById(R.id.clv_qr_dev_list)).getAdapter().getCount());
        reader.findViewById(R.id.btn_write).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(reader.getString(R.string.qrreader_writeNqrFileTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
