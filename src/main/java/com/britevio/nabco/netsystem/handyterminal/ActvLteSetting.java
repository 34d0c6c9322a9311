/*
 * Reads the LTE relay units and their connected devices over the shared command session, lets the
 * user edit one JIS number per dac index (0..3), and writes the relay records back. ReadDataThread
 * fills luList, deviceList, jisNumbers and jisCounts, then posts a refresh; refreshScreen rebuilds
 * the list views, the JIS rows, the write button state and the change notice from those fields.
 * Tapping a JIS row opens ActvJisNumInput, and its result is copied into jisNumbers.
 * WriteDataThread first packs the records with prepareRelayRecords, then sends them one by one.
 * Leaving the screen or selecting a relay unit with unsaved differences opens a yes/no/cancel
 * dialog; its request value (1 or 2) is routed through onProgressPosted.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.core.model.RecordSet;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.CommException;
import com.britevio.nabco.netsystem.handyterminal.display.DialogInfo;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.LteDeviceAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.LteSignalAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * LTE setting screen
 */
public class ActvLteSetting extends BaseActivity {

    /**
     * Indexed by dac 0..3, in the same order as jisLayoutIds, so updateJisViews pairs each text
     * view with its row.
     */
    private static final int[] jisTextViewIds = new int[]{
            R.id.tvLte_Jis1,
            R.id.tvLte_Jis2,
            R.id.tvLte_Jis3,
            R.id.tvLte_Jis4
    };
    /**
     * jisClickListener parses each row's view tag as its dac index, so a tag that is not a number
     * from 0 to 3 makes that click fail.
     */
    private static final int[] jisLayoutIds = new int[]{
            R.id.llJisNo1,
            R.id.llJisNo2,
            R.id.llJisNo3,
            R.id.llJisNo4
    };

    private LteDeviceAdapter deviceAdapter = null;
    /**
     * Backed directly by luList, so refreshScreen only needs notifyDataSetChanged after the
     * threads change the list.
     */
    private LteSignalAdapter luAdapter = null;
    /**
     * Relay unit records: replaced on each read, packed by prepareRelayRecords and sent one by one
     * by WriteDataThread.
     */
    private ArrayList<RecordSet> luList = new ArrayList<RecordSet>();
    private ArrayList<UnitInfo> deviceList = new ArrayList<UnitInfo>();
    /**
     * Set by countDevicesPerDac; while true, updateWriteButton keeps writing disabled.
     */
    private boolean limitExceeded = false;
    /**
     * Devices per dac index, filled by countDevicesPerDac; a device's getExtraCounter() must be
     * 0..3.
     */
    private int[] jisCounts = new int[4];
    /**
     * Six values per dac index. onActivityResult and ReadDataThread copy into these rows instead
     * of replacing them, so each incoming array is bounded by the row length of 6.
     */
    private int[][] jisNumbers = new int[4][6];

    private Button updateButton = null;
    private Button writeButton = null;
    /**
     * Cleared at the start of every read and set only after a read finishes without a
     * CommException; writing stays disabled until then.
     */
    private boolean settingsLoaded = false;

    private View.OnClickListener jisClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HtLogger.logMethod();

            if (checkClickLock()) {
                return;
            }

            int dac = Integer.parseInt(view.getTag().toString());
            // Only a dac with at least one installed device can be edited. Otherwise the lock
            // taken by checkClickLock is released so later taps still work.
            if (jisCounts[dac] > 0) {
                Intent intent = new Intent(getApplicationContext(), ActvJisNumInput.class);
                intent.putExtra("jis_no", jisNumbers[dac]);
                intent.putExtra("jis_dac", dac);
                // Request code 60 is the one onActivityResult checks before copying the edited
                // number back.
                startActivityForResult(intent, 60);
                overridePendingTransition(R.anim.fade_in, 0);

            } else {
                resetClickLock();
            }
        }
    };

    /**
     * Selects the tapped relay unit first, so openSelectedUnitMenu and the save dialog act on it.
     * Result 2 routes to openSelectedUnitMenu after saving or discarding.
     */
    private AdapterView.OnItemClickListener luItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            RecordSet record = (RecordSet) adapterView.getAdapter().getItem(position);
            AppState.getInstance().selectUnit(record);

            // With unsaved changes the dialog carries request value 2, so both the save and the
            // discard answers end in openSelectedUnitMenu through onProgressPosted.
            if (RecordSet.differs(luList, jisNumbers, deviceList)) {
                showYesNoCancel(finishCallback,
                        2,
                        getString(R.string.menucontdlg_FinishSetting),
                        getString(R.string.menucontdlg_SaveSettingDataQ));

            } else {
                openSelectedUnitMenu();
            }
        }
    };

    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HtLogger.logMethod();

            if (checkClickLock()) {
                return;
            }

            (new ReadDataThread()).start();
        }
    };

    /**
     * The write runs with mode 1, the value onProgressPosted maps to ClearDoorAreaThread, once
     * every record has been sent.
     */
    private View.OnClickListener writeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HtLogger.logMethod();

            if (checkClickLock()) {
                return;
            }

            (new WriteDataThread(1)).start();
        }
    };

    /**
     * Receives the request value given to showYesNoCancel: 1 from onBackRequested, 2 from a relay
     * list tap.
     */
    protected ValueCallback<Integer> finishCallback = new ValueCallback<Integer>() {
        @Override
        public void onNeutralValue(Integer result) {
            // not used
        }

        @Override
        public void onPositiveValue(Integer result) {
            // The write button's enabled state is the save gate; it is false while limits are
            // exceeded, settings are not loaded, or a used dac has an invalid JIS number.
            if (writeButton.isEnabled()) {
                (new WriteDataThread(result)).start();

            } else {
                Toaster.showToast(getApplicationContext(), getString(R.string.lteset_CannotSave), true);
            }
        }

        @Override
        public void onNegativeValue(Integer result) {
            // Discarding skips the write and runs the pending action straight away.
            onProgressPosted(result);
        }
    };

    private void countDevicesPerDac() {
        // count installed JIS devices
        Arrays.fill(jisCounts, 0);
        for (UnitInfo deviceInfo : deviceList) {
            jisCounts[deviceInfo.getExtraCounter()]++;
        }

        // check device limit
        if (RecordSet.updateInGroup120(deviceList.size())) {
            postMessageWithFlag(getString(R.string.lteset_DevLimitOverAll), true);
            limitExceeded = true;

        } else if (RecordSet.updateInExtraSet(deviceList.size())) {
            if (luList.size() > 1) {
                limitExceeded = false;
                for (int jis : jisCounts) {
                    if (RecordSet.updateInExtraSet(jis)) {
                        postMessageWithFlag(getString(R.string.lteset_DevLimitOverSystem), true);
                        limitExceeded = true;
                        break;
                    }
                }

            } else {
                postMessageWithFlag(getString(R.string.lteset_DevLimitAddLTU), true);
                limitExceeded = true;
            }

        } else {
            limitExceeded = false;
        }
    }

    /**
     * Opens the menu for the unit that getMenuState returns: the unit is bound, its flags and
     * label are copied into AppState and it is recorded as the last unit before
     * ActvMenuContentsList opens.
     */
    private void openSelectedUnitMenu() {
        AppState state = AppState.getInstance();
        UnitInfo unitInfo = state.getMenuState();
        String nodeTitle = unitInfo.getLabel();
        state.bindUnit(unitInfo);
        state.setUnitFlags(unitInfo);
        state.setUnitLabel(nodeTitle);
        state.setLastUnit(unitInfo);

        openScreen(ActvMenuContentsList.class);
    }

    /**
     * overFlags marks each dac whose devices are already placed, so a dac is added to at most one
     * record.
     */
    private void prepareRelayRecords() {
        boolean[] overFlags = new boolean[4];

        for (RecordSet recordSet : luList) {
            // Every relay record gets the same four JIS headers, whichever devices it receives.
            recordSet.storeHeaders(jisNumbers);

            // store slave unit list
            for(int dac = 0; dac < overFlags.length; dac++) {
                // A dac's devices go into the first record, in list order, that still passes the
                // per-set limit check after adding them. Example: dac 0 fits record A and is
                // added; if dac 1 would now push A over the limit, it is checked again against
                // record B. A dac that fits no record is not added anywhere.
                if(!overFlags[dac] && !RecordSet.updateInExtraSet(recordSet.getRecordCount() + jisCounts[dac])) {
                    recordSet.addRecords(deviceList, dac);
                    overFlags[dac] = true;
                }
            }
            // Serialises the record after all dacs are placed; WriteDataThread sends the data from
            // this buffer.
            recordSet.writeToBuffer();
        }
    }

    /**
     * Red modify text while the edits differ from what was read, white default text otherwise.
     */
    private void updateChangeNotice() {
        TextView textView = (TextView) findViewById(R.id.tv_explain);
        final int colorRed = 0xFFFF0000;
        final int colorWhite = 0xFFFFFFFF;

        if (RecordSet.differs(luList, jisNumbers, deviceList)) {
            textView.setText(getString(R.string.menu_ModifyData));
            textView.setTextColor(colorRed);
        } else {
            textView.setText(getString(R.string.menu_Comment1));
            textView.setTextColor(colorWhite);
        }
    }

    private void updateJisViews() {
        //JIS# convert
        for (int dac = 0; dac < 4; ++dac) {
            boolean hasJis = jisCounts[dac] > 0;

            LinearLayout jisLayout = (LinearLayout) findViewById(jisLayoutIds[dac]);
            TextView jisTextView = (TextView) findViewById(jisTextViewIds[dac]);

            int colorValue;
            // Grey means no devices on this dac, salmon means devices but an invalid number; only
            // a valid number shows the formatted value with the clickable selector background.
            if (!hasJis) {
                Toaster.setText(jisTextView, "-");
                colorValue = R.color.grey;
            } else if (Toaster.isInvalidJis(jisNumbers[dac])) {
                Toaster.setText(jisTextView, "-");
                colorValue = R.color.Salmon;
            } else {
                Toaster.setText(jisTextView, DisplayText.formatIdCode(jisNumbers[dac], true));
                colorValue = R.drawable.selector_list;
            }
            jisLayout.setBackgroundResource(colorValue);
        }
    }

    /**
     * Enabled only when no limit is exceeded, the settings are loaded and every dac that has
     * devices holds a valid JIS number; dacs without devices are not checked.
     */
    private void updateWriteButton() {
        boolean result = true;

        if (limitExceeded) {
            result = false;
        } else if (!settingsLoaded) {
            result = false;
        } else {
            for (int dac = 0; dac < 4; ++dac) {
                if ((jisCounts[dac] > 0) && (Toaster.isInvalidJis(jisNumbers[dac]))) {
                    result = false;
                    break;
                }
            }
        }
        writeButton.setEnabled(result);
    }

    /**
     * Joins routes and units into one list and compares every pair on their first two entries,
     * returning the second entry of the first duplicate found, or -1. Example: [1,5] in routes and
     * [1,5] in units returns 5. With fewer than two entries the outer loop never runs and -1 is
     * returned. Each array needs at least two values.
     */
    private int findDuplicateId(ArrayList<int[]> routes, ArrayList<int[]> units) {
        ArrayList<int[]> allUnits = new ArrayList<int[]>();
        allUnits.addAll(routes);
        allUnits.addAll(units);

        for(int baseIndex = 0; baseIndex < allUnits.size() - 1; ++baseIndex) {
            int[] baseNode = allUnits.get(baseIndex);
            for(int compIndex = baseIndex+1; compIndex < allUnits.size(); ++compIndex) {
                int[] compNode = allUnits.get(compIndex);
                if((baseNode[0] == compNode[0]) && (baseNode[1] == compNode[1])) {
                    return baseNode[1];
                }
            }
        }
        return -1;
    }

    @Override
    protected void onBackRequested() {
        HtLogger.logMethod();

        // Unsaved changes ask first with request value 1; otherwise the door area clear starts
        // directly.
        if (RecordSet.differs(luList, jisNumbers, deviceList)) {
            showYesNoCancel(finishCallback,
                    1,
                    getString(R.string.menucontdlg_FinishSetting),
                    getString(R.string.menucontdlg_SaveSettingDataQ));

        } else {
            (new ClearDoorAreaThread()).start();
        }
    }

    @Override
    protected void onProgressPosted(int index) {
        // Values other than 1 and 2 do nothing.
        switch (index) {
            case 1:
                (new ClearDoorAreaThread()).start();
                break;

            case 2:
                openSelectedUnitMenu();
                break;
        }
    }

    @Override
    protected void onDevelopModeEnabled() {
        // not used
    }

    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();

        deviceAdapter.notifyDataSetChanged();
        luAdapter.notifyDataSetChanged();
        updateJisViews();
        updateWriteButton();
        updateChangeNotice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        HtLogger.logMethod();

        // Copies into the existing row for the returned dac; a cancelled input leaves jisNumbers
        // unchanged.
        if (requestCode == 60 && resultCode == Activity.RESULT_OK) {
            int dac = data.getIntExtra("jis_dac", 0);
            int[] jisNo = data.getIntArrayExtra("jis_no");
            System.arraycopy(jisNo, 0, jisNumbers[dac], 0, jisNo.length);
            refreshScreen();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actv_lte_setting);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.lteset_Title));
        }

        // device list view
        ListView deviceListView = (ListView) findViewById(R.id.lvNedDevList);
        deviceAdapter = new LteDeviceAdapter(getApplicationContext(), R.layout.row_item_lte_setting_device, deviceList);
        deviceListView.setAdapter(deviceAdapter);

        // LTE relay device list view
        ListView luListView = (ListView) findViewById(R.id.lvLteDevList);
        luAdapter = new LteSignalAdapter(getApplicationContext(), R.layout.row_item_lte_setting_lulist, luList);
        luListView.setAdapter(luAdapter);
        luListView.setOnItemClickListener(luItemClickListener);

        // JIS#
        findViewById(R.id.llJisNo1).setOnClickListener(jisClickListener);
        findViewById(R.id.llJisNo2).setOnClickListener(jisClickListener);
        findViewById(R.id.llJisNo3).setOnClickListener(jisClickListener);
        findViewById(R.id.llJisNo4).setOnClickListener(jisClickListener);

        // UPDATE
        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setOnClickListener(updateClickListener);

        // Write
        writeButton = (Button) findViewById(R.id.btn_write);
        writeButton.setOnClickListener(writeClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set first: getCurrentScreen returns the screen before the last one set, here the one
        // this screen comes back from.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_LTE_SETTING);

        // read data from connected devices
        if (AppState.getInstance().getCurrentScreen() != TableConstants.ActivityId.ACTV_JISNUM_INPUT) {
            // Goes through updateClickListener, so the click lock also applies to this automatic
            // read.
            updateButton.performClick();
        }
    }

    // ----------------------------------------------
    private class ClearDoorAreaThread extends Thread {
        /**
         * Runs on a background thread because awaitResult blocks until the OK-only dialog is
         * answered.
         */
        public void run() {
            CommandSession session = MessageDispatcher.getInstance().getSession();

            try {
                // show confirmation screen
                if (showConfirmDialog(
                        getString(R.string.gate_ClearDoorArea),
                        getString(R.string.sensordlg_DoorPathAreaMustBe),
                        false,
                        getResources().getString(R.string.cmn_ok),
                        null,
                        null).awaitResult() == DialogInfo.ButtonType.POSITIVE) {
                    //  send reset to network devices
                    session.clearPackets();
                    postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);

                    // Only a positive answer sends anything; the finally block dismisses the
                    // progress and clears the transport on every path, including interruption.
                    session.readDeviceList(false, null);
                    postNow();
                }

            } catch (InterruptedException e) {
            } finally {
                postDismissProgress();
                session.clearTransport();
            }
        }
    }

    private class ReadDataThread extends Thread {
        public void run() {
            CommandSession session = MessageDispatcher.getInstance().getSession();
            AppState state = AppState.getInstance();

            // Clears the selection and both lists before reading, so a failed read leaves empty
            // lists rather than stale ones.
            state.resetSelection();
            deviceList.clear();
            luList.clear();

            session.clearPackets();
            postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);

            settingsLoaded = false;

            try {
                // read signal map table
                ArrayList<int[]> routeList = new ArrayList<int[]>();
                ArrayList<int[]> unitList = new ArrayList<int[]>();

                StatusCode response = session.readDeviceList(true, routeList, unitList);
                // Error code 1 covers both a non-ACK reply and an empty unit list.
                if (response != StatusCode.ACK) {
                    throwErrorWithCode(1, response.getCode());
                } else if(unitList.size() <= 0) {
                    throwErrorCode(1);
                }

                // Duplicate IDs are checked before any relay unit is contacted; the ID is shown,
                // then the read stops with code 2.
                int targetId = findDuplicateId(routeList, unitList);
                if(targetId >= 0) {
                    postMessageWithFlag(getString(R.string.lteset_DuplicatedId, targetId), true);
                    throwErrorCode(2);
                }

                // retrieve all settings of LTE relay controllers
                luList.addAll(RecordSet.restoreRecords(unitList));
                for (RecordSet recordSet : luList) {
                    state.selectUnit(recordSet);

                    ValueHolder slotHolder = new ValueHolder<>();
                    response = session.sendRequestForData(recordSet.getExtraCounter(),
                            recordSet.getPartCount(),
                            recordSet.isInExtraSet(),
                            recordSet.getSectionB(),
                            slotHolder);

                    // Any non-ACK reply from a relay unit stops the whole read with code 3.
                    if (response == StatusCode.ACK) {
                        MessageDispatcher.getInstance().sendAllSlots((int[]) slotHolder.getValue());
                        recordSet.applyLevelCodes();

                    } else {
                        throwErrorWithCode(3, response.getCode());
                    }
                }

                // read all connected NED controllers
                MessageDispatcher.getInstance().applyAllFrames(routeList);
                deviceList.addAll(AppState.getInstance().getUserInfo().getAllItems());

                for(UnitInfo unitInfo : deviceList) {
                    state.selectUnit(unitInfo);
                    if (!unitInfo.isMarkedFlag()) {
                        state.bindUnit(unitInfo);
                    }

                    ValueHolder slotHolder = new ValueHolder<>();
                    response = session.sendRequestForData(unitInfo.getExtraCounter(),
                            unitInfo.getPartCount(),
                            unitInfo.isInExtraSet(),
                            unitInfo.getSectionB(),
                            slotHolder);

                    // Only a timeout stops the read (code 4); any other status is treated as a
                    // reply, and its slot values are applied.
                    if (response == StatusCode.TIMEOUT) {
                        throwErrorWithCode(4, response.getCode());
                    } else {
                        MessageDispatcher.getInstance().sendAllSlots((int[]) slotHolder.getValue());
                        unitInfo.applyLevelCodes();
                    }

                    // check if unit has level-2 code
                    if (unitInfo.isHasLevelTwo()) {
                        slotHolder = new ValueHolder<>();
                        StatusCode detailResponse = session.readHwVersion(unitInfo.getExtraCounter(), unitInfo.getPartCount(), slotHolder);

                        // A failed hardware version read only posts a message; the read continues
                        // with the next device.
                        if (detailResponse == StatusCode.ACK) {
                            int[] buffer = (int[]) slotHolder.getValue();
                            unitInfo.setExtraCode((int) Toaster.toUnsigned(true, buffer));

                        } else {
                            postMessageWithFlag(getString(R.string.swupdate_ng_hw_version), false);
                        }
                    }
                }

                // merge JIS# of all relay units
                int[][] jisCandidates = RecordSet.mergeHeaders(luList);
                for (int index = 0; index < jisNumbers.length; index++) {
                    System.arraycopy(jisCandidates[index], 0, jisNumbers[index], 0, jisNumbers[index].length);
                }

                // Counting comes before settingsLoaded is set, so limitExceeded is current by the
                // time the write button is recomputed.
                countDevicesPerDac();
                settingsLoaded = true;

            } catch (CommException e) {
                String message = getString(R.string.lteset_CollectData) + " " + getString(R.string.com_dlg_CommunicationError);
                showCommException(e, message, true);
            }

            // Runs after a completed read and after a CommException, so the screen always shows
            // whatever state was reached.
            postRefresh();
            postDismissProgress();
            session.clearTransport();
        }
    }

    private class WriteDataThread extends Thread {

        /**
         * The request value to hand to postProgress once every record has been written.
         */
        private int mode = 0;

        private WriteDataThread(int confirmedMode) {
            this.mode = confirmedMode;
        }

        public void run() {
            AppState state = AppState.getInstance();
            CommandSession session = MessageDispatcher.getInstance().getSession();

            session.clearPackets();
            postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);

            // Records are packed before the loop, using the current jisNumbers and device counts.
            prepareRelayRecords();

            try {

                for (RecordSet recordSet : luList) {
                    state.selectUnit(recordSet);

                    // send write data
                    ValueHolder nodeHolder = new ValueHolder<>();
                    // Each record is written, then updated, then queried for network status.
                    // Failures report codes 1, 2 and 3 in that order, and a saved message is
                    // posted for each record that completes.
                    StatusCode response = session.sendWriteRequest(recordSet.getExtraCounter(), recordSet.getPartCount(),
                            recordSet.getDataLength(), recordSet.getDataCopy(), recordSet.isInExtraSet(), recordSet.getSectionB(),
                            nodeHolder);
                    if (response != StatusCode.ACK) {
                        throwErrorWithCode(1, response.getCode());
                    }

                    // send update data
                    response = session.readValues(recordSet.getExtraCounter(), recordSet.getPartCount(),
                            null, null);
                    if (response != StatusCode.ACK) {
                        throwErrorWithCode(2, response.getCode());
                    }

                    // read network information
                    response = session.sendStatusQuery(recordSet.getExtraCounter(), recordSet.getPartCount());
                    if (response != StatusCode.ACK) {
                        throwErrorWithCode(3, response.getCode());
                    }

                    // notify user
                    postMessageWithFlag(getString(R.string.menu_filesaved), false);
                }

                // Reached only when every record has succeeded, so the follow-up action (clear
                // door area or open the unit menu) is skipped after a communication error.
                postProgress(mode);

            } catch (CommException e) {
                String message = getString(R.string.lteset_CollectData) + " " + getString(R.string.com_dlg_CommunicationError);
                showCommException(e, message, true);
            }

            postRefresh();
            postDismissProgress();
            session.clearTransport();
        }
    }
}
