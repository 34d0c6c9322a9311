/*
 * Scans QR codes from the camera preview, keeps the decoded entries in an on-screen list, and
 * loads or saves that list as files in the app cache directory. A dedicated looper thread opens
 * and releases the camera and asks for one preview frame at a time. Each frame is cropped to the
 * scan band and decoded with ZXing, and the outcome goes as a numbered message to the UI handler.
 * That handler updates the list and frame colours and schedules the next frame request. The
 * surface is made visible only after the camera is open, so surfaceCallback finds the camera set
 * when it configures and starts the preview. Saving runs through a chain of confirmation dialogs
 * and ends either by finishing or by handing control to another app by URI.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.britevio.nabco.netsystem.handyterminal.core.QrData;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.ItemCodec;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceListAdapter3;
import com.britevio.nabco.netsystem.handyterminal.view.FocusedPosView;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;

/**
 * Activity whose state is used from two threads: camera work runs on the camera thread, while the
 * list and the views are changed on the UI thread through uiHandler.
 */
public class ActvQRReader extends BaseActivity {
    /**
     * Static lock held around Camera.open and release, so those two calls never overlap, even
     * across instances of this activity.
     */
    private static final Object CAMERA_LOCK = new Object();
    /**
     * Row index of the last long-press, read later by deleteDeviceCallback once the user confirms.
     */
    private int     selectedPos = 0;
    /**
     * Scanned entries in display order; the same list object backs deviceAdapter, so every change
     * needs notifyDataSetChanged on the UI thread.
     */
    private ArrayList<QrData> qrDevices = new ArrayList<>();
    /**
     * Saved file names, refilled in place by reloadNqrFileNames so that a list already built from
     * this object sees the new contents after a notify.
     */
    private ArrayList<String> nqrFileNames = new ArrayList<>();
    private Camera camera = null;
    private CameraThread cameraThread = null;
    /**
     * Despite the name, updatePreviewSize sets this to the left offset of the crop in
     * preview-frame pixels, and previewHeight below to the crop width; onPreviewFrame uses both.
     */
    private int     previewWidth = 0;
    private int     previewHeight = 0;
    /**
     * Last touch-down position as fractions of the preview view size (0..1), consumed by
     * previewClick.
     */
    private float   touchRatioX = 0.0f;
    private float   touchRatioY = 0.0f;
    /**
     * Measured in onWindowFocusChanged; both stay 0 until the window first gets focus.
     */
    private int     padHeight = 0;
    private int     camAreaHeight = 0;
    /**
     * Set by addDevice when a parse fails; it chooses which toast message 3 shows.
     */
    private boolean boxTypeError = false;

    private DeviceListAdapter3  deviceAdapter = null;
    private FocusedPosView      focusView = null;
    private SurfaceView         previewSurface = null;
    private LinearLayout        frameHeader = null;
    private LinearLayout        frameFooter = null;
    private LinearLayout        scanArea = null;

    /**
     * Runs on the main thread and handles six event codes: 0 camera opened, 1 code added, 2 code
     * already listed, 3 code rejected, 4 nothing decoded, 5 restore frame colour. Codes 1 to 4
     * also post the next one-shot frame request to the camera thread after a delay, so the scan
     * loop continues through these re-posts.
     */
    private  Handler uiHandler =  new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            int wait = 0;
            switch (msg.what) {
                case 0:
                    HtLogger.logData("CEVENT_CAMERA_OPEN");
                    // Making the surface visible creates it, which triggers surfaceCallback to set
                    // up and start the preview with the camera already open.
                    previewSurface.setVisibility(View.VISIBLE);
                    cameraThread.postTask(requestPreviewTask);
                    break;
                case 1:
                    HtLogger.logData("CEVENT_DETECT_QRCODE");
                    deviceAdapter.notifyDataSetChanged();
                    frameHeader.setBackgroundColor(getResources().getColor(R.color.frame_active_color));
                    frameFooter.setBackgroundColor(getResources().getColor(R.color.frame_active_color));
                    // The frame shows the active colour for 200 ms, then code 5 puts the wait
                    // colour back.
                    uiHandler.sendEmptyMessageDelayed(5, 200);
                    // Waits 1.5 s before the next frame, so a code still in view is not reported
                    // again at once.
                    wait = 1500;
                    break;
                case 2:
                    HtLogger.logData("CEVENT_DETECT_QRCODE");
                    frameHeader.setBackgroundColor(getResources().getColor(R.color.frame_active_color));
                    frameFooter.setBackgroundColor(getResources().getColor(R.color.frame_active_color));
                    uiHandler.sendEmptyMessageDelayed(5, 200);
                    wait = 1500;
                    Toaster.showToast(getApplicationContext(),
                            getResources().getString(R.string.qrreader_alreadyScaned), false);
                    break;
                case 3:
                    HtLogger.logData("CEVENT_CANT_ADD");
                    frameHeader.setBackgroundColor(getResources().getColor(R.color.frame_active_color));
                    frameFooter.setBackgroundColor(getResources().getColor(R.color.frame_active_color));
                    uiHandler.sendEmptyMessageDelayed(5, 200);
                    wait = 1500;
                    if(boxTypeError) {
                        Toaster.showToast(getApplicationContext(),
                                getResources().getString(R.string.qrreader_cantEntryBoxTypeErr), false);
                    } else {
                        Toaster.showToast(getApplicationContext(),
                                getResources().getString(R.string.qrreader_cantEntry), false);
                    }
                    break;
                case 4:
                    HtLogger.logData("CEVENT_UNDETECT_QRCODE");
                    // A miss retries sooner, after 0.5 s.
                    wait = 500;
                    break;
                case 5:
                    HtLogger.logData("CEVENT_RET_COLOR");
                    frameHeader.setBackgroundColor(getResources().getColor(R.color.frame_wait_color));
                    frameFooter.setBackgroundColor(getResources().getColor(R.color.frame_wait_color));
                    break;
            }
            // Local copy, because releaseCameraTask on the camera thread can null the field
            // between the check and the call.
            CameraThread thread = cameraThread;
            if (wait != 0 && thread != null) {
                thread.postTaskDelayed(requestPreviewTask, wait);
            }
            return ret;
        }
    });

    /**
     * A long-press asks for confirmation to delete the entry, naming it by category name and
     * label.
     */
    private AdapterView.OnItemLongClickListener deviceLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ListView list = (ListView)parent;
            HtLogger.logData( "pos:" + position);
            selectedPos = position;
            QrData selected = (QrData)list.getItemAtPosition(position);
            String name = selected.getCategoryName(getApplicationContext());
            String code = selected.getLabel();
            showOkCancel(deleteDeviceCallback,
                    getString(R.string.qrreader_deleteQrInfoTitle),
                    getString(R.string.qrreader_deleteQrInfo, name, code));
            return true;
        }
    };

    BaseActivity.ActionCallback deleteDeviceCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            if (selectedPos <= qrDevices.size()) {
                // Removes the row remembered at long-press time; the adapter then redraws from the
                // same list.
                qrDevices.remove(selectedPos);
                deviceAdapter.notifyDataSetChanged();
                Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_deleted), false);
            }
        }

        @Override
        public void onNegative() {

        }
        @Override
        public void onNeutral() {

        }
    };

    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When checkClickLock reports a lock, the tap is ignored. The lock is released here
            // for entries without a dash, or by a revision button in createVersionDialog.
            if(checkClickLock()) {
                return;
            }
            ListView list = (ListView)parent;
            QrData qrDev = (QrData)list.getItemAtPosition(position);
            // Only dashed entries need a revision chosen; the dialog sets it on this same QrData
            // object.
            if(qrDev.isDashed()) {
                View dlg = createVersionDialog(qrDev);
                showViewWithCancel(dlg);
            } else {
                resetClickLock();
            }
        }
    };

    /**
     * Reads the chosen file into a temporary list and, only on success, replaces the current
     * entries with it; the dialog closes either way.
     */
    private AdapterView.OnItemClickListener nqrFileClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logData("nqrList Click:" + position);
            ListView list = (ListView) parent;
            String fileName = (String) list.getItemAtPosition(position);
            ArrayList<QrData> nqrDevInfos = new ArrayList<>();
            boolean success = readDevices(getCacheDir().getPath(),
                    fileName, nqrDevInfos);
            if (success) {
                loadDevices(nqrDevInfos);
                deviceAdapter.notifyDataSetChanged();
            }
            dismissDialog();
        }
    };

    /**
     * Deletes the file, then refills nqrFileNames and notifies the list's adapter so the open list
     * drops the row.
     */
    private AdapterView.OnItemLongClickListener nqrFileLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ListView list = (ListView)parent;
            ArrayAdapter<String> adapter = null;
            String fileName = (String)list.getItemAtPosition(position);
            FileStore fileStore = FileStore.getInstance();

            if(fileStore.deleteFile(getCacheDir().getPath(), fileName)) {
                adapter = (ArrayAdapter<String>)list.getAdapter();
                if (adapter != null) {
                    reloadNqrFileNames();
                    adapter.notifyDataSetChanged();
                    Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_deleted), false);
                }
            }

            return true;
        }
    };

    private View.OnClickListener readFileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Refreshes the names first, so the dialog lists what the cache directory holds now.
            reloadNqrFileNames();
            String listMessage = getString(R.string.qrreader_readNqrFileMessage);
            View dlg = showListWithLongClick(listMessage, nqrFileNames, nqrFileClickListener, nqrFileLongClickListener);
            showCancelDialog((BaseActivity.ActionCallback)null, getString(R.string.qrreader_readNqrFileTitle), dlg);
        }
    };

    /**
     * Runs after the save confirmation. The auto name is used when the user may not type a name,
     * or in location code mode, where both export methods replace the name with a non-empty
     * version text anyway. Otherwise the user is asked whether to name the file.
     */
    BaseActivity.ActionCallback writeFileCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            AppState appState = AppState.getInstance();
            if(!appState.canInputFileName(getApplicationContext()) || appState.isLocationCodeMode()) {
                saveAutoNamedFile();
            } else {
                showYesNoMessage(saveNameCallback,
                        getString(R.string.qrreader_confirmSaveFileNameTitle),
                        getString(R.string.qrreader_confirmSaveFileNameMessage));
            }
        }

        @Override
        public void onNegative() {

        }
        @Override
        public void onNeutral() {

        }
    };

    /**
     * Yes opens a text-entry dialog for the name; No falls back to the timestamp name.
     */
    BaseActivity.ActionCallback saveNameCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            View inflatedView = createFileNameView();
            showValueEditDialog(saveNameDialog,
                    inflatedView,
                    getString(R.string.coset_saveXcTitle), inflatedView);
        }

        @Override
        public void onNegative() {
            saveAutoNamedFile();
        }
        @Override
        public void onNeutral() {

        }
    };

    private BaseActivity.ValueCallback<View> saveNameDialog = new BaseActivity.ValueCallback<View>() {
        @Override
        public void onNegativeValue(View v){
        }
        @Override
        public void onNeutralValue(View v){
        }
        // An underscore and FileStore's formatted date-time are added to the typed name, and
        // exportDevicesWithName then adds the extension. For example, "lineA" becomes "lineA_"
        // followed by that text; an empty entry still yields "_" plus the date-time.
        @Override
        public void onPositiveValue(View view) {
            String fileName;
            String subStream;
            FileStore fileStore = FileStore.getInstance();

            EditText et = (EditText)(view.findViewById(R.id.valueEditText));
            fileName = et.getText().toString();
            subStream = fileStore.formatDateTime(getApplicationContext());

            fileName += "_" + subStream;
            saveNamedFile(fileName);
        }
    };

    /**
     * Saving is blocked when any dashed entry still has the default separator; that warning dialog
     * gets a null callback, so confirming it does nothing. An empty list only shows a toast.
     */
    private Button.OnClickListener writeFileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(qrDevices.size() >0) {
                boolean isIncompatible = false;
                for (QrData qrDev : qrDevices) {
                    if (qrDev.isDashed()) {
                        if (qrDev.isSeparatorDefault()) {
                            isIncompatible = true;
                            break;
                        }
                    }
                }

                if(isIncompatible) {
                    showOkCancel(null,
                            getString(R.string.qrreader_version0Title),
                            getString(R.string.qrreader_version0Text));

                } else {
                    showOkCancel(writeFileCallback,
                            getString(R.string.qrreader_writeNqrFileTitle),
                            getString(R.string.qrreader_writeNqrFileMessage));
                }
            } else {
                Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_notingQrDevInfo), false);
            }
        }
    };

    /**
     * Switches the torch on or off. When the device reports no flash modes, the toggle is forced
     * back off and a toast explains. Nothing happens before the camera is open.
     */
    private CompoundButton.OnCheckedChangeListener flashToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Camera.Parameters param;
            if(camera != null) {
                param = camera.getParameters();
                List<String> flashModes = param.getSupportedFlashModes();
                if (flashModes != null) {
                    String mode = isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                    param.setFlashMode(mode);
                } else {
                    compoundButton.setChecked(false);
                    Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_ledDisable), false);
                }
                camera.setParameters(param);
            }
        }
    };

    private View.OnClickListener focusButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(camera != null) {
                float ratioX = 0.5f;
                // Focuses centred horizontally and, vertically, at half the pad's share of the
                // camera area. For example, a 300 px pad in a 1000 px area gives ratioY = 300 /
                // 2000 = 0.15.
                float ratioY = (float)padHeight / (camAreaHeight * 2);
                focusAt(ratioX, ratioY);
            }
        }
    };

    private View.OnClickListener previewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the fractions stored by previewTouchListener, which sees the touch-down before
            // the click fires.
            focusAt(touchRatioX, touchRatioY);
        }
    };

    /**
     * Runs on the camera thread, so the camera is opened there, and the Camera API delivers its
     * callbacks, onPreviewFrame included, on that thread's looper. Message 0 is sent even when the
     * device has no camera; camera then stays null and later tasks do nothing.
     */
    private Runnable openCameraTask = new Runnable() {
        @Override
        public void run() {
            if(camera == null) {
                PackageManager pm = getPackageManager();
                if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    synchronized (CAMERA_LOCK) {
                        camera = Camera.open();
                    }
                }
            }
            uiHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Posted from onPause onto the camera thread itself, so it ends by quitting its own looper.
     * Nulling cameraThread makes onResume create a fresh thread.
     */
    private Runnable releaseCameraTask = new Runnable() {
        @Override
        public void run() {
            if(camera != null) {
                synchronized (CAMERA_LOCK) {
                    camera.release();
                }
                camera = null;
            }
            if(cameraThread != null) {
                cameraThread.stopHandler();
                cameraThread = null;
            }
        }
    };

    /**
     * Asks for exactly one frame; further frames come only from the delayed re-posts in uiHandler.
     */
    private Runnable requestPreviewTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                camera.setOneShotPreviewCallback(previewFrameCallback);
            }
        }
    };

    /**
     * Returns false so the event still reaches the click listener.
     */
    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                touchRatioX = event.getX() / v.getWidth();
                touchRatioY = event.getY() / v.getHeight();
            }
            return false;
        }
    };

    /**
     * Consumes every touch, so nothing under the footer reacts.
     */
    private View.OnTouchListener footerTouchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            HtLogger.logMethod();
            // Takes the largest supported preview size, derives the crop band from its width,
            // rotates the display 90 degrees and starts the preview. Nothing starts when no size
            // is found.
            if (camera != null) {
                Camera.Parameters param = camera.getParameters();
                List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
                Camera.Size size = pickPreviewSize(previewSizes);
                if(size != null) {
                    param.setPreviewSize(size.width, size.height);
                    camera.setParameters(param);
                    // The frame width is its long side, which after the 90-degree rotation runs
                    // along the screen's vertical, so the crop ratios come from vertical layout
                    // heights.
                    updatePreviewSize(size.width);
                    camera.setDisplayOrientation(90);
                    try {
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                    } catch (IOException ex) {
                        HtLogger.logError(ex.toString());
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };

    private Camera.PreviewCallback previewFrameCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            HtLogger.logMethod();
            // Frame size is read from the parameters set in surfaceCallback.
            int frameWidth = camera.getParameters().getPreviewSize().width;
            int frameHeight = camera.getParameters().getPreviewSize().height;
            // Crops the luminance plane to a band starting previewWidth pixels from the left,
            // previewHeight pixels wide and full frame height; because of the rotation, this band
            // is the on-screen scan area.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes,
                    frameWidth, frameHeight,
                    previewWidth, 0,
                    previewHeight, frameHeight, false);

            final String result = decodeQrCode(source);
            if(result != null) {
                // Decoding runs on the camera thread, but the duplicate check and the list change
                // are posted to the UI thread, so qrDevices is changed only there.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isDuplicate(result)) {
                            uiHandler.sendEmptyMessage(2);
                        } else {
                            if(addDevice(result)) {
                                uiHandler.sendEmptyMessage(1);
                            } else {
                                uiHandler.sendEmptyMessage(3);
                            }
                        }
                    }
                });
            } else {
                uiHandler.sendEmptyMessage(4);
            }
        }
    };

    /**
     * HandlerThread that runs all camera work in order. The constructor starts the thread, so
     * startHandler can call getLooper, which waits until the looper exists.
     */
    private class CameraThread extends HandlerThread {
        Handler handler = null;

        CameraThread() {
            super("CameraHandlerThread");
            start();
        }
        public void startHandler() {
            HtLogger.logMethod();
            if(handler == null) {
                handler = new Handler(getLooper());
            }
        }

        /**
         * Any pending copy is removed first, so a task is queued at most once on this handler.
         */
        public void postTask(Runnable task) {
            HtLogger.logMethod();
            if(task != null && handler != null) {
                handler.removeCallbacks(task);
                handler.post(task);
            }
        }

        public  void postTaskDelayed(Runnable task, long delayMillis) {
            HtLogger.logMethod();
            if(task != null && handler != null) {
                handler.removeCallbacks(task);
                // As in postTask, a newer delay replaces a pending one for the same task.
                handler.postDelayed(task, delayMillis);
            }
        }

        public void stopHandler() {
            HtLogger.logMethod();
            // After quitting, handler is null, so later posts are silently skipped.
            if(handler != null) {
                handler.getLooper().quit();
                handler = null;
            }
        }
    };

    /**
     * Picks the widest size, breaking ties by greater height; for example, 1280x720, 1920x1080 and
     * 1920x1088 give 1920x1088. A null or empty list returns null.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        Camera.Size ret = null;
        int maxHeight = 0;
        int maxWidth = 0;
        HtLogger.logMethod();
        if (sizes == null) {
            return ret;
        }
        for(Camera.Size size : sizes) {
            if (maxWidth < size.width) {
                maxHeight = size.height;
                maxWidth = size.width;
                ret = size;
            } else if (maxWidth == size.width) {
                if (maxHeight < size.height) {
                    maxHeight = size.height;
                    ret = size;
                }
            }
        }
        return ret;
    }

    private void updatePreviewSize(int previewWidth) {
        View cameraArea = findViewById(R.id.ll_cam_area);
        int cameraAreaHeight = cameraArea.getHeight();
        int frameHeaderHeight = frameHeader.getHeight();
        int scanAreaHeight = scanArea.getHeight();
        // Maps layout heights onto the frame width. With width 1920, a 1000 px camera area, a 200
        // px header and a 400 px scan area, the crop width is 1920 * 0.4 = 768 and the offset 1920
        // * 0.2 = 384, so columns 384 to 1151 are decoded.
        this.previewHeight = (int)((double)previewWidth * ((double)scanAreaHeight / cameraAreaHeight));
        this.previewWidth = (int)((double)previewWidth * ((double)frameHeaderHeight / cameraAreaHeight));
    }

    /**
     * Builds the revision picker. Each of the seven buttons stores its own text as the entry's
     * separator, then redraws the list, releases the click lock and closes the dialog.
     */
    private View createVersionDialog(final QrData qrDev) {
        View dialog;
        final Button btnNone;
        final Button btnA;
        final Button btnB;
        final Button btnC;
        final Button btnD;
        final Button btnE;
        final Button btnF;
        HtLogger.logMethod();
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog = inflater.inflate(R.layout.dlg_ver0_rev,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView tv = dialog.findViewById(R.id.tvExplainVer0);
        tv.setText(getString(R.string.qrreader_setRevMsg, qrDev.getLabel()));
        btnNone = dialog.findViewById(R.id.btnVer0None);
        btnA = dialog.findViewById(R.id.btnVer0A);
        btnB = dialog.findViewById(R.id.btnVer0B);
        btnC = dialog.findViewById(R.id.btnVer0C);
        btnD = dialog.findViewById(R.id.btnVer0D);
        btnE = dialog.findViewById(R.id.btnVer0E);
        btnF = dialog.findViewById(R.id.btnVer0F);
        View.OnClickListener listner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button)view;
                qrDev.setSeparator(btn.getText().toString());
                deviceAdapter.notifyDataSetChanged();
                resetClickLock();
                dismissDialog();
            }
        };
        btnNone.setOnClickListener(listner);
        btnA.setOnClickListener(listner);
        btnB.setOnClickListener(listner);
        btnC.setOnClickListener(listner);
        btnD.setOnClickListener(listner);
        btnE.setOnClickListener(listner);
        btnF.setOnClickListener(listner);

        return  dialog;
    }

    /**
     * Text-entry view whose valueEditText is read later by saveNameDialog.
     */
    private View createFileNameView() {
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_valuetext_list,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView title = (TextView) view.findViewById(R.id.value_title);
        title.setText(getString(R.string.coset_saveXcMsg));
        EditText valueEdit = (EditText) view.findViewById(R.id.valueEditText);
        valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        return view;
    }

    /**
     * Loads into nqrFileNames the cache-directory files whose extension is the codec's tag.
     */
    private void reloadNqrFileNames() {
        HtLogger.logMethod();
        FileStore fileStore = FileStore.getInstance();
        ItemCodec codec = ItemCodec.getInstance();
        String extension = codec.getTag();
        fileStore.loadFileNames(nqrFileNames, getCacheDir().getPath(), extension);
    }

    /**
     * On success, returns to the launching app with done=true when started externally, otherwise
     * schedules finishing; on failure it shows a toast and stays on this screen.
     */
    private void saveAutoNamedFile() {
        boolean ret = exportDevices(getCacheDir().getPath(), qrDevices);
        if(ret) {
            Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_saved), false);
            AppState appState = AppState.getInstance();
            if(appState.isExternalLaunch()) {
                launchMsisApp(true);
            } else {
                scheduleFinish();
            }
        } else {
            Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_saveFail), false);
        }
    }

    /**
     * Handles the outcome the same way as saveAutoNamedFile, but with a caller-supplied name.
     */
    private void saveNamedFile(String name) {
        boolean ret = exportDevicesWithName(getCacheDir().getPath(), qrDevices, name);
        if(ret) {
            Toaster.showToast(getApplicationContext(),getString(R.string.qrreader_saved), false);
            AppState appState = AppState.getInstance();
            if(appState.isExternalLaunch()) {
                launchMsisApp(true);
            } else {
                scheduleFinish();
            }
        } else {
            Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_saveFail), false);
        }
    }

    private void launchMsisApp(boolean done) {
        Uri uri = Uri.parse("msismobile://");
        Intent itt = new Intent(Intent.ACTION_VIEW, uri);
        itt.putExtra("mode", "active");
        itt.putExtra("locationcode", AppState.getInstance().getVersionText());
        itt.putExtra("qrcode", done);
        startActivity(itt);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    /**
     * Returns the decoded text or null. Every decode failure, including no code found, is logged
     * and becomes null, which the caller reports as code 4.
     */
    private String decodeQrCode(PlanarYUVLuminanceSource source) {
        String ret = null;
        HtLogger.logMethod();
        BinaryBitmap sourceBmp = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new QRCodeReader();
        EnumMap<DecodeHintType, Boolean> hints;
        hints = new EnumMap<DecodeHintType, Boolean>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        try {
            Result result = reader.decode(sourceBmp, hints);
            ret = result.getText();
        } catch(Exception ex) {
            HtLogger.logError(ex.toString());
        }
        return ret;
    }

    /**
     * Moves the focus marker to the given fractions, sets one 100x100 focus area in camera
     * coordinates where supported, then starts autofocus.
     */
    private void focusAt(float ratioX, float ratioY) {
        if(camera != null) {
            HtLogger.logData("ratio_x:" + ratioX + " ratio_y:" + ratioY);
            focusView.setPosition(ratioX, ratioY);
            focusView.invalidate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Camera.Parameters param = camera.getParameters();
                int maxFocusAreas = param.getMaxNumFocusAreas();
                if (maxFocusAreas > 0) {
                    List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                    int touchSize = 50;

                    // map screen ratios to the camera's -1000..1000 area space (preview is rotated by 90 degrees)
                    int camX = (int) (ratioX * 2000);
                    // Example: ratioX 0.5 and ratioY 0.25 give camX 1000 and camY 500, so yPos = 0
                    // and xPos = -500, and the rect spans -550..-450 by -50..50.
                    int camY = (int) (ratioY * 2000);
                    // Screen X becomes camera Y, reversed, and screen Y becomes camera X; the
                    // clamp keeps the whole rect inside -1000..1000.
                    int yPos = clampCoordinate(1000 - camX, touchSize);
                    int xPos = clampCoordinate(camY - 1000, touchSize);

                    Rect rect = new Rect(xPos - touchSize, yPos - touchSize,
                            xPos + touchSize, yPos + touchSize);
                    Camera.Area focusArea = new Camera.Area(rect, 1);
                    focusList.add(focusArea);
                    param.setFocusAreas(focusList);
                    camera.setParameters(param);
                }
            }
            // Called even where focus areas are unsupported.
            camera.autoFocus(null);
        }
    }

    /**
     * Clears the list and re-adds each loaded raw code through addDevice, so file contents pass
     * the same format check and size cap as scans.
     */
    private void loadDevices(ArrayList<QrData> qrDevs) {
        HtLogger.logMethod();
        qrDevices.clear();
        for(int i =0; i < qrDevs.size(); i++) {
            // The separator is the second comma field of the stored code; split with -1 keeps an
            // empty last field, so "X," gives an empty separator. The last row is targeted because
            // addDevice appends.
            if (addDevice(qrDevs.get(i).getRawCode())) {
                // the revision read from the file goes onto the re-added row
                qrDevices.get(qrDevices.size() - 1).setSeparator(qrDevs.get(i).getCodeWithSeparator().split(",", -1)[1]);
            }
        }
    }

    /**
     * The do/while(false) lets each failure break out to the shared logging. A code is rejected
     * when the list already holds more than 30 entries, or when QrData.parse fails; in that case
     * boxTypeError takes the parser's box-type flag for the toast.
     */
    private boolean addDevice(String code) {
        String errorMsg = "";
        HtLogger.logMethod();
        boolean ret = false;
        do {
            if (qrDevices.size() > 30 /* max*/) {
                errorMsg = "over max device num";
                break;
            }
            QrData qrDev = new QrData();
            if (qrDev.parse(code)) {
                qrDevices.add(qrDev);
                ret = true;
                break;
            } else {
                boxTypeError = qrDev.isBoxTypeError();
            }
            errorMsg = "not Nab format";
        } while (false);
        if(!ret) {
            HtLogger.logWarning(errorMsg);
        }
        return  ret;
    }

    /**
     * Reads the raw bytes and lets ItemCodec decode them into devices; an IOException is logged
     * and yields false.
     */
    private boolean readDevices(String directory, String fileName, ArrayList<QrData> devices) {
        HtLogger.logMethod();
        boolean ret = false;
        try {
            FileStore fileStore = FileStore.getInstance();
            byte[] linesFromFile = fileStore.readBytes(directory, fileName, false, getApplicationContext());
            ItemCodec codec = ItemCodec.getInstance();
            ret = codec.decodeItems(devices, linesFromFile);
        } catch(IOException ex) {
            HtLogger.logError(ex.toString());
        }
        return ret;
    }

    /**
     * The file name is the current time as yyyyMMddHHmmss plus "." and the codec tag. In location
     * code mode, a non-empty version text replaces the time part. Only an
     * UnsupportedEncodingException makes this return false.
     */
    private boolean exportDevices(String dircetory, ArrayList<QrData> devices) {
        HtLogger.logMethod();
        boolean ret = true;
        try {
            ItemCodec codec = ItemCodec.getInstance();
            byte[] lines = codec.encodeItems(devices);
            FileStore fileStore = FileStore.getInstance();
            String extension = codec.getTag();
            CharSequence fileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance());
            AppState appState = AppState.getInstance();
            if(appState.isLocationCodeMode()) {
                String fixed = appState.getVersionText();
                if(fixed != null && (!fixed.equals(""))) {
                    fileName = fixed;
                }
            }
            fileName += ("." + extension);
            fileStore.writeBytes(dircetory, fileName.toString(), lines);
        } catch(UnsupportedEncodingException ex) {
            HtLogger.logError(ex.toString());
            ret = false;
        }
        return  ret;
    }

    /**
     * Same as exportDevices, except the base name comes from the caller; a non-empty version text
     * still overrides it in location code mode.
     */
    private boolean exportDevicesWithName(String dircetory, ArrayList<QrData> devices, String fName) {
        HtLogger.logMethod();
        boolean ret = true;
        try {
            ItemCodec codec = ItemCodec.getInstance();
            byte[] lines = codec.encodeItems(devices);
            FileStore fileStore = FileStore.getInstance();
            String extension = codec.getTag();
            CharSequence fileName = fName;
            AppState appState = AppState.getInstance();
            if(appState.isLocationCodeMode()) {
                String fixed = appState.getVersionText();
                if(fixed != null && (!fixed.equals(""))) {
                    fileName = fixed;
                }
            }
            fileName += ("." + extension);
            fileStore.writeBytes(dircetory, fileName.toString(), lines);
        } catch(UnsupportedEncodingException ex) {
            HtLogger.logError(ex.toString());
            ret = false;
        }
        return  ret;
    }

    /**
     * Limits raw so that a square of half-size area around it stays within -1000..1000. With area
     * 50 the range is -950..950, so -980 becomes -950.
     */
    private int clampCoordinate(int raw, int area) {
        int min = area - 1000;
        int max = 1000 - area;
        int ret = 0;
        if (raw < min) {
            ret = min;
        } else if (max < raw) {
            ret = max;
        } else {
            ret = raw;
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LinearLayout padForSfv = (LinearLayout) findViewById(R.id.ll_pad_for_sfv);
        LinearLayout camArea = (LinearLayout) findViewById(R.id.ll_cam_area);
        // Measured once the window has focus, when the layout has real heights; focusButtonClick
        // uses these values.
        padHeight = padForSfv.getHeight();
        camAreaHeight = camArea.getHeight();
    }



    @Override
    protected void onBackRequested() {
        // With entries present, leaving needs confirmation. Otherwise it sets finishLater and
        // leaves at once, to the launching app when started externally.
        if(qrDevices.size() > 0) {
            showOkCancel(backCallback,
                    getString(R.string.qrreader_backTitle),
                    getString(R.string.qrreader_backMessage));
        } else {
            finishLater = true;
            AppState appState = AppState.getInstance();
            if(appState.isExternalLaunch()) {
                launchMsisApp(false);
            } else {
                scheduleFinish();
            }
        }
    }

    /**
     * Confirm leaves without saving and passes done=false; cancel clears finishLater.
     */
    BaseActivity.ActionCallback backCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            AppState appState = AppState.getInstance();
            if(appState.isExternalLaunch()) {
                launchMsisApp(false);
            } else {
                scheduleFinish();
            }
        }

        @Override
        public void onNegative() {
            finishLater = false;
        }

        @Override
        public void onNeutral() {

        }
    };

    /**
     * Exact string match against each entry's raw code. It is checked before addDevice, so a
     * repeated scan gives message 2 rather than a second row.
     */
    private boolean isDuplicate(String barcodeNum) {
        boolean ret = false;
        for(int i = 0; i < qrDevices.size(); i++) {
            QrData qr = qrDevices.get(i);
            if(qr.getRawCode().equals(barcodeNum)) {
                HtLogger.logWarning("already entried");
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Looks in the cache directory for a file with the codec tag that matches the location code;
     * when it is found and reads successfully, it becomes the starting list.
     */
    private void importNqrFile(String locationCode) {
        FileStore fileStore = FileStore.getInstance();
        ItemCodec codec = ItemCodec.getInstance();
        String tag = codec.getTag();
        String nqrFileName = fileStore.findFile(this.getCacheDir().getPath(),
                tag, locationCode);
        if(nqrFileName != null) {
            ArrayList<QrData> nqrDevInfos = new ArrayList<>();
            boolean success = readDevices(getCacheDir().getPath(),
                    nqrFileName, nqrDevInfos);
            if (success) {
                loadDevices(nqrDevInfos);
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDevelopModeEnabled() {
    }

    @Override
    protected void refreshScreen() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.actv_qr_reader);
        Button btnRead = (Button)findViewById(R.id.btn_read);
        Button btnWrite = (Button)findViewById(R.id.btn_write);
        Button btnFocus = (Button)findViewById(R.id.btn_focus);
        ToggleButton ledToggle = (ToggleButton)findViewById(R.id.tgl_led);
        ListView deviceList = (ListView)findViewById(R.id.clv_qr_dev_list);
        LinearLayout warningFooter = (LinearLayout)findViewById(R.id.ll_footer);
        previewSurface = (SurfaceView)findViewById(R.id.sfv_cam);
        frameHeader = (LinearLayout)findViewById(R.id.ll_frame_header);
        frameFooter = (LinearLayout)findViewById(R.id.ll_frame_footer);
        scanArea = (LinearLayout)findViewById(R.id.ll_scan_area);
        focusView = (FocusedPosView)findViewById(R.id.cv_focused_pos);

        deviceAdapter = new DeviceListAdapter3(this, R.layout.row_item_qrcode, qrDevices);

        deviceList.setAdapter(deviceAdapter);

        btnRead.setOnClickListener(readFileClick);
        btnWrite.setOnClickListener(writeFileClick);
        btnFocus.setOnClickListener(focusButtonClick);
        ledToggle.setOnCheckedChangeListener(flashToggleListener);
        deviceList.setOnItemClickListener(deviceClickListener);
        deviceList.setOnItemLongClickListener(deviceLongClickListener);
        warningFooter.setOnTouchListener(footerTouchBlocker);
        previewSurface.setOnClickListener(previewClick);
        previewSurface.setOnTouchListener(previewTouchListener);
        previewSurface.getHolder().addCallback(surfaceCallback);

        AppState appState = AppState.getInstance();
        String locationCode = appState.getVersionText();
        // Runs after the adapter is set, so the loaded entries are shown at once.
        importNqrFile(locationCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the surface destroys it; the camera is released on its own thread, which also
        // stops that thread.
        previewSurface.setVisibility(View.GONE);
        if(cameraThread != null) {
            cameraThread.postTask(releaseCameraTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState appState = AppState.getInstance();
        appState.setCurrentScreen(TableConstants.ActivityId.ACTV_QRCODE_READER);
        // A new thread is created when the previous one was released. Opening is posted on every
        // resume, and openCameraTask skips Camera.open when camera is still set.
        if (cameraThread == null) {
            cameraThread = new CameraThread();
            cameraThread.startHandler();
        }
        cameraThread.postTask(openCameraTask);
    }
}
