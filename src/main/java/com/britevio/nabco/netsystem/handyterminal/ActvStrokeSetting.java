/*
 * Drives the stroke setting screen. It shows a filtered list of measurement records for the
 * current screen slot, plus buttons for half and full stroke, the child records keyed 1 and 4, a
 * test menu and AD offset initialization. Clicks first pass checkClickLock. They then either open
 * a yes/cancel dialog, whose positive answer calls startCardRead or startChipRead according to
 * mStrokeMode, or build a value list shown in a radio dialog. Device replies arrive through
 * mDeviceEvents, which onResume registers with MessageDispatcher. Most replies release the click
 * lock, and some also dismiss progress, end or start a test session, or redraw the list.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.view.DataItemAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.ValueRadioAdapter;

import java.util.ArrayList;

/**
 * Holds per-screen UI state only; the records it lists and edits come from, and are written back
 * into, the shared AppState menu state.
 */
public class ActvStrokeSetting extends BaseActivity {

    private static final int mStrokeHalf = 0;
    private static final int mStrokeFull = 1;
    /**
     * Set just before showStrokeConfirmDialog and read later by confirmCallback.onPositive, so the
     * stroke sent is the one chosen by the last click that opened the dialog.
     */
    private int mStrokeMode = mStrokeHalf;

    /**
     * Created in onCreate over mStrokeItems; loadStrokeItems refills that list in place, so every
     * refill is followed by notifyDataSetChanged.
     */
    private DataItemAdapter mStrokeAdapter = null;
    private ArrayList<MeasurementRecord> mStrokeItems = new ArrayList<MeasurementRecord>();
    private ValueRadioAdapter mValueAdapter = null;
    /**
     * Refilled by prepareValueList and passed to the value dialog's adapter; the dialog's toggle
     * handler refills this same list and then notifies mValueAdapter.
     */
    private ArrayList<DetailRecord> mValueItems = new ArrayList<DetailRecord>();

    // ==============
    // View Listeners
    // ==============
    private final View.OnClickListener mConvenientListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            // Looks up the child with key 1 in the current screen's CodeTable, the same lookup
            // onCreate uses to decide whether this button stays visible.
            MeasurementRecord item = AppState.getInstance().
                    getMenuState().getSlotMapA().
                        get(AppState.getInstance().getScreenIndex()).getChildren().get(1);
            applyStroke(item);
        }
    };
    private final View.OnClickListener mDoorWidthListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            // Child key 4 of the current slot table; onCreate makes this button visible and
            // attaches this listener only when the unit reports isUseDotted.
            MeasurementRecord item = AppState.getInstance().
                    getMenuState().getSlotMapA().
                    get(AppState.getInstance().getScreenIndex()).getChildren().get(4);
            applyStroke(item);
        }
    };

    private final View.OnClickListener mHalfStrokeListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            mStrokeMode = mStrokeHalf;
            showStrokeConfirmDialog();
        }
    };
    private final View.OnClickListener mFullStrokeListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            mStrokeMode = mStrokeFull;
            showStrokeConfirmDialog();
        }
    };
    private final View.OnClickListener mTestMenueListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            AppState app_state = AppState.getInstance();
            // In the special list the user first picks an operation from a string-array selection
            // dialog; otherwise the test resumes directly.
            if (app_state.getMenuState().isInSpecialList()) {
                String[] listItems = ActvStrokeSetting.this.getResources().
                        getStringArray(R.array.cmn_textOperation_List);
                showSelectionDialog(listItems);
            } else {
                resumeTest();
            }
        }
    };
    private final View.OnClickListener mAdOffsetListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            MessageDispatcher home = MessageDispatcher.getInstance();
            UnitInfo unit_info = AppState.getInstance().getMenuState();
            // The wait message stays up until some device callback calls dismissProgress; the
            // request carries the unit's extra counter, part count and data length.
            showMessage("", ActvStrokeSetting.this.getResources().
                    getString(R.string.com_dlg_wait_progress));
            home.sendIndexed(unit_info.getExtraCounter(), unit_info.getPartCount(),
                    unit_info.getDataLength());
        }
    };
    private final AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            HtLogger.logMethod();
            if (checkClickLock()) {
                return;
            }
            // Rows with type code 2 or 3 take the same half/full confirm path as the buttons; for
            // example, a row with code 3 sets mStrokeFull, so confirming calls startChipRead.
            // Every other row goes to applyStroke.
            MeasurementRecord item = (MeasurementRecord) parent.getAdapter().getItem(position);
            int mode_number = item.getTypeCode();
            switch (mode_number) {
                case 2: {
                    mStrokeMode = mStrokeHalf;
                    showStrokeConfirmDialog();
                }
                break;
                case 3: {
                    mStrokeMode = mStrokeFull;
                    showStrokeConfirmDialog();
                }
                break;
                default:
                    applyStroke(item);
                    break;
            }
        };
    };

    /**
     * Each event comes as a plain success method and an error_code variant. The success variant of
     * onConnect(boolean, int) keeps the click lock while the slot is confirmed, and onSave and the
     * error variants that show an error dialog do not release it here.
     */
    private final DeviceListener mDeviceEvents = new DeviceListener() {

        @Override
        public void onConnect() {
            HtLogger.logMethod();
            onTestStopped();
            resetClickLock();
        }

        @Override
        public void onConnect(int error_code) {
            resetClickLock();
        }

        @Override
        public void onConnect(boolean isConnected, int error_code) {
            HtLogger.logMethod();
            // On success the lock is kept while confirmSlot runs; on failure progress is
            // dismissed, the lock released and the list redrawn. Either way the code message for
            // error_code is shown.
            if (isConnected) {
                MessageDispatcher.getInstance().confirmSlot();
            } else {
                dismissProgress();
                resetClickLock();
                mStrokeAdapter.notifyDataSetChanged();
            }
            showCodeMessage(null, error_code);
        }

        @Override
        public void onDisconnect() {
            resetClickLock();
        }

        @Override
        public void onDisconnect(int error_code) {
            resetClickLock();
        }

        @Override
        public void onReadCard() {
            resetClickLock();
        }

        @Override
        public void onReadCard(int error_code) {
            resetClickLock();
        }

        @Override
        public void onWriteCard() {
            resetClickLock();
        }

        @Override
        public void onWriteCard(int error_code) {
            HtLogger.logMethod();
            // Ends the test session before the error dialog, whose text is two resource strings
            // joined by a space; stopCallback receives the dialog's answer.
            endTestSession();
            showErrorDialog(stopCallback, error_code, getResources().
                    getString(R.string.storkedlg_FinishSetupStroke) + " " +
                    getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onPrint() {
            resetClickLock();
        }

        @Override
        public void onPrint(int error_code) {
            HtLogger.logMethod();
            showCommError(error_code);
        }

        @Override
        public void onBeep() {
            HtLogger.logMethod();
            onTestStopped();
            resetClickLock();
        }

        @Override
        public void onBeep(int error_code) {
            HtLogger.logMethod();
            endTestSession();
            showErrorDialog(stopCallback, error_code, getResources().
                    getString(R.string.storkedlg_FinishSetupStroke) + " " +
                    getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onLight() {
            HtLogger.logMethod();
            // Redraws the list after the session ends so the values measured during it are shown.
            endTestSession();
            mStrokeAdapter.notifyDataSetChanged();
            resetClickLock();
        }

        @Override
        public void onLight(int error_code) {
            resetClickLock();
        }

        @Override
        public void onDisplay() {
            resetClickLock();
        }

        @Override
        public void onDisplay(int error_code) {
            resetClickLock();
        }

        @Override
        public void onKeyPress() {
            resetClickLock();
        }

        @Override
        public void onKeyPress(int error_code) {
            HtLogger.logMethod();
            showErrorDialog(stopCallback, error_code, getResources().
                    getString(R.string.com_dlg_SetSettingData) + " " +
                    getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onScan() {
            resetClickLock();
        }

        @Override
        public void onScan(int error_code) {
            HtLogger.logMethod();
            // Progress and lock are cleared before the dialog, which gets no callback, unlike the
            // stopCallback dialogs above.
            dismissProgress();
            resetClickLock();
            showErrorDialog(null, error_code, getResources().
                    getString(R.string.storkedlg_StopInit) + " " +
                    getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onSetTimer() {
            // The timer ack clears progress and rebuilds the AD offset button through
            // updateAdOffsetButton, because the init state may have changed.
            dismissProgress();
            resetClickLock();
            updateAdOffsetButton();
            mStrokeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSetTimer(int error_code) {
            resetClickLock();
        }

        @Override
        public void onClearTimer() {
            resetClickLock();
        }

        @Override
        public void onClearTimer(int error_code) {
            resetClickLock();
        }

        @Override
        public void onSelectMenu() {
            resetClickLock();
        }

        @Override
        public void onSelectMenu(int error_code) {
            resetClickLock();
        }

        @Override
        public void onConfirm() {
            resetClickLock();
        }

        @Override
        public void onConfirm(int error_code) {
            HtLogger.logMethod();
            showCommError(error_code);
        }

        @Override
        public void onCancelInput() {
            resetClickLock();
        }

        @Override
        public void onCancelInput(int error_code) {
            resetClickLock();
        }

        @Override
        public void onNext() {
            resetClickLock();
        }

        @Override
        public void onNext(int error_code) {
            resetClickLock();
        }

        @Override
        public void onPrevious() {
            resetClickLock();
        }

        @Override
        public void onPrevious(int error_code) {
            dismissProgress();
            resetClickLock();
            mStrokeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onRefresh() {
            resetClickLock();
        }

        @Override
        public void onRefresh(int error_code) {
            resetClickLock();
        }

        @Override
        public void onStatus() {
            HtLogger.logMethod();
            // A status event starts the test run and then releases the lock.
            startTestRun();
            resetClickLock();
        }

        @Override
        public void onLock() {
            HtLogger.logMethod();
            // The device took the stroke learning (12/0 or 13/0): the measurement progress runs
            // until onLight or an error ends the session (endTestSession).
            startStrokeMeasure();
            resetClickLock();
        }

        @Override
        public void onUnlock() {
            resetClickLock();
        }

        @Override
        public void onSave() {
            // Two toasts, success then alert, the second with the flag set to true; this handler
            // does not touch the click lock.
            Toaster.showToast(getApplicationContext(),
                    getResources().getString(R.string.stroke_successInit), false);
            Toaster.showToast(getApplicationContext(),
                    getResources().getString(R.string.stroke_successAlert), true);
        }

        @Override
        public void onLoad() {
            HtLogger.logMethod();
            // Reload confirmation: the list is redrawn before progress is dismissed and the lock
            // released.
            mStrokeAdapter.notifyDataSetChanged();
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

    /**
     * Answers the stroke confirm dialog. Only the positive answer sends anything, and which read
     * it starts depends on mStrokeMode at that moment.
     */
    private final ActionCallback confirmCallback = new ActionCallback() {

        @Override
        public void onPositive() {
            HtLogger.logMethod();
            if (mStrokeMode == mStrokeHalf) {
                MessageDispatcher.getInstance().startCardRead();
            } else {
                MessageDispatcher.getInstance().startChipRead();
            }
        }

        @Override
        public void onNegative() {
        }

        @Override
        public void onNeutral() {
        }
    };

    // =================
    // private Functions
    // =================
    private void showStrokeConfirmDialog() {
        HtLogger.logMethod();
        String title_message = null;
        String description = null;
        if (mStrokeMode == mStrokeHalf) {
            title_message = getResources().getString(R.string.stroke_btnSetReducedStroke);
            description = getResources().getString(R.string.storkedlg_MovedoorReducedOpenPosition);
        } else {
            title_message = getResources().getString(R.string.stroke_btnSetFullStroke);
            description = getResources().getString(R.string.storkedlg_Movedoorfullopenposition);
        }

        showYesCancel(confirmCallback, title_message, description);
    }

    // Updates the AD offset initialization button from the unit's init state
    private void updateAdOffsetButton() {
        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        // Acts only when getLastIndex is 0x02; on other values the button keeps whatever state the
        // layout or an earlier call left.
        if (AppState.getInstance().getLastIndex() == 0x02) {
            Button button = (Button)findViewById(R.id.btn_init_adoffset);
            // NO_NEED hides the button. INITIALIZED shows it disabled with the finished text and
            // detaches the listener. NEED_INIT_EOS and NEED_INIT_PCE show it enabled with
            // mAdOffsetListener.
            switch (UnitInfo.resolveInitState(unitInfo.getCode(), unitInfo.getDataCopy())) {
            case NO_NEED:
                button.setVisibility(View.INVISIBLE);
                break;
            case INITIALIZED:
            {
                button.setText(getResources().getString(R.string.stroke_btInitAdOffsetFin));
                button.setEnabled(false);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(null);
            }
            break;
            case NEED_INIT_EOS:
            case NEED_INIT_PCE:
            {
                button.setText(getResources().getString(R.string.stroke_btInitAdOffset));
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(mAdOffsetListener);
            }
            break;
            }
        }
    }

    /**
     * Builds the value picker view. The title comes from item.getValues and the unit text from
     * item.getNotes, both read at the current mode index. A new ValueRadioAdapter is created over
     * the given values, and the row click and toggle handlers are wired to it.
     */
    private View createValueDialog(final MeasurementRecord item, ArrayList<DetailRecord> values) {
        HtLogger.logMethod();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dlg_value_list,
                (ViewGroup)findViewById(R.id.layout_root));
        final AppState appState = AppState.getInstance();
        final int languageIndex = appState.getMode();
        final SparseArray<String> titleList = item.getValues();

        TextView title = (TextView) dialogView.findViewById(R.id.value_title);
        title.setText(String.format(getString(R.string.menucont_labValueMac),
                titleList.get(languageIndex)));
        String unit_text = (String) item.getNotes().get(appState.getMode());
        mValueAdapter = new ValueRadioAdapter(
                getApplicationContext(), R.layout.row_item_value,
                values, item, unit_text, appState.getTextMap());
        ListView list = (ListView) dialogView.findViewById(R.id.lv_item_value);
        list.setAdapter(mValueAdapter);
        // The dialog lock is cleared before the row listener is attached, since that listener
        // checks it on every click.
        resetDialogLock();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                HtLogger.logMethod();
                if (checkDialogLock()) {
                    return;
                }
                // Releases the screen's click lock before sending, as the dialog is about to
                // close.
                resetClickLock();
                ValueRadioAdapter adapter = (ValueRadioAdapter)parent.getAdapter();
                // The chosen row's type code becomes the setting's value before
                // MessageDispatcher.refreshScreen sends it. The stroke list is then redrawn with
                // the new value.
                adapter.getSetting().setEndTime(adapter.getItem(position).getTypeCode());
                showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
                MessageDispatcher.getInstance().refreshScreen();
                mStrokeAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                dismissDialog();
            }
        });

        ToggleButton toggle = (ToggleButton) dialogView.findViewById(R.id.value_toggle);
        // The toggle reflects the stored selected value and the excluded mark that
        // prepareValueList sets when any detail has count 1.
        setToggleState(toggle, appState.getSelectedValue(), item.isExcluded());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HtLogger.logMethod();
                // Stores 1 or 0 as the selected value, then rebuilds the list. prepareValueList
                // starts its threshold from this value, so checking it can widen the visible
                // details.
                appState.setSelectedValue((isChecked) ? 1 : 0);
                prepareValueList(item);
                mValueAdapter.notifyDataSetChanged();
            }
        });

        return dialogView;
    }

    /**
     * Opens the value dialog for a record when prepareValueList accepts it. Outside lastIndex
     * 0x02, a rank of 0 stops here before any list is built.
     */
    private void applyStroke(MeasurementRecord item)
    {
        HtLogger.logMethod();
        if (AppState.getInstance().getLastIndex() == 0x02) {
            if (prepareValueList(item)) {
                showViewWithCancel(createValueDialog(item, mValueItems));
                return;
            }
        } else {
            int mode_number = item.getRank();
            if (mode_number == 0) {
                return;
            }
            if (prepareValueList(item)) {
                showViewWithCancel(createValueDialog(item, mValueItems));
                return;
            }
        }
        // Reached only when no dialog was opened, so the click lock is released here.
        resetClickLock();
    }

    // =====================
    // override My Functions
    // =====================
    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() {
        // Rebuilds the list from the current slot, since its filtering depends on AppState values
        // such as the selected port.
        loadStrokeItems(AppState.getInstance().getMenuState().getSlotMapA().get(
                AppState.getInstance().getScreenIndex()));
        mStrokeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();
        mStrokeAdapter.notifyDataSetChanged();
    }

    /**
     * Refills mStrokeItems from the table's children in ascending key order. Records are skipped
     * by code-group rules and then by a level check.
     */
    private void loadStrokeItems(final CodeTable table) {
        HtLogger.logMethod();
        mStrokeItems.clear();
        AppState appState = AppState.getInstance();
        final int languageIndex = appState.getMode();
        final int userLevel     = appState.getSelectedPort();
        final int parentCode    = table.getValue();
        final SparseArray<MeasurementRecord> children = table.getChildren();
        int index   = 0;
        int value   = 0;
        for (index = 0; index < children.size(); index++){
            MeasurementRecord item  = children.get(children.keyAt(index));
            int type_code   = item.getTypeCode();
            // In group D parents, a status-one record sets value from its end time. Later records
            // whose type code containsPortCode matches against that value are skipped. Value
            // carries over between iterations and starts at 0, so records before any status-one
            // record are tested against 0. The 300003 branch works the same way with isUnitOne and
            // containsPortValue.
            if (CodeTable.isCodeGroupD(parentCode)) {
                if (MeasurementRecord.isStatusOne(type_code)) {
                    value   = (int)item.getEndTime();
                }
                else if (appState.containsPortCode(value, type_code)){
                    continue;
                }
            }
            else if (CodeTable.is300003(parentCode)) {
                if (MeasurementRecord.isUnitOne(type_code)) {
                    value   = (int)item.getEndTime();
                }
                else if (appState.containsPortValue(value, type_code)){
                    continue;
                }
            }
            // Level check. For example, with selected port 2, a record whose count at the current
            // mode index is 2 is listed and one with 3 is not.
            if (userLevel >= item.getCounts().get(languageIndex)) {
                mStrokeItems.add(item);
            }
        }
    }

    /**
     * Fills mValueItems with the details to offer and returns true. It returns false with an empty
     * list, after releasing the click lock, when rank is 0 or the status flag is 0 or 1.
     */
    private boolean prepareValueList(MeasurementRecord item)
    {
        HtLogger.logMethod();
        mValueItems.clear();
        int mode_number = item.getRank();
        int status_flag = item.getStatusFlag();
        if (mode_number == 0 || status_flag == 0 || status_flag == 1) {
            resetClickLock();
            return false;
        }
        int toggle_value = 0;
        AppState appState       = AppState.getInstance();
        int languageIndex = appState.getMode();
        // The threshold starts at the stored selected value and is raised to the count of the
        // detail matching the record's current end time. For example, selected 0 and a matching
        // detail with count 2 give a threshold of 2. Details with counts 0 to 2 are then offered,
        // and a detail with count 3 is not.
        toggle_value    = appState.getSelectedValue();
        final SparseArray<DetailRecord> values = item.getDetails();
        int index   = 0;
        for (index = 0; index < values.size(); index++){
            DetailRecord value  = values.get(values.keyAt(index));
            int count   = value.getCounts().get(languageIndex);
            // Any detail with count 1 marks the record excluded, which the value dialog's toggle
            // later reads.
            if (count == 1) {
                item.markExcluded();
            }
            if (value.getTypeCode() == item.getEndTime()) {
                if (toggle_value < count) {
                    toggle_value = count;
                }
            }
        }
        for (index = 0; index < values.size(); index++){
            DetailRecord value  = values.get(values.keyAt(index));
            int count   = value.getCounts().get(languageIndex);
            if (count <= toggle_value) {
                mValueItems.add(value);
            }
        }
        // The kept details are sorted with Toaster.sortDetails before the dialog's adapter shows
        // them.
        Toaster.sortDetails(mValueItems);

        return true;
    }

    // =========================
    // override Base Activity Functions
    // =========================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_storke_setting);
        HtLogger.logMethod();

        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setTitle(this.getString(R.string.cmn_StrokeTitle));
        }

        UnitInfo unit_info = AppState.getInstance().getMenuState();
        final ListView stroke_list = (ListView) findViewById(R.id.lv_stroke);
        // The adapter is bound once to mStrokeItems, which stays empty until onResume loads it.
        mStrokeAdapter = new DataItemAdapter(
                getApplicationContext(), R.layout.row_stroklist, mStrokeItems);
        stroke_list.setAdapter(mStrokeAdapter);
        stroke_list.setOnItemClickListener(mItemClickListener);

        final Button convenient_button = (Button) findViewById(R.id.btn_convenient);
        convenient_button.setOnClickListener(mConvenientListener);
        final Button half_button = (Button) findViewById(R.id.btn_half_stroke);
        half_button.setOnClickListener(mHalfStrokeListener);
        final Button full_button = (Button) findViewById(R.id.btn_full_stroke);
        full_button.setOnClickListener(mFullStrokeListener);

        final Button test_button = (Button) findViewById(R.id.testMenu);
        test_button.setOnClickListener(mTestMenueListener);
        // The test button is enabled only when isValidForType accepts the unit's revision and
        // code.
        boolean valid_code =
                UnitInfo.isValidForType(unit_info.getRevision(), unit_info.getCode(), false);
        test_button.setEnabled(valid_code);

        MeasurementRecord item  = AppState.getInstance().
                getMenuState().getSlotMapA().
                    get(AppState.getInstance().getScreenIndex()).getChildren().get(1);
        // The convenient button is hidden when child 1 is missing or its count at the current mode
        // index is 2 or more.
        if (item == null ||
                item.getCounts().get(AppState.getInstance().getMode()) >= 2) {
            convenient_button.setVisibility(View.GONE);
        }
        // Without isUseDotted the door width button keeps its layout visibility and gets no
        // listener.
        if (unit_info.isUseDotted()) {
            final Button width_button = (Button) findViewById(R.id.btn_doorwidth);
            width_button.setOnClickListener(mDoorWidthListener);
            width_button.setVisibility(View.VISIBLE);
        }
        // Sets the AD offset button's first state; onSetTimer calls this again later.
        updateAdOffsetButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        getMenuInflater().inflate(R.menu.strokelist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        switch (item.getItemId()) {
            case R.id.menu_device_setting:
                Intent intent = new Intent(getApplicationContext(), ActvHTSetting.class);
                // Opens ActvHTSetting with request code 1.
                startActivityForResult(intent, 1);
                return  true;
            case R.id.menu_check_diff: {
                boolean orgFlag = AppState.getInstance().isCheckDiff();
                // Stores the inverted check-diff flag and redraws the list so rows reflect it.
                AppState.getInstance().saveCheckDiff(getApplicationContext(), !orgFlag);
                mStrokeAdapter.notifyDataSetChanged();
            }
            return true;
            case R.id.menu_changetextsize: {
                showTextSizeDialog();
            }
            return true;
            default:
        }
        // Unhandled menu ids fall out of the switch and return false.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // Marks this screen current and takes over device events on every resume, then reloads the
        // list so changes made elsewhere show.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_STROKESETTING);
        MessageDispatcher.getInstance().setDeviceListener(mDeviceEvents);
        loadStrokeItems(AppState.getInstance().getMenuState().getSlotMapA().
                get(AppState.getInstance().getScreenIndex()));
        mStrokeAdapter.notifyDataSetChanged();
    }
}
