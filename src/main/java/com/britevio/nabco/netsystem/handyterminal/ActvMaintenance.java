/*
 * Maintenance screen that lists the current menu's code-table records, lets the user tick them,
 * and clears the ticked ones through MessageDispatcher. reloadItems rebuilds the items list from
 * AppState on every resume, on toggle changes and in develop mode, keeping only records whose
 * count for the current mode is within the selected port level; the adapter is notified after each
 * rebuild. Clearing goes from the CLR button to a yes/no dialog to sendClearRequest, and later
 * steps are driven by DeviceListener callbacks, which also call resetClickLock so the button
 * listeners accept clicks again. On resume it also warns when a type-0 record's end time is past a
 * limit chosen by range kind.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.view.ContentsCheckAdapter;

import java.util.ArrayList;

/**
 * Most state lives in the AppState singleton; the fields below hold only the view objects and the
 * filtered list built from that state.
 */
public class ActvMaintenance extends BaseActivity {

    /**
     * Created in onCreate; device callbacks, menu handlers and refreshItems call
     * notifyDataSetChanged on it, so they rely on onCreate having run first.
     */
    private ContentsCheckAdapter adapter = null;  ///< contents check adapter
    private ToggleButton toggle = null;  ///< toggle button
    /**
     * Filtered and sorted records of the current code table; reloadItems clears and refills this
     * same instance, which is the list handed to the adapter, and the clear logic walks it to find
     * ticked records.
     */
    private ArrayList<MeasurementRecord> items = new ArrayList<MeasurementRecord>();  ///< list items
    /**
     * True when any record of the current table, shown or hidden, has a count of 1 for the current
     * mode; passed to setToggleState together with the selected port level.
     */
    private boolean hasSpecialItem = false;

    //
    // Listener
    //

    // Toggle button checked listener
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            HtLogger.logMethod();

            // Save check state
            AppState.getInstance().setSelectedPort((checked) ? 1 : 0);
            // The toggle stores its state as the selected port value, which reloadItems reads as
            // the level to filter by; for example unchecking sets 0 and hides every record whose
            // count for the current mode is 1.
            refreshItems();
        }
    };

    // Test menu button click listener
    private View.OnClickListener testMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            HtLogger.logMethod();

            // When checkClickLock returns true the click is dropped; the device callbacks below
            // call resetClickLock to let clicks through again.
            if (checkClickLock() == true) {
                return;
            }

            // Show selection dialog when an operation list is used
            if (AppState.getInstance().getMenuState().isInSpecialList()) {
                showSelectionDialog(getResources().getStringArray(R.array.cmn_textOperation_List));
            }
            // Resume test
            else {
                resumeTest();
            }
        }
    };

    // ListView item click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethod();

            // Change check state of selected item
            ContentsCheckAdapter adapter = (ContentsCheckAdapter) parent.getAdapter();
            // The adapter comes from the parent view, not the field, and this local name shadows
            // the field.
            if (adapter != null) {
                MeasurementRecord item = (MeasurementRecord) adapter.getItem(position);

                // Only records with a status flag can be ticked; others stay as they are, but the
                // list is still redrawn.
                if (item.hasStatusFlag()) {
                    item.setConfirmed(!item.isConfirmed());

                    // The row's checkbox is set directly so the tick shows at once, then
                    // notifyDataSetChanged redraws all rows from the records.
                    CheckBox chkBox = (CheckBox) view.findViewById(R.id.chkbox_checkBox);
                    if (chkBox != null) {
                        chkBox.setChecked(item.isConfirmed());
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    };

    // CLR button click listener
    private View.OnClickListener clearListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            HtLogger.logMethod();

            if (checkClickLock() == true) {
                return;
            }

            // Show clear dialog if selected value exists
            // or show test message
            boolean selected = false;
            // One ticked record is enough to offer the clear dialog, so the scan stops at the
            // first.
            for (MeasurementRecord item : items) {
                if (item.isConfirmed()) {
                    selected = true;
                    break;
                }
            }

            if (selected) {
                String title = getResources().getString(R.string.selferr_btnValueClear);
                String message = getResources().getString(R.string.selferr_ClearThisValueQ);
                // Yes leads to actionCallback.onPositive, which starts the clear request.
                showYesNoMessage(actionCallback, title, message);
            } else {
                showTestMessage(null,
                                getResources().getString(R.string.menu_labContentsList),
                                getResources().getString(R.string.menuconterrdlg_ListisnotSelected));
                // Nothing is sent on this path, so the click lock is released here instead of by a
                // device callback.
                resetClickLock();
            }
        }
    };

    // Listener for communication event
    private DeviceListener deviceListener = new DeviceListener() {

        // Most callbacks only call resetClickLock; the ones that do more are where the screen
        // reacts to a device event.
        @Override
        public void onConnect() {
            HtLogger.logMethod();

            // Connect and beep events end any running test through onTestStopped before the lock
            // is released.
            onTestStopped();
            resetClickLock();
        }

        @Override
        public void onDisconnect() {
            resetClickLock();
        }

        @Override
        public void onReadCard() {
            resetClickLock();
        }

        @Override
        public void onWriteCard() {
            resetClickLock();
        }

        @Override
        public void onPrint() {
            resetClickLock();
        }

        @Override
        public void onBeep() {
            HtLogger.logMethod();

            onTestStopped();
            resetClickLock();
        }

        @Override
        public void onLight() {
            resetClickLock();
        }

        @Override
        public void onDisplay() {
            resetClickLock();
        }

        @Override
        public void onKeyPress() {
            HtLogger.logMethod();

            // Each key-press event runs sendClearRequest again, so for range kind 2 the ticked
            // records are sent one per event until none remain and confirmSlot is sent; for other
            // kinds it calls releaseAll again.
            sendClearRequest();
            resetClickLock();
        }

        @Override
        public void onScan() {
            resetClickLock();
        }

        @Override
        public void onSetTimer() {
            // Redraws the rows, closes the progress display, then unlocks; onLoad does the same.
            adapter.notifyDataSetChanged();

            dismissProgress();
            resetClickLock();
        }

        @Override
        public void onClearTimer() {
            resetClickLock();
        }

        @Override
        public void onSelectMenu() {
            resetClickLock();
        }

        @Override
        public void onConfirm() {
            resetClickLock();
        }

        @Override
        public void onCancelInput() {
            resetClickLock();
        }

        @Override
        public void onNext() {
            resetClickLock();
        }

        @Override
        public void onPrevious() {
            resetClickLock();
        }

        @Override
        public void onRefresh() {
            resetClickLock();
        }

        @Override
        public void onStatus() {
            HtLogger.logMethod();

            // A status event starts a test run through startTestRun.
            startTestRun();
            resetClickLock();
        }

        @Override
        public void onLock() {
            resetClickLock();
        }

        @Override
        public void onUnlock() {
            resetClickLock();
        }

        @Override
        public void onSave() {
            resetClickLock();
        }

        @Override
        public void onLoad() {
            HtLogger.logMethod();

            adapter.notifyDataSetChanged();

            dismissProgress();
            resetClickLock();
        }

        @Override
        public void onReset() {
            resetClickLock();
        }

        @Override
        public void onSelectItem() {
            resetClickLock();
        }

        @Override
        public void onFinish() {
            resetClickLock();
        }

        @Override
        public void onConnect(boolean result, int lang) {
            resetClickLock();
        }

        @Override
        public void onConnect(int err) {
            resetClickLock();
        }

        @Override
        public void onDisconnect(int err) {
            resetClickLock();
        }

        @Override
        public void onReadCard(int err) {
            resetClickLock();
        }

        @Override
        public void onWriteCard(int err) {
            resetClickLock();
        }

        @Override
        public void onPrint(int err) {
            HtLogger.logMethod();

            // Print and confirm errors go to showCommError and, unlike most callbacks here, do not
            // call resetClickLock in this listener.
            showCommError(err);
        }

        @Override
        public void onBeep(int err) {
            resetClickLock();
        }

        @Override
        public void onLight(int err) {
            resetClickLock();
        }

        @Override
        public void onDisplay(int err) {
            resetClickLock();
        }

        @Override
        public void onKeyPress(int err) {
            HtLogger.logMethod();

            // Key-press and menu-select errors close the progress display and show a communication
            // error dialog with stopCallback, without calling resetClickLock here.
            dismissProgress();
            showErrorDialog(stopCallback, err, getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onScan(int err) {
            resetClickLock();
        }

        @Override
        public void onSetTimer(int err) {
            resetClickLock();
        }

        @Override
        public void onClearTimer(int err) {
            resetClickLock();
        }

        @Override
        public void onSelectMenu(int err) {
            HtLogger.logMethod();

            dismissProgress();
            showErrorDialog(stopCallback, err, getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onConfirm(int err) {
            HtLogger.logMethod();

            showCommError(err);
        }

        @Override
        public void onCancelInput(int err) {
            resetClickLock();
        }

        @Override
        public void onNext(int err) {
            resetClickLock();
        }

        @Override
        public void onPrevious(int err) {
            // Closes the progress display before unlocking; the other error callbacks with no
            // screen work only unlock.
            dismissProgress();

            resetClickLock();
        }

        @Override
        public void onRefresh(int err) {
            resetClickLock();
        }
    };

    // Callback button click listener
    private ActionCallback actionCallback = new ActionCallback() {

        @Override
        public void onPositive() {
            HtLogger.logMethod();

            // Send clear request on Yes button clicked.
            showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
            // A wait message is shown first; for range kind 2 only the first ticked record is sent
            // here and the rest follow on later key-press events.
            sendClearRequest();
        }

        @Override
        public void onNegative() {
            // Do nothing. Do not delete this!
        }

        @Override
        public void onNeutral() {
            // Do nothing. Do not delete this!
        }
    };


    //
    // Private method
    //

    /**
     * データ消去。
     */
    private void sendClearRequest() {
        // The range kind of the menu state's code picks the mode: kind 2 clears one ticked record
        // per call and requests its slot by type code, any other kind clears all ticked records
        // and sends one releaseAll.
        HtLogger.logMethod();

        // Send clear request command
        if (UnitInfo.rangeKind(AppState.getInstance().getMenuState().getCode()) == 2) {
            // Clear one selected slot per call; confirm when no slot is selected any more
            boolean allNotConfirmed = true;
            for (MeasurementRecord item : items) {
                if (item.isConfirmed()) {
                    // Unticking before the request makes the next call move on to the next ticked
                    // record. Example: with A and B ticked, the first call clears A and requests
                    // A's type code, the second clears B, and a third finds none and calls
                    // confirmSlot.
                    item.setEndTime(0L);
                    item.setConfirmed(false);

                    MessageDispatcher.getInstance().requestSlot(item.getTypeCode());
                    allNotConfirmed = false;

                    // Stops after one record so each call sends at most one slot request.
                    break;
                }
            }

            if (allNotConfirmed) {
                MessageDispatcher.getInstance().confirmSlot();
            }
        } else {
            for (MeasurementRecord item : items) {
                if (item.isConfirmed()) {
                    // An end time of 0 also keeps a cleared record under the limit checked by
                    // hasOverdueItems.
                    item.setEndTime(0L);
                    item.setConfirmed(false);
                }
            }
            MessageDispatcher.getInstance().releaseAll();
        }
    }

    /**
     * メニューコードによって、リスト更新。
     */
    private void reloadItems() {
        HtLogger.logMethod();

        // The list is emptied and refilled in place; the adapter was constructed with this list
        // object in onCreate.
        items.clear();

        // The current table is looked up by menu code in slot map A and cast to CodeTable; the
        // mode picks which count, and in onCreate which name, applies.
        CodeTable menu = (CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(AppState.getInstance().getMenuCode());

        int referenceType = AppState.getInstance().getMode();
        // The selected port holds the level that the toggle listener sets to 0 or 1.
        int expertLevel = AppState.getInstance().getSelectedPort();

        SparseArray<MeasurementRecord> records = menu.getChildren();
        boolean specialItemExisted = false;
        for (int i = 0; i < records.size(); i++) {
            int key = records.keyAt(i);

            // Add record to list
            MeasurementRecord record = records.get(key);

            // A record's count for the current mode is the level it needs: at level 0 a record
            // with count 0 is kept and one with count 1 is hidden; at level 1 both are kept.
            int expertEnabled = record.getCounts().get(referenceType);
            if (expertEnabled == 1) {
                // Set even when the record is then filtered out, so hasSpecialItem reflects the
                // whole table.
                specialItemExisted = true;
            }

            if (expertLevel >= expertEnabled) {
                items.add(record);
            }
        }

        // Sorting runs after filtering, over the shown records only.
        Toaster.sortRecords(items);

        hasSpecialItem = specialItemExisted;
    }

    /**
     * Refresh list items
     */
    private void refreshItems() {
        reloadItems();
        // Used where the level changes without a resume; onResume does the same two steps itself.
        adapter.notifyDataSetChanged();
    }

    /**
     * 開閉サイクル回数判定。
     *
     * @param lefts 上限値
     * @return 上限を超えるアイテムがあるかどうか
     */
    private boolean hasOverdueItems(int lefts) {
        // Scans every shown record and returns true if any has type code 0 and an end time
        // strictly above the limit; with a limit of 10000, an end time of 10001 counts and 10000
        // does not. Hidden records are not checked, since only items is scanned.
        HtLogger.logMethod();

        boolean ret = false;
        for (int i = 0; i < items.size(); i++) {
            MeasurementRecord data = items.get(i);

            if ((data.getTypeCode() == 0) &&
                (data.getEndTime() > lefts)) {

                ret = true;
            }
        }

        return ret;
    }


    //
    // Override method
    //

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() {
        // Refresh list
        refreshItems();

        // Set toggle text and button state
        int expertLevel = AppState.getInstance().getSelectedPort();
        // The level and hasSpecialItem are read after the refresh so the toggle matches the
        // rebuilt list.
        setToggleState(toggle, expertLevel, hasSpecialItem);
    }

    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.actv_maintenance);

        HtLogger.logMethod();

        // Get menu
        UnitInfo menuState = AppState.getInstance().getMenuState();
        // Same table lookup as reloadItems; its name for the current mode becomes the title.
        CodeTable menu = (CodeTable) menuState.getSlotMapA().get(AppState.getInstance().getMenuCode());
        int referenceType = AppState.getInstance().getMode();

        // Set action bar title
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle((CharSequence) menu.getNames().get(referenceType));
        }

        // Get controls
        toggle = (ToggleButton) findViewById(R.id.tgl_showlevel);

        ListView listView = (ListView) findViewById(R.id.lv_maintenace);

        // Set toggle button listener
        toggle.setOnCheckedChangeListener(checkedListener);

        // Create adapter
        adapter = new ContentsCheckAdapter(getApplicationContext(), R.layout.row_checkboxlist, items);
        // The adapter is bound to items, which stays empty until reloadItems runs in onResume.
        listView.setAdapter(adapter);

        // Set listener
        listView.setOnItemClickListener(itemClickListener);

        // Set button listener
        Button clearButton = (Button) findViewById(R.id.maintenance_btn_clr);
        clearButton.setOnClickListener(clearListener);

        // The test menu button's enabled state is set once here from the menu state's revision and
        // code, and is not re-evaluated on resume.
        Button testMenuButton = (Button) findViewById(R.id.testMenu);
        testMenuButton.setOnClickListener(testMenuListener);

        // Set enabled state of test menu button
        testMenuButton.setEnabled(UnitInfo.isValidForType(menuState.getRevision(),
                                                          menuState.getCode(),
                                                          false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maintenance_menu, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();

        switch (item.getItemId()) {

            case R.id.menu_changetextsize:
                showTextSizeDialog();
                return true;

            case R.id.menu_device_setting:
                // Show device setting screen
                Intent intent = new Intent(getApplicationContext(), ActvHTSetting.class);
                startActivityForResult(intent, 1);

                return true;

            case R.id.menu_check_diff:
                // Flips the stored check-diff flag, saves it with the application context, then
                // redraws the rows.
                boolean checkDiff = !AppState.getInstance().isCheckDiff();
                AppState.getInstance().saveCheckDiff(getApplicationContext(), checkDiff);

                adapter.notifyDataSetChanged();

                return true;

            default:
                // Unhandled items return false so the framework's default handling applies.
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        // Marks this screen as current in AppState and then sets this screen's listener on the
        // dispatcher, on every resume.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_MAINTENANCE);

        // Register communication listener
        MessageDispatcher.getInstance().setDeviceListener(deviceListener);

        // The list is rebuilt from AppState on each resume, then the toggle is synced to the
        // current level and hasSpecialItem.
        reloadItems();
        adapter.notifyDataSetChanged();

        int level = AppState.getInstance().getSelectedPort();
        setToggleState(toggle, level, hasSpecialItem);

        // 開閉サイクル使用率を確認する
        int limit = (UnitInfo.rangeKind(AppState.getInstance().getMenuState().getCode()) == 2) ? 1000000 : 10000;
        // The limit is 1000000 for range kind 2 and 10000 otherwise, using the same kind test as
        // sendClearRequest; if any type-0 record is past it, a caution joined from two strings is
        // shown.
        if (hasOverdueItems(limit)) {
            String caution1 = getResources().getString(R.string.menu_OpenCycleCaution1);
            String caution2 = getResources().getString(R.string.menu_OpenCycleCaution2);
            showTestMessage(null, getResources().getString(R.string.menu_OpenCycleCount), caution1 + caution2);
        }
    }
}
