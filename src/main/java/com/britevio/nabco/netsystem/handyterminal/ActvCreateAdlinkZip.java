/*
 * Lists the configured units of one selected group (0 to 3), lets the user assign each a role,
 * load decoded item lists from files in the cache directory, collect settings from the connected
 * device, run a stroke measurement and export the results. Export either writes zip and CSV files
 * into a save directory, or in gate mode writes a text receipt to the clipboard or to external
 * storage. Device work runs on Thread subclasses: DeviceLoadTask, SnapshotTask and ExitTask are
 * started directly, while StrokeMeasureTask goes through a single-thread executor. These tasks
 * post progress, messages and refreshes back through base-class helpers, and listener callbacks
 * release the click lock. The shared state is deviceList (rebuilt in place by filterDevicesByDac
 * from AppState), qrItems, reportRows (appended by the stroke result and read by the CSV export)
 * and the exported flag, which ExitTask checks before leaving.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.ConfigListBuilder;
import com.britevio.nabco.netsystem.handyterminal.core.QrData;
import com.britevio.nabco.netsystem.handyterminal.core.ReceiptBuilder;
import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommFrame;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.CsvExporter;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.CommException;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.display.DialogInfo.ButtonType;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BeepPlayer;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.ItemCodec;
import com.britevio.nabco.netsystem.handyterminal.settings.ResponseParser;
import com.britevio.nabco.netsystem.handyterminal.settings.ZipBuilder;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.StateListener;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceListAdapter3;
import com.britevio.nabco.netsystem.handyterminal.view.RoleListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// AdLink設定画面
public class ActvCreateAdlinkZip extends DeviceActivity {
    /************************************
     *          Field Members
     ************************************/

    // 保存ディレクトリパス
    private String saveDir = "";
    // CSVファイル名
    private String csvName = "";
    // zipファイル名
    private String zipName = "";
    // 選択中のＮＱＲデータのファイル名
    private String selectedQr = "";
    // ＮＱＲデータ
    private ArrayList<QrData> qrItems = new ArrayList<QrData>();

    // 設定データ
    private ArrayList<UnitInfo> deviceList = new ArrayList<UnitInfo>();
    // 検査結果 リストデータ確認保存用
    private ArrayList<List<String>> reportRows = new ArrayList<List<String>>();
    // ファイル名リスト
    private ArrayList<String> qrFileNames = new ArrayList<String>();
    // デバイス番地
    private int selectedDac = 0;
    // 設定リストより選択されたポジション保存用
    private int selectedPosition = 0;
    /**
     * Set true when DeviceLoadTask starts and cleared by stateListener.onStart. While it is true,
     * disconnecting and exiting first show the clear-door-area prompt.
     */
    private boolean doorAreaPending = false;
    // エクスポート済フラグ
    private boolean exported = false;
    // 既定のパスにつき警告する
    private boolean defaultPathUsed = false;
    /**
     * Recomputed by filterDevicesByDac. It is true when any unit in the current deviceList carries
     * the marked flag, and it then disables the collect, completion and test-menu buttons.
     */
    private boolean hasUnknownDevice = false;
    /**
     * Read from AppState in onCreate. In gate mode the write button builds a receipt instead of
     * files, the completion and test buttons are hidden, collection skips page conversion and the
     * file dialog offers a clear option.
     */
    private boolean xcGateMode = false;
    /**
     * One parser is shared by every page SnapshotTask converts. hasErrors is read right after each
     * parse call, so each parse and its error check must stay next to each other.
     */
    private ResponseParser responseParser = new ResponseParser();
    /**
     * Built by writeListener in gate mode. saveValueCallback reads its bytes later, so it must be
     * set before the file-name dialog can confirm.
     */
    private ReceiptBuilder receipt = null;
    /**
     * Wraps qrItems directly, which is why loadQrFile and clearQrItems change that list in place
     * and then notify.
     */
    private DeviceListAdapter3 qrAdapter = null;
    /**
     * Wraps deviceList directly, so filterDevicesByDac refills the same list instance rather than
     * replacing it.
     */
    private RoleListAdapter deviceAdapter = null;
    // ボタンWidget.
    private Button btnGetQr = null;
    private Button btnCollect = null;
    private Button btnWrite = null;
    private Button btnUpdateDev = null;
    private Button btnCompletion = null;
    private Button btnTestMenu = null;
    /**
     * Snapshot of AppState.countChangedItems taken when the test menu is clicked. runStroke
     * compares the current count against it to choose between verifying settings and flagging the
     * average-speed remark; it starts at 0.
     */
    private int lastChangedCount = 0;

    /**
     * True from the start of runStroke until its finally block finishes.
     */
    private boolean strokeRunning;
    /**
     * Set when the stroke measurement throws CommException, so the finally block skips the result
     * dialog. It is reset to false there for the next run.
     */
    private boolean measureCancelled = false;

    /**
     * Tasks submitted here run one at a time on a single worker thread. A Thread passed as a
     * Runnable has its run method executed on that worker, not on a thread of its own. onDestroy
     * shuts the executor down.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Outcome of the closing-power check made by StrokeEvaluator.resultFor; resultText maps each
     * value to its display string.
     */
    private enum Result {FAILURE,PASS,NOTSUPPORTED,NOTAPPLICABLE}

    private View.OnClickListener connectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the base-class device selection list.
            openDeviceList();
        }
    };
    private View.OnClickListener disconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A device load has started and onStart has not yet confirmed it, so the user must
            // first confirm the door-area prompt. doorAreaCallback then runs the same two
            // disconnect steps as the else branch.
            if (ActvCreateAdlinkZip.this.doorAreaPending) {
                ActvCreateAdlinkZip.this.showTestMessage(ActvCreateAdlinkZip.this.doorAreaCallback, ActvCreateAdlinkZip.this.getString(R.string.gate_ClearDoorArea), ActvCreateAdlinkZip.this.getString(R.string.sensordlg_DoorPathAreaMustBe));
            } else {
                // Signal watching is turned off before the session reset so that no watch keeps
                // using the session being reset.
                ActvCreateAdlinkZip.this.setSignalWatchEnabled(false);
                MessageDispatcher.getInstance().resetSession();
            }
        }
    };

    /**
     * リスナ登録.
     */
    private View.OnClickListener updateDevListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 連打防止対策
            if (checkClickLock()) {
                return;
            }
            // The load runs only when openDeviceListIfDisconnected returns false; otherwise the
            // click lock is released here, because no device callback would release it.
            if (!openDeviceListIfDisconnected()) {
                // Reads the unit list from the device on a worker thread. The device listener
                // callbacks release the click lock, not the task itself.
                new DeviceLoadTask().start();
            } else {
                resetClickLock();
            }
        }
    };
    private View.OnClickListener getQrListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag filters the cache directory so that only item files handled by ItemCodec are
            // listed. qrFileNames is reloaded on every open so that deleted or newly written files
            // show up.
            String tag = ItemCodec.getInstance().getTag();
            FileStore.getInstance().loadFileNames(qrFileNames, getCacheDir().getPath(), tag);
            // A tap on a file name loads it through qrClick, and a long tap deletes it through
            // qrLongClick.
            View dlgView = ActvCreateAdlinkZip.this.showListWithLongClick(ActvCreateAdlinkZip.this.getResources().getString(R.string.qrreader_readNqrFileMessage2), qrFileNames, qrClick, qrLongClick);
            if (!ActvCreateAdlinkZip.this.xcGateMode) {
                ActvCreateAdlinkZip.this.showCancelDialog((BaseActivity.ActionCallback) null, ActvCreateAdlinkZip.this.getResources().getString(R.string.qrreader_readNqrFileTitle), dlgView);
            } else {
                // Gate mode adds a clear action whose positive button empties the loaded items
                // through qrReadCallback.
                ActvCreateAdlinkZip.this.showClearListDialog(ActvCreateAdlinkZip.this.qrReadCallback, ActvCreateAdlinkZip.this.getResources().getString(R.string.qrreader_readNqrFileTitle), dlgView);
            }
        }
    };
    private View.OnClickListener collectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ActvCreateAdlinkZip.this.checkClickLock()) {
                if (!ActvCreateAdlinkZip.this.openDeviceListIfDisconnected()) {
                    // The task reads only the units of the selected group. Page conversion is on
                    // outside gate mode and off inside it. SnapshotTask has no resetClickLock call
                    // of its own.
                    new SnapshotTask(selectedDac, !xcGateMode).start();
                } else {
                    ActvCreateAdlinkZip.this.resetClickLock();
                }
            }
        }
    };
    private View.OnClickListener completionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ActvCreateAdlinkZip.this.checkClickLock()) {
                // Falls back to the menu's current unit. The loop then selects every unit whose
                // part count is 12, and the last one in list order wins. For example, with part
                // counts 3, 12, 12, the second unit with count 12 is measured.
                UnitInfo last = AppState.getInstance().getMenuState();
                for (UnitInfo item : AppState.getInstance().getUserInfo().getAllItems()) {
                    if (item.getPartCount() == 12) {
                        AppState.getInstance().selectUnit(item);
                        last = item;
                    }
                }
                // Queued on the single-thread executor, using the unit's extra counter as the
                // group and its part count as the slot. lastChangedCount is not updated here, so
                // runStroke compares against the value stored by the last test-menu click, or 0.
                ActvCreateAdlinkZip.this.runInBackground(new StrokeMeasureTask(last.getExtraCounter(), last.getPartCount(), last));
            }
        }
    };
    private View.OnClickListener testMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HtLogger.logMethod();
            if (!ActvCreateAdlinkZip.this.checkClickLock()) {
                UnitInfo last = AppState.getInstance().getMenuState();
                for (UnitInfo item : AppState.getInstance().getUserInfo().getAllItems()) {
                    if (item.getPartCount() == 12) {
                        AppState.getInstance().selectUnit(item);
                        last = item;
                    }
                }
                // Stores the changed-item count at this moment so a later stroke run can tell
                // whether settings changed since then.
                ActvCreateAdlinkZip.this.lastChangedCount = AppState.getInstance().countChangedItems();
                // Units in the special list first get an operation choice dialog; other units
                // resume the test directly.
                if (last.isInSpecialList()) {
                    ActvCreateAdlinkZip.this.showSelectionDialog(ActvCreateAdlinkZip.this.getResources().getStringArray(R.array.cmn_textOperation_List));
                } else {
                    ActvCreateAdlinkZip.this.resumeTest();
                }
            }
        }
    };
    private AdapterView.OnItemClickListener deviceClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitInfo unit;
            // Kept for roleClick, which applies the chosen role to the unit at this position.
            ActvCreateAdlinkZip.this.selectedPosition = position;
            unit = ActvCreateAdlinkZip.this.deviceList.get(position);
            // Units with the marked flag cannot be assigned a role, so an unknown-unit message is
            // shown and the click lock is released at once.
            if (unit.isMarkedFlag()) {
                ActvCreateAdlinkZip.this.showTestMessage(null, ActvCreateAdlinkZip.this.getString(R.string.vererr_UnknownTitle), ActvCreateAdlinkZip.this.getString(R.string.vererr_UnknownDescription));
                ActvCreateAdlinkZip.this.resetClickLock();
                return;
            }
            // The mode index selects which entry of the unit's name table is shown; the same index
            // is used in deviceLongClick and in the export file names.
            int index = AppState.getInstance().getMode();
            ArrayList<String> roleItems = new ArrayList<String>(Arrays.asList(ActvCreateAdlinkZip.this.getResources().getStringArray(R.array.coset_role_list)));
            View dlgView = ActvCreateAdlinkZip.this.showListWithLongClick(ActvCreateAdlinkZip.this.getString(R.string.coset_selectRoleExp, unit.getNameTable().get(index)), roleItems, roleClick, null);
            ActvCreateAdlinkZip.this.showCancelDialog((BaseActivity.ActionCallback) null, ActvCreateAdlinkZip.this.getString(R.string.coset_selectRole), dlgView);
        }
    };
    private AdapterView.OnItemLongClickListener deviceLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            int index = AppState.getInstance().getMode();
            UnitInfo unit = (UnitInfo) parent.getItemAtPosition(position);
            if (unit.isMarkedFlag()) {
                ActvCreateAdlinkZip.this.showTestMessage(null, ActvCreateAdlinkZip.this.getString(R.string.vererr_UnknownTitle), ActvCreateAdlinkZip.this.getString(R.string.vererr_UnknownDescription));
                ActvCreateAdlinkZip.this.resetClickLock();
                return true;
            }
            // Sends a toggle to the long-pressed unit, addressed by extra counter and part count.
            MessageDispatcher.getInstance().sendToggle(true, unit.getExtraCounter(), unit.getPartCount());
            HtLogger.logData("Dac:" + unit.getExtraCounter() + " Mac:" + unit.getPartCount() + " name:" + unit.getNameTable().get(index));
            // The group is shown 1-based: extra counter 0 appears as 1, next to the part count and
            // the name.
            String message = String.format(Locale.US, ActvCreateAdlinkZip.this.getString(R.string.coset_longTapNetDev), unit.getExtraCounter() + 1, unit.getPartCount(), unit.getNameTable().get(index));
            Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), message, true);
            // Returning true consumes the long press, so the ordinary item click does not follow
            // it.
            return true;
        }
    };
    private RadioGroup.OnCheckedChangeListener dacChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each of the four radio buttons maps to group 0 to 3. An id outside the four cases
            // leaves the previous group in place, and the list is still rebuilt.
            switch (checkedId) {
                case R.id.rb_dac0:
                    ActvCreateAdlinkZip.this.selectedDac = 0;
                    break;
                case R.id.rb_dac1:
                    ActvCreateAdlinkZip.this.selectedDac = 1;
                    break;
                case R.id.rb_dac2:
                    ActvCreateAdlinkZip.this.selectedDac = 2;
                    break;
                case R.id.rb_dac3:
                    ActvCreateAdlinkZip.this.selectedDac = 3;
                    break;
            }
            ActvCreateAdlinkZip.this.filterDevicesByDac(ActvCreateAdlinkZip.this.selectedDac);
            ActvCreateAdlinkZip.this.deviceAdapter.notifyDataSetChanged();
            ActvCreateAdlinkZip.this.updateButtons();
        }
    };

    private AdapterView.OnItemClickListener roleClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position in the role list becomes the unit's type code. For example, tapping the
            // third role stores 2. setUnitValue ignores a stored position beyond the current list.
            ActvCreateAdlinkZip.this.setUnitValue(ActvCreateAdlinkZip.this.selectedPosition, position);
            ActvCreateAdlinkZip.this.deviceAdapter.notifyDataSetChanged();
            ActvCreateAdlinkZip.this.dismissDialog();
        }
    };
    private AdapterView.OnItemClickListener qrClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethodWith("nqrList Click:" + position);
            ListView lv = (ListView) parent;
            // The file name is taken from the list item. loadQrFile replaces qrItems only when
            // decoding succeeds, so on failure the old items stay and no toast appears.
            ActvCreateAdlinkZip.this.selectedQr = (String) lv.getItemAtPosition(position);
            if (ActvCreateAdlinkZip.this.loadQrFile(ActvCreateAdlinkZip.this.getCacheDir().getPath(), ActvCreateAdlinkZip.this.selectedQr)) {
                ActvCreateAdlinkZip.this.qrAdapter.notifyDataSetChanged();
                Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getResources().getString(R.string.coset_updateQR), false);
            }
            // In gate mode the write button depends on whether qrItems is empty, so the buttons
            // are re-evaluated.
            if (ActvCreateAdlinkZip.this.xcGateMode) {
                ActvCreateAdlinkZip.this.updateButtons();
            }
            // The dialog closes whether or not the load succeeded.
            ActvCreateAdlinkZip.this.dismissDialog();
        }
    };
    private AdapterView.OnItemLongClickListener qrLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ListView lv = (ListView) parent;
            String fileName = (String) lv.getItemAtPosition(position);
            // The list is refreshed only when the delete succeeds. qrFileNames is reloaded from
            // the cache directory before the adapter is notified.
            if (FileStore.getInstance().deleteFile(getCacheDir().getPath(), fileName)) {
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) lv.getAdapter();
                if (adapter != null) {
                    String tag = ItemCodec.getInstance().getTag();
                    FileStore.getInstance().loadFileNames(qrFileNames, getCacheDir().getPath(), tag);
                    adapter.notifyDataSetChanged();
                    Toaster.showToast(getApplicationContext(), getString(R.string.qrreader_deleted), false);
                }
            }
            // Always consumes the long press so that no item click loads the file being deleted.
            return true;
        }
    };
    private View.OnClickListener writeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActvCreateAdlinkZip.this.xcGateMode) {
                // The receipt is built from the units of the current group and the loaded items,
                // so switching groups before writing changes its content.
                ActvCreateAdlinkZip.this.receipt = new ReceiptBuilder(ActvCreateAdlinkZip.this.deviceList, ActvCreateAdlinkZip.this.qrItems);
                if (AppState.getInstance().isClipboardMode()) {
                    // The service name used is the same string as Context.CLIPBOARD_SERVICE. If no
                    // manager is returned, nothing is copied and exported stays false.
                    ClipboardManager cm = (ClipboardManager) ActvCreateAdlinkZip.this.getApplicationContext().getSystemService("clipboard");
                    if (cm != null) {
                        ActvCreateAdlinkZip.this.exported = true;
                        cm.setPrimaryClip(ClipData.newPlainText("", ActvCreateAdlinkZip.this.receipt.getText()));
                        Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getResources().getString(R.string.coset_saveXcClipBoard), false);
                        // Leaves the screen right after copying. exported is already true, so
                        // ExitTask shows no unsaved-data prompt.
                        ActvCreateAdlinkZip.this.onBackRequested();
                    }
                } else {
                    // In gate mode without the clipboard, the user types a base file name;
                    // saveValueCallback then writes the receipt.
                    View valueTxt = ActvCreateAdlinkZip.this.buildSaveXcView();
                    ActvCreateAdlinkZip.this.showValueEditDialog(ActvCreateAdlinkZip.this.saveValueCallback, valueTxt, ActvCreateAdlinkZip.this.getString(R.string.coset_saveXcTitle), valueTxt);
                }
                return;
            }
            // Outside gate mode, the files are written only after a yes/cancel confirmation.
            ActvCreateAdlinkZip.this.showYesCancel(ActvCreateAdlinkZip.this.saveCallback, ActvCreateAdlinkZip.this.getString(R.string.coset_saveTitle), ActvCreateAdlinkZip.this.getString(R.string.coset_saveMessage));
        }
    };
    BaseActivity.ActionCallback saveCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            // saveAllFiles returns true only when every file it tried to write succeeded. On
            // failure the screen stays open so the user can retry.
            if (!ActvCreateAdlinkZip.this.saveAllFiles()) {
                Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getString(R.string.qrreader_saveFail), false);
                return;
            }
            // Cached item files are trimmed only after a successful save.
            ActvCreateAdlinkZip.this.trimOldFiles();
            ActvCreateAdlinkZip.this.exported = true;
            // When prepareSaveDir had to fall back to a generated folder, the long toast shows
            // that folder path so the user can find the files.
            if (ActvCreateAdlinkZip.this.defaultPathUsed) {
                Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getString(R.string.coset_savedDefPath, saveDir), true);
            } else {
                Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getString(R.string.qrreader_saved), false);
            }
            ActvCreateAdlinkZip.this.onBackRequested();
        }

        @Override
        public void onNegative() {
        }

        @Override
        public void onNeutral() {
        }
    };
    private BaseActivity.ActionCallback doorAreaCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            // Runs the same steps as the normal disconnect branch once the user has acknowledged
            // the door-area prompt.
            ActvCreateAdlinkZip.this.setSignalWatchEnabled(false);
            MessageDispatcher.getInstance().resetSession();
        }

        @Override
        public void onNegative() {
        }

        @Override
        public void onNeutral() {
        }
    };
    private StateListener stateListener = new StateListener() {
        @Override
        public void onStart() {
            // Registered through setAfterAction in onResume. onStart refreshes the list and
            // buttons and clears doorAreaPending, which ends the door-area prompt on disconnect
            // and exit.
            ActvCreateAdlinkZip.this.deviceAdapter.notifyDataSetChanged();
            ActvCreateAdlinkZip.this.updateButtons();
            ActvCreateAdlinkZip.this.doorAreaPending = false;
        }

        @Override
        public void onStop() {
            ActvCreateAdlinkZip.this.deviceAdapter.notifyDataSetChanged();
            ActvCreateAdlinkZip.this.updateButtons();
            // After a stop, the list is reloaded by clicking the update button from code, which
            // goes through its click lock and connection check.
            ActvCreateAdlinkZip.this.btnUpdateDev.performClick();
        }
    };
    /**
     * Most device callbacks only release the click lock that guarded the request. The exceptions
     * are onConfirm and onPrint with a status, which show a communication error instead; onConnect
     * and onDisconnect without arguments, which also stop the test; and onStatus, which starts a
     * test run.
     */
    private DeviceListener deviceListener = new DeviceListener() {
        @Override
        public void onBeep() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onBeep(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onCancelInput() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onCancelInput(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onClearTimer() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onClearTimer(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onConfirm() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onConfirm(int status) {
            HtLogger.logMethod();
            // Shows the communication error for the status; this callback contains no
            // resetClickLock call.
            ActvCreateAdlinkZip.this.showCommError(status);
        }

        @Override
        public void onConnect() {
            HtLogger.logMethod();
            // The test is stopped before the lock is released, so a click made right after cannot
            // act on a test that is still running.
            ActvCreateAdlinkZip.this.onTestStopped();
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onConnect(boolean isFirmBoard, int status) {
            ActvCreateAdlinkZip.this.resetClickLock();

        }

        @Override
        public void onConnect(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onDisconnect() {
            HtLogger.logMethod();
            ActvCreateAdlinkZip.this.onTestStopped();
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onDisconnect(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onDisplay() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onDisplay(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onFinish() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onKeyPress() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onKeyPress(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onLight() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onLight(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onLoad() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onLock() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onNext() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onNext(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onPrevious() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onPrevious(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onPrint() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onPrint(int status) {
            HtLogger.logMethod();
            // Like onConfirm with a status, it reports the error rather than releasing the lock
            // here.
            ActvCreateAdlinkZip.this.showCommError(status);
        }

        @Override
        public void onReadCard() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onReadCard(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onRefresh() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onRefresh(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onReset() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onSave() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onScan() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onScan(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onSelectItem() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onSelectMenu() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onSelectMenu(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onSetTimer() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onSetTimer(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onStatus() {
            HtLogger.logMethod();
            // The status callback starts the test run, then releases the lock.
            ActvCreateAdlinkZip.this.startTestRun();
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onUnlock() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onWriteCard() {
            ActvCreateAdlinkZip.this.resetClickLock();
        }

        @Override
        public void onWriteCard(int status) {
            ActvCreateAdlinkZip.this.resetClickLock();
        }
    };
    private BaseActivity.ActionCallback qrReadCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
            // Clears only the items loaded in memory; the files in the cache stay and can be
            // loaded again.
            ActvCreateAdlinkZip.this.clearQrItems();
            ActvCreateAdlinkZip.this.qrAdapter.notifyDataSetChanged();
            Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getResources().getString(R.string.coset_updateQR), false);
            if (ActvCreateAdlinkZip.this.xcGateMode) {
                ActvCreateAdlinkZip.this.updateButtons();
            }
            ActvCreateAdlinkZip.this.dismissDialog();
        }

        @Override
        public void onNegative() {
        }

        @Override
        public void onNeutral() {
        }
    };
    private AdapterView.OnItemClickListener dialogItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closes the dialog whatever item was tapped.
            ActvCreateAdlinkZip.this.dismissDialog();
        }
    };
    private BaseActivity.ValueCallback<View> saveValueCallback = new BaseActivity.ValueCallback<View>() {
        @Override
        public void onNegativeValue(View view) {
        }

        @Override
        public void onNeutralValue(View view) {
        }

        @Override
        public void onPositiveValue(View view) {
            FileStore store = FileStore.getInstance();
            // The typed base name is used as given, and a formatted date-time is appended. For a
            // base name "a", the file becomes "a_" plus that stamp plus ".txt".
            String baseName = ((EditText) view.findViewById(R.id.valueEditText)).getText().toString();
            String postfix = store.formatDateTime(ActvCreateAdlinkZip.this.getApplicationContext());
            String fileName = baseName + "_" + postfix + ".txt";
            // The receipt goes into a fixed folder under the external storage root, not into
            // saveDir.
            String dirPath = Toaster.joinPath(new String[]{Environment.getExternalStorageDirectory().getPath(), "XC-GATE"});
            // If the folder cannot be created or the write fails, nothing is shown, exported stays
            // false and the screen stays open.
            if (store.ensureDir(dirPath)) {
                boolean isSuccess = store.writeBytes(dirPath, fileName, ActvCreateAdlinkZip.this.receipt.getBytes());
                if (isSuccess) {
                    ActvCreateAdlinkZip.this.exported = true;
                    // Registers the new file with the media scanner so it becomes visible to other
                    // apps and to USB browsing.
                    store.scanMediaFile(ActvCreateAdlinkZip.this.getApplicationContext(), dirPath, fileName);
                    Toaster.showToast(ActvCreateAdlinkZip.this.getApplicationContext(), ActvCreateAdlinkZip.this.getString(R.string.coset_savedDefPath, dirPath), true);
                    ActvCreateAdlinkZip.this.onBackRequested();
                }
            }
        }
    };

    protected BaseActivity.ActionCallback strokeCancelCallback = new BaseActivity.ActionCallback() {
        @Override
        public void onPositive() {
        }

        @Override
        public void onNeutral() {
        }

        @Override
        public void onNegative() {
            // The cancel button of the stroke progress dialog. It closes the progress, clears the
            // dispatcher slots, shows a wait message and releases the click lock; the running task
            // itself ends through its own exception or finally path.
            ActvCreateAdlinkZip.this.dismissProgress();
            MessageDispatcher.getInstance().clearSlots();
            ActvCreateAdlinkZip.this.showMessage("", ActvCreateAdlinkZip.this.getResources().getString(R.string.com_dlg_wait_progress));
            ActvCreateAdlinkZip.this.resetClickLock();
        }
    };
    /************************************
     *          Methods
     ************************************/
    private ArrayList<String> buildConfigLines() {
        // Two fixed lines that become config.csv at the root of the settings zip.
        ArrayList<String> result = new ArrayList<String>();
        result.add("1");
        result.add("1");
        return result;
    }

    private View buildSaveXcView() {
        // The layout inflater service is requested by its well-known string name.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService("layout_inflater");
        ViewGroup rootView = (ViewGroup) findViewById(R.id.layout_root);
        // Because a root is passed, inflate attaches the dialog layout to layout_root and returns
        // that root, so the findViewById calls below search the whole root view.
        View view = inflater.inflate(R.layout.dlg_valuetext_list, rootView);
        TextView tv = (TextView) view.findViewById(R.id.value_title);
        tv.setText(getString(R.string.coset_saveXcMsg));
        EditText et = (EditText) view.findViewById(R.id.valueEditText);
        // Plain text input, so the typed base name can contain letters as well as digits.
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        return view;
    }

    private boolean prepareSaveDir() {
        FileStore store = FileStore.getInstance();
        boolean isSuccess = true;

        // The stored path is replaced when it is null, empty or cannot be ensured. If external
        // storage is not mounted there is nothing to fall back to, and the method reports failure.
        if (this.saveDir == null || this.saveDir.equals("") || !store.ensureDir(this.saveDir)) {
            if (Environment.getExternalStorageState().equals("mounted")) {
                String baseDir = Environment.getExternalStorageDirectory().getPath();
                // The fallback folder name is the current time formatted as yyyyMMddHHmmss, so
                // each fallback lands in a new folder.
                CharSequence time = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance());
                this.saveDir = baseDir + "/MSIS/" + time;
                // Makes saveCallback show the folder actually used.
                this.defaultPathUsed = true;
            } else {
                isSuccess = false;
            }
        }
        // Missing file names fall back to "data", giving data.csv and data.zip.
        if (this.csvName == null || this.csvName.equals("")) {
            this.csvName = "data";
        }
        if (this.zipName == null || this.zipName.equals("")) {
            this.zipName = "data";
        }
        // False only when the stored path was unusable and storage was not mounted. Once saveDir
        // is set and ensureDir succeeds for it, later calls keep it, so every file of one save
        // lands in the same folder.
        return isSuccess;
    }

    // キャッシュ内のファイルを10件まで残す
    private void trimOldFiles() {
        FileStore store = FileStore.getInstance();
        String tag = ItemCodec.getInstance().getTag();
        // Deletes one file per pass until the count is 10. For example, 13 matching files lead to
        // 3 deletions of whatever findLatestFile returns each time.
        for (int count = store.listFileNames(getCacheDir().getPath(), tag).size(); 10 < count; count--) {
            String fileName = store.findLatestFile(getCacheDir().getPath(), tag);
            store.deleteFile(getCacheDir().getPath(), fileName);
        }
    }

    private void clearQrItems() {
        this.qrItems.clear();
    }

    private boolean saveAllFiles() {
        HtLogger.logMethod();
        // With no units in the current group, only the CSV is written, with an empty unit list but
        // the loaded items and report rows; its result alone is returned.
        if (this.deviceList == null || this.deviceList.isEmpty()) {
            FileStore store = FileStore.getInstance();
            boolean isSaved = false;
            if (prepareSaveDir() && store.ensureDir(this.saveDir)) {
                String[] result = new ConfigListBuilder(new ArrayList<UnitInfo>(), this.qrItems, this.reportRows).buildLines();
                isSaved = store.writeLines(this.saveDir, this.csvName + ".csv", result);
                if (isSaved) {
                    store.scanMediaFile(this, this.saveDir, this.csvName + ".csv");
                }
            }
            return isSaved;
        }
        // The zip builder is a shared singleton, so it is cleared before use and again between the
        // two archives to keep entries from leaking between them.
        ZipBuilder zip = ZipBuilder.getInstance();
        zip.clear();
        ArrayList<String> lines = buildConfigLines();
        zip.addLines("config.csv", lines);
        StringBuilder sb;
        String name;
        String path;
        ArrayList<String> csvRows;
        for (UnitInfo unit : this.deviceList) {
            // Units with the marked flag keep the generic unknown name and skip applyLevelCodes;
            // other units use their short name after their level codes are applied.
            name = getString(R.string.cmnerr_Unknown);
            sb = new StringBuilder();
            if (!unit.isMarkedFlag()) {
                name = unit.getShortName();
                unit.applyLevelCodes();
            }
            // The folder name is the 1-based group, the two-digit part count, the name and the
            // short code. For example, extra counter 0, part count 5 and name "A" give
            // "G1-ID05[A][...]".
            path = sb.append(String.format(Locale.US, "G%1$1d-ID%2$02d", unit.getExtraCounter() + 1, unit.getPartCount())).append("[").append(name).append("]").append("[").append(unit.formatShortCode()).append("]").toString();
            // Each unit folder holds setting.csv with a header line and one data row.
            csvRows = buildSettingRow(unit.getCode(), name, unit.getDataLength(), unit.getDataCopy());
            zip.addLines(Toaster.joinPath(new String[]{path, "setting.csv"}), csvRows);
            // Each optional file is added only when the unit has that qualifier. Its lines come
            // from the rule object that SnapshotTask stored during collection.
            if (unit.hasQualifierA()) {
                zip.addLines(Toaster.joinPath(new String[]{path, "customer.csv"}), unit.getRuleA().toLines());
            }
            if (unit.hasQualifierB()) {
                zip.addLines(Toaster.joinPath(new String[]{path, "parameter.csv"}), unit.getRuleB().toLines());
            }
            if (unit.hasQualifierC()) {
                zip.addLines(Toaster.joinPath(new String[]{path, "snapshot.csv"}), unit.getRuleC().toLines());
            }
            if (unit.hasQualifierD()) {
                // The D data goes under an "other" folder that mirrors the unit folder name, not
                // into the unit folder itself.
                zip.addLines(Toaster.joinPath(new String[]{"other", path, "additional.csv"}), unit.getRuleD().toLines());
            }
        }

        boolean isSuccess = false;
        boolean isSuccess2 = false;
        boolean isSuccess3 = false;
        FileStore store = FileStore.getInstance();
        // The first archive and the CSV are written only when the save folder is ready; otherwise
        // both results stay false and the method returns false.
        if (prepareSaveDir() && store.ensureDir(this.saveDir)) {
            isSuccess = zip.writeZip(this.saveDir, this.zipName + ".zip");
            if (isSuccess) {
                store.scanMediaFile(this, this.saveDir, this.zipName + ".zip");
            }
            // Unlike the empty-list branch, the real units are passed here, together with the
            // loaded items and the stroke report rows.
            ConfigListBuilder layout = new ConfigListBuilder(this.deviceList, this.qrItems, this.reportRows);
            String[] result = layout.buildLines();
            isSuccess3 = store.writeLines(this.saveDir, this.csvName + ".csv", result);
            if (isSuccess3) {
                store.scanMediaFile(this, this.saveDir, this.csvName + ".csv");
            }
        }
        zip.clear();
        for (UnitInfo unit : this.deviceList) {
            name = getString(R.string.cmnerr_Unknown);
            if (!unit.isMarkedFlag()) {
                name = unit.getShortName();
                unit.applyLevelCodes();
            }
            // The per-unit base name is filled with the name for the current mode, the 1-based
            // group and the part count, then made unique by buildTimestampName.
            String baseName = getString(R.string.nabzip_fileNameBase);
            String unitName = (String) unit.getNameTable().get(AppState.getInstance().getMode());
            int firstNum = unit.getExtraCounter() + 1;
            int secondNum = unit.getPartCount();
            baseName = String.format(baseName, unitName, firstNum, secondNum);
            String fileName = store.buildTimestampName(baseName);
            // An IllegalArgumentException while building the frame skips only this unit's .nab
            // entry; the remaining units and the CSV entry are still added.
            try {
                int deviceCode = unit.getCode();
                String selectedSettingName = (String) unit.getNameTable().get(AppState.getInstance().getMode());
                int[] buttonData = unit.getDataCopy();
                SerialFrame frame = new SerialFrame(deviceCode, selectedSettingName, buttonData, "");
                zip.tryAddEntry(fileName + ".nab", frame.getFrame());
            } catch (IllegalArgumentException e1) {
            }
            // Likewise, a failing CSV export skips only this unit's CSV entry.
            try {
                int csvOption = AppState.getInstance().getMode();
                CsvExporter csv = new CsvExporter(unit, csvOption, "");
                zip.addLines(Toaster.joinPath(new String[]{fileName + ".csv"}), csv.toList());
            } catch (IllegalArgumentException e2) {
            }
        }
        // The second archive has the fixed name nab.zip and goes into the same save folder.
        if (prepareSaveDir() && store.ensureDir(this.saveDir)) {
            isSuccess2 = zip.writeZip(this.saveDir, "nab.zip");
            if (isSuccess2) {
                store.scanMediaFile(this, this.saveDir, "nab.zip");
            }
        }
        // Success requires all three writes: the settings zip, the CSV and nab.zip.
        if (isSuccess && isSuccess2 && isSuccess3) {
            return true;
        }
        return false;
    }

    private void updateButtons() {
        // The collect, completion and test buttons need a live dispatcher, no failure flag on any
        // of groups 0 to 3, a non-empty group and no unknown unit.
        if (this.btnCollect != null && this.btnCompletion != null && this.btnTestMenu != null) {
            boolean isEnable = MessageDispatcher.getInstance().isEnabled();
            DataStore userInfo = AppState.getInstance().getUserInfo();
            if (userInfo.isFailed(0) || userInfo.isFailed(1) || userInfo.isFailed(2) || userInfo.isFailed(3)) {
                isEnable = false;
            }
            if (this.deviceList.size() == 0 || this.hasUnknownDevice) {
                isEnable = false;
            }
            this.btnCollect.setEnabled(isEnable);
            this.btnCompletion.setEnabled(isEnable);
            this.btnTestMenu.setEnabled(isEnable);
        }

        if (this.btnWrite != null) {
            boolean canWrite = true;
            // Writing is blocked by any unit that is inactive, that has level two but no prefix
            // code, whose kind is 0 or 1, or that carries the marked flag.
            for (UnitInfo item : this.deviceList) {
                if (!item.isActive()) {
                    canWrite = false;
                }
                if (item.isHasLevelTwo() && !item.hasPrefixCode()) {
                    canWrite = false;
                }
                int kind = item.getKind();
                if (kind == 1 || kind == 0) {
                    canWrite = false;
                }
                if (item.isMarkedFlag()) {
                    canWrite = false;
                }
            }
            // With an empty group, writing is allowed only in gate mode and only when items are
            // loaded; in that case the receipt is built from the items alone.
            if (this.deviceList.size() == 0 && !this.xcGateMode) {
                canWrite = false;
            } else if (this.deviceList.size() == 0 && this.qrItems.size() == 0) {
                canWrite = false;
            }
            this.btnWrite.setEnabled(canWrite);
        }
        // Mode 2 enables collect and write regardless of every check above.
        if (AppState.getInstance().getMode() == 2) {
            this.btnCollect.setEnabled(true);
            this.btnWrite.setEnabled(true);
        }
    }

    private ArrayList<String> buildSettingRow(int code, String name, int len, int[] data) {
        ArrayList<String> result = new ArrayList<String>();
        // Fixed header line of setting.csv.
        result.add("N0000_0001,N0000_0002,N0000_0003,N0000_0004");
        StringBuilder sb = new StringBuilder();
        sb.append(code);
        sb.append(",").append(name);
        sb.append(",").append(len);
        sb.append(",");
        // Each data value becomes lowercase hex padded to two digits and concatenated. For
        // example, code 7, name "A", length 3 and data {1, 255, 16} give "7,A,3,01ff10". Values
        // above 255 produce more digits, and a negative value gives eight hex digits.
        for (int value : data) {
            sb.append(String.format("%02x", value));
        }
        result.add(sb.toString());
        return result;
    }

    private void verifyUnitSettings(UnitInfo unit) {
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        CommandSession session = dispatcher.getSession();
        int dac = unit.getExtraCounter();
        int mac = unit.getPartCount();
        ValueHolder<int[]> dataHolder = new ValueHolder<int[]>();
        // Requests the unit's data by group and part count. A CRC error raises an alert only when
        // CRC alerts are enabled in AppState. Whatever ended up in the holder is then sent to all
        // slots.
        StatusCode status = session.sendRequestForData(dac, mac, unit.isInExtraSet(), unit.getSectionB(), dataHolder);
        if (status != StatusCode.CRC_ERR) {
            if (status == StatusCode.TIMEOUT) {
            }
        } else if (AppState.getInstance().isCrcAlertEnabled()) {
            String msg = getResources().getString(R.string.menu_crcError);
            postMessageWithFlag(msg, true);
        }
        dispatcher.sendAllSlots((int[]) dataHolder.getValue());
    }

    @Override
    protected void onBackRequested() {
        // Runs on a worker thread because ExitTask blocks while it waits for dialog answers.
        new ExitTask().start();
    }

    @Override
    protected void onDevelopModeEnabled() {
        // Button states can depend on the development mode, so they are recomputed.
        updateButtons();
    }

    @Override
    protected void refreshScreen() {
        // Rebuilds the list for the current group before the buttons are re-evaluated, because
        // those checks read deviceList and hasUnknownDevice.
        filterDevicesByDac(this.selectedDac);
        updateButtons();
        this.deviceAdapter.notifyDataSetChanged();
    }

    /**
     * onCreate() 画面初期化 リスナ登録.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android refuses them.
        getWindow().requestFeature(1);
        setContentView(R.layout.actv_create_adlink_zip);
        AppState.getInstance().getMenuState();
        AppState state = AppState.getInstance();
        // Initial save folder and file names come from AppState. prepareSaveDir replaces any that
        // are empty.
        this.saveDir = state.getSwUpdatePath();
        this.csvName = state.getDeviceName();
        this.zipName = state.getBluetoothAddress();
        this.btnUpdateDev = (Button) findViewById(R.id.btn_update_dev);
        this.btnGetQr = (Button) findViewById(R.id.btn_get_qr_device);
        ListView lvDeviceList = (ListView) findViewById(R.id.lv_setting_list);
        ListView lvQR = (ListView) findViewById(R.id.lv_qr_dev_list);
        this.btnWrite = (Button) findViewById(R.id.btn_write);
        this.btnCollect = (Button) findViewById(R.id.btn_collect);
        RadioGroup rbgDac = (RadioGroup) findViewById(R.id.rbg_dac);
        this.btnCompletion = (Button) findViewById(R.id.btn_completionInspection);
        this.btnTestMenu = (Button) findViewById(R.id.testMenu);
        this.qrAdapter = new DeviceListAdapter3(this, R.layout.row_item_qrcode, this.qrItems);
        lvQR.setAdapter(this.qrAdapter);
        this.deviceAdapter = new RoleListAdapter(this, R.layout.row_item_adlink_dev_list, this.deviceList);
        lvDeviceList.setAdapter(this.deviceAdapter);
        this.btnGetQr.setOnClickListener(this.getQrListener);
        this.btnUpdateDev.setOnClickListener(this.updateDevListener);
        rbgDac.setOnCheckedChangeListener(this.dacChangeListener);
        lvDeviceList.setOnItemClickListener(this.deviceClick);
        lvDeviceList.setOnItemLongClickListener(this.deviceLongClick);
        this.btnWrite.setOnClickListener(this.writeListener);
        this.btnCollect.setOnClickListener(this.collectListener);
        this.btnCompletion.setOnClickListener(completionListener);
        this.btnTestMenu.setOnClickListener(testMenuListener);
        setLayoutListeners(R.id.btn_connect_dest, this.connectListener, null);
        bindLauncherLayout(R.id.btn_disconnect_dest, this.disconnectListener, null);
        bindDeviceNameText(R.id.lv_connect_dest_name);
        bindStatusText(R.id.lv_connect_state);
        bindDeviceText(R.id.tv_la_model_name);
        String tag = ItemCodec.getInstance().getTag();
        // Looks in the cache for an item file matching the tag and the version text, so the
        // matching list is shown when the screen opens.
        this.selectedQr = FileStore.getInstance().findFile(getCacheDir().getPath(), tag, state.getVersionText());
        if (!(this.selectedQr == null || this.selectedQr.equals("")) || this.selectedQr != null) {
        }
        // When that file decodes, the write button is enabled at once. updateButtons may change it
        // again on the next refresh.
        if (this.selectedQr != null
                && loadQrFile(getCacheDir().getPath(), this.selectedQr)) {
            this.qrAdapter.notifyDataSetChanged();
            this.btnWrite.setEnabled(true);
        }
        this.xcGateMode = state.loadXcgateMode(getApplicationContext());
        Toaster.setVisible(findViewById(R.id.tv_XcGateMode), this.xcGateMode, true);
        // Gate mode hides the completion and test buttons as invisible, so they keep their space
        // in the layout.
        if (this.xcGateMode) {
            this.btnCompletion.setVisibility(4);
            this.btnTestMenu.setVisibility(4);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown lets an already queued stroke task finish but accepts no new ones.
        executor.shutdown();
        // When the screen was launched from outside, the session is reset and the whole process is
        // ended along with the screen.
        if (AppState.getInstance().isExternalLaunch()) {
            MessageDispatcher.getInstance().resetSession();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // The dispatcher and the listeners are singletons, so this screen registers itself again
        // on every resume to take the callbacks back from the screen that had them.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_CREATE_ADLINK_ZIP);
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.setDeviceListener(this.deviceListener);
        setAfterAction(this.stateListener);
        // An outside launch hides the file-load button while keeping its layout space.
        if (AppState.getInstance().isExternalLaunch()) {
            this.btnGetQr.setVisibility(4);
        } else {
            this.btnGetQr.setVisibility(View.VISIBLE);
        }
    }

    private void filterDevicesByDac(int n) {
        // Refills deviceList in place from all units, keeping those whose extra counter equals the
        // group. For example, group 1 keeps only units with extra counter 1.
        ArrayList<UnitInfo> allUnits = AppState.getInstance().getUserInfo().getAllItems();
        this.deviceList.clear();
        for (UnitInfo unit : allUnits) {
            if (unit.getExtraCounter() == n) {
                this.deviceList.add(unit);
            }
        }
        // Then marks the group as containing an unknown unit as soon as one unit with the marked
        // flag is found.
        this.hasUnknownDevice = false;
        for (UnitInfo unit : this.deviceList) {
            if (unit.isMarkedFlag()) {
                this.hasUnknownDevice = true;
                break;
            }
        }
    }

    private boolean setUnitValue(int position, int value) {
        boolean isSuccess = false;
        // A position beyond the current list is ignored and reported as false.
        if (position < this.deviceList.size()) {
            UnitInfo unit = this.deviceList.get(position);
            unit.setTypeCode(value);
            isSuccess = true;
        }
        return isSuccess;
    }

    private boolean loadQrFile(String cacheDir, String fileName) {
        // Decodes into a temporary list first, so a failed decode or a read error leaves the
        // current qrItems untouched.
        ArrayList<QrData> items = new ArrayList<QrData>();
        boolean loadSuccess = false;
        try {
            byte[] rawData = FileStore.getInstance().readBytes(cacheDir, fileName, false, getApplicationContext());
            if (ItemCodec.getInstance().decodeItems(items, rawData)) {
                this.qrItems.clear();
                this.qrItems.addAll(items);
                loadSuccess = true;
            }
        } catch (IOException e) {
            HtLogger.logError(e.toString());
        }
        return loadSuccess;
    }

    private void runInBackground(Thread thread) {
        // Tasks queue on the single worker, so a second completion click made during a measurement
        // runs after the first one finishes.
        executor.submit(thread);
    }

    /**
     * Collects settings for every unit of one group. For each unit it reads the paired values and
     * the hardware version when they apply, requests the unit data and, when conversion is on,
     * fetches and parses the optional pages into rule objects for export. Errors post messages and
     * the loop continues with the next unit.
     */
    private class SnapshotTask extends Thread {
        private int group;
        private boolean withConvert;

        private SnapshotTask(int group, boolean withConvert) {
            this.group = group;
            this.withConvert = withConvert;
        }

        private ArrayList<int[]> collectSnapshot(int extra, int mac, int index) {
            CommandSession session = MessageDispatcher.getInstance().getSession();
            StatusCode status;
            ArrayList<int[]> rows = new ArrayList<int[]>();
            // Requests one page by index, passing 0 and 10 as the other request arguments. On a
            // non-ACK status a timeout message is posted, but whatever rows were gathered are
            // still returned and parsed.
            status = session.requestPage(extra, mac, index, 0, 10, rows);
            if (status != StatusCode.ACK) {
                String message = ActvCreateAdlinkZip.this.getString(R.string.snapshot_timeOut);
                ActvCreateAdlinkZip.this.postMessageWithFlag(message, false);
            }
            return rows;
        }

        @Override
        public void run() {
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            CommandSession session = dispatcher.getSession();
            AppState state = AppState.getInstance();
            DataStore userInfo = state.getUserInfo();
            // Pending packets are cleared before the first request, and the transport is cleared
            // at the end, so stale replies cannot mix with this run.
            session.clearPackets();
            String message = ActvCreateAdlinkZip.this.getString(R.string.com_dlg_wait_collectSetting);
            ActvCreateAdlinkZip.this.postMessageWithCode("", message, false, 0);
            StatusCode status;
            for (UnitInfo unit : userInfo.getItems(this.group)) {
                // Extended units read a pair of value arrays for the whole group. On ACK they are
                // stored as the group's minimum and maximum values and the slot status is applied.
                if (unit.isExtended()) {
                    ValueHolder<int[]> minTemp = new ValueHolder<int[]>();
                    ValueHolder<int[]> maxTemp = new ValueHolder<int[]>();
                    status = session.readPair(this.group, minTemp, maxTemp);
                    if (status == StatusCode.ACK) {
                        userInfo.setMinValues(this.group, (int[]) minTemp.getValue());
                        userInfo.setMaxValues(this.group, (int[]) maxTemp.getValue());
                        dispatcher.applySlotStatus(this.group);
                    } else {
                        String errMsg = ActvCreateAdlinkZip.this.getString(R.string.coset_getSafeSensFail);
                        ActvCreateAdlinkZip.this.postMessageWithFlag(errMsg, false);
                    }
                }
                // Units with level two get their hardware version read and stored as an unsigned
                // number through Toaster.toUnsigned.
                if (unit.isHasLevelTwo()) {
                    int extra = unit.getExtraCounter();
                    int code = unit.getPartCount();
                    ValueHolder<int[]> verTemp = new ValueHolder<int[]>();
                    status = session.readHwVersion(extra, code, verTemp);
                    if (status == StatusCode.ACK) {
                        int unitVer = (int) Toaster.toUnsigned(true, (int[]) verTemp.getValue());
                        unit.setExtraCode(unitVer);
                    } else {
                        String errMsg = ActvCreateAdlinkZip.this.getString(R.string.swupdate_ng_hw_version);
                        ActvCreateAdlinkZip.this.postMessageWithFlag(errMsg, false);
                    }
                }
                // The unit is selected in AppState before its data request, so the dispatcher
                // applies the reply to this unit.
                state.selectUnit(unit);
                int dac = unit.getExtraCounter();
                int mac = unit.getPartCount();
                ValueHolder<int[]> report = new ValueHolder<int[]>();
                status = session.sendRequestForData(dac, mac, unit.isInExtraSet(), unit.getSectionB(), report);
                // Every status except a timeout, a CRC error included, forwards the reply to all
                // slots.
                if (status != StatusCode.TIMEOUT) {
                    dispatcher.sendAllSlots((int[]) report.getValue());
                }
                if (this.withConvert) {
                    boolean customerError = false;
                    boolean parameterError = false;
                    boolean snapshotError = false;

                    // Pages 0, 1, 2 and 4 are fetched for qualifiers A, B, C and D. The parser's
                    // error flag is checked after A, B and C only, and any one error gives a
                    // single convert-failure message.
                    if (unit.hasQualifierA()) {
                        ArrayList<int[]> frames = collectSnapshot(unit.getExtraCounter(), unit.getPartCount(), 0);
                        unit.setRuleA(ActvCreateAdlinkZip.this.responseParser.queryPage(frames, unit.getCode()));
                        customerError = ActvCreateAdlinkZip.this.responseParser.hasErrors();
                    }
                    if (unit.hasQualifierB()) {
                        ArrayList<int[]> frames = collectSnapshot(unit.getExtraCounter(), unit.getPartCount(), 1);
                        unit.setRuleB(ActvCreateAdlinkZip.this.responseParser.getIndexedPage(frames, unit.getCode()));
                        parameterError = ActvCreateAdlinkZip.this.responseParser.hasErrors();
                    }
                    if (unit.hasQualifierC()) {
                        ArrayList<int[]> frames = collectSnapshot(unit.getExtraCounter(), unit.getPartCount(), 2);
                        unit.setRuleC(ActvCreateAdlinkZip.this.responseParser.getSummaryPage(frames));
                        snapshotError = ActvCreateAdlinkZip.this.responseParser.hasErrors();
                    }
                    if (unit.hasQualifierD()) {
                        ArrayList<int[]> frames = collectSnapshot(unit.getExtraCounter(), unit.getPartCount(), 4);
                        unit.setRuleD(ActvCreateAdlinkZip.this.responseParser.getSpecialPage(frames));
                    }
                    if (customerError || parameterError || snapshotError) {
                        String error = ActvCreateAdlinkZip.this.getString(R.string.snapshot_failConvert);
                        ActvCreateAdlinkZip.this.postMessageWithFlag(error, false);
                    }
                }
            }
            // The list refresh is posted before the progress is dismissed, so the screen shows the
            // collected values when the wait dialog closes.
            ActvCreateAdlinkZip.this.postRefresh();
            ActvCreateAdlinkZip.this.postDismissProgress();
            session.clearTransport();
        }
    }

    /**
     * Measures the stroke of one unit, addressed by group and slot. Afterwards it reads the speed
     * and timer values from the unit's code tables, judges each against a fixed limit, shows the
     * result, appends report rows and posts remarks.
     */
    private class StrokeMeasureTask extends Thread {
        int distance = 0;
        int openSpeed = 0;
        int closeSpeed = 0;
        long openTimer = 0L;
        /**
         * Set when settings changed since the test-menu click; this forces the average-speed
         * remark.
         */
        Boolean skipRemark = false;
        int group;
        int slot;
        UnitInfo unit;

        private StrokeMeasureTask(int group, int slot, UnitInfo unit) {
            this.group = group;
            this.slot = slot;
            this.unit = unit;
        }

        private int statusToCode(StatusCode status) {
            // Maps ACK to 0, NACK to 1, SUSPEND to 2, TIMEOUT to 3 and every other status to 4.
            // Any non-zero code is passed to throwErrorCode.
            int code;
            if (status == StatusCode.ACK) {
                code = 0;
            } else if (status == StatusCode.NACK) {
                code = 1;
            } else if (status == StatusCode.SUSPEND) {
                code = 2;
            } else if (status == StatusCode.TIMEOUT) {
                code = 3;
            } else {
                code = 4;
            }
            return code;
        }

        private String resultText(Result result) {
            Activity activity;
            int resid;
            String text = "";
            // Every Result value maps to its own string resource; the default branch returns an
            // empty string.
            switch (result) {
                case FAILURE:
                    resid = R.string.stroke_result_failure;
                    activity = ActvCreateAdlinkZip.this;
                    break;
                case PASS:
                    resid = R.string.stroke_result_pass;
                    activity = ActvCreateAdlinkZip.this;
                    break;
                case NOTSUPPORTED:
                    resid = R.string.stroke_result_not_support;
                    activity = ActvCreateAdlinkZip.this;
                    break;
                case NOTAPPLICABLE:
                    resid = R.string.stroke_result_not_applicable;
                    activity = ActvCreateAdlinkZip.this;
                    break;
                default:
                    return text;
            }
            text = activity.getString(resid);
            return text;
        }

        /**
         * Scans the tables whose code is 2 and returns the end time, as an int, of the first
         * record whose type code is 1. 65535 means no such record was found. The three helpers
         * below work the same way with another table code and type code.
         */
        private int findValueType2Code1(SparseArray<CodeTable> codeTables) {
            CodeTable codeTable;
            for (int i = 0; i < codeTables.size(); i++) {
                codeTable = codeTables.get(codeTables.keyAt(i));
                if (codeTable.getCode() != 2) {
                    continue;
                }
                SparseArray<MeasurementRecord> records = codeTable.getChildren();
                for (int j = 0; j < records.size(); j++) {
                    MeasurementRecord record = records.get(records.keyAt(j));
                    int value = (int) record.getEndTime();
                    if (record.getTypeCode() == 1) {
                        return value;
                    }
                }
            }
            return 65535;
        }

        /**
         * Table code 2, record type 2; used for the close-speed fallback.
         */
        private int findValueType2Code2(SparseArray<CodeTable> codeTables) {
            CodeTable codeTable;
            for (int i = 0; i < codeTables.size(); i++) {
                codeTable = codeTables.get(codeTables.keyAt(i));
                if (codeTable.getCode() != 2) {
                    continue;
                }
                SparseArray<MeasurementRecord> records = codeTable.getChildren();
                for (int j = 0; j < records.size(); j++) {
                    MeasurementRecord record = records.get(records.keyAt(j));
                    int value = (int) record.getEndTime();
                    if (record.getTypeCode() == 2) {
                        return value;
                    }
                }
            }
            return 65535;
        }

        /**
         * Table code 81, record type 18; the open speed.
         */
        private int findValueType81Code18(SparseArray<CodeTable> codeTables) {
            CodeTable codeTable;
            for (int i = 0; i < codeTables.size(); i++) {
                codeTable = codeTables.get(codeTables.keyAt(i));
                if (codeTable.getCode() != 81) {
                    continue;
                }
                SparseArray<MeasurementRecord> records = codeTable.getChildren();
                for (int j = 0; j < records.size(); j++) {
                    MeasurementRecord record = records.get(records.keyAt(j));
                    int value = (int) record.getEndTime();
                    if (record.getTypeCode() == 18) {
                        return value;
                    }
                }
            }
            return 65535;
        }

        /**
         * Table code 81, record type 19; the close speed.
         */
        private int findValueType81Code19(SparseArray<CodeTable> codeTables) {
            CodeTable codeTable;
            for (int i = 0; i < codeTables.size(); i++) {
                codeTable = codeTables.get(codeTables.keyAt(i));
                if (codeTable.getCode() != 81) {
                    continue;
                }
                SparseArray<MeasurementRecord> records = codeTable.getChildren();
                for (int j = 0; j < records.size(); j++) {
                    MeasurementRecord record = records.get(records.keyAt(j));
                    int value = (int) record.getEndTime();
                    if (record.getTypeCode() == 19) {
                        return value;
                    }
                }
            }
            return 65535;
        }

        // 開放タイマー値を求める（11～14は換算した値を使い、15以上は対象外）
        private int findOpenTime(SparseArray<CodeTable> codeTables) {
            int timeType2;
            int timeType3;
            CodeTable codeTable;
            SparseArray<MeasurementRecord> records;
            int j;
            int i;
            // First pass, over tables with code 3 and records of type 2. Values below 11 are used
            // as they are, values 11 to 14 are converted to (value - 9) * 10, so 12 becomes 30 and
            // 14 becomes 50, and values of 15 or more are skipped. A later match overwrites an
            // earlier one.
            timeType2 = 65535;
            for (i = 0; i < codeTables.size(); i++) {
                codeTable = codeTables.get(codeTables.keyAt(i));
                if (codeTable.getCode() == 3) {
                    records = codeTable.getChildren();
                    for (j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        int value = (int) record.getEndTime();
                        if (record.getTypeCode() == 2) {
                            if (value >= 11) {
                                if (value >= 15) {
                                    continue;
                                }
                                value = (value - 9) * 10;
                            }
                            timeType2 = value;
                        }
                    }
                }
            }
            // Second pass, over tables with codes 11 to 18, applying the same conversion but
            // keeping the largest value. For example, values 3, 12 and 4 give 30.
            timeType3 = 65535;
            for (i = 0; i < codeTables.size(); i++) {
                codeTable = codeTables.get(codeTables.keyAt(i));
                if (11 <= codeTable.getCode() && codeTable.getCode() <= 18) {
                    records = codeTable.getChildren();
                    for (j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        int value = (int) record.getEndTime();
                        if (record.getTypeCode() == 2 && value != 15) {
                            if (value >= 11) {
                                if (value >= 15) {
                                    continue;
                                }
                                value = (value - 9) * 10;
                            }
                            if (timeType3 != 65535 && timeType3 >= value) {
                                continue;
                            }
                            timeType3 = value;
                        }
                    }
                }
            }
            // With no second-pass value, the first-pass result is returned, which may be 65535.
            // Otherwise the larger of the two wins, so 30 and 20 give 30.
            if (timeType3 == 65535) {
                return timeType2;
            }
            if (timeType2 <= timeType3) {
                return timeType3;
            }
            return timeType2;
        }

        private void runStroke() {
            CommandSession session = MessageDispatcher.getInstance().getSession();
            session.clearPackets();
            // Pending packets are cleared before anything is sent, so the stroke exchange starts
            // clean.
            strokeRunning = true;
            int changeItem = AppState.getInstance().countChangedItems();
            // If no items changed, or the count equals the one stored at the test-menu click,
            // settings are verified and both speeds are read now. For example, a stored 2 with a
            // current 3 skips this and sets skipRemark instead.
            if (changeItem <= 0 || changeItem == lastChangedCount) {
                verifyUnitSettings(this.unit);
                SparseArray<CodeTable> codeTable = this.unit.getSlotMapA();
                this.openSpeed = findValueType81Code18(codeTable);
                this.closeSpeed = findValueType81Code19(codeTable);
            } else {
                skipRemark = true;
            }
            try {
                // The start frame is captured before the stroke request and handed to
                // runStrokeMeasure.
                CommFrame onStartFrame = session.prepareFrame(this.group, this.slot).frame;
                // Each step's status is turned into a code, and a non-zero code aborts through
                // throwErrorCode into the CommException handler below.
                int error = statusToCode(session.requestStroke(this.group, this.slot, true).status);
                if (error != 0) {
                    throwErrorCode(error);
                }
                String title = getResources().getString(R.string.stroke_MesureStopLengthAfterReversing);
                // The progress dialog's cancel button is wired to strokeCancelCallback.
                postProgressDialog(strokeCancelCallback, null, title, null, getResources().getString(R.string.cmn_cancel), null, false, 0);
                BeepPlayer.getInstance().enableBeep();
                CommandSession.StatusReport report = session.runStrokeMeasure(this.group, this.slot, this.unit, onStartFrame);
                error = statusToCode(report.status);
                if (error != 0) {
                    throwErrorCode(error);
                }
                // The measured distance is kept for the pass check in formatResult.
                this.distance = report.value;
                int errorCount = report.count;
            } catch (CommException e) {
                // A failed or aborted step marks the run as cancelled, so no result dialog is
                // shown, and posts the cancellation message.
                measureCancelled = true;
                int code = e.errorCode;
                String message = ActvCreateAdlinkZip.this.getString(R.string.stroke_cancelMesureStopLengthAfterReversing);
                ActvCreateAdlinkZip.this.postMessageWithFlag(message, true);
            } finally {
                // The channel is always released and closed, the session deactivated and the beep
                // turned off, whether the measurement passed, failed or threw.
                session.releaseChannel(this.group, this.slot);
                session.closeChannel(this.group, this.slot);
                session.setActive(false);
                BeepPlayer.getInstance().disableBeep();
                // The result is shown only for a run that was not cancelled; the flags are reset
                // so the next run starts clean.
                if (!measureCancelled) {
                    finishMeasure();
                }
                measureCancelled = false;
                strokeRunning = false;
                resetClickLock();
                postDismissProgress();
                session.clearTransport();
            }
        }

        private void finishMeasure() {
            // Speeds still 0 are read again from the code tables; this happens when runStroke
            // skipped reading them.
            SparseArray<CodeTable> codeTable = this.unit.getSlotMapA();
            if (this.openSpeed == 0) {
                this.openSpeed = findValueType81Code18(codeTable);
            }
            if (this.closeSpeed == 0) {
                this.closeSpeed = findValueType81Code19(codeTable);
            }
            this.openTimer = findOpenTime(codeTable);
            // The evaluator reads its inputs from the same code tables once, then judges the unit
            // by its code.
            StrokeEvaluator eval = new StrokeEvaluator(codeTable);
            Result r = eval.resultFor(this.unit.getCode());
            String result = formatResult(this.distance, this.openSpeed, this.closeSpeed, this.openTimer, r);
            showConfirmDialog(getString(R.string.stroke_result), result, false, getString(R.string.cmn_ok), null, null);
            // remark1 covers changed settings or a missing speed, and remark2 a failed or
            // unsupported closing-power result. When both hold, the two remarks are posted 4
            // seconds apart by sleeping on this worker thread.
            Boolean remark1 = this.skipRemark || this.openSpeed == 0 || this.closeSpeed == 0;
            Boolean remark2 = r == Result.FAILURE || r == Result.NOTSUPPORTED;
            if (remark1 && remark2) {
                String text = getString(R.string.stroke_averagespeed_remark);
                postMessageWithFlag(text, true);
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException e0) {
                }
                text = getString(R.string.stroke_closepower_remark);
                postMessageWithFlag(text, true);
            } else if (remark1) {
                String text = getString(R.string.stroke_averagespeed_remark);
                postMessageWithFlag(text, true);
            } else if (remark2) {
                String text = getString(R.string.stroke_closepower_remark);
                postMessageWithFlag(text, true);
            }
        }

        private String formatResult(int dist, int speedOpen, int speedClose, long timeOpen, Result r) {
            String distResult = "";
            String openResult = "";
            String closeResult = "";
            String timeResult = "";
            List<String> row;

            final int distValue = dist;
            // Fixed limits on the raw values: distance up to 250 passes, open speed up to 50,
            // close speed up to 35 and open timer up to 5. An open timer of 65535 from
            // findOpenTime therefore fails.
            if (distValue <= 250) {
                distResult = getString(R.string.stroke_result_pass);
            } else {
                distResult = getString(R.string.stroke_result_failure);
            }
            if (speedOpen <= 50) {
                openResult = getString(R.string.stroke_result_pass);
            } else {
                openResult = getString(R.string.stroke_result_failure);
            }
            if (speedClose <= 35) {
                closeResult = getString(R.string.stroke_result_pass);
            } else {
                closeResult = getString(R.string.stroke_result_failure);
            }
            if (timeOpen <= 5) {
                timeResult = getString(R.string.stroke_result_pass);
            } else {
                timeResult = getString(R.string.stroke_result_failure);
            }
            String compareResult = resultText(r);
            SparseArray<CodeTable> codeTable = this.unit.getSlotMapA();
            int v1 = findValueType2Code1(codeTable);
            int v2 = findValueType2Code2(codeTable);
            // A speed of 0 gets the reference label instead of a pass or fail.
            if (speedOpen == 0) {
                openResult = getString(R.string.stroke_result_reference);
            }
            if (speedClose == 0) {
                closeResult = getString(R.string.stroke_result_reference);
            }
            String line1 = getString(R.string.stroke_finishMesureStopLengthAfterReversing) +
                    " " + dist + " mm       " + distResult;
            final String distText = distResult;
            // Each report row is the item id, the value and the judgement. An anonymous ArrayList
            // subclass with an initializer block builds it from final locals. Rows use ids 8 to
            // 12, and the class only appends to reportRows, so every measurement adds five more
            // rows.
            row = new ArrayList<String>() {
                {
                    add(String.valueOf(8));
                    add(String.valueOf(distValue));
                    add(distText);
                }
            };
            reportRows.add(row);
            row = new ArrayList<String>();
            String line2 = null;
            if (speedOpen != 0) {
                String txt = getString(R.string.stroke_averageOpenSpeed);
                // Speeds are shown and stored times 10, while the limit check above uses the raw
                // value. For example, a raw 4 shows as "40 mm/s" and passes.
                int num = 10 * speedOpen;
                line2 = txt + " " + num + " mm/s     " + openResult;
                String col2 = String.valueOf(num);
                row.addAll(Arrays.asList(new String[]{String.valueOf(9), col2, openResult}));
            } else {
                String txt = getString(R.string.stroke_averageOpenSpeed);
                // With no measured open speed, the table-code-2 type-1 value is shown times 10 in
                // parentheses, for example "(30 mm/s)" for 3, next to the reference label.
                int num = 10 * v1;
                line2 = txt + " (" + num + " mm/s)  " + openResult;
                String col2 = String.valueOf(num);
                row.addAll(Arrays.asList(new String[]{String.valueOf(9), col2, openResult}));
            }
            reportRows.add(row);
            String line3 = null;
            row = new ArrayList<String>();
            if (speedClose != 0) {
                int num = 10 * speedClose;
                line3 = getString(R.string.stroke_averageCloseSpeed) + " " + num + " mm/s     " + closeResult;
                String col2 = String.valueOf(num);
                row.addAll(Arrays.asList(new String[]{String.valueOf(10), col2, closeResult}));
            } else {
                // Same fallback for the close speed, using the table-code-2 type-2 value.
                int num = 10 * v2;
                line3 = getString(R.string.stroke_averageCloseSpeed) + " (" + num + " mm/s)  " + closeResult;
                String col2 = String.valueOf(num);
                row.addAll(Arrays.asList(new String[]{String.valueOf(10), col2, closeResult}));
            }
            reportRows.add(row);
            String line4 = getString(R.string.stroke_openTimer) + " " + timeOpen + " s          " + timeResult;
            final long timeValue = timeOpen;
            final String timeText = timeResult;
            row = new ArrayList<String>() {
                {
                    add(String.valueOf(11));
                    add(String.valueOf(timeValue));
                    add(timeText);
                }
            };
            reportRows.add(row);
            // The closing-power row has no value column, only the evaluator's result text.
            String line5 = getString(R.string.stroke_closePower) + "                         " + compareResult;
            row = new ArrayList<String>() {
                {
                    add(String.valueOf(12));
                    add("");
                    add(compareResult);
                }
            };
            reportRows.add(row);
            return line1 + "\n" + line2 + "\n" + line3 + "\n" + line4 + "\n" + line5;
        }

        /**
         * Judges the closing power from five values read out of the tables with code 6, namely
         * record types 2, 8, 12, 22 and 32, each 65535 when absent. Three rule sets each produce
         * RangeFlags, and evaluateAll ANDs them per flag.
         */
        private class StrokeEvaluator {
            private int valueCode8;
            private int valueCode2;
            private int valueCode22;
            private int valueCode32;
            private int valueCode12;

            StrokeEvaluator(SparseArray<CodeTable> codeTables) {
                this.valueCode2 = findValueCode2(codeTables);
                this.valueCode12 = findValueCode12(codeTables);
                this.valueCode22 = findValueCode22(codeTables);
                this.valueCode32 = findValueCode32(codeTables);
                this.valueCode8 = findValueCode8(codeTables);
            }

            /**
             * Pass flags by the last digit of the unit code. flagFor maps 0 to forType0, 2 to
             * forType2, and 3 or 5 to forType3And5; any other digit always passes.
             */
            private class RangeFlags {
                Boolean forType3And5;
                Boolean forType2;
                Boolean forType0;

                private RangeFlags() {
                    forType3And5 = Boolean.valueOf(true);
                    forType2 = Boolean.valueOf(true);
                    forType0 = Boolean.valueOf(true);
                }

                Boolean flagFor(int n) {
                    switch (n) {
                        case 0:
                            return this.forType0;
                        case 2:
                            return this.forType2;
                        case 3:
                        case 5:
                            return this.forType3And5;
                        default:
                            return Boolean.valueOf(true);
                    }
                }
            }

            /**
             * Builds a flag set with explicit values for the three digit groups.
             */
            private RangeFlags makeFlags(Boolean type3And5, Boolean type2, Boolean type0) {
                RangeFlags flags = new RangeFlags();
                flags.forType3And5 = type3And5;
                flags.forType2 = type2;
                flags.forType0 = type0;
                return flags;
            }

            /**
             * Code-6 table, record type 2; compared against 3 in evaluateOpen.
             */
            private int findValueCode2(SparseArray<CodeTable> codeTables) {
                CodeTable codeTable;
                for (int i = 0; i < codeTables.size(); i++) {
                    codeTable = codeTables.get(codeTables.keyAt(i));
                    if (codeTable.getCode() != 6) {
                        continue;
                    }
                    SparseArray<MeasurementRecord> records = codeTable.getChildren();
                    for (int j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        int timeCode = (int) record.getEndTime();
                        if (record.getTypeCode() == 2) {
                            return timeCode;
                        }
                    }
                }
                return 65535;
            }

            /**
             * Code-6 table, record type 22; drives evaluateDefault.
             */
            private int findValueCode22(SparseArray<CodeTable> codeTables) {
                CodeTable codeTable;
                for (int i = 0; i < codeTables.size(); i++) {
                    codeTable = codeTables.get(codeTables.keyAt(i));
                    if (codeTable.getCode() != 6) {
                        continue;
                    }
                    SparseArray<MeasurementRecord> records = codeTable.getChildren();
                    for (int j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        int timeCode = (int) record.getEndTime();
                        if (record.getTypeCode() == 22) {
                            return timeCode;
                        }
                    }
                }
                return 65535;
            }

            /**
             * Code-6 table, record type 8; drives evaluateOpen.
             */
            private int findValueCode8(SparseArray<CodeTable> codeTables) {
                CodeTable codeTable;
                int timeCode;
                for (int i = 0; i < codeTables.size(); i++) {
                    codeTable = codeTables.get(codeTables.keyAt(i));
                    if (codeTable.getCode() != 6) {
                        continue;
                    }
                    SparseArray<MeasurementRecord> records = codeTable.getChildren();
                    for (int j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        timeCode = (int) record.getEndTime();
                        if (record.getTypeCode() == 8) {
                            return timeCode;
                        }
                    }
                }
                return 65535;
            }

            /**
             * Code-6 table, record type 32; compared against 3 in evaluateClose and
             * evaluateDefault.
             */
            private int findValueCode32(SparseArray<CodeTable> codeTables) {
                CodeTable codeTable;
                for (int i = 0; i < codeTables.size(); i++) {
                    codeTable = codeTables.get(codeTables.keyAt(i));
                    if (codeTable.getCode() != 6) {
                        continue;
                    }
                    SparseArray<MeasurementRecord> records = codeTable.getChildren();
                    for (int j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        int timeCode = (int) record.getEndTime();
                        if (record.getTypeCode() == 32) {
                            return timeCode;
                        }
                    }
                }
                return 65535;
            }

            /**
             * Code-6 table, record type 12; drives evaluateClose.
             */
            private int findValueCode12(SparseArray<CodeTable> codeTables) {
                CodeTable codeTable;
                for (int i = 0; i < codeTables.size(); i++) {
                    codeTable = codeTables.get(codeTables.keyAt(i));
                    if (codeTable.getCode() != 6) {
                        continue;
                    }
                    SparseArray<MeasurementRecord> records = codeTable.getChildren();
                    for (int j = 0; j < records.size(); j++) {
                        MeasurementRecord record = records.get(records.keyAt(j));
                        int timeCode = (int) record.getEndTime();
                        if (record.getTypeCode() == 12) {
                            return timeCode;
                        }
                    }
                }
                return 65535;
            }

            private RangeFlags evaluateOpen() {
                RangeFlags flags;
                flags = new RangeFlags();
                // Type 8 equal to 1 passes all digits. Type 8 equal to 0 passes all digits while
                // type 2 is below 3, and passes only digits 3 and 5 once type 2 is 3 or more. Any
                // other type-8 value, 65535 included, falls back to all true.
                if (this.valueCode8 == 1) {
                    return makeFlags(true, true, true);
                }
                if (this.valueCode2 < 3 && this.valueCode8 == 0) {
                    return makeFlags(true, true, true);
                }
                if (this.valueCode2 >= 3 && this.valueCode8 == 0) {
                    return makeFlags(true, false, false);
                }
                return flags;
            }

            /**
             * The unit code is ignored; the same open rule applies to every code.
             */
            private RangeFlags evaluateOpenFor(int n) {
                return evaluateOpen();
            }

            private RangeFlags evaluateClose() {
                RangeFlags flags = new RangeFlags();
                // Type 12 equal to 1 passes all digits. Type 12 equal to 0 with type 32 at 3 or
                // more passes only digits 3 and 5. Everything else is all true.
                if (this.valueCode12 == 1) {
                    return makeFlags(true, true, true);
                }
                if (this.valueCode12 == 0 && this.valueCode32 >= 3) {
                    return makeFlags(true, false, false);
                }
                return flags;
            }

            private RangeFlags evaluateDefault() {
                RangeFlags flags = new RangeFlags();
                // Type 22 equal to 2, or equal to 1 with type 32 below 3, passes all digits. Equal
                // to 1 with type 32 at 3 or more passes only digits 3 and 5. Equal to 0 fails
                // digits 0, 2, 3 and 5.
                if (this.valueCode22 == 2) {
                    return makeFlags(true, true, true);
                }
                if (this.valueCode22 == 1 && this.valueCode32 < 3) {
                    return makeFlags(true, true, true);
                }
                if (this.valueCode22 == 1 && this.valueCode32 >= 3) {
                    return makeFlags(true, false, false);
                }
                if (this.valueCode22 == 0) {
                    return makeFlags(false, false, false);
                }
                return flags;
            }

            private RangeFlags evaluateAll(int n) {
                RangeFlags openFlags = evaluateOpenFor(n);
                RangeFlags closeFlags = evaluateClose();
                RangeFlags defaultFlags = evaluateDefault();
                RangeFlags combined = new RangeFlags();
                // A digit group passes only when all three rule sets pass it.
                combined.forType3And5 = Boolean.valueOf(openFlags.forType3And5.booleanValue() && closeFlags.forType3And5.booleanValue() && defaultFlags.forType3And5.booleanValue());
                combined.forType2 = Boolean.valueOf(openFlags.forType2.booleanValue() && closeFlags.forType2.booleanValue() && defaultFlags.forType2.booleanValue());
                combined.forType0 = Boolean.valueOf(openFlags.forType0.booleanValue() && closeFlags.forType0.booleanValue() && defaultFlags.forType0.booleanValue());
                return combined;
            }

            Result resultFor(int code) {
                Result stat;
                // Codes outside the group prefix are not applicable and codes in the lower group
                // are not supported; only the rest are judged. For example, with type 22 equal to
                // 1 and type 32 equal to 4, a code ending in 2 fails, while one ending in 7 passes
                // through the default branch of flagFor.
                if (!UnitInfo.matchesGroupPrefix(code)) {
                    stat = Result.NOTAPPLICABLE;
                } else if (UnitInfo.isInGroupBelow(code)) {
                    stat = Result.NOTSUPPORTED;
                } else {
                    RangeFlags flags = evaluateAll(code);
                    Boolean ok = flags.flagFor(code % 10);
                    if (ok.booleanValue()) {
                        stat = Result.PASS;
                    } else {
                        stat = Result.FAILURE;
                    }
                }
                return stat;
            }
        }

        @Override
        public void run() {
            runStroke();
        }
    }

    private class DeviceLoadTask extends Thread {

        @Override
        public void run() {
            // Marks the load as pending before anything is sent; stateListener.onStart clears it
            // once the device confirms.
            ActvCreateAdlinkZip.this.doorAreaPending = true;
            CommandSession session = MessageDispatcher.getInstance().getSession();
            session.clearPackets();
            String message = ActvCreateAdlinkZip.this.getResources().getString(R.string.com_dlg_wait_progress);
            ActvCreateAdlinkZip.this.postMessageWithCode("", message, false, 0);
            ArrayList report = new ArrayList<>();
            // Reads the unit list from the device. Frames are applied and units bound only on ACK;
            // otherwise the task just closes the progress.
            StatusCode status = session.readDeviceList(true, report);
            StatusCode status2 = StatusCode.ACK;
            if (status == status2) {
                MessageDispatcher.getInstance().applyAllFrames(report);
                ActvCreateAdlinkZip.this.postRefresh();
                // Overlapping ids raise a confirmation dialog, which this task does not wait for.
                if (AppState.getInstance().getUserInfo().hasFailure()) {
                    String title = ActvCreateAdlinkZip.this.getString(R.string.launch_IDError);
                    String message2 = ActvCreateAdlinkZip.this.getString(R.string.launch_IDOverlaps);
                    String text = ActvCreateAdlinkZip.this.getResources().getString(R.string.cmn_ok);
                    ActvCreateAdlinkZip.this.showConfirmDialog(title, message2, false,
                            text, null, null);
                }
                // Only units without the marked flag are bound in AppState.
                for (UnitInfo unit : AppState.getInstance().getUserInfo().getAllItems()) {
                    if (!unit.isMarkedFlag()) {
                        AppState.getInstance().bindUnit(unit);
                    }
                }
            }
            // Progress is dismissed and the transport cleared whether or not the read succeeded.
            ActvCreateAdlinkZip.this.postDismissProgress();
            session.clearTransport();
        }
    }

    private class ExitTask extends Thread {
        @Override
        public void run() {
            CommandSession session = MessageDispatcher.getInstance().getSession();
            try {
                // Units in the group that were never exported trigger a confirmation. Choosing the
                // cancel button, the third button, abandons the exit through throwErrorCode; the
                // catch blocks end the task quietly and finally still dismisses progress.
                if (!ActvCreateAdlinkZip.this.exported && 0 < ActvCreateAdlinkZip.this.deviceList.size()) {
                    String message = ActvCreateAdlinkZip.this.getString(R.string.qrreader_backTitle);
                    String desc = ActvCreateAdlinkZip.this.getString(R.string.coset_backMessage);
                    String okText = ActvCreateAdlinkZip.this.getString(R.string.cmn_ok);
                    String cancelText = ActvCreateAdlinkZip.this.getString(R.string.cmn_cancel);
                    if (ActvCreateAdlinkZip.this.showConfirmDialog(message, desc, false, okText, null, cancelText).awaitResult() == ButtonType.NEUTRAL) {
                        ActvCreateAdlinkZip.this.throwErrorCode(1);
                    }
                }
                session.clearPackets();
                String message = ActvCreateAdlinkZip.this.getResources().getString(R.string.com_dlg_wait_progress);
                ActvCreateAdlinkZip.this.postMessageWithCode("", message, false, 0);
                // A load still pending asks the user to clear the door area. On OK the device list
                // is read once more, with false and no result list.
                if (ActvCreateAdlinkZip.this.doorAreaPending) {
                    String title = ActvCreateAdlinkZip.this.getString(R.string.gate_ClearDoorArea);
                    String desc = ActvCreateAdlinkZip.this.getString(R.string.sensordlg_DoorPathAreaMustBe);
                    String okText = ActvCreateAdlinkZip.this.getString(R.string.cmn_ok);
                    if (ActvCreateAdlinkZip.this.showConfirmDialog(title, desc, false, okText, null, null).awaitResult() == ButtonType.POSITIVE) {
                        session.readDeviceList(false, null);
                    }
                }
                // Set before handing off, so the base class can finish the screen once the launch
                // or postNow completes.
                ActvCreateAdlinkZip.this.finishLater = true;
                if (AppState.getInstance().isExternalLaunch()) {
                    // An outside launch hands control back through a VIEW intent carrying the
                    // mode, the version text as the location code and whether anything was
                    // exported.
                    Uri moScheme = Uri.parse("msismobile://");
                    Intent intent = new Intent("android.intent.action.VIEW", moScheme);
                    intent.putExtra("mode", "active");
                    intent.putExtra("locationcode", AppState.getInstance().getVersionText());
                    intent.putExtra("export", ActvCreateAdlinkZip.this.exported);
                    ActvCreateAdlinkZip.this.sendStartIntent(intent, true);
                } else {
                    ActvCreateAdlinkZip.this.postNow();
                }
            } catch (CommException e) {
            } catch (InterruptedException e) {
            } finally {
                // Always closes the progress and clears the transport, including when the exit was
                // abandoned or interrupted.
                ActvCreateAdlinkZip.this.postDismissProgress();
                session.clearTransport();
            }
        }
    }
}
