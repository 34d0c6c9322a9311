/*
 * Drives the sensor-area editing screen. It builds a CellGridView over a CellGrid made from the
 * current unit's slot tables, lets the user pick one of seven mutually exclusive mode toggles, and
 * fills a ListView with the MeasurementRecord entries of the table that belongs to that mode.
 * Every mode change funnels through applyMode, which turns the toggle index, the frame radio
 * choice and the individual-setting flag into control visibilities, a paint mode for the view and
 * a reloaded item list. Tapped items open a value dialog whose choice becomes the record's end
 * time. Before a test run or a save, commitBaseValues and commitFrameValues copy painted cells
 * into slot 3 and, on dual-sensor units, slot 6. Device events arrive through a DeviceListener
 * registered in onResume, and a data snapshot taken in onCreate lets onBackRequested decide
 * whether to send values before leaving.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.GridFactory;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.CellGridView;
import com.britevio.nabco.netsystem.handyterminal.view.ItemListAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.ListenSamePosSpinner;
import com.britevio.nabco.netsystem.handyterminal.view.ValueRadioAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/*
 * センサーエリア設定画面。
 */
public class ActvSensorAreaSetting extends BaseActivity {
    //  トグルボタンのリソースID。
    private static final int[] toggleIds = {
        R.id.tog_base_setting, 
        R.id.tog_set_A, 
        R.id.tog_set_B, 
        R.id.tog_set_C, 
        R.id.tog_set_D, 
        R.id.tog_set_frame, 
        R.id.tog_set_Unuse, 
    };

    //  操作モード。
    private enum PaintMode {
        /**
         * Set by setNoneMode when no toggle is checked (modePos -1). Only setPaintMode reads these
         * values, and it uses them solely to choose which controls are visible and which indicator
         * colour is shown.
         */
        NONE, 
        BASE_SET_MODE, 
        /**
         * Chosen whenever individualFlag is true, whatever toggle is checked. It hides the mode
         * toggles and the save and back buttons and shows the end-individual button instead.
         */
        INDEP_SET_MODE, 
        CELL_PAINT_A_MODE, 
        CELL_PAINT_B_MODE, 
        CELL_PAINT_C_MODE, 
        CELL_PAINT_D_MODE, 
        ERASER_MODE, 
        FRAME_PAINT_MODE, 
    };

    //  フィールド。
    //  ListView と ArrayAdapter の共有データ。
    private ItemListAdapter contentsAdapter = null;
    /**
     * Backing list shared with contentsAdapter. loadContents clears and refills it in place, so
     * the adapter has to be notified afterwards, which every set*Mode method does right after
     * loading.
     */
    private ArrayList<MeasurementRecord> contentItems = new ArrayList<MeasurementRecord>();
    /**
     * Adapter of the value dialog being built. It is replaced on each buildValueDialog call and
     * notified when the dialog's level toggle changes which values are allowed.
     */
    private ValueRadioAdapter valueAdapter = null;
    /**
     * Values offered in the value dialog. prepareCellValues clears and refills it, and
     * openCellEditor then hands it to buildValueDialog.
     */
    private ArrayList<DetailRecord> dialogItems = new ArrayList<DetailRecord>();
    /**
     * Replaced together with sensorModel by rebuildSensorView. Methods that draw or read cells
     * therefore need a rebuild to have run, which first happens in onResume.
     */
    private CellGridView sensorView = null;
    private CellGrid sensorModel = null;
    /**
     * Indexed like toggleIds. The index of the first checked button becomes modePos, which
     * applyMode maps to base (0), cell A–D (1–4), frame (5) or eraser (6).
     */
    private ToggleButton[] modeButtons = new ToggleButton[toggleIds.length];
    private ListenSamePosSpinner presetSpinner = null;
    /**
     * Shown only when doorwayIndex is positive. Its checked state mirrors whether the end time of
     * child 0 of the slot table at doorwayIndex equals 1.
     */
    private CheckBox doorwayCheck = null;
    private ToggleButton menuLevelToggle = null;
    private Button saveButton = null;
    private Button endIndividualButton = null;
    private TextView indicatorText = null;
    private RadioGroup frameGroup = null;
    /**
     * Set when handler2 opens the separate-area question and cleared by each of saveCallback's
     * three answers. Further grid notifications are ignored while the question is open, so only
     * one question is shown at a time.
     */
    private boolean dialogShowLock = false;
    private  LinearLayout vLayout = null;
    /**
     * Follows the spinner at once. presetOldPos is only updated after a preset load is confirmed,
     * so a declined load can restore the earlier selection.
     */
    private int presetPos = 0;
    private int presetOldPos = 0;
    /**
     * -1 means no toggle is checked; applyMode then selects the none mode.
     */
    private int modePos = -1;
    /**
     * 0, 1 or 2 from the frame radio group. It only changes the paint value when modePos is 5.
     */
    private int framePos = 0;
    private PaintMode currentPaint = PaintMode.NONE;
    /**
     * True from accepting the separate-area question until the end button is pressed. While true,
     * applyMode always selects the individual mode and a back press does not leave the screen.
     */
    private boolean individualFlag = false;

    //  読み取った値（更新チェック用）
    private int[] readValues = null;
    
    /**
     * Set in onPause and cleared at the end of onResume. onResume therefore rebuilds the grid and
     * checks the base toggle only on a resume that does not follow a pause.
     */
    private boolean presentFlag = false;
    /**
     * Slot index from UnitInfo.findSectionIndex. The doorway table is only read when this index is
     * positive, and the checkbox listener is attached only in that case.
     */
    private int doorwayIndex = -1;
    
    // 複数のセンサーエリアを持ち、センサーエリアを区別する機種かどうかを保持（表示切り替え時に使用）
    private boolean isMultiSensorModel = false;
    
    // Helpメニューがオプションメニュー上で操作されたことを通知するシグナル。
    private boolean helpTrigger = false;
    
    // メニュー選択通知時にセルのフラグを更新するかどうか。
    private boolean isEnabled = false;

    //  リスナー。

    //  ボタンの選択状態を互いに排他にするためのリスナー。
    private View.OnClickListener modeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            // Unchecks every other toggle. The clicked one keeps the state the click gave it, so
            // clicking a checked toggle again leaves none checked, which modeCheckListener turns
            // into modePos -1.
            for (int i = 0; i < toggleIds.length; i++) {
                if (toggleIds[i] != v.getId()) {
                    modeButtons[i].setChecked(false);
                }
            }
        }
        
    };
    
    //  選択状態の変化を描画に反映させるためのリスナー。
    private CompoundButton.OnCheckedChangeListener modeCheckListener = 
                        new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            HtLogger.logMethod();
            // Scans for the first checked toggle instead of trusting buttonView, because
            // unchecking the others in modeClickListener fires this listener once for each button
            // that changes. applyMode can therefore run several times per click, and the last call
            // sees the final state.
            boolean nullMode = true;
            for (int i = 0; i < toggleIds.length; i++) {
                if (modeButtons[i].isChecked()) {
                    nullMode = false;
                    modePos = i;
                    break;
                }
            }
            if (nullMode) {
                modePos = -1;
            }
            applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
        }
        
    };
    
    //  選択状態の変化を描画に反映させるためのリスナー。
    private RadioGroup.OnCheckedChangeListener frameListener = 
                        new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than the first two radio buttons, including -1 when the group is
            // cleared, maps to framePos 2, which modeToValue turns into paint value 3.
            switch (checkedId) {
            case R.id.rdo_frame_p1:
                framePos = 0;
                break;
            case R.id.rdo_frame_p2:
                framePos = 1;
                break;
            default:
                framePos = 2;
                break;
            }
            applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
        }
        
    };
    
    //  ListView 用項目クリックリスナー。
    private AdapterView.OnItemClickListener contentClickListener = 
                        new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethod();
            //  ロック中。
            if (checkClickLock()) {
                return;
            }
            
            // Each path through openCellEditor that opens no dialog calls resetClickLock, and an
            // item click inside the dialog resets it as well.
            MeasurementRecord item = (MeasurementRecord) parent.getAdapter().getItem(position);
            // Help mode is toggled from the options menu. A tap then shows the item's value and
            // remark texts for the current language index instead of opening the editor.
            if (helpTrigger) {
                int langIndex = AppState.getInstance().getMode();
                showTestMessage(null, (String) item.getValues().get(langIndex), (String) item.getRemarks().get(langIndex));
            } else {
                openCellEditor(item);
            }
        }
        
    };
    
    //  出入口設定チェックボックス用リスナー。
    private CompoundButton.OnCheckedChangeListener doorwayListener = 
                        new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            HtLogger.logMethod();
            // Child 0 of the doorway table holds the flag as end time 1 or 0. While it is 1 the
            // save button is disabled.
            SparseArray<MeasurementRecord> folder = ((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(doorwayIndex)).getChildren();
            folder.get(0).setEndTime(isChecked ? 1L : 0L);
            saveButton.setEnabled(!isChecked);
        }
        
    };
    
    //  メニュー表示レベル切り替え用リスナー。
    private CompoundButton.OnCheckedChangeListener menuLevelListener = 
                        new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            HtLogger.logMethod();
            // Stores the display level, 1 when checked and 0 otherwise. loadContents compares this
            // level with each record's count, so reapplying the mode refreshes the list with more
            // or fewer entries.
            AppState.getInstance().setSelectedPort(isChecked ? 1 : 0);
            applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
        }
        
    };
    
    //  プリセットセンサーエリア選択スピナー用選択リスナー。
    private AdapterView.OnItemSelectedListener presetSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethod();
            // presetPos is updated before the question is asked. presetLoadCallback either records
            // it as the old position or rolls the spinner back to presetOldPos.
            SerialFrame item = (SerialFrame) parent.getAdapter().getItem(position);
            presetPos = position;
            UnitInfo ui = AppState.getInstance().getMenuState();
            int langIndex = AppState.getInstance().getMode();
            String unitName = (String) ui.getNameTable().get(langIndex);
            showYesNoDialog(presetLoadCallback, item, unitName, 
                            getString(R.string.sensor_labLoadPresetQ));
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    
    //  試験メニューボタン用リスナー。
    private View.OnClickListener testMenuListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            //  ロック中。
            if (checkClickLock()) {
                return;
            }
            
            // The painted cells are copied into their slot tables before resumeTest is called, so
            // the tables reflect the current grid at that point.
            commitBaseValues();
            commitFrameValues();
            resumeTest();
        }
        
    };
    
    //  保存ボタン用リスナー。
    private View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            //  ロック中。
            if (checkClickLock()) {
                return;
            }
            
            // The same commit steps as the test button run first. The progress message shown next
            // is dismissed by onSetTimer, onLoad (when getLastIndex() is 1), onKeyPress(int) or
            // onPrevious(int) in commListener.
            commitBaseValues();
            commitFrameValues();
            showMessage("", getResources()
                    .getString(R.string.com_dlg_wait_progress));
            MessageDispatcher.getInstance().refreshScreen();
        }
        
    };
    
    //  個別設定終了ボタン用リスナー。
    private View.OnClickListener endListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            // Leaving individual mode makes applyMode fall back to the mode of the checked toggle,
            // or the none mode if none is checked.
            individualFlag = false;
            applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
        }
        
    };
    
    //  通信イベント用リスナー。
    private DeviceListener commListener = new DeviceListener() {
        @Override
        public void onConnect() {
            // Most callbacks, successful or carrying an error code, only call resetClickLock so
            // that the next tap on the screen is handled again.
            resetClickLock();
        }

        @Override
        public void onConnect(int errorCode) {
            HtLogger.logMethod();
            // Connection and disconnection errors turn off the grid highlight before
            // showStartError reports the code. Unlike most callbacks, the click lock is not reset
            // here.
            sensorModel.setHighlight(false);
            showStartError(errorCode);
        }

        @Override
        public void onConnect(boolean notSupport, int errorCode) {
            resetClickLock();
        }

        @Override
        public void onDisconnect() {
            resetClickLock();
        }

        @Override
        public void onDisconnect(int errorCode) {
            HtLogger.logMethod();
            sensorModel.setHighlight(false);
            showStartError(errorCode);
        }
        
        @Override
        public void onReadCard(){
            resetClickLock();
        }

        @Override
        public void onReadCard(int errorCode) {
            resetClickLock();
        }
        
        @Override
        public void onWriteCard() {
            resetClickLock();
        }

        @Override
        public void onWriteCard(int errorCode) {
            resetClickLock();
        }
        
        @Override
        public void onPrint() {
            resetClickLock();
        }

        @Override
        public void onPrint(int errorCode) {
            resetClickLock();
        }
        
        @Override
        public void onBeep() {
            resetClickLock();
        }

        @Override
        public void onBeep(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onLight() {
            resetClickLock();
        }

        @Override
        public void onLight(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onDisplay() {
            HtLogger.logMethod();
            // A display event returns the screen to editing: highlight and test mode off, a new
            // grid built from the current slot tables, and the doorway box re-read from its table.
            sensorModel.setHighlight(false);
            stopTestMode();
            rebuildSensorView();
            updateDoorwayCheck();
            resetClickLock();
        }

        @Override
        public void onDisplay(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onKeyPress() {
            resetClickLock();
        }

        @Override
        public void onKeyPress(int errorCode) {
            HtLogger.logMethod();
            // A key-press error is reported as a failed settings save. The progress message is
            // removed first, and stopCallback receives the dialog's answer.
            dismissProgress();
            showErrorDialog(stopCallback, errorCode, 
                    getResources().getString(R.string.menu_SaveSettingData) + " " + 
                    getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onScan() {
            resetClickLock();
        }

        @Override
        public void onScan(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onSetTimer() {
            HtLogger.logMethod();
            // A successful timer event completes a save: the progress message is removed and the
            // screen is scheduled to finish.
            dismissProgress();
            scheduleFinish();
        }

        @Override
        public void onSetTimer(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onClearTimer() {
            HtLogger.logMethod();
            // A successful clear-timer event enters test mode. The highlight is turned on and each
            // cell's flag is then set from getTableA.
            sensorModel.setHighlight(true);
            startTestMode();
            applyTableToCellFlags();
            resetClickLock();
        }

        @Override
        public void onClearTimer(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onSelectMenu() {
            HtLogger.logMethod();
            // isEnabled is set in onCreate to the negation of UnitInfo.isLocked for the unit code,
            // so locked units never update cell flags on menu selection.
            if (isEnabled) {
                applyTableToCellFlags();
            }
        }

        @Override
        public void onSelectMenu(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onConfirm(){
            resetClickLock();
        }

        @Override
        public void onConfirm(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onCancelInput() {
            resetClickLock();
        }

        @Override
        public void onCancelInput(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onNext() {
            resetClickLock();
        }

        @Override
        public void onNext(int errorCode) {
            resetClickLock();
        }

        @Override
        public void onPrevious() {
            resetClickLock();
        }

        @Override
        public void onPrevious(int errorCode) {
            HtLogger.logMethod();
            dismissProgress();
            // Handled like onKeyPress(int): the progress message is removed and a settings-save
            // communication error is shown.
            showErrorDialog(stopCallback, errorCode, 
                    getResources().getString(R.string.menu_SaveSettingData) + " " + 
                    getResources().getString(R.string.com_dlg_CommunicationError));
        }

        @Override
        public void onRefresh() {
            resetClickLock();
        }

        @Override
        public void onRefresh(int errorCode) {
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
            HtLogger.logMethod();
            //  SimpleHT。
            if (AppState.getInstance().getLastIndex() == 1) {
                dismissProgress();
                scheduleFinish();
                return;
            }
            
            MessageDispatcher md = MessageDispatcher.getInstance();
            md.confirmSlot();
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

    //  Handler。
    
    //  センサーエリアビューからの通知を受けるハンドラー。
    private Handler handler2 = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            HtLogger.logMethod();
            //  ダイアログが開いていれば新しく開かない。
            if (dialogShowLock) {
                return false;
            }
            
            // Set before the question opens so that messages arriving meanwhile are dropped.
            // saveCallback clears it whichever answer is given.
            dialogShowLock = true;
            UnitInfo ui = AppState.getInstance().getMenuState();
            int langIndex = AppState.getInstance().getMode();
            String unitName = (String) ui.getNameTable().get(langIndex);
            String message = getString(R.string.sensor_labSeparateQ);
            showYesNoMessage(saveCallback, unitName, message);
            return false;
        }
        
    });
    
    //  ダイアログ用コールバック。
    //  プリセットセンサーエリア取り込み時のコールバック。
    private ValueCallback<SerialFrame> presetLoadCallback = new ValueCallback<SerialFrame>() {

        @Override
        public void onPositiveValue(SerialFrame item) {
            HtLogger.logMethod();
            
            UnitInfo ui = AppState.getInstance().getMenuState();
            // The preset's values are sent first. The grid layout is then reread from slot 3, plus
            // slot 6 on dual-sensor units, and the view is redrawn.
            MessageDispatcher.getInstance().sendSlotFrame(ui, item.getValues());

            SparseArray<MeasurementRecord> folder = ((CodeTable) ui.getSlotMapA().get(3)).getChildren();
            sensorModel.applyLayout(folder);
            if (isMultiSensorModel) {
                // 2つ目のセンサーのエリア情報をセットします
                SparseArray<MeasurementRecord> folderS2 = ((CodeTable) ui.getSlotMapA().get(6)).getChildren();
                sensorModel.applySecondaryLayout(folderS2);
            }

            sensorView.invalidate();
            // Child 1 of slot 2 records the active preset. Its end time becomes the preset's
            // status code, which is the same value onCreate matches to preselect the spinner.
            MeasurementRecord mr = ((CodeTable) ui.getSlotMapA().get(2)).getChildren().get(1);
            mr.setEndTime(item.getStatus());
            //  ID 記録。
            presetOldPos = presetPos;
            // A loaded preset can change the doorway table, so the checkbox and the listed items
            // are refreshed after it.
            updateDoorwayCheck();
            applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
        }

        @Override
        public void onNegativeValue(SerialFrame item) {
            HtLogger.logMethod();
            //  古い ID に戻す。
            presetPos = presetOldPos;
            // Called before the programmatic setSelection, the same pairing onCreate uses when it
            // preselects the current preset.
            presetSpinner.suppressNextCallback();
            presetSpinner.setSelection(presetOldPos);
        }

        @Override
        public void onNeutralValue(SerialFrame item) {
        }
        
    };
    
    //  エリア個別設定用コールバック。
    private ActionCallback saveCallback = new ActionCallback() {

        @Override
        public void onPositive() {
            HtLogger.logMethod();
            // Accepting switches into individual mode. The view applies its paint, and applyMode
            // then selects INDEP_SET_MODE and lists the table at the grid's cursor id.
            individualFlag = true;
            sensorView.applyPaint();
            applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
            dialogShowLock = false;
        }

        @Override
        public void onNegative() {
            dialogShowLock = false;
        }

        @Override
        public void onNeutral() {
            dialogShowLock = false;
        }
        
    };
    
    //  書き込み用データが読み込み時から変更されているかどうかを確認します。
    private boolean hasChangesSinceRead() {
        HtLogger.logMethod();
        UnitInfo ui = AppState.getInstance().getMenuState();

        AppState.getInstance().applyCotaData(ui);
        //  変更チェック。
        boolean dirty = false;
        int[] writeData = ui.getDataCopy();
        // Compares element by element up to getDataLength and stops at the first difference.
        // Example: if only index 4 differs, indices 0–3 match, index 4 sets dirty and the loop
        // ends there.
        for (int i = 0; i < ui.getDataLength(); i++) {
            if (writeData[i] != readValues[i]) {
                dirty = true;
                break;
            }
        }
        return dirty;
    }
    
    //  プリセットのセンサーエリアファイルの一覧を作成します。
    private ArrayList<SerialFrame> listPresetFiles() {
        HtLogger.logMethod();
        ArrayList<SerialFrame> result = new ArrayList<SerialFrame>();
        ArrayList<SerialFrame> temp = new ArrayList<SerialFrame>();
        FileStore fs = FileStore.getInstance();
        UnitInfo ui = AppState.getInstance().getMenuState();
        int langIndex = AppState.getInstance().getMode();
        // Presets come from an asset folder built from the data folder for the current mode and
        // the unit label. Only files with the nab extension are read, and files that fail to read
        // are skipped.
        String assetFolder = "NAB/" + fs.dataFolderName(AppState.getInstance().getMode()) + "/" + ui.getLabel();
        for (String name : fs.listAssets(getApplicationContext(), assetFolder, null)) {
            String extension = fs.getExtension(name);
            if (extension.equals("nab")) {
                try {
                    temp.add(new SerialFrame(fs.readBytes(assetFolder, name, true, getApplicationContext()), name, assetFolder));
                } catch (IOException e) {
                    //  読み込めないファイルは無視する。
                }
            }
        }
        // Order and labels come from the details of the first child of slot 2. Each detail's type
        // code becomes a key padded to two digits, for example code 7 gives _07 while code 123
        // gives _123. Every loaded file whose primary tag contains that key is added with the
        // detail's label and code, and files matching no key are left out.
        SparseArray<MeasurementRecord> testFolder = ((CodeTable) ui.getSlotMapA().get(2)).getChildren();
        SparseArray<DetailRecord> mrds = testFolder.get(testFolder.keyAt(0)).getDetails();
        //  定義された順にあつめる。
        for (int i = 0; i < mrds.size(); i++) {
            DetailRecord mrd = mrds.get(mrds.keyAt(i));
            int typeCode = mrd.getTypeCode();
            //  2桁の名前コード。
            String keyName = "_" + String.format(Locale.US, "%02d", typeCode);
            //  目的の名前と一致。
            for (SerialFrame sf : temp) {
                if (sf.getPrimaryTag().contains(keyName)) {
                    //  表示名称を格納。
                    sf.setMessage((String) mrd.getLabels().get(langIndex));
                    //  内部コード。
                    sf.setStatus(typeCode);
                    result.add(sf);
                }
            }
        }
        return result;
    }

    //  テーブルの値を各セルのフラグに反映させます。
    private void applyTableToCellFlags() {
        HtLogger.logMethod();
        // Only cells that also lie inside getTableA are changed. A table value of 1 or more flags
        // the cell, a smaller value clears it, and cells beyond the table's rows or columns keep
        // their previous flag.
        int[][] highlight = AppState.getInstance().getMenuState().getTableA();
        CellDisplay[][] cells = sensorModel.getCells();
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (r < highlight.length && c < highlight[r].length) {
                    cells[r][c].setFlagged(highlight[r][c] >= 1);
                }
            }
        }
        sensorView.invalidate();
    }

    //  出入口設定の状態を反映させます。
    private void updateDoorwayCheck() {
        HtLogger.logMethod();
        // Does nothing on units without a doorway setting. If setChecked changes the box's state,
        // doorwayListener runs and updates the save button to match.
        if (doorwayIndex > 0 && doorwayCheck != null) {
            SparseArray<MeasurementRecord> folder = ((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(doorwayIndex)).getChildren();
            MeasurementRecord setting = folder.get(0);
            doorwayCheck.setChecked(setting.getEndTime() == 1L);
            doorwayCheck.invalidate();
        }
    }

    //  センサーエリアを表示させます。
    private void rebuildSensorView() {
        HtLogger.logMethod();
        //  過去の残骸を消去。
        LinearLayout parent = (LinearLayout) findViewById(R.id.ll_sensorArea);
        // The earlier grid view is removed first, so repeated calls on the first resume and on
        // each display event keep a single view in the container.
        parent.removeAllViews();

        GridFactory factory = new GridFactory();
        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        CodeTable folderS2 = null;
        // Slot 3 feeds the primary layout. Slot 6 is added only for dual-sensor units; otherwise
        // null is passed as the second table.
        CodeTable folderS1 = (CodeTable) unitInfo.getSlotMapA().get(3);
        if (isMultiSensorModel) {
            //  複数センサーモデル: Sensor 2 を組み合わせる。
            folderS2 = (CodeTable) unitInfo.getSlotMapA().get(6);
        }
        sensorModel = factory.createForMenu(unitInfo.getCode(), unitInfo.getRevision(), 
                folderS1, isMultiSensorModel, folderS2);
        // handler2 is handed to the new view so that the view can raise the separate-area
        // question.
        sensorView = new CellGridView(getApplicationContext(), sensorModel, handler2);
        parent.addView(sensorView);

        //  現在のモードを反映させる。
        applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
    }

    //  読み込んだ値を送ります。
    private void sendValues() {
        HtLogger.logMethod();
        // Called only from onBackRequested after hasChangesSinceRead has found a difference. It
        // passes the snapshot taken in onCreate.
        AppState.getInstance().applyCurrentBits(readValues, (byte) 5, false);
    }

    //  基本領域の編集結果を書き込み用データに反映させます。
    private void commitBaseValues() {
        HtLogger.logMethod();
        CodeTable slotA1 = (CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(3);
        CellDisplay[][] cells = sensorModel.getCells();
        for (int r = 0, rMax = cells.length; r < rMax; r++) {
            for (int c = 0, cMax = cells[r].length; c < cMax; c++) {
                // Only cells whose isEnabled() is false are written. Each such cell's sequence
                // picks the child of slot 3, and the cell's code becomes that child's end time.
                if (!cells[r][c].isEnabled()) {
                    int xyPai = cells[r][c].getSequence();
                    long baseSetting = cells[r][c].getCode();
                    MeasurementRecord detectItem = slotA1.getChildren().get(xyPai);
                    detectItem.setEndTime(baseSetting);
                }
            }
        }
    }

    //  個別設定領域の編集結果を書き込み用データに反映させます。
    private void commitFrameValues() {
        HtLogger.logMethod();
        UnitInfo ui = AppState.getInstance().getMenuState();
        // Only dual-sensor units write a second table. For them, each cell whose isEnabled() is
        // false uses its count to pick the child of slot 6, and its phase becomes that child's end
        // time.
        if (isMultiSensorModel) {
            CodeTable slotA4 = (CodeTable) ui.getSlotMapA().get(6);
            CellDisplay[][] cells = sensorModel.getCells();
            for (int r = 0, rMax = cells.length; r < rMax; r++) {
                for (int c = 0, cMax = cells[r].length; c < cMax; c++) {
                    if (!cells[r][c].isEnabled()) {
                        int xySub = cells[r][c].getCount();
                        long frameSetting = cells[r][c].getPhase();
                        MeasurementRecord detectItem = slotA4.getChildren().get(xySub);
                        detectItem.setEndTime(frameSetting);
                    }
                }
            }
        }
    }

    //  選択可能な値を示すダイアログを作成します。
    private View buildValueDialog(final MeasurementRecord setting, ArrayList<DetailRecord> details) {
        HtLogger.logMethod();
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_value_list, 
                (ViewGroup) findViewById(R.id.layout_root));
        
        int langIndex = AppState.getInstance().getMode();
        TextView titleView = (TextView) view.findViewById(R.id.value_title);
        //  タイトルの補完。
        String titleBase = getString(R.string.menucont_labValueMac);
        String target = (String) setting.getValues().get(langIndex);
        // The title format receives the record's value text for the current language as its single
        // argument.
        titleView.setText(String.format(titleBase, target));

        //  備考表示文字列を取得する。
        String remarks = (String) setting.getNotes().get(AppState.getInstance().getMode());
        HashMap<String, String> codeTable = AppState.getInstance().getTextMap();
        valueAdapter = new ValueRadioAdapter(getApplicationContext(), 
                R.layout.row_item_value, details, setting, remarks, codeTable);
        ListView listView = (ListView) view.findViewById(R.id.lv_item_value);
        listView.setAdapter(valueAdapter);
        
        // The dialog lock is reset before the list becomes clickable. Each item click then goes
        // through checkDialogLock before it acts.
        resetDialogLock();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HtLogger.logMethod();
                //  ダイアログ操作中。
                if (checkDialogLock()) {
                    return;
                }
                resetClickLock();
                ValueRadioAdapter adapter = (ValueRadioAdapter) parent.getAdapter();
                // The chosen detail's type code becomes the record's end time. The mode is then
                // reapplied and both lists are notified before the dialog closes.
                adapter.getSetting().setEndTime((long) adapter.getItem(position).getTypeCode());
                applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
                contentsAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                dismissDialog();
            }
            
        });
        
        ToggleButton vt = (ToggleButton) view.findViewById(R.id.value_toggle);

        // Relies on prepareCellValues having run first, as openCellEditor ensures, because that
        // call sets the excluded mark passed here whenever any detail has rank 1.
        setToggleState(vt, AppState.getInstance().getSelectedValue(), setting.isExcluded());
        vt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HtLogger.logMethod();
                AppState.getInstance().setSelectedValue(isChecked? 1 : 0);
                // Changing the level refills dialogItems through prepareCellValues with the new
                // level, and the value adapter is then notified.
                prepareCellValues(setting);
                valueAdapter.notifyDataSetChanged();
            }
            
        });
        return view;
    }

    //  操作モードに応じて各コントロールの表示状態を切り替えます。
    private void setPaintMode(PaintMode mode, boolean useSub) {
        HtLogger.logMethod();
        //  出入口設定を持つ機種のみチェックボックスを表示する。
        int doorwayVisible = doorwayIndex > 0 ? View.VISIBLE : View.INVISIBLE;
        int toggleVisible = View.VISIBLE;
        int spinnerVisible = View.GONE;
        int checkVisible = View.GONE;
        int menuLevelBtnVisible = View.VISIBLE;
        int saveBtnVisible = View.VISIBLE;
        int backBtnVisible = View.VISIBLE;
        int endBtnVisible = View.GONE;
        int indicateTextVisible = View.GONE;
        int indicateTextColor = 0;
        int frameGroupVisible = View.GONE;
        // Example: CELL_PAINT_B_MODE shows the indicator bar in colour 238,130,124 and keeps every
        // other default. INDEP_SET_MODE hides the toggles, save and back and shows the end button.
        switch (mode) {
        case BASE_SET_MODE:
            spinnerVisible = View.VISIBLE;
            checkVisible = doorwayVisible;
            break;
        case CELL_PAINT_A_MODE:
            indicateTextVisible = View.VISIBLE;
            indicateTextColor = Color.argb(255, 100, 149, 237);
            break;
        case CELL_PAINT_B_MODE:
            indicateTextVisible = View.VISIBLE;
            indicateTextColor = Color.argb(255, 238, 130, 124);
            break;
        case CELL_PAINT_C_MODE:
            indicateTextVisible = View.VISIBLE;
            indicateTextColor = Color.argb(255, 252, 200, 0);
            break;
        case CELL_PAINT_D_MODE:
            indicateTextVisible = View.VISIBLE;
            indicateTextColor = Color.argb(255, 50, 205, 50);
            break;
        case FRAME_PAINT_MODE:
            frameGroupVisible = View.VISIBLE;
            break;
        case ERASER_MODE:
            menuLevelBtnVisible = View.GONE;
            break;
        case INDEP_SET_MODE:
            indicateTextVisible = View.VISIBLE;
            indicateTextColor = Color.argb(255, 255, 255, 255);
            toggleVisible = View.GONE;
            saveBtnVisible = View.GONE;
            backBtnVisible = View.GONE;
            endBtnVisible = View.VISIBLE;
            break;
        case NONE:
            menuLevelBtnVisible = View.GONE;
            break;
            
        }
        setViewVisibilities(useSub, toggleVisible, spinnerVisible, checkVisible, menuLevelBtnVisible, 
                saveBtnVisible, backBtnVisible, endBtnVisible, indicateTextVisible, indicateTextColor, 
                frameGroupVisible);
    }

    //  個別設定画面を開きます。
    private void openCellEditor(MeasurementRecord setting) {
        HtLogger.logMethod();
        // When getLastIndex() is 2, any record may reach prepareCellValues. Otherwise records of
        // rank 0 are refused at once and the click lock is released.
        if (AppState.getInstance().getLastIndex() == 2) {
            if (prepareCellValues(setting)) {
                showViewWithCancel(buildValueDialog(setting, dialogItems));
                return;
            }
        } else {
            if (setting.getRank() == 0) {
                resetClickLock();
                return;
            }
            if (prepareCellValues(setting)) {
                showViewWithCancel(buildValueDialog(setting, dialogItems));
                return;
            }
        }
        resetClickLock();
    }

    //  指定されたテーブルを元に一覧表を作成する。
    private void loadContents(CodeTable slotMap) {

        HtLogger.logMethod();
        // The list is cleared first, so a null table, as used by the eraser and none modes, leaves
        // it empty.
        contentItems.clear();
        if (slotMap == null) return;
        AppState as = AppState.getInstance();
        int langIndex = as.getMode();
        int currentLevel = as.getSelectedPort();
        int currentType = slotMap.getValue();
        SparseArray<MeasurementRecord> children = slotMap.getChildren();
        int currentPort = 0;
        int currentGroup = 0;
        int typeCode;
        for (int i = 0; i < children.size(); i++) {
            MeasurementRecord entry = children.get(children.keyAt(i));
            // 内部コードを取得。
            typeCode = entry.getTypeCode();
            // Entries are visited in ascending key order. In a code-group-D table, a status-one
            // entry sets currentPort from its end time, and later entries are skipped when
            // containsPortCode matches. A 300003 table works the same way with currentGroup and
            // containsPortValue. A controlling entry therefore affects only entries after it and
            // is itself kept.
            if (CodeTable.isCodeGroupD(currentType)) {
                if (MeasurementRecord.isStatusOne(typeCode)) {
                    currentPort = (int) entry.getEndTime();
                } else {
                    if (as.containsPortCode(currentPort, typeCode)) {
                        continue;
                    }
                }
            } else if (CodeTable.is300003(currentType)) {
                if (MeasurementRecord.isUnitOne(typeCode)) {
                    currentGroup = (int) entry.getEndTime();
                } else {
                    if (as.containsPortValue(currentGroup, typeCode)) {
                        continue;
                    }
                }
            }
            // 現在のレベルで表示できる項目のみ登録する。
            if (currentLevel >= entry.getCounts().get(langIndex)) {
                contentItems.add(entry);
            }
        }
        Toaster.sortRecords(contentItems);
    }

    /*
     * 各コントロールの表示/非表示を切り替えます。
     */
    private void setViewVisibilities(boolean isDual, int toggleVisible, int spinnerVisible, 
            int checkVisible, int menuLevelBtnVisible, int saveBtnVisible, int backBtnVisible, 
            int endBtnVisible, int indicateTextVisible, int indicateTextColor, int frameGroupVisible) {

        HtLogger.logMethod();
        // モード切替トグルボタンの表示/非表示を切り替える。
        for (Button button : modeButtons) {
            if (button != null) {
                // On single-sensor units the frame toggle is hidden whatever the mode.
                if (!isDual && button.getId() == R.id.tog_set_frame) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(toggleVisible);
                }
            }
        }
        // When getLastIndex() is 1 the spinner and the doorway box are left as onCreate set them,
        // which is GONE.
        if (AppState.getInstance().getLastIndex() != 1) {
            // プリセットセンサーエリアスピナーの表示/非表示を切り替える。
            if (presetSpinner != null) {
                presetSpinner.setVisibility(spinnerVisible);
            }
            // 出入口設定のチェックボタンの表示/非表示を切り替える。
            if (doorwayCheck != null) {
                doorwayCheck.setVisibility(checkVisible);
            }
        }
        if (menuLevelToggle != null) {
            menuLevelToggle.setVisibility(menuLevelBtnVisible);
        }
        if (saveButton != null) {
            saveButton.setVisibility(saveBtnVisible);
        }
        if (backButton != null) {
            backButton.setVisibility(backBtnVisible);
        }
        if (endIndividualButton != null) {
            endIndividualButton.setVisibility(endBtnVisible);
        }
        // 指定中のモードを示す領域の表示/非表示を切り替える。
        if (indicatorText != null) {
            indicatorText.setVisibility(indicateTextVisible);
            indicatorText.setBackgroundColor(indicateTextColor);
        }
        // 「フレーム設定」モード用のラジオボタンの表示/非表示を切り替える。
        if (frameGroup != null) {
            frameGroup.setVisibility(frameGroupVisible);
        }
    }
    
    /*
     * モードに応じて一覧部の表示と描画方法を切り替えます。
     * 個別設定中は選択中のモードに関わらず個別設定モードにします。
     */
    private void applyMode(boolean isIndependent, int modePos, int selPos, boolean isDual) {
        // Computed before the branch so that individual mode receives the value of the checked
        // toggle as well.
        long newMode = modeToValue(modePos, selPos);
        
        if (isIndependent) {
            setIndepMode(isDual, newMode);
            return;
        }
        
        // Any other modePos changes nothing. Case 5 on a single-sensor unit also leaves the
        // current mode in place.
        switch (modePos) {
        case 0:
            setBaseMode(isDual, newMode);
            break;
        case 1:
            setCellModeA(isDual, newMode);
            break;
        case 2:
            setCellModeB(isDual, newMode);
            break;
        case 3:
            setCellModeC(isDual, newMode);
            break;
        case 4:
            setCellModeD(isDual, newMode);
            break;
        case 5:
            if (isDual) {
                setFrameMode(isDual, newMode);
            }
            break;
        case 6:
            setEraserMode(isDual, newMode);
            break;
        case -1:
            setNoneMode(isDual, newMode);
            break;
        }
    }

    /*
     * モード位置とフレーム位置を描画用の値に変換する。
     */
    private long modeToValue(int modePos, int framePos) {
        // Cell modes 1–4 map to their own number and the eraser maps to 15. Frame mode maps frame
        // positions 0, 1 and 2 to 0, 1 and 3, and base and none give 0. Example: modePos 5 with
        // framePos 2 gives 3.
        long newMode = 0;
        
        //  新モードを値に変換。
        switch (modePos) {
        case 1:
            newMode = 1;
            break;
        case 2:
            newMode = 2;
            break;
        case 3:
            newMode = 3;
            break;
        case 4:
            newMode = 4;
            break;
        case 5:
            switch (framePos) {
            case 0:
                newMode = 0;
                break;
            case 1:
                newMode = 1;
                break;
            default:
                newMode = 3;
                break;
            }
            break;
        case 6:
            newMode = 15;
            break;
        default:
            break;
        }
        
        return newMode;
    }
    
    //  個別設定モードを適用させる。
    private void setIndepMode(boolean isDual, long newMode) {
        currentPaint = PaintMode.INDEP_SET_MODE;
        setPaintMode(currentPaint, isDual);
        sensorView.setPaintMode(CellGridView.PaintMode.INDEP_PAINT, newMode);
        // The list shows the table whose slot index is the grid's cursor id, so it follows
        // whichever area the view reports as current.
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(sensorModel.getCursorId()));
        contentsAdapter.notifyDataSetChanged();
    }

    //  基本設定モードを適用させる。
    private void setBaseMode(boolean isDual, long newMode) {
        currentPaint = PaintMode.BASE_SET_MODE;
        setPaintMode(currentPaint, isDual);
        // Base, individual and none modes all paint with INDEP_PAINT. Base mode lists slot 1.
        sensorView.setPaintMode(CellGridView.PaintMode.INDEP_PAINT, newMode);
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(1));
        contentsAdapter.notifyDataSetChanged();
    }

    //  設定値を表示可能な状態に処理する。
    private boolean prepareCellValues(MeasurementRecord selection) {
        HtLogger.logMethod();
        dialogItems.clear();
        // A record with rank 0, or with a status flag of 0 or 1, gets no dialog; the click lock is
        // released and false is returned.
        boolean disabled = selection.getRank() == 0;
        int statusFlag = selection.getStatusFlag();
        disabled = disabled || statusFlag == 0 || statusFlag == 1;
        if (disabled) {
            resetClickLock();
            return false;
        }

        AppState app = AppState.getInstance();
        int langIndex = app.getMode();

        //  現在選択できる（ことが許される）レベル。
        int currentValue = app.getSelectedValue();
        SparseArray<DetailRecord> values = selection.getDetails();
        for (int i = 0; i < values.size(); i++) {
            DetailRecord dialogItem = values.get(values.keyAt(i));
            int valueRank = dialogItem.getCounts().get(langIndex);
            if (valueRank == 1) {
                //  このエントリを排他処理する。
                selection.markExcluded();
            }
            if (dialogItem.getTypeCode() == selection.getEndTime() && currentValue < valueRank) {
                currentValue = valueRank;
            }
        }
        // The second pass keeps every detail whose rank is at most the allowed level and then
        // sorts them.
        for (int i = 0; i < values.size(); i++) {
            DetailRecord dialogItem = values.get(values.keyAt(i));
            int valueRank = dialogItem.getCounts().get(langIndex);
            if (valueRank <= currentValue) {
                dialogItems.add(dialogItem);
            }
        }
        Toaster.sortDetails(dialogItems);
        return true;
    }
    
    //  消去モードを適用させる。
    private void setEraserMode(boolean isDual, long newMode) {
        currentPaint = PaintMode.ERASER_MODE;
        setPaintMode(currentPaint, isDual);
        // Eraser mode paints with ERASE using value 15 and shows an empty list.
        sensorView.setPaintMode(CellGridView.PaintMode.ERASE, newMode);
        loadContents(null);
        contentsAdapter.notifyDataSetChanged();
    }

    //  フレーム設定モードを適用させる。
    private void setFrameMode(boolean isDual, long newMode) {
        currentPaint = PaintMode.FRAME_PAINT_MODE;
        setPaintMode(currentPaint, isDual);
        // Reached only on dual-sensor units, because applyMode skips case 5 otherwise.
        sensorView.setPaintMode(CellGridView.PaintMode.FRAME_PAINT, newMode);
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(75));
        contentsAdapter.notifyDataSetChanged();
    }

    //  モードを何も選んでいない状態にする。
    private void setNoneMode(boolean isDual, long newMode) {
        currentPaint = PaintMode.NONE;
        setPaintMode(currentPaint, isDual);
        sensorView.setPaintMode(CellGridView.PaintMode.INDEP_PAINT, newMode);
        loadContents(null);
        contentsAdapter.notifyDataSetChanged();
    }

    //  セル描画モード A を適用させる。
    private void setCellModeA(boolean isDual, long newMode) {
        currentPaint = PaintMode.CELL_PAINT_A_MODE;
        setPaintMode(currentPaint, isDual);
        // Cell modes A–D list slots 71–74 in turn and all paint with CELL_PAINT. They differ in
        // the paint value 1–4 passed here.
        sensorView.setPaintMode(CellGridView.PaintMode.CELL_PAINT, newMode);
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(71));
        contentsAdapter.notifyDataSetChanged();
    }

    //  セル描画モード B を適用させる。
    private void setCellModeB(boolean isDual, long newMode) {
        currentPaint = PaintMode.CELL_PAINT_B_MODE;
        setPaintMode(currentPaint, isDual);
        sensorView.setPaintMode(CellGridView.PaintMode.CELL_PAINT, newMode);
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(72));
        contentsAdapter.notifyDataSetChanged();
    }

    //  セル描画モード C を適用させる。
    private void setCellModeC(boolean isDual, long newMode) {
        currentPaint = PaintMode.CELL_PAINT_C_MODE;
        setPaintMode(currentPaint, isDual);
        sensorView.setPaintMode(CellGridView.PaintMode.CELL_PAINT, newMode);
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(73));
        contentsAdapter.notifyDataSetChanged();
    }

    //  セル描画モード D を適用させる。
    private void setCellModeD(boolean isDual, long newMode) {
        currentPaint = PaintMode.CELL_PAINT_D_MODE;
        setPaintMode(currentPaint, isDual);
        sensorView.setPaintMode(CellGridView.PaintMode.CELL_PAINT, newMode);
        loadContents((CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(74));
        contentsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onBackRequested() {
        HtLogger.logMethod();
        // Outside individual mode, if the unit data differs from the onCreate snapshot, values are
        // sent and a refresh is requested while the screen stays open. With no change the screen
        // finishes.
        if (!individualFlag) {
            // 変更があれば書き込み、なければ終了する。
            if (hasChangesSinceRead()) {
                sendValues();
                MessageDispatcher.getInstance().refreshScreen();
            } else {
                scheduleFinish();
            }
        } else {
            //  個別設定中は終了しない。
            finishLater = false;
            resetClickLock();
        }
    }

    @Override
    protected void onDevelopModeEnabled() {
        // Reapplies the current mode and resyncs the level toggle with the stored level.
        applyMode(individualFlag, modePos, framePos, isMultiSensorModel);
        int level = AppState.getInstance().getSelectedPort();
        // トグルボタンの状態を切り替え。
        setToggleState(menuLevelToggle, level, true);
    }

    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();
        contentsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is set here and cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.actv_sensor_setting);
        HtLogger.logMethod();
        //  ウインドウタイトルの設定。
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.cmn_SensorTitle));
        }
        
        UnitInfo ui = AppState.getInstance().getMenuState();

        // Every toggle gets both listeners. The click listener keeps at most one checked, and the
        // check listener recomputes modePos and applies the mode.
        for (int i = 0; i < toggleIds.length; i++) {
            modeButtons[i] = (ToggleButton) findViewById(toggleIds[i]);
            // モードが競合しないように、各ボタンに「一方をクリックしたら他方はクリックされない」ように設定する。
            modeButtons[i].setOnClickListener(modeClickListener);
            // 各ボタンにモードを切り替えさせるためのリスナーを設定。
            modeButtons[i].setOnCheckedChangeListener(modeCheckListener);
        }
        frameGroup = (RadioGroup) findViewById(R.id.rg_frame_group);
        frameGroup.setOnCheckedChangeListener(frameListener);

        //  プリセット一覧の作成。
        ArrayList<SerialFrame> prepared = listPresetFiles();
        presetSpinner = (ListenSamePosSpinner) findViewById(R.id.spin_preset);
        //  ファイルから読み取った一覧を登録しておく。
        ArrayAdapter<SerialFrame> spAdapter = new ArrayAdapter<SerialFrame>(
                this, android.R.layout.simple_spinner_item, prepared);
        spAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
        presetSpinner.setAdapter(spAdapter);
        presetSpinner.setOnAllItemSelectedListener(presetSelectListener);

        //  初期設定。対応するプリセット ID を調べる。
        MeasurementRecord currentSenstivity = ((CodeTable) ui.getSlotMapA().get(2)).getChildren().get(1);
        long sensitivity = currentSenstivity.getEndTime();
        for (int i = 0; i < prepared.size(); i++) {
            if (prepared.get(i).getStatus() == sensitivity) {
                presetPos = i;
                presetOldPos = i;
                presetSpinner.suppressNextCallback();
                presetSpinner.setSelection(i);
                break;
            }
        }
        doorwayCheck = (CheckBox) findViewById(R.id.chckbox_doorway);
        doorwayIndex = UnitInfo.findSectionIndex(ui.getCode());
        // The table is fetched for any index but only read inside the positive-index check below.
        CodeTable currentDoorway = (CodeTable) ui.getSlotMapA().get(doorwayIndex);
        if (doorwayIndex > 0) {
            MeasurementRecord doorwaySetting = currentDoorway.getChildren().get(0);
            boolean currentValue = doorwaySetting.getEndTime() == 1L;
            doorwayCheck.setChecked(currentValue);
            doorwayCheck.setOnCheckedChangeListener(doorwayListener);
            doorwayCheck.setVisibility(View.VISIBLE);
        }
        menuLevelToggle = (ToggleButton) findViewById(R.id.tgl_menushowlevel);
        menuLevelToggle.setOnCheckedChangeListener(menuLevelListener);
        indicatorText = (TextView) findViewById(R.id.tv_indicate_bar);
        ListView contents = (ListView) findViewById(R.id.lv_contents);
        HashMap<String, String> codeTable = AppState.getInstance().getTextMap();
        contentsAdapter = new ItemListAdapter(
                getApplicationContext(), R.layout.row_item_contents, contentItems, codeTable);
        contents.setAdapter(contentsAdapter);
        contents.setOnItemClickListener(contentClickListener);
        Button testMenu = (Button) findViewById(R.id.testMenu);
        testMenu.setOnClickListener(testMenuListener);
        // The test menu is enabled only when UnitInfo.isValidForType accepts the unit's revision
        // and code.
        testMenu.setEnabled(UnitInfo.isValidForType(ui.getRevision(), ui.getCode(), true));
        vLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(saveListener);
        endIndividualButton = (Button) findViewById(R.id.btn_endindividual);
        endIndividualButton.setOnClickListener(endListener);
        // Set here but first used by rebuildSensorView in onResume, which needs it to decide
        // whether slot 6 joins the grid.
        isMultiSensorModel = UnitInfo.isDualLayer(ui.getCode());
        //  変更チェック用に読み込み時のデータを保持する。
        readValues = Arrays.copyOf(ui.getDataCopy(), ui.getDataLength());

        isEnabled = !UnitInfo.isLocked(ui.getCode());
        // SimpleHTの時はスピナー、試験メニュー、チェックボックスを表示させない。
        if (AppState.getInstance().getLastIndex() == 1) {
            if (presetSpinner != null) {
                presetSpinner.setVisibility(View.GONE);
            }
            if (testMenu != null) {
                testMenu.setVisibility(View.GONE);
            }
            if (doorwayCheck != null) {
                doorwayCheck.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        int levelIndex = AppState.getInstance().getLastIndex();
        // Level index 2 gets one menu layout; every other value gets the alternative one.
        if (levelIndex == 2) {
            getMenuInflater().inflate(R.menu.sensorarea_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.sensorarea_menu_dstype, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HtLogger.logMethod();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        switch (item.getItemId()) {
        case R.id.menu_check_diff:
            // Flips the check-diff setting, saves it, and redraws the list so the item rows can
            // reflect it.
            boolean flag = !AppState.getInstance().isCheckDiff();
            AppState.getInstance().saveCheckDiff(getApplicationContext(), flag);
            contentsAdapter.notifyDataSetChanged();
            return true;
        case R.id.menu_device_setting:
            openScreen(ActvHTSetting.class);
            return true;
        case R.id.menu_help:
            // Toggles help mode. The footer colour shows the state, and onPrepareOptionsMenu
            // mirrors it in the menu item's check mark.
            helpTrigger = !helpTrigger;
            if (vLayout != null) {
                int color = helpTrigger ? getResources().getColor(R.color.green) : getResources().getColor(R.color.nabco_color);
                vLayout.setBackgroundColor(color);
            }
            return true;
        case R.id.menu_text_size:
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
        // Marks the coming resume as a return from pause, so that the grid and the checked mode
        // are kept.
        presentFlag = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        MenuItem helpItem = menu.findItem(R.id.menu_help);
        if (helpItem != null) {
            helpItem.setChecked(helpTrigger);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState.getInstance().setCurrentScreen(ActivityId.ACTV_SENSORAREASETTING);
        // Registered on every resume, so that device events reach this screen's callbacks while it
        // is in front.
        MessageDispatcher.getInstance().setDeviceListener(commListener);
        
        if (!presentFlag) {
            rebuildSensorView();
            // 一時停止からの復帰でない時のみ、「基本領域」モードに切り替えます。
            modeButtons[0].setChecked(true);
        }
        presentFlag = false;
        int level = AppState.getInstance().getSelectedPort();
        // トグルボタンの状態を切り替え。
        setToggleState(menuLevelToggle, level, true);
    }
}
