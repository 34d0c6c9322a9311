/*
 * Shows the settings rows of the current screen's CodeTable beside a VecSetView drawing of seven
 * of its records, and lets the user change a row's value through a radio-list dialog. onResume,
 * the level toggle, a value pick and the device's onLoad callback each run reloadItemList and then
 * applySettingsToSensorView. Both read the same CodeTable from AppState's slot map at the current
 * screen index. Menu level, display mode and the dialog's value-toggle state are kept in the
 * AppState singleton rather than in this activity. Row clicks are gated by a click lock that
 * resetClickLock releases, and most device callbacks release it.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.ItemListAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.ValueRadioAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.VecSetView;

import java.util.ArrayList;
import java.util.HashMap;

public class ActvVecSensorAreaSetting extends BaseActivity {

    /**
     * Adapter bound to the items list; it must be notified after loadItems refills that list, as
     * reloadItemList does.
     */
    private ItemListAdapter contentAdapter = null;
    /**
     * loadItems clears and refills this same instance, which is the list handed to contentAdapter
     * in onCreate.
     */
    private ArrayList<MeasurementRecord> items = new ArrayList<>();
    /**
     * Created anew by buildValueView for each dialog; the dialog's toggle listener notifies it
     * after refiltering.
     */
    private ValueRadioAdapter valueAdapter = null;
    /**
     * Filled by filterValues and handed to the dialog adapter, so refiltering this list while the
     * dialog is open changes what it shows.
     */
    private ArrayList<DetailRecord> values = new ArrayList<>();
    /**
     * Its checked state mirrors the stored menu level (AppState selected port): checked is 1,
     * unchecked is 0.
     */
    private ToggleButton menuLevelToggle = null;
    /**
     * Kept so the help menu item can recolour the footer.
     */
    private LinearLayout footerLayout = null;
    /**
     * Drawing of seven record values, redrawn by applySettingsToSensorView after every list
     * rebuild.
     */
    private VecSetView sensorAreaView = null;
    /**
     * While true, row and info-panel clicks show explanatory text instead of opening the value
     * dialog; flipped by the help menu item.
     */
    private boolean helpVisible = false;

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() {
        reloadItemList();
        applySettingsToSensorView();
        int level = AppState.getInstance().getSelectedPort();
        setToggleState(menuLevelToggle, level, true);
    }

    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();
        // Only redraws the rows from the current items; it does not reload them from AppState.
        contentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_vector_sensor_setting);
        HtLogger.logMethod();
        // The title is the name at the mode index in the CodeTable for the current screen index.
        CodeTable slotTable = AppState.getInstance().getMenuState().getSlotMapA().get(AppState.getInstance().getScreenIndex());
        int selected = AppState.getInstance().getMode();
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(slotTable.getNames().get(selected));
        }
        // The drawing view is created here and placed inside the ll_vecSensorArea container from
        // the layout.
        sensorAreaView = new VecSetView(this.getApplicationContext());
        LinearLayout sensorArea = (LinearLayout) findViewById(R.id.ll_vecSensorArea);
        sensorArea.addView(sensorAreaView);
        menuLevelToggle = (ToggleButton) findViewById(R.id.tgl_menushowlevel);
        menuLevelToggle.setOnCheckedChangeListener(checkedListener);
        ListView itemListView = (ListView) findViewById(R.id.lv_contents);
        HashMap<String, String> textMap = AppState.getInstance().getTextMap();
        // The items list is still empty at this point; onResume fills it.
        contentAdapter = new ItemListAdapter(this.getApplicationContext(), R.layout.row_item_contents, items, textMap);
        itemListView.setAdapter(contentAdapter);
        itemListView.setOnItemClickListener(itemClickListener);
        contentAdapter.notifyDataSetChanged();
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
        LinearLayout infoLeftLayout = (LinearLayout) findViewById(R.id.ll_info_left);
        LinearLayout infoRightLayout = (LinearLayout) findViewById(R.id.ll_info_right);
        // Both info panels react only while help mode is on.
        infoLeftLayout.setOnClickListener(leftInfoListener);
        infoRightLayout.setOnClickListener(rightInfoListener);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        // A last index of 2 selects vecsens_menu, and any other value selects vecsens_menuedit;
        // the same test decides in showValues whether rank is checked.
        if (AppState.getInstance().getLastIndex() == 2) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.vecsens_menu, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.vecsens_menuedit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        switch (item.getItemId()) {
            case R.id.menu_text_size:
                showTextSizeDialog();
                return true;
            case R.id.menu_editor_read:
                openScreen(ActvReadData.class);
                return true;
            case R.id.menu_editor_save:
                // Editor mode 1 is stored before the write screen opens.
                AppState.getInstance().setEditorMode(1);
                openScreen(ActvWriteData.class);
                return true;
            case R.id.menu_device_setting:
                openScreen(ActvHTSetting.class);
                return true;
            case R.id.menu_check_diff:
                // The check-diff flag is flipped, saved, and the rows are then redrawn.
                boolean checkDiff = !AppState.getInstance().isCheckDiff();
                AppState.getInstance().saveCheckDiff(this.getApplicationContext(), checkDiff);
                contentAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_help:
                // Help mode changes the footer colour; onPrepareOptionsMenu shows the same state
                // as the menu item's check mark.
                helpVisible = !helpVisible;
                if (footerLayout != null) {
                    footerLayout.setBackgroundColor(getResources()
                            .getColor(helpVisible ? R.color.green : R.color.nabco_color));
                }
                return true;
            default:
                break;
        }
        // Returning false reports the item as not handled here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        HtLogger.logMethod();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        MenuItem itemHelp = menu.findItem(R.id.menu_help);
        if (itemHelp != null) {
            // Re-syncs the check mark with helpVisible each time the menu is prepared, since the
            // help item toggles without rebuilding the menu.
            itemHelp.setChecked(helpVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // Registering commCallback on each resume makes this screen the receiver of device events
        // while it is in front.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_VECSENSORSETTING);
        MessageDispatcher.getInstance().setDeviceListener(commCallback);
        reloadItemList();
        applySettingsToSensorView();
        int level = AppState.getInstance().getSelectedPort();
        setToggleState(menuLevelToggle, level, true);
    }

    private void reloadItemList() {
        // Rebuilds the rows from the current screen's CodeTable and redraws them.
        int screenIndex = AppState.getInstance().getScreenIndex();
        CodeTable slotTable = AppState.getInstance().getMenuState().getSlotMapA().get(screenIndex);
        loadItems(slotTable);
        contentAdapter.notifyDataSetChanged();
    }

    private void applySettingsToSensorView() {
        int codeGroupD1;
        int codeGroupB3;
        int codeGroupI2;
        int codeGroupI3;
        int codeGrouprG;
        int codeGroupG2;
        int codeGroupG1;

        // Reads the records stored under seven fixed keys of the screen's children and truncates
        // each record's end time to int. setState takes G1 before G2, the reverse of the order in
        // which they are read.
        CodeTable slotTable = AppState.getInstance().getMenuState().getSlotMapA().get(AppState.getInstance().getScreenIndex());
        SparseArray<MeasurementRecord> pair = slotTable.getChildren();
        MeasurementRecord rec = pair.get(11);
        codeGroupD1 = (int) rec.getEndTime();
        rec = pair.get(21);
        codeGroupB3 = (int) rec.getEndTime();
        rec = pair.get(31);
        codeGroupI2 = (int) rec.getEndTime();
        rec = pair.get(41);
        codeGroupI3 = (int) rec.getEndTime();
        rec = pair.get(42);
        codeGrouprG = (int) rec.getEndTime();
        rec = pair.get(9);
        codeGroupG2 = (int) rec.getEndTime();
        rec = pair.get(8);
        codeGroupG1 = (int) rec.getEndTime();

        sensorAreaView.setState(codeGroupD1, codeGroupB3, codeGroupI2, codeGroupI3, codeGrouprG, codeGroupG1, codeGroupG2);
    }

    // Radio (value list)
    private View buildValueView(final MeasurementRecord activeRec, ArrayList<DetailRecord> valueItems) {
        // Builds the dialog body: the title shows the record's value name at the mode index, and
        // the radio list shows valueItems with the record's note for that mode.
        HtLogger.logMethod();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_value_list, (ViewGroup) findViewById(R.id.layout_root));
        int selectedIndex = AppState.getInstance().getMode();
        SparseArray<String> values = activeRec.getValues();
        TextView title = (TextView) view.findViewById(R.id.value_title);
        title.setText(String.format(getString(R.string.menucont_labValueMac), values.get(selectedIndex)));
        String notes = activeRec.getNotes().get(AppState.getInstance().getMode());
        HashMap<String, String> textMap = AppState.getInstance().getTextMap();
        valueAdapter = new ValueRadioAdapter(this.getApplicationContext(), R.layout.row_item_value, valueItems, activeRec, notes, textMap);
        ListView list = (ListView) view.findViewById(R.id.lv_item_value);
        list.setAdapter(valueAdapter);
        // Resets the dialog lock before the click listener is attached; the handler checks that
        // lock on each pick.
        resetDialogLock();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                HtLogger.logMethod();
                if (checkDialogLock()) {
                    return;
                }
                resetClickLock();
                ValueRadioAdapter adapter = (ValueRadioAdapter) parent.getAdapter();
                DetailRecord item = adapter.getItem(position);
                // The chosen detail's type code becomes the record's end time. For example,
                // picking a detail with type code 3 stores 3L, which applySettingsToSensorView and
                // filterValues later read back.
                adapter.getSetting().setEndTime((long) item.getTypeCode());
                // After the wait message, the dispatcher is refreshed, then the list and drawing
                // are rebuilt from the updated record before the dialog closes.
                showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
                MessageDispatcher.getInstance().refreshScreen();
                reloadItemList();
                applySettingsToSensorView();
                adapter.notifyDataSetChanged();
                dismissDialog();
            }
        });
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.value_toggle);
        // The toggle starts from the stored value level, with the record's excluded flag passed
        // alongside it.
        setToggleState(toggle, AppState.getInstance().getSelectedValue(), activeRec.isExcluded());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HtLogger.logMethod();
                // Checked stores level 1 and unchecked stores 0. filterValues then refills the
                // shared values list that valueAdapter was built on, so notifying it shows the new
                // subset.
                int display = isChecked ? 1 : 0;
                AppState.getInstance().setSelectedValue(display);
                filterValues(activeRec);
                valueAdapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * Opens the value dialog for a row. When filterValues rejects the record, no dialog opens and
     * the click lock is released so the next tap works.
     */
    private void showValues(final MeasurementRecord activeRec) {
        HtLogger.logMethod();
        boolean result;
        if (AppState.getInstance().getLastIndex() == 2) {
            result = filterValues(activeRec);
            if (result) {
                showViewWithCancel(buildValueView(activeRec, values));
            } else {
                resetClickLock();
            }
        } else {
            // Outside last index 2, rows of rank 0 open nothing and never reach filterValues.
            int rank = activeRec.getRank();
            if (rank == 0) {
                resetClickLock();
                return;
            }
            result = filterValues(activeRec);
            if (result) {
                showViewWithCancel(buildValueView(activeRec, values));
            } else {
                resetClickLock();
            }
        }
    }

    /**
     * Rebuilds items from a CodeTable, visiting children in ascending key order. A null table
     * leaves the list empty.
     */
    private void loadItems(CodeTable slotTable) {
        HtLogger.logMethod();
        items.clear();
        if (slotTable == null) {
            return;
        }
        // code2 is carried forward between iterations, so records that come before any leading
        // record are tested against 0.
        int code2 = 0;
        AppState state = AppState.getInstance();
        int index = state.getMode();
        int level = state.getSelectedPort();
        int code1 = slotTable.getValue();
        SparseArray<MeasurementRecord> pair = slotTable.getChildren();
        MeasurementRecord rec;
        int value;
        int code;
        for (int ii = 0; ii < pair.size(); ii++) {
            rec = pair.get(pair.keyAt(ii));
            code = rec.getTypeCode();
            // In group-D tables a status-one record sets code2 from its end time for the records
            // after it. In 300003 tables a unit-one record does the same, and the following
            // records are tested with containsPortValue. Tables of any other kind are not filtered
            // here.
            if (CodeTable.isCodeGroupD(code1)) {
                if (MeasurementRecord.isStatusOne(code)) {
                    code2 = (int) rec.getEndTime();
                } else {
                    // Other records are dropped when containsPortCode(code2, code) reports their
                    // pair as excluded.
                    if (state.containsPortCode(code2, code)) {
                        continue;
                    }
                }
            } else if (CodeTable.is300003(code1)) {
                if (MeasurementRecord.isUnitOne(code)) {
                    code2 = (int) rec.getEndTime();
                } else {
                    if (state.containsPortValue(code2, code)) {
                        continue;
                    }
                }
            }
            // add item to list by level
            value = rec.getCounts().get(index);
            // A row is kept when the menu level is at least its count at the mode index. For
            // example, level 0 keeps counts up to 0, and level 1 keeps counts 0 and 1.
            if (level >= value) {
                items.add(rec);
            }
        }
        // The kept rows are sorted after filtering, so the display order follows
        // Toaster.sortRecords rather than key order.
        Toaster.sortRecords(items);
    }

    // Collects the values selectable at the current menu level
    private boolean filterValues(MeasurementRecord activeRec) {
        // Returns false with values empty, and the click lock released, for rank 0 or status flag
        // 0 or 1. Otherwise the level starts at the stored value level.
        HtLogger.logMethod();
        values.clear();
        int rank = activeRec.getRank();
        int statusFlag = activeRec.getStatusFlag();
        if (rank == 0 || statusFlag == 0 || statusFlag == 1) {
            resetClickLock();
            return false;
        }
        int value;
        int index = AppState.getInstance().getMode();
        int level = AppState.getInstance().getSelectedValue();
        DetailRecord rec;
        SparseArray<DetailRecord> pair = activeRec.getDetails();
        // In this pass the level rises to the count of the detail whose type code equals the
        // record's current end time. For example, with level 0 and the current detail at count 1,
        // the level becomes 1 and details of count 0 and 1 are listed, so the current value always
        // appears.
        for (int ii = 0; ii < pair.size(); ii++) {
            rec = pair.get(pair.keyAt(ii));
            value = rec.getCounts().get(index);
            // Any detail with count 1 marks the record excluded; buildValueView passes that flag
            // to its toggle.
            if (value == 1) activeRec.markExcluded();
            if (rec.getTypeCode() == activeRec.getEndTime() && level < value) {
                level = value;
            }
        }
        // In this pass every detail whose count is at or below the final level is collected.
        for (int yy = 0; yy < pair.size(); yy++) {
            rec = pair.get(pair.keyAt(yy));
            value = rec.getCounts().get(index);
            if (value <= level) {
                values.add(rec);
            }
        }
        Toaster.sortDetails(values);
        return true;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            HtLogger.logMethod();
            // Taps are ignored while the click lock is held.
            if (checkClickLock()) {
                return;
            }
            Adapter adapter = parent.getAdapter();
            MeasurementRecord rec = (MeasurementRecord) adapter.getItem(pos);
            if (helpVisible) {
                // in help range
                int index = AppState.getInstance().getMode();
                // This local values shadows the field: it holds the record's value names, not the
                // dialog's value list.
                SparseArray<String> values = rec.getValues();
                String value = values.get(index);
                String comment = rec.getRemarks().get(index);
                showTestMessage(null, value, comment);
            } else {
                showValues(rec);
            }
        }
    };

    // ToggleButton on/off
    private CompoundButton.OnCheckedChangeListener checkedListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            HtLogger.logMethod();
            int value = isChecked ? 1 : 0;
            AppState.getInstance().setSelectedPort(value);
            reloadItemList();
            applySettingsToSensorView();
        }
    };

    /**
     * Shows the left panel's help title and text, only in help mode.
     */
    private View.OnClickListener leftInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (helpVisible) {

                showTestMessage(null, getResources()
                        .getString(R.string.vecset_info_left_title), getResources()
                        .getString(R.string.vecset_info_left));
            }
        }
    };

    /**
     * Shows the right panel's help title and text, only in help mode.
     */
    private View.OnClickListener rightInfoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (helpVisible) {

                showTestMessage(null, getResources()
                        .getString(R.string.vecset_info_right_title), getResources()
                        .getString(R.string.vecset_info_right));
            }
        }
    };

    /**
     * Most callbacks only release the click lock, so a device event ends a pending tap lock.
     * onKeyPress with a process id instead shows an error dialog, and onLoad reloads the screen.
     */
    private DeviceListener commCallback = new DeviceListener() {
        @Override
        public void onConnect() {
            resetClickLock();
        }

        @Override
        public void onConnect(int procId) {
            resetClickLock();
        }

        @Override
        public void onConnect(boolean isHt453cModel, int deviceModel) {
            resetClickLock();
        }

        @Override
        public void onDisconnect() {
            resetClickLock();
        }

        @Override
        public void onDisconnect(int procId) {
            resetClickLock();
        }

        @Override
        public void onReadCard() {
            resetClickLock();
        }

        @Override
        public void onReadCard(int procId) {
            resetClickLock();
        }

        @Override
        public void onWriteCard() {
            resetClickLock();
        }

        @Override
        public void onWriteCard(int procId) {
            resetClickLock();
        }

        @Override
        public void onPrint() {
            resetClickLock();
        }

        @Override
        public void onPrint(int procId) {
            resetClickLock();
        }

        @Override
        public void onBeep() {
            resetClickLock();
        }

        @Override
        public void onBeep(int procId) {
            resetClickLock();
        }

        @Override
        public void onLight() {
            resetClickLock();
        }

        @Override
        public void onLight(int procId) {
            resetClickLock();
        }

        @Override
        public void onDisplay() {
            resetClickLock();
        }

        @Override
        public void onDisplay(int procId) {
            resetClickLock();
        }

        @Override
        public void onKeyPress() {
            resetClickLock();
        }

        @Override
        public void onKeyPress(int procId) {
            // Closes the progress display and shows a save-settings communication error, passing
            // stopCallback and the process id to the error dialog.
            HtLogger.logMethod();
            dismissProgress();
            String message = getResources().getString(R.string.menu_SaveSettingData) + " "
                    + getResources().getString(R.string.com_dlg_CommunicationError);
            showErrorDialog(stopCallback, procId, message);
        }

        @Override
        public void onScan() {
            resetClickLock();
        }

        @Override
        public void onScan(int procId) {
            resetClickLock();
        }

        @Override
        public void onSetTimer() {
            resetClickLock();
        }

        @Override
        public void onSetTimer(int procId) {
            resetClickLock();
        }

        @Override
        public void onClearTimer() {
            resetClickLock();
        }

        @Override
        public void onClearTimer(int procId) {
            resetClickLock();
        }

        @Override
        public void onSelectMenu() {
            resetClickLock();
        }

        @Override
        public void onSelectMenu(int procId) {
            resetClickLock();
        }

        @Override
        public void onConfirm() {
            resetClickLock();
        }

        @Override
        public void onConfirm(int procId) {
            resetClickLock();
        }

        @Override
        public void onCancelInput() {
            resetClickLock();
        }

        @Override
        public void onCancelInput(int procId) {
            resetClickLock();
        }

        @Override
        public void onNext() {
            resetClickLock();
        }

        @Override
        public void onNext(int procId) {
            resetClickLock();
        }

        @Override
        public void onPrevious() {
            resetClickLock();
        }

        @Override
        public void onPrevious(int procId) {
            resetClickLock();
        }

        @Override
        public void onRefresh() {
            resetClickLock();
        }

        @Override
        public void onRefresh(int procId) {
            resetClickLock();
        }

        @Override
        public void onStatus() {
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
            // Data has arrived: rebuild the rows and the drawing, close the progress display, then
            // release the click lock.
            HtLogger.logMethod();
            reloadItemList();
            applySettingsToSensorView();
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

    };
}
