package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.ResponseParser;
import com.britevio.nabco.netsystem.handyterminal.settings.ZipBuilder;
import com.britevio.nabco.netsystem.handyterminal.core.comm.FocusListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.GateListAdapter;

import java.util.ArrayList;

public class ActvCollectNabFile extends BaseActivity {
    /**
     * Stays null until onCreate runs, which is why refreshScreen checks it before notifying.
     */
    private GateListAdapter listAdapter = null;

    /**
     * The same instance is bound to the list adapter in onCreate and handed to LoadDevicesThread.
     * It is cleared in place and never reassigned, and it is only changed on the UI thread, so the
     * adapter always sees its current contents.
     */
    private ArrayList<UnitInfo> devices = new ArrayList<>();

    /**
     * Read by the save listener at the save spinner's selected position, so its order must match
     * the list given to the spinner adapter in onCreate.
     */
    private ArrayList<String> saveFolders = new ArrayList<>();

    private Spinner saveSpinner = null;

    private Button saveButton = null;

    private Button refreshButton = null;

    private Button collectButton = null;

    /**
     * Indexed by a unit's extra counter, so only counters 0 to 3 fit, and SaveFilesThread loops
     * over exactly these four slots. A slot keeps its earlier value, 0 at first, when a later
     * request is not acknowledged.
     */
    private long[] startTimes = new long[4];

    private long[] endTimes = new long[4];

    /**
     * Local time, from Toaster.nowTime, at which the matching start time was acknowledged. It is
     * set only together with a successful startTimes entry.
     */
    private long[] captureTimes = new long[4];

    private MessageDispatcher deviceLink = MessageDispatcher.getInstance();

    /**
     * Registered on every resume. Every callback except the no-argument onShow only releases the
     * click lock. onShow dismisses the progress dialog and schedules the finish, which completes
     * the back and successful-save paths that call resumeSession.
     */
    private FocusListener deviceListener = new FocusListener() {
        @Override
        public void onFocus() {
            resetClickLock();
        }

        @Override
        public void onFocus(int handle) {
            resetClickLock();
        }

        @Override
        public void onBlur() {
            resetClickLock();
        }

        @Override
        public void onBlur(int handle) {
            resetClickLock();
        }

        @Override
        public void onShow() {
            HtLogger.logMethod();
            scheduleFinish();
            dismissProgress();
        }

        @Override
        public void onShow(int handle) {
            resetClickLock();
        }

        @Override
        public void onHide() {
            resetClickLock();
        }

        @Override
        public void onHide(int handle) {
            resetClickLock();
        }

        @Override
        public void onEnable() {
            resetClickLock();
        }

        @Override
        public void onEnable(int handle) {
            resetClickLock();
        }

        @Override
        public void onDisable() {
            resetClickLock();
        }

        @Override
        public void onDisable(int handle) {
            resetClickLock();
        }
    };

    private View.OnClickListener refreshListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignores the tap when checkClickLock returns true. Note that onResume goes through
            // this same check when it calls performClick.
            if (checkClickLock()) return;
            // The list is cleared and redrawn here, then the worker has the UI thread append into
            // this same instance, which the adapter displays.
            devices.clear();
            refreshScreen();
            // The worker gets this activity's list instance rather than a copy. It appends to it
            // only inside runOnUiThread.
            LoadDevicesThread worker = new LoadDevicesThread(devices);
            worker.start();
        }
    };

    private View.OnClickListener collectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (checkClickLock()) return;
            CollectSnapshotThread w = new CollectSnapshotThread();
            w.start();
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (checkClickLock()) return;
            HtLogger.logMethod();
            final Spinner modeSpinner = (Spinner) findViewById(R.id.modespinner);
            // Position 0 of the mode spinner means the individual files are also written into
            // subfolders. The zip archive is written either way.
            boolean copyToDevice = (modeSpinner.getSelectedItemPosition() == 0);
            // The spinner position is used directly as an index into saveFolders.
            String folder = saveFolders.get(saveSpinner.getSelectedItemPosition());
            EditText memoEdit = (EditText) findViewById(R.id.editMemo);
            // The memo text becomes the base name for the .snp and .zip files and the text stored
            // in each frame.
            String file = memoEdit.getText().toString();
            SaveFilesThread w = new SaveFilesThread(copyToDevice, folder, file);
            w.start();
        }
    };

    /**
     * Handles the confirmation shown by onBackRequested. Only the positive choice acts: it shows a
     * wait message, marks the slide transition for onPause and resumes the session, and the
     * listener's onShow then finishes the screen. The neutral and negative choices leave the
     * screen as it is.
     */
    ActionCallback backCallback = new ActionCallback() {
        @Override
        public void onPositive() {
            showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
            finishLater = true;
            MessageDispatcher.getInstance().resumeSession();
        }

        @Override
        public void onNeutral() {
        }

        @Override
        public void onNegative() {
        }
    };

    /**
     * Enables the collect button only when the device list is not empty and the user info has no failure.<br>
     * <b>Parameters:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     * <b>Return Values:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     */
    private void updateCollectButton() {

        // Despite its name, this flag ends up false if either the list is empty or the user info
        // reports a failure.
        boolean notEmpty = true;
        if (devices == null || devices.size() == 0) {
            notEmpty = false;
        }
        AppState appState = AppState.getInstance();
        DataStore userInfo = appState.getUserInfo();
        if (userInfo.hasFailure()) {
            notEmpty = false;
        }
        collectButton.setEnabled(notEmpty);
    }

    /**
     * Enables or disables the save button.<br>
     * This method enables the button only when the device list is not empty and every device: <br>
     * 1) is active, <br>
     * 2) is not of kind 0 or 1, <br>
     * 3) is not marked. <br>
     * <b>Parameters:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     * <b>Return Values:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     */
    private void updateSaveButton() {
        // Any single failing unit disables the button, because the loop does not stop early and
        // never sets the flag back to true. For example, one active unmarked unit of kind 2 plus
        // one of kind 0 leaves Save disabled.
        boolean testReady = false;
        if (devices != null && devices.size() != 0) {
            testReady = true;

            for (UnitInfo unitInfo : devices) {
                if (!unitInfo.isActive()) {
                    testReady = false;
                }
                int kind = unitInfo.getKind();
                if (kind == 1 || kind == 0) {
                    testReady = false;
                }
                if (unitInfo.isMarkedFlag()) {
                    testReady = false;
                }
            }
        }
        saveButton.setEnabled(testReady);
    }

    /**
     * This method is executed when back key is pressed. <br>
     * If the save button is enabled, a confirmation popup is shown. Otherwise it finishes this UI <br>
     * <b>Parameters:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     * <b>Return Values:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     */
    @Override
    protected void onBackRequested() {
        // Confirmation is asked only while saving is possible. Otherwise the code takes the same
        // steps as backCallback.onPositive without asking.
        if (saveButton.isEnabled()) {
            showYesCancel(backCallback, getString(R.string.qrreader_backTitle),
                    getString(R.string.coset_backMessage));
        } else {
            showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
            finishLater = true;
            MessageDispatcher.getInstance().resumeSession();
        }
    }

    @Override
    protected void onDevelopModeEnabled() {
        //do nothing
    }

    @Override
    protected void refreshScreen() {

        HtLogger.logMethod();

        // Both button states are recomputed from the current list before the adapter redraws the
        // rows.
        updateCollectButton();
        updateSaveButton();

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_collect_nabfile);

        HtLogger.logMethod();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.nabzip_title));
        }

        ListView lv = (ListView) findViewById(R.id.lv_devices);
        // Binds the adapter to the devices field itself, so items that the refresh worker adds
        // show up after the next notifyDataSetChanged.
        listAdapter = new GateListAdapter(getApplicationContext(), R.layout.row_item_collect_nabfile, devices);
        lv.setAdapter(listAdapter);
        // Rows are for display only; tapping them does nothing.
        lv.setOnItemClickListener(null);

        saveButton = (Button) findViewById(R.id.save);
        refreshButton = (Button) findViewById(R.id.refresh);
        collectButton = (Button) findViewById(R.id.collect);

        saveButton.setOnClickListener(saveListener);
        refreshButton.setOnClickListener(refreshListener);
        collectButton.setOnClickListener(collectListener);

        AppState appState = AppState.getInstance();
        // The mode value serves as the language index, here for the data folder name and in
        // SaveFilesThread for the name table lookup.
        int languageIndex = appState.getMode();
        saveSpinner = (Spinner) findViewById(R.id.savespinner);
        FileStore fstore = FileStore.getInstance();
        String leafFolder = fstore.dataFolderName(languageIndex);
        // saveFolders is passed in here and read later by the save listener, while the returned
        // list is what the spinner shows.
        ArrayList<String> folders = fstore.addStorageRoots(saveFolders, leafFolder, "", getApplicationContext());
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_item, folders);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
        saveSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Creates menu with items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        HtLogger.logMethod();

        MenuInflater actionmenu = getMenuInflater();
        actionmenu.inflate(R.menu.nabzip_menu, menu);
        return true;
    }

    /**
     * Changes text size.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        HtLogger.logMethod();

        switch (item.getItemId()) {
            // Only the text-size item is handled; any other id returns false so the framework can
            // process it.
            case R.id.menu_changetextsize:
                showTextSizeDialog();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        HtLogger.logMethod();

        // If a message dialog was still open and gets dismissed, the slide-out animation is
        // skipped. finishLater is always cleared at the end so the next pause starts fresh.
        if (dismissMessageDialog()) finishLater = false;

        if (finishLater) {
            overridePendingTransition(R.anim.slide_from_left,
                    R.anim.slide_to_right);
        }
        finishLater = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        AppState appState = AppState.getInstance();
        appState.setCurrentScreen(TableConstants.ActivityId.ACTV_NABZIP);

        // The listener is registered before the refresh starts, so callbacks raised during loading
        // reach this screen.
        deviceLink.setListenerH(deviceListener);
        // Runs the refresh listener, including its click-lock check, so the list is rebuilt on
        // every resume.
        refreshButton.performClick();
    }

    /**
     * Loads the device list and reads the time values of the devices.
     */
    private class LoadDevicesThread extends Thread {

        /**
         * Shadows the outer field. The constructor receives that same instance, and it is only
         * modified through runOnUiThread.
         */
        private ArrayList<UnitInfo> devices;

        private LoadDevicesThread(ArrayList<UnitInfo> devices) {
            this.devices = devices;
        }

        @Override
        public void run() {

            MessageDispatcher deviceLink = MessageDispatcher.getInstance();
            CommandSession session = deviceLink.getSession();
            AppState appState = AppState.getInstance();
            DataStore userInfo = appState.getUserInfo();
            // Clears earlier packets before this sequence of requests. clearTransport at the end
            // closes the sequence.
            session.clearPackets();

            postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);
            StatusCode status;
            ArrayList<int[]> responses = new ArrayList<>();

            // When the status is ACK, the response frames are applied before the user info is
            // checked for an ID failure. With any other status, the list is still filled from the
            // existing user info.
            status = session.readDeviceList(true, responses);
            if (status == StatusCode.ACK) {
                deviceLink.applyAllFrames(responses);
                if (userInfo.hasFailure()) {
                    showConfirmDialog(getString(R.string.launch_IDError),
                            getString(R.string.launch_IDOverlaps), false, getResources().getString(R.string.cmn_ok),
                            null, null);
                }
            }

            // add devices, on the UI thread that the adapter reads them on
            ArrayList<UnitInfo> items = userInfo.getAllItems();
            // Items are added even when the device list read failed. addAll runs on the UI thread
            // because the adapter reads this list there.
            runOnUiThread(() -> devices.addAll(items));

            // read the time values of the extended devices
            for (UnitInfo unit : items) {
                // Only extended units with qualifier C get time values. The extra counter picks
                // the array slot, so a counter above 3 would throw.
                if (unit.isExtended() && unit.hasQualifierC()) {
                    ValueHolder<int[]> response = new ValueHolder<>();
                    status = session.requestStartTime(unit.getExtraCounter(), unit.getPartCount(), response);
                    if (status == StatusCode.ACK) {
                        startTimes[unit.getExtraCounter()] = Toaster.toUnsigned(true, response.getValue());
                        // The capture time is taken right after the start time is acknowledged,
                        // and only then.
                        captureTimes[unit.getExtraCounter()] = Toaster.nowTime();
                    }
                    // The same holder is reused for the end-time request. Its value is stored only
                    // when this request is acknowledged.
                    status = session.requestEndTime(unit.getExtraCounter(), unit.getPartCount(), response);
                    if (status == StatusCode.ACK) {
                        endTimes[unit.getExtraCounter()] = Toaster.toUnsigned(true, response.getValue());
                    }
                }
            }

            // Refresh and dismissal are posted only after every time request has finished.
            postRefresh();
            postDismissProgress();
            session.clearTransport();
        }
    }

    /**
     * Collect Snapshot data
     */
    private class CollectSnapshotThread extends Thread {

        @Override
        public void run() {
            // One parser serves every unit and both snapshot types, so hasErrors is read right
            // after each parse, before the next parse replaces the result.
            ResponseParser snapshotParser = new ResponseParser();
            MessageDispatcher deviceLink = MessageDispatcher.getInstance();
            CommandSession session = deviceLink.getSession();
            AppState appState = AppState.getInstance();
            DataStore userInfo = appState.getUserInfo();
            session.clearPackets();

            postMessageWithCode("", getString(R.string.com_dlg_wait_collectSetting), false, 0);

            StatusCode status;
            for (UnitInfo info : userInfo.getAllItems()) {
                // The unit is selected before its requests are sent.
                appState.selectUnit(info);

                ValueHolder<int[]> responses = new ValueHolder<>();
                status = session.sendRequestForData(info.getExtraCounter(), info.getPartCount(),
                        info.isInExtraSet(),
                        info.getSectionB(),
                        responses);
                // Any status other than TIMEOUT, not just ACK, forwards the response values to
                // sendAllSlots.
                if (status != StatusCode.TIMEOUT) {
                    deviceLink.sendAllSlots(responses.getValue());
                }

                // snapshot of type 2
                boolean homeReady = true;
                if (info.hasQualifierC()) {
                    // List H is cleared first, so a failed or empty read leaves it empty instead
                    // of holding stale entries.
                    info.getListH().clear();
                    info.addToListH(snapshotParser.getItemsFor(readSnapshot(info.getExtraCounter(),
                            info.getPartCount(), 2), info.getCode()));
                    homeReady = !snapshotParser.hasErrors();
                }

                // snapshot of type 4
                boolean shoeReady = true;
                if (info.hasQualifierD()) {
                    info.getListI().clear();
                    info.addToListI(snapshotParser.getZeroItems(readSnapshot(info.getExtraCounter(),
                            info.getPartCount(), 4)));
                    shoeReady = !snapshotParser.hasErrors();
                }

                //check for error
                if (!homeReady || !shoeReady) {
                    // One conversion-failure message is posted per failing unit, and the loop
                    // carries on with the remaining units.
                    postMessageWithFlag(getString(R.string.snapshot_failConvert), false);
                }
            }
            postRefresh();
            postDismissProgress();
            session.clearTransport();
        }

        /**
         * Reads snapshot information for a device. <br>
         * <b>Parameters:</b>
         * <ul>
         * <li>ki: the extra counter of the device</li>
         * <li>ht: the part count of the device</li>
         * <li>type: the snapshot type</li>
         * </ul>
         * <b>Return Values:</b>
         * <ul>
         * <li>a list of responses</li>
         * </ul>
         */
        private ArrayList<int[]> readSnapshot(int ki, int ht, int type) {

            CommandSession session = MessageDispatcher.getInstance().getSession();
            ArrayList<int[]> response = new ArrayList<>();
            // On a non-ACK status a timeout message is posted, yet whatever was collected,
            // possibly nothing, is still returned to the parser.
            StatusCode status = session.requestPage(ki, ht, type, 0, 10, response);
            if (status != StatusCode.ACK) {
                postMessageWithFlag(getString(R.string.snapshot_timeOut), false);
            }
            return response;
        }
    }

    /**
     * Build files, copy files and save files
     */
    private class SaveFilesThread extends Thread {
        /**
         * The constructor sets these fields once, before the thread starts.
         */
        boolean copyToDevice = false;

        String folder;

        String baseName;

        private SaveFilesThread(boolean copyToDevice, String folder, String baseName) {
            this.folder = folder;
            this.baseName = baseName;
            this.copyToDevice = copyToDevice;
        }

        @Override
        public void run() {
            postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);
            FileStore fstore = FileStore.getInstance();
            int languageIndex = AppState.getInstance().getMode();

            ZipBuilder zipBuilder = ZipBuilder.getInstance();
            // The shared zip builder is cleared so entries from an earlier save do not end up in
            // this archive.
            zipBuilder.clear();

            DataStore userInfo = AppState.getInstance().getUserInfo();
            for (UnitInfo unit : userInfo.getAllItems()) {
                // Inactive and marked units are skipped, matching two of the conditions used by
                // updateSaveButton.
                if (!unit.isActive()) continue;
                if (unit.isMarkedFlag()) continue;
                Object title = unit.getNameTable().get(languageIndex);
                // The counter is shifted by one in the name. For example, extra counter 2 with
                // part count 5 formats as 3 and 5, and a timestamped name plus .nab follows.
                String frameFile = String.format(getString(R.string.nabzip_fileNameBase), title,
                        unit.getExtraCounter() + 1, unit.getPartCount());
                String frameF = fstore.buildTimestampName(frameFile) + ".nab";

                SerialFrame frame;
                try {
                    String fileText = String.format(getString(R.string.nabzip_fileNameBase), baseName, unit.getExtraCounter() + 1, unit.getPartCount());
                    frame = new SerialFrame(unit.getCode(), (String) unit.getNameTable().get(languageIndex), unit.getDataCopy(), fileText);
                } catch (IllegalArgumentException ex) {
                    HtLogger.logError(ex.toString());
                    continue;
                }

                if (copyToDevice) {
                    String subPath = Toaster.joinPath(new String[]{folder, unit.getLabel()});
                    // If the directory cannot be made, the copy is skipped silently, but the frame
                    // is still added to the zip.
                    if (fstore.ensureDir(subPath)) {
                        fstore.writeBytes(subPath, frameF, frame.getFrame());
                        fstore.scanMediaFile(getApplicationContext(), subPath, frameF);
                    }
                }
                zipBuilder.addEntry(frameF, frame.getFrame());
            }

            ResponseParser parser = new ResponseParser();
            byte[] bytes;
            // Groups 0 to 3 match the time arrays. Each group's times are set on the parser before
            // its units are serialized. An empty group, or one whose serialization has errors,
            // produces no .snp in either place.
            for (int ki = 0; ki < 4; ki++) {
                parser.setTimes(startTimes[ki], captureTimes[ki], endTimes[ki]);
                ArrayList<UnitInfo> devices = userInfo.getItems(ki);
                if (devices.size() == 0) continue;
                bytes = parser.serializeDevices(devices);
                if (parser.hasErrors()) continue;
                // Named with ki plus 1, so group 0 becomes snapshot number 1.
                String snpF = fstore.buildTimestampName(String.format(getString(R.string.nabzip_snpFileNameBase), baseName, ki + 1)) + ".snp";
                zipBuilder.addEntry(snpF, bytes);

                if (copyToDevice) {
                    String subPath = Toaster.joinPath(new String[]{folder, "snapshot"});
                    if (fstore.ensureDir(subPath)) {
                        fstore.writeBytes(subPath, snpF, bytes);
                        fstore.scanMediaFile(getApplicationContext(), subPath, snpF);
                    }
                }
            }

            // The zip always goes into a ZIP subfolder. created stays false when the directory
            // cannot be made or writeZip returns false.
            String subPath = Toaster.joinPath(new String[]{folder, "ZIP"});
            String zipF = fstore.buildTimestampName(baseName) + ".zip";
            boolean created = false;
            if (fstore.ensureDir(subPath)) {
                created = zipBuilder.writeZip(subPath, zipF);
            }
            // The progress dialog is dismissed before the result message is posted.
            postDismissProgress();
            if (created) {
                fstore.scanMediaFile(getApplicationContext(), subPath, zipF);
                postMessageWithFlag(getString(R.string.menu_filesaved), false);
                // On success, a wait message is shown and the session resumed, so the listener's
                // onShow finishes the screen. On failure, the screen stays open.
                postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);
                MessageDispatcher.getInstance().resumeSession();
            } else {
                postMessageWithFlag(getString(R.string.menu_filesaveFailed), true);
            }
        }
    }
}
