/*
 * Lists the units held in AppState's user info so one can be chosen for a software update. Each
 * resume empties the list and clicks the retry button. That click starts ReadIdListThread, which
 * reads the device list through MessageDispatcher's CommandSession, applies the received frames,
 * rebuilds modelList on the UI thread and requests a refresh. Tapping a unit passes the click
 * lock, the hasFailure check and a per-unit eligibility check before the unit is selected in
 * AppState and UP_ActvUpdateSoftware opens. Back starts DoorClearThread, which waits for the user
 * to confirm, reads the list again and calls postNow. Both threads close the progress dialog and
 * clear the transport when they end.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.display.DialogInfo;
import com.britevio.nabco.netsystem.handyterminal.display.AsyncResult;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceListAdapter;

import java.util.ArrayList;

public class UP_ActvModelSelect extends BaseActivity {

    /**
     * Backs modelAdapter and is changed only inside buildModelList.
     */
    private ArrayList<UnitInfo> modelList = new ArrayList<UnitInfo>();
    private DeviceListAdapter modelAdapter = null;
    private Button retryButton = null;

    /**
     * Runs the blocking device-list read off the UI thread. Every retry click starts a new
     * instance.
     */
    private class ReadIdListThread extends Thread {
        @Override
        public void run() {
            CommandSession commandSession = MessageDispatcher.getInstance().getSession();
            // The session's packets are cleared before the request is sent.
            commandSession.clearPackets();

            // Shows the waiting message, which postDismissProgress closes at the end of run.
            postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);// 要求中表示
            ArrayList<int[]> units = new ArrayList<int[]>();
            ArrayList<int[]> reserved = new ArrayList<int[]>();
            // readDeviceList fills units and reserved. Only on ACK are they merged, units first
            // and then reserved, and applied to the dispatcher.
            if (commandSession.readDeviceList(true, units, reserved) == StatusCode.ACK) {
                // リスト格納
                ArrayList<int[]> list = new ArrayList<int[]>();
                list.addAll(units);
                list.addAll(reserved);
                // IDリスト反映
                MessageDispatcher.getInstance().applyAllFrames(list);
                // 画面更新
                runOnUiThread(() -> buildModelList());
                // The UI refresh follows the rebuild, so the adapter sees the new modelList
                // contents.
                postRefresh();

                // ID重複あり
                if (AppState.getInstance().getUserInfo().hasFailure()) {
                    // The dialog's result is not awaited, so the thread goes on to close the
                    // progress and clear the transport.
                    showConfirmDialog(getString(R.string.launch_IDError), getString(R.string.launch_IDOverlaps),
                            false, getResources().getString(R.string.cmn_ok), null, null);
                }
            }
            // Reached whether or not the read returned ACK.
            postDismissProgress();// 要求中クローズ
            commandSession.clearTransport();// 通信停止
        }
    }

    private class DoorClearThread extends Thread {
        @Override
        public void run() {
            // ドア解除 ////////////////////////////////////
            CommandSession commandSession = MessageDispatcher.getInstance().getSession();
            try {
                String title = getString(R.string.gate_ClearDoorArea);
                String message = getString(R.string.sensordlg_DoorPathAreaMustBe);
                String okLabel = getResources().getString(R.string.cmn_ok);
                // awaitResult blocks this thread until the user answers. Only POSITIVE goes on to
                // read the device list.
                AsyncResult<DialogInfo.ButtonType> dlgData = showConfirmDialog(title, message, false, okLabel, null, null);
                if (dlgData.awaitResult() == DialogInfo.ButtonType.POSITIVE) {
                    commandSession.clearPackets();
                    postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);
                    // This two-argument readDeviceList passes false and null and collects no
                    // lists, unlike the retry thread.
                    if (commandSession.readDeviceList(false, null) == StatusCode.ACK) {
                        runOnUiThread(() -> buildModelList());
                        postRefresh();
                    }
                    // postNow runs after a confirmed answer, even if the read did not return ACK.
                    postNow();
                }
            } catch (InterruptedException ignore) {
            } finally {
                postDismissProgress();// 要求中クローズ
                commandSession.clearTransport();// 通信停止
            }
        }
    }

    // ----------------------------------------------------------private
    // 装置リスト作成
    private void buildModelList() {
        HtLogger.logMethod();
        // Copied into modelList in place, on the UI thread, because that list backs modelAdapter.
        modelList.clear();
        ArrayList<UnitInfo> units = AppState.getInstance().getUserInfo().getAllItems();
        modelList.addAll(units);
    }

    // リスト項目クリック
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// リスト項目クリック
            HtLogger.logMethod();
            // checkClickLock returns true while a tap is already being handled. Each early return
            // below calls resetClickLock so later taps work. The success path leaves the lock set
            // while the next screen opens.
            if (checkClickLock()) {// 二重操作抑制 クリック無効時は処理しない
                return;
            }
            final AppState appState = AppState.getInstance();
            // While hasFailure is true, no unit can be chosen.
            if (appState.getUserInfo().hasFailure()) {
                // ID重複あり
                resetClickLock();// 元に戻す
                return;
            }
            UnitInfo selected = (UnitInfo) parent.getAdapter().getItem(position);
            // Unless flagQ is set, a unit is refused when isMarkedFlag is true or hasLevelOne is
            // false. For example, flagQ false, not marked and level one present lets the unit
            // through.
            if (!appState.isFlagQ() && (selected.isMarkedFlag() || !selected.hasLevelOne())) {
                showTestMessage(null, getString(R.string.swupdate_disableTitle), getString(R.string.swupdate_disableMsg));
                resetClickLock();// 元に戻す
                return;
            }
            // The selection is stored in the shared AppState before the next screen opens.
            appState.selectUnit(selected);

            // 次画面
            openScreen(UP_ActvUpdateSoftware.class);
        }
    }; // リスト項目クリック

    @Override
    protected void onDevelopModeEnabled() {
        // Nothing to do
    }

    @Override
    protected void onBackRequested() {
        HtLogger.logMethod();
        // Back does not finish directly. It first runs the confirmation and reread in
        // DoorClearThread.
        new DoorClearThread().start();
    }

    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();
        // Only notifies, because buildModelList has already changed the backing list.
        if (modelAdapter != null) {
            modelAdapter.notifyDataSetChanged();
        }
    }

    // ----------------------------------------------------------implements
    @Override // Activity生成
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.up_actv_model_select);
        HtLogger.logMethod();

        // 再読込ボタン
        retryButton = (Button) findViewById(R.id.btn_up_retry);
        retryButton.setOnClickListener(v -> new ReadIdListThread().start());

        ListView listview = (ListView) findViewById(R.id.lv_devie);
        // The adapter wraps modelList, which buildModelList refills in place.
        modelAdapter = new DeviceListAdapter(getApplicationContext(), R.layout.up_row_item_model, modelList);
        listview.setAdapter(modelAdapter);
        listview.setOnItemClickListener(itemClickListener);
    }

    @Override // 一時中断
    protected void onPause() {
        super.onPause();
        HtLogger.logMethod();
        // When a message dialog had to be dismissed, the slide animation is skipped. finishLater
        // is always reset to false before leaving.
        if (dismissMessageDialog()) {
            finishLater = false;
        }
        if (finishLater) {
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        finishLater = false;
    } // onPause

    @Override // Activity再生又は新規作成
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_UP_MODELSELECT);
        // The adapter is emptied before the reload, and the programmatic retry click that follows
        // starts a fresh ReadIdListThread on every resume.
        if (modelAdapter != null) {
            modelAdapter.clear();
            modelAdapter.notifyDataSetChanged();
        }
        // 再読込
        retryButton.performClick();
    }

}
